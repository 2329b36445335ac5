/*
 * Keeps the devices' RoadMap points and stores each check on the item itself, so a check survives
 * row reuse. toggle changes the checks and getCheckedIds reads them. replace carries them over by
 * device id when a fresh list arrives, so a refresh keeps the user's choice.
 */
package vn.com.torbero.smartbike.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import vn.com.torbero.smartbike.comparator.DeviceComparator;
import vn.com.torbero.smartbike.model.RoadMap;

/**
 * Lists the devices' current points by name; each row shows whether its device is checked.
 */
public class DeviceAdapter extends ArrayAdapter<RoadMap> {
    private final int mTextViewResourceId;

    public DeviceAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        mTextViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tvName = (TextView) view.findViewById(mTextViewResourceId);
        RoadMap item = getItem(position);
        tvName.setText(item.getName());
        // The check is shown only when the row's text view can display one, as a CheckedTextView
        // does; other layouts show just the name.
        if (tvName instanceof Checkable) {
            ((Checkable) tvName).setChecked(item.isChecked());
        }
        return view;
    }

    /**
     * Flips the item's check; unless multiple selection is on, every other item is unchecked.
     */
    public void toggle(int position, boolean multipleSelection) {
        RoadMap item = getItem(position);
        // The new state is read before the loop below clears every item, this one included. So in
        // single selection, tapping the checked item leaves nothing checked.
        boolean checked = !item.isChecked();
        if (!multipleSelection) {
            for (int i = 0; i < getCount(); i++) {
                getItem(i).setChecked(false);
            }
        }
        item.setChecked(checked);
        notifyDataSetChanged();
    }

    public String[] getCheckedIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isChecked()) {
                ids.add(getItem(i).getDeviceId());
            }
        }
        // Ids come in list order; the array is empty when nothing is checked.
        return ids.toArray(new String[0]);
    }

    /**
     * Shows the new items sorted by name; a device checked before stays checked.
     */
    public void replace(ArrayList<RoadMap> items) {
        Set<String> checkedIds = new HashSet<>();
        Collections.addAll(checkedIds, getCheckedIds());
        for (RoadMap item : items) {
            item.setChecked(checkedIds.contains(item.getDeviceId()));
        }
        Collections.sort(items, new DeviceComparator());
        // Auto-notify is off so that clear and addAll don't each redraw the list; the single
        // notifyDataSetChanged after them does, and it turns auto-notify back on.
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }
}
