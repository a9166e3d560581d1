/*
 * Lists the rules held by RuleManager, opens a rule's editor on tap, deletes a rule through a
 * long-press menu and starts new location or time rules from the options menu. The adapter keeps
 * no items of its own. Its count and rows are read on each call from
 * RuleManager.getInstance().getRules(), so a list position is an index into that shared list, and
 * the click and context-menu handlers use the same index. A change listener added in onCreate and
 * removed in onDestroy redraws the list when the rule set changes.
 */
package de.drarotra.timetracker.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.activity.AbstractDrawerActivity;
import de.drarotra.timetracker.activity.MainActivity;
import de.drarotra.timetracker.model.LocationRule;
import de.drarotra.timetracker.model.Rule;
import de.drarotra.timetracker.model.TimeRule;
import de.drarotra.timetracker.model.TimeTrackProject;
import de.drarotra.timetracker.service.RuleManager;
import de.drarotra.timetracker.service.ServiceManager;

public class RulesFragment extends AbstractFragment {
    private ListView mListView;
    private RulesAdapter mAdapter;
    private RuleManager.RuleSetChangeListener mChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMenuId = R.menu.menu_rules;

        // This listener refreshes the list when the rule set changes elsewhere. It stays
        // registered for the fragment's whole lifetime and is removed in onDestroy.
        mChangeListener = new RuleManager.RuleSetChangeListener() {
            @Override
            public void changed() {
                mAdapter.notifyDataSetChanged();
            }
        };
        RuleManager.getInstance().addChangeListener(mChangeListener);
    }

    @Override
    public void onDestroy() {
        RuleManager.getInstance().removeChangeListener(mChangeListener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rules, container, false);

        mListView = view.findViewById(R.id.rules_list);

        // The adapter starts empty and nothing is added to it: getCount and getView read the rules
        // from RuleManager, so the adapter shows the list as it is at each redraw.
        mAdapter = new RulesAdapter(getActivity(), R.layout.rule_entry);
        mListView.setAdapter(mAdapter);

        // The empty view appears when getCount returns zero, which happens when RuleManager holds
        // no rules.
        mListView.setEmptyView(view.findViewById(R.id.listEmpty));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final MainActivity main = (MainActivity) getActivity();

                // Rows are the rule list in order, so the row position is also the rule's index in
                // that list.
                Rule rule = RuleManager.getInstance().getRules().get(position);
                // The selected id is stored before navigating, so it is already set when the
                // editor action runs. A rule that is neither a location nor a time rule is
                // selected, but nothing is opened.
                main.setSelectedRule(rule.getId());
                if (rule instanceof LocationRule) {
                    main.navigateToAction(MainActivity.ACTION_RULE_LOCATION);
                } else if (rule instanceof TimeRule) {
                    main.navigateToAction(MainActivity.ACTION_RULE_TIME);
                }
            }
        });

        // A long press on a row opens rules_context_menu, and onContextItemSelected handles the
        // choice.
        registerForContextMenu(mListView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.menu_rules));
        selectItem(AbstractDrawerActivity.NAV_RULES);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.rules_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_ruleentry) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            // info.position is the long-pressed row, which is also the rule's index in the shared
            // list.
            Rule rule = RuleManager.getInstance().getRules().get(info.position);
            // The rule is stopped while it is still in the list, then removed, saved and redrawn
            // in that order, so the saved state no longer contains it.
            rule.stop();
            RuleManager.getInstance().getRules().remove(rule);
            RuleManager.getInstance().save();
            mAdapter.notifyDataSetChanged();
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.new_rule_location:
                ((MainActivity) getActivity()).navigateToAction(MainActivity.ACTION_RULE_LOCATION);
                break;
            case R.id.new_rule_time:
                ((MainActivity) getActivity()).navigateToAction(MainActivity.ACTION_RULE_TIME);
                break;
            // Any other item, such as home or up, goes back. Every item is reported as handled.
            default:
                getActivity().onBackPressed();
                break;
        }

        return true;
    }

    /**
     * Row adapter that reads from RuleManager rather than from ArrayAdapter's own item storage.
     */
    private class RulesAdapter extends ArrayAdapter<Rule> {
        int mTextViewResourceId;

        public RulesAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);

            mTextViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new row is inflated only when no recycled view is given. Otherwise the
                // recycled row is filled again with the rule at this position.
                v = vi.inflate(mTextViewResourceId, null);
            }

            displayItem(v, RuleManager.getInstance().getRules().get(position));

            return v;
        }

        private void displayItem(View v, Rule rule) {
            TextView condition = v.findViewById(R.id.ruleItem_condition);
            // A missing condition is shown as empty text. The action and project are not checked
            // for null here.
            if (rule.getCondition() != null) {
                condition.setText(rule.getCondition().toString());
            } else {
                condition.setText("");
            }

            TextView action = v.findViewById(R.id.ruleItem_action);
            action.setText(rule.getAction().toString());

            TextView project = v.findViewById(R.id.ruleItem_project);
            // The row shows the project's name, which is looked up through the service by the
            // rule's project id.
            TimeTrackProject p = ServiceManager.getInstance().getService().getProject(rule.getProjectId());

            project.setText(p.getName());
        }

        @Override
        public int getCount() {
            return RuleManager.getInstance().getRules().size();
        }
    }
}
