/*
 * Network event for logging out of a Wi-Fi network. It holds the AuthMethod used, which is final
 * and set in the constructor, and an optional logout ApiInfo attached later through setLogOutApi.
 */
package app.network.result;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.wifi.WifiNetwork;
import app.passpoint.policy.ProviderConfig;

public class LogOutEvent2 extends BaseNetworkEvent
{
    protected final AuthMethod authenticationMethod;
    /**
     * Null until setLogOutApi is called; readers should check for null before using it.
     */
    private ProviderConfig.ApiInfo logOutApi;

    public LogOutEvent2(AuthMethod authenticationMethod,
                        ConnectTrigger connectionMode,
                        WifiNetwork network)
    {
        super(connectionMode, network);
        this.authenticationMethod = authenticationMethod;
    }

    public AuthMethod getAuthenticationMethod()
    {
        return this.authenticationMethod;
    }

    public ProviderConfig.ApiInfo getLogOutApi() {
        return logOutApi;
    }

    public void setLogOutApi(ProviderConfig.ApiInfo logOutApi) {
        this.logOutApi = logOutApi;
    }
}
