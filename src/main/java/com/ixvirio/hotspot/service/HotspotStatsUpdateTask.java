/*
 * Runs as a scheduled task that asks the service's session reporter to refresh its counters, and
 * adds the time each run takes to a running total. The total is stored in the "hotspotservice"
 * preferences as milliseconds. Execute registers itself with the scheduler as a running task and
 * removes that entry in a finally block, so early returns and throwables still clear it. The next
 * run time is the policy's "stats-update-interval" in seconds, converted to milliseconds and added
 * to the base time from the superclass. A zero or negative interval falls back to 30 seconds.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

public class HotspotStatsUpdateTask extends HotspotSchedulableTask {
    private static final String TAG = "HotspotStatsUpdateTask";
    /**
     * The class name serves both as the scheduler item type and as the running-task key.
     */
    public static final String TYPE = HotspotStatsUpdateTask.class.getName();

	// default stats update interval, in seconds
	private final static int STATS_UPDATE_INTERVAL = 30; 

	/**
	 * The total is stored in milliseconds and is read and written only while a HotspotService
	 * instance exists.
	 */
	public final static String ACCUMULATED_TIME = "hotspot-statsupdate-task-acc-time";

	public HotspotStatsUpdateTask(HotspotService  hotspotService) {
		super(hotspotService);
		// This constructor builds a fresh scheduler item, while the other constructor reuses an
		// item supplied by the caller.
		mSchedulerItem = new HotspotSchedulerItem(getType(), getNextScheduleTime());
	}
	
	public HotspotStatsUpdateTask(HotspotSchedulerItem item, HotspotService hotspotService) {
		super(item, hotspotService);
	}

	/**
	 * Returns 0 when no service instance exists or the key has never been written.
	 */
	public static long getAccumulatedTime() {
		long accumulatedTime = 0;

		HotspotService hs = HotspotService.getInstance();
		if (hs != null) {
			Context c = hs.getContext();
			SharedPreferences sp = c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			accumulatedTime = sp.getLong(ACCUMULATED_TIME, 0);
		}

		return accumulatedTime;
	}

	public static void setAccumulatedTime(long accumulatedTime) {
		HotspotService hs = HotspotService.getInstance();
		if (hs != null) {
			Context c = hs.getContext();
			SharedPreferences sp = c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong(ACCUMULATED_TIME, accumulatedTime);
			editor.commit();
		}
	}

	public void execute() {
		Date start = new Date();

		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
		// Paired with removeRunningTask in the finally block, so the entry is cleared on every
		// exit path.
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);

		try {	
			Context context = mHotspotService.getContext();
			HotspotPolicy policy = mHotspotService.getHotspotPolicy();
			mHotspotService.getHotspotRadioControl();
			HotspotSessionReporter sessionReporter = mHotspotService.getHotspotSessionReporter();

			if (context == null) {
				Hotspot.hotspotLog(TAG, "null context");
				return;
			}

			if (policy == null) {
				Hotspot.hotspotLog(TAG, "null policy");
				return;
			}

			// The context and policy checks above only gate this refresh; their values are not
			// otherwise used here.
			sessionReporter.getUpdatedCounterValues(false);
			return;
		}
		catch (Throwable e) {
			Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + e.toString());
			Hotspot.hotspotLogStackTrace(TAG, e);			
		}
		finally {
			Date done = new Date();
			long accumulatedTime = getAccumulatedTime();
			// The elapsed run time is added to the stored total. For example, a stored 1200 plus a
			// 35 ms run gives 1235.
			setAccumulatedTime(accumulatedTime + (done.getTime() - start.getTime()));
			mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}

	public long getNextScheduleTime() {
		Context context = mHotspotService.getContext();
		HotspotPolicy policy = mHotspotService.getHotspotPolicy();		
        
		if (context == null) {
			Hotspot.hotspotLog(TAG, "null context");
			return INVALID_SCHEDULE_TIME;
		}
		
		if (policy == null) {
			Hotspot.hotspotLog(TAG, "null policy");
			return INVALID_SCHEDULE_TIME;
		}

		// Converts the interval to milliseconds. For example, 60 gives 60000 ms after the base
		// time, while 0 falls through to the 30000 ms default.
		int value = policy.getValueInteger("stats-update-interval");
		value *= 1000; 
		
		if (value <= 0) { 
			Hotspot.hotspotLog(TAG, "using default interval");
			value = (STATS_UPDATE_INTERVAL * 1000);
		}
		
		long next = value + getBaseScheduleTime();
		Hotspot.hotspotLog(TAG, "next scheduled time: " + next);

		return next;
	}

	public HotspotSchedulerItem getNextSchedulerItem() {
		return new HotspotSchedulerItem(getType(), getNextScheduleTime());
	}
	public String getType() {
		return TYPE;
	}

}
