// Stand-in for the Google Maps library, not the library: it has only the members the app calls
// and draws no map.
package com.google.android.gms.maps;

/**
 * Receives the map once SupportMapFragment has created its view.
 */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
