/*
 * Network event that carries a disable flag for a network. The flag starts false and is changed
 * through setDisableNetwork.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.network.NetworkConnection;

public class DisableNetworkEvent extends BaseNetworkEvent {
    private boolean disableNetwork = false;
    /**
     * Holds the same reference given to the base constructor, so the overriding getNetwork returns
     * the same value the base getter would.
     */
    protected final NetworkConnection currentNetwork;

    public DisableNetworkEvent(ConnectTrigger connectionMode, NetworkConnection network) {
        super(connectionMode, network);
        currentNetwork = network;
    }

    public boolean disablenetwork() {
        return disableNetwork;
    }

    @Override
    public NetworkConnection getNetwork() {
        return currentNetwork;
    }

    public void setDisableNetwork(boolean disableNetwork) {
        this.disableNetwork = disableNetwork;
    }


}
