// Stand-in for the Google Maps library, not the library: it has only the members the app calls
// and draws no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, the camera position and the click listener. SupportMapFragment turns taps on
 * its view into coordinates through click().
 */
public final class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final UiSettings mUiSettings = new UiSettings();
	private LatLng mTarget = new LatLng(0, 0);
	private float mZoom = 2;
	private OnMapClickListener mClickListener;

	GoogleMap() {
	}

	/**
	 * There is no location layer in the stand-in, so this changes nothing.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(mMarkers, options.getPosition());
		mMarkers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		mTarget = update.mTarget;
		mZoom = update.mZoom;
	}

	/**
	 * Passes a tap at (x, y) on a view of the given size to the click listener. The view centre is
	 * the camera target, and one pixel spans 360 / (256 * 2^zoom) degrees, as on a web map tile.
	 */
	void click(float x, float y, int width, int height) {
		if (mClickListener == null) {
			return;
		}
		double degreesPerPixel = 360 / (256 * Math.pow(2, mZoom));
		double lat = mTarget.latitude - (y - height / 2f) * degreesPerPixel;
		double lon = mTarget.longitude + (x - width / 2f) * degreesPerPixel;
		lat = Math.max(-90, Math.min(90, lat));
		lon = ((lon + 180) % 360 + 360) % 360 - 180;
		mClickListener.onMapClick(new LatLng(lat, lon));
	}
}
