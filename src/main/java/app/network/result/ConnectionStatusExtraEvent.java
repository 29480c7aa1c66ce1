package app.network.result;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectivityStage;
import app.wifi.WifiNetwork;

/**
 * Network event reporting an integer connection status code for a Wi-Fi network, together with an
 * arbitrary extra object. The extra object is stored exactly as given and is final.
 */
public class ConnectionStatusExtraEvent extends BaseNetworkEvent {
    protected final int connectionStatusCode;
    /**
     * Typed as Object, so readers must know and cast to the type the producer put here; it may be
     * null if null was passed.
     */
    private final Object extra;

    public ConnectionStatusExtraEvent(int connectionStatusCode, ConnectTrigger connectionMode,
                                      AuthMethod authMethod, WifiNetwork wifiNetwork,
                                      ConnectivityStage connectivityStage, Object extra)
    {
        super(connectionMode, wifiNetwork);
        this.connectionStatusCode = connectionStatusCode;
        this.extra = extra;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }

    public Object getExtra() {
        return extra;
    }
}
