package de.drarotra.timetracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.fragment.AbstractFragment;
import de.drarotra.timetracker.fragment.MainFragment;
import de.drarotra.timetracker.fragment.RuleLocationFragment;
import de.drarotra.timetracker.fragment.RuleTimeFragment;
import de.drarotra.timetracker.fragment.RulesFragment;
import de.drarotra.timetracker.fragment.TimeEntryFragment;

/**
 * Main activity, hosts the fragments selected by navigation actions.
 * 
 */
public class MainActivity extends AbstractDrawerActivity {
    /**
     * Intent action to create a new time entry.
     */
    public static final String ACTION_TIMEENTRY_CREATE = "de.drarotra.timetracker.timeentry_create";

    /**
     * Intent action to edit a time entry.
     */
    public static final String ACTION_TIMEENTRY_EDIT = "de.drarotra.timetracker.timeentry_edit";

    /**
     * Intent action to modify location based rules.
     */
    public static final String ACTION_RULE_LOCATION = "de.drarotra.timetracker.rule_location";

    /**
     * Intent action to modify time based rules.
     */
    public static final String ACTION_RULE_TIME = "de.drarotra.timetracker.rule_time";

    /**
     * Request code for editing time entries.
     */
    public static final int EDIT_TIMEENTRY_REQUEST = 1;

    /**
     * Cached active fragment.
     */
    private AbstractFragment mActiveFragment;

    /**
     * Cached selected project.
     */
    private String mSelectedProject;

    /**
     * Cached selected time entry.
     */
    private String mSelectedTimeEntry;

    /**
     * Cached selected rule.
     */
    private String mSelectedRule;

    /**
     * Whether the action is still to be applied: on create, after a new intent or an OK result.
     */
    private boolean mNavigate = true;

    /**
     * The layout is set before the action bar and navigation setup, which run right after it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        setupActionBar();
        setupNavigation();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Navigation runs here, not in onResume, because fragment transactions can be committed
        // once the fragment state is restored. The action is applied once, so a plain resume keeps
        // the screen (and an open detail) as it was.
        if (mNavigate) {
            mNavigate = false;
            navigateToAction(mFragmentAction);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Removing the key when there is no action keeps an old value from coming back on restore.
        if (mFragmentAction != null) {
            outState.putString("action", mFragmentAction);
        } else {
            outState.remove("action");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The field is only overwritten when the key is present; otherwise the current action
        // stays.
        if (savedInstanceState.containsKey("action")) {
            mFragmentAction = savedInstanceState.getString("action");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Detail screens turn the drawer indicator off, so leaving one by back turns it on again
        // first.
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the action is stored here; onPostResume, which follows a new intent, does the
        // navigation. An intent without the extra leads back to the main screen.
        if (intent != null && intent.hasExtra("action")) {
            mFragmentAction = intent.getStringExtra("action");
        } else {
            mFragmentAction = null;
        }
        mNavigate = true;
    }

    @Override
    public void ready() {
        // Before any fragment is active the ready signal is dropped.
        if (mActiveFragment != null) {
            mActiveFragment.ready();
        }
    }

    /**
     * Navigate to the fragment represented by the given action.
     * 
     * @param action the action to look up the fragment
     */
    public void navigateToAction(String action) {
        // A null action means the main screen, so the whole back stack is popped.
        if (action == null) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            FragmentTransaction ft = fm.beginTransaction();
            if (fm.findFragmentByTag("main") == null) {
                mActiveFragment = new MainFragment();
                ft.replace(R.id.fragment_main_container, mActiveFragment, "main");
            } else {
                mActiveFragment = (AbstractFragment) fm.findFragmentByTag("main");
                ft.show(mActiveFragment);
            }
            ft.commit();
        } else if (action.equals(ACTION_RULES)) {
            FragmentManager fm = getSupportFragmentManager();
            mActiveFragment = new RulesFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_main_container, mActiveFragment);
            ft.addToBackStack(null);
            ft.commit();
        } else if (action.equals(ACTION_RULE_LOCATION)) {
            // always re-create the location rule fragment
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // This pops the latest "rulelocation" entry and everything above it, so the new one
            // takes its place. The pop is queued ahead of the replace committed below, so it runs
            // first.
            fm.popBackStack("rulelocation", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            RuleLocationFragment frag = new RuleLocationFragment();
            if (mSelectedRule != null) {
                frag.setRule(mSelectedRule);
            }
            ft.replace(R.id.fragment_main_container, frag);
            ft.addToBackStack("rulelocation");
            ft.commit();
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            // The selected rule is used for one navigation only. Without a new setSelectedRule the
            // next call opens an empty rule.
            mSelectedRule = null;
            mActiveFragment = frag;
        } else if (action.equals(ACTION_RULE_TIME)) {
            // always re-create the time rule fragment
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            fm.popBackStack("ruletime", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            RuleTimeFragment frag = new RuleTimeFragment();
            if (mSelectedRule != null) {
                frag.setRule(mSelectedRule);
            }
            ft.replace(R.id.fragment_main_container, frag);
            ft.addToBackStack("ruletime");
            ft.commit();
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            // Same one-shot use of the selected rule as for location rules.
            mSelectedRule = null;
            mActiveFragment = frag;
        } else if (action.equals(ACTION_TIMEENTRY_CREATE) || action.equals(ACTION_TIMEENTRY_EDIT)) {
            // always re-create the time entry fragment
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            fm.popBackStack("timeentry", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            TimeEntryFragment frag = new TimeEntryFragment();
            // Edit hands over the selected entry, create the selected project.
            if (action.equals(ACTION_TIMEENTRY_EDIT)) {
                frag.setTimeEntry(mSelectedTimeEntry);
            }
            if (action.equals(ACTION_TIMEENTRY_CREATE)) {
                frag.setProject(mSelectedProject);
            }
            ft.replace(R.id.fragment_main_container, frag);
            ft.addToBackStack("timeentry");
            ft.commit();

            mDrawerToggle.setDrawerIndicatorEnabled(false);
            // Only the time entry is cleared. The selected project stays, so later creates reuse
            // the last one.
            mSelectedTimeEntry = null;
            mActiveFragment = frag;
        }
    }

    /**
     * Select a rule to edit.
     * 
     * @param id the rule id
     */
    public void setSelectedRule(String id) {
        // Must be called before navigateToAction to take effect.
        mSelectedRule = id;
    }

    /**
     * Select a time entry to edit/create.
     * 
     * @param id the time entry id
     */
    public void setSelectedTimeEntry(String id) {
        // Must be called before navigateToAction with ACTION_TIMEENTRY_EDIT.
        mSelectedTimeEntry = id;
    }

    /**
     * Select a project for creating a new time entry.
     * 
     * @param id a project id
     */
    public void setSelectedProject(String id) {
        // Kept across navigations until replaced.
        mSelectedProject = id;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; any OK result clears the action, so the next
        // onPostResume shows the main screen. Entries are refreshed only if the main fragment is
        // the active one.
        if (resultCode == RESULT_OK) {
            mFragmentAction = null;
            mNavigate = true;
            if (mActiveFragment != null && mActiveFragment instanceof MainFragment) {
                ((MainFragment) mActiveFragment).refreshEntries();
            }
        }
    }
}
