/*
 * Network event that carries a ConfigHttpResponse alongside the Wi-Fi network and connection
 * trigger, and hands that response back unchanged through its getter.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.wifi.WifiNetwork;

public class AmIOnResultEvent extends BaseNetworkEvent
{
    /**
     * Protected so subclasses such as CredentialsAmIOnResultEvent can read it; it is set once in
     * the constructor and may be null if null was passed.
     */
    protected ConfigHttpResponse amIOnResult;

    public AmIOnResultEvent(ConfigHttpResponse onResult, ConnectTrigger connectionMode, WifiNetwork network)
    {
        super(connectionMode, network);
        amIOnResult = onResult;
    }

    public ConfigHttpResponse getAmIOnResult() {
        return amIOnResult;
    }
}
