package de.drarotra.timetracker.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.drarotra.timetracker.R;

/**
 * Adapter for the navigation drawer. Each row shows the item's icon and name, and the selected
 * row is marked as activated with a bold name.
 */
public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {
    protected int mLayoutResourceId;
    private int mSelected = -1;

    public DrawerItemCustomAdapter(Context context, int layoutResourceId, ObjectDrawerItem[] data) {
        super(context, layoutResourceId, data);
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(mLayoutResourceId, parent, false);
        }

        ObjectDrawerItem item = getItem(position);
        ImageView icon = (ImageView) v.findViewById(R.id.drawer_item_icon);
        TextView name = (TextView) v.findViewById(R.id.drawer_item_name);
        icon.setImageResource(item.icon);
        name.setText(item.name);

        // Recycled rows may carry the mark of another position, so it is set on every row.
        boolean selected = position == mSelected;
        v.setActivated(selected);
        name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        return v;
    }

    /**
     * Marks the row at the given position as selected and redraws the list.
     */
    public void setSelected(int position) {
        mSelected = position;
        notifyDataSetChanged();
    }
}
