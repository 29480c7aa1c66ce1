/*
 * Scheduled task that counts this process's open file descriptors and, when the count reaches a
 * policy threshold, logs a dump of them grouped by reference count. execute() marks itself running
 * in the HotspotScheduler and does the count. Then, in a finally block, it adds its elapsed time
 * to a total kept in shared preferences and unmarks itself. getNextScheduleTime() places the next
 * run one policy interval after the base schedule time, and getNextSchedulerItem() pairs that time
 * with this task's type.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;

public class ServiceHealthCheckTask extends HotspotScheduler.HotspotSchedulableTask {
	public static final String TYPE = ServiceHealthCheckTask.class.getName();
    private static final String TAG = "ServiceHealthCheckTask";

    public static final String ACCUMULATED_TIME = "service-healthcheck-task-acc-time";
    
    /**
     * Used when a scheduler item already exists; the service-only constructor below builds a new
     * item timed by getNextScheduleTime().
     */
    public ServiceHealthCheckTask( HotspotScheduler.HotspotSchedulerItem item, HotspotService service ){
        super( item, service );
    }
    
    public ServiceHealthCheckTask( HotspotService service ){
        super( service );
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem( getType(), getNextScheduleTime() );
    }
    
    /**
     * Get accumulated service health check execution time in msec.
     * 
     * @return accumulated time.
     */
    public static long getAccumulatedTime(){
        HotspotService hsvc = HotspotService.getInstance();
        // With no service instance the total reads as 0, and a missing key also gives 0.
        return (hsvc == null) ? 0 : hsvc.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getLong(ACCUMULATED_TIME, 0);
    }

    /**
     * Does nothing when no service instance exists; commit() writes synchronously.
     */
    public static void setAccumulatedTime(long accum) {
        HotspotService hsvc = HotspotService.getInstance();
        if (hsvc != null){
            SharedPreferences.Editor editor = hsvc.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
            editor.putLong(ACCUMULATED_TIME, accum);
            editor.commit();
        }
    }

    public void execute(){
    	Date start = new Date();
        Hotspot.hotspotLog( TAG, "called execute for " + TYPE);
        // Registered before the try so the removal in the finally block always pairs with it, even
        // when a Throwable is caught.
        mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
        try{
            Context context = mHotspotService.getContext();
            HotspotPolicy policy = mHotspotService.getHotspotPolicy();

            if (context == null) {
                Hotspot.hotspotLog(TAG, "null context");
            }
            else if (policy == null) {
                Hotspot.hotspotLog(TAG, "null policy");
            }
            else {
                ServiceHealthCheck.FileDescriptorCounter fdCounter;
                // A missing policy value falls back to the default high threshold of 700
                // descriptors.
                Integer fdHighThreshold = policy.getValueInteger("service-healthcheck-fdcounter-high-threshold");
                if( fdHighThreshold == null){
                	fdCounter = ServiceHealthCheck.FileDescriptorCounter.countFiles();
                }
                else {
                	fdCounter = ServiceHealthCheck.FileDescriptorCounter.countFiles(fdHighThreshold.intValue()); 
                }
                // countFiles() returns null when listing the directory throws; a null listing
                // instead gives a count of -1.
                if( fdCounter == null ){
                	Hotspot.hotspotLog(TAG, "Unable to generate fd count!");
                }
                else {
                    Hotspot.hotspotLog(TAG, "FD count - " + fdCounter.getCount());
	                if( fdCounter.isCountHigh() ){
	                	// Preallocated at 50 KiB because the dump appends one line per distinct
	                	// descriptor name.
	                	StringBuilder sb = new StringBuilder( 50 * 1024 );
	                	sb.append("FD count high!  Dumping FDs:\n");
	                	fdCounter.printWeightedCount(sb);
	                    Hotspot.hotspotLog(TAG, sb.toString());
	                }
                }
            }
        }  
        catch ( Throwable t) {
            Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
            Hotspot.hotspotLogStackTrace(TAG, t);       
        }
        finally {
            Date end = new Date();
            long accumExecTime = getAccumulatedTime();
            // E.g. a stored total of 1200 ms and a run of 35 ms is saved as 1235 ms.
            accumExecTime += (end.getTime() - start.getTime());
            setAccumulatedTime(accumExecTime);
            mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
        }
    }

    public long getNextScheduleTime() {
        long nextScheduleTime = INVALID_SCHEDULE_TIME;
        Context context = mHotspotService.getContext();
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();
        if (context == null) {
            Hotspot.hotspotLog(TAG, "null context");
        }
        else if (policy == null) {
            Hotspot.hotspotLog(TAG, "null policy");
        }
        else {
            // The policy interval is in seconds; e.g. 300 becomes 300000 ms, so the next run is
            // the base time plus five minutes.
            int interval = policy.getValueInteger("service-healthcheck-interval") * 1000; // convert from sec to msec
            // A non-positive interval, like a null context or policy, leaves INVALID_SCHEDULE_TIME
            // as the result.
            if( interval <= 0 ){
                Hotspot.hotspotLog( TAG, "invalid schedule interval");
            }
            else {
                // Calculate the next schedule based our base schedule time and interval
                long baseTime = getBaseScheduleTime();
                nextScheduleTime = baseTime + interval;
                Hotspot.hotspotLog(TAG, "next scheduled time: " + nextScheduleTime);
            }
        }
        return( nextScheduleTime );
    }
    
    public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
        HotspotScheduler.HotspotSchedulerItem nextItem = new HotspotScheduler.HotspotSchedulerItem( getType(), getNextScheduleTime() );  
        return( nextItem );
    }
    
    public String getType() {
        return TYPE;
    }
    
    public int priority() {
        return NORMAL_PRIORITY;
    }
}
