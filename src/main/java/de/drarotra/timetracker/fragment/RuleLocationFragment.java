/*
 * Edits a location rule, which adds a latitude, longitude, enter or leave condition and distance
 * to the shared rule fields. The coordinates can be typed, picked on a map in MapDialog, or looked
 * up from an address with Geocoder. Each of the two buttons disables itself while its dialog is
 * open: the map button comes back when the map has loaded, and the address button when its dialog
 * is closed. save() runs saveBasic() first, then checks and copies the location fields. A new rule
 * is added to RuleManager, together with a task-ending leave rule when it is an enter rule; an
 * edited rule is saved and restarted.
 */
package de.drarotra.timetracker.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.AbstractDrawerActivity;
import de.drarotra.timetracker.model.Condition;
import de.drarotra.timetracker.model.EndTaskAction;
import de.drarotra.timetracker.model.LocationEnterCondition;
import de.drarotra.timetracker.model.LocationLeaveCondition;
import de.drarotra.timetracker.model.LocationRule;
import de.drarotra.timetracker.model.Rule;
import de.drarotra.timetracker.service.RuleManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RuleLocationFragment extends AbstractRuleFragment {
	private Button mMapButton;
	private Button mAddressButton;
	private LocationRule mRule;
	private EditText mLat;
	private EditText mLon;

	/**
	 * Receives the point the user confirmed on the map; showMap() sets one that writes it into the
	 * latitude and longitude fields.
	 */
	public interface LocationSelectedListener {
		public void setCoordinates(LatLng coordinates);
	}

	/**
	 * Re-enables the outer fragment's map button, handed over by showMap(), once the map has
	 * loaded.
	 */
	public static class MapDialog extends DialogFragment {
		/**
		 * Assigned directly by showMap() before the dialog is shown, and enabled once the map is
		 * ready.
		 */
		private Button mMapButton;
		/**
		 * The only marker on the map, or null before a point is chosen; its position is what the
		 * OK button reports.
		 */
		private Marker mMarker;
		private SupportMapFragment mFragment;
		private LocationSelectedListener mListener;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// STYLE_NO_TITLE drops the dialog's title bar while keeping the current theme.
			setStyle(STYLE_NO_TITLE, getTheme());
		}

		public void setLocationSelectedListener(LocationSelectedListener listen) {
			mListener = listen;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState)
		{
			mFragment = new SupportMapFragment();
			View view = inflater.inflate(R.layout.fragment_rule_map, container,
					false);

			Button ok = (Button) view.findViewById(R.id.rule_location_map_ok);
			ok.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a marker the dialog closes without reporting anything, so the
					// coordinate fields keep their text.
					if (mMarker != null) {
						mListener.setCoordinates(mMarker.getPosition());
					}
					getDialog().cancel();
				}
			});

			FragmentTransaction transaction = getChildFragmentManager()
					.beginTransaction();
			// The map fragment goes into the layout's container through the child fragment
			// manager, and getMapAsync() calls back once the map can be used.
			transaction.add(R.id.rule_location_map, mFragment).commit();
			mFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					// check for arguments
					LatLng location = null;
					// Arguments exist only when showMap() found both coordinate fields filled;
					// otherwise the map opens with no marker and no camera move.
					if (getArguments() != null) {
						location = new LatLng(getArguments()
								.getDouble("lat"),
								getArguments().getDouble(
										"lon"));
					}
					mMapButton.setEnabled(true);
					setupMap(location);
				}
			});

			return view;
		}

		@Override
		public void onStart() {
			super.onStart();

			Window window = getDialog().getWindow();
			WindowManager.LayoutParams windowParams = window
					.getAttributes();
			// A dim amount of zero, with FLAG_DIM_BEHIND set, leaves the screen behind the dialog
			// undimmed.
			windowParams.dimAmount = 0.00f;
			windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(windowParams);
		}

		private void setupMap(final LatLng initial) {
			final GoogleMap map = mFragment.getMap();

			// Shows the device location and its button, and turns off the zoom controls and the
			// map toolbar.
			map.setMyLocationEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setMapToolbarEnabled(false);

			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng coords) {
					// Removing the previous marker first keeps at most one on the map, so OK
					// reports the last tapped point.
					if (mMarker != null)
						mMarker.remove();

					mMarker = map.addMarker(new MarkerOptions().position(coords));
				}
			});

			if (initial != null) {
				mMarker = map.addMarker(new MarkerOptions().position(initial));
				// Opens on the given point, with a marker, at zoom level 13.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(initial,
						13));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMenuId = R.menu.menu_save_cancel;
	}
	
	@Override
	public void setRule(String ruleId) {
		mRule = (LocationRule) RuleManager.getInstance().getRule(ruleId);
	}
	
	@Override
	protected Rule getRule() {
		return mRule;
	}
	
	protected Rule createRule() {
		return new LocationRule();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rule_location, container, false);
		setupBasicView(view);

		List<String> conditions = new ArrayList<String>();
		conditions.add(getString(R.string.rule_location_condition_enter));
		conditions.add(getString(R.string.rule_location_condition_leave));
		Spinner condition = (Spinner) view.findViewById(R.id.rule_location_condition);
		ArrayAdapter<String> adapterC = new ArrayAdapter<String>(
				view.getContext(), R.layout.spinner_ellipsis, conditions);
		condition.setAdapter(adapterC);

		mLat = (EditText) view.findViewById(R.id.rule_location_lat);
		mLon = (EditText) view.findViewById(R.id.rule_location_lon);
		mMapButton = (Button) view.findViewById(R.id.rule_location_showmap);
		mMapButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so a second tap cannot open another map while this one loads; MapDialog
				// enables it again in onMapReady.
				mMapButton.setEnabled(false);
				showMap();
			}
		});
		mAddressButton = (Button) view.findViewById(R.id.rule_location_showaddress);
		mAddressButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled while the address dialog is open; both of that dialog's buttons enable
				// it again.
				mAddressButton.setEnabled(false);
				showAddressDialog();
			}
		});

		EditText distance = (EditText) view.findViewById(R.id.rule_location_distance);
		// A new rule shows the default proximity distance; restore() replaces it for an existing
		// rule.
		distance.setText(LocationRule.PROXIMITY_DISTANCE + "");

		return view;
	}
	
	private void showMap() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		MapDialog dialog = new MapDialog();
		// Hands the button over so the dialog can enable it once the map is ready.
		dialog.mMapButton = mMapButton;
		dialog.setLocationSelectedListener(new LocationSelectedListener() {
			@Override
			public void setCoordinates(LatLng coordinates) {
				mLat.setText(coordinates.latitude + "");
				mLon.setText(coordinates.longitude + "");
			}
		});

		// The current point is handed to the map only when both fields hold text. Text that is not
		// a number is sent as 0, 0.
		if (mLat.getText() != null && mLon.getText() != null &&
				mLat.getText().length() > 0	&& mLon.getText().length() > 0) {
			Bundle data = new Bundle();
			double lat, lon;
			try {
				lat = Double.parseDouble(mLat.getText().toString());
				lon = Double.parseDouble(mLon.getText().toString());
			} catch (NumberFormatException nfe) {
				lat = 0d;
				lon = 0d;
			}
			data.putDouble("lat", lat);
			data.putDouble("lon", lon);
			dialog.setArguments(data);
		}

		// Any earlier dialog tagged "map" is removed in the same transaction, so only one stays on
		// screen; show() adds the new dialog under that tag and commits.
		if (fm.findFragmentByTag("map") != null) {
			ft.remove(fm.findFragmentByTag("map"));
		}
		
		ft.addToBackStack(null);
		dialog.show(ft, "map");
	}

	private void showAddressDialog() {
		final LinearLayout parent = (LinearLayout) getView().findViewById(
				R.id.rule_location_parent);
		// The name field, dialog_editNameQuick, in this layout holds the address text.
		final View view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_timeentry_quick, parent, false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so the dialog closes only through one of its two buttons, and each of
		// them re-enables the address button.
		builder.setTitle(getString(R.string.rule_location_address))
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								EditText name = (EditText) view
										.findViewById(R.id.dialog_editNameQuick);
								// Empty text looks nothing up and leaves the coordinate fields as
								// they are.
								if (name.getText() != null
										&& name.getText().length() > 0) {
									Geocoder coder = new Geocoder(
											getActivity());
									try {
										// Asks for at most one match and takes its coordinates. No
										// match, or an IOException, shows a toast and clears both
										// fields.
										List<Address> result = coder
												.getFromLocationName(
														name.getText()
																.toString(), 1);
										if (result != null && !result.isEmpty()) {
											Address ad = result.get(0);
											mLat.setText(Double
													.toString(ad.getLatitude()));
											mLon.setText(Double
													.toString(ad.getLongitude()));
										} else {
											Toast.makeText(getActivity(),
													getString(R.string.rule_location_unknown),
													Toast.LENGTH_SHORT)
													.show();
											mLat.setText("");
											mLon.setText("");
										}
									} catch (IOException ioe) {
										Toast.makeText(getActivity(),
												getString(R.string.rule_location_unknown),
												Toast.LENGTH_SHORT)
												.show();
										mLat.setText("");
										mLon.setText("");
									}
								}
								mAddressButton.setEnabled(true);
							}
						})
				.setNegativeButton(getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								mAddressButton.setEnabled(true);
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		setTitle(getString(R.string.menu_rule_location));
		selectItem(AbstractDrawerActivity.NAV_RULES);
	}
	
	protected void restore() {
		super.restore();
		
		Spinner condition = (Spinner) getView().findViewById(R.id.rule_location_condition);
		// Any condition other than enter selects position 1, the leave entry.
		if (mRule.getCondition() instanceof LocationEnterCondition)
			condition.setSelection(0);
		else
			condition.setSelection(1);

		EditText latE = (EditText) getView().findViewById(R.id.rule_location_lat);
		latE.setText(mRule.getLatitude() + "");

		EditText lonE = (EditText) getView().findViewById(R.id.rule_location_lon);
		lonE.setText(mRule.getLongitude() + "");
		
		EditText distance = (EditText) getView().findViewById(R.id.rule_location_distance);
		// A stored distance of zero or less shows the default instead.
		if (mRule.getDistance() > 0)
			distance.setText(mRule.getDistance() + "");
		else
			distance.setText(LocationRule.PROXIMITY_DISTANCE + "");
	}
	
	@Override
	protected boolean save() {
		// saveBasic() checks the shared fields and returns null at the first invalid one. The
		// location fields are checked only after it passes.
		Rule rule = saveBasic();
		if (rule == null)
			return false;
		else
			mRule = (LocationRule) rule;

		EditText latE = (EditText) getView().findViewById(R.id.rule_location_lat);
		EditText lonE = (EditText) getView().findViewById(R.id.rule_location_lon);

		double lat, lon;
		try {
			// Both fields get the same error whichever one failed to parse. The rule keeps its
			// previous coordinates, because they are set only after both parse.
			lat = Double.parseDouble(latE.getText().toString());
			lon = Double.parseDouble(lonE.getText().toString());
		} catch (NumberFormatException nfe) {
			latE.setError(getString(R.string.rule_location_lat_error));
			lonE.setError(getString(R.string.rule_location_lat_error));
			return false;
		}
		mRule.setLatitude(lat);
		mRule.setLongitude(lon);

		Spinner conditionS = (Spinner) getView().findViewById(R.id.rule_location_condition);
		Condition condition;
		// Position 0 is enter and 1 is leave, in the order the spinner was filled.
		if (conditionS.getSelectedItemPosition() == 0) {
			condition = new LocationEnterCondition();
		} else {
			condition = new LocationLeaveCondition();
		}
		mRule.setCondition(condition);
		
		EditText distance = (EditText) getView().findViewById(R.id.rule_location_distance);
		// An empty distance keeps whatever distance the rule already had; one that is not an
		// integer is refused.
		if (distance.getText() != null && distance.getText().length() > 0) {
			try {
				mRule.setDistance(Integer.parseInt(distance.getText().toString()));
			} catch (NumberFormatException nfe) {
				distance.setError(getString(R.string.warning_number_invalid));
				return false;
			}
		}

		if (mIsNew) {
			RuleManager.getInstance().addRule(mRule);
			
			// an enter rule gets a matching leave rule that ends the task
			if (conditionS.getSelectedItemPosition() == 0) {
				// For example, an enter rule at 52.5, 13.4 with distance 200 that starts a task
				// gets a leave rule at 52.5, 13.4 with distance 200 that ends the task, in the
				// same project.
				LocationRule stop = new LocationRule();
				stop.setProjectId(mRule.getProjectId());
				stop.setLatitude(mRule.getLatitude());
				stop.setLongitude(mRule.getLongitude());
				stop.setCondition(new LocationLeaveCondition());
				stop.setAction(new EndTaskAction());
				stop.setDistance(mRule.getDistance());
				RuleManager.getInstance().addRule(stop);
			}
			
			// Persisted once, after both rules have been added.
			RuleManager.getInstance().save();
		} else {
			// The edited rule loses its task id, is saved, and is started again after saveBasic()
			// stopped it.
			mRule.setTaskId(null);
			RuleManager.getInstance().save();
			mRule.start();
		}

		return true;
	}
}
