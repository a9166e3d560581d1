// Stand-in for the Google Maps library, not the library: it has only the members the app calls
// and draws no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: the position to centre on and the zoom level. Made by CameraUpdateFactory.
 */
public final class CameraUpdate {
	final LatLng mTarget;
	final float mZoom;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}
}
