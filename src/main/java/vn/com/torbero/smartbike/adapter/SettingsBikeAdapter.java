/*
 * Shows the shared Constants.bikes list in a list view, one row per bike. update() reorders the
 * list through Bike.sort() and redraws it. getView() fills a recycled row with the bike's name and
 * puts a check on the row whose id matches Bike.getSelectedBike(). It also wires the row's info
 * icon to broadcast that bike's id so another component can open its details.
 */
package vn.com.torbero.smartbike.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.widget.FontView;

public class SettingsBikeAdapter extends BaseAdapter
{

    /**
     * Made once so getView() can inflate rows without a lookup each time; the context is kept to
     * send the info broadcast.
     */
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Caches a row's three child views so a recycled row skips findViewById on each bind.
     */
    class ViewHolder
    {
        TextView tvName;
        FontView ivChecked;
        FontView ivBikeStatus;
        public ViewHolder(View base)
        {
            tvName = (TextView) base.findViewById(R.id.tv_bike_name);
            ivChecked = (FontView) base.findViewById(R.id.iv_bike_checked);
            ivBikeStatus = (FontView) base.findViewById(R.id.iv_bike_info);
        }
    }
    
    public SettingsBikeAdapter(Context context) {
        super();
        this.mContext = context;
        mInflater = LayoutInflater.from(this.mContext);
        update();
    }

    public void update()
    {
        if(Constants.bikes != null)
        {
            Bike.sort();
            notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount()
    {
        return Constants.bikes == null ? 0 : Constants.bikes.size();
    }

    @Override
    public Object getItem(int position)
    {
        return Constants.bikes == null ? 0 : Constants.bikes.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Bike bike = (Bike) getItem(position);
        Bike selectedBike = Bike.getSelectedBike();
        ViewHolder holder;
        if(convertView == null )
        {
            convertView = mInflater.inflate(R.layout.item_setting_bike, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvName.setText(bike.getName());
        // Selection is matched by id with equals, not by object identity; INVISIBLE rather than
        // GONE keeps the icon's space so names stay aligned.
        if(selectedBike != null && bike.getId().equals(selectedBike.getId()))
        {
            holder.ivChecked.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.ivChecked.setVisibility(View.INVISIBLE);
        }
        
        // Set again on every bind because a recycled row would otherwise still send the id of the
        // bike it last showed.
        holder.ivBikeStatus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Constants.PRE_PACKAGE_ACTIONS + ".go_to_bike_info");
                intent.putExtra(Constants.EXTRA_BIKE_ID, bike.getId());
                mContext.sendBroadcast(intent);
            }
        });
        return convertView;
    }

}
