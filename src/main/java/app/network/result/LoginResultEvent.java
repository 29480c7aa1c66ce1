/*
 * Network event reporting the outcome of a login attempt on a Wi-Fi network. It carries the
 * integer result, the AuthMethod, a list of failover error codes and whether the credentials came
 * from an API, all final and set in the constructor. An inflight ProviderConfig can be attached
 * afterwards.
 */
package app.network.result;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.wifi.WifiNetwork;
import app.passpoint.policy.ProviderConfig;
import java.util.List;

public class LoginResultEvent extends BaseNetworkEvent
{
    /**
     * Integer result code stored as given; no range is checked here.
     */
    protected final int loginResult;
    protected final AuthMethod authMethod;
    /**
     * The caller's list reference is kept and returned by getFailoverErrorList, so changes made to
     * it elsewhere show up through this event.
     */
    private final List<Integer> failoverErrorList;
    private final boolean credFromApi;
    /**
     * The only non-final field; it is null until setInflightService is called.
     */
    private ProviderConfig inflightService;

    public LoginResultEvent(int result, AuthMethod authenticationMethod,
                            ConnectTrigger connectionMode, WifiNetwork network,
                            List<Integer> failoverErrorList, boolean isCredFromApi)
    {
        super(connectionMode, network);
        this.loginResult = result;
        this.authMethod = authenticationMethod;
        this.failoverErrorList = failoverErrorList;
        this.credFromApi = isCredFromApi;
    }

    public boolean IsCredFromApi()
    {
        return credFromApi;
    }

    public AuthMethod getAuthMethod()
    {
        return this.authMethod;
    }

    public List<Integer> getFailoverErrorList()
    {
        return this.failoverErrorList;
    }

    public ProviderConfig getInflightService() {
        return inflightService;
    }

    public int getLoginResult()
    {
        return this.loginResult;
    }

    public void setInflightService(ProviderConfig authService) {
        this.inflightService = authService;
    }
}
