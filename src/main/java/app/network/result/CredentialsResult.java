/*
 * Network event that delivers the Credentials chosen for a connection, together with the trigger
 * and the network. The credentials are final and set once in the constructor.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.network.Credentials;
import app.network.NetworkConnection;

/* Network Event return the credential to use */

public class CredentialsResult extends BaseNetworkEvent {
    private final Credentials credentials;

    public CredentialsResult(ConnectTrigger connectionMode, NetworkConnection network, Credentials credentials) {
        super(connectionMode, network);
        this.credentials = credentials;
    }
    public Credentials getCredentials() { return credentials;   }
}
