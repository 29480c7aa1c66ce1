package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import com.ixvirio.hotspot.core.Hotspot;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
    static Context mContext  = null;
    public static String appLogFileName = "";
    /* Hotspot instance. hide implementation */
    Hotspot mHotspot = null; 
    /* Hotspot scheduler */
    private HotspotScheduler mHotspotScheduler = null; 
    /* Hotspot login */
    private boolean mDoHotspotLogin = false;
    /* Scan results available */
    private boolean mScanResultsAvail = false;
    /* Initial QoS test */
    private boolean mInitialQoSTest = false;
    
    /* WiFi Manager helper */
    WiFiManager mWm = null;
    /* Location stuff */
    Location mLastFix = null;
    /* Hotspot QoE */
    private HotspotQoE mHotspotQoE = null;    
    /* Blockable threads */
    AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    /* Location BSSID (if any) */
    private String mLocationBssid = null;
    /* tracking for trusted connection */
    private String mTCSsid = null;                  // trusted connection ssid
    private String mTCBssid = null;                 // trusted connection bssid
    private Bundle mTCBundle = null;                // optional message
    private int    mTCScanStrikes = 0;              // scan fail counter
    /* HotspotPolicy */
    HotspotPolicy mHotspotPolicy = null;

    /**
     * Store a new location fix and schedule location work on a worker thread.
     * If the current fix is less than 10 meters away from the last fix, the
     * work is skipped and the wait object is signaled instead.
     */
    public void setFix(final Location fix) {
        Hotspot.hotspotLog("HotspotService", "set fix " + fix);
        // A null fix throws here; the first fix is always accepted, and later ones only when they
        // moved at least 10 meters from the stored one.
        if ((mLastFix == null) || (fix.distanceTo(mLastFix) >= 10.0F)) {
            // The stored fix is replaced only when work is scheduled, so many small moves never
            // add up past the 10 meter threshold.
            mLastFix = fix;
            /* schedule work */
            Thread workThread = new Thread() {
                    public void run() {
                        /* schedule work */
                        mHotspotScheduler.addScheduleItem(new HotspotLatLongTask(fix), 
                                                          mHotspotScheduler.getScheduleItemSlot(HotspotLatLongTask.TYPE));
                        mHotspotScheduler.addScheduleItem(new HotspotHarvestTask(), 
                                                          mHotspotScheduler.getScheduleItemSlot(HotspotHarvestTask.TYPE));
                        mHotspotScheduler.kickScheduler();
                        // Decremented only after kickScheduler returns; if any call above throws,
                        // the counter stays raised.
                        mOutstandingThreads.decrementAndGet();
                    }
                };
            // Incremented before start so the count is already raised by the time the worker can
            // decrement it.
            mOutstandingThreads.incrementAndGet();
            workThread.start();
        } else {
            // With no work scheduled, waiters are released directly rather than by the worker.
            HotspotService.signalWaitObject();
        }
    }
    
    /**
     * Set hotspot login
     */
    public void setHotspotLogin(String hotspotUrl) {
        Hotspot.hotspotLog("HotspotService", String.format("setHotspotLogin @ %s : %s", 
                                                           (new Date()).toString(), hotspotUrl));
        if (!cvnDisabled() && autoConnectEnabled()) {
            // Login is flagged when passive mode is off, or when the "passive" policy value is
            // anything but 2; every other path falls through to hiding the notification.
            if (!passiveMode() ||
                (mHotspotPolicy.getValueInteger("passive") != 2)) {
                // Returning here leaves any notification shown.
                mDoHotspotLogin = true;
                return;
            }
        }
        /* make sure notification is down */
        HotspotNotificationManager.getInstance().hideNotification(true);
    }
    
    /**
     * This method sets the accumulated time that the service 
     * has been waiting.
     *
     */
    public void setHotspotServiceAccumulatedWaitTime(long accTime) {
        // commit writes synchronously and blocks the caller until the write is done.
        SharedPreferences hssp = mContext.getSharedPreferences("hotspotservice", 
                                                                   Context.MODE_PRIVATE);
        SharedPreferences.Editor hsspe = hssp.edit();
        hsspe.putLong("hotspot-service-accumulated-wait-time", accTime);
        hsspe.commit();
        return;
    }
    
    /**
     * This method sets the creation time for the hotspot service.
     *
     */
    public void setHotspotServiceCreationTime(long ctime) {
        SharedPreferences hssp = mContext.getSharedPreferences("hotspotservice", 
                                                                   Context.MODE_PRIVATE);
        SharedPreferences.Editor hsspe = hssp.edit();
        hsspe.putLong("hotspot-service-creation-time", ctime);
        hsspe.commit();
        return;
    }
    
    /**
     * set initial QoS test
     */
    public void setInitialQosTest(boolean greedy) {
        this.mInitialQoSTest = greedy;
    }
    
    /**
     * This method persists the last update time.
     *
     */
    @SuppressLint("CommitPrefEdits")
	public void setLastUpdateTime(long lastUpdateTime) {
        SharedPreferences hotspotPreferences = mContext.getSharedPreferences(
        		"hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor hotspotPreferencesEditor = hotspotPreferences.edit();
        hotspotPreferencesEditor.putLong("last-update-time", lastUpdateTime);
        hotspotPreferencesEditor.commit();
        return;    	
    }
    
    /**
     * set last version string
     */
    void setLastVersion(String version) {
        putShared("LAST_VERSION", version);
    }
    
    /**
     * Set the location BSSID
     */
    @SuppressLint("CommitPrefEdits")
	public void setLocationBssid(String bssid) {
        mLocationBssid = bssid;	    
        // save BSSID to preferences
        SharedPreferences locationBssidPreferences = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor locationBssidPreferencesEditor = locationBssidPreferences.edit();
        // Written through saveString, the same helper used for the trusted connection fields.
        saveString(locationBssidPreferencesEditor, "location-bssid", mLocationBssid);
        locationBssidPreferencesEditor.commit();
    }
    
    /**
     * set the log file name
     */
    public void setLogFileName(String n) {
    	Hotspot.hotspotSetLogFileName(this, n);
    	appLogFileName = n;
    	Hotspot.hotspotLog("HotspotService", "setLogFileName: " + n);
    }
    
    /**
     * set passive mode
     */
    @SuppressLint("CommitPrefEdits")
	public void setPassiveMode(boolean enable) {
        SharedPreferences hotspotPreferences = mContext.getSharedPreferences(
        		"hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor hotspotPreferencesEditor = hotspotPreferences.edit();
        hotspotPreferencesEditor.putBoolean("passive", enable);
        hotspotPreferencesEditor.commit();
        // The preference is committed before the core object is told, so the stored value is
        // already set when hotspotSetPassiveMode runs.
        mHotspot.hotspotSetPassiveMode(enable);
    }
    
    /**
     * set Scan Results Avail true
     */
    public void setScanResultsAvail() {
        this.mScanResultsAvail = true;
    }
    
    /**
     * set Scan Results Avail false
     */
    public void setScanResultsUnavail() {
        this.mScanResultsAvail = false;
    }
    
    /**
     * Set alarm
     */
    public void setSchedulerAlarm() {
        Hotspot.hotspotLog("HotspotService", "setSchedulerAlarm() called");
        // The policy value is in seconds with a default of 60, giving 60000 ms. The product is an
        // int, so very large values overflow before widening to long.
        long period = mHotspotPolicy.getValueInteger("scheduler-alarm-period", 60) * 1000;
        Hotspot.hotspotLog("HotspotService", "setSchedulerAlarm() period = " + period);
        // Only matches if the policy returns a value whose product with 1000 is exactly -1, which
        // an integer times 1000 never gives.
        if (period == -1) {
        	Hotspot.hotspotLog("HotspotService", "failed to obtain scheduler alarm period");
        	return;
        }
        long alarmTime = System.currentTimeMillis() + period;
        PendingIntent pi = getAlarmPendingIntent();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC does not wake the device, so the alarm is delivered when the device next wakes after
        // alarmTime.
        am.set(AlarmManager.RTC, alarmTime, pi);
        Hotspot.hotspotLog("HotspotService", 
                           String.format("setSchedulerAlarm() scheduled for @ %s",
                                         new Date(alarmTime)));
        return;
    }
    
    /**
     * Set trusted connection network
     */
    @SuppressLint("CommitPrefEdits")
	final void setTCNetwork(String ssid, String bssid,
                            Bundle optionalMessage, int scanStrikes) {
        /* set */
        mTCSsid = ssid;
        mTCBssid = bssid;
        mTCBundle = optionalMessage;
        mTCScanStrikes = scanStrikes;
        /* persist */
        SharedPreferences settings = mContext.getSharedPreferences(
    	        "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Fields are set in memory first and then written together in one commit, so the stored
        // copy matches the fields once commit returns.
        saveString(editor, "tc-ssid", mTCSsid);
	    saveString(editor, "tc-bssid", mTCBssid);
	    editor.putInt("tc-scan-strikes", mTCScanStrikes);
	    // A null bundle clears any stored message and URL so stale values from an earlier network
	    // are not left behind.
	    if (optionalMessage != null) {
	    	// Only the "msg" and "url" keys of the bundle are persisted; other entries live only
	    	// in mTCBundle.
	    	saveString(editor, "tc-msg", optionalMessage.getString("msg"));
	    	saveString(editor, "tc-url", optionalMessage.getString("url"));
	    } else {
	    	editor.remove("tc-msg");
	    	editor.remove("tc-url");
	    }
	    editor.commit();
    }
    
    /**
     * Force single QoS test.
     */
    public void singleQosTest() {
        // A repeated request also cancels the QoS test instead of being a no-op.
        if (singleQosTestRun()) {
        	Hotspot.hotspotLog("HotspotService", "Ignoring single QoS: already run");
        	cancelQosTest();
        } else {
        	Hotspot.hotspotLog("HotspotService", "Scheduling single QoS test");
        	mHotspotQoE.setPassive();
        	mHotspotQoE.resetQosFailures();
        	// Avoids queuing a second periodic QoS task when one is already scheduled.
        	if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) {
        		schedulePeriodicQosTest();
        	}
        	// Recorded after scheduling so singleQosTestRun reports true from now on, making this
        	// branch run once per stored preference.
        	setSingleQosRun(true);
        }
    }
    
    /**
     * Check to see if single Qos test is already done.
     * This is done so single QoS is run only once.
     */
    public boolean singleQosTestRun() {
        // Missing key reads as false, so a fresh install has not run the single test.
        return getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
        		.getBoolean("single-qos", false);
    }
    
    /**
     * Trim the preferred list
     */
    public void trimPreferredList(int maxEntries, boolean removeError) {
        // A null list skips trimming entirely.
        List<WifiConfiguration> entries = mWm.getConfiguredNetworks();
        if (entries != null) {
        	// maxEntries of -1 always trims; otherwise trimming only happens when the list is over
        	// the limit.
        	if ((maxEntries == -1) || (entries.size() > maxEntries)) {
        		Hotspot.hotspotLog("HotspotService", 
        				"trimPreferredList: " + entries.size() + " entries");
        		for (WifiConfiguration entry : entries) {
        			if ((entry != null) && (com.ixvirio.hotspot.core.SSID != null)) {
        				/*
        				 * remove unsecured network found in the profile DB
        				 * if it is not a preferred carrier.
        				 */
        				if (!isSecureConfiguration(entry) && 
        						isInProfileDb(HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID)) && 
        						!isCarrierPreferred(HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID))) {
        					/* 
        					 * status == Status.CURRENT: remove only if removeError
        					 * is set and passive mode is on or CVN is disabled.
        					 *
                             * any other status: remove.
        					 */
        					if (entry.status == WifiConfiguration.Status.CURRENT) {
        						if (removeError && (passiveMode() || cvnDisabled())) {
        							removeNetwork(entry);      						
        						}
        					} else {
        						// Networks not currently connected are removed without those
        						// checks.
        						removeNetwork(entry);
        					}
        				}
        			}
        		}
        	}
        }
    }
    
    /**
     * Mount and verify DB file
     */
    public void verifyProfileDb() {
    	Hotspot.hotspotLog("HotspotService", "verifyProfileDb()");
    	/* new HotspotDB */
    	HotspotDB profileDB = new HotspotDB(this);
    	/* use external? */
    	if (profileDB.usingExternal()) {
    		/* missing/corrupt? */
    		if (!HotspotDB.isExternalDbAvailable(mContext)) {
    			repairDb(profileDB);
    		}
    	}
    }
}
