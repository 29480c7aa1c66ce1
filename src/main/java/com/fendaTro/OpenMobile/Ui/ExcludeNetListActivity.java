/*
 * Edits ConnectionManager's excluded-network list through the two tables of
 * BaseNetworksPrefActivity. The excluded networks fill the first table, and the getAuthSSIDList
 * networks fill the second as candidates for adding. Each row's view tag carries the network key.
 * Every add or remove also updates ConnectionManager alongside the base class's own handling of
 * the tables.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.view.View;

import app.autoconnect.selector.ConnectionManager;
import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.R;

import java.util.List;

/**
 * Screen for the networks the user excludes from auto-connect, built on the shared preferred/recent
 * list layout of the base class; the networks in range that need a login are offered for adding.
 */
public class ExcludeNetListActivity extends BaseNetworksPrefActivity {
    private static String TAG = "OM.ExcludeNetListActivity";

    @Override
    public void onAddPreferred(View v) {
        if (v != null) {
            super.onAddPreferred(v);
            // The clicked row's tag is the network key; a null or empty key is ignored by
            // onAddSsid.
            String key = (String) v.getTag();
            Logger.i(TAG, new Object[]{ "onClick:", key });
            onAddSsid(key);
        }
    }

    @Override
    protected void onAddSsid(String key) {
        if (!TextUtil.isNullOrEmpty(key)) {
            ConnectionManager.getInstance(getApplicationContext()).excludeNetwork(key);
            // The exclusion is stored in ConnectionManager first, then the base class handles the
            // key.
            super.onAddSsid(key);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferred_networks_layout);
        setTitle(R.string.conn_pref_exclude_net_list);
        List<String> excludedNetworks = ConnectionManager.getInstance(getApplicationContext()).getExcludedNetworks();
        List<String> authSSIDs = getAuthSSIDList();
        initLayout(excludedNetworks, getString(R.string.excluded_networks_summary), authSSIDs,
                getString(R.string.recent_networks_excluded_summary));
    }

    @Override
    public void onRemovePreferred(View v) {
        if (v != null) {
            String key = (String) v.getTag();
            Logger.i(TAG, new Object[]{ "onClick:", key });
            ConnectionManager.getInstance(getApplicationContext()).removeNetworkFromExcluded(key);
            // The network is offered again as a row of the candidate table before the base class
            // handles the removal.
            inflateandAddRow(R.layout.recent_ssid_item, tableParent, key, recentTable);
            super.onRemovePreferred(v);
        }
    }
}
