/*
 * Provides the shared navigation drawer and service hookup for the app's screens. Subclasses call
 * setupActionBar and setupNavigation after setContentView, because setupNavigation looks up the
 * drawer_layout and navigation views. A click on a drawer entry checks and highlights that entry,
 * starts the matching activity through navigateTo and closes the drawer. Between onStart and
 * onStop the activity is registered with the ServiceManager singleton as a ServiceReadyListener,
 * and subclasses reach the service through getService(). The drawer toggle stays null until
 * setupNavigation runs, so the lifecycle and menu hooks check it before use.
 */
package de.drarotra.timetracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.service.ServiceManager;
import de.drarotra.timetracker.service.TimeTrackerConnectionService;

public abstract class AbstractDrawerActivity extends ActionBarActivity implements ServiceManager.ServiceReadyListener {
    /**
     * Sent as the "action" extra to MainActivity and kept in mFragmentAction when the rules entry
     * is chosen.
     */
    protected static final String ACTION_RULES = ".rules";

    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawerList;
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * One slot per NAV_ constant, and setupNavigation fills all seven, so the array size, the fill
     * order and the constants must change together.
     */
    protected ObjectDrawerItem[] mNavItems = new ObjectDrawerItem[7];
    protected DrawerItemCustomAdapter mDrawerAdapter;
    /**
     * The rules entry sets this to ACTION_RULES and the home entry clears it. The other entries
     * leave it unchanged.
     */
    protected String mFragmentAction;

    /**
     * Holds the menu last passed to onPrepareOptionsMenu and stays null until the menu is first
     * prepared.
     */
    protected Menu mLastMenu;
	
	protected void setupNavigation() {
		// The index of each entry must equal its NAV_ constant, because navigateTo maps the
		// clicked list position through those constants.
		mNavItems[0] = new ObjectDrawerItem(R.drawable.nav_list, getString(R.string.drawer_home));
        mNavItems[1] = new ObjectDrawerItem(R.drawable.nav_summary, getString(R.string.drawer_summary));
        mNavItems[2] = new ObjectDrawerItem(R.drawable.projects, getString(R.string.drawer_projects));
        mNavItems[3] = new ObjectDrawerItem(R.drawable.nav_rules, getString(R.string.menu_rules));
        mNavItems[4] = new ObjectDrawerItem(R.drawable.nav_export, getString(R.string.drawer_export));
        mNavItems[5] = new ObjectDrawerItem(R.drawable.nav_backup, getString(R.string.drawer_backup));
        mNavItems[6] = new ObjectDrawerItem(R.drawable.nav_settings, getString(R.string.menu_preferences));
        
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerList = (ListView) findViewById(R.id.navigation);
        mDrawerAdapter = new DrawerItemCustomAdapter(this, R.layout.drawer_list_item, mNavItems);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                         /* host activity */
                mDrawerLayout,                /* DrawerLayout object */
                R.string.drawer_open,     /* "open drawer" description */
                R.string.drawer_close    /* "close drawer" description */
                );
        // As the drawer listener, the toggle follows the drawer's open and close state to update
        // the action bar home icon.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }
	
	@Override
    protected void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop keeps the listener attached only while the
		// activity is started, so ready() callbacks are limited to that window.
		ServiceManager.getInstance().registerListener(this);
	}
	
	@Override
	protected void onStop() {
		ServiceManager.getInstance().unregisterListener(this);
		super.onStop();
	}
	
	protected TimeTrackerConnectionService getService() {
		// Delegates to the ServiceManager singleton; subclasses call this from their ready()
		// handlers and actions.
		return ServiceManager.getInstance().getService();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // Forwarding lets the toggle adjust its icon to the new configuration; screens without
            // a drawer skip it.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home button first, so it can open and close the drawer. Because &&
        // binds tighter than ||, a null toggle or a declined item falls through to the default
        // handling.
        return mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
	
	protected void setupActionBar() {
		// Enabling the home button gives the drawer toggle an action bar button to react to in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mLastMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }
	
    /**
     * Show a hint and store a Preference. If the preference is already set don't show a hint.
     * @param pref  The preference to check and set.
     * @param message  The message to display.
     */
    protected void showHintOnce(String pref, int message) {
        // Only the key's presence is checked. Any stored value, even false, suppresses the hint.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (! prefs.contains(pref)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(message))
                   .setCancelable(true)
                   .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // Nothing to do here.
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
            
            // The flag is written right after the dialog is shown, so the hint never returns even
            // if it is dismissed without pressing OK. commit writes synchronously.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(pref, true);
            edit.commit();
        }
    }
    
    /**
     * Installed by setupNavigation on the drawer list.
     */
    protected class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Highlight the selected item, navigate to it and close the drawer
            mDrawerList.setItemChecked(position, true);
            // selectItem sets the checked row again and also marks the position in the adapter for
            // highlighting.
            selectItem(position);
            navigateTo(position);
            // The drawer closes only after the next activity has been requested.
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }
    
    /**
     * Starts the screen for a drawer position. A position outside 0..6 matches no case, leaves
     * intent null and starts nothing. For example, position 3 opens MainActivity with action
     * ".rules", and position 0 opens MainActivity with no extra and clears mFragmentAction.
     */
    protected void navigateTo(int position) {
        Intent intent = null;
        switch (position) {
        case NAV_HOME:
            intent = new Intent(this, MainActivity.class);
            mFragmentAction = null;
            break;
        case NAV_SUMMARY:
            intent = new Intent(this, SummaryActivity.class);
            break;
        case NAV_PROJECTS:
            intent = new Intent(this, ManageProjectsActivity.class);
            break;
        case NAV_RULES:
            intent = new Intent(this, MainActivity.class);
            mFragmentAction = ACTION_RULES;
            intent.putExtra("action", ACTION_RULES);
            break;
        case NAV_EXPORT:
            intent = new Intent(this, ExportProjectsActivity.class);
            break;
        case NAV_BACKUP:
            intent = new Intent(this, BackupRestoreActivity.class);
            break;
        case NAV_SETTINGS:
            // Honeycomb and later get the fragment-based SettingsFragmentActivity, and older
            // platforms get Preferences.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Android 3.0+
                intent = new Intent(this, SettingsFragmentActivity.class);
            } else {
                // Android 2.x - pre-Honeycomb
                intent = new Intent(this, Preferences.class);
            }
            break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
    
    /** Marks the given navigation item as selected */
    public void selectItem(int position) {
        // Subclasses call this from onStart or onResume to mark their own entry, so the highlight
        // also follows back navigation and not only drawer clicks.
        mDrawerList.setItemChecked(position, true);
        mDrawerAdapter.setSelected(position);
    }
    
    
    /** Navigation Item positions */
    public static final int NAV_HOME = 0;
    public static final int NAV_SUMMARY = 1;
    public static final int NAV_PROJECTS = 2;
    public static final int NAV_RULES = 3;
    public static final int NAV_EXPORT = 4;
    public static final int NAV_BACKUP = 5;
    public static final int NAV_SETTINGS = 6;
}
