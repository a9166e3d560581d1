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

	private List<ServiceReadyListener> mListener = new ArrayList<ServiceReadyListener>();

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((TimeTrackerConnectionService.LocalBinder) service).getService();
			for (ServiceReadyListener listen : mListener) {
				listen.ready();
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
		ctx.bindService(intent, mConnection, 0);
	}

	public TimeTrackerConnectionService getService() {
		return mService;
	}

	public void setService(TimeTrackerConnectionService service) {
		if (mService == null && service != null) {
			mService = service;
			for (ServiceReadyListener listen : mListener) {
				listen.ready();
			}
		}
	}

	public void registerListener(ServiceReadyListener listener) {
		if (!mListener.contains(listener)) {
			mListener.add(listener);
		}
		if (mService != null) {
			listener.ready();
		}
	}

	public void unregisterListener(ServiceReadyListener listener) {
		if (mListener.contains(listener)) {
			mListener.remove(listener);
		}
	}
}
