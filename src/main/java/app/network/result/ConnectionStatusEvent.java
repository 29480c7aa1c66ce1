/*
 * Network event reporting an integer connection status code and the AuthMethod for a Wi-Fi
 * network. Both values are final and set once in the constructor, while the trigger and network go
 * to the base event.
 */
package app.network.result;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectivityStage;
import app.wifi.WifiNetwork;

public class ConnectionStatusEvent extends BaseNetworkEvent
{
    /**
     * Raw int code with no range check; its meaning is up to whoever creates and reads the event.
     */
    protected final int connectionStatus;
    protected final AuthMethod authMethod;

    public ConnectionStatusEvent(int connectionStatusCode, ConnectTrigger connectionMode,
            AuthMethod authMethod, WifiNetwork wifiNetwork, ConnectivityStage connectivityStage)
    {
        super(connectionMode, wifiNetwork);
        this.connectionStatus = connectionStatusCode;
        this.authMethod = authMethod;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public int getConnectionStatus()
    {
        return connectionStatus;
    }
}
