package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service that manages hotspot connections in the background.
 */
public class HotspotService extends Service {

    /** A reference to the service instance */
    static Context mContext = null;

    /** Current service status. */
    private static int mCurrentStatus = -1;

    /** SSID of the current network */
    private String mCurrentSsid = null;

    /** BSSID of the current network */
    private String mCurrentBssid = null;

    private String mTCSsid = null;

    private String mTCBssid = null;

    private HotspotSessionReporter mSessionReporter;

    Hotspot mHotspot = null;

    private HotspotScheduler mHotspotScheduler = null;

    HotspotRadioControl mHotspotRadioControl = null;

    private VpnControllerPwf mVpnControllerPwf = null;

    IntelligentNetworkManager mIntelligentNetworkManager = null;

    private HotspotQoE mHotspotQoE = null;

    /** Set while a login is running */
    private boolean mLoginRunning = false;

    /** Network info from the last network state change */
    private NetworkInfo mNetworkStateChangeInfo;

    /** Set while a mobile data state change is being handled */
    private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);

    /** The WiFiManager object for controlling WiFi */
    WiFiManager mWm = null;

    private void handleNetworkConnectToWifi(WifiInfo wifiCxnInfo) {
        // Record the Wi-Fi connection with radio control
        mHotspotRadioControl.wifiConnected(mContext);
        mHotspotRadioControl.clearWifiEnableConnectionPeriod();

        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
            if (cvnDisabled()) {
                handleConnectionHistoryConnectionStateChange(wifiCxnInfo, true);
            }
            doWifiRadioDisableCheck();
            HND.getInstance().cancelHNDNotificationAndDialog();
        }

        SSID ssid = new SSID(wifiCxnInfo);

        String hndSsid = HotspotHNDReport.getHndSsid(mContext);
        if ((hndSsid != null) && (ssid.equals(hndSsid))) {
            Hotspot.hotspotLog("HotspotService",
                    "Found HND Network for Reporting - Incr HND SETTINGS_HND_CONNECTIONS count");
            HotspotHNDReport.incCounter(mContext, "hnd-connections");
        }

        ScanList scanList = getScanList();

        // look for the inserted network
        SSID insertedSsid = scanList.insertedSsid();
        // An inserted network other than the one just joined is removed. The one that is connected
        // is kept.
        if (insertedSsid != null && !insertedSsid.equals(ssid)) {
            Hotspot.hotspotLog("HotspotService",
                    "handleNetworkConnectToWifi: Removing inserted network "
                            + insertedSsid.toString());
            removeNetwork(insertedSsid, insertedSsid.secure().booleanValue());
        }

        boolean rememberedNetwork = false;

        Hotspot.hotspotLog("HotspotService",
                "current network entry - not in scanlist - process scan results");

        // The scan list is looked up only when the BSSID is known. A null BSSID yields null, which
        // also triggers a rescan.
        if ((ssid != null && ssid.getBssid() != null
                ? scanList.entry(ssid, ssid.getBssid()) : null) == null) {
            Hotspot.hotspotLog("HotspotService",
                    "Connected network not in scan table; updating now");
            doProcessScanResults();
        }
        // ssid.getBssid() may be null here, and it is passed on unchanged.
        if (isInProfileDbAlt(ssid, ssid.getBssid()) || getInstance().isCarrierPreferred(ssid)) {
            rememberedNetwork = true;
        }

        // A switch event with reason REMEMBERED_NETWORK is recorded only when the network is
        // neither in the profile DB nor carrier-preferred.
        if (!rememberedNetwork) {
            SwitchReporter switchReporter = mIntelligentNetworkManager.switchReporter();
            switchReporter.recordEvent(SwitchReporter.Switch.TO_WIFI,
                    SwitchReporter.Reason.REMEMBERED_NETWORK);
        }

        // Clear the HND network info if any.
        HotspotHNDReport.clearNetwork(mContext);

        /*
         * Start a new session when the AP (BSSID) or the SSID has changed.
         */
        if (cvnDisabled() && ((ssid.getBssid() != null && mCurrentBssid != null
                && !mCurrentBssid.equals(ssid.getBssid())) || (mCurrentSsid != null
                && !ssid.equals(mCurrentSsid)))) {
            mSessionReporter.sessionEnded();

            mCurrentBssid = ssid.getBssid();
            mCurrentSsid = ssid.getString();

            // If the security cannot be read, the session is still started and the network is
            // recorded as not secure.
            boolean secure = false;
            try {
                secure = isCurrentConnectionSecure();
            } catch (SecurityUnknownException e) {
                Hotspot.hotspotLog("HotspotService", "Failed to get security for current network");
            }

            mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000L,
                    new SSID(mCurrentSsid, mCurrentBssid, secure), secure, false,
                    isMobile4G(mContext));
        }

        // A repeat event for the same BSSID and SSID stops here, so the blacklist and login
        // handling below run once per network. Both BSSIDs must be non-null for this to match.
        if (ssid.getBssid() != null && mCurrentBssid != null
                && mCurrentBssid.equals(ssid.getBssid()) && mCurrentSsid != null
                && ssid.equals(mCurrentSsid)) {
            String msg = "Ignoring connection event for current Wi-Fi network";
            Hotspot.hotspotLog("HotspotService", msg);
            return; // No further processing required.
        }

        // The checks run in order: permanent blacklist, then blacklist, then normal login. A null
        // BSSID skips login unless the network is blacklisted. Exceptions are logged and not
        // rethrown.
        try {
            // Check if this is a permanently blacklisted network
            if (isInPermanentBlacklist(ssid)) {
                int iconId = ResourceHelper.getId(mContext, "status_offline");

                postServiceNotification(
                        selectMessage("old_wifi_not_connected", "wifi_not_connected"), iconId, 0);
                Hotspot.hotspotLog("HotspotService",
                        "Network State Change, Login, Permanent Blacklist");

                setCurrentNetwork(ssid.getString(), ssid.getBssid());
                setHotspotLogin("Permanent Blacklist");
            } else if (isInBlacklist(ssid, ssid.getBssid())) {
                setBypassBlacklist(true);
                setCurrentNetwork(ssid.getString(), ssid.getBssid());
                setHotspotLogin("Blacklist");
            } else if (ssid.getBssid() != null) {
                setCurrentNetwork(ssid.getString(), ssid.getBssid());
                setBypassBlacklist(false);
                Hotspot.hotspotLog("HotspotService", "conn event login - " + bypassBlacklist());
                setHotspotLogin("Connectivity Event");
            }

        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception handling WiFi event: " + e.toString());
        }

    }

    private void handleNetworkDisconnectFromWifi(WifiInfo wifiCxnInfo) {
        Hotspot.hotspotLog("HotspotService", "WIFI NETWORK DISCONNECT");
        // A rescan is scheduled only when Wi-Fi is really down, because this handler can also run
        // during a transient state.
        if (!CoreUtils.isWifiConnected(mContext, null)) {
            Hotspot.hotspotLog("HotspotService",
                    "handleNetworkDisconnectFromWifi rescheduling scanning now");
            scheduleScanTask(true);
        }

        mHotspotScheduler.cancelScheduleItem(HotspotProfileUpdateTask.TYPE);
        mLoginRunning = false;
        passiveQosTest();

        HotspotNotificationManager hm = HotspotNotificationManager.getInstance();
        int iconId = ResourceHelper.getId(mContext, "status_offline");

        postServiceNotification(selectMessage("old_wifi_not_connected", "wifi_not_connected"),
                iconId, 0);
        hm.hidePostLoginNotification();

        // look for the inserted network
        SSID insertedSsid = getScanList().insertedSsid();
        // The inserted network is compared against mCurrentSsid before setCurrentNetwork(null,
        // null) runs below. Reordering these steps would stop the inserted network from being
        // removed.
        if (insertedSsid != null && insertedSsid.equals(mCurrentSsid)) {
            Hotspot.hotspotLog("HotspotService",
                    "handleNetworkDisconnectFromWifi: removing inserted network "
                            + insertedSsid.toString());

            removeNetwork(insertedSsid, insertedSsid.secure().booleanValue());
        }

        // Clear the current network data.
        setCurrentNetwork(null, null);
        mHotspotQoE.resetQos();

        // Remove signal level 0 networks from preferred list and set
        // older ones to level 0 disabling auto join
        trimPreferredList(-1, true);

        // Status 1 means a hotspot login is active, so it is torn down and the session is closed.
        // Any other status skips this.
        if (mCurrentStatus == 1) {
            mHotspot.hotspotDisconnect(false); // ASAP

            // Mark this session as ended
            mSessionReporter.sessionEnded();
        }
        setDisconnectOccurred();

        Intent c2 = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
        c2.putExtra("status", 6);
        boolean manualConnect = manualConnect();
        c2.putExtra("manualconnect", manualConnect);
        Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manualConnect);
        // A sticky broadcast lets late receivers still get status 6 and the manualconnect flag.
        mContext.sendStickyBroadcast(c2);
        Hotspot.hotspotLog("HotspotService", "No connectivity (cellular maybe reconnecting)");

        // Did wifi disconnect/lose?
        if (mWm.isWifiEnabled()) {
            // WiFi enabled but not currently connected
            // This is a disconnect/loss event
            mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.LocationTask.TYPE);
            if (HotspotRadioControl.isWifiAppEnabled(mContext)
                    && mHotspotRadioControl.isRadioControlOn()) {
                if (!CoreUtils.isWifiConnected(mContext, null)) {
                    Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
                    // Start the time period in which we are trying to discover the SSID from a scan
                    // result to do a WiFi enable
                    if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
                        mHotspotRadioControl.setWifiEnableConnectionPeriod();
                    }
                }
            }

            // -1 marks uninitialised scan counts. Counts that are already running are kept.
            if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
                mHotspotRadioControl.initializeRadioControlScans();
            }
        }

        setCurrentStatus(6);
    }

    private void handleNetworkConnectOther(WifiInfo wifiCxnInfo, int type) {
        Hotspot.hotspotLog("HotspotService",
                "handleNetworkConnectOther rescheduling scanning now");
        scheduleScanTask(true);
        // Nothing is done unless HotspotConnectivityManager reports CONNECTED. Even then, the scan
        // is always rescheduled first.
        if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.CONNECTED) {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.getType() == type) {
                // Status 7 is broadcast only once per change. A repeat event for the same type
                // does not rebroadcast it.
                if (mCurrentStatus != 7) {
                    Intent c = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
                    c.putExtra("status", 7);
                    setCurrentStatus(7);
                    mContext.sendStickyBroadcast(c);
                }
            }
            mSessionReporter.setMobile4G(isMobile4G(mContext));
            if (isVpnPolicyEnabled()) {
                mVpnControllerPwf.vpnDisconnect();
            }
            Hotspot.hotspotLog("HotspotService", "Cellular network");

            // Only do it if Wi-Fi is not connected
            if (!CoreUtils.isWifiConnected(mContext, wifiCxnInfo)) {
                HotspotNotificationManager hm = HotspotNotificationManager.getInstance();
                int iconId = ResourceHelper.getId(mContext, "status_offline");

                postServiceNotification(
                        selectMessage("old_wifi_not_connected", "wifi_not_connected"), iconId, 0);
                hm.hidePostLoginNotification();

                mHotspotQoE.resetQos();

                // Wifi has gone down.
                if (mCurrentStatus == 1) {
                    mHotspot.hotspotDisconnect(false); // ASAP

                    // Mark this session as ended
                    mSessionReporter.sessionEnded();
                }
                setDisconnectOccurred();

                if (mCurrentSsid != null) {
                    SSID insertedSsid = getScanList().insertedSsid();
                    if (insertedSsid != null && insertedSsid.equals(mCurrentSsid)) {
                        Hotspot.hotspotLog("HotspotService",
                                "handleNetworkConnectOther: Removing inserted network"
                                        + insertedSsid.toString());
                        removeNetwork(insertedSsid, insertedSsid.secure().booleanValue());
                    }
                }
                setCurrentNetwork(null, null);
            }

            setBypassBlacklist(false);

        }
    }

    /** Handle a network connectivity state change */
    private void handleNetworkStateChange() {
        boolean isWifi = true;
        try {

            // On SDK 21 and up, the Wi-Fi state is read from ConnectivityManager per network type.
            // Below 21, the single active network reported by HotspotConnectivityManager is used
            // instead.
            if (Build.VERSION.SDK_INT >= 21) {
                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: "
                        + "@start of lollipop stuff ");

                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                NetworkInfo.DetailedState state;
                boolean portal = false;
                // The info saved from the last state change takes priority over the live Wi-Fi
                // info. When it is null, portal stays false and no default bearer is set on
                // connect.
                if (mNetworkStateChangeInfo != null) {
                    Hotspot.hotspotLog("HotspotService",
                            "mNetworkStateChangeInfo = " + mNetworkStateChangeInfo.toString());
                    // wifi is dereferenced here without a null check. If this throws, the catch at
                    // the end logs it and the event is dropped.
                    Hotspot.hotspotLog("HotspotService", "wifi = " + wifi.toString());

                    state = mNetworkStateChangeInfo.getDetailedState();
                    NetworkInfo.DetailedState state2 = wifi.getDetailedState();
                    Hotspot.hotspotLog("HotspotService", "state = " + state.toString() + " state2 = "
                            + state2.toString());
                    // On SDK 23 and up, every saved state change is treated as a portal case.
                    // Below 23, it is a portal case only when the saved info says CONNECTED while
                    // the live Wi-Fi info already says DISCONNECTED.
                    if (Build.VERSION.SDK_INT >= 23) {
                        portal = true;
                    } else {
                        if (state2.equals(NetworkInfo.DetailedState.DISCONNECTED)
                                && state.equals(NetworkInfo.DetailedState.CONNECTED)) {
                            portal = true;
                        }
                    }
                }

                else {
                    Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: "
                            + "mNetworkStateChangeInfo is null - getting from wifi info ");
                    state = wifi.getDetailedState();
                }

                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Found WiFi in state: " + state.toString()
                        + "; portal = " + portal);

                if (state.equals(NetworkInfo.DetailedState.CONNECTED)) {
                    Hotspot.hotspotLog("HotspotService",
                            "handleNetworkStateChange: Handling WiFi connected");

                    if (portal) {
                        // In the portal case, traffic is bound to the Wi-Fi Network object before
                        // the connect handling runs. If no Network can be found, the connection is
                        // blacklisted and the connect handling is skipped entirely.
                        Network net = getWiFiNetwork(cm);
                        if (net == null) {
                            Hotspot.hotspotLog("HotspotService",
                                    "Failed to get Network object; blacklisting");
                            blacklistCurrentConnection(false);
                            return;
                        } else {
                            setDefaultBearer(cm, net);
                        }
                    }

                    WifiInfo wifiInfo = mWm.getConnectionInfo();
                    handleNetworkConnectToWifi(wifiInfo);
                } else if (state.equals(NetworkInfo.DetailedState.CONNECTING)) {
                    Hotspot.hotspotLog("HotspotService",
                            "handleNetworkStateChange: WiFi is connecting");
                } else if (state.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
                    // A pending mobile data change suppresses the Wi-Fi disconnect handling. The
                    // flag is cleared below in every SDK 21+ pass, so it suppresses at most one
                    // pass.
                    if (!mMobileStateChange.get()) {
                        Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: "
                                + "Handling WiFi disconnected");
                        WifiInfo wifiInfo = mWm.getConnectionInfo();
                        handleNetworkDisconnectFromWifi(wifiInfo);
                        // The saved state-change info is cleared only here, so the next event
                        // reads the live Wi-Fi state. The default bearer and DNS servers are then
                        // reset to null.
                        mNetworkStateChangeInfo = null;
                        setDefaultBearer(cm, null);
                        mHotspot.hotspotSetDnsServers(null);
                    }
                    isWifi = false;
                }

                mMobileStateChange.set(false);
                // Mobile connectivity is handled only after Wi-Fi went DISCONNECTED. CONNECTED and
                // CONNECTING keep isWifi true.
                if (!isWifi) {
                    if (mobile.isConnected()) {
                        Hotspot.hotspotLog("HotspotService",
                                "handleNetworkStateChange: "
                                        + "Handling connected mobile network");
                        WifiInfo wifiInfo = mWm.getConnectionInfo();
                        handleNetworkConnectOther(wifiInfo, ConnectivityManager.TYPE_MOBILE);
                    } else {
                        Hotspot.hotspotLog("HotspotService",
                                "handleNetworkStateChange: Ignoring disconnected mobile network");
                    }
                } else {
                    Hotspot.hotspotLog("HotspotService",
                            "handleNetworkStateChange: ignoring mobile state (wifi connected)");
                }
            }        // end if sdk >= 21
            else {

                boolean noConnectivity = !HotspotConnectivityManager.getInstance().isConnected();
                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: mNoConnectivity="
                                + noConnectivity + " mNetworkInfo=" +
                                HotspotConnectivityManager.getInstance().getInfoAsString());

                // Below SDK 21, a disabled auto-connect stops all handling, including the
                // not-connected cleanup. The SDK 21+ branch has no such check.
                if (!autoConnectEnabled()) {
                    Hotspot.hotspotLog("HotspotService",
                            "handleNetworkStateChange: curator is disabled, returning");
                    return;
                }

                if (noConnectivity) {
                    handleNetworkNotConnected();
                } else {

                    WifiInfo wifiInfo = mWm.getConnectionInfo();
                    int type = HotspotConnectivityManager.getInstance().getType();
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        if (HotspotConnectivityManager.getInstance().getState() ==
                                NetworkInfo.State.CONNECTED
                                && CoreUtils.isWifiConnected(mContext, wifiInfo)) {
                            handleNetworkConnectToWifi(wifiInfo);
                        } else if (HotspotConnectivityManager.getInstance().getState()
                                == NetworkInfo.State.DISCONNECTED) {
                            handleNetworkDisconnectFromWifi(wifiInfo);
                        }
                    } else {
                        // These types are ignored. Any other non-Wi-Fi type, such as TYPE_MOBILE,
                        // goes to handleNetworkConnectOther with its own type.
                        switch (type) {
                            case ConnectivityManager.TYPE_MOBILE_SUPL:
                            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                            case ConnectivityManager.TYPE_BLUETOOTH:
                            case ConnectivityManager.TYPE_DUMMY:
                            case ConnectivityManager.TYPE_ETHERNET:
                                break;
                            default:
                                handleNetworkConnectOther(wifiInfo, type);
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in handleNetworkStateChange: "
                    + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    private void handleNetworkNotConnected() {
        try {
            Hotspot.hotspotLog("HotspotService",
                    "handleNetworkNotConnected rescheduling scanning");
            scheduleScanTask(true);

            // Reset the registration status and the signup flag for registration state 151
            if (getRegState() == 151) {
                SharedPreferences prefs = getSharedPreferences("hotspot", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("registration-status");
                editor.commit();
                setSignupComplete(false);
            }

            Intent c2 = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
            c2.putExtra("status", 6);
            boolean manualConnect = manualConnect();
            c2.putExtra("manualconnect", manualConnect);
            Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manualConnect);
            mContext.sendStickyBroadcast(c2);
            Hotspot.hotspotLog("HotspotService", "No connectivity");

            // No connectivity so show the offline notification
            HotspotNotificationManager hm = HotspotNotificationManager.getInstance();
            int iconId = ResourceHelper.getId(mContext, "status_offline");

            postServiceNotification(selectMessage("old_wifi_not_connected", "wifi_not_connected"),
                    iconId, 0);
            // Notification 101 is hidden here but not in the other disconnect paths.
            hm.hideNotification(101);
            hm.hidePostLoginNotification();

            // Remove signal level 0 networks from preferred list and set
            // older ones to level 0 disabling auto join
            trimPreferredList(-1, true);

            // Clear the current network data.
            setCurrentNetwork(null, null);

            mHotspotQoE.resetQos();

            if (mCurrentStatus == 1) {
                mHotspot.hotspotDisconnect(false); // ASAP

                // Mark this session as ended
                mSessionReporter.sessionEnded();
            }

            setDisconnectOccurred();

            if (mWm.isWifiEnabled() && HotspotRadioControl.isWifiAppEnabled(mContext)) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    if (!CoreUtils.isWifiConnected(mContext, null)) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
                        // Start the time period in which we are trying to discover the SSID from a
                        // scan result to do a WiFi enable
                        if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
                            mHotspotRadioControl.setWifiEnableConnectionPeriod();
                        }
                    }

                    if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
                        mHotspotRadioControl.initializeRadioControlScans();
                    }
                }
            }

            setCurrentStatus(6);

            // Disconnect VPN if vpn is connected
            if (isVpnPolicyEnabled()) {
                mVpnControllerPwf.vpnDisconnect();
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    private void handleWiFiStateChange() {
        // getAndSet(false) consumes the pending flag, so each Wi-Fi state change is handled once.
        // A second call with no new change returns at once, even while auto-connect is disabled.
        if (!HotspotConnectivityManager.getInstance().wifiStateChanged.getAndSet(false)) {
            return;
        }
        Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange : state = " +
                String.valueOf(HotspotConnectivityManager.getInstance().getWifiState()));
        if (!autoConnectEnabled()) {
            Hotspot.hotspotLog("HotspotService",
                    "handleWiFiStateChange: curator is disabled, returning");
            return;
        }

        switch (HotspotConnectivityManager.getInstance().getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLED:
                handleWifiDisabled();
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                handleWifiEnabled();
                break;
            default:
                break;
        }

        // Check whether the Wi-Fi radio is off
        String radioOff = Settings.Secure.getString(getContentResolver(), "wifi_on");
        // This check does not depend on the switch above, so the cleanup also runs when the state
        // was neither DISABLED nor ENABLED.
        if ((radioOff != null && radioOff.equals("0")) || (!mWm.isWifiEnabled())) {
            // Both the SSID and the BSSID must be set before the pair is removed from the
            // blacklist. A half-known network is left as it is.
            if ((mTCSsid != null) && (mTCBssid != null)) {
                deleteFromBlacklist(mTCSsid, mTCBssid);
            }

            // Set connected network to null
            setTCNetwork(null, null, null, 0);

            // Hide the notifications
            HotspotNotificationManager hm = HotspotNotificationManager.getInstance();
            hm.hideNotification(true);
            hm.hideTCNotification();
            hm.hidePostLoginNotification();

            /* Clear the blacklist */
            setClearBlacklist(true);
        }
    }

    /**
     * @return true if the stored phone number hash has changed
     */
    private boolean hasNumberChanged() {
        // In airplane mode the number is treated as unchanged and the stored hash is not touched.
        if (HotspotRadioControl.isAirplaneMode(mContext)) {
            return false;
        }
        handleNumberUpgrade();
        String nhash;
        boolean changed = true;
        SharedPreferences pprefs = getSharedPreferences("hotspotservice", 0);
        nhash = pprefs.getString("pnhash", null);
        String number = CoreUtils.md5(getPhoneNumber());
        // With no stored hash and no number, the result depends only on signup state: it counts as
        // changed until signup completes.
        if ((nhash == null) && (number == null)) {
            changed = !(isSignupComplete(mContext));
        } else if ((nhash != null) && (number == null)) {
            changed = false;
        } else if ((nhash == null) && (number != null)) {
            // The first hash seen is stored and reported as a change. A different hash replaces
            // the stored one and is also reported as a change.
            SharedPreferences.Editor editor = pprefs.edit();
            editor.putString("pnhash", number);
            editor.commit();
            changed = true;
        } else if (!nhash.equals(number)) {
            SharedPreferences.Editor editor = pprefs.edit();
            editor.putString("pnhash", number);
            editor.commit();
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Replace a phone number saved in clear text by its hash.
     */
    private void handleNumberUpgrade() {
        // A number stored in clear is always removed. It is replaced by its hash only when the
        // number read now matches it.
        String pn =
                mContext.getSharedPreferences("hotspotservice", 0).getString("phonenumber", null);
        if (pn != null) {
            String number = getPhoneNumber();
            // The returned editor is reused, so the removal and the hash land in a single commit.
            SharedPreferences.Editor editor = saveString("phonenumber", null, null, false);
            if ((number != null) && number.equals(pn)) {
                saveString("pnhash", CoreUtils.md5(number), editor, false);
            }
            editor.commit();
        }
    }

}
