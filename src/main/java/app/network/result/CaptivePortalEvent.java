/*
 * Network event describing captive-portal state for a connection: lost internet connectivity,
 * being behind a portal, a user-initiated logout or empty credentials, plus an optional list of
 * probe entries. Connectivity loss can only be set through the constructor. The other flags are
 * set after construction, and every flag starts false.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.network.NetworkConnection;
import app.util.WebProbeInfo;
import java.util.List;

public class CaptivePortalEvent extends BaseNetworkEvent {
    private List<WebProbeInfo> amIOnEntries;
    /**
     * Set only by the second constructor; the first constructor leaves it false.
     */
    private boolean connectivityLost = false;
    private boolean behindCaptivePortal = false;
    /**
     * Only setUserInitiateLogout changes this flag, and it can only turn it on; nothing resets it
     * to false.
     */
    private boolean isUserInitiatedLogOut = false;
    /**
     * Only setEmptyCredentialState changes this flag, and once true it stays true for the life of
     * the event.
     */
    private boolean emptyCredentials = false;


    public CaptivePortalEvent(ConnectTrigger connectionMode, NetworkConnection network) {
        super(connectionMode, network);
    }

    public CaptivePortalEvent(boolean internetconnectivityLost,ConnectTrigger connectionMode, NetworkConnection network) {
        super(connectionMode, network);
        this.connectivityLost = internetconnectivityLost;
    }

    public List<WebProbeInfo> getAmIOnEntries() {
        return amIOnEntries;
    }


    public boolean internetConnectivityLost() {
        return connectivityLost;
    }

    public boolean isBehindCaptivePortal() {
        return behindCaptivePortal;
    }

    public boolean isEmptyCredentials() {
        return emptyCredentials;
    }

    public boolean isIsUserInitiatedLogOut() {
        return isUserInitiatedLogOut;
    }

    public void setAmIOnEntries(List<WebProbeInfo> amIOnUrlEntries)
    {
        amIOnEntries = amIOnUrlEntries;
    }

    public void setBehindCaptivePortal(boolean behindCaptivePortal) {
        this.behindCaptivePortal = behindCaptivePortal;
    }

    public void setEmptyCredentialState()
    {
        emptyCredentials = true;
    }

    public void setUserInitiateLogout()
    {
        isUserInitiatedLogOut = true;
    }

}
