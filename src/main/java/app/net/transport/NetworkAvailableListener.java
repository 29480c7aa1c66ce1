/*
 * Callback that receives the network obtained by a transport request.
 */
package app.net.transport;

import android.net.Network;

public interface NetworkAvailableListener {
    void OnNetworkAvailable(Network network);
}
