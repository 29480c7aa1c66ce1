package app.network.result;

import app.connect.model.ConnectTrigger;
import app.network.NetworkConnection;
import com.sollevel.statemachine.Payload;

/**
 * Base payload for network events, carrying the connection mode and the network.
 */
public class BaseNetworkEvent extends Payload{
    /**
     * Both fields are final and may be null; PreAuthResultEvent passes null for both.
     */
    protected final NetworkConnection network;
    protected final ConnectTrigger connectionMode;

    /**
     * @param connectionMode Indicates how did the connection initiated
     * @param network the network associated with the event
     */
    public BaseNetworkEvent(ConnectTrigger connectionMode, NetworkConnection network) {
        this.network = network;
        this.connectionMode = connectionMode;
    }

    public ConnectTrigger getConnectionMode() {
        return connectionMode;
    }

    /**
     * Method to retrieve the network associated with the Network Event.
     */
    public NetworkConnection getNetwork() {
        return network;
    }
}
