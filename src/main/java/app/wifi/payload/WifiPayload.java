/*
 * State machine payload holding one WifiNetwork that link states read back through getWifiNetwork.
 * The network can be replaced after construction, and neither the constructor nor the setter
 * rejects null.
 */
package app.wifi.payload;

import app.wifi.WifiNetwork;

import com.sollevel.statemachine.Payload;

public class WifiPayload extends Payload {

    private WifiNetwork wifiNetwork;

    public WifiPayload(WifiNetwork wifiNetwork) {
        this.wifiNetwork = wifiNetwork;
    }

    public WifiNetwork getWifiNetwork() { return wifiNetwork; }

    public void setWifiNetwork(WifiNetwork wifiNetwork) {
        this.wifiNetwork = wifiNetwork;
    }
}
