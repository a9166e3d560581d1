/*
 * Starts TimeTrackerConnectionService for any broadcast reaching this receiver, without checking
 * the intent's action.
 */
package de.drarotra.timetracker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, TimeTrackerConnectionService.class);
		context.startService(service);
	}
}
