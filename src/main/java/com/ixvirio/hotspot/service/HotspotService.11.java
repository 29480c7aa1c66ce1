package com.ixvirio.hotspot.service;
import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import java.util.List;

public class HotspotService extends Service {
    /// used for shared preferences
    private static final String PUBLIC_STR = "hotspotservice";
    final private static String TAG = "HotspotService";
    static Context mContext = null;
    HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotScheduler mHotspotScheduler = null;
    HotspotRadioControl mHotspotRadioControl = null;
    private VpnControllerPwf mVpnControllerPwf = null;
    private boolean mIntentDisabledWifi = false;
    WiFiManager mWm = null;
    private HotspotQoE mHotspotQoE = null;
    public boolean mEulaNoticeDisplayed = false;
    private boolean mClearBlacklist = false;
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private boolean mEvalModeAvailable = false;
    private boolean mLoginRunning = false;
    HotspotPolicy mHotspotPolicy = null;
    boolean mLoginSuccess;

    private static final String CONFIG_EVAL_MODE = "ds_eval_mode.txt";

    /**
     * Helper method to check for fine location permission. Only needed on
     * Marshmallow
     *
     * @return true if permission granted
     */
    public boolean haveLocationPermission() {
        // Runtime permissions exist only from API 23; on API 22 and below, install-time grants
        // count as granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }

        int granted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return granted == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Helper method to check for scan permission.
     *
     * @return true if permission granted
     */
    public boolean haveScanPermission() {
        // Either fine or coarse location is enough to allow scanning on API 23 and above.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Helper method to check for phone state permission.
     *
     * @return true if permission granted
     */
    public boolean havePhoneStatePermission() {
        int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        return granted == PackageManager.PERMISSION_GRANTED;
    }

    public void initUsageSummary() {
        Hotspot.hotspotLog(TAG, "Initializing usage summary alarms");
        scheduleDailyAlarm();
        scheduleWeeklyAlarm();
        scheduleMonthlyAlarm();
    }

    public void initWifiScan() {
        WiFiManager wfm = HotspotRadioControl.selectWiFiManager(mContext);
        if (wfm != null) {
            Hotspot.hotspotLog(TAG, "initWifiScan: doing one-off scan to get latest results ");
            wfm.startScan();
        }
    }

    void initLog() {
        String lastVersion = getLastVersion();

        // An empty or different stored version rotates the log and eval-mode config files aside.
        // The renamed files get a suffix in Unix seconds, e.g. name_1700000000.txt.
        if (lastVersion.isEmpty() || !lastVersion.equals(Hotspot.hotspotVersion())) {
            // timestamp gives the renamed files a unique name
            Long tsLong = System.currentTimeMillis() / 1000;
            moveLogInSDRoot(getLogFileName(), getLogFileName().replace(".txt", "_" + tsLong.toString() + ".txt"));
            moveLogInSDRoot(CONFIG_EVAL_MODE, CONFIG_EVAL_MODE.replace(".txt", "_" + tsLong.toString() + ".txt"));
            setLastVersion(Hotspot.hotspotVersion());
        }

        // Runs on every start, not only after a version change.
        convertLogFileName();
    }

    public boolean isFirstScanProcessed() {
        return getSharedPreferences(PUBLIC_STR, Context.MODE_PRIVATE).getBoolean("first-scan-processed", false);
    }

    public boolean isCarrierPreferred(SSID ssid) {
        // The policy value is a comma-separated SSID list. Entries are trimmed, so "a, b" matches
        // SSID "b". A null or blank list means no carrier is preferred.
        String l = mHotspotPolicy.getValueString("preferred-partners-networks");
        if (l == null || l.trim().length() == 0) return false;

        String[] trimmed = l.trim().split(",");
        for (int i = 0; i < trimmed.length; i++) {
            if (ssid.equals(trimmed[i].trim())) return true;
        }

        return false;
    }

    public boolean isCarrierPreferred(String ssid) {
        Hotspot.hotspotLog(TAG, "Warning: isCarrierPreferred called with String ssid");
        return isCarrierPreferred(new SSID(ssid));
    }

    /**
     * Resets QoS, scan and session state before any early return, so it is cleared even in AP or
     * airplane mode.
     */
    public void handleWifiDisabled() {
        mHotspotQoE.resetQosScore();
        mHotspotQoE.resetQos();
        mHotspotQoE.resetWiFiStats();
        mHotspotQoE.resetMobileStats();
        cancelQosTest();
        setCurrentNetwork(null, null);
        getScanList().clear();
        mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
        mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.LocationTask.TYPE);

        Hotspot.hotspotLog(TAG, "X-Radio clear wifi enable connection period");
        mHotspotRadioControl.clearWifiEnableConnectionPeriod();

        HND.getInstance().cancelHNDNotificationAndDialog();

        if (isVpnPolicyEnabled()) {
            mVpnControllerPwf.vpnDisconnect();
        }

        Hotspot.hotspotLog(TAG, "WiFi disabled");

        /// a disconnect occurred logically
        setDisconnectOccurred();

        Hotspot.hotspotLog(TAG, "canceling scan tasks (wifi disabled)");
        cancelScanTask();

        // While tethering or in airplane mode, the off event is not counted as a user or app
        // disable and no radio-control back-off is set.
        if ((mWm != null && mWm.isWifiApEnabled()) || HotspotRadioControl.isAirplaneMode(mContext)) {
            return;
        }

        // Disable counters are kept per cause, app or user, and feed radio-control statistics.
        if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
            int disableByAppCount = mHotspotRadioControl.getWifiDisabledByAppCount();
            disableByAppCount++;
            mHotspotRadioControl.setWifiDisabledByAppCount(disableByAppCount);
        } else {
            int disableByUserCount = mHotspotRadioControl.getWifiDisabledByUserCount();
            disableByUserCount++;
            mHotspotRadioControl.setWifiDisabledByUserCount(disableByUserCount);
        }

        if (mHotspotRadioControl.isRadioControlOn()) {
            if (!HotspotRadioControl.isWifiAppDisabled(mContext)) {
                mHotspotRadioControl.userDisabledWifi(mContext);
                Hotspot.hotspotLog(TAG, "X-Radio Wifi disabled by user");
                HotspotRadioControl.setWifiUserDisabled(mContext, true);


                if (mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                    mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                    mHotspotRadioControl.setWifiDisabledTimeoutPeriod();
                    Hotspot.hotspotLog(TAG, "X-Radio User manually disabled wifi, will not enable until " +
                            (new java.util.Date(mHotspotRadioControl.getWifiDisabledTimeoutPeriod())).toString());
                    mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                } else {
                    mHotspotRadioControl.cancelPeriodicRadioControlCheck();
                }
            } else {
                mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
                // mIntentDisabledWifi marks a disable that was asked for on purpose. It gets no
                // app back-off and is reset here, so only one disable event uses it.
                if (!mIntentDisabledWifi) {
                    // A disable caused by a power event clears the app back-off instead of
                    // starting one.
                    if (mHotspotRadioControl.wifiDisabledAtPowerEvent()) {
                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();

                        Hotspot.hotspotLog(TAG, "X-Radio Application disabled wifi based on power event, no back off applied");
                    } else {
                        mHotspotRadioControl.setWifiAppDisabledTimeoutPeriod();
                        Hotspot.hotspotLog(TAG, "X-Radio Application disabled wifi, will not enable until " +
                                (new java.util.Date(mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod())).toString());
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    }
                } else {
                    mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                    mIntentDisabledWifi = false;
                }
            }
        }

        HotspotRadioControl.setWifiAppEnabled(mContext, false);

        // Unlike the check above, this dereferences mWm without a null test, so mWm must be set by
        // this point.
        if (!HotspotRadioControl.isAirplaneMode(mContext) && !mWm.isWifiApEnabled()) {
            resetScanCounters();
        }

        // Zero means no disable timeout is pending. It stays zero when the user disabled Wi-Fi and
        // user-disable back-off is off.
        long scheduleTime = 0;
        if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
            scheduleTime = mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
        } else {
            if (mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                scheduleTime = mHotspotRadioControl.getWifiDisabledTimeoutPeriod();
            }
        }

        // The location-history enabler is scheduled only when every gate passes and the history
        // exists, is enabled and is not empty.
        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() &&
                !HotspotRadioControl.isAirplaneMode(mContext) && !HotspotRadioControl.isAPMode(mContext) &&
                autoConnectEnabled() && !passiveMode() &&
                !mHotspotRadioControl.belowNecessaryBatteryLevel() &&
                (mHotspotConnectionHistory != null && !mHotspotConnectionHistory.isDisabled() && !mHotspotConnectionHistory.isEmpty())) {
            HotspotConnectionHistory.WifiEnablerTask task = new HotspotConnectionHistory.WifiEnablerTask(true, this);


            long schedulertime = task.getNextScheduleTime();

            if (schedulertime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
                // a pending disable timeout takes precedence over the task's own time
                if (scheduleTime > 0) {
                    mHotspotScheduler.rescheduleItem(item.getType(), scheduleTime);
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: scheduling task for " + (new java.util.Date(scheduleTime)).toString());
                } else {
                    mHotspotScheduler.rescheduleItem(item, schedulertime);
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: scheduling task for " + (new java.util.Date(schedulertime)).toString());
                }

                // Enable-attempt and back-off periods are cleared so the newly scheduled task
                // starts without a leftover back-off.
                mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
            } else {
                Hotspot.hotspotLog(TAG, "invalidate schedule time for WifiEnablerTask");
            }

        }
    }

    public void handleWifiEnabled() {
        setCurrentNetwork(null, null);
        mLoginRunning = false;
        mHotspotQoE.resetWiFiStats();
        mHotspotQoE.resetMobileStats();
        mHotspotQoE.resetQosScore();
        mIntentDisabledWifi = false;
        mHotspotRadioControl.setWifiDisabledAtPowerEvent(false);

        getScanList().clear();

        trimPreferredList(-1, true);

        // Checks whether to reset obsolete black list
        if (mClearBlacklist) {
            if (mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") ||
                    mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
                    mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                if (!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                    Hotspot.hotspotLog(TAG, "handleWifiEnabled: clearing blacklist (1)");
                    clearBlacklist();
                } else {
                    Hotspot.hotspotLog(TAG, "handleWifiEnabled: not clearing blacklist (1)");
                }
            } else {
                Hotspot.hotspotLog(TAG, "handleWifiEnabled: clearing blacklist (2)");
                clearBlacklist();
            }
            setClearBlacklist(false);
        } else {
            Hotspot.hotspotLog(TAG, "handleWifiEnabled: not clearing blacklist (2)");
        }

        // Counts the enable as an app or user event. Only a user enable resets the last trigger
        // and connection types to 0.
        if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
            int appEnableByAppCount = mHotspotRadioControl.getWifiEnabledByAppCount();
            mHotspotRadioControl.setWifiEnabledByAppCount(appEnableByAppCount + 1);
        } else {
            int appEnableByUserCount = mHotspotRadioControl.getWifiEnabledByUserCount();
            mHotspotRadioControl.setWifiEnabledByUserCount(appEnableByUserCount + 1);
            mHotspotRadioControl.setLastTriggerType(0);
            mHotspotRadioControl.setLastConnectionType(0);
        }

        mHotspotRadioControl.cancelPeriodicRadioControlCheck();
        // Wi-Fi is on again, so the pending enabler task and the periodic radio-control check have
        // nothing left to do.
        mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);

        // Scanning is scheduled only when not already connected. Passing null makes CoreUtils read
        // the connection state itself.
        if (!CoreUtils.isWifiConnected(mContext, null)) {
            Hotspot.hotspotLog(TAG, "handleWifiEnabled scheduling scanning");
            scheduleScanTask(true);
        }


        activeQosTest();

        if (mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") ||
                mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
                mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
            {
                if (!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                    Hotspot.hotspotLog(TAG, "X-Radio Wifi enabled by user");

                    Hotspot.hotspotLog(TAG, "X-Radio clear wifi enable connection period");
                    mHotspotRadioControl.clearWifiEnableConnectionPeriod();
                } else {
                    Hotspot.hotspotLog(TAG, "X-Radio Wifi enabled by app");
                }

                // Both disable flags and both timeouts are cleared, so a later disable starts its
                // back-off fresh.
                HotspotRadioControl.setWifiAppDisabled(mContext, false);
                HotspotRadioControl.setWifiUserDisabled(mContext, false);

                mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
                mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
            }
        }

        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
            if (mHotspotConnectionHistory != null && !mHotspotConnectionHistory.isDisabled()) {
                mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);
                mHotspotConnectionHistory.clearUnAcceptableLocationBackoffPeriod();
                mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
            }
        }
    }

    /**
     * Exceptions from the lookups are swallowed, so any failure reads as not in the CVN. Invalid
     * SSIDs are never in the CVN.
     */
    public final boolean isInCvn(SSID ssid, boolean isSecure) {
        boolean incvn = false;
        if (ssid.isValid()) {
            try {
                // Make sure they are in CVN
                if (getInstance().isInProfileDb(ssid, isSecure)
                        || getInstance().isCarrierPreferred(ssid)) {
                    incvn = true;
                }
            } catch (Exception e) {
            }
        }
        return incvn;
    }

    /**
     * Every blacklist check returns false on any exception, including a null ssid or scan list.
     */
    public boolean isInBlacklist(SSID ssid) {
        boolean blacklisted = false;
        try {
            ScanList scanList = getScanList();
            blacklisted = scanList.isBlacklisted(ssid, ssid.getBssid());
        } catch (Exception e) {
        }
        return blacklisted;
    }

    public boolean isInBlacklist(SSID ssid, String bssid) {
        boolean blacklisted = false;
        try {
            ScanList scanList = getScanList();
            blacklisted = scanList.isBlacklisted(ssid, bssid);
        } catch (Exception e) {
        }
        return blacklisted;
    }

    public boolean isInBlacklist(String ssid, String bssid) {
        boolean blacklisted = false;
        try {
            ScanList scanList = getScanList();
            blacklisted = scanList.isBlacklisted(new SSID(ssid), bssid);
        } catch (Exception e) {
        }
        return blacklisted;
    }

    public boolean isInPermanentBlacklist(SSID ssid) {
        boolean blacklisted = false;
        try {
            ScanList scanList = getScanList();
            blacklisted = scanList.isPermanentlyBlacklisted(ssid, ssid.getBssid());
        } catch (Exception e) {
        }
        return blacklisted;
    }

    public boolean isInPermanentBlacklist(SSID ssid, String bssid) {
        boolean blacklisted = false;
        try {
            ScanList scanList = getScanList();
            blacklisted = scanList.isPermanentlyBlacklisted(ssid, bssid);
        } catch (Exception e) {
        }
        return blacklisted;
    }

    public boolean isInPermanentBlacklist(String ssid, String bssid) {
        boolean blacklisted = false;
        try {
            ScanList scanList = getScanList();
            blacklisted = scanList.isPermanentlyBlacklisted(new SSID(ssid), bssid);
        } catch (Exception e) {
        }
        return blacklisted;
    }

    /**
     * An SSID with known security is looked up by that flag; otherwise the BSSID is used to work
     * out security first.
     */
    public boolean isInProfileDb(SSID ssid) {
        if (!ssid.isValid()) {
            return false;
        } else if (ssid.secure() != null) {
            return isInProfileDb(ssid, ssid.secure());
        } else {
            return isInProfileDb(ssid, ssid.getBssid());
        }
    }

    /**
     * Carrier-preferred networks count as in the profile DB even when the security lookup misses.
     */
    public boolean isInProfileDb(SSID ssid, String bssid) {
        if (!ssid.isValid()) {
            return false;
        } else if (isInProfileDb(ssid, isSecure(ssid, bssid))) {
            return true;
        } else {
            return getInstance().isCarrierPreferred(ssid);
        }
    }

    public boolean isInProfileDb(String ssid, String bssid) {
        Hotspot.hotspotLog(TAG, "Warning: Calling isInProfileDb(String,String) with string SSID");
        return isInProfileDb(new SSID(ssid), bssid) || getInstance().isCarrierPreferred(ssid);
    }

    /**
     * Alternate version of IsInProfileDb, falling back to the current
     * connection's security when the security mode is unknown
     */
    protected boolean isInProfileDbAlt(SSID ssid, String bssid) {
        boolean incvn = false;
        try {
            // keeps the catch below legal; the call itself declares no checked exception
            if (false) {
                throw (SecurityUnknownException) null;
            }
            incvn = isInProfileDb(ssid, bssid);
        } catch (SecurityUnknownException e) {
            // if not a current connection; just fail
            if (ssid.equals(mCurrentSsid) && bssid.equals(mCurrentBssid)) {
                try {
                    boolean secure = isCurrentConnectionSecure();
                    incvn = isInProfileDb(ssid, secure);
                } catch (SecurityUnknownException e2) {
                    Hotspot.hotspotLog(TAG, "isInProfileDbAlt @ CVN check - Failed to get security info for " + ssid.toString());
                }
            } else {
                Hotspot.hotspotLog(TAG, "isInProfileDbAlt @ CVN check - not current network " + ssid.toString());
            }
        }
        return incvn;
    }

    boolean isInProfileDb(String ssid, boolean secure) {
        Hotspot.hotspotLog(TAG, "Warning: isInProfileDb(String,boolean) called with String ssid");
        return isInProfileDb(new SSID(ssid), secure);
    }

    public boolean isMobile4G(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo active = cm.getActiveNetworkInfo();
        // True only for an active mobile network on LTE; Wi-Fi or no network gives false.
        return (active != null && active.getType() == ConnectivityManager.TYPE_MOBILE
                && active.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE);

    }

    public boolean isCurrentConnectionBlacklisted() {
        boolean blacklisted = false;
        // Bypass or passive mode always reports not blacklisted, whatever the current network.
        if (bypassBlacklist() || passiveMode()) {
            Hotspot.hotspotLog(TAG, String.format("isCurrentConnectionBlacklisted (passive mode): false"));
        } else {
            WifiInfo info = mWm.getConnectionInfo();
            if (CoreUtils.isWifiConnected(mContext, info)) {
                SSID ssid = new SSID(info);
                if (ssid == null) {
                    Hotspot.hotspotLog(TAG, String.format("isCurrentConnectionBlacklisted (ssid): false"));
                } else {
                    String bssid = ssid.getBssid();
                    if (bssid == null) {
                        Hotspot.hotspotLog(TAG, String.format("isCurrentConnectionBlacklisted (bssid): false"));
                    } else {
                        blacklisted = isInBlacklist(ssid, bssid);
                        Hotspot.hotspotLog(TAG, String.format("isCurrentConnectionBlacklisted: %b", blacklisted));
                    }
                }
            } else {
                Hotspot.hotspotLog(TAG, String.format("isCurrentConnectionBlacklisted (wifi connected): false"));
            }
        }
        return blacklisted;
    }

    public boolean isCurrentConnectionSecure() throws SecurityUnknownException {
        boolean secure = false;
        Hotspot.hotspotLog(TAG, "verifying if current connection is secure");
        // A null current SSID returns false, meaning open, without throwing. Carrier-preferred
        // networks are taken as open.
        if (mCurrentSsid != null) {
            if (isCarrierPreferred(new SSID(mCurrentSsid))) {
                secure = false;
                Hotspot.hotspotLog(TAG, Log.INFO, "Carrier Preferred - assumed open");
            } else {
                if ((mCurrentSsid != null) && (mCurrentBssid != null)) {
                    // Security is taken from the scan entry first, then from the configured
                    // network marked CURRENT, then from the system service.
                    ScanEntry entry = getScanList().entry(new SSID(mCurrentSsid, mCurrentBssid), mCurrentBssid);
                    if (entry != null)
                        secure = entry.isSecure();
                    else {
                        List<WifiConfiguration> configuredNetworkList = mWm.getConfiguredNetworks();
                        if (configuredNetworkList != null) {
                            for (WifiConfiguration wc : configuredNetworkList) {
                                if ((wc != null) && (com.ixvirio.hotspot.core.SSID != null)) {

                                    if (wc.status == WifiConfiguration.Status.CURRENT) {
                                        secure = isSecureConfiguration(wc);
                                        return secure;
                                    }
                                }
                            }
                            Hotspot.hotspotLog(TAG, "Failed to discover whether current connection secure");
                            return isSecureFromSystemService();
                        }
                    }
                } else {
                    // Only a known SSID with a null BSSID throws; the caller has to handle the
                    // unknown case.
                    throw new SecurityUnknownException();
                }
            }
        }

        return secure;
    }

    public final boolean isEulaNoticeDisplayed() {
        return mEulaNoticeDisplayed;
    }

    public boolean isLoggedInToWifi() {
        return mLoginSuccess;
    }

    public boolean isEvalModeSupported() {
        boolean evalModeSupported;
        try {
            // Eval mode is supported only when this class is present at runtime.
            Class.forName("com.ixvirio.EvalContentProvider.EvalMsgType");
            evalModeSupported = true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "This client does not support EvalMode.");
            evalModeSupported = false;
        }
        return evalModeSupported;
    }

    public boolean isEvalModeEnabled() {
        boolean globalTCAccepted = getGlobalTCAccepted();

        // All three must hold: eval mode found available, the policy switch on, and the global
        // terms accepted.
        return mEvalModeAvailable && mHotspotPolicy.getValueBoolean("eval-mode-on") && globalTCAccepted;
    }

}
