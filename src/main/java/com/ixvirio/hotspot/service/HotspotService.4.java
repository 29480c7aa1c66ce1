package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Log;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotNetworkBind;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotService extends Service {

    Hotspot  mHotspot = null;
    HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotScheduler mHotspotScheduler = null;

    static Context mContext = null;
    WiFiManager mWm = null;


    // used to lock around updating the profiles
    private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

    private String mCurrentSsid = null;
    private String mCurrentBssid = null;

    Thread mReportThread = null;

    int EWFN_CPID;

    HotspotPolicy mHotspotPolicy = null;

    final Object wifiNetworkLock;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Network getWifiNetworkByParsingAllNetworks(ConnectivityManager cm,
            int retryCount) {
        // Only one caller at a time scans the network list; wait() below releases this monitor
        // during the pause, and the recursive retry re-enters it, which Java allows because
        // monitors are reentrant.
        synchronized (wifiNetworkLock) {
            Network wiFiNetwork = null;
            try {
                HotspotNetworkBind.logAllNetworkCapabilities(this);
                for (Network net : cm.getAllNetworks()) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork :: net desc" + net.toString());
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(net);
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork :: net cap" + networkCapabilities.toString());

                    // A usable network is Wi-Fi, not Wi-Fi Direct, not a VPN and not restricted;
                    // anything else is logged and skipped.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P) &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) {
                        // the first matching WiFi network wins
                        if(wiFiNetwork == null) {
                            wiFiNetwork = net;
                            Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork ::  Wifi Network = " + net.toString());
                        } else {
                            Hotspot.hotspotLog("HotspotService", Log.INFO, "Found multiple WiFi networks, selected " + wiFiNetwork.toString() + " ignoring "+net.toString());
                        }
                    }
                }
            } catch (Exception e) {
                Hotspot.hotspotLogStackTrace("HotspotService", e);
                // Any failure throws away a partial pick so a half-scanned list never yields a
                // network; the caller gets null once the retries run out.
                wiFiNetwork = null;
                // Each retry lowers retryCount by one, so the scan runs at most retryCount + 1
                // times, e.g. 2 gives three tries about a second apart.
                if (retryCount > 0) {
                    try {
                        // A timed wait on the lock, not sleep(), so other threads can enter this
                        // method during the one-second pause.
                        wifiNetworkLock.wait(1000);
                    } catch(Exception e2) {
                        Hotspot.hotspotLog("HotspotService", Log.INFO, "parsing network interrupted");
                    }
                    wiFiNetwork = getWifiNetworkByParsingAllNetworks(cm, retryCount - 1);
                }
            }
            return wiFiNetwork;
        }
    }

    /**
     * handle a X-DS-AGGREGATE-REPORT
     *
     * Performs tests to decide whether a report is due
     */
    @SuppressLint("CommitPrefEdits")
    final boolean handleAggregateReport() {

        Hotspot.hotspotLog("HotspotService", "Attempting to handle a X-DS-AGGREGATE-REPORT");

        // Airplane mode alone does not block the report; it is skipped only when Wi-Fi is also
        // down.
        if (HotspotRadioControl.isAirplaneMode(mContext)
                && !CoreUtils.isWifiConnected(mContext, null)) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - in airplane mode with no wifi");
            return false;
        }

        if (mReportThread != null) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - report thread null");
            return false;
        }

        if (getGlobalTCState() != 1) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - global TCs not accepted");
            return false;
        }

        SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
        long current_time = System.currentTimeMillis();
        long next_aggr_report = sp.getLong("next-aggregate-report", 0);

        // A stored value of 0 means no report time was ever set; this call only sets the first
        // deadline and never reports.
        if (next_aggr_report == 0) {
            /*
             * this must be the first time the client has checked in since
             * bootstrapped prime the timer
             */

            long delta = getReportingInterval(getReportFailures() > 0) * 1000;
            next_aggr_report = current_time + delta;

            SharedPreferences.Editor spe = sp.edit();
            spe.putLong("next-aggregate-report", next_aggr_report);

            spe.commit();
            return false;
        }

        // A report is due only once the stored deadline has passed; the log shows the remaining
        // milliseconds.
        if (next_aggr_report > current_time) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - too soon elapsed time = "
                    +  (next_aggr_report - current_time));
            return false;
        }
        if (cvnDisabled()) {
            return true;
        }

        return true;
    }

    /**
     * To be called whenever autoConnectEnabled() may have changed states.
     *
     * This method is to be called after autoconnect has been changed by the user or during bootstrap.
     */
    private void handleAutoConnectChange(boolean aNextAutoConnectState, boolean aPreviousAutoConnectState) {
        try {
            if (aNextAutoConnectState) {
                // Work runs only on a real change of state; repeating the same state does nothing.
                if (!aPreviousAutoConnectState) {
                    /*
                     * cancel all scheduled items except the stats update
                     */
                    mHotspotScheduler.cancelAllScheduleItemExcluding(new String[] {
                        HotspotStatsUpdateTask.TYPE
                    });

                    // Runs after the scheduled items are cancelled and before the notifications
                    // are hidden.
                    trimPreferredList(-1, false);

                    /*
                     * hide notifications
                     */
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    HotspotNotificationManager.getInstance().hideTCNotification();
                    HotspotNotificationManager.getInstance().hidePostLoginNotification();
                }
            } else {
                /*
                 * if autoconnect not enabled, then check if being disabled
                 */
                if (aPreviousAutoConnectState) {
                    /*
                     * need to bootstrap scheduler tasks
                     */
                    bootStrapSchedulerTasks();

                    /*
                     * handle autoconnect changes (scheduling scans etc)
                     */
                    if (!autoConnectEnabled()) {
                        Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: curator is disabled, returning");
                        return;
                    }

                    if (mWm == null || !mWm.isWifiEnabled()) {
                        return;
                    }

                    if (!CoreUtils.isWifiConnected(mContext, null)) {
                        Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange scheduling scanning");
                        scheduleScanTask(true);

                        int statusOfflineResource = ResourceHelper.getId(mContext, "status_offline");
                        postServiceNotification(selectMessage("old_wifi_not_connected", "wifi_not_connected"),
                                statusOfflineResource, 0);

                        return;
                    }
                    /*
                     * client wifi is up, do a managed AP check and log if required
                     */
                    doHotspotLogin();

                    // "N/A" is shown when no current SSID is known. A managed network shows the
                    // CVN suffix instead of its name.
                    String currSsid = "N/A"; // unknown network
                    boolean managed = false; // unmanaged network
                    if (mCurrentSsid != null) {
                        currSsid = CoreUtils.unhexString(mCurrentSsid);
                    }
                    int statusResource = ResourceHelper.getId(mContext, "status_offline");

                    String postMsg = ResourceHelper.getString(mContext, "wifi_logged_in");
                    ScanList scanList = getScanList();
                    SSID ssid = new SSID(mCurrentSsid, mCurrentBssid);
                    final ScanEntry item = scanList.entry(ssid);
                    // A network missing from the scan list counts as unmanaged.
                    managed = (item != null ? item.isManaged() : false);
                    if (managed) {
                        String suffix = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
                        currSsid = suffix;
                    }
                    String msg = String.format(postMsg, currSsid);
                    postServiceNotification(msg, statusResource, 2);

                    Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: Scheduling periodic login");
                    schedulePeriodicLogin();
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    final void handleConnectionHistoryConnectionStateChange(NetworkInfo aNetworkInfo) {

        boolean doit = true;
        // A null NetworkInfo is treated as a Wi-Fi event, so the current connection info is
        // checked anyway.
        if (aNetworkInfo != null) {
            doit = (aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                && aNetworkInfo.isConnectedOrConnecting();

        }

        /*
         * If doit is false then bail, could be any other network than wifi.
         */

        if (doit && (mWm != null) && mWm.isWifiEnabled()) {
            // Completion is required here, so only a fully associated supplicant updates the
            // history.
            handleConnectionHistoryConnectionStateChange(mWm.getConnectionInfo(), true);
        }

    }
    private void handleConnectionHistoryConnectionStateChange(WifiInfo                    aWifiInfo,
                                                              boolean                     aRequireCompleted) {
        if (!autoConnectEnabled()) {
            Hotspot.hotspotLog("HotspotService",  "handleConnectionHistoryConnectionStateChange: curator is disabled, returning");
            return;
        }

        if ((mHotspotConnectionHistory == null) || mHotspotConnectionHistory.isDisabled()) {
            Hotspot.hotspotLog("HotspotService",  "handleConnectionHistoryConnectionStateChange: connection history is disabled");
            return;
        }

        if (!autoConnectEnabled() || passiveMode()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: client is not autoconnecting or is in passive mode, not modifying connection history");
            return;
        }

        boolean isCompleted = false;
        if (aWifiInfo == null) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: null WifiInfo");
            return;
        }

        /*
         * Only process the connection history change if aRequireCompleted is set
         * and the supplicant state is COMPLETED.
         */
        if (aRequireCompleted) {
            isCompleted = (aWifiInfo.getSupplicantState() ==
                           SupplicantState.COMPLETED);
        }

        if (!isCompleted) {
            return;
        }

        final SSID currentSsid = new SSID(aWifiInfo);
        // History entries are keyed by BSSID and SSID, so both must be present.
        if ((currentSsid.getBssid() == null) || (currentSsid.toString() == null)) {
            return;
        }

        final Date        currentDate = new Date();
        Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: processing connection event @ " + currentDate + " for BSSID = " + currentSsid.getBssid() + " and SSID = " + currentSsid.toString());

        HotspotConnectionHistory.HotspotLocation historyEntry =
            mHotspotConnectionHistory.fetchHistoryEntry(currentSsid.getBssid(),
                                                        currentSsid.toString());

        boolean        needsSecurityCapabilityUpdate = false;
        String         securityCapability = "";

        // A new entry gets its security capability when it is created. An existing entry with a
        // blank one is filled in after the count bump below.
        if ((historyEntry == null) || historyEntry.isEmpty()) {
            /*
             * This hotspot is not in connection history,
             * add it.
             */
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: adding new entry for BSSID = " + currentSsid.getBssid() + " SSID = " + currentSsid.toString());

            historyEntry = mHotspotConnectionHistory.addHistoryEntry(currentSsid.getBssid(), currentSsid.toString(),
                                                                     mHotspotConnectionHistory.getSecurityCapability(currentSsid.getBssid(),
                                                                                                                     currentSsid.toString()),
                                                                     currentDate.getTime());
        }
        else {
            if ((historyEntry.mSecurity == null) || historyEntry.mSecurity.trim().equals("")) {
                securityCapability =
                    mHotspotConnectionHistory.getSecurityCapability(historyEntry.mBssid, historyEntry.mSsid);
                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: security capability =  " + securityCapability);
                needsSecurityCapabilityUpdate = true;
            }
        }

        if ((historyEntry == null) || historyEntry.isEmpty()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: failed to find/create entry for BSSID = " + currentSsid.getBssid());
            return;
        }

        mHotspotConnectionHistory.setCurrentBssid(currentSsid.getBssid());
        // The bump returns the entry, and the security update is applied to that returned object
        // so the count is kept.
        historyEntry = mHotspotConnectionHistory.bumpHistoryEntryConnectionCount(currentSsid.getBssid(), currentSsid.toString());
        /*
         * Purge entries that exceeded their lifetime
         */
        mHotspotConnectionHistory.purgeExceededLifetime();
        if (needsSecurityCapabilityUpdate) {
            historyEntry.mSecurity = securityCapability;
            mHotspotConnectionHistory.updateHistoryEntry(historyEntry);
        }

        final Location fix = historyEntry.getLocation();

        /*
         * Nothing to do if the stored location is accurate and fresh
         */
        if ((fix != null) &&
            mHotspotConnectionHistory.locationIsAccurate(fix) &&
            (mHotspotConnectionHistory.locationIsStale(fix) == false)) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: nothing to do for: " + mHotspotConnectionHistory.getCurrentBssid());
            return;
        }

        if (fix != null) {
            Hotspot.hotspotLog("HotspotService",
                               "handleConnectionHistoryConnectionStateChange: connection history location invalid: "
                               + " provider = " + fix.getProvider()
                               + ", time = " + fix.getTime()
                               + " , accuracy = " + fix.getAccuracy()
                               + ", is accurate = " + (mHotspotConnectionHistory.locationIsAccurate(fix) ? "true" : "false")
                               + ", is stale = " + (mHotspotConnectionHistory.locationIsStale(fix) ? "true" : "false"));
        }
        else {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: null connection history location");
        }

        // Only one location update runs at a time, whether it is scheduled or already in progress.
        boolean aLocationTaskExists = mHotspotScheduler.scheduleItemExists(HotspotConnectionHistory.LocationTask.TYPE);

        if (aLocationTaskExists || mHotspotConnectionHistory.locationUpdateInProgress()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: already processing location update, skipping requesting location update for hotspot");
            return;
        }

        // A stale fix refreshes the entry before the new location is requested.
        if ((fix != null) && mHotspotConnectionHistory.locationIsStale(fix)) {
            mHotspotConnectionHistory.touchHistoryEntry(historyEntry.mBssid, historyEntry.mSsid, true);
        }
        /*
         * Call out the the connection history class and request an update to the current location.
         */
        Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: schedule location update for: " + mHotspotConnectionHistory.getCurrentBssid());
        // The task targets the BSSID set as current above.
        final HotspotConnectionHistory.LocationTask task = new HotspotConnectionHistory.LocationTask(mHotspotConnectionHistory.getCurrentBssid(), this);
        task.executeWithThread();
    }


    /**
     * Handle a change in the EWFN credential id (CPID): the old credential is deleted,
     * the EWFN is configured for the new id and the old external database is removed.
     */
    @SuppressLint("CommitPrefEdits")
    final void handleCpidChange() {

        // The flag keeps profile updates from running at the same time. It is acquired before the
        // try so the finally block only clears a lock this call holds.
        if (!acquireProfileUpdateLock()) {
            Hotspot.hotspotLog("HotspotService", "handleCpidChange() failed to acquire lock");
            return;
        }

        try {
            SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
            // -1 is the default when no CPID was ever stored, meaning no EWFN is set up.
            int configured_cpid = sp.getInt("cpid", -1);

            // no EWFN configured
            if (configured_cpid == -1) {
                return;
            }

            // Order matters: the old credential is deleted first, the new CPID enabled next, and
            // the stored CPID changes only if both succeed. If either fails, the old value stays
            // and a later call will try again.
            boolean deleted = mHotspot.hotspotCredentialDelete(configured_cpid);
            if (deleted) {
                boolean enabled = mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false);
                if (enabled) {
                    Hotspot.hotspotLog("HotspotService", "handleCpidChange() EWFN CPID changed "
                            + configured_cpid + " -> " + EWFN_CPID);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putInt("cpid", EWFN_CPID);
                    spe.commit();
                    // The external database is removed only after the new CPID is stored.
                    HotspotDB.deleteExternalDb(mContext, true);
                    Hotspot.hotspotLog("HotspotService", "handleCpidChange() Removed old external DB");
                    return;
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", e.toString());
        } finally {
            // Runs on every path inside the try, including the early return and exceptions, so the
            // lock is always released.
            mProfileUpdateRunning.set(false);
        }
    }

    /**
     * handle the deletion of ssids managed by a particular credential
     *
     * @param cpid the credential id being deleted
     */
    private void handleCredentialDelete(int cpid) {
        HotspotDB db = openHotspotDB(false, true);
        if (db == null) {
            return;
        }

        try {
            // The profiles are read before they are deleted so their SSIDs and keys are still
            // known for removing the matching networks.
            ArrayList<HotspotProfile> l = db.getProfilesForCpid(cpid);
            // An empty or null list means the credential manages nothing, so nothing is deleted.
            if (l == null || l.size() < 1) {
                return;
            }

            db.deleteProfile(null, cpid);

            Iterator<HotspotProfile> it = l.iterator();
            while (it.hasNext()) {
                HotspotProfile p = it.next();
                SSID s = new SSID(p.ssid);

                // A profile counts as secure if it holds either a PSK or a WEP key.
                boolean secure = (p.psk != null || p.wepkey != null);
                removeNetwork(s, secure);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in handleCredentialDelete: " + e.toString());
        } finally {
            // The database is closed on every path, including the early return for an empty list.
            db.dbClose();
        }
    }

    private void handleDefaultStartupValues() {
        Hotspot.hotspotLog("HotspotService", "Pager mode passive=" + mHotspotPolicy.getValueInteger("passive")
                + " disabled=" + cvnDisabled());

        updateUI();

    }

}
