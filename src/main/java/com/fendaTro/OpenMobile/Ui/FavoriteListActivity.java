/*
 * Shows and edits the user's list of preferred Wi-Fi network names. onCreate loads the stored
 * preferred list and the personal SSID list into the base activity's layout. The add and remove
 * handlers read the SSID from the clicked view's tag, update the stored list through
 * ConnectionUtil2, and then let the base class update the screen.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.view.View;

import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;

import java.util.List;

public class FavoriteListActivity extends BaseNetworksPrefActivity {
    private static String TAG = "OM.LoveListActivity";

    @Override
    public void onAddPreferred(View v) {
        if (v != null) {
            super.onAddPreferred(v);
            String key = (String) v.getTag();
            Logger.i(TAG, new Object[]{ "onClick:", key });
            // This goes through the overridden onAddSsid below, so a tag that is null or empty is
            // neither stored nor passed on to the base class.
            onAddSsid(key);
        }
    }

    @Override
    protected void onAddSsid(String key) {
        if (!TextUtil.isNullOrEmpty(key)) {
            ConnectionUtil2.addPreferredNetwork(key);
            super.onAddSsid(key);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferred_networks_layout);
        setTitle(R.string.favorites_list);
        List<String> preferredNetworks = ConnectionUtil2.getPreferredNetworks();
        List<String> connectedSSIDs = getPersonalSSIDList();
        String emptyListSummary = String.format(getString(R.string.favorite_networks_summary));
        String connectedNetworksMessage = String.format(getString(R.string.recent_networks_favorites_summary));
        // Both summary texts come straight from string resources; the first goes with the
        // preferred list and the second with the connected SSID list.
        initLayout(preferredNetworks, emptyListSummary, connectedSSIDs, connectedNetworksMessage);
    }

    @Override
    public void onRemovePreferred(View v) {
        if (v != null) {
            String key = (String) v.getTag();
            Logger.i(TAG, new Object[]{ "onClick:", key });
            ConnectionUtil2.removePreferredNetwork(key);
            // The removed SSID gets a row, built from the recent item layout, in the recent table
            // before the base class handles the clicked view.
            inflateandAddRow(R.layout.recent_ssid_item, tableParent, key, recentTable);
            super.onRemovePreferred(v);
        }
    }

}
