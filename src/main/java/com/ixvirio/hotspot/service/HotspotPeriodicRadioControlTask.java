/*
 * Periodically decides whether the radio control component should run its check, based on the
 * device's Wi-Fi state and back-off windows. execute registers itself as running, then stops and
 * cancels its scheduler item in airplane mode, access-point mode or when Wi-Fi is already on.
 * Inside a user- or app-initiated Wi-Fi-disabled back-off it reschedules itself to the end of that
 * window. Otherwise it may clear the external-trigger scanning and connecting flags, runs the
 * radio control periodic check, and has radio control schedule the next one. getNextScheduleTime
 * derives the interval from the policy poll period in seconds.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

public class HotspotPeriodicRadioControlTask extends HotspotSchedulableTask {

    private static final String TAG = "HotspotPeriodicRadioControlTask";

    public static final String TYPE = HotspotPeriodicRadioControlTask.class.getName();
    
    public HotspotPeriodicRadioControlTask(HotspotSchedulerItem item, HotspotService service) {
        super(item, service);
    }

    public HotspotPeriodicRadioControlTask(HotspotService service) {
        super(service);
        // The initial item's time comes from getNextScheduleTime, which is INVALID_SCHEDULE_TIME
        // when context or policy is still null.
        mSchedulerItem = new HotspotSchedulerItem(this.getType(), this.getNextScheduleTime());
    }

    @Override
    public void execute() {
        Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
        HotspotScheduler hScheduler = mHotspotService.getHotspotScheduler();
        // Matched by removeRunningTask in finally, which runs on each of the return paths below.
        hScheduler.addRunningTask(TYPE);
        try{
            Context context = mHotspotService.getContext();
            HotspotPolicy policy = mHotspotService.getHotspotPolicy();
            HotspotRadioControl radioControl = mHotspotService.getHotspotRadioControl();
            WiFiManager wm = mHotspotService.getWiFiManager();

            if (context == null) {
                Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null context");
                return;
            }

            if (policy == null) {
                Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null policy");
                return;
            }
            
            // The checks run in order: airplane mode, access-point mode, Wi-Fi on, then the two
            // back-off windows; the first match ends the run.
            if (HotspotRadioControl.isAirplaneMode(context)) {
                mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
                Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Airplane Mode, returning");
                return;
            }
            
            // In each cancelling case the item is removed rather than rescheduled, so no periodic
            // run follows from this path.
            if (wm.isWifiApEnabled()) {
                HotspotScheduler hotspotScheduler = mHotspotService.getHotspotScheduler();
                hotspotScheduler.cancelScheduleItem(TYPE);
                Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Access Point Mode enabled, returning");
                return;
            }

            if (wm.isWifiEnabled()) {
                HotspotScheduler hotspotScheduler = mHotspotService.getHotspotScheduler();
                hotspotScheduler.cancelScheduleItem(TYPE);
                Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: WiFi already enabled, returning");
                return;
            }
            
            // The user back-off is checked before the application one, so it wins when both
            // windows are active.
            if (radioControl.isWithinWifiDisabledTimeoutPeriod()){
                long backOffTime = radioControl.getWifiDisabledTimeoutPeriod();
                Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Within user disabled wifi backoff period, backing off until: "+
                        new Date(backOffTime));
                HotspotScheduler hotspotScheduler = mHotspotService.getHotspotScheduler();
                // The back-off value is used as an absolute timestamp, the same value logged as a
                // Date above, and the task moves to it.
                hotspotScheduler.rescheduleItem(TYPE, backOffTime);
                return;
            }
            
            if (radioControl.isWithinWifiAppDisabledTimeoutPeriod()){
                long backOffTime = radioControl.getWifiAppDisabledTimeoutPeriod();
                Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Within application disabled wifi backoff period, backing off until: "+
                        new Date(backOffTime));
                HotspotScheduler hotspotScheduler = mHotspotService.getHotspotScheduler();
                hotspotScheduler.rescheduleItem(TYPE, backOffTime);
                return;
            }

            // enough external-trigger scans have run: stop waiting for a scan response
            if (HotspotRadioControl.getExternalTriggerNeedsScanningResponse() && 
                    radioControl.remainingExternalTriggerScans()+policy.getValueInteger("scan-list-hysteresis-valid-limit") <  radioControl.initialExternalTriggerScans()){
            
                // With 10 initial scans and a hysteresis limit of 3, the condition holds at 6
                // remaining (6 + 3 = 9 < 10) but not at 7 (10 is not less than 10).
                ScanList scans = new ScanList(mHotspotService);
                if (scans.getActive().size() == 0) {
                    Hotspot.hotspotLog(TAG, "X-Radio No AP found");
                    // An empty active scan list also clears the connecting flag; the scanning flag
                    // is cleared whether or not APs were found.
                    HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
                }
                HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
            }

            // The check runs before the next one is scheduled, and only after every earlier
            // condition has passed.
            radioControl.doPeriodicCheck();
              
            // The next run is set up here through radio control, since getNextSchedulerItem
            // returns null.
            radioControl.schedulePeriodicRadioControlCheck();
        }
        catch (Throwable e){
            Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + e.toString());
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        finally {
            mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
        }
    }
    
    @Override
    public long getNextScheduleTime() {
        long time = INVALID_SCHEDULE_TIME;

        Context context = mHotspotService.getContext();
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();

        if (context == null) {
            Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null context");
            return time;
        }

        if (policy == null) {
            Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null policy");
            return time;
        }

        // The poll period is in seconds: 60 gives a delay of 60000 ms.
        int delay = policy.getValueInteger("radio-control-policy-poll-period")*1000;         

        if (delay <= 0)
        {
            Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: invalid interval");
            return time;
        }
        time = getBaseScheduleTime()+delay;
        Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: next scheduled time: "+time);
        return time;
    }
    
    @Override
    public HotspotSchedulerItem getNextSchedulerItem(){
        return null;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
