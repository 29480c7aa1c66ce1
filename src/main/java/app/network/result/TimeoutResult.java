/*
 * Network event carrying a timeout flag for a connection. The flag is set in the constructor and
 * can be changed later through setIsTimeout.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.network.NetworkConnection;

public class TimeoutResult extends BaseNetworkEvent{
    private boolean timeout = false;

    public boolean isTimeout() {
        return timeout;
    }

    /**
     * Changes the flag after construction, so anyone else holding the same event sees the new
     * value.
     */
    public void setIsTimeout(boolean isTimeout) {
        this.timeout = isTimeout;
    }

    public TimeoutResult(boolean isTimeout, ConnectTrigger connectionMode, NetworkConnection network) {
        super(connectionMode, network);
        timeout = isTimeout;
    }
}
