// Stand-in for the Google Maps library, not the library: it has only the members the app calls
// and draws no map.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a blank grey view in place of the map. A tap on it, or performClick() at its centre, is
 * passed to the map's click listener as coordinates around the camera target.
 */
public class SupportMapFragment extends Fragment {
	private final GoogleMap mMap = new GoogleMap();
	private final List<OnMapReadyCallback> mPending = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = new View(inflater.getContext());
		view.setBackgroundColor(Color.LTGRAY);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mMap.click(event.getX(), event.getY(), v.getWidth(), v.getHeight());
				}
				return true;
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.click(v.getWidth() / 2f, v.getHeight() / 2f, v.getWidth(), v.getHeight());
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		for (OnMapReadyCallback callback : mPending) {
			callback.onMapReady(mMap);
		}
		mPending.clear();
	}

	/**
	 * Hands the map to the callback once this fragment has its view, at once if it has it already.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (getView() != null) {
			callback.onMapReady(mMap);
		} else {
			mPending.add(callback);
		}
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
