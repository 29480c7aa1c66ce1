package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;

/**
 * Scheduler task that runs on its own thread and, while Wi-Fi is off, is rescheduled from the
 * connection-history interval policy.
 */
public class HotspotConnectionHistory$WifiEnablerTask extends HotspotScheduler$HotspotSchedulableTask {
    public static final String ACCUMULATED_TIME = "hotspot-connectionhistory-wifi-enabler-task-acc-time";

    public static final String IMMEDIATE_SCHEDULE = "immediate";
    public static final String TYPE = HotspotConnectionHistory$WifiEnablerTask.class.getName();
    private static final String TAG = "WifiEnablerTask";
    private static final float LOCATION_UPDATE_MIN_DISTANCE = 0;
    private static final long LOCATION_UPDATE_MIN_TIME = 2000; // ms location
                                                               // update
                                                               // interval
    
    private static final int INITIAL_TIME = 10 * 1000; // 10 s
    private static final int GPS_LOCATION_TIME_OUT = 60 * 1000; // 60 s
    private static final int NETWORK_LOCATION_TIME_OUT = 10 * 1000; // 10 s

    /**
     * Stored in the scheduler item as IMMEDIATE_SCHEDULE so a task rebuilt from a persisted item
     * keeps the same setting.
     */
    private boolean mScheduleImmediately = false;     
    Object mThreadWaitObj = null;
    boolean mLocationUpdateReceived = false;
    Location mLastLocation = null;
    LocationListener mLocListener = new WifiEnablerLocationListener(this);

    public HotspotConnectionHistory$WifiEnablerTask(HotspotScheduler$HotspotSchedulerItem schedulerItem,
            HotspotService hotspotService) {
        super(schedulerItem, hotspotService);
        // A null item leaves the flag false.
        if (schedulerItem != null) {
            mScheduleImmediately = schedulerItem.getParameterAsBoolean(IMMEDIATE_SCHEDULE);
        }
    }

    public HotspotConnectionHistory$WifiEnablerTask(HotspotService hotspotService) {
        super(hotspotService);
        mScheduleImmediately = false;
        // The item is built after mScheduleImmediately is set, because getNextScheduleTime reads
        // it.
        mSchedulerItem = new HotspotScheduler$HotspotSchedulerItem(getType(), getNextScheduleTime());
        mSchedulerItem.addParameter(IMMEDIATE_SCHEDULE, mScheduleImmediately);
    }

    public HotspotConnectionHistory$WifiEnablerTask(boolean scheduleImmediately, HotspotService hotspotService) {
        super(hotspotService);
        mScheduleImmediately = scheduleImmediately;
        mSchedulerItem = new HotspotScheduler$HotspotSchedulerItem(getType(), getNextScheduleTime());
        mSchedulerItem.addParameter(IMMEDIATE_SCHEDULE, mScheduleImmediately);
    }

    /**
     * Get the accumulated time for the enablers.
     * 
     * @return The accumulated time.
     */
    public static long getAccumulatedTime() {
        // Stays 0 when the service instance is not available yet.
        long accumulatedTime = 0;
        HotspotService hotspotService = HotspotService.getInstance();
        if (hotspotService != null) {
            SharedPreferences settings = hotspotService.getContext().getSharedPreferences(
                    "hotspotservice", 0);

            accumulatedTime = settings.getLong(ACCUMULATED_TIME, 0);
        }
        return accumulatedTime;
    }

    /**
     * Set the accumulated time for the enablers.
     */
    public static void setAccumulatedTime(long time) {
        HotspotService hotspotService = HotspotService.getInstance();
        if (hotspotService != null) {
            // Uses the same "hotspotservice" preferences file as getAccumulatedTime; both must
            // agree or stored values are lost.
            SharedPreferences.Editor prefEditor = hotspotService.getContext().getSharedPreferences(
                    "hotspotservice", 0).edit();

            prefEditor.putLong(ACCUMULATED_TIME, time);
            // commit writes synchronously, so a read straight after sees the new value.
            prefEditor.commit();
        }
    }
    
    @Override
    public void execute() {
        Date executionTime = new Date();

        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Running WifiEnabler scheduler task");
        
        // Work runs on a separate thread, as usesOwnThread reports; the outstanding-thread count
        // is raised before start so the thread can never decrement it first.
        Thread wifiEnablerThread = new WifiEnablerThread(this, executionTime);
        
        // Increment outstanding thread count
        mHotspotService.getOutstandingThreads().incrementAndGet();

        wifiEnablerThread.start();
    }

    @Override
    public long getNextScheduleTime() {
        long nextScheduleTime = INVALID_SCHEDULE_TIME;
        Context context = mHotspotService.getContext();
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();

        if (context == null) {
            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Null context");
            return INVALID_SCHEDULE_TIME;
        }

        if (policy == null) {
            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Null policy");
            return INVALID_SCHEDULE_TIME;
        }

        int delta;
        // Both branches read the same policy key, so the flag does not change the delay here.
        if (mScheduleImmediately) {
            delta = policy
                    .getValueInteger("connection-history-wifi-enable-task-schedule-interval") * 1000;
        } else {
            delta = policy.getValueInteger("connection-history-wifi-enable-task-schedule-interval") * 1000;
        }

        // Don't schedule without a valid delta
        if (delta < 0) {
            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Invalid schedule interval");
            return INVALID_SCHEDULE_TIME;
        }

        nextScheduleTime = getBaseScheduleTime() + delta;
        return nextScheduleTime;
    }

    @Override
    public HotspotScheduler$HotspotSchedulerItem getNextSchedulerItem() {
        HotspotScheduler$HotspotSchedulerItem thisItem = null;
        WiFiManager wifiManager = mHotspotService.getWiFiManager();
        HotspotConnectionHistory connectionHistory = mHotspotService.getHotspotConnectionHistory();

        /* Don't schedule this if airplane mode or wifi is enabled */
        if (HotspotRadioControl.isAirplaneMode(mHotspotService.getContext())) {
            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Airplane Mode is enabled, not scheduling");
        } else if (wifiManager.isWifiApEnabled()) {
            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Access Point Mode enabled, not scheduling");
        } else if (wifiManager.isWifiEnabled()) {
            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: WiFi is enabled, not scheduling");
        } else if (connectionHistory == null || connectionHistory.isDisabled()
                || connectionHistory.isEmpty()) {
            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: No connection history available, "
                    + "not scheduling");
        } else {
            thisItem = new HotspotScheduler$HotspotSchedulerItem(getType(), getNextScheduleTime());
            // Both branches store false here, because a rescheduled item is never immediate.
            if (mScheduleImmediately) {
                thisItem.addParameter(IMMEDIATE_SCHEDULE, false);
            } else {
                thisItem.addParameter(IMMEDIATE_SCHEDULE, mScheduleImmediately);
            }
        }

        return thisItem;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean usesOwnThread() {
        return true;
    }
}
