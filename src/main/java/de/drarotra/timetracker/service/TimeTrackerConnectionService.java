/*
 * Android service that fronts a local time-tracking store, forwards every data call to it, records
 * local changes in a sync journal and tells registered listeners about each change. Each create,
 * update and delete call first goes to the wrapped store, then gets a journal entry (only when
 * sync is active and no synchronization is running), then goes to the listeners. Synchronization
 * jobs and periodic backups run one at a time on a single-thread executor. Backups to external
 * storage hold the data, the preferences and the rules, and are restored on startup when no
 * username is stored.
 */
package de.drarotra.timetracker.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.TimeTrackerService;
import de.drarotra.timetracker.TimeTrackerServiceImpl;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.activity.MainActivity;
import de.drarotra.timetracker.commons.sync.Journal;
import de.drarotra.timetracker.commons.sync.JournalEntry;
import de.drarotra.timetracker.commons.sync.JournalEntry.Operation;
import de.drarotra.timetracker.commons.sync.JournalEntry.Type;
import de.drarotra.timetracker.data.TimeTrackerDAO;
import de.drarotra.timetracker.data.TimeTrackerException;
import de.drarotra.timetracker.data.XmlDAO;
import de.drarotra.timetracker.model.Rule;
import de.drarotra.timetracker.model.TimeRule;
import de.drarotra.timetracker.model.TimeTrackEntry;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.sync.SyncResultListener;
import de.drarotra.timetracker.sync.SynchronizeJob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@SuppressWarnings("javadoc")
public class TimeTrackerConnectionService extends Service implements TimeTrackerService {
	private static final String TAG = "TimeTrackerConnectionService";
	/**
	 * Action the repeating alarm puts on its intent so that onStartCommand queues a Backup run.
	 */
	private static final String ACTION_BACKUP = "backup";
	
	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Wrapped implementation that does the actual storage; created in onCreate with an XmlDAO over
	 * the private data directory.
	 */
	private TimeTrackerService mLocalService;
	private static final String DEFAULT_USERNAME = "android";

	/**
	 * Ticket from the most recent login; logout resets it to null.
	 */
	private String mTicket = null;
	/**
	 * While true, data changes are not written to the journal; set through setIsSynchronizing and
	 * reset in syncDone.
	 */
	private boolean mIsSynchronizing;
	/**
	 * Stays null unless the sync preference was on in onCreate or when synchronize ran.
	 */
	private Journal mJournal;
	private ScheduledExecutorService mScheduler = null;
	/**
	 * Time of the last data export; saved as the "lastBackup" preference in onDestroy and parsed
	 * back in onCreate. Backup uses it to skip a second backup on the same day.
	 */
	private Date mLastBackup;
	/**
	 * A single thread, so backups and sync jobs never overlap and run in the order they were
	 * submitted.
	 */
	private ExecutorService mExecutor;
	private static final String BACKUP_PREFS_FILE = "prefs";
	private static final String BACKUP_RULES_FILE = "rules.xml";
	/**
	 * Only classes with these names may be read back from the preferences backup; the map itself
	 * and its boxed values must all be on the list.
	 */
	private static final List<String> BACKUP_PREFS_TYPES = Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String",
			"java.lang.Boolean", "java.lang.Float", "java.lang.Integer",
			"java.lang.Long", "java.lang.Number");

	/**
	 * Class for clients to access.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Hands out the service instance itself, so bound clients call its methods directly.
		 */
		public TimeTrackerConnectionService getService() {
			return TimeTrackerConnectionService.this;
		}
	}

	/**
	 * Notified after each data change and each finished sync; registerChangeListener keeps it free
	 * of duplicates.
	 */
	private List<SyncResultListener> mListeners = new ArrayList<SyncResultListener>();

	// SharedPreferences holds its listeners weakly, so the service keeps the one it registers.
	private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// Only a username change triggers reload, which logs out and logs in again as the new
			// user.
			if (key.equals("usernamePref")) {
				reload();
			}
		}
	};


	@Override
	public void onCreate() {
		super.onCreate();
		// The DAO must be set on the implementation before login, because login goes through it.
		mLocalService = new TimeTrackerServiceImpl();
		String dataPath = getDir("data", MODE_PRIVATE).getAbsolutePath();
		Log.i(TAG, "data=" + dataPath);
		TimeTrackerDAO dao = new XmlDAO(dataPath);
		((TimeTrackerServiceImpl) mLocalService).setDao(dao);
		// login(false) fails only when no username preference exists; the service then tries the
		// newest external backup and, if nothing was restored, logs in as the default user and
		// stores that name. Errors during restore are swallowed so the service still starts.
		boolean success = login(false);
		if (!success) {
			boolean restored = false;
			try {
				restored = restoreLastBackup();
			}
			catch (Exception e) { }
			if (!restored) {
				login(true); // create
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean activate = prefs.getBoolean("syncActivatePref", false);
		// The journal is created only when sync is switched on; otherwise changes are not
		// recorded.
		if (activate) {
			String storage = dataPath + File.separator + "journal";
			Log.i(TAG, "journal=" + storage);
			mJournal = new Journal(storage);
		}
		String lastBackup = prefs.getString("lastBackup", null);
		if (lastBackup != null) {
			try {
				// A value that cannot be parsed leaves mLastBackup null, so the next backup runs
				// regardless of the day.
				mLastBackup = Utils.getDateFormat(this).parse(lastBackup);
			}
			catch (ParseException e) { }
		}
		mExecutor = Executors.newSingleThreadExecutor();
		// Re-registering replaces any earlier alarm for the same PendingIntent, so each create
		// restarts the schedule.
		setAlarmForBackup();
		ServiceManager.getInstance().setService(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system restarts the sticky service, so it is checked before
		// reading the action.
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(ACTION_BACKUP)) {
				mExecutor.submit(new Backup());
			}
			else if (intent.getAction().equals(TimeRule.ACTION_TIME_RULE)) {
				// The rule is looked up by the "rule" extra; its action runs only when the rule
				// exists, has a condition and that condition applies.
				Rule rule = RuleManager.getInstance().getRule(
						intent.getStringExtra("rule"));
				if (rule != null && rule.getCondition() != null && rule.getCondition().applies(rule)) {
					rule.getAction().execute(rule);
				}
			}
		}

		return START_STICKY;
	}
	
	public void synchronize() {
		// A second call while a synchronization is running returns at once.
		if (mIsSynchronizing) {
			return;
		}
		
		mIsSynchronizing = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean activate = prefs.getBoolean("syncActivatePref", false);
		if (activate) {
			// Sync may have been switched on after onCreate, so the journal is created here on
			// demand at the same path.
			if (mJournal == null) {
				String dataPath = getDir("data", MODE_PRIVATE).getAbsolutePath();
				String storage = dataPath + File.separator + "journal";
				Log.i(TAG, "journal=" + storage);
				mJournal = new Journal(storage);
			}
			String username = prefs.getString("usernamePref", DEFAULT_USERNAME);
			String password = prefs.getString("passwordPref", null);
			// The job receives this service, which lets it read the journal and report back
			// through syncDone.
			SynchronizeJob job = new SynchronizeJob(this, username, password);
			mExecutor.submit(job);
		}
	}
	
	private void setAlarmForBackup() {
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, TimeTrackerConnectionService.class);
		intent.setAction(ACTION_BACKUP);
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
		
		Calendar cal = Calendar.getInstance();
		// For example, a service created at 09:00 backs up at 10:00, then 22:00, then 10:00 the
		// next day.
		cal.add(Calendar.HOUR, 1); // first backup in 1h
		long interval = AlarmManager.INTERVAL_HALF_DAY; // every 12h

		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pintent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The journal and the data are stored before logout; if storing fails the error is only
		// logged and logout and saving lastBackup still happen.
		if (mScheduler != null) {
			mScheduler.shutdown();
		}
		try {
			if (mJournal != null) {
				mJournal.store();
			}
			save();
		}
		catch (Exception e) {
			Log.e(TAG, "failed to save", e);
		}
		logout(mTicket);
		if (mLastBackup != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			String date = Utils.getDateFormat(this).format(mLastBackup);
			editor.putString("lastBackup", date);
			// commit writes synchronously, so the date is on disk before the service is gone.
			editor.commit();
		}
	}

	/**
	 * When binding to the service, we return the local binder
	 * that gives clients access to this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public boolean onUnbind(Intent intent) {
		// return true if you want onRebind called next time
	    return true;
	}
	
	/**
	 * Called when a sync job ends: the journal is emptied because its entries have been handled,
	 * and the synchronizing flag is lowered.
	 */
	public void syncDone(boolean changed) {
		if (mJournal != null) {
			mJournal.clear();
		}
		mIsSynchronizing = false;
		for (SyncResultListener s : mListeners) {
			s.update(changed, SyncResultListener.ChangeType.SYNC_DONE);
		}
		// The notification appears only when data changed and no listener is registered to hear
		// the result.
		if (changed && mListeners.isEmpty()) {
			displayNotification();
		}
	}

	private void displayNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
	  	Intent intent = new Intent(this, MainActivity.class);
	  	PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
	  	Notification notify = new NotificationCompat.Builder(this)
	  		.setContentTitle(getString(R.string.notification_updates_title))
			.setContentText(getString(R.string.notification_updates_text))
			.setSmallIcon(R.drawable.icon)
			.setContentIntent(pIntent)
			.setAutoCancel(true).build();
	  	// Notification id 0 is used each time, so a new one replaces an older one still shown.
	  	notify.flags |= Notification.FLAG_AUTO_CANCEL;
	  	notificationManager.notify(0, notify);
	}
	
	public void registerChangeListener(SyncResultListener listener) {
		// Membership is checked with equals, so the same listener is never called twice for one
		// event.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void unregisterChangeListener(SyncResultListener listener) {
		mListeners.remove(listener);
	}
	
	public Journal getJournal() {
		return mJournal;
	}
	
	public void setIsSynchronizing(boolean isSync) {
		mIsSynchronizing = isSync;
	}
	
	public boolean isNetworkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// False both when there is no active network and when the active one is not connected.
		return (networkInfo != null && networkInfo.isConnected());
	}

	@Override
	public void createProject(TimeTrackProject project, String parentId) {
		mLocalService.createProject(project, parentId);

		// Changes made while a sync is applying remote data are not journaled, so they are not
		// sent back as local edits.
		if (!mIsSynchronizing && mJournal != null) {
			JournalEntry j = new JournalEntry(
					Type.PROJECT, Operation.CREATE, project.getId());
			mJournal.addEntry(j);
		}
		for (SyncResultListener s : mListeners) {
			s.update(true, SyncResultListener.ChangeType.PROJECT_CHANGE);
		}
	}

	@Override
	public void updateProject(TimeTrackProject project) {
		mLocalService.updateProject(project);
		
		if (!mIsSynchronizing && mJournal != null) {
			JournalEntry j = new JournalEntry(
					Type.PROJECT, Operation.EDIT, project.getId());
			mJournal.addEntry(j);
		}
		for (SyncResultListener s : mListeners) {
			s.update(true, SyncResultListener.ChangeType.PROJECT_CHANGE);
		}
	}

	@Override
	public void deleteProject(String projectId) {
		mLocalService.deleteProject(projectId);

		if (!mIsSynchronizing && mJournal != null) {
			JournalEntry j = new JournalEntry(
					Type.PROJECT, Operation.DELETE, projectId);
			mJournal.addEntry(j);
		}
		for (SyncResultListener s : mListeners) {
			s.update(true, SyncResultListener.ChangeType.PROJECT_CHANGE);
		}
	}
	
	@Override
	public TimeTrackProject getProject(String projectId) {
		return mLocalService.getProject(projectId);
	}
	
	@Override
	public void createTimeTrackEntry(TimeTrackEntry entry, String projectId) {
		mLocalService.createTimeTrackEntry(entry, projectId);

		if (!mIsSynchronizing && mJournal != null) {
			// Time entries are journaled as Type.TASK.
			JournalEntry j = new JournalEntry(
					Type.TASK, Operation.CREATE, entry.getId());
			mJournal.addEntry(j);
		}
		for (SyncResultListener s : mListeners) {
			s.update(true, SyncResultListener.ChangeType.TIME_CHANGE);
		}
	}

	@Override
	public void deleteTimeTrackEntry(String entryId) {
		mLocalService.deleteTimeTrackEntry(entryId);

		if (!mIsSynchronizing && mJournal != null) {
			JournalEntry j = new JournalEntry(
					Type.TASK, Operation.DELETE, entryId);
			mJournal.addEntry(j);
		}
		// Clears the task id of the first rule that points at the deleted entry and saves the
		// rules once; a later rule with the same id keeps it.
		for (Rule rule : RuleManager.getInstance().getRules()) {
			if (rule.getTaskId() != null && rule.getTaskId().equals(entryId)) {
				rule.setTaskId(null);
				RuleManager.getInstance().save();
				break;
			}
		}
		for (SyncResultListener s : mListeners) {
			s.update(true, SyncResultListener.ChangeType.TIME_CHANGE);
		}
	}

	@Override
	public void updateTimeTrackEntry(TimeTrackEntry entry) {
		mLocalService.updateTimeTrackEntry(entry);

		if (!mIsSynchronizing && mJournal != null) {
			JournalEntry j = new JournalEntry(
					Type.TASK, Operation.EDIT, entry.getId());
			mJournal.addEntry(j);
		}
		// Same as on delete: the first rule whose task id matches the updated entry loses that id,
		// and the rules are saved.
		for (Rule rule : RuleManager.getInstance().getRules()) {
			if (rule.getTaskId() != null && rule.getTaskId().equals(entry.getId())) {
				rule.setTaskId(null);
				RuleManager.getInstance().save();
				break;
			}
		}
		for (SyncResultListener s : mListeners) {
			s.update(true, SyncResultListener.ChangeType.TIME_CHANGE);
		}
	}

	@Override
	public List<TimeTrackEntry> getTimeTrackEntries(String projectId, long start, long end) {
		return mLocalService.getTimeTrackEntries(projectId, start, end);
	}
	
	@Override
	public TimeTrackEntry getTimeTrackEntry(String entryId) {
		return mLocalService.getTimeTrackEntry(entryId);
	}

	@Override
	public List<TimeTrackProject> getProjects(TimeTrackProject parent) {
		return mLocalService.getProjects(parent);
	}

	@Override
	public void save() {
		mLocalService.save();
	}

	@Override
	public String login(String username, String password) {
		return mLocalService.login(username, password);
	}
	
	/**
	 * With no stored username, create=true stores the default name, while create=false reports
	 * failure; in both cases the login runs as the default user. The password may be null. Returns
	 * false only in the create=false case.
	 */
	private boolean login(boolean create) {
		boolean success = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String username = prefs.getString("usernamePref", null);
		if (username == null) {
			if (create) {
				prefs.edit().putString("usernamePref", DEFAULT_USERNAME).apply();
			}
			else {
				success = false;
			}
			username = DEFAULT_USERNAME;
		}
		String password = prefs.getString("passwordPref", null);
		mTicket = login(username, password);
		prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);
		
		Log.d(TAG, username + " logged in");
		return success;
	}

	@Override
	public void logout(String ticket) {
		// A null ticket skips the store call, but mTicket is reset in either case.
		if (ticket != null) {
			mLocalService.logout(ticket);
		}
		mTicket = null;
	}
	
	public void reload() {
		logout(mTicket);
		login(false);
	}
	
	public boolean exportDataToFile(File file) {
		try {
			((TimeTrackerServiceImpl) mLocalService).getDao().exportToFile(file);
			// The result is whether the file exists after the export; DAO errors are logged and
			// give false.
			return file.exists();
		}
		catch (TimeTrackerException e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
	}
	
	public boolean importDataFromFile(File file) {
		try {
			((TimeTrackerServiceImpl) mLocalService).getDao().loadFromFile(file);
			// Imported data is saved right away so it is kept on disk.
			mLocalService.save();
			return true;
		}
		catch (TimeTrackerException e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Does anything only when at least one file starting with "backup_" exists in the external
	 * directory. Preferences are restored first, so the following login(true) uses the restored
	 * username. The result reflects only the data import; rules are loaded whenever their file
	 * exists. IO and class errors are thrown to the caller.
	 */
	public boolean restoreLastBackup() throws Exception {
		boolean result = false;
		File parent = Utils.getExternalDirectory();
		String[] curBackups = parent.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("backup_");
			}
		});
		if (curBackups != null && curBackups.length > 0) {
			File pref = new File(parent, BACKUP_PREFS_FILE);
			if (pref.exists()) {
				ObjectInputStream input = new ObjectInputStream(
						new FileInputStream(pref)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						// Names are checked before any class is resolved, so a file holding any
						// other type fails with InvalidClassException and no object of that type
						// is created.
						if (!BACKUP_PREFS_TYPES.contains(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"unexpected type in preferences backup");
						}
						return super.resolveClass(desc);
					}
				};
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefEdit = prefs.edit();
	
				@SuppressWarnings("unchecked")
				Map<String, ?> entries;
				try {
					entries = (Map<String, ?>) input.readObject();
				}
				finally {
					input.close();
				}
				for (Map.Entry<String, ?> entry : entries.entrySet()) {
					Object v = entry.getValue();
					String key = entry.getKey();
					// Only boolean, float, int, long and string values are written back; any other
					// value type is skipped.
					if (v instanceof Boolean){
						prefEdit.putBoolean(key, ((Boolean) v).booleanValue());
					} else if (v instanceof Float){
						prefEdit.putFloat(key, ((Float) v).floatValue());
					} else if (v instanceof Integer){
						prefEdit.putInt(key, ((Integer) v).intValue());
					} else if (v instanceof Long){
						prefEdit.putLong(key, ((Long) v).longValue());
					} else if (v instanceof String){
						prefEdit.putString(key, ((String) v));
					}
				}
				prefEdit.commit();
			}
			
			login(true); // in case login was not set in pref
			result = importDataFromFile(new File(parent, curBackups[0]));
			
			File rules = new File(parent, BACKUP_RULES_FILE);
			if (rules.exists()) {
				RuleManager.getInstance().loadFromFile(rules);
			}
			
			if (result) {
				Toast.makeText(this, getString(R.string.backup_restored), 
						Toast.LENGTH_LONG).show();
			}
		}
		return result;
	}
	
	private class Backup implements Runnable {
		@Override
		public void run() {
			// Skips the run when the last export was on the same calendar day; the year is
			// compared too, so the same day number in another year does not match. A backup at
			// 23:00 followed by an alarm at 10:00 the next day still runs.
			if (mLastBackup != null) {
				Calendar compare = Calendar.getInstance();
				compare.setTime(mLastBackup);
				Calendar now = Calendar.getInstance();
				now.setTime(new Date());
				if (compare.get(Calendar.YEAR) == now.get(Calendar.YEAR) 
						&& compare.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
					return;
				}
			}
			// Nothing is written unless external storage is mounted; a directory that cannot be
			// created ends the run.
			if (Environment.getExternalStorageState().equals(
		            Environment.MEDIA_MOUNTED)) {
				File parent = Utils.getExternalDirectory();
				if (!parent.exists()) {
					try {
						FileUtils.forceMkdir(parent);
					}
					catch (IOException e) {
						return;
					}
				}
				File lastBackup = null;
				String[] curBackups = parent.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.startsWith("backup_");
					}
				});
				if (curBackups != null && curBackups.length > 0) {
					lastBackup = new File(parent, curBackups[0]);
				}

				boolean written = false;
				// Data is exported only when at least one top-level project exists, and
				// mLastBackup is updated even when the export returns false. Preferences and rules
				// are written on every run.
				if (!getProjects(null).isEmpty()) {
					Date now = new Date();
					// The hour uses the 12-hour pattern "hh", so 14:05:09 becomes "020509" after
					// the date and underscore.
					String date = (String) DateFormat.format("yyyy-MM-dd_hhmmss", now);
					String fileName = "backup_" + date;
					written = exportDataToFile(new File(parent, fileName));
					mLastBackup = new Date();
				}
				File pref = new File(parent, BACKUP_PREFS_FILE);
				ObjectOutputStream output = null;
				try {
					output = new ObjectOutputStream(
							new FileOutputStream(pref));
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
							TimeTrackerConnectionService.this);
					// Writes the whole preference map as one serialized object, which
					// restoreLastBackup reads back.
					output.writeObject(prefs.getAll());
					output.close();
				}
				catch (Exception e) {
					Log.e(TAG, "failed to export preferences", e);
				}
				finally {
					// Covers the failure paths where close above was not reached; a second close
					// after success does no harm.
					IOUtils.closeQuietly(output);
				}
				
				try {
					RuleManager.getInstance().exportToFile(new File(parent, BACKUP_RULES_FILE));
				}
				catch (IOException e) {
					Log.e(TAG, "failed to export rules", e);
				}
				// the older backup goes only once a new one is written
				if (lastBackup != null && written) {
					lastBackup.delete();
				}
			}
		}
	}
}
