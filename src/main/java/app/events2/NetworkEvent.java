/*
 * Abstract event base giving its subclasses read access to a WifiNetwork.
 */
package app.events2;

import app.wifi.WifiNetwork;

public abstract class NetworkEvent extends Event
{
    private WifiNetwork network;

    public WifiNetwork getNetwork()
    {
        return network;
    }
}
