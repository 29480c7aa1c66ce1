package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android service that owns the hotspot core objects; start requests are checked here and handed
 * to the message queue so the processing runs off the caller's thread.
 */
public class HotspotService extends Service {
    static Context mContext = null;
    Hotspot mHotspot = null;
    private HotspotScheduler mHotspotScheduler = null;
    private boolean mScanResultsAvail = false;
    WiFiManager mWm = null;

    private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
    IntelligentNetworkManager mIntelligentNetworkManager = null;
    
    private HotspotQoE mHotspotQoE = null;
    
    public boolean mEulaNoticeDisplayed = false;
    AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private String mLocationBssid = null;

    public boolean mDoingPeriodicAliveCheck = false;

    private boolean stopFlag = false;

    HotspotPolicy mHotspotPolicy = null;

    private static int mCurrentStatus = -1;
    private static MobileAnalyticsManager mAwsAnalytics;

    HotspotMQueue mMq = null;

    private HashMap<String, String> mAliveCheckHeaders = null;

    static boolean mIsScanning = true;

    SchedulerForScanList mScanListScheduler;

    SchedulerForPeriodicLogin mPeriodicLoginScheduler;

    /**
     * Each start is counted in mOutstandingThreads while it is checked and queued, and the finally
     * block gives the count back on every path, including the early returns and a thrown
     * exception.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        // The analytics session is resumed before the checks below, so it resumes even when the
        // request itself is then dropped.
        if (mAwsAnalytics != null) {
        	Hotspot.hotspotLog("HotspotService", "Resuming AWS Analytics");
			mAwsAnalytics.getSessionClient().resumeSession();
        }
        
        try {
            // mHotspot still null means initialization has not finished, so the request is
            // dropped.
            if (mHotspot == null) {
               Hotspot.hotspotLog("HotspotService", "onStart: service not initialized");
                return;
            }
            if (stopFlag) {
                Hotspot.hotspotLog("HotspotService", "onStart: stopFlag set");

                return;
            }
            if (intent == null) {
               Hotspot.hotspotLog("HotspotService", "onStart: null intent");
                return;
            }
            String pkg = intent.getPackage();
            // Only intents addressed to this app's own package are handled; an intent with no
            // package set is treated as foreign.
            if (pkg == null || !pkg.equals(getPackageName())) {
               Hotspot.hotspotLog("HotspotService", "onStart: foreign intent received");
                return;
            }
            String action = intent.getAction();
            // The EULA screen-state action, and an intent with no action, get through even when
            // the carrier is not allowed. Any other action is dropped, and every hotspot
            // notification is hidden first.
            if (action != null
                    && !action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
                if (!HotspotRadioControl.isCarrierAllowed(this)) {
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    HotspotNotificationManager.getInstance().hideTCNotification();
                    HotspotNotificationManager.getInstance().hidePostLoginNotification();
                    return;
                }
            }
            mOutstandingThreads.incrementAndGet();

            // what 0 marks a start request; arg1 carries startId and obj carries the intent for
            // the queue consumer.
            HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 0;
            mMq.enqueue(msg);
        } catch (Exception e) {
           Hotspot.hotspotLog("HotspotService", "onStart: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
            mOutstandingThreads.decrementAndGet();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returns false in both branches, so onRebind is never requested. The counter is
        // decremented only once the service is initialized.
        if (mHotspot == null) {
           Hotspot.hotspotLog("HotspotService", "onUnbind: no hotspot object");
            return (false);
        }

        mOutstandingThreads.decrementAndGet();
        return (false);
    }
    
    /**
     * Opening is synchronized so two callers never open the profile database at the same moment. A
     * read-only open, or one with ignoreExt set, uses dbOpen(0); any other open uses the plain
     * dbOpen(). Returns null when opening throws, so callers must check for it.
     */
    public synchronized HotspotDB openHotspotDB(boolean readOnly, boolean ignoreExt) {
        HotspotDB profileDb = new HotspotDB(mContext, readOnly);
        try {
            if (ignoreExt || readOnly)
                profileDb.dbOpen(0);
            else
                profileDb.dbOpen();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "openHotspotDB: " + e.toString());
            profileDb = null;
        }
        return profileDb;
    }
   
    public boolean passiveMode() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        // A policy value of -1 means no setting, and the resource default is used; if that
        // resource is missing too, the default is false. Any other value counts as true only when
        // it is positive. A value the user stored under "passive" overrides both.
        int qosMode = mHotspotPolicy.getValueInteger("passive");
        Boolean boolEntry = ResourceHelper.getBoolean(mContext, "passive_mode_default");
        boolean def = false;
        if (qosMode == -1) {
            def = boolEntry == null ? false : boolEntry;
        } else {
            def = qosMode > 0 ? true : false;
        }
        boolean mode = prefs.getBoolean("passive", def);
        return mode;
    }

    public void passiveQosTest() {
       Hotspot.hotspotLog("HotspotService", "switching to passive QoE");
        mHotspotQoE.setPassive();
        mHotspotQoE.resetQosFailures();
        // The periodic QoS task is added only when none is scheduled, so repeated calls never
        // queue it twice.
        if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE))
            schedulePeriodicQosTest();
        setSingleQosRun(false);
    }

    public void postServiceNotification(String message, int newStatus,
            int guiState) {
        HotspotNotificationManager.getInstance().postNotification(message, newStatus, guiState);
    }
    
    public void printCommaSeparatedLTEStats(){
    	//Print LTE stats
    	if (mIntelligentNetworkManager!=null){
    		if (HotspotRadioControl.isLTENetwork()){
    			// If the security check throws, the network stays counted as not secure and the
    			// stats are still logged.
    			if (mCurrentSsid!=null&& mCurrentSsid.length()!=0){
    				boolean secure = false;
    				try {
    					secure = isSecure(mCurrentSsid, mCurrentBssid);
    				} catch (SecurityUnknownException e) {
    					Hotspot.hotspotLog("HotspotService", 6, "Security exception for " + mCurrentSsid);
    				}
    				// Logged only off secure networks or during a periodic alive check
    				if (!secure || mDoingPeriodicAliveCheck) {
    					Hotspot.hotspotLog("LTE-Diagnostics",
    							"CQI," + LteStrengthMonitor.getLteCqi() +
    							",RSRP," + LteStrengthMonitor.getLteRsrp() +
    							",RSRQ," + LteStrengthMonitor.getLteRsrq() +
    							",RSSNR," + LteStrengthMonitor.getLteRssnr() +
    							",RSSI," + LteStrengthMonitor.getLteRssi() +
    							",calcRSRP," + (LteStrengthMonitor.getLteAsuLevel()-140) +
    							",calcCQI," + LteStrengthMonitor.getCalculatedLteCqi() +
    							",filtCQI," + LteStrengthMonitor.getFilteredLteCqi() +
    							",filtRSRQ," + LteStrengthMonitor.getFilteredLteRsrq());
    				}
    			}
    		}
    	}
    }

    public SharedPreferences.Editor putShared(final String name, final int value) {
        return putShared(name, value, null, true);
    }
    
    
    /**
     * Shared-preference writer. With commit true the value is written now and null is returned.
     * With commit false the pending editor is returned, whether passed in or freshly made, so more
     * writes can be batched onto it before one commit.
     */
    @SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor putShared(final String name, final int value,
            SharedPreferences.Editor editor, final boolean commit) {
        if (editor != null) {
            editor.putInt(name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        } else {
            editor = this.getSharedPreferences("hotspotservice",
                    Context.MODE_PRIVATE).edit();
            editor.putInt(name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        }
        return (editor);
    }

    public SharedPreferences.Editor putShared(final String name, final String value) {
        return putShared(name, value, null, true);
    }

    @SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor putShared(final String name, final String value,
            SharedPreferences.Editor editor, final boolean commit) {
        if (editor != null) {
            editor.putString(name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        } else {
            editor = this.getSharedPreferences("hotspotservice",
                    Context.MODE_PRIVATE).edit();
            editor.putString(name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        }
        return (editor);
    }

    public SharedPreferences.Editor putShared(final String name, final boolean value) {
        return putShared(name, value, null, true);
    }


    @SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor putShared(final String name, final boolean value,
            SharedPreferences.Editor editor, final boolean commit) {
        if (editor != null) {
            editor.putBoolean(name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        } else {
            editor = this.getSharedPreferences("hotspotservice",
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean(name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        }
        return (editor);
    }

    /**
     * The long variant has no batching form and always commits straight away.
     */
    @SuppressLint("CommitPrefEdits")
	public void putShared(final String name, final long value) {
        SharedPreferences.Editor editor = this.getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).edit();
        editor.putLong(name, value);
        editor.commit();
    }
    
    boolean reenableAbc() {
        boolean reenable = false;
        reenable = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).
                getBoolean("reenable-abc", reenable);
        return reenable;
    }
    
    public final void releaseProfileUpdateLock() {
        mProfileUpdateRunning.set(false);
    }

    public void removeCurrentNetwork() {
        WifiInfo wifiInfo = mWm.getConnectionInfo();
        if (wifiInfo != null) {
           Hotspot.hotspotLog("HotspotService",
                    "Removed network netId = " + wifiInfo.getNetworkId() + " ssid = "
                            + wifiInfo.getSSID());
            // Forgets the current network, reconnects, and drops the inserted scan-list entry,
            // since it may point at the network just removed.
            mWm.removeNetwork(wifiInfo.getNetworkId());
            reconnect();
            getScanList().clearInserted();
        }

    }

    public void removeNetwork(SSID ssid) {
        if (ssid != null) {
            Boolean secure = ssid.secure();
            if (secure != null) {
                removeNetwork(ssid, secure.booleanValue());
            } else {
               // A null security value is treated as open, so only open configurations with this
               // SSID are removed.
               Hotspot.hotspotLog("HotspotService", "Warning: removing network without security (assuming open)");
                removeNetwork(ssid, false);
            }
        }
    }

    public void removeNetwork(SSID ssid, boolean secure) {
        removeNetwork(ssid, secure, false);
    }
    
    /**
     * With wildcard set, every configuration whose hex SSID starts with the given string is
     * removed; without it, only an exact SSID match is. Either way the security type must match
     * too.
     */
    public void removeNetwork(SSID ssid, boolean secure, boolean wildcard) {
        String configuredNetworkSSID;
        if (ssid != null) {
            List<WifiConfiguration> configuredNetworks = mWm.getConfiguredNetworks();
            if (configuredNetworks == null) {
               Hotspot.hotspotLog("HotspotService", "removeNetwork: No configured nets!?");
                return;
            }
            WifiInfo wifiInfo = mWm.getConnectionInfo();
            SSID connectedSsid = null;
            String currentBssid = null;
            boolean currentConnected = false;
            // This records whether the removed network is the one in use, so the service
            // reconnects afterwards. If the security check throws, it is not counted as the
            // current network and no reconnect happens.
            if (CoreUtils.isWifiConnected(mContext, wifiInfo)) {
                connectedSsid = new SSID(wifiInfo);
                if (null == connectedSsid || connectedSsid.length() == 0) {
                    return;
                }
                currentBssid = wifiInfo.getBSSID();
                // The BSSID is stripped of colons before the security lookup.
                currentBssid = currentBssid.replaceAll(":", "");
                try {
                    if (ssid.equals(connectedSsid)
                            && secure == isSecure(connectedSsid, currentBssid)) {
                        currentConnected = true;
                        Hotspot.hotspotLog("HotspotService", "Disconnecting in removeNetwork");
                    }
                } catch (SecurityUnknownException e) {
                   Hotspot.hotspotLog("HotspotService", "SecurityUnknownException in removeNetwork");
                }
            }
            for (WifiConfiguration net : configuredNetworks) {
                if (net == null || com.ixvirio.hotspot.core.SSID == null) {
                    continue;
                }
                configuredNetworkSSID = HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID);

                if(wildcard){
                    if (configuredNetworkSSID.startsWith(ssid.getString()) && secure == 
                            isSecureConfiguration(net)) {
                        removeNetwork(net);
                        Hotspot.hotspotLog("HotspotService", "wildcard: removeNetwork(" + configuredNetworkSSID + ")");
                    }
                }
                else{
                    if (ssid.equals(configuredNetworkSSID) && secure == isSecureConfiguration(net)) {
                        removeNetwork(net);
                        Hotspot.hotspotLog("HotspotService", "removeNetwork(" + ssid.toString() + ")");
                    }
                }
                
                
            }
            // Clear the inserted scan-list entry if it is the network being removed.
            ScanList scanList = getScanList();
            SSID insertedSsid = scanList.insertedSsid();
            if (insertedSsid != null && insertedSsid.equals(ssid)) {
                scanList.clearInserted();
            }
            // The reconnect comes only after all matching configurations are gone, so it cannot
            // land back on a removed entry.
            if (currentConnected) {
               Hotspot.hotspotLog("HotspotService", String.format("removeNetwork: reconnecting"));
                reconnect();
            }
        }
    }

    public void repairDb(HotspotDB hdb) {
        if (hdb == null) {
            Hotspot.hotspotLog("HotspotService", "NULL database passed to repair; ignoring");
            return;
        }
        Hotspot.hotspotLog("HotspotService", "repairDb()");
        // Nothing is repaired when the initial database was corrupt, when a profile download is in
        // progress, or when the external database it uses cannot be reached.
        if (hdb.initialDbCorrupt() || HotspotDB.isDownloadingProfileDB()
                || (hdb.usingExternal() && !HotspotDB.isExternalDbAvailable(mContext))) {
            return;
        }
        // Repair runs under the profile-update flag so it cannot overlap an update. The finally
        // block clears the flag again, even when the rebuild throws.
        if (!acquireProfileUpdateLock()) {
            Hotspot.hotspotLog("HotspotService",
                    "Failed to acquire lock on profileDb - assume it is being updated0");
            return;

        }
        try {
           Hotspot.hotspotLog("HotspotService", "Profile database corrupt/missing, rebuilding");
            hdb.dbClose();
            // An external database is restored from backup and deleted only if that fails, then
            // reopened. An internal one is reopened through openHotspotDB(true).
            if (hdb.usingExternal()) {
                if (!HotspotDB.restoreBackup(mContext)) {
                    HotspotDB.deleteExternalDb(mContext);
                }
                hdb = openHotspotDB();             
            } else {
                hdb = openHotspotDB(true);
            }
            hdb.clearErrors();
            doDbUpdateCheck();
            getScanList().updateManagedFlags();
        } catch (Throwable e) {
           Hotspot.hotspotLog("HotspotService", "Throwable setting up initial db: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
            mProfileUpdateRunning.set(false);
        }
    }

    public void restoreLocationBssid() {
        mLocationBssid = mContext.getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).getString("location-bssid", null);
    }

    public void runSchedulerNow() {
        runSchedulerNow(false);
    }
    
    
    public void runSchedulerNow(boolean immediate) {
        // The scheduler never runs before the global terms are accepted, and a run already in
        // progress is not started again.
        if (!getGlobalTCAccepted()) {
            return;
        }
        if (!mHotspotScheduler.isRunning()) {
           Hotspot.hotspotLog("HotspotService", "Running the scheduler now");
            mHotspotScheduler.setPreviousSchedulerRunTime();
            mHotspotScheduler.setNextSchedulerRunTime();
            // When immediate is set, the scan-list task is rescheduled to the current time before
            // the queue is checked, so it runs in this same pass.
            if (immediate){
                HotspotScanListTask hsl = new HotspotScanListTask(this);
                long nextTime = System.currentTimeMillis();
                HotspotScheduler.HotspotSchedulerItem si = hsl.getSchedulerItem();
                mHotspotScheduler.rescheduleItem(si, nextTime);
            }
            mHotspotScheduler.evaluateTaskQueue();
            setSchedulerAlarm();
        }
    }
    
    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor saveString(final String name, final String value,
            SharedPreferences.Editor editor, final boolean commit) {
        if (editor != null) {
            saveString(editor, name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        } else {
            editor = this.getSharedPreferences("hotspotservice",
                    Context.MODE_PRIVATE).edit();
            saveString(editor, name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        }
        return (editor);
    }

    public boolean scanResultsAvail() {
        return mScanResultsAvail;
    }

    public void schedulePeriodicLogin() {
        Hotspot.hotspotLog("HotspotService", "called schedulePeriodicLogin");
        try {
            HotspotPeriodicLoginTask loginTask = new HotspotPeriodicLoginTask(this);
            long nextTime = loginTask.getNextScheduleTime();
            // INVALID_SCHEDULE_TIME means the task should not run, so nothing is scheduled.
            if (nextTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                HotspotScheduler.HotspotSchedulerItem si = loginTask.getSchedulerItem();
                mHotspotScheduler.rescheduleItem(si, nextTime);
            } else {
               Hotspot.hotspotLog("HotspotService", "invalidate schedule time for HotspotPeriodicLoginTask");
            }
        } catch (Exception e) {
           Hotspot.hotspotLog("HotspotService",
                    "Exception checking network status in schedulePeriodicLoginTask: "
                            + e.toString());
        }

    }

    public void schedulePeriodicQosTest() {
        schedulePeriodicQosTest(mCurrentSsid, mCurrentBssid);
    }

    public void schedulePeriodicQosTest(String ssid, String bssid) {
        try {
            int mode = mHotspotPolicy.getValueInteger("periodic-qos-mode");
            int interval = mHotspotPolicy.getValueInteger("qos-test-interval");
            // The periodic-login scheduler is stopped while the QoS test is scheduled. The mode
            // and interval are read here only for the log line.
            mPeriodicLoginScheduler.stop();
            HotspotPeriodicQOSTask qosTask = new HotspotPeriodicQOSTask(this);
            long nextTime = qosTask.getNextScheduleTime();
            if (nextTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                mHotspotScheduler.rescheduleItem(HotspotPeriodicQOSTask.TYPE, nextTime);
                Hotspot.hotspotLog("HotspotService", String.format("QoS Mode: %d; Interval: %d", mode, interval));
            } else {
                Hotspot.hotspotLog("HotspotService", "invalid schedule time for HotspotPeriodicQOSTask");
            }
        } catch (Exception e) {
           Hotspot.hotspotLog("HotspotService",
                    "Exception checking network status in schedulePeriodicQosTest: "
                            + e.toString());
        }

    }


    // Update the schedule of scanlist-tasks
    public void scheduleScanTask(boolean startTask) {
        // The old schedule is stopped before a new one is made, so scan-list schedules never stack
        // up.
        mScanListScheduler.stop();

        try {
            // If eval mode is on, scanning is reported as active before the task starts.
            if (isEvalModeEnabled()) {
                mIsScanning = true;
                EvalModeManager.reportScanning(mContext, true);
            }
        } catch (Exception e) { 
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
        
        HotspotScanListTask scanListTask = new HotspotScanListTask(this);
        if (startTask) {
           Hotspot.hotspotLog("HotspotService", "scheduleScanTask: running task now");
            scanListTask.executeWithThread();
        }
        long nextTime = scanListTask.getNextScheduleTime();
        if (nextTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
            // A time already in the past is still scheduled, so the task runs at once; the time is
            // only logged as a warning.
            if (nextTime <= System.currentTimeMillis()) {
               Hotspot.hotspotLog("HotspotService",
                        "WARNING..... we are scheduling the scanlist task in the past: "
                                + new Date(nextTime));
            }
            HotspotScheduler.HotspotSchedulerItem si = scanListTask.getSchedulerItem();
            mHotspotScheduler.rescheduleItem(si, nextTime);
           Hotspot.hotspotLog("HotspotService", "scheduling scan processing for " + new Date(nextTime));
        }
        else{
           Hotspot.hotspotLog("HotspotService", "invalid schedule time for scan processing task");
        }
    }

    protected String selectMessage(int idBefore, int idAfter) {
        // SDK 9 and below get the older message variant; later SDKs get the newer one.
        return getString(Build.VERSION.SDK_INT <= 9 ? idBefore : idAfter);
    }

    protected String selectMessage(String nameBefore, String nameAfter) {
        return ResourceHelper.getString(mContext, Build.VERSION.SDK_INT <= 9 ? nameBefore
                : nameAfter);
    }
    
    public boolean serviceCredentialAdd(int id, String username, String password) {
        return mHotspot.hotspotCredentialAdd(id, username, password);
    }

    public boolean serviceCredentialDelete(int id) {
        boolean rc = mHotspot.hotspotCredentialDelete(id);
        // Local cleanup runs whatever the delete result was, and the result is returned
        // afterwards.
        handleCredentialDelete(id);
        return rc;
    }

    public List<Map<String, Object>> serviceCredentialList() {
        return (new DSServerRequest(mContext, mHotspot)).credentialList();
    }
    
    public void setAliveCheckHeaders(HashMap<String, String> headers) {
        mAliveCheckHeaders = headers;
    }

    public void setAutoConnectEnabled(boolean enabled) {
        boolean oldSetting = false;
        // The old value is read before the write, so the change handler gets both the old and the
        // new setting.
        oldSetting = autoConnectEnabled();
        SharedPreferences prefs =
                getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto-connect", enabled);
        editor.commit();
        handleAutoConnectChange(oldSetting, enabled);
    }

    
    @SuppressLint("CommitPrefEdits")
	public void setCurrentStatus(int status) {
        // The static field and the stored "current-status" preference are updated together, so the
        // value survives a restart of the service.
        mCurrentStatus = status;
        SharedPreferences.Editor editor = mContext
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        editor.putInt("current-status", mCurrentStatus);
        editor.commit();
    }

    public final void setEulaNoticeDisplayed(boolean flag) {
        mEulaNoticeDisplayed = flag;
    }

    @SuppressLint("CommitPrefEdits")
	public void setFirstScanProcessed(boolean firstspl) {
        SharedPreferences.Editor editor = getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("first-scan-processed", firstspl);
        editor.commit();
    }

}
