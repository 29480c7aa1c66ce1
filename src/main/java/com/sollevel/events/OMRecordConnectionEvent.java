/*
 * Immutable event recording a connection switch: the WifiNetwork, the
 * ConnectionManager.SwitchAction taken and an untyped extra value.
 */
package com.sollevel.events;

import app.network.ConnectionManager;
import app.wifi.WifiNetwork;

public class OMRecordConnectionEvent extends OMEvent {
    private final WifiNetwork network;
    private final ConnectionManager.SwitchAction action;
    /**
     * Typed as Object, so receivers must check or cast its runtime type before use. It may be
     * null, since the constructor does not check it.
     */
    private final Object extra;

    /**
     * @param network               the network connected to
     * @param connectionAction      the connection action
     * @param extraAction           extra info
     */
    public OMRecordConnectionEvent(WifiNetwork network, ConnectionManager.SwitchAction connectionAction, Object extraAction) {
        this.network = network;
        action = connectionAction;
        extra = extraAction;
    }

    public ConnectionManager.SwitchAction getAction() {
        return action;
    }

    public Object getExtra() {
        return extra;
    }

    public WifiNetwork getNetwork() {
        return network;
    }
}
