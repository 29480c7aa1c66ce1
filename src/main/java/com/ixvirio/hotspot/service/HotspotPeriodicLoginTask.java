/*
 * A scheduled task that starts the service's periodic alive-check login and keeps a running total
 * of the time spent in its runs. execute flags the service for a periodic check, starts the login,
 * asks the service to schedule the next run and wakes the service thread. The task itself never
 * returns a follow-up item. The total is kept in the service's shared preferences, so it persists
 * between runs.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;

public class HotspotPeriodicLoginTask extends HotspotScheduler.HotspotSchedulableTask {
	/** TAG for debugging */
	private static final String TAG = "HotspotPeriodicLoginTask";
	public static final String TYPE = HotspotPeriodicLoginTask.class.getName();
	public static final String SKIP_QOS_PARAM = "skip-qos";
	/**
	 * Preference key for the total run time in milliseconds, stored in the hotspotservice
	 * preferences file.
	 */
	public static final String ACCUMULATED_TIME = "hotspot-periodiclogin-task-acc-time";
	static final int QOS_MODE_CVN_ONLY = 0;
	static final int QOS_MODE_LONG_PERIOD = 1;
	static final int QOS_MODE_SHORT_PERIOD = 2;

	public HotspotPeriodicLoginTask(HotspotService hservice) {
		super(hservice);
		mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
	}
	
	public HotspotPeriodicLoginTask(HotspotScheduler.HotspotSchedulerItem schedulerItem, HotspotService hservice) {
		super(schedulerItem, hservice);
	}

	/**
	 * Get the accumulated time spent running these tasks
	 */
	public static long getAccumulatedTime() {
		// Returns 0 when no service instance exists or the key was never written.
		long accumulatedTime=0;
		HotspotService hservice = HotspotService.getInstance();
		if (hservice != null) {
			Context context = hservice.getContext();
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			accumulatedTime = settings.getLong(ACCUMULATED_TIME, 0);
		}
		
		return accumulatedTime;
	}

	/**
	 * Set the accumulated time spent running these tasks
	 */
	public static void setAccumulatedTime(long time) {
		HotspotService hservice = HotspotService.getInstance();
		if (hservice != null) {
			Context context = hservice.getContext();
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(ACCUMULATED_TIME, time);
			// commit writes synchronously, so a later run reads the updated total. Without a
			// service instance the value is dropped.
			editor.commit();
		}
	}

	/**
	 * Runs the periodic login
	 */
	public void execute() {
		// Taken before any work, so the total covers the whole run, including the registration
		// check and logging.
		Date accumulatorStartTime = new Date();
		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
		try {
			Hotspot.hotspotLog(TAG, "Periodic Login");

			if (HotspotService.isSignupComplete(mHotspotService.getContext())) {
				// Both flags are set before the login request and before the service thread is
				// woken, so the woken thread sees them. The second flag copies the item's skip-qos
				// parameter as it is.
				mHotspotService.mDoingPeriodicAliveCheck = true;
				mHotspotService.mDoQoSCheckAtLoginComplete = mSchedulerItem.getParameterAsBoolean(SKIP_QOS_PARAM);
				mHotspotService.setHotspotLogin("Periodic Login");

				// The next run is scheduled here by the service, which is why getNextSchedulerItem
				// returns null.
				mHotspotService.schedulePeriodicLogin();
				// Wake the waiting service thread
				HotspotService.signalWaitObject();
			} else {
				Hotspot.hotspotLog(TAG, "client is not registered skipping periodic login");
			}

		} catch (Throwable t) {
			Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG, t);
		} finally {
			Date accumulatorEndTime = new Date();
			long currentAccumulatedTime = getAccumulatedTime();
			// This runs in finally, so failed or skipped runs count too. For example, a stored
			// 5000 ms plus a run from 1000 to 1250 ms stores 5250.
			currentAccumulatedTime += accumulatorEndTime.getTime() - accumulatorStartTime.getTime();
			setAccumulatedTime(currentAccumulatedTime);
			mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}

	/**
	 * This is the calculated (continuous) timestamp of the next scheduled
	 * periodic alive check
	 */
	public long getNextScheduleTime() {
		long scheduleTime = INVALID_SCHEDULE_TIME;
		Context context = mHotspotService.getContext();
		HotspotPolicy policy = mHotspotService.getHotspotPolicy();
		if (context == null) {
			Hotspot.hotspotLog(TAG, "null context");
			return scheduleTime;
		}
		if (policy == null) {
			Hotspot.hotspotLog(TAG, "null policy");
			return scheduleTime;
		}

		// keepalive-period is in seconds, so 900 places the next run 900000 ms after
		// getBaseScheduleTime(). Zero or negative values give INVALID_SCHEDULE_TIME.
		int aliveCheckPeriod = policy.getValueInteger("keepalive-period") * 1000;
		if (aliveCheckPeriod <= 0) {
			Hotspot.hotspotLog(TAG, "invalid interval");
			return scheduleTime;
		}

		scheduleTime = getBaseScheduleTime() + aliveCheckPeriod;
		Hotspot.hotspotLog(TAG, "next scheduled time: " + scheduleTime);
		return scheduleTime;
	}

	/**
	 * The next periodic login is scheduled by the service, not by this task
	 */
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		return null;
	}

	public int priority() {
		return HIGH_PRIORITY;
	}

	public String getType() {
		return TYPE;
	}
}
