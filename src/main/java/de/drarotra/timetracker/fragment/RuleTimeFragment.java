/*
 * Edits a time rule, which adds week days, a time of day picked through a time picker, and a
 * repeat flag to the shared rule fields. onCreateView() builds one toggle button for each entry of
 * the days string array, and a button's index is the day number stored in the rule. save() runs
 * saveBasic() first, then checks the day, time and repeat fields. A new rule gets a TimeCondition
 * and is added to RuleManager; an edited rule is saved and restarted.
 */
package de.drarotra.timetracker.fragment;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.model.Rule;
import de.drarotra.timetracker.model.TimeCondition;
import de.drarotra.timetracker.model.TimeRule;
import de.drarotra.timetracker.service.RuleManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RuleTimeFragment extends AbstractRuleFragment {
	private TimeRule mRule;
	/**
	 * The day toggles in display order; their positions are the day values read from and written
	 * to the rule.
	 */
	private List<ToggleButton> mDays;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMenuId = R.menu.menu_save_cancel;
		mDays = new ArrayList<ToggleButton>();
	}
	
	@Override
	public void setRule(String ruleId) {
		mRule = (TimeRule) RuleManager.getInstance().getRule(ruleId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rule_time, container, false);
		setupBasicView(view);
		
		LinearLayout daysLayout = (LinearLayout) view.findViewById(R.id.rule_time_days);
		String[] days = getResources()
				.getStringArray(R.array.rule_time_days);
		for (String day : days) {
			ToggleButton button = new ToggleButton(daysLayout.getContext());
			
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			button.setLayoutParams(params);

			button.setText(day);
			button.setTextOn(day);
			button.setTextOff(day);
			daysLayout.addView(button);
			mDays.add(button);
		}
		
		final EditText time = (EditText) view.findViewById(R.id.rule_time_time);
		time.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// The picker opens only when the field gains focus, not when focus leaves it.
				if (hasFocus) {
					showTimePicker(new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view,
								int hourOfDay, int minute)
						{
							Calendar c = Calendar.getInstance();
							c.set(Calendar.HOUR_OF_DAY, hourOfDay);
							c.set(Calendar.MINUTE, minute);
							// Only the hour and minute come from the picker; the text uses the
							// same format that save() parses.
							String timeStr = Utils.getTimeFormat(time.getContext()).format(c.getTime());
							time.setText(timeStr);
						}
					}, null);
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setTitle(getString(R.string.menu_rule_time));
	}
	
	@Override
	protected Rule getRule() {
		return mRule;
	}
	
	@Override
	protected Rule createRule() {
		return new TimeRule();
	}
	
	protected void restore() {
		super.restore();

		for (Integer day : mRule.getDays()) {
			// Each stored day is used as an index into the toggles; for example, days [0, 2] check
			// the first and third buttons.
			mDays.get(day).setChecked(true);
		}

		EditText time = (EditText) getView().findViewById(R.id.rule_time_time);
		String timeStr = Utils.getTimeFormat(time.getContext()).format(mRule.getTime());
		time.setText(timeStr);

		CheckBox repeat = (CheckBox) getView().findViewById(R.id.rule_time_repeat);
		repeat.setChecked(mRule.isRepeating());
	}
	
	@Override
	protected boolean save() {
		Rule rule = saveBasic();
		if (rule == null)
			return false;
		else
			mRule = (TimeRule) rule;

		List<Integer> days = new ArrayList<Integer>();
		// Collects the positions of checked toggles; for example, first and fourth checked gives
		// [0, 3]. If none is checked, the save stops with a toast.
		int i = 0;
		for (ToggleButton button : mDays) {
			if (button.isChecked()) {
				days.add(i);
			}
			i++;
		}

		if (days.isEmpty()) {
			Toast.makeText(getActivity(), getString(R.string.rule_time_days_error),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		mRule.setDays(days);

		EditText time = (EditText) getView().findViewById(R.id.rule_time_time);
		Date date;
		try {
			// Parsed with the same format that restore() and the picker write, so a displayed time
			// reads back. Any other text marks the field and stops the save.
			date = Utils.getTimeFormat(getView().getContext()).parse(time.getText().toString());
			mRule.setTime(date);
		} catch (ParseException e) {
			time.setError(getString(R.string.error_time_invalid));
			return false;
		}
		
		CheckBox repeat = (CheckBox) getView().findViewById(R.id.rule_time_repeat);
		mRule.setRepeating(repeat.isChecked());
		
		if (mIsNew) {
			// Only a new rule gets a TimeCondition; an edited rule keeps the condition it has.
			mRule.setCondition(new TimeCondition());
			RuleManager.getInstance().addRule(mRule);
			RuleManager.getInstance().save();
		} else {
			// Clears the task id, saves, and starts the rule again after saveBasic() stopped it.
			mRule.setTaskId(null);
			RuleManager.getInstance().save();
			mRule.start();
		}

		return true;
	}
}
