/*
 * Runs one synchronization. Without network it returns at once; otherwise it marks the service as
 * synchronizing, logs in to the server named by the syncServerPref preference, lets SyncEngine
 * merge local and remote data using the service's journal, and logs out. Once the mark is set,
 * syncDone is always called, with false when login or the merge fails.
 */
package de.drarotra.timetracker.sync;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.drarotra.timetracker.commons.sync.SyncEngine;
import de.drarotra.timetracker.service.TimeTrackerConnectionService;

/**
 * Merges the local data of the service with the sync server's.
 */
public class SynchronizeJob implements Runnable {
	private static final String TAG = "SynchronizeJob";

	private TimeTrackerConnectionService mService;
	private String mUsername;
	private String mPassword;

	public SynchronizeJob(TimeTrackerConnectionService service, String username, String password) {
		mService = service;
		mUsername = username;
		mPassword = password;
	}

	@Override
	public void run() {
		if (!mService.isNetworkAvailable()) {
			Log.i(TAG, "No network, sync skipped");
			return;
		}
		boolean changed = false;
		mService.setIsSynchronizing(true);
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
			RemoteTimeTrackerService remote = new RemoteTimeTrackerService(prefs.getString("syncServerPref", ""));
			String ticket = remote.login(mUsername, mPassword);
			try {
				changed = new SyncEngine(mService, remote, mService.getJournal()).synchronize();
			} finally {
				// Logout runs even when the merge throws.
				remote.logout(ticket);
			}
		} catch (Exception e) {
			Log.e(TAG, "Sync failed", e);
		} finally {
			mService.syncDone(changed);
		}
	}
}
