/*
 * Network event that carries the probe URL entries for a Wi-Fi network and a retry flag, both set
 * in the constructor. A ProviderConfig auth service and a nonPortalVicinity number can be attached
 * afterwards.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.wifi.WifiNetwork;
import app.passpoint.policy.ProviderConfig;
import app.policy.TimeoutPolicy;
import app.util.WebProbeInfo;
import java.util.List;

public class PortalUrlEvent extends BaseNetworkEvent {
    private List<WebProbeInfo> amIOnUrlList;
    private boolean retry;
    /**
     * Null until setAuthService is called.
     */
    private ProviderConfig authService;
    /**
     * A primitive double, so it reads 0.0 until setNonPortalVicinity is called.
     */
    private double nonPortalVicinity;

    public PortalUrlEvent(List<WebProbeInfo> amIOnUrlList, ConnectTrigger connectionMode,
                          WifiNetwork network, boolean isRetry) {
        super(connectionMode, network);

        // Stored by reference; the getter returns the caller's list, not a copy.
        this.amIOnUrlList = amIOnUrlList;
        retry = isRetry;
    }

    public List<WebProbeInfo> getAmIOnUrlList()
    {
        return amIOnUrlList;
    }

    public ProviderConfig getAuthService()
    {
        return authService;
    }

    public double getNonPortalVicinity()
    {
        return nonPortalVicinity;
    }

    public boolean isRetry()
    {
        return retry;
    }

    public void setAuthService(ProviderConfig service)
    {
        authService = service;
    }

    public void setAutoRedirectEnabled(boolean isAutoRedirectEnabled)
    {
    }

    public void setNonPortalVicinity(double vic)
    {
        nonPortalVicinity = vic;
    }

    public void setTimeout(TimeoutPolicy.Timeout timeout)
    {
    }
}
