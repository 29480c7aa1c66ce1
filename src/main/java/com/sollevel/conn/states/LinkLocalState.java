package com.sollevel.conn.states;

import app.network.ConnectionManager;
import app.wifi.WifiNetwork;
import app.wifi.payload.WifiPayload;

/**
 * Link Localization state handles activity when IP is not acquired for a Wi-Fi connection.
 * <p/>
 */
public class LinkLocalState extends ConnectionState {

    public LinkLocalState(ConnectionManager connectionManager) {
        super("LinkLocalState", connectionManager);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // The payload is assumed to be a WifiPayload; any other type throws a ClassCastException.
        WifiNetwork network = ((WifiPayload) getPayload()).getWifiNetwork();
        broadcastConnectionEvent(app.connect.model.ConnectionState.LINK_LOCAL, network);
    }
}
