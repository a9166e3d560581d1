package de.drarotra.timetracker.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import de.drarotra.timetracker.service.RuleManager;

import java.util.Random;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * rule defines the geo location that lets an action happen
 * 
 * 
 */
@Root
public class LocationRule extends BasicRule {

	private static final String PROX_ALERT_INTENT = "de.drarotra.timetracker.intent.ProximityAlert";

	/**
	 * 0 means "not set": start() then uses PROXIMITY_DISTANCE (30 m).
	 */
	@Element(required=false)
	private int mDistance=0;

	/**
	 * -1 means no alert registered. The id is persisted so stop() can find the alert again after a
	 * reload.
	 */
	@Element(required = false)
	private int mIntentId = -1;

	@Element
	private double mLat;

	@Element
	private double mLon;

	public final static int PROXIMITY_DISTANCE = 30;
	
	/**
	 * Not persisted. It holds only the direction of the latest proximity alert.
	 */
	private boolean mEntering;

	private PendingIntent mProximityIntent;

	/**
	 * default constructor
	 */
	public LocationRule() {
		// do nothing
	}

	/**
	 * create rule for given coordinates
	 * 
	 * @param lat latitude
	 * @param lon longitude
	 */
	public LocationRule(double lat, double lon) {
		mLat = lat;
		mLon = lon;
	}

	/**
	 * copy constructor
	 * 
	 * @param rule the rule to copy
	 */
	public LocationRule(LocationRule rule) {
		copy(rule);
	}

	/**
	 * Only location, distance, action, condition and project are copied. The copy keeps its own
	 * random ID and the default active and task values.
	 */
	private void copy(LocationRule rule) {
		mLat=rule.mLat;
		mLon=rule.mLon;
		mDistance=rule.mDistance;
		mAction=rule.mAction;
		mCondition=rule.mCondition;
		mProject=rule.mProject;
	}
	
	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return mLat;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return mLon;
	}

	/**
	 * set the new latitude
	 * 
	 * @param lat the new value
	 */
	public void setLatitude(double lat) {
		mLat = lat;
	}

	/**
	 * set the new longitude
	 * 
	 * @param lon the new value
	 */
	public void setLongitude(double lon) {
		mLon = lon;
	}

	@Override
	public void start() {
		if (!isActive()) {
			return;
		}
		
		// Any alert still registered is removed before a new one is added, also one whose id was
		// reloaded from storage.
		if (mProximityIntent != null || mIntentId != -1) {
			stop();
		}

		Context ctx = RuleManager.getInstance().getContext();
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

		Intent intent = new Intent(PROX_ALERT_INTENT);
		// ensure intents are not mixed
		intent.putExtra("rule", getId());

		Random r = new Random();
		mIntentId = r.nextInt();

		// FLAG_CANCEL_CURRENT replaces any existing PendingIntent with the same request code and
		// intent.
		mProximityIntent = PendingIntent.getBroadcast(ctx, mIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		int distance=mDistance==0 ? PROXIMITY_DISTANCE : mDistance;
		
		// An expiration of -1 keeps the alert registered until stop() removes it.
		locationManager.addProximityAlert(mLat, mLon, distance, -1, mProximityIntent);

		RuleManager.getInstance().save();
	}

	@Override
	public void stop() {
		Context ctx = RuleManager.getInstance().getContext();

		if (mProximityIntent == null) {
			if (mIntentId == -1) {
				return;
			}

			Intent intent = new Intent(PROX_ALERT_INTENT);
			// ensure intents are not mixed - required because the rule object may
			// have been reloaded from storage after the rule was started via
			// intent
			intent.putExtra("rule", getId());
			// The alert is rebuilt from the persisted request code and rule ID. FLAG_NO_CREATE
			// only looks it up and does not create a new one.
			mProximityIntent = PendingIntent.getBroadcast(ctx, mIntentId, intent, PendingIntent.FLAG_NO_CREATE);
		}

		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

		// The lookup finds nothing once the alert is gone, e.g. after a device restart.
		if (mProximityIntent != null) {
			locationManager.removeProximityAlert(mProximityIntent);
		}
		mProximityIntent = null;
		mIntentId = -1;

		RuleManager.getInstance().save();
	}

	/**
	 * all location rules are target of this method when a proximity is reached
	 * 
	 * @param entering
	 */
	public void proximityAlert(boolean entering) {
		// This must be set before the condition is checked, because the location conditions read
		// isEntering().
		mEntering=entering;
		if (getCondition().applies(this)) {
			getAction().execute(this);
		}
	}

	/**
	 * @return true if the user is entering, false when the user is leaving the location
	 */
	public boolean isEntering() {
		return mEntering;
	}

	/**
	 * @return the distance in m
	 */
	public int getDistance() {
		return mDistance;
	}

	/**
	 * @param distance the distance for the rule in m
	 */
	public void setDistance(int distance) {
		mDistance = distance;
	}
	
}
