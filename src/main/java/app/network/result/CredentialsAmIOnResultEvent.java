/*
 * AmIOnResultEvent that can also carry Credentials. The credentials are attached after
 * construction through setCredentials.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.network.Credentials;
import app.wifi.WifiNetwork;

public class CredentialsAmIOnResultEvent extends AmIOnResultEvent {

    /**
     * Null until setCredentials is called, so readers must handle a missing value.
     */
    private Credentials credentials = null;
    public CredentialsAmIOnResultEvent(ConfigHttpResponse amIOnResult,
                                       ConnectTrigger connectionModeResult,
                                       WifiNetwork networkResult)
    {
        super(amIOnResult, connectionModeResult, networkResult);
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
}
