/*
 * A form for creating or editing a project, with client-name suggestions and a dialog that stores
 * a rate per client. onStart picks the mode from the intent action: the create action starts a
 * fresh project whose optional parent id comes from the "project" extra, and any other action
 * means edit. onStart then registers for the ready callback. In that callback, edit mode loads the
 * project named by the same "project" extra, and the client suggestions are loaded in both modes.
 * Save validates the name and duration, copies the fields into mProject and calls createProject or
 * updateProject, then finishes with RESULT_OK. The rate dialog reads and writes a float preference
 * keyed by the client text plus "_rate".
 */
package de.drarotra.timetracker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.data.ProjectIterator;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.ServiceManager;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Activity for creating/editing projects.
 * 
 */
public class ProjectEntryActivity extends ActionBarActivity implements
        ServiceManager.ServiceReadyListener {
	
	/**
	 * Suggestions for the client field; loadClients fills it with each distinct non-empty client
	 * name found in the projects.
	 */
	private ArrayAdapter<String> mClientAdapter;
    /**
     * The project to edit.
     */
    private TimeTrackProject mProject;

    /**
     * True if the activity is used for creating a project.
     */
    private boolean mCreate = true;

    /**
     * Parent id for new projects.
     */
    private String mParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.projectentry);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.editProjectClient);
        
        // The adapter starts empty and is filled by loadClients once ready runs.
        mClientAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        textView.setAdapter(mClientAdapter);
        
        ImageView editClient = (ImageView) findViewById(R.id.editProjectClientRate);
        editClient.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editClientRate();
			}
		});
    }

    @Override
    public void ready() {
        // mCreate was set in onStart from the intent action. In edit mode, an id the service
        // cannot find gives a new empty project, and the form stays blank.
        if (!mCreate) {
            String id = getIntent().getStringExtra("project");
            TimeTrackProject project =
                    ServiceManager.getInstance().getService().getProject(id);
            if (project != null) {
                initFromProject(project);
            } else {
                mProject = new TimeTrackProject();
            }
        }
        loadClients();
    }

    /**
     * Nothing opens when the client field is empty, because the rate is stored under a key built
     * from the client text.
     */
    private void editClientRate() {
    	FragmentManager fm = getSupportFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();
    	EditClientRate dialog = new EditClientRate();
    	Bundle data = new Bundle();
    	// 0 is passed to the dialog when no rate is stored for this client.
    	float rate = 0;
		TextView client = (TextView) findViewById(R.id.editProjectClient);
		if(client.getText() != null && client.getText().length() > 0) {
			data.putString("client", client.getText().toString());
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (prefs.contains(client.getText() + "_rate")) {
				// getFloat throws a ClassCastException when the key holds a value of another type;
				// that entry is then removed and the dialog opens with 0.
				try {
					rate = prefs.getFloat(client.getText() + "_rate", 0);
				} catch (Throwable e) {
					prefs.edit().remove(client.getText() + "_rate").commit();
				}
			}
			data.putFloat("rate", rate);
			dialog.setArguments(data);
			// Any earlier dialog tagged "client" is removed in the same transaction, so only one
			// is shown. addToBackStack lets back close the dialog by popping this transaction.
			if (fm.findFragmentByTag("client") != null) {
				ft.remove(fm.findFragmentByTag("client"));
			}
			ft.addToBackStack(null);
			// show adds the dialog under the tag "client" and commits ft.
			dialog.show(ft, "client");
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.actionSave:
            // When validation fails the activity stays open, and the alert shown by
            // saveProjectEntry explains why.
            boolean ok = saveProjectEntry();
            if (ok) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
            break;
        case R.id.actionCancel:
            // Cancel finishes without setResult, so the caller receives RESULT_CANCELED and
            // ManageProjectsActivity does not reload its list.
            finish();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * Initialize from the given project.
     * 
     * @param project a project
     */
    protected void initFromProject(TimeTrackProject project) {
        mProject = project;
        TextView name = (TextView) findViewById(R.id.editProjectName);
        name.setText(project.getName());
        TextView desc = (TextView) findViewById(R.id.editProjectDescription);
        desc.setText(project.getDescription());
        TextView client = (TextView) findViewById(R.id.editProjectClient);
        client.setText(project.getClient());
        CheckBox active = (CheckBox) findViewById(R.id.editProjectActive);
        active.setChecked(project.isActive());
        // A duration of 0 means no default, so the field is left empty; saving turns an empty
        // field back into 0.
        if (mProject.getDefaultDuration() > 0) {
            EditText dur = (EditText) findViewById(R.id.editProjectDuration);
            dur.setText(mProject.getDefaultDuration() + "");
        }
    }

    /**
     * Save a project entry.
     * 
     * @return <code>true</code> on save success
     */
    private boolean saveProjectEntry() {
        boolean saved = false;

        TextView name = (TextView) findViewById(R.id.editProjectName);
        // An empty name stops the save with a warning before mProject is changed.
        if (StringUtils.isEmpty(name.getText().toString())) {
            showAlert(R.string.warning_name_empty);
        } else {
            EditText dur = (EditText) findViewById(R.id.editProjectDuration);
            // For example, "90" stores 90 and an empty field stores 0. "1.5" or "abc" shows the
            // warning and returns false, with no field of mProject changed yet.
            if (dur.getText() != null && dur.getText().length() > 0) {
                // Text that is not an integer is refused with a warning, before the
                // project is changed.
                int duration;
                try {
                    duration = Integer.parseInt(dur.getText().toString());
                } catch (NumberFormatException e) {
                    showAlert(R.string.warning_number_invalid);
                    return false;
                }
                mProject.setDefaultDuration(duration);
            } else {
                mProject.setDefaultDuration(0);
            }

            mProject.setName(name.getText().toString());
            TextView desc = (TextView) findViewById(R.id.editProjectDescription);
            mProject.setDescription(desc.getText().toString());
            TextView client = (TextView) findViewById(R.id.editProjectClient);
            mProject.setClient(client.getText().toString());
            CheckBox active = (CheckBox) findViewById(R.id.editProjectActive);
            mProject.setActive(active.isChecked());

            // In create mode, the mParent taken from the intent in onStart is passed along; it is
            // null for a top-level project.
            if (mCreate) {
                ServiceManager.getInstance().getService()
                        .createProject(mProject, mParent);
            } else {
                ServiceManager.getInstance().getService().updateProject(mProject);
            }

            saved = true;
        }
        return saved;
    }

    private void loadClients() {
		mClientAdapter.clear();
		ArrayList<String> clients = new ArrayList<String>();
		// Each project the iterator yields contributes its client once. For example, clients "X",
		// "", "X", "Y" give the suggestions X and Y.
		ProjectIterator it = new ProjectIterator(ServiceManager.getInstance()
				.getService().getProjects(null));
		while (it.hasNext()) {
			TimeTrackProject p = it.next();
			if (StringUtils.isNotEmpty(p.getClient()) && !clients.contains(p.getClient())) {
				clients.add(p.getClient());
				mClientAdapter.add(p.getClient());
			}
		}
	}

	/**
     * Show an alert with the given text and an OK button.
     * 
     * @param resource a string resource
     */
    private void showAlert(int resource) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(resource))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only the create action selects create mode; any other action, or none, means edit. A new
        // project is checked as active by default.
        if (getIntent().getAction() != null
                && getIntent().getAction().equals(
                        ManageProjectsActivity.ACTION_PROJECTENTRY_CREATE)) {
            mCreate = true;
            mProject = new TimeTrackProject();
            if (getIntent().hasExtra("project")) {
                mParent = getIntent().getStringExtra("project");
            } else {
                mParent = null;
            }
            CheckBox active = (CheckBox) findViewById(R.id.editProjectActive);
            active.setChecked(true);
        } else {
            mCreate = false;
        }

        // Paired with unregisterListener in onStop.
        ServiceManager.getInstance().registerListener(this);
    }

    @Override
    protected void onStop() {
        ServiceManager.getInstance().unregisterListener(this);
        super.onStop();
    }
    
    /**
     * The dialog gets "client" and "rate" as arguments from editClientRate. OK stores the parsed
     * float under client + "_rate", and Cancel stores nothing. As a fragment it must be a public
     * static class so the framework can re-create it.
     */
    public static class EditClientRate extends DialogFragment {
    	
    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState) {
    		float rate = getArguments().getFloat("rate");
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_editclientrate, null);
    		final EditText edit = (EditText) v.findViewById(R.id.editClientRate);
    		// The float is shown as Java formats it, so a rate of 0 appears as "0.0".
    		edit.setText(rate+"");
    		builder.setView(v).setMessage(R.string.projectentry_editclient)
    			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					String key = getArguments().getString("client") + "_rate";
    					// Text that is not a number is not stored; a warning is shown instead. The
    					// rate is stored under the same key editClientRate reads.
    					float rate;
    					try {
    						rate = Float.parseFloat(edit.getText().toString());
    					} catch (NumberFormatException e) {
    						Toast.makeText(getActivity(), R.string.warning_number_invalid, Toast.LENGTH_SHORT).show();
    						return;
    					}
    					// commit writes the new rate synchronously, so the next editClientRate
    					// call reads it back.
    					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    					SharedPreferences.Editor editor = prefs.edit();
    					editor.putFloat(key, rate);
    					editor.commit();
    				}
    			})
    			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
    		return builder.create();
    	}
    }
}
