/*
 * Network event that gathers the ProviderConfig entries available for authentication, plus
 * optional probe entries and retry details. The short constructor marks only whether this is a
 * retry. The long one also records the retry interval, the provider used last time and an untyped
 * tag. The service list is filled afterwards through setAuthServices.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.network.NetworkConnection;
import app.passpoint.policy.ProviderConfig;
import app.util.WebProbeInfo;
import java.util.LinkedList;
import java.util.List;

public class AuthServicesEvent extends BaseNetworkEvent {
    /**
     * Created empty and never replaced, so getAuthServices never returns null; the getter hands
     * out this live list, not a copy.
     */
    private List<ProviderConfig> authServices = new LinkedList<>();
    /**
     * Null until setAmIOnEntries is called; the list reference is kept as given, not copied.
     */
    private List<WebProbeInfo> amIOnEntries;
    private boolean retry;
    private ProviderConfig lastUsedAuthService = null;
    /**
     * Stays -1 when the short constructor is used, so -1 means no interval was supplied.
     */
    private int retryInterval = -1;
    private Object extras;

    public AuthServicesEvent(ConnectTrigger connectionMode, NetworkConnection network,
                             boolean isRetry)
    {
        super(connectionMode, network);
        retry = isRetry;
    }

    public AuthServicesEvent(ConnectTrigger connectionMode, NetworkConnection network,
                             boolean isRetry, int interval, ProviderConfig lastService, Object retryTag)
    {
        super(connectionMode, network);
        retry = isRetry;
        retryInterval = interval;
        lastUsedAuthService = lastService;
        extras = retryTag;
    }

    public List<WebProbeInfo> getAmIOnEntries()
    {
        return amIOnEntries;
    }

    public List<ProviderConfig> getAuthServices()
    {
        return authServices;
    }

    public Object getExtras() {
        return extras;
    }

    public ProviderConfig getLastUsedAuthService() {
        return lastUsedAuthService;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public boolean isRetry()
    {
        return retry;
    }

    public void setAmIOnEntries(List<WebProbeInfo> amIOnUrlEntries)
    {
        amIOnEntries = amIOnUrlEntries;
    }

    public void setAuthServices(List<ProviderConfig> providerConfigList)
    {
        // Appends rather than replaces, so two calls accumulate both lists, duplicates included.
        // Later changes to the caller's list are not seen here. A null argument makes addAll throw
        // NullPointerException.
        authServices.addAll(providerConfigList);
    }

    public void setBehindCaptivePortal(boolean isBehindCaptivePortal)
    {
    }
}
