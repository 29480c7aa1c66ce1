/*
 * Wraps an Android Network so it can be carried by the transport available and lost events.
 */
package app.network;

import android.net.Network;

public class NetworkHolder {
    private Network network;

    NetworkHolder(Network network) {
        this.network = network;
    }

    public Network getNetwork() {
        return this.network;
    }
}
