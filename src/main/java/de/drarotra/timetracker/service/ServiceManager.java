/*
 * Singleton that binds to TimeTrackerConnectionService and hands the bound instance to listeners.
 * The reference arrives either through the binding callback or through setService, and each path
 * calls ready on every registered listener. registerListener also calls ready at once when a
 * service is already present, so late listeners are not left waiting. A disconnect clears the
 * reference.
 */
package de.drarotra.timetracker.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class ServiceManager {

	public interface ServiceReadyListener {
		public void ready();
	}

	private static ServiceManager instance;

	private TimeTrackerConnectionService mService;

	private List<ServiceReadyListener> mListeners = new ArrayList<ServiceReadyListener>();

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Assumes the binder is the service's LocalBinder.
			mService = ((TimeTrackerConnectionService.LocalBinder) service).getService();
			for (ServiceReadyListener listener : mListeners) {
				listener.ready();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	private ServiceManager() {

	}

	public static ServiceManager getInstance() {
		if (instance == null) {
			instance = new ServiceManager();
		}
		return instance;
	}

	public void init(Context ctx) {
		Intent intent = new Intent(ctx, TimeTrackerConnectionService.class);
		// Flags 0 omit BIND_AUTO_CREATE, so the connection arrives only once the service has been
		// started by other means.
		ctx.bindService(intent, mConnection, 0);
	}

	public TimeTrackerConnectionService getService() {
		return mService;
	}

	public void setService(TimeTrackerConnectionService service) {
		// Takes effect only while no service is held and the argument is non-null, so listeners
		// are not notified twice for one set.
		if (mService == null && service != null) {
			mService = service;
			for (ServiceReadyListener listener : mListeners) {
				listener.ready();
			}
		}
	}

	public void registerListener(ServiceReadyListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		// An already registered listener is notified again on each call while the service is
		// present.
		if (mService != null) {
			listener.ready();
		}
	}

	public void unregisterListener(ServiceReadyListener listener) {
		if (mListeners.contains(listener)) {
			mListeners.remove(listener);
		}
	}
}
