package vn.com.torbero.smartbike.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

// SKELETON: compile stand-in, to be replaced by its issue
public class EditDeviceAdapter extends BaseAdapter {
    public EditDeviceAdapter(Context context) {
    }

    public void update() {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
