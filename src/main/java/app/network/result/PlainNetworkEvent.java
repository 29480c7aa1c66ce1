/*
 * Network event with no extra data; its constructor takes the network first and the trigger
 * second, the reverse of the base constructor's order.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.wifi.WifiNetwork;

public class PlainNetworkEvent extends BaseNetworkEvent
{
    public PlainNetworkEvent(WifiNetwork network, ConnectTrigger connectMode)
    {
        super(connectMode, network);
    }
}
