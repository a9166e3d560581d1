/*
 * Holds the rule set as a lazily loaded singleton, stored as rules.xml in the directory passed to
 * init and read and written with the Simple XML Persister. init must run first, since it sets the
 * directory, serializer and executor that getRules and save use; it then starts every loaded rule.
 * getRules caches the parsed RuleList and reads the file again only after loadFromFile marks it
 * dirty. save notifies listeners, then queues the write on a single background thread, so writes
 * run in the order they were submitted.
 */
package de.drarotra.timetracker.service;

import android.content.Context;
import android.util.Log;

import de.drarotra.timetracker.TimeTrackingApplication;
import de.drarotra.timetracker.model.Rule;
import de.drarotra.timetracker.model.RuleList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class RuleManager {

	private static RuleManager manager;
	private RuleList mRules;
	private String parentDir;

	private static final String TAG = RuleManager.class.getSimpleName();

	private static final String FILE_NAME = "rules.xml";

	private TimeTrackingApplication mApp;

	private Serializer mSerializer;
	private ExecutorService mExecutor;

	/**
	 * Every background write synchronizes on this package-visible lock.
	 */
	static final Object sDataLock = new Object();

	/**
	 * Set by loadFromFile; cleared only after a successful re-read.
	 */
	private boolean mRulesDirty = false;

	private List<RuleSetChangeListener> mChangeListeners = new ArrayList<RuleSetChangeListener>();

	/**
	 * Instantiates a new rule manager.
	 */
	private RuleManager() {

	}

	public static RuleManager getInstance() {
		if (manager == null) {
			manager = new RuleManager();
		}
		return manager;
	}

	public void addChangeListener(RuleSetChangeListener listener) {
		if (!mChangeListeners.contains(listener)) {
			mChangeListeners.add(listener);
		}
	}

	public void removeChangeListener(RuleSetChangeListener listener) {
		mChangeListeners.remove(listener);
	}

	public void init(String parentDir, TimeTrackingApplication app) {
		this.parentDir = parentDir;
		mApp = app;

		mSerializer = new Persister();
		mExecutor = Executors.newSingleThreadExecutor();

		for (Rule rule : getRules()) {
			rule.start();
		}
	}

	public Context getContext() {
		return mApp.getApplicationContext();
	}

	public List<Rule> getRules() {
		if (mRules == null || mRulesDirty) {
			File dataStore = getRulesFile();
			// A missing or unreadable file yields an empty list, so rules added before the first
			// save exist only in memory.
			if (!dataStore.canRead()) {

				mRules = new RuleList();

				return mRules.getRules();

			} else {
				try {
					byte[] data = FileUtils.readFileToByteArray(dataStore);

					// The false flag turns off strict parsing, so XML elements that RuleList does
					// not map are skipped rather than rejected.
					mRules = mSerializer.read(RuleList.class, new String(data, "UTF-8"), false);

					mRulesDirty = false;
				} catch (Exception e) {
					// A read or parse error falls back to an empty list and is only logged.
					mRules = new RuleList();
					Log.e(TAG, e.toString());
				}
			}
		}

		return mRules.getRules();
	}

	public void setRules(RuleList rules) {
		mRules = rules;
		save();
	}

	/**
	 * Adds the rule to the cached list and starts it but does not persist it; call save to write
	 * it out.
	 */
	public void addRule(Rule rule) {
		getRules().add(rule);
		rule.start();
	}

	public void save() {

		// Listeners are called synchronously, before the write is even queued.
		for (RuleSetChangeListener listener : mChangeListeners) {
			listener.changed();
		}

		File dataStore = getRulesFile();
		// The task holds the mRules reference, so it writes the list as it stands when the task
		// runs.
		mExecutor.submit(new AsyncSave(mRules, dataStore));
	}

	/** helper to asynchronously persist data */
	private class AsyncSave implements Runnable {
		Object mSerialize;
		File mStorage;

		public AsyncSave(Object serialize, File storage) {
			mSerialize = serialize;
			mStorage = storage;
		}

		@Override
		public void run() {
			try {
				synchronized (sDataLock) {
					mSerializer.write(mSerialize, mStorage);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	public Rule getRule(String id) {

		Iterator<Rule> iterator = getRules().iterator();
		while (iterator.hasNext()) {
			Rule rule = iterator.next();
			// Linear search by id; returns the first match, or null when nothing matches.
			if (rule.getId().equals(id)) {
				return rule;
			}
		}

		return null;
	}

	public void exportToFile(File file) throws IOException {
		// Copies the raw file bytes only if the file exists, so unsaved in-memory changes are not
		// exported.
		if (getRulesFile().exists()) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(getRulesFile());
				out = new FileOutputStream(file);
				IOUtils.copy(in, out);
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		}
	}

	public void loadFromFile(File file) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(file);
			// Overwrites the rules file without parsing it. The rules already running are not
			// stopped here, and the imported ones are not started.
			out = new FileOutputStream(getRulesFile());
			IOUtils.copy(in, out);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
		// the next getRules() reads the imported rules
		mRulesDirty = true;
	}

	private File getRulesFile() {
		return new File(parentDir, FILE_NAME);
	}

	public interface RuleSetChangeListener {
		public void changed();
	}
}
