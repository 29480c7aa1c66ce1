/*
 * Network event with no extra data; it only passes the trigger and a Wi-Fi network to the base
 * event.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.wifi.WifiNetwork;

public class DefaultNetworkEvent extends BaseNetworkEvent {
    public DefaultNetworkEvent(ConnectTrigger connectionMode, WifiNetwork network) {
        super(connectionMode, network);
    }
}
