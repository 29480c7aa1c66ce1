package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

    static Context mContext = null;

    static private int mCurrentStatus = -1;

    private HotspotSessionReporter mSessionReporter;

    Hotspot mHotspot = null;

    HotspotRadioControl mHotspotRadioControl = null;

    // used to post work to the service's main thread
    private Handler mHandler = null;

    // may be null; always checked before use
    private VpnControllerPwf mVpnControllerPwf = null;
    public boolean mDoQoSCheckAtLoginComplete = false;

    WiFiManager mWm = null;
    boolean mDisconnectOccurred = false;

    HotspotStatistics mHotspotStatistics = null;
    IntelligentNetworkManager mIntelligentNetworkManager = null;

    private HotspotQoE mHotspotQoE = null;
    AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    HotspotOftSeenStore mOftSeenStore = null;

    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private String mTCSsid = null;
    private String mTCBssid = null;

    long mAliveCheckStart = 0;
    public boolean mDoingPeriodicAliveCheck = false;
    private boolean mDoingPassiveModeReport = false;
    private boolean mLoginRunning = false;
    Timer mAliveCheckTimer = null;

    Thread mAliveCheckThread = null;

    private HotspotAnalytics mAnalytics = null;
    HotspotPolicy mHotspotPolicy = null;

    private HashMap<String, String> mAliveCheckHeaders = null;

    final void handleHotspotState(int state, Intent intent) {
        int status;
        long aliveCheckLatency = -1;

        try {

            cancelConnectionTimer();

            String ssid = intent.getStringExtra("ssid");
            String bssid = intent.getStringExtra("bssid");

            HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();

            SSID hssid = null;
            String shortSsid = "null";
            if (ssid != null && bssid != null) {
                hssid = new SSID(ssid);
                try {
                    hssid.setSecurity(isSecure(ssid, bssid));
                } catch (Exception e) {
                    hssid.setSecurity(false);
                }
                shortSsid = hssid.toString();
            }
            Hotspot.hotspotLog("HotspotService", "handleHotspotState: ssid=" + ssid + "; bssid=" + bssid);

            // Ignore state changes while the curator is disabled
            if (!autoConnectEnabled()) {
                Hotspot.hotspotLog("HotspotService", "handleHotspotState: curator is disabled ignoring: ssid="
                        + shortSsid + "; bssid=" + bssid + "; state=" + state);
                return;
            }

            // need access to the scanlist
            ScanList sl = getScanList();

            switch (state) {
                case 0:
                    // login started
                    setLoggedInToWifi(false);
                    if (isEvalModeEnabled())
                        EvalModeManager.processHotspotAction("LOGIN_STARTED", hssid, mContext);

                    setCurrentNetwork(ssid, bssid);
                    int icon = ResourceHelper.getId(mContext, "status_anim_updating");
                    String display = ResourceHelper.getString(mContext, "wifi_logging_in");
                    if (hssid != null && !isInPermanentBlacklist(hssid)){
                        if (!mDoingPeriodicAliveCheck && !passiveMode()) {
                            postServiceNotification(display, icon, 0);
                            mHotspotQoE.resetQosScore();
                        }
                    }
                    status = 0;
                    mDisconnectOccurred = false;
                    break;

                case 1:
                    // login failed
                    setLoggedInToWifi(false);
                    if (isEvalModeEnabled())
                        EvalModeManager.processHotspotAction("LOGIN_FAILED", hssid, mContext);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }

                    int uploadLogServerMode = mHotspotPolicy.getValueInteger(
                            "upload-logs-server-mode", 0);

                    if (uploadLogServerMode == 1 || uploadLogServerMode == 2) {
                        Hotspot.setRequireUploadLogToServer(mContext, true);

                    } else {
                        Hotspot.setRequireUploadLogToServer(mContext, false);
                    }

                    if ( hssid != null ) {
                        mHotspotStatistics.addFailedNetwork(hssid, bssid, 1);
                    }
                    mLoginRunning = false;
                    mDoQoSCheckAtLoginComplete = false;
                    status = 3;
                    // disconnecting wifi makes user credentials appear wrong - don't message then
                    if (!mDisconnectOccurred) {
                        if (hssid != null) {
                            display = shortSsid;
                        } else {
                            display = ResourceHelper.getString(mContext,
                                    "wifi_login_failed_suffix_no_ssid");
                        }

                        String message = String.format(
                                ResourceHelper.getString(mContext, "wifi_login_failed"), display);

                        icon = ResourceHelper.getId(mContext, "status_broken_target");

                        postServiceNotification(message, icon, 1);
                    }

                    // Check whether the network is managed
                    boolean managed = false;
                    if (hssid != null) {
                        try {
                            ScanEntry entry = sl.entry(hssid, bssid);
                            if (entry != null) {
                                managed = entry.isManaged();
                            } else {
                                managed = isInProfileDb(ssid, bssid);
                            }
                        } catch (SecurityUnknownException e) {
                            Hotspot.hotspotLog("HotspotService", "Failed to get security info for "
                                    + shortSsid);
                        }
                    }

                    if (managed && !passiveMode()) {
                        Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Canceling periodic login");
                        cancelPeriodicLogin();
                    } else {
                        Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Scheduling periodic login");
                        schedulePeriodicLogin();
                    }

                    Hotspot.hotspotLog("HotspotService", "LOGIN FAILED - mDisconnectOccurred " + mDisconnectOccurred + " bypassBlacklist " + bypassBlacklist() );

                    // Blacklisting is only considered when no disconnect occurred,
                    // or when the configuration has been disabled.
                    if ( ( !mDisconnectOccurred  ||
                           ( mDisconnectOccurred && isConfigDisabled(mCurrentSsid,false))) ) {
                        if ( intent.getBooleanExtra("blacklisted",false) ) {
                            if (!isInPermanentBlacklist(ssid, bssid)) {
                                _disableNetwork(ssid, bssid, false);
                            }
                        } else if ( ! bypassBlacklist() &&  ( managed || isCarrierPreferred(ssid) )){
                            Hotspot.hotspotLog("HotspotService",
                            "Adding to blacklist as disconnect occured (LOGIN FAILED)");

                            addToBlacklist(ssid ,bssid);
                        }

                        if (mDoingPeriodicAliveCheck) {
                            mIntelligentNetworkManager.switchReporter().recordEvent(SwitchReporter.Switch.TO_MOBILE, SwitchReporter.Reason.LOGIN_FAILURE);
                        }
                    }

                    setBypassBlacklist(false);

                    mHotspotQoE.resetQos();

                    if (mCurrentStatus == 1) {
                        mHotspot.hotspotDisconnect(false);
                        mSessionReporter.sessionEnded();
                    }

                    if (mCurrentStatus == 6 || mCurrentStatus == 7) {
                        mDoingPeriodicAliveCheck = false;
                        return;
                    }

                    break;

                case 2:
                    // login failed: no account
                    setLoggedInToWifi(false);
                    if (isEvalModeEnabled())
                        EvalModeManager.processHotspotAction("LOGIN_NO_ACCOUNT", hssid, mContext);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }

                    uploadLogServerMode = mHotspotPolicy.getValueInteger(
                            "upload-logs-server-mode", 0);

                    if (uploadLogServerMode == 1 || uploadLogServerMode == 2) {
                        Hotspot.setRequireUploadLogToServer(mContext, true);

                    } else {
                        Hotspot.setRequireUploadLogToServer(mContext, false);
                    }

                    if ( hssid != null ) {
                        mHotspotStatistics.addFailedNetwork(hssid, bssid, 2);
                    }
                    mLoginRunning = false;
                    mDoQoSCheckAtLoginComplete = false;
                    status = 2;

                    managed = false;
                    if (hssid != null) {
                        try {
                            ScanEntry entry = sl.entry(hssid, bssid);
                            if (entry != null) {
                                managed = entry.isManaged();
                            } else {
                                managed = isInProfileDb(ssid, bssid);
                            }
                        } catch (SecurityUnknownException e) {
                            Hotspot.hotspotLog("HotspotService", "Failed to get security info for "
                                    + shortSsid);
                        }
                    }

                    if (!mDisconnectOccurred){
                        if ((managed && !passiveMode())) {
                            Hotspot.hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Canceling periodic login");
                            cancelPeriodicLogin();
                        } else {
                            Hotspot.hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Scheduling periodic login");
                            schedulePeriodicLogin();
                        }
                    }
                    icon = ResourceHelper.getId(mContext, "status_broken_target");
                    display = ResourceHelper.getString(mContext, "wifi_no_account");
                    display = String.format(display, shortSsid);
                    postServiceNotification(display, icon, 1);

                    if (!bypassBlacklist()) {
                        Hotspot.hotspotLog("HotspotService", "Black listing because login no account");
                        addToBlacklist(ssid,bssid);
                    }

                    setBypassBlacklist(false);
                    setCurrentNetwork(null, null);

                    mHotspotQoE.resetQos();

                    if (mCurrentStatus == 1) {
                        mHotspot.hotspotDisconnect(false);
                        mSessionReporter.sessionEnded();
                    }

                    break;

                case 4:
                    // login successful
                    if (isEvalModeEnabled())
                        EvalModeManager.processHotspotAction("LOGIN_SUCCESSFUL", hssid, mContext);
                    if (CoreUtils.isWifiConnected(mContext, null) && hssid != null) {
                        sl.setPortal(hssid, bssid);
                    }

                case 3:
                    // no login required
                    setLoggedInToWifi(true);

                    if (isEvalModeEnabled() && state == 3) {
                        EvalModeManager.processHotspotAction("LOGIN_NONE_REQUIRED", hssid, mContext);
                    }

                    try {
                        HotspotAutoCredentialHandler.getInstance().handleNetworkUp();
                    } catch (Exception e) {
                        Hotspot.hotspotLogStackTrace("HotspotService", e);
                    }

                    mLoginRunning = false;
                    mAliveCheckHeaders = null;
                    HotspotHttp.clearAliveCheckHeaders();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }

                    if (!CoreUtils.isWifiConnected(mContext, null)) {
                        Hotspot.hotspotLog("HotspotService", "No longer connected - ignoring");
                        Hotspot.hotspotLog("HotspotService", "LOGIN: Canceling periodic login (wifi not connected)");
                        cancelPeriodicLogin();
                        passiveQosTest();
                        mDoingPeriodicAliveCheck = false;

                        if (mCurrentSsid != null || mCurrentBssid != null) {
                            Hotspot.hotspotLog("HotspotService",
                                    "Missed a disconnect: current SSID/BSSID still set to: "
                                    + CoreUtils.unhexString(mCurrentSsid) + "/" + mCurrentBssid);
                            setCurrentNetwork(null, null);
                        }
                        if (mCurrentStatus == 6 || mCurrentStatus == 7) {
                            return;
                        }
                        status = 6;
                        break;
                    } else {
                        mHotspot.hotspotSaveState();
                        setCurrentNetwork(ssid, bssid);
                    }

                    ScanEntry entry = sl.entry(hssid, bssid);
                    if (hssid != null) {
                        // record last successfully connected wifi
                        sl.setLastConnect(hssid, bssid);

                        Hotspot.hotspotLog("HotspotService", "getting network entry - Login required ssid not null - from scanlist");
                        if (entry == null) {
                            Hotspot.hotspotLog("HotspotService", "Connected to a network that is not in scan list?");
                            mHotspotStatistics.addLoginNetwork(hssid, false);
                        } else {
                            mHotspotStatistics.addLoginNetwork(hssid, entry.isManaged());
                        }
                    }

                    if ( bypassBlacklist() || mDoingPeriodicAliveCheck || passiveMode()) {
                        Hotspot.hotspotLog("HotspotService", "LOGIN: Not scheduling periodic login");
                    } else {

                        // (Re)Init the QoS stats
                        mHotspotQoE.resetQosReportTime();
                        mHotspotQoE.resetWiFiStats();

                        if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
                            // Increment wifi connection count
                            SharedPreferences pref = mContext.getSharedPreferences(
                                    "hotspotservice",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();

                            // Get/set relevant data
                            int count = pref.getInt("wifi-connection-count", 0);
                            editor.putInt("wifi-connection-count", count + 1);

                            // Commit
                            editor.commit();
                        }

                        Hotspot.hotspotLog("HotspotService", "LOGIN: Scheduling periodic login");
                        schedulePeriodicLogin();
                    }

                    // Remove the SSID and bssid selected by an active TC from the blacklist.
                    if (mTCSsid != null && mTCBssid != null) {
                        Hotspot.hotspotLog("HotspotService", "Removing " + mTCSsid + "/" + mTCBssid
                                + " from blacklist");
                        deleteFromBlacklist(mTCSsid, mTCBssid);
                    }
                    setTCNetwork(null, null, null, 0);

                    if (!mDoingPeriodicAliveCheck) {
                        new HotspotLoginGPSTask(bssid,this).executeWithThread();
                    }

                    hnm.hideTCNotification();

                    status = 1;
                    if (!cvnDisabled()) {
                        handleConnectionHistoryConnectionStateChange(null);
                    }
                    if (!passiveMode()) {
                        display = ResourceHelper.getString(mContext, "wifi_logged_in");
                        int iconId;
                        if (entry != null && entry.isManaged()) {
                            display = String.format(display, ResourceHelper.getString(mContext,
                                    "wifi_logged_in_cvn_suffix"));
                            iconId = ResourceHelper.getId(mContext, "status_full_moon");
                        } else {
                            if (shortSsid == null || shortSsid.isEmpty()) {
                                shortSsid = ResourceHelper.getString(mContext,
                                        "wifi_logged_in_non_cvn_suffix");
                            }
                            display = String.format(display, shortSsid);
                            iconId = ResourceHelper.getId(mContext, "status_online");
                        }
                        postServiceNotification(display, iconId, 2);
                    }

                    if (hssid != null) {
                        deleteFromBlacklist(hssid, bssid);

                        VenueMessage.refreshPostLoginMessage(hssid, bssid, true);

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("ssid", ssid);
                        try {
                            mAnalytics.sendEvent("wifi connected", map);
                        } catch (NullPointerException e) {
                            Hotspot.hotspotLogStackTrace("HotspotService", e);
                        }
                    }

                    try {
                        mAnalytics.eventsSent();
                        mAliveCheckHeaders = null;
                        HotspotHttp.clearAliveCheckHeaders();
                    } catch (NullPointerException e) {
                        Hotspot.hotspotLogStackTrace("HotspotService", e);
                    }

                    if (isVpnPolicyEnabled() && mVpnControllerPwf != null) {
                        if (getVpnRegistered()) {
                            // Check if this is on the allowed list for vpn use
                            if (isVpnNetworkAllowed(new SSID(ssid), bssid)) {
                                Hotspot.hotspotLog("HotspotService", "Vpn: calling vpnInitialiseAndConnect() for network " +
                                        CoreUtils.unhexString(ssid));
                                mVpnControllerPwf.vpnInitialiseAndConnect();
                            } else {
                                mVpnControllerPwf.vpnDisconnect();
                            }
                        } else {
                            Hotspot.hotspotLog("HotspotService",
                                    "Vpn: WARNING: Attemting to connect to VPN without being registered");
                        }
                    }

                    if (HotspotDB.databaseFileExists(this)) {
                        setProfileUpdate();
                    } else {
                        HotspotDB.setupDatabase(this);
                    }

                    break;

                case 5:
                    // logout failed
                    icon = ResourceHelper.getId(mContext, "status_online");
                    postServiceNotification(ResourceHelper.getString(mContext,
                            "wifi_logout_failed") + " " + shortSsid, icon, 2);
                    status = 3;
                    break;

                case 6:
                    setLoggedInToWifi(false);

                    icon = ResourceHelper.getId(mContext, "status_anim_updating");
                    display = ResourceHelper.getString(mContext, "wifi_logged_out") + " " + shortSsid;
                    postServiceNotification(display, icon, 1);
                    setCurrentNetwork(null, null);
                    mHotspotQoE.resetQos();
                    status = 4;
                    break;

                case 7:
                    setLoggedInToWifi(false);

                    icon = ResourceHelper.getId(mContext, "status_anim_updating");
                    display = ResourceHelper.getString(mContext, "wifi_logged_out") + " " + shortSsid;
                    postServiceNotification(display, icon, 1);
                    status = 5;
                    break;

                case 8:
                    // the alive check is complete
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }
                    mAliveCheckThread = null;
                    mAliveCheckHeaders = null;
                    HotspotHttp.clearAliveCheckHeaders();
                    if (mAliveCheckTimer != null) {
                        mAliveCheckTimer.cancel();
                        mOutstandingThreads.decrementAndGet();
                        mAliveCheckTimer = null;
                    }
                    WifiInfo connectionInfo = mWm.getConnectionInfo();
                    if (CoreUtils.isWifiConnected(mContext, connectionInfo)) {
                        status = 1;
                        // computing latency
                        long endTime = System.currentTimeMillis();
                        aliveCheckLatency = endTime - mAliveCheckStart;
                    } else {
                        status = 7;
                    }

                    if (isCurrentConnectionBlacklisted()) {
                        Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
                        deleteFromBlacklist(new SSID(connectionInfo), null);
                    }

                    if (ssid != null && status == 1 && getGlobalTCAccepted() && !passiveMode()
                            && mHotspot.hotspotEasywifiNetworkIsEnabled() && autoConnectEnabled()) {
                        managed = false;
                        if (hssid != null) {
                            try {
                                ScanEntry aliveEntry = sl.entry(hssid, bssid);
                                if (aliveEntry != null) {
                                    managed = aliveEntry.isManaged();
                                } else {
                                    managed = isInProfileDb(ssid, bssid);
                                }
                            } catch (SecurityUnknownException e) {
                                Hotspot.hotspotLog("HotspotService", "Failed to get security info for "
                                        + shortSsid);
                            }
                        }
                        display = ResourceHelper.getString(mContext, "wifi_logged_in");
                        String suffix;
                        int iconId;
                        if (managed) {
                            suffix = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
                            iconId = ResourceHelper.getId(mContext, "status_full_moon");
                        } else {
                            suffix = shortSsid != null && !shortSsid.isEmpty() ? shortSsid
                                    : ResourceHelper.getString(mContext, "wifi_logged_in_non_cvn_suffix");
                            iconId = ResourceHelper.getId(mContext, "status_online");
                        }
                        postServiceNotification(String.format(display, suffix), iconId, 2);
                    }

                    try {
                        mAnalytics.eventsSent();
                    } catch (Exception e) {
                        Hotspot.hotspotLog("HotspotService", 6, "Reflection failed for analytics ");
                    }
                    break;

                case 9:
                    setLoggedInToWifi(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }
                    mAliveCheckThread = null;
                    if (mAliveCheckTimer != null) {
                        mAliveCheckTimer.cancel();
                        mOutstandingThreads.decrementAndGet();
                        mAliveCheckTimer = null;
                    }

                    if (!mDisconnectOccurred && CoreUtils.isWifiConnected(mContext, null)
                            && !bypassBlacklist()) {
                        addToBlacklist(ssid ,bssid);
                        Hotspot.hotspotLog("HotspotService", "Adding to blacklist as disconnect occured (TEST_FAILED)");
                    }

                    if (!mDoingPassiveModeReport) {
                        status = 3;
                    } else {
                        status = 3;
                    }
                    break;

                case 10:
                    status = 8;
                    break;

                case 11:
                    setLoggedInToWifi(false);
                    if (isEvalModeEnabled())
                        EvalModeManager.processHotspotAction("LOGIN_NEED_TC_ACCEPT", hssid,
                                mContext);
                    // we need to display the T&C page
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }
                    Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");
                    status = 3;
                    mLoginRunning = false;

                    // Before signup is complete, T&C networks are blacklisted.
                    if (!isSignupComplete(mContext)) {
                        Hotspot.hotspotLog("HotspotService", "Blacklist T&C network before signup is complete");
                        addToBlacklist(ssid, bssid);
                        break;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("ssid", ssid);
                    bundle.putString("bssid", bssid);

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Dismiss the T&C notification if currently being displayed
                            HotspotNotificationManager hnm = HotspotNotificationManager
                                    .getInstance();
                            hnm.hideTCNotification();
                        }
                    });

                    // Check that there is a message waiting
                    String tcData = _getTC(shortSsid, bssid);
                    if (tcData != null) {
                        // <msg>\01<url>
                        StringTokenizer strtok = new StringTokenizer(tcData, "\u0001");
                        String tcUrl = null;
                        try {
                            String tcMsg = strtok.nextToken();
                            if (strtok.hasMoreTokens()) {
                                tcUrl = strtok.nextToken();
                            }

                            if (tcMsg != null)
                                bundle.putString("msg", tcMsg);

                            if (tcUrl != null)
                                bundle.putString("url", tcUrl);

                        } catch (NoSuchElementException ex) {
                            Hotspot.hotspotLog("HotspotService", "invalid message from DNS: " + tcData);
                        } catch (Exception e) {
                            Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: " + tcData +
                                    " => " + e.toString());
                        }
                    } // end handling DNS message

                    // Remember the TC network
                    setTCNetwork(ssid, bssid, bundle, 0);

                    Hotspot.hotspotLog("HotspotService", "Calling postServiceNotification with bundle "
                            + bundle);

                    icon = ResourceHelper.getId(mContext, "terms_icon");

                    display = selectMessage("old_hotspot_tc_notification", "hotspot_tc_notification");

                    hnm.displayTCNotification(display, hssid.toString(), icon, bundle);

                    // A blacklisted network gets a "not connected" notification instead.
                    if (!isInBlacklist(hssid)) {
                        _disableNetwork(ssid, bssid, true);
                    } else {

                        icon = ResourceHelper.getId(mContext, "status_offline");
                        postServiceNotification(ResourceHelper.getString(mContext,
                                "wifi_not_connected"), icon, 0);
                        setCurrentNetwork(null, null);
                    }
                    break;

                default:
                    setLoggedInToWifi(false);
                    status = -1;

            } // end sel switch

            Intent hiIntent = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
            hiIntent.putExtra("periodic", mDoingPeriodicAliveCheck);

            if (status == 1) {
                mOftSeenStore.setLastConnected(ssid, bssid);

                if (mHotspotRadioControl.isRadioControlScreenLockingEnabled() &&
                        mHotspotRadioControl.remainingScreenUnlockScans() != -1) {
                    Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling screen unlock timeout scan sequence");
                    mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
                }
                boolean wifiControlExternal = mHotspotRadioControl.remainingExternalTriggerScans() != -1;
                if (wifiControlExternal) {
                    Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling external trigger timeout scan sequence");
                    mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
                    if (HotspotRadioControl.getExternalTriggerNeedsConnectingResponse()) {
                        HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
                        HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
                    }
                }

                if (!mDoingPeriodicAliveCheck) {
                    hiIntent.putExtra("doWiFiCallingSequence", true);
                    hiIntent.putExtra("external", wifiControlExternal);
                }

                if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")
                        && mHotspotRadioControl.remainingPowerDisconnectScans() != -1) {
                    Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling power disconnected timeout scan sequence");
                    mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
                }
                if (mHotspotRadioControl.remainingRadioControlScans() != -1) {
                    Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling timeout scan sequence");
                    mHotspotRadioControl.cancelRadioControlScans();
                }
            }
            if (state == 8 || state == 9) {
                mDoingPassiveModeReport = false;
            }

            // Save status
            setCurrentStatus(status);

            boolean isManagedNetwork = false;
            if (mCurrentSsid != null && mCurrentBssid != null) {
                try {
                    final ScanEntry currentEntry = sl.entry(new SSID(mCurrentSsid, mCurrentBssid));
                    if (currentEntry != null) {
                        isManagedNetwork = currentEntry.isManaged();
                    } else {
                        isManagedNetwork = isInProfileDb(mCurrentSsid, mCurrentBssid);
                    }
                } catch (SecurityUnknownException ex) { /* ignore */ }
            }

            // Do an active QoS Test if the network is a CVN
            if (!mDoingPeriodicAliveCheck && isManagedNetwork && (state == 4 || state == 3)) {
                Hotspot.hotspotLog("HotspotService", "scheduling periodic (active) QoS");
                activeQosTest();
            }

            hiIntent.putExtra("status", status);
            hiIntent.putExtra("manualconnect", manualConnect());
            hiIntent.putExtra("passive", passiveMode());

            if (mCurrentSsid != null) {
                hiIntent.putExtra("ssid", mCurrentSsid);
            }
            if (mCurrentBssid != null) {
                hiIntent.putExtra("bssid", mCurrentBssid);
            }
            if (mCurrentSsid != null && mCurrentBssid != null && (state == 4 || state == 3)) {
                hiIntent.putExtra("cvn", isManagedNetwork);
            }
            if (aliveCheckLatency > -1) {
                hiIntent.putExtra("alivelatency", aliveCheckLatency);
            }

            if (status == 1) {
                mOftSeenStore.setLastConnected(ssid, bssid);
            }

            mContext.sendStickyBroadcast(hiIntent);
            Hotspot.hotspotLog("HotspotService", "Hotspot Status: " + hiIntent);

            if (state == 4 || state == 3 || state == 11 || state == 1) {
                mDoingPeriodicAliveCheck = false;
            }

            verifyProfileDb();

        } catch (Exception ex) {
            Hotspot.hotspotLog("HotspotService", "Exception in handleHotspotState: " + ex.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", ex);

            // don't stay in status 0 after a failure
            if ( state != 0 && mCurrentStatus == 0 ) {
                setCurrentStatus(-1);
            }
        } finally {
            // release the outstanding thread count, except for states 0, 6 and 10
            if (state != 0 && state != 6 && state != 10) {
				try {
					mOutstandingThreads.decrementAndGet();
					checkServiceThread();
					signalWaitObject();
				} catch (Exception e) {
					Hotspot.hotspotLogStackTrace("HotspotService", e);
				}
			}

        }
    }

}
