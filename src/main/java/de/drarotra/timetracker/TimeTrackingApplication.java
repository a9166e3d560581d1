/*
 * Starts the app: it sets up crash reporting, then initialises the rule manager with the app's
 * private files directory, then the service manager, and finally starts the connection service.
 * That order means the background service starts only after both managers are ready.
 */
package de.drarotra.timetracker;

import android.app.Application;
import android.content.Intent;

import de.drarotra.timetracker.service.RuleManager;
import de.drarotra.timetracker.service.ServiceManager;
import de.drarotra.timetracker.service.TimeTrackerConnectionService;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are sent silently, without asking the user.
 */
@ReportsCrashes(
	formKey = "",
	formUri = "http://reports.example/acra_report_timetracker.php",
    mode = ReportingInteractionMode.SILENT)
public class TimeTrackingApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		ACRA.init(this);
		
		// Data directory
		String dataPath = getFilesDir().getAbsolutePath();
		
		// init RuleManager
		RuleManager.getInstance().init(dataPath, this);
		
		// init service manager
		ServiceManager.getInstance().init(this);
		
		// Start TimeTrackerConnectionService
		Intent startTTCService = new Intent(this, TimeTrackerConnectionService.class);
		startService(startTTCService);
	}
	
}
