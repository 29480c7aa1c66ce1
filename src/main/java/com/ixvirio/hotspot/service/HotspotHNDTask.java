/*
 * Runs HND notification processing on a schedule and keeps a running total of time spent doing it.
 * execute marks the task as running with the scheduler, builds a ScanList from the service and
 * hands it to HND.getInstance().processHndNotifications, then adds the run's wall-clock duration
 * to a long kept in the "hotspotservice" preferences. The static accessors for that total return 0
 * or do nothing when no HotspotService instance exists. The next run is the base schedule time
 * plus the policy interval "net-detect-evaluation-interval" in seconds.
 */
package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;

/**
 * Periodically hands the current scan list to HND for processing
 * its notifications and keeps track of the accumulated run time.
 */

public class HotspotHNDTask extends HotspotScheduler.HotspotSchedulableTask {
	public static final String TYPE = HotspotHNDTask.class.getName();
	public static final String ACCUMULATED_TIME = "hotspot-statsupdate-task-acc-time";
	
	private static final String TAG = "HotspotHNDTask";
	
	private final static int HND_EVALUATION_INTERVAL = 600; // seconds

	private Context mContext = null;

	public HotspotHNDTask(HotspotScheduler.HotspotSchedulerItem si, HotspotService hotspotService) {
		super(si, hotspotService);
		mContext = hotspotService.getContext();
	}
	
	public HotspotHNDTask(HotspotService hotspotService) {
		super(hotspotService);
		// The scheduler item is built after super() because getNextScheduleTime reads
		// mHotspotService, which the superclass constructor is given.
		mSchedulerItem= new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		mContext = hotspotService.getContext();
	}

	/**
	 * Returns 0 when no HotspotService instance exists or no total has been stored yet.
	 */
	public static long getAccumulatedTime() {
		long accTime = 0L;
		HotspotService hs = HotspotService.getInstance();
		
		if (hs != null) {
			Context ctx = hs.getContext();
		    SharedPreferences settings = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

		    accTime = settings.getLong(ACCUMULATED_TIME, 0L);
		}

		return accTime;
	}
	
	@SuppressLint("CommitPrefEdits")
	public static void setAccumulatedTime(long accTime) {
		HotspotService hs = HotspotService.getInstance();
		
		if (hs != null) {
			Context ctx = hs.getContext();
		    SharedPreferences settings = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();		
			editor.putLong(ACCUMULATED_TIME, accTime);
			editor.commit();
		}
	}

	// ----------------------------------------------------------------------------
	@Override
	public void execute() {
		Date bt = new Date();
		Hotspot.hotspotLog(TAG, "called execute for "+TYPE);
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);

		try {
			Context ctx = mHotspotService.getContext();
			if (ctx == null) {
				Hotspot.hotspotLog(TAG, "null context");
				return;
			}
			
			HND hndn = HND.getInstance();
			ScanList si = new ScanList(mHotspotService);
			hndn.processHndNotifications(si);
          
		} catch (Throwable t) {
			Hotspot.hotspotLog(TAG, "Throwable in scan list thread: "+t.toString());
			Hotspot.hotspotLogStackTrace(TAG, t);
		} finally {
			// The finally block also runs on the early null-context return and after any
			// Throwable, so elapsed time is still added and the running-task mark is always
			// removed.
			Date et = new Date();
			long diffTime = et.getTime() - bt.getTime();
			long accTime = getAccumulatedTime();
			setAccumulatedTime(accTime+diffTime);
			mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}

	@Override
	public long getNextScheduleTime() {
		// With a null context INVALID_SCHEDULE_TIME is returned unchanged.
		long scheduleTime = INVALID_SCHEDULE_TIME;
		
		if (mHotspotService.getContext() != null) {
			int hndScanPeriodMsec = (mHotspotService.getHotspotPolicy().getValueInteger("net-detect-evaluation-interval") * 1000);
			
			// A zero or negative policy value falls back to 600 s; a policy value of 300 gives
			// 300000 ms after the base time.
			if (hndScanPeriodMsec <= 0) {
				// For the moment, hard code 10 minute interval
				Hotspot.hotspotLog(TAG, "using default interval");
				hndScanPeriodMsec = 1000 * HND_EVALUATION_INTERVAL;
			}
			
			scheduleTime = getBaseScheduleTime() + hndScanPeriodMsec;
			Hotspot.hotspotLog(TAG, "next scheduled time: "+scheduleTime);
		} else {
			Hotspot.hotspotLog(TAG, "null context");
		}

		return scheduleTime;
	}

	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		return new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
	}

	@Override
	public String getType() {
		return TYPE;
	}

}
