// Stand-in for the Google Maps library, not the library: it has only the members the app calls
// and draws no map.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map. remove() takes it off the map's marker list.
 */
public final class Marker {
	private final List<Marker> mMarkers;
	private final LatLng mPosition;

	/**
	 * Made by GoogleMap.addMarker, which passes its own marker list.
	 */
	public Marker(List<Marker> markers, LatLng position) {
		mMarkers = markers;
		mPosition = position;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void remove() {
		mMarkers.remove(this);
	}
}
