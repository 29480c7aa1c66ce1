package com.ixvirio.hotspot.service;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
    static Context mContext = null;

    Hotspot mHotspot = null;
    HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotSessionReporter mSessionReporter;
    private HotspotScheduler mHotspotScheduler = null;
    HotspotRadioControl mHotspotRadioControl = null;

    private VpnControllerPwf mVpnControllerPwf = null;

    private static int mCurrentStatus = -1;
    private boolean mInitialQoSTest = false;

    WiFiManager mWm = null;
    private LocationManager mLm = null;
    private LocationListener mLocListener;

    private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
    private final UpdateDbMonitor updateDbMonitor;
    private final Object UPDATE_LOCK;

    HotspotStatistics mHotspotStatistics = null;
    IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HysteresisHelper mWifiConnectivityOverride = null;
    HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;

    private HotspotQoE mHotspotQoE = null;

    AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private String mLocationBssid = null;
    private String mTCSsid = null;
    private String mTCBssid = null;
    private HotspotAnalytics mAnalytics = null;
    private AnalyticsReporter mAnalyticsReporter = null;
    HotspotPolicy mHotspotPolicy = null;
    private HashMap<String,String> mAliveCheckHeaders = null;

    int EWFN_CPID;
    static boolean mIsScanning = true;

    /**
     * Blacklist the current Wifi connection
     * 
     * @param disableNetwork
     *            specifies blacklisting behavior, if true this method will
     *            actually disable the network, otherwise just add to the
     *            scan list blacklist
     */

    public void blacklistCurrentConnection(boolean disableNetwork) {
        try {
            Hotspot.hotspotLog("HotspotService", "blacklistCurrentConnection(" + disableNetwork + ")");
            WifiInfo wifiInfo = ((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo();
            // Nothing is blacklisted unless Wi-Fi is connected at the moment of the call. Any
            // exception is only logged.
            if (CoreUtils.isWifiConnected(mContext, wifiInfo)) {
                SSID ssid = new SSID(wifiInfo);
                String bssid = wifiInfo.getBSSID();
                // The colons are stripped so the BSSID matches the colon-free form used for
                // blacklist entries. For example, "00:11:22:33:44:55" becomes "001122334455".
                if (bssid != null)
                    bssid = bssid.replaceAll(":", "");
                // A true flag hands the SSID string and BSSID to doDisableNetwork. A false flag
                // only adds the pair to the scan-list blacklist.
                if (disableNetwork)
                    doDisableNetwork(ssid.getString(), bssid);
                else
                    addToBlacklist(ssid, bssid);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    boolean bypassBlacklist() {
        // The preference key is spelled "bypass-blackist" and has to be read with exactly that
        // spelling.
        return mContext.getSharedPreferences("hotspotservice", 0).getBoolean(
                "bypass-blackist", false);
    }

    /**
     * Cancel the periodic login task.
     */
    public void cancelPeriodicLogin() {
        Hotspot.hotspotLog("HotspotService", "canceling periodic login");
        mHotspotScheduler.cancelScheduleItem(HotspotPeriodicLoginTask.TYPE);
    }

    /**
     * Cancel the qos test task.
     */
    public void cancelQosTest() {
        Hotspot.hotspotLog("HotspotService", "canceling qos test");
        mHotspotScheduler.cancelScheduleItem(HotspotPeriodicQOSTask.TYPE);
        mHotspotQoE.resetQosFailures();
    }

    /**
     * Cancel the scan task.
     */
    public void cancelScanTask() {
        Hotspot.hotspotLog("HotspotService", "canceling scan processing tasks");
        mHotspotScheduler.cancelScheduleItem(HotspotScanListTask.TYPE);
        try {
            if (isEvalModeEnabled()) {
                mIsScanning = false;
                EvalModeManager.reportScanning(mContext, false);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    /**
     * Clear all expired blacklist entries.
     */
    public void clearExpiredBlacklistEntries() {
        Hotspot.hotspotLog("HotspotService", "Clearing expired blacklist entries");
        getScanList().clearExpiredBlacklisting();
    }

    /**
     * Removes all blacklist entries.
     */
    public boolean clearBlacklist() {
        Hotspot.hotspotLog("HotspotService", "Clearing blacklist");
        boolean retValue = getScanList().clearBlacklist();
        Hotspot.hotspotLog("HotspotService", "clearBlacklist");
        // After the whole blacklist is cleared, the pending T&C state is reset too, and every
        // configured network entry is enabled again.
        clearTCState();
        enableAllNetworkEntries();
        return retValue; 
    }

    /**
     * Clear the current pending T&C and remove it from the blacklist.
     */
    public void clearTCState() {
        Hotspot.hotspotLog("HotspotService", "clearTCState");
        HotspotNotificationManager.getInstance().hideTCNotification();
        // A blacklist entry is removed only when both the T&C SSID and BSSID are set. Passing null
        // to setTCNetwork afterwards clears the stored pair.
        if ((mTCSsid != null) && (mTCBssid != null))
            deleteFromBlacklist(mTCSsid, mTCBssid);
        setTCNetwork(null, null, null, 0);
    }

    /**
     * Set logfile name derived from the app name.
     */
    protected void convertLogFileName() {
        String appName = ResourceHelper.getString(mContext, "app_name");
        // For example, an app name of "My App" gives the log file name "my_app". A missing app
        // name falls back to "error_in_config".
        String newFileName = (appName != null) ? appName.toLowerCase().replace(" ", "_")
                : "error_in_config";
        setLogFileName(newFileName);
        Hotspot.hotspotLog("HotspotService", "convertLogFileName: normal log file name: "
                + newFileName);
    }

    /**
     * Retrieve the current network entry.
     * 
     * @return The current network entry.
     */
    public ScanEntry currentNetworkEntry() {
        ScanEntry retv = null;
        // This lookup returns null unless both the current SSID and BSSID are known.
        if ((mCurrentSsid != null) && (mCurrentBssid != null)) {
            ScanList sl = getScanList();
            // Use bssid to look up current entry.
            Hotspot.hotspotLog("HotspotService",
                    "current network entry - returning value from scanlist hexssid="
                            + mCurrentSsid + " , bssid=" + mCurrentBssid);
            retv = sl.entry(new SSID(mCurrentSsid), mCurrentBssid);
        }
        return retv;
    }

    public boolean cvnDisabled() {
        return mHotspotPolicy.getValueBoolean("cvn-disabled");
    }

    /**
     * Delete from blacklist.
     * 
     * @param ssid
     *            for entry to clear.
     */
    public void deleteFromBlacklist(SSID ssid) {
        try {
            ScanList sl = getScanList();
            sl.clearBlacklist(ssid, ssid.getBssid());
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID): "
                    + e.toString());
        }
    }

    /**
     * Delete from blacklist.
     * 
     * @param ssid
     *            for entry to clear.
     * @param bssid
     *            for entry to clear. If null, the bssid of the ssid is used.
     */
    public void deleteFromBlacklist(SSID ssid, String bssid) {
        try {
            ScanList sl = getScanList();
            // When bssid is null, the BSSID carried by the SSID object is used instead.
            if (bssid == null)
                bssid = ssid.getBssid();
            sl.clearBlacklist(ssid, bssid);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID,String): "
                    + e.toString());
        }
    }

    /**
     * Delete from blacklist.
     * 
     * @param ssid
     *            for entry to clear.
     * @param bssid
     *            for entry to clear. If null, the bssid of the ssid is used.
     */
    public void deleteFromBlacklist(String ssid, String bssid) {
        try {
            deleteFromBlacklist(new SSID(ssid), bssid);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(String,String): "
                    + e.toString());
        }
    }

    /**
     * Check for profile database updates.
     */
    public void doDbUpdateCheck() {
        // Skip when passive, not signed up, CVN disabled or auto-connect off
        if (passiveMode() || !isSignupComplete(mContext) || cvnDisabled() || !autoConnectEnabled()) {
               Hotspot.hotspotLog("HotspotService", "Aborting doDbUpdateCheck()");
            return;
        }

        try {
            // tryUpdate() gates entry; when it returns false another update check is already in
            // progress and this call returns at once. The finally below calls finished() on every
            // path once the try is entered, including the early returns.
            if (!updateDbMonitor.tryUpdate())
                    return;
            // UPDATE_LOCK serializes the database setup and rename steps, so two callers never
            // rename the same database file at once.
            synchronized (UPDATE_LOCK) {
                // Status 1 runs the full path, with external setup followed by internal update.
                // Any other status reaches the branch below, which touches only the external
                // database.
                if (mCurrentStatus == 1) {
                    // Check external
                    Hotspot.hotspotLog("HotspotService", "Setting up external database...");
                    boolean externalWasOpen = HotspotDB.handleExternalDbSetup(mHotspot, mContext);
                    // Check internal
                    Hotspot.hotspotLog("HotspotService", "Setting up internal database...");
                    boolean internalWasOpen = HotspotDB.handleInternalDbUpdate(mContext);
                    // A rename happens only when a setup step reports its database as open. If
                    // neither one does, nothing is renamed and the profile-update flag is left
                    // alone.
                    if (externalWasOpen || internalWasOpen) {
                        // When the profile-update lock is held elsewhere, the renames are skipped
                        // for this pass. The finally below clears mProfileUpdateRunning only after
                        // the lock was acquired here.
                        if (!acquireProfileUpdateLock())
                                    return;
                        try {
                            if (externalWasOpen) {
                                HotspotDB.renameExternalDb(mContext);
                            }
                            if (internalWasOpen) {
                                HotspotDB.renameInternalDb(mContext);
                            }
                        } finally {
                            // This reset runs even when a rename throws, so a failed rename never
                            // leaves the profile-update flag stuck at true.
                            mProfileUpdateRunning.set(false);
                        }
                    }
                } else if (mHotspotPolicy.getValueBoolean("initial-db-download-on-cellular") &&
                                (mCurrentStatus == 7 ||
                                !CoreUtils.isWifiConnected(mContext, null))) {
                    Hotspot.hotspotLog("HotspotService", "Attempting external database setup over cellular");
                    boolean externalWasOpen = HotspotDB.handleExternalDbSetup(mHotspot, mContext);
                    if (externalWasOpen) {
                        // This acquire and release follows the same pattern as the Wi-Fi path
                        // above: skip when the lock is busy, and always clear the flag afterwards.
                        if (!acquireProfileUpdateLock())
                                return;
                        try {
                            HotspotDB.renameExternalDb(mContext);
                        } finally {
                            mProfileUpdateRunning.set(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Throwable in profile db update check: "
                    + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
            updateDbMonitor.finished();
        }
    }

    /**
     * Updates Hotspot's internal ScanList with the latest scan results
     */
    public void doProcessScanResults() {
        Hotspot.hotspotLog("HotspotService", "doProcessScanResults: called");
        try {
            List<ScanResult> scanList = mWm.getScanResults();
            if (scanList != null)
                getScanList().update(scanList);
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    /**
     * Disable the wifi radio if conditions merit
     */
    public void doWifiRadioDisableCheck() {
        // Nothing happens unless radio control is on, Wi-Fi is enabled, Wi-Fi was enabled by the
        // app, and there is no Wi-Fi connection.
        if (!mHotspotRadioControl.isRadioControlOn())
            return;
        if (mWm != null && mWm.isWifiEnabled()) {
            if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
                if (!CoreUtils.isWifiConnected(mContext, null)) {
                    // only disable Wifi if 1. the screen is off and 2. the
                    // device is not plugged in
                    if (!HotspotUtil.isScreenOn(mContext)
                            && !HotspotRadioControl.isPowerConnected(mContext)) {
                        Date now = new Date();
                        int triggerType = mHotspotRadioControl.getLastConnectionType();

                        Hotspot.hotspotLog("HotspotService", String.format(
                                "X-Radio wifi radio disable check for %s @ %s",
                                mHotspotRadioControl.nameForTrigger(triggerType),
                                now.toString()));
                        // A period of -1 means no period has been set yet. It is set here, so the
                        // default case below compares against a real period.
                        if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1)
                        {
                            Hotspot.hotspotLog("HotspotService", "X-Radio: undefined wifi enable connection period, setting");
                            mHotspotRadioControl.setWifiEnableConnectionPeriod();
                        }

                        boolean doDisable = false;

                        switch (triggerType) {
                        // Triggers 2 and 6 disable Wi-Fi only when the battery is below the
                        // required level.
                        case 2:
                        case 6:
                            // Turn off when the battery is below the necessary level
                            if (mHotspotRadioControl.belowNecessaryBatteryLevel()) {
                                Hotspot.hotspotLog("HotspotService", String.format(
                                        "X-Radio: below necessary battery level @ %s",
                                        now.toString()));
                                doDisable = true;
                            }
                            break;
                        // Trigger 7 leaves the decision to the connection history. It returns
                        // early, so the period is never cleared and triggerDisableWifi is never
                        // called from this method.
                        case 7:
                            // Turn off when the location is outside the coverage box
                            Hotspot.hotspotLog("HotspotService", String.format("X-Radio: checking if location outside box for %s @ %s", mHotspotRadioControl.nameForTrigger(triggerType), now.toString()));
                            
                            if(mHotspotConnectionHistory != null)
                                mHotspotConnectionHistory.disableWifiIfOutsideBox();
                            return;
                        // Trigger 9 never disables Wi-Fi from this check.
                        case 9:
                            break;
                        // Every other trigger disables Wi-Fi once the enable connection period has
                        // passed.
                        default:
                            // Turn off after the wifi enable connection period
                            if (!mHotspotRadioControl.isWithinWifiEnableConnectionPeriod()) {
                                Hotspot.hotspotLog("HotspotService",
                                        String.format(
                                                "X-Radio: outside of wifi enable connection period %s, will disable wifi, @ %s",
                                                new Date(mHotspotRadioControl.getWifiEnableConnectionPeriod()), now.toString()));
                                doDisable = true;
                            }
                            break;
                        }

                        if (doDisable) {
                            Hotspot.hotspotLog("HotspotService",
                                    String.format(
                                            "X-Radio: No connection made for trigger: %s, disabling wifi",
                                            mHotspotRadioControl.nameForTrigger(triggerType)));
                            // The period is cleared before the disable, so the next enable sets a
                            // fresh period.
                            mHotspotRadioControl.clearWifiEnableConnectionPeriod();
                            mHotspotRadioControl.triggerDisableWifi(triggerType);
                        }
                    }
                }
            }
        }
    }

    /**
     * Check for wifi enable alarm
     */
    public void doWifiRadioEnableCheck() {
        if (!mHotspotRadioControl.isRadioControlOn())
            return;
        // This runs only while Wi-Fi is off and was disabled by the app.
        if (mWm != null && !mWm.isWifiEnabled()) {
            if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
                Date now = new Date();
                boolean doEnable = false;
                int type = mHotspotRadioControl.getLastDisableType(this);
                Hotspot.hotspotLog("HotspotService", String.format(
                        "X-Radio wifi radio enable check for %s @ %s",
                        mHotspotRadioControl.nameForTrigger(type),
                        now.toString()));
                switch (type) {
                // Only disable type 10 can be resumed here: Wi-Fi is enabled again once the
                // disable connection period has ended. Every other type keeps Wi-Fi off.
                case 10:
                    if (mHotspotRadioControl.isWithinWifiDisableConnectionPeriod() == false) {
                        doEnable = true;
                    }
                    break;
                default:
                    // Do nothing
                    break;
                }

                if (doEnable) {
                    Hotspot.hotspotLog(
                            "HotspotService",
                            String.format(
                                    "X-Radio: Now resuming after: %s, enabling wifi",
                                    mHotspotRadioControl
                                            .nameForTrigger(type)));
                    mHotspotRadioControl.clearWifiDisableConnectionPeriod();
                    mHotspotRadioControl.triggerEnableWifi();
                }
            }
        }
    }

    /**
     * @return HashMap<String,String> of HTTP header keys and values to be used
     *         during alive checks, or null if no override.
     */
    public HashMap<String,String> getAliveCheckHeaders() {
        return mAliveCheckHeaders;
    }

    /**
     * Returns the URL for performing alive checks.
     * 
     * @return URL string or null if the URL is not set.
     */
    public String getAliveServiceUrl() {
        String host = ResourceHelper.getString(mContext, "DEVAPI");
        return (host == null) ? null : "http://alive."+host+"/";
    }

    /**
     * Returns the analytics reporter object
     * 
     * @return AnalyticsReporter object or null if doesn't exist
     */
    public AnalyticsReporter getAnalyticsReporter() {
        return mAnalyticsReporter;
    }

    @TargetApi(23)
    Network getCellularNetwork() {
        // Below API 23 this method returns null.
        if (Build.VERSION.SDK_INT >= 23) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            return getCellularNetworkByParsingAllNetworks(connectivityManager, NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        return null;
    }

    /**
     * Query for a configured network matching the ssid and security setting
     */
    public WifiConfiguration getConfiguredNetwork(SSID ssid, boolean isHotspot20) {
        WifiConfiguration result = null;
        if (ssid != null) {
            List<WifiConfiguration> configured = mWm.getConfiguredNetworks();
            if (configured != null) {
                String hex = ssid.getString();
                for (WifiConfiguration w : configured) {
                    if (w != null && com.ixvirio.hotspot.core.SSID != null) {
                        String hexcfg = HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID);
                        if (hex.equals(hexcfg)) {
                            // A match needs the same hex SSID and also isSecureConfiguration equal
                            // to isHotspot20. The first such configuration wins.
                            if (isSecureConfiguration(w) == isHotspot20) {
                                result = w;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public final Context getContext() {
        return mContext;
    }

    /**
     * Return the bssid for the current connection.
     * 
     * @return The bssid for the current connection.
     */
    public String getCurrentBssid() {
        return mCurrentBssid;
    }

    /**
     * Return the ssid for the current connection (hex format).
     * 
     * @return The ssid for the current connection (hex format).
     */
    public String getCurrentSsid() {
        return mCurrentSsid;
    }

    /**
     * Return the current HotspotService status.
     * 
     * @return The current HotspotService status.
     */
    public int getCurrentStatus() {
        return mCurrentStatus;
    }

    public int getEWFNCPID() {
        return EWFN_CPID;
    }

    /**
     * Returns the accepted state of the global TC.
     * 
     * @return true if accepted or terms were not required.
     */
    public boolean getGlobalTCAccepted() {
        // The terms count as accepted when global T&C is not required, or when the stored state is
        // 1. A stored 0 or -1 gives false.
        return !ResourceHelper.getBoolean(mContext, "global_tc_required")
                || getSharedPreferences("hotspotservice", 0).getInt(
                        "global-tc-accepted", 0) == 1;
    }

    /**
     * Returns the state of the global TC.
     * 
     * @return 1 (accepted), -1 (declined) or 0 (no response); 1 if terms are
     *         not required.
     */
    protected int getGlobalTCState() {
        // The state is forced to 1 when global T&C is not required. Otherwise the stored value is
        // returned, and 0 is used when none is stored.
        return (!ResourceHelper.getBoolean(mContext, "global_tc_required")) ? 1
                : getSharedPreferences("hotspotservice", 0).getInt(
                        "global-tc-accepted", 0);
    }

    /**
     * Returns the state of the global TC as a string.
     * 
     * @return "undefined", "declined", "accepted", or "no-response".
     */
    protected String getGlobalTCStateString() {
        String retv = null;
        int tcState = getGlobalTCState();
        switch (tcState) {
        case 1:
            retv = "accepted";
            break;
        case -1:
            retv = "declined";
            break;
        case 0:
            retv = "no-response";
            break;
        // Any stored value other than 1, 0 or -1 maps to "undefined".
        default:
            retv = "undefined";
            break;
        }
        return retv;
    }

    /**
     * Returns the hotspot class
     * 
     * @return the hotspot class
     */
    public Hotspot getHotspot() {
        return mHotspot;
    }

    /**
     * Returns the hotspot analytics class
     * 
     * @return the hotspot analytics class
     */
    public HotspotAnalytics getHotspotAnalytics() {
        // The analytics object is created lazily on first use and reused after that.
        if (mAnalytics == null)
            mAnalytics = HotspotUtil.selectHotspotAnalytics(getInstance());
        return mAnalytics;
    }

    public HotspotConnectionHistory getHotspotConnectionHistory() {
        return mHotspotConnectionHistory;
    }

    public HotspotPolicy getHotspotPolicy() {
        return mHotspotPolicy;
    }

    public HotspotQoE getHotspotQoE() {
        return mHotspotQoE;
    }

    public HotspotRadioControl getHotspotRadioControl() {
        return mHotspotRadioControl;
    }

    public HotspotScheduler getHotspotScheduler() {
        return mHotspotScheduler;
    }

    /**
     * Returns the accumulated wait time shared preference for the hotspot
     * service.
     * 
     * @return the accumulated wait time shared preference for the hotspot
     *         service.
     */
    public long getHotspotServiceAccumulatedWaitTime() {
        return mContext.getSharedPreferences("hotspotservice", 0).getLong(
                "hotspot-service-accumulated-wait-time", 0);
    }

    /**
     * Returns the service creation shared preference for the hotspot service.
     * 
     * @return the creation shared preference for the hotspot service.
     */
    public long getHotspotServiceCreationTime() {
        return mContext.getSharedPreferences("hotspotservice", 0).getLong(
                "hotspot-service-creation-time", 0);
    }

    /**
     * Returns the hotspot session reporter for the hotspot service.
     * 
     * @return the hotspot session reporter for the hotspot service.
     */
    public HotspotSessionReporter getHotspotSessionReporter() {
        return mSessionReporter;
    }

    public HotspotStatistics getHotspotStatistics() {
        return mHotspotStatistics;
    }

    /**
     * Obtain the state of the initial QoS test.
     */
    public boolean getInitialQosTest() {
        return mInitialQoSTest;
    }

    public IntelligentNetworkManager getIntelligentNetworkManager() {
        return mIntelligentNetworkManager;
    }

    /**
     * Returns the stored copy of the last version run
     * 
     * @return String of the last version
     */
    String getLastVersion() {
        return getShared("LAST_VERSION", "");
    }

    /**
     * The current location bssid
     * 
     * @return
     */
    public String getLocationBssid() {
        return mLocationBssid;
    }

    /**
     * Returns Location listener
     * 
     * @return
     */
    public LocationListener getLocationListener() {
        return mLocListener;
    }

    /**
     * Returns the LocationManager
     * 
     * @return
     */
    public LocationManager getLocationManager() {
        return mLm;
    }

    /**
     * @return log file name
     */
    public String getLogFileName() {
        // Unlike convertLogFileName, this has no null fallback for the app name.
        return ResourceHelper.getString(mContext, "app_name").toLowerCase().replace(" ", "_")
                + ".txt";
    }

    int getNumNetworks(boolean hotspot20) {
        int count = 0;
        List<WifiConfiguration> configured = mWm.getConfiguredNetworks();
        if (configured != null) {
            for (WifiConfiguration w : configured) {
                // Every configured network whose isSecureConfiguration result equals hotspot20 is
                // counted.
                if (isSecureConfiguration(w) == hotspot20) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Returns the outstanding threads counter.
     * 
     * @return the outstanding threads counter.
     */
    public AtomicInteger getOutstandingThreads() {
        return mOutstandingThreads;
    }

    /**
     * Return roaming state
     * 
     * @return the current roaming state.
     */
    public boolean getRoaming() {
        boolean roamingState = false;
        // Any failure while reading the roaming state is ignored and reported as false, which
        // means not roaming.
        try {
            TelephonyManager tm = new TelephonyManager(this);
            roamingState = tm.isNetworkRoaming();
        } catch (Exception e) {
        }
        return roamingState;
    }

    /**
     * Gets the scanlist
     */
    public ScanList getScanList() {
        // Each call builds a new ScanList on this service.
        return new ScanList(this);
    }

    public Looper getServiceLooper() {
        return (this).getMainLooper();
    }

    /**
     * Get generic shared preference value.
     * 
     * @param keyname
     *            Preference key.
     * @param defaultValue
     *            Value assumed if no preference obtained.
     * @return The requested preference.
     */
    public long getShared(String keyname, long defaultValue) {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
        long retv = prefs.getLong(keyname, defaultValue);
        return retv;
    }

    /**
     * Get generic shared preference value.
     * 
     * @param keyname
     *            Preference key.
     * @param defaultValue
     *            Value assumed if no preference obtained.
     * @return The requested preference.
     */
    public String getShared(String keyname, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
        String retv = prefs.getString(keyname, defaultValue);
        return retv;
    }

    /**
     * Get generic shared preference value.
     * 
     * @param keyname
     *            Preference key.
     * @param defaultValue
     *            Value assumed if no preference obtained.
     * @return The requested preference.
     */
    public boolean getShared(String keyname, boolean defaultValue) {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
        boolean retv = prefs.getBoolean(keyname, defaultValue);
        return retv;
    }

    /**
     * @return SSID of the pending T&C network, or null if none.
     */
    public SSID getTCSsid() {
        // A new SSID object is built on each call, and null is returned unless both the T&C SSID
        // and BSSID are set.
        return ((mTCSsid != null) && (mTCBssid != null)) ? new SSID(mTCSsid, mTCBssid) : null;
    }

    public VpnControllerPwf getVpnPwfController() {
        return mVpnControllerPwf;
    }

    /**
     * Returns whether the VPN has been registered.
     * 
     * @return
     */
    public boolean getVpnRegistered() {
        return mContext.getSharedPreferences("hotspotservice", 0).getBoolean(
                "com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED", false);
    }

    /**
     * @return this services WiFiManager object
     */
    public WiFiManager getWiFiManager() {
        // The WiFiManager is selected lazily the first time it is needed.
        if (mWm == null)
            selectWiFiManager();
        return mWm;
    }

    Network getWiFiNetwork(ConnectivityManager connectivityManager) {
        // API 23 and later search all networks for Wi-Fi transport. Older versions use the
        // network-callback lookup.
        if (Build.VERSION.SDK_INT >= 23) {
            return getWifiNetworkByParsingAllNetworks(connectivityManager, NetworkCapabilities.TRANSPORT_WIFI);
        } else {
            return getWiFiNetworkUsingNetworkCallback(connectivityManager);
        }
    }

    /**
     * @return the wifi connectivity override helper
     */
    public HysteresisHelper getWifiConnectivityOverride() {
        return mWifiConnectivityOverride;
    }

    public HotspotQoE.WifiQoEOverride getWifiQoEOverride() {
        return mWifiQoEOverride;
    }

}
