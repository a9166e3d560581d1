/*
 * Handles proximity broadcasts. It reads the entering flag and the rule id from the "rule" extra,
 * and looks that rule up in the RuleManager singleton. When the rule is found, it passes the flag
 * to the rule and posts a notification whose text says entering or leaving; tapping the
 * notification opens MainActivity.
 */
package de.drarotra.timetracker.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.NotificationCompat;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.MainActivity;
import de.drarotra.timetracker.model.LocationRule;

public class ProximityIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {

			String key = LocationManager.KEY_PROXIMITY_ENTERING;

			// Defaults to false, so a broadcast without this extra is treated as leaving.
			boolean entering = intent.getBooleanExtra(key, false);
			String ruleId = intent.getStringExtra("rule");
			// Unknown ids, including null, give null from getRule. The cast requires the matching
			// rule to be a LocationRule, or it throws ClassCastException.
			LocationRule rule = (LocationRule) RuleManager.getInstance().getRule(ruleId);

			if (rule != null) {
				rule.proximityAlert(entering);
				displayNotification(context, entering);
			}
		}
	}

	private void displayNotification(Context ctx, boolean enter) {
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(ctx, MainActivity.class);
		// Request code 0 and no flags are used for the tap intent.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, 0);

		String s = enter ? ctx.getString(R.string.notification_proximity_text_enter) : ctx.getString(R.string.notification_proximity_text_leave);

		// build notification
		Notification notify = new NotificationCompat.Builder(ctx).setContentTitle(ctx.getString(R.string.notification_proximity_title))
				.setContentText(s).setSmallIcon(R.drawable.icon).setContentIntent(pIntent).setAutoCancel(true).build();

		notify.flags |= Notification.FLAG_AUTO_CANCEL;

		// The notification id is always 0, so each alert replaces the previous one instead of
		// stacking.
		notificationManager.notify(0, notify);
	}
}
