/*
 * Backs a list view of Wi-Fi networks, building one row per WifiNetworkInfo with an icon from
 * BitmapCache, the SSID and a timestamp. It implements ListAdapter directly. Observer registration
 * does nothing, so the view is never notified of changes to the list. Item ids are positions,
 * there is a single view type, and isEnabled returns false for every row.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.profile.WifiNetworkInfo;
import app.themis.ThemisUtils;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.BitmapCache;

import java.util.ArrayList;

public class ConnectionAdapter implements ListAdapter {
    /**
     * Held by reference from the constructor, so later changes to this list show up only when the
     * view asks again.
     */
    ArrayList<WifiNetworkInfo> connections;
    Activity activity;

    public ConnectionAdapter(ArrayList<WifiNetworkInfo> connections, Activity activity) {
        this.connections = connections;
        this.activity = activity;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return connections.size();
    }

    @Override
    public Object getItem(int position) {
        return connections.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the item only while the list order stays the
        // same.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiNetworkInfo connection = connections.get(position);

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflates a fresh row on every call and ignores convertView.
        View view = inflater.inflate(R.layout.usage_connection_item, null);

        final ImageView iv = (ImageView) view.findViewById(R.id.connection_icon);
        String subType = "";
        // Only directory ids that ThemisUtils recognizes as auth directories get a subtype, which
        // is their auth method. Every other network passes an empty subtype to the bitmap cache.
        if (ThemisUtils.isThemisAuthDirectoryId(connection.getDirId())) {
            subType = ThemisUtils.getAuthMethodFromThemisDirId(connection.getDirId());
        }
        // The icon depends on the directory id, whether the network is exclusive, and the subtype.
        iv.setImageBitmap(BitmapCache.getInstance().getBitmap(activity.getApplicationContext(), connection.getDirId(), connection.isExclusive(), subType));
        final TextView ssidText = (TextView) view.findViewById(R.id.connection_ssid);
        ssidText.setText(connection.getSsid());
        String timestamp = connection.getTimeStamp();
        if ( (connections.size() == 0) && (position == 0) ) {
            timestamp = "";
        }
        final TextView timestampText = (TextView) view.findViewById(R.id.connection_timestamp);
        timestampText.setText(timestamp);
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
