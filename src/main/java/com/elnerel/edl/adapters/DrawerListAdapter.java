/*
 * Binds each DrawerItem to a drawer_list_item row showing its title and icon, recycling rows
 * through a ViewHolder stored in the view tag.
 */
package com.elnerel.edl.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnerel.edl.R;
import com.elnerel.edl.models.DrawerItem;

import java.util.ArrayList;

public class DrawerListAdapter extends ArrayAdapter<DrawerItem> {

    public static final String TAG = DrawerListAdapter.class.getSimpleName();
    Context mContext;
    ArrayList<DrawerItem> mDrawerItems;

    public DrawerListAdapter(ArrayList<DrawerItem> items, Context c){
        // list_item is passed to the superclass only as its default layout; getView always
        // inflates drawer_list_item instead.
        super(c,R.layout.list_item,items);
        this.mContext = c;
        this.mDrawerItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final DrawerItem drawerItem = mDrawerItems.get(position);
        if (convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_list_item, parent, false);
            holder = new ViewHolder();
            holder.titleLabel = (TextView)convertView.findViewById(R.id.drawerTitle);
            holder.itemIcon = (ImageView) convertView.findViewById(R.id.drawerItemIcon);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // A null item leaves a recycled row showing its previous title and icon.
        if (drawerItem != null) {
            holder.titleLabel.setText(drawerItem.getTitle());
            // getIcon is used as a drawable resource id, so it has to name a drawable in the app's
            // resources.
            holder.itemIcon.setImageResource(drawerItem.getIcon());
        }
        
        return convertView;
    }


    private static  class  ViewHolder{
        TextView titleLabel;
        ImageView itemIcon;
    }
}
