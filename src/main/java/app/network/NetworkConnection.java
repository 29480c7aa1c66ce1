/*
 * Base record for a connection of a given NetworkType. It stamps its creation time in milliseconds
 * and holds a mutable connection state, which stays null until setConnectionStatus is called.
 */
package app.network;

import app.connect.model.ConnectionState;
import app.connect.model.NetworkType;

public class NetworkConnection {


    final protected NetworkType networkType;
    protected long creationTime;
    protected ConnectionState connectionStatus;

    public NetworkConnection(NetworkType type) {
        networkType = type;
        // This is wall-clock time from System.currentTimeMillis, so it shifts if the device clock
        // is changed.
        creationTime = System.currentTimeMillis();
    }

    /*
     * getter functions
     */
    public ConnectionState getConnectionStatus() {
        return connectionStatus;
    }


    public long getCreationTime() {
        return creationTime;
    }

    public final NetworkType getNetworkType() {
        return networkType;
    }

    /** setter functions */
    public void setConnectionStatus(ConnectionState cs) {
        connectionStatus = cs;
    }

}
