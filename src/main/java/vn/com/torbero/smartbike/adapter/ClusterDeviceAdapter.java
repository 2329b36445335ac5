/*
 * Adapts a list of RoadMap points to rows. The ArrayAdapter base inflates or reuses each row and
 * keeps the list, and the text view found by the constructor's id shows each point's name.
 */
package vn.com.torbero.smartbike.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import vn.com.torbero.smartbike.model.RoadMap;

/**
 * Rows of the cluster popup: the name of each device in the cluster.
 */
public class ClusterDeviceAdapter extends ArrayAdapter<RoadMap> {
    private final int mTextViewResourceId;

    public ClusterDeviceAdapter(Context context, int resource, int textViewResourceId, List<RoadMap> items) {
        super(context, resource, textViewResourceId, items);
        mTextViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class first fills the text view from the item's toString. The next line then
        // overwrites that text with the name.
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(mTextViewResourceId)).setText(getItem(position).getName());
        return view;
    }
}
