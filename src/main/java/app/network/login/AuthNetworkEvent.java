/*
 * Event payload that adds nothing to the base event; it only passes the connection trigger and an
 * MdsNetwork up to it.
 */
package app.network.login;

import app.connect.model.ConnectTrigger;
import app.net.mds.MdsNetwork;
import app.network.result.BaseNetworkEvent;

public class AuthNetworkEvent extends BaseNetworkEvent {
    public AuthNetworkEvent(ConnectTrigger connectionMode, MdsNetwork network) {
        super(connectionMode, network);
    }
}
