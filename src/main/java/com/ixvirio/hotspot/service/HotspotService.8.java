package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

    static Context mContext = null;

    // used to hold current state of the service
    // Note: this can be used for UI updates - it is useful for UI elements to
    //       request state to show correct elements when first launched
    private static int mCurrentStatus = -1;
    
    Hotspot mHotspot = null;
    HotspotConnectionHistory mHotspotConnectionHistory = null;
    HotspotRadioControl mHotspotRadioControl = null;
    WiFiManager mWm = null;
    private HotspotQoE mHotspotQoE = null;
    AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private boolean mClearBlacklist = false;
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private String mTCSsid = null;
    private String mTCBssid = null;
    private Bundle mTCBundle = null;
    private int mTCScanStrikes = 0;
    private boolean mRegistrationResultPending = false;
    
    private AnalyticsReporter mAnalyticsReporter = null;
    private HotspotSessionReporter mSessionReporter;
    private Alarm mUsageSummaryDailyUpdateAlarm;
    private Alarm mUsageSummaryWeeklyUpdateAlarm;
    private Alarm mUsageSummaryMonthlyUpdateAlarm;
    int EWFN_CPID;
    private HashMap<String, String> mAliveCheckHeaders = null;
    HotspotPostLoginInfo mPostLoginInfo = new HotspotPostLoginInfo();


    /**
     * Handle a change of the device registration state
     */
    final void registrationStateChanged(String regState) {
        Intent action = null;
        
        // Debug
        Hotspot.hotspotLog("HotspotService", "Now Registered: " + regState);

        // store changes
        SharedPreferences hss = getSharedPreferences("hotspot", 0);
        SharedPreferences.Editor ed = hss.edit();
        saveString(ed, "registration-status", regState);
        ed.commit();

        // A null state acts only while blackhole avoidance is running and neither inactive nor
        // idle; otherwise nothing is changed.
        if (regState == null) {
            // only act while blackhole avoidance is active
            Blackhole bh = Blackhole.getInstance();
            
            if (bh.isBlackholeAvoidanceRunning()) {
                State bhs = bh.getContext().getBlackholeState();
                
                if (!bhs.isInactive() && !bhs.isIdle()) {
                    // set registered false, signup complete false because for
                    // some reason the current pw /username pair is not
                    // registered
                    mSessionReporter.setRegistration(false);
                    setSignupComplete(false);
                    
                    mRegistrationResultPending = false;
                    // Every failure exit of the registration flow clears the pending flag, drops
                    // the outstanding-thread count by one and wakes the waiter, in that order;
                    // skipping any of the three leaves a waiting thread blocked or the counter out
                    // of step.
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        } else if (regState.equals("complete")) {
            // processCompleteRegistrationState supplies the intent for the completed case; it is
            // broadcast at the end like the others.
            action = processCompleteRegistrationState();
        } else if (regState.equals("unknown")) {
            // device not registered
            mSessionReporter.setRegistration(false); // device not registered
            action = new Intent("com.ixvirio.hotspot.deviceUnregistered");
            setSignupComplete(false);
            
            mRegistrationResultPending = false;
            mOutstandingThreads.decrementAndGet();
            signalWaitObject();
        } else if (regState.equals("pending")) {
            // device registration is pending

            // device not registered
            mSessionReporter.setRegistration(false);

            // the device can be registered only if the EULA (global T&C) was accepted
            if (getGlobalTCAccepted() == false) {
                Hotspot.hotspotLog("HotspotService", "doAutoSignup: EULA not accepted, stop at pending");
                
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
                
                return;
            }

            // Get auto signup user name:
            String username = getAutoSignupUsername();
            if (username == null) {
                Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad username");
                
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
                
                return;
            }
            // The suffix is appended after the null check, so a null username never reaches the
            // concatenation.
            username = username + ResourceHelper.getString(mContext, "auto_signup_username_suffix");

            // Get auto signup password:
            String password = getAutoSignupPassword();
            
            if (password == null) {
                Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad password");
                
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
                
                return;
            }

            // Debug
            Hotspot.hotspotLog("HotspotService", "doAccountSetup - registration pending - resume account setup");

            // Check whether the account has already created on server side:
            if (mHotspot.hotspotAccountExists(username, password) != 0) {
                // Attempt to create a new account:
                if (mHotspot.hotspotAccountCreate(username, password, false) != 0) {
                    Hotspot.hotspotLog("HotspotService", "createNewAccount failure");
                    
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                    
                    return;
                }
            }

            // Add this device to the account:
            Hotspot.hotspotLog("HotspotService", "doAccountSetup 2");
            if (mHotspot.hotspotAccountAddDevice() == false) {
                Hotspot.hotspotLog("HotspotService", "addDeviceToAccount failure");
                
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
                
                return;
            }

            // Enable the account for service by adding some EasyWiFi Credentials
            Hotspot.hotspotLog("HotspotService", "doAccountSetup 3");
            if (!cvnDisabled()) {
                // Enable CPID:
                if (mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false) == false) {
                    Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
                    
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                    
                    return;
                }
            } else {
                // CVN is disabled by policy!
                Hotspot.hotspotLog("HotspotService", "CVN disabled by policy, do not add CPID");
            }
            
            // VPN setup:
            if (isVpnPolicyEnabled() == true) {
                if (registerForVpn() == false) {
                    // This exit returns without clearing mRegistrationResultPending or
                    // decrementing mOutstandingThreads, so any cleanup for this path has to happen
                    // inside registerForVpn.
                    return; // we are done.
                }
            }

            // Debug
            Hotspot.hotspotLog("HotspotService", "doAccountSetup 4");

            // Clear the result pending flag:
            if (mRegistrationResultPending) {
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
            }

            // Runs only after the pending result has been released, so waiters are woken before
            // the longer registration, reporting and database steps below.
            doHotspotRegister(getRegState());

            setSignupComplete(true); // sign up complete
            // Stats are reset before the new session start values are recorded, so the new session
            // begins with a clean counter set.
            mSessionReporter.resetStats(); // new account, new stats
            boolean hotspotSecurity = false;
            try {
                hotspotSecurity = isCurrentConnectionSecure();
            } catch (SecurityUnknownException e) {
                Hotspot.hotspotLog("HotspotService", "Failed to get security info for current network");
            }
            mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000,
                    new SSID(mCurrentSsid, mCurrentBssid, hotspotSecurity), hotspotSecurity, false,
                    isMobile4G(mContext));

            // if still connected - try to set post login URL
            if ((mCurrentStatus != 1) && (mCurrentStatus != 7)) {
                WifiInfo wi = mWm.getConnectionInfo();
                if (CoreUtils.isWifiConnected(mContext, wi)) {
                    setHotspotLogin("Account Setup");
                }
            }

            // debug
            Hotspot.hotspotLog("HotspotService", "doAccountSetup success!");

            String pn = getPhoneNumber();
            
            if (pn != null) {
                SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
                SharedPreferences.Editor editor = prefs.edit();
                // Only the MD5 digest of the phone number is persisted, never the number itself.
                editor.putString("pnhash", CoreUtils.md5(pn));
                editor.commit();
            }

            action = new Intent("com.ixvirio.hotspot.SIGNUP_COMPLETE");
            action.putExtra("status", true);

            // When Wi-Fi is down the offline notification replaces the T&C and post-login
            // notifications; the profile database download is started only when connected and no
            // database file exists yet.
            if (!CoreUtils.isWifiConnected(mContext, null)) {
                HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
                postServiceNotification(ResourceHelper.getString(mContext, "wifi_not_connected"),
                        ResourceHelper.getId(mContext, "status_offline"), 0);
                hnm.hideTCNotification();
                hnm.hidePostLoginNotification();

            } else {
                // start download profile db
                if (HotspotDB.databaseFileExists(this) == false) {
                    Hotspot.hotspotLog("HotspotService", "doAccountSetup: starting profile database download");
                    HotspotDB.setupDatabase(this);

                }
            }
            
            HotspotAutoCredentialHandler.getInstance().handleInitialSetup();
            
            // go get an updated service database
            Hotspot.hotspotLog("HotspotService", "Checking profile db status (post registration)");
            // A failed database update check is logged and swallowed so it cannot undo or abort
            // the completed signup above.
            try {
                doDbUpdateCheck();
            } catch (Exception ex) {
                Hotspot.hotspotLogStackTrace("HotspotService", ex);
            }
        }

        // Only paths that set an intent broadcast; the null and pending failure paths send
        // nothing. The package is set so the broadcast stays inside this app.
        if (action != null) {
            action.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(action);
        }
    }

    /**
     * Attempt to remove the given network from the WiFi manager
     * Note: Most of the error checking for remove network is done at the caller
     * level.
     * 
     * @param wc WIFI network configuration
     */
    private int removeNetwork(WifiConfiguration wc) {
        return removeNetwork(wc,false);
    }

    private int removeNetwork(WifiConfiguration wc, boolean bGetQoE) {
        Hotspot.hotspotLog("HotspotService", "Removed network netId = " + wc.networkId +
                                     " ssid = " + com.ixvirio.hotspot.core.SSID + (bGetQoE ? 
                                    " QoE: " + HotspotQoE.getCurrentQosScore("wifi") : ""));
        // The removal goes through the selected WiFiManager wrapper by network id, and its result
        // is returned unchanged.
        return mWm.removeNetwork(wc.networkId);
    }
    
    private void reportPortalConnected(boolean removeable) {
        // Only above API 21; reporting the default bearer as bad asks the system to re-evaluate
        // it, which can clear the sign-in notification, and then the default bearer binding is
        // cleared.
        if (Build.VERSION.SDK_INT > 21) {
            Network net = getDefaultBearer();
            if (net != null) {
                Hotspot.hotspotLog("HotspotService", "Post-login attempt to clear sign in notification");
                Hotspot.hotspotLog("HotspotService", "Reporting " + net.toString() + " as bad (to trigger re-evaluation)");
                ConnectivityManager CM = (ConnectivityManager)(this.getSystemService(CONNECTIVITY_SERVICE));
                CM.reportBadNetwork(net);
                setDefaultBearer(CM, null);
            }
        }
    }

    private void resetScanCounters() {
        mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
        mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
        mHotspotRadioControl.setInitialExternalTriggerScans(-1);
        mHotspotRadioControl.cancelRadioControlScans();
        mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
    }

    /**
     * Reset service state variables. Please note that neither the current
     * network nor the current location need to be remembered, since this is the
     * main action of this service. All data NOT in a database (and should be)
     * should be preserved if possible.
     */
    private void resetState() {
        // Any exception stops the reset at that point and is only logged, so later fields may keep
        // their old values.
        try {
            setCurrentNetwork(null, null);
            mPostLoginInfo = new HotspotPostLoginInfo();
            // Ends with status -1 so a later restoreCurrentStatus reads the same "unknown" default
            // it would get from an empty preference file.
            mHotspotRadioControl.setRssiRange(1, 1);
            HotspotNotificationManager.getInstance().setNotificationInfo(null, 0, 0);
            setLocationBssid(null);
            setBypassBlacklist(false);
            setManualConnect(false);
            mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
            mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
            mHotspotRadioControl.setInitialExternalTriggerScans(-1);
            mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
            mHotspotRadioControl.setRemainingRadioControlScans(-1);
            mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
            mHotspotQoE.resetQos();
            setCurrentStatus(-1);
        } catch (Exception ex) {
            Hotspot.hotspotLog("HotspotService", "Exception resetting state: " + ex.toString());
        }
    }

    private void restoreClearBlacklist() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        mClearBlacklist = prefs.getBoolean("clear-blacklist", false);
    }

    private void restoreCurrentNetwork() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        mCurrentSsid = prefs.getString("current-ssid", null);
        mCurrentBssid = prefs.getString("current-bssid", null);
    }

    private void restoreCurrentStatus() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        mCurrentStatus = prefs.getInt("current-status", -1);
    }

    /**
     * Called at onCreate to restore state that doesn't need to be established
     * from scratch and guarantees a uniform way to handle a major failure.
     */
    private void restoreStateOnCreate() {
        try {
            restoreCurrentNetwork();
            restoreTCNetwork();
            mPostLoginInfo.restorePostLoginInfo();
            mHotspotRadioControl.restoreRssiRange();
            HotspotNotificationManager.getInstance().restoreNotificationInfo();
            restoreLocationBssid();
            restoreCurrentStatus();
            restoreClearBlacklist();
        } catch (Exception ex) {
            Hotspot.hotspotLog("HotspotService", "Exception restoring saved state in onCreate: " + ex.toString());
            // A failure anywhere in restoring falls back to a full reset, so half-restored state
            // never survives onCreate.
            resetState();
        }
    }

    private void restoreTCNetwork() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        mTCSsid = prefs.getString("tc-ssid", null);
        mTCBssid = prefs.getString("tc-bssid", null);
        mTCScanStrikes = prefs.getInt("tc-scan-strikes", 0);

        // The T&C bundle is rebuilt only when both SSID and BSSID were saved; msg and url are
        // optional and added only when present.
        if ((mTCSsid != null) && (mTCBssid != null)) {
            Bundle bundle = new Bundle();
            bundle.putString("ssid", mTCSsid);
            bundle.putString("bssid", mTCBssid);
            String msg = prefs.getString("tc-msg", null);
            if (msg != null) {
                bundle.putString("msg", msg);
            }
            String url = prefs.getString("tc-url", null);
            if (url != null) {
                bundle.putString("url", url);
            }

            mTCBundle = bundle;
        }
    }

    /**
     * Store a string, or remove the key when the value is null.
     * 
     * @param ed
     * @param key
     * @param value
     */
    final void saveString(SharedPreferences.Editor ed, String key, String value) {
        if (value == null) {
            ed.remove(key);
        } else {
            ed.putString(key, value);
        }
    }

    private void scheduleDailyAlarm() {
        if (UsageSummary.getDailyEnabled()) {
            mSessionReporter.resetUsageSummaryDaily();
            // 86400 seconds is one day; the weekly alarm uses 604800 (7 days) and the monthly one
            // 2419200 (28 days), not a calendar month.
            mUsageSummaryDailyUpdateAlarm.oneshotAlarm(86400L);
            Hotspot.hotspotLog("HotspotService", "scheduleDailyAlarm: Done");
        } else {
            Hotspot.hotspotLog("HotspotService", "scheduleDailyAlarm: Daily Usage notifications not enabled");
        }
    }
    @SuppressLint("CommitPrefEdits")
    private void scheduleEULANoticeAlarm() {
        Integer frequency = ResourceHelper.getInteger(mContext, "eula_notify_frequency");
        long now = System.currentTimeMillis();
        // The frequency is in seconds and defaults to 30 when the resource is missing; for example
        // a frequency of 60 gives now + 60000 ms. The time is persisted before the alarm is set so
        // it can be recovered after a restart.
        long next =  ((frequency ==null)? 30 : frequency.intValue()) * 1000 + now;
        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("next-eula-notification-time", next);
        editor.commit();
        setEULANoticeAlarm(next);
    }

    private void scheduleMonthlyAlarm() {
        if (UsageSummary.getMonthlyEnabled()) {
            mSessionReporter.resetUsageSummaryMonthly();
            mUsageSummaryMonthlyUpdateAlarm.oneshotAlarm(2419200L);
            Hotspot.hotspotLog("HotspotService", "scheduleMonthlyAlarm: Done");
        } else {
            Hotspot.hotspotLog("HotspotService", "scheduleMonthlyAlarm: Monthly Usage notifications not enabled");
        }
    }

    private void scheduleWeeklyAlarm() {
        if (UsageSummary.getWeeklyEnabled()) {
            mSessionReporter.resetUsageSummaryWeekly();
            mUsageSummaryWeeklyUpdateAlarm.oneshotAlarm(604800L);
            Hotspot.hotspotLog("HotspotService", "scheduleWeeklyAlarm: Done");
        } else {
            Hotspot.hotspotLog("HotspotService", "scheduleWeeklyAlarm: Weekly Usage notifications not enabled");
        }
    }

    /**
     * Synchronized so concurrent callers select the manager only once; a manager already set is
     * kept and reported as success.
     */
    synchronized private boolean selectWiFiManager() {
        if (mWm != null) {
            Hotspot.hotspotLog("HotspotService","wifi manager already set");
            return true;
        }
        
        mWm = HotspotRadioControl.selectWiFiManager(mContext);
        
        if (mWm == null) {
            Hotspot.hotspotLog("HotspotService","Could not get WiFi Manager via reflection - checking via android api");
            
            // Doesn't look good!!!
            Object result = getSystemService(Context.WIFI_SERVICE);
            if (result != null) {
                WifiManager realWM = (WifiManager) result;
                Hotspot.hotspotLog("HotspotService", 4, "wifi state is :" + realWM.getWifiState());
                // the real wifi manager is not used; reflection gets one more try
                Hotspot.hotspotLog("HotspotService", 4, "not using real wifi manager - will probably die horridly now - but will give refection one more chance");
                // The system WifiManager is only logged; mWm is still obtained through
                // HotspotRadioControl, which is given a second try here.
                mWm = HotspotRadioControl.selectWiFiManager(mContext);
            }
            else {
                Hotspot.hotspotLog("HotspotService","There really is no WiFi Manager");
            }
        }

        // Still NULL? That means we could not recover from NULL, which means something went badly wrong
        return (mWm != null);
    }

    /**
     * Formulate and send the aggregate report
     */
    final void sendAggregateReport() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
        
        // tell analytics reporter how long was the reporting delay in second
        long diff = 0;
        long aggregateReportUpdateInterval;

        // A stored time of 0 means no earlier report, so the delay is reported as 0; for example a
        // last report 90000 ms ago gives rdiff 90.
        if (prefs.getLong("last-aggregate-report", 0) > 0) {
            diff = (System.currentTimeMillis() - prefs.getLong("last-aggregate-report", 0))/1000;
        }

        mAnalyticsReporter.setValue("rdiff", diff);

        // now compute analytics reporter aggregate reports
        final int qosTestCount;
        final int mobileQosTestCount;
        int resultMessage = 0;

        // Headers are rebuilt and the report sent under the shared Hotspot lock so other users of
        // the alive-check headers do not see a half-built set.
        synchronized (Hotspot.syncObject()) {
            HotspotHttp.clearAliveCheckHeaders();
            if (mAliveCheckHeaders != null) {
                for (Map.Entry<String, String> e : mAliveCheckHeaders.entrySet()) {
                    HotspotHttp.addAliveCheckHeader(e.getKey(), e.getValue());
                }
            }

            // Mode 0 means off (CVN disabled or auto-connect off), 2 passive, 1 active.
            if (cvnDisabled() || !autoConnectEnabled()) {
                mAnalyticsReporter.setValue("mode", 0L);
            } else if (passiveMode()) {
                mAnalyticsReporter.setValue("mode", 2L);
            } else {
                mAnalyticsReporter.setValue("mode", 1L);
            }

            // update traffic stats
            mSessionReporter.updateAggregateTrafficStats(cvnDisabled());

            // update hotspot neighborhood
            HotspotHNDReport.updateHndAggregateReport(mContext);

            // last computed hotspot capacity
            if (mHotspotConnectionHistory != null) {
                mAnalyticsReporter.setValue("hscap", mHotspotConnectionHistory.currentCapacity());
                mAnalyticsReporter.setValue("hsscap", mHotspotConnectionHistory.currentCapacityWithSecurity());
            }

            qosTestCount = mHotspotQoE.getQosTestCount("wifi");
            mobileQosTestCount = mHotspotQoE.getQosTestCount("mobile");

            // add delta for qos test count
            mAnalyticsReporter.setValue("qosw", qosTestCount - prefs.getInt("last-qos-count-wifi", 0));
            mAnalyticsReporter.setValue("qosm", mobileQosTestCount - prefs.getInt("last-qos-count-mobile", 0));

            mAnalyticsReporter.setValue("android", Long.valueOf(Build.VERSION.SDK_INT));
            // The preference is scaled by 100 and truncated to a long, so 0.756 is reported as 75.
            mAnalyticsReporter.setValue("cpref", (long)(getIntelligentNetworkManager().connectivityPreference()*100.0));

            // Following fields are reported as zero when not present:
            mAnalyticsReporter.setToZeroIfNotPresent("rctua", "rctpwr", "rctcvg", "rctls3", "rctls4", "rctrmg" , "rctloc",
                    "rcdua", "rcdpwr", "rcdcvg", "rcdls3", "rcdls4", "rcdrmg" , "rcdloc",
                    "rccua", "rccpwr", "rcccvg", "rcclsg", "rccrmg" , "rccloc",
            // network distribution stats
                    "ndnts", "ndntt", "ndnty", "ndntn", "ndntl",
                    "ndccnt");

            HotspotHttp.addAliveCheckHeader("X-DS-AGGREGATE", mAnalyticsReporter.getJSON());

            // send aggregate session report
            resultMessage = mHotspot
                    .hotspotAggregateReport(mContext, false);

        }

        // A negative result means the report failed
        if (resultMessage < 0) {
            HotspotHttp.clearAliveCheckHeaders();
            
            // aggregate report failed. Try again in reporting interval seconds.
            Hotspot.hotspotLog("HotspotService", "Aggregate report failed");
            aggregateReportUpdateInterval = getReportingInterval(true); // switch to shorter delay in case of failure
        } else {
            // remove headers that have already been sent
            mAnalyticsReporter.clear();
            HotspotHttp.clearAliveCheckHeaders();
            HotspotHNDReport.clearHndCounters(mContext);
            mSessionReporter.clearAggregateSessionStats();
            mAliveCheckHeaders = null;
            // With CVN disabled a new session period is started after each successful report.
            if (cvnDisabled()) {
                boolean hotspotSecurity = false;
                try {
                	hotspotSecurity = isCurrentConnectionSecure();
                } catch (SecurityUnknownException e) {
                	Hotspot.hotspotLog("HotspotService", "Failed to get security info");
                }
                mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000,
                        new SSID(mCurrentSsid, mCurrentBssid, hotspotSecurity), hotspotSecurity, true, isMobile4G(mContext));
            }

            // update last known qos count
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last-aggregate-report", System.currentTimeMillis());
            editor.putInt("last-qos-count-mobile", mobileQosTestCount);
            editor.putInt("last-qos-count-wifi", qosTestCount);
            editor.commit();

            aggregateReportUpdateInterval = getReportingInterval(false);
            setTestNetwork();
        }

        Hotspot.hotspotLog("HotspotService", "Schedule for delay " + aggregateReportUpdateInterval);

        // set passive mode timer for next report
        updatePassiveModeReportTime(aggregateReportUpdateInterval * 1000L + System.currentTimeMillis());
    }


}
