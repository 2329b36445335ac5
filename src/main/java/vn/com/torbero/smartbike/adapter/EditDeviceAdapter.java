package vn.com.torbero.smartbike.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import vn.com.torbero.smartbike.R;

/**
 * The bike list in edit mode: the same rows as SettingsBikeAdapter, each marked for deletion
 * instead of showing the selection and the info button.
 */
public class EditDeviceAdapter extends SettingsBikeAdapter {

    public EditDeviceAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.ivChecked.setText(R.string.icon_delete);
        holder.ivChecked.setTextColor(view.getResources().getColor(R.color.red));
        holder.ivChecked.setVisibility(View.VISIBLE);
        holder.ivBikeStatus.setVisibility(View.GONE);
        return view;
    }
}
