/*
 * Immutable holder that keeps a target Wi-Fi network, the trigger that started the connection and
 * whether a geofence should be created together as the request moves through connection handling.
 */
package app.network;

import app.connect.model.ConnectTrigger;
import app.wifi.WifiNetwork;

/**
 * Groups the information of a pending connection request
 * that is passing through the layers.
 */
class PendingConnectionRequest {
	private final ConnectTrigger connectionMode;
	private final WifiNetwork network;
	private final boolean createGeofence;

	PendingConnectionRequest(WifiNetwork network, ConnectTrigger mode, boolean createGeofence) {
		this.connectionMode = mode;
		this.network = network;
		this.createGeofence = createGeofence;
	}

	public ConnectTrigger getConnectionMode() {
		return connectionMode;
	}

	public WifiNetwork getNetwork() {
		return network;
	}

    public boolean shouldCreateGeofence() {
        return createGeofence;
    }

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// network.toString is called directly, so the network given to the constructor must be
		// non-null for this to work.
		sb.append("Pending connection request info: ").append(network.toString());
		return sb.toString();
	}
}
