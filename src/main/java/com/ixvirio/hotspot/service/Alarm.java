/*
 * Wraps AlarmManager to fire a broadcast that carries a task name, on the elapsed-realtime clock
 * and waking the device. prepareAlarmTask builds the PendingIntent that every scheduling call
 * reuses. It must run before scheduleAlarm, which does nothing while mAlarmPendingIntent is null;
 * startAlarm and oneshotAlarm call it themselves. Subclasses can add intent extras through
 * addExtras, which runs each time the intent is rebuilt. stopAlarm keeps the PendingIntent but
 * moves its trigger to the far future.
 */
package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.ixvirio.hotspot.core.Hotspot;

public class Alarm {
	
    private static final String TAG = "Alarm";
    
	private Context mContext;
	private String mTask;
	
	private PendingIntent mAlarmPendingIntent;
    private AlarmManager mAlarmMgr;
	
	public Alarm(Context context, String task) {
		mContext = context;
		mTask = task;
		
		Hotspot.hotspotLog(TAG, "Alarm Created: " + task);
		mAlarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * Adds the policy's scheduler-alarm-period, which is 60 if unset, to the requested period;
	 * with the default, 30 becomes 90 seconds.
	 */
	private int applyBaseAlarmPeriod(int periodInSeconds, HotspotPolicy policy) {
        return periodInSeconds +
            policy.getValueInteger("scheduler-alarm-period", 60);
	}
	
	/**
	 * An interval of 0 makes a single alarm that fires after the given seconds instead of
	 * repeating.
	 */
	private void scheduleAlarm(long intervalInSeconds) {
		scheduleAlarm(0, intervalInSeconds);
	}
	
	private void scheduleAlarm(long intervalInSeconds, long delayInSeconds) {
		if (mAlarmPendingIntent != null) {
		    /* Schedule the alarm */
		    long triggerTime = SystemClock.elapsedRealtime() + (delayInSeconds * 1000);
		    // A positive interval repeats inexactly from triggerTime, so the system may batch
		    // deliveries; zero or a negative value gives a one-time alarm.
		    if (intervalInSeconds > 0) {
		        Hotspot.hotspotLog(TAG, "Alarm scheduling repeating: "
                        		 + intervalInSeconds + "s, after " + triggerTime);
		        mAlarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		                triggerTime, intervalInSeconds * 1000, mAlarmPendingIntent);
		    } else {
		        Hotspot.hotspotLog(TAG, "Alarm scheduling single after: "  + triggerTime);
		        mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		                triggerTime, mAlarmPendingIntent);
		    }
		}
	}
	
	/**
	 * Hook for subclasses; it is empty here, so the base intent carries only the task extra.
	 */
	protected void addExtras(Intent intent) {
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT) 
    public Alarm oneshotAlarm(long intervalInSeconds) {
		Hotspot.hotspotLog(TAG, "Alarm one shot after: " + intervalInSeconds + " secs");
		// The PendingIntent is built only on first use; later calls reuse it, so extras from
		// addExtras are not refreshed on this path.
		if (mAlarmPendingIntent == null)
			prepareAlarmTask();
		
		// Seconds become milliseconds, so 5 gives a trigger 5000 ms past elapsedRealtime; setting
		// the same PendingIntent replaces its earlier schedule, including a repeating one.
		long triggerTime = SystemClock.elapsedRealtime() + (intervalInSeconds * 1000);
		mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		        triggerTime, mAlarmPendingIntent);
		return this;
	}
	
    protected synchronized void prepareAlarmTask() {
        Intent alarmIntent = new Intent("com.ixvirio.hotspot.AlarmTaskAction");
        alarmIntent.putExtra("task", mTask);

        addExtras(alarmIntent);

        // The request code comes from the task name, so each task has its own PendingIntent and
        // FLAG_UPDATE_CURRENT only refreshes that task's extras.
        mAlarmPendingIntent = PendingIntent.getBroadcast(mContext,
                String.valueOf(mTask).hashCode(), alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Hotspot.hotspotLog(TAG, "Alarm prepared for " + mTask);
    }
	
    public Alarm startAlarm(int intervalInSeconds) {
        // The interval is also used as the first delay, so startAlarm(30) first fires after 30 s
        // and then about every 30 s.
        return startAlarm(intervalInSeconds, intervalInSeconds);
    }

	public synchronized Alarm startAlarm(int intervalInSeconds, int delayInSeconds) {
        // A running alarm is pushed to the far future before the PendingIntent is rebuilt and
        // rescheduled.
        if (mAlarmPendingIntent != null) {
            Hotspot.hotspotLog(TAG, "Restarting Alarm " + mTask);
            stopAlarm();
        } else {
            Hotspot.hotspotLog(TAG, "Starting Alarm " + mTask);
        }
        
	    prepareAlarmTask();
		scheduleAlarm(intervalInSeconds, delayInSeconds);
		return this;
	}
	
	public void startAlarmWithBasePeriod(int intervalInSeconds, HotspotPolicy policy) {
		startAlarm(applyBaseAlarmPeriod(intervalInSeconds, policy));
	}
	
	/**
	 * Setting Long.MAX_VALUE on the same PendingIntent replaces its schedule, so the alarm stops
	 * firing in practice, while startAlarm can still see that one was prepared.
	 */
	public synchronized void stopAlarm() {
	    /* Reschedule the event for the far future */
		if (mAlarmPendingIntent != null)
		    mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		            Long.MAX_VALUE, mAlarmPendingIntent);
	}
}
