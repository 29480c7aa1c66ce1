/*
 * Holds the state of the network currently in use: the network object, the trigger that started
 * the connection, a status code and an opaque extras value. A collection in the same package fills
 * it through update(), which merges the new data into a matching existing object so that the held
 * network can be the collection's own entry.
 */
package app.network2;

import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.wifi.WifiNetwork;

/**
 * Class to contain information related to the active network.
 */

public final class ActiveNetworkInfo
{
    private ConnectTrigger connectionMode;
    private Object extras;
    private WifiNetwork network;
    private int statusCode;
    

    /**
     * When newNetwork is null nothing changes and the previously held network is kept. Otherwise
     * the corresponding object, or newNetwork itself if there is none, becomes the held network
     * and then receives newNetwork's data through copy().
     */
    private void mergeNetwork(WifiNetwork corresponding, WifiNetwork newNetwork, ConnectionState state)
    {
        if(newNetwork != null) {

            if(corresponding == null) {
                corresponding = newNetwork;
            }

            network = corresponding;
            network.copy(newNetwork);
        }
    }

    void setNetwork(WifiNetwork wifiNetwork) {
        network = wifiNetwork;
    }

    /**
     * Mode, status code and extras are replaced on every call, even when ac is null and the held
     * network stays as it was.
     */
    void update( ConnectTrigger mode, WifiNetwork corresponding, WifiNetwork ac, ConnectionState state, int statusCode, Object extras)
    {
        mergeNetwork(corresponding, ac, state);
        connectionMode = mode;
        this.statusCode = statusCode;
        this.extras     = extras;
    }

    public ConnectTrigger getConnectionMode()
    {
        return connectionMode;
    }

    public Object getExtras()
    {
        return extras;
    }

    public WifiNetwork getNetwork()
    {
        return network;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    @Override
    public String toString()
    {
        return new StringBuffer()
            .append("ActiveNetwork: ")
            .append(network != null ? network.ssid : "null")
            .append(",")
            .append(" ConnectionMode: ")
            .append(connectionMode.toString())
            .append(",")
            .append(String.format(" StatusCode: %d", statusCode))
            .toString();
    }
}
