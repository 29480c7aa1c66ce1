/*
 * Lists recently connected, unique Wi-Fi networks and offers a button that clears them.
 * onCreateView inflates the list and wires the clear button. onActivityCreated then reads the
 * records from RecentConnectionHelper, copies them into an ArrayList for ConnectionAdapter, and
 * shows the clear button only when at least one record exists. Clearing deletes the stored records
 * through UsageHelper, hides the button and removes the list's adapter.
 */
package com.fendaTro.OpenMobile.Ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.profile.WifiNetworkInfo;
import app.usage.UsageHelper;
import app.usage3.RecentConnectionHelper;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.view.ConnectionAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class RecentConnectionsFragment extends Fragment {
    private ListView recentList;
    private ImageView clearButton;

    private void showRecentConnections(ArrayList<WifiNetworkInfo> networks) {
        ConnectionAdapter adapter = new ConnectionAdapter(networks, getActivity());
        this.recentList.setAdapter(adapter);
    }

    private void setClearButtonVisible(boolean visible) {
        // 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE keeps the button's layout space.
        this.clearButton.setVisibility(visible ? 0 : 4);
    }

    /**
     * Empties the list by removing its adapter instead of building an empty one. The click handler
     * passes the application context.
     */
    public void clearRecentConnections(Context context) {
        UsageHelper usageHelper = UsageHelper.getInstance(context);
        usageHelper.clearRecentConnectionRecords();
        setClearButtonVisible(false);
        this.recentList.setAdapter(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity().getApplicationContext();
        // ConnectionAdapter takes an ArrayList, so the Vector's entries are copied over one by
        // one.
        ArrayList<WifiNetworkInfo> networksToShow = new ArrayList<>();
        RecentConnectionHelper wh = RecentConnectionHelper.getInstance(context);
        Vector<WifiNetworkInfo> recentConnections = wh.getRecentUniqueNetworksConnections();
        // When the helper returns null, neither the list nor the clear button is touched, so the
        // button keeps its layout default visibility.
        if (recentConnections != null) {
            setClearButtonVisible(recentConnections.size() > 0);
            Iterator<WifiNetworkInfo> it = recentConnections.iterator();
            while (it.hasNext()) {
                WifiNetworkInfo net = it.next();
                networksToShow.add(net);
            }
            showRecentConnections(networksToShow);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recent_connection_list_view, container, false);
        this.recentList = (ListView) rootView.findViewById(android.R.id.list);
        this.clearButton = (ImageView) rootView.findViewById(R.id.tv_action_clear);
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecentConnectionsFragment.this.clearRecentConnections(RecentConnectionsFragment.this.getActivity().getApplicationContext());
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
