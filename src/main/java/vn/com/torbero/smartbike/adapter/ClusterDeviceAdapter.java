package vn.com.torbero.smartbike.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import vn.com.torbero.smartbike.model.RoadMap;

// SKELETON: compile stand-in, to be replaced by its issue
public class ClusterDeviceAdapter extends ArrayAdapter<RoadMap> {
    public ClusterDeviceAdapter(Context context, int resource, int textViewResourceId, List<RoadMap> items) {
        super(context, resource, textViewResourceId, items);
    }
}
