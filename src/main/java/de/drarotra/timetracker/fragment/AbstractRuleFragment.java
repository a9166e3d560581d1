/*
 * Shared editor behaviour for rule screens. setupBasicView() fills the project, active and action
 * widgets with defaults, and onStart() then loads any assigned rule into them once per view
 * through restore(). The save menu item runs the subclass's save(), which begins with saveBasic().
 * Subclasses hold the rule, supply getRule(), createRule() and setRule(), and extend restore() and
 * save() with their own fields. The action spinner positions are fixed: 0 is empty, 1 starts a
 * task and shows the task name row, and 2 ends a task.
 */
package de.drarotra.timetracker.fragment;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.ProjectAdapter;
import de.drarotra.timetracker.data.ProjectIterator;
import de.drarotra.timetracker.model.Action;
import de.drarotra.timetracker.model.EndTaskAction;
import de.drarotra.timetracker.model.Rule;
import de.drarotra.timetracker.model.StartTaskAction;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.RuleManager;
import de.drarotra.timetracker.service.ServiceManager;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRuleFragment extends AbstractFragment
{
	/**
	 * Set by saveBasic(): true when it created a fresh rule rather than editing one RuleManager
	 * knows. Subclasses read it right afterwards to choose between adding the rule and restarting
	 * it.
	 */
	protected boolean mIsNew = false;
	/**
	 * The same list backs the project spinner's adapter, so an index here equals a spinner
	 * position, which restore() relies on.
	 */
	protected List<TimeTrackProject> mProjects;
	/**
	 * Whether the views already hold the rule, so a later start keeps the user's input.
	 */
	private boolean mRestored = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMenuId = R.menu.menu_save_cancel;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Only a rule assigned through setRule() is loaded into the views, once for each view. A
		// new rule keeps the defaults set in setupBasicView().
		if (getRule() != null && !mRestored) {
			restore();
			mRestored = true;
		}
	}
	
	protected void setupBasicView(View view) {
		mProjects = new ArrayList<TimeTrackProject>();
		// Cleared because a newly built view is blank, so onStart() must load the rule into it
		// again.
		mRestored = false;
		ProjectIterator it = new ProjectIterator(ServiceManager.getInstance().getService().getProjects(null),
				true);
		while (it.hasNext())
			mProjects.add(it.next());

		Spinner project = (Spinner) view.findViewById(R.id.rule_project);
		ProjectAdapter adapter = new ProjectAdapter(view.getContext(),
				android.R.layout.simple_spinner_item, mProjects);
		adapter.setDropDownViewResource(R.layout.spinner_ellipsis);
		project.setAdapter(adapter);
		
		CheckBox active = (CheckBox) view.findViewById(R.id.rule_active);
		active.setChecked(true);

		List<String> actions = new ArrayList<String>();
		actions.add("");
		actions.add(getString(R.string.rule_action_start));
		actions.add(getString(R.string.rule_action_stop));
		Spinner action = (Spinner) view.findViewById(R.id.rule_action);
		ArrayAdapter<String> adapterA = new ArrayAdapter<String>(
				view.getContext(), R.layout.spinner_ellipsis, actions);
		action.setAdapter(adapterA);
		action.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Only the start action needs a task name; every other position hides its row.
				if (position == 1) {
					getView()
							.findViewById(R.id.rule_layout_taskname)
							.setVisibility(View.VISIBLE);
				} else {
					getView()
							.findViewById(R.id.rule_layout_taskname)
							.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				getView()
						.findViewById(R.id.rule_layout_taskname)
						.setVisibility(View.GONE);
			}
		});
	}
	
	protected void restore() {
		if (getRule() != null) {
			Spinner project = (Spinner) getView().findViewById(R.id.rule_project);
			// Walks the list to find the position of the rule's project. If none matches, the
			// spinner keeps its default selection.
			int i = 0;
			for (TimeTrackProject p : mProjects) {
				if (p.getId().equals(getRule().getProjectId())) {
					project.setSelection(i);
					break;
				}
				i++;
			}
	
			Spinner actionS = (Spinner) getView().findViewById(R.id.rule_action);
			EditText taskname = (EditText) getView().findViewById(R.id.rule_taskname);
			if (getRule().getAction() instanceof StartTaskAction) {
				getView().findViewById(R.id.rule_layout_taskname).setVisibility(View.VISIBLE);
				taskname.setText(((StartTaskAction) getRule().getAction())
						.getTaskName());
				actionS.setSelection(1);
			} else if (getRule().getAction() instanceof EndTaskAction) {
				actionS.setSelection(2);
			}
	
			CheckBox active = (CheckBox) getView().findViewById(R.id.rule_active);
			active.setChecked(getRule().isActive());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// A successful save falls through to default and leaves the screen. A failed save breaks,
		// so the editor stays open with its error shown. Any other item just leaves.
		case R.id.actionSave: {
			boolean ok = save();
			if (!ok) {
				break;
			}
		}
		default:
			getActivity().onBackPressed();
		}
		return true;
	}
	
	/**
	 * Returns null, telling the caller to stop saving, when no project is selected, when the empty
	 * action is chosen, or when the start action has no task name.
	 */
	protected Rule saveBasic() {
		mIsNew = false;
		Rule rule = getRule();
		// A rule counts as existing only while RuleManager still lists it; otherwise a rule from
		// createRule() takes the input. An existing rule is stopped before it is changed, and a
		// successful subclass save() starts it again.
		if (rule == null || !RuleManager.getInstance().getRules().contains(rule)) {
			rule = createRule();
			mIsNew = true;
		} else {
			rule.stop();
		}
		
		rule.setActive(
			((CheckBox) getView().findViewById(R.id.rule_active)).isChecked()
		);

		Spinner projectS = (Spinner) getView().findViewById(R.id.rule_project);
		TimeTrackProject project = (TimeTrackProject) projectS.getSelectedItem();
		if (project == null) {
			Toast.makeText(getActivity(), getString(R.string.rule_project_error),
					Toast.LENGTH_SHORT).show();
			return null;
		} else {
			rule.setProjectId(project.getId());
		}

		Spinner actionS = (Spinner) getView().findViewById(R.id.rule_action);
		if (actionS.getSelectedItemPosition() == 0) {
			Toast.makeText(getActivity(), getString(R.string.rule_action_error),
					Toast.LENGTH_SHORT).show();
			return null;
		}
		Action action;
		if (actionS.getSelectedItemPosition() == 1) {
			EditText task = (EditText) getView().findViewById(R.id.rule_taskname);
			if (task.getText() == null || task.getText().length() == 0) {
				task.setError(getString(R.string.rule_action_error_taskname));
				return null;
			}
			action = new StartTaskAction(task.getText().toString());
		} else {
			action = new EndTaskAction();
		}
		rule.setAction(action);

		return rule;
	}
	
	protected abstract boolean save();
	protected abstract Rule getRule();
	protected abstract Rule createRule();
	public abstract void setRule(String ruleId);
}
