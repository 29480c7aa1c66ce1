/*
 * Runs a periodic quality-of-service check on the current Wi-Fi network, schedules the next run,
 * and keeps a running total of time spent in checks. execute marks the task as running in the
 * scheduler and asks the QoE component for traffic stats on the current SSID and BSSID, then for
 * its check. Its finally block adds the elapsed wall-clock time to a total kept in the
 * "hotspotservice" shared preferences and clears the running mark. getNextScheduleTime takes its
 * interval from policy: the keepalive period in long-period mode, otherwise the QoS test interval,
 * both given in seconds.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

public class HotspotPeriodicQOSTask extends HotspotSchedulableTask {

    private static final String TAG = "HotspotPeriodicQOSTask";
    public static final String TYPE = HotspotPeriodicQOSTask.class.getName();
    /**
     * Shared-preferences key for the total milliseconds spent in execute across runs.
     */
    public static final String ACCUMULATED_TIME = "hotspot-periodicqos-task-acc-time";

    static final long QOS_MIN_INTERVAL_DELTA = 1000;
    static final long QOS_MIN_INTERVAL_GRANULARITY = 60 * 1000;
    /**
     * Compared against the policy value "periodic-qos-mode"; getNextScheduleTime tests only
     * QOS_MODE_LONG_PERIOD, so any other mode uses "qos-test-interval".
     */
    static final int QOS_MODE_CVN_ONLY = 0;
    static final int QOS_MODE_LONG_PERIOD = 1;
    static final int QOS_MODE_SHORT_PERIOD = 2;
    
    public HotspotPeriodicQOSTask(HotspotSchedulerItem item, HotspotService service) {
        super(item, service);
    }

    public HotspotPeriodicQOSTask(HotspotService service) {
        super(service);
        // getNextScheduleTime reads context and policy from the service, so the item gets
        // INVALID_SCHEDULE_TIME if either is not yet available.
        mSchedulerItem = new HotspotSchedulerItem(this.getType(), this.getNextScheduleTime());
    }

    @Override
    public void execute() {
        Date startTime = new Date();
        Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
        HotspotScheduler hScheduler = mHotspotService.getHotspotScheduler();
        // Matched by removeRunningTask in finally, so the mark is cleared on early returns and on
        // exceptions too.
        hScheduler.addRunningTask(TYPE);
        try{
            Hotspot.hotspotLog(TAG,"Qos Test");

            Context context = mHotspotService.getContext();
            HotspotPolicy policy = mHotspotService.getHotspotPolicy();
            mHotspotService.getHotspotRadioControl();
            mHotspotService.getHotspotSessionReporter();
            HotspotQoE qoe = mHotspotService.getHotspotQoE();

            // These early returns still pass through finally, so the time spent is still added to
            // the total.
            if (context == null) {
                Hotspot.hotspotLog(TAG, "null context");
                return;
            }

            if (policy == null) {
                Hotspot.hotspotLog(TAG, "null policy");
                return;
            }

            String ssid = mHotspotService.getCurrentSsid();
            String bssid = mHotspotService.getCurrentBssid();
            // Traffic stats are computed before the check, for the same SSID and BSSID pair read
            // just above.
            qoe.calcQoSTrafficStats(ssid, bssid);

            qoe.doQoSCheck(ssid, bssid);
        }
        catch (Throwable e){
            Hotspot.hotspotLog(TAG, "Throwable in QoS test thread: " + e.toString());
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        finally {
            Date endTime = new Date();
            long accTime = getAccumulatedTime();
            // Read-modify-write of the stored total: with 7000 ms stored, a run from 10:00:00.000
            // to 10:00:02.500 stores 9500.
            setAccumulatedTime(accTime+endTime.getTime()-startTime.getTime());
            mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
        }
    }
    
    @Override
    public long getNextScheduleTime() {
        long time = INVALID_SCHEDULE_TIME;

        Context context = mHotspotService.getContext();
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();

        if (context == null) {
            Hotspot.hotspotLog(TAG, "null context");
            return time;
        }

        if (policy == null) {
            Hotspot.hotspotLog(TAG, "null policy");
            return time;
        }

        int delay;
        int qosMode = policy.getValueInteger("periodic-qos-mode");
        if (qosMode == QOS_MODE_LONG_PERIOD)   
            delay = policy.getValueInteger("keepalive-period")*1000;         
        else
            delay = policy.getValueInteger("qos-test-interval")*1000;

        // A zero or negative interval disables scheduling by returning INVALID_SCHEDULE_TIME.
        if (delay <= 0)
        {
            Hotspot.hotspotLog(TAG,"invalid interval");
            return time;
        }
        time = getBaseScheduleTime()+delay;
        Hotspot.hotspotLog(TAG, "next scheduled time: "+time);
        return time;
    }
    
    @Override
    public HotspotSchedulerItem getNextSchedulerItem(){
        return new HotspotSchedulerItem(this.getType(), this.getNextScheduleTime());
    }

    @Override
    public String getType() {
        return TYPE;
    }
    
    @Override
    public int priority() {
        return HIGH_PRIORITY;
    }
    
    /**
     * Returns 0 when no service instance exists or nothing has been stored under ACCUMULATED_TIME
     * yet.
     */
    public static long getAccumulatedTime() {
        long time = 0;
        
        HotspotService hotspotService = HotspotService.getInstance();
        if (hotspotService != null) {
            Context context = hotspotService.getContext();
            SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            time = sp.getLong(ACCUMULATED_TIME, 0);
        }
        
        return time;
    }

    public static void setAccumulatedTime(long time){
        HotspotService hotspotService = HotspotService.getInstance();
        if (hotspotService != null) {
            Context context = hotspotService.getContext();
            SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(ACCUMULATED_TIME,time);
            // commit writes synchronously, so the next getAccumulatedTime sees the new total.
            editor.commit();
        }
    }


}
