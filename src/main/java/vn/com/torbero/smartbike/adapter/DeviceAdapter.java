package vn.com.torbero.smartbike.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import vn.com.torbero.smartbike.model.RoadMap;

// SKELETON: compile stand-in, to be replaced by its issue
public class DeviceAdapter extends ArrayAdapter<RoadMap> {
    public DeviceAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public void toggle(int position, boolean multipleSelection) {
    }

    public String[] getCheckedIds() {
        return new String[0];
    }

    public void replace(ArrayList<RoadMap> items) {
    }
}
