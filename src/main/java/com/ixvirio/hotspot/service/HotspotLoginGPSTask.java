/*
 * Starts and stops location updates around a hotspot login. A start task, built from a bssid,
 * checks location permission. It skips the request if the network last used for location is still
 * visible, or if an earlier start is still waiting. Otherwise it requests fine-accuracy updates
 * and schedules a follow-up item of the same type with the start flag off. When that item fires
 * after the policy's GPS timeout, the same execute method takes the stop branch, cancelling the
 * updates and any remaining item. The bssid and start flag travel in the scheduler item's
 * parameters, so a task rebuilt from a stored item behaves like the original.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import androidx.core.content.ContextCompat;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;

/**
 * Requests location updates for the current login and schedules a follow-up
 * task that cancels them again once the GPS timeout has passed.
 */
public class HotspotLoginGPSTask extends HotspotScheduler.HotspotSchedulableTask {
	private static final String TAG = "HotspotLoginGPSTask";
	public static final String TYPE = HotspotLoginGPSTask.class.getName();
	private static final int INITIAL_TIME = 0;
	private static final String BSSID = "bssid";
	private static final String STARTGPS_FLAG = "startgps";
	private static final String CANCEL_FLAG = "cancel";
	/**
	 * True for a task that starts location updates. The follow-up item built by
	 * getNextSchedulerItem carries false, so its run only cancels them.
	 */
	private boolean mStartGPS;
	private String mBssid;
	
	public HotspotLoginGPSTask(HotspotService hservice) {
		super(hservice);
		mBssid = null;
		mStartGPS = true;
		// Both building constructors create an item due at the current time plus the GPS timeout.
		// They store the bssid and start flag so that a task restored through the item constructor
		// gets them back.
		mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		mSchedulerItem.addParameter(BSSID, "");
		mSchedulerItem.addParameter(STARTGPS_FLAG, mStartGPS);
	}
	/**
	 * Restores a task from a stored item. With a null item the task is a stopping one with no
	 * bssid.
	 */
	public HotspotLoginGPSTask(HotspotScheduler.HotspotSchedulerItem schedulerItem, HotspotService hservice) {
		super(schedulerItem, hservice);
		if (schedulerItem != null) {
			mBssid = schedulerItem.getParameter(BSSID);
			mStartGPS = schedulerItem.getParameterAsBoolean(STARTGPS_FLAG);
		} else {
			mBssid = null;
			mStartGPS = false;
		}
	}
	
	public HotspotLoginGPSTask(String bssid, HotspotService hservice) {
		super(hservice);
		mBssid = bssid;
		mStartGPS = true;
		mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		mSchedulerItem.addParameter(BSSID, mBssid);
		mSchedulerItem.addParameter(STARTGPS_FLAG, mStartGPS);
	}

	public void execute() {
		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
		// Marks the task as running. The finally block always clears the mark, early returns
		// included.
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
		try {
			Context hcontext = mHotspotService.getContext();
			// Either fine or coarse permission is enough. With neither, the task returns before
			// touching location services.
			if (ContextCompat.checkSelfPermission(hcontext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(hcontext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// We don't have permission to access the device's location -
				// don't do it!
				return;
			}
			HotspotPolicy hpolicy = mHotspotService.getHotspotPolicy();
			HotspotRadioControl hradio = mHotspotService.getHotspotRadioControl();
			LocationManager lm = mHotspotService.getLocationManager();
			LocationListener listener = mHotspotService.getLocationListener();
			String locationBssid = mHotspotService.getLocationBssid();
			// The branch follows the item's flag, not mStartGPS, so a restored follow-up item
			// carrying false takes the cancel path.
			boolean startTask = mSchedulerItem.getParameterAsBoolean(STARTGPS_FLAG);
			ScanList scanList = new ScanList(mHotspotService);
			// A start request is dropped while any item of this type is still scheduled, meaning
			// an earlier start is still inside its timeout. Stop requests pass through.
			if (mHotspotService.getHotspotScheduler().scheduleItemExists(TYPE) && startTask) {
				Hotspot.hotspotLog(TAG, "task already scheduled");
				return;
			}
			Hotspot.hotspotLog(TAG, "task bssid = " + mBssid + "; location bssid = " + locationBssid
					+ "; startGPS = " + ((startTask) ? "true" : "false"));
			// When starting, request location updates and schedule the completion
			// task, unless the last reported network is still visible
			if (startTask) {
				// Example: updates were last requested for network A and a login arrives on B. If
				// A is B, or A is still in the scan list, updates are removed and the pending
				// follow-up is cancelled. Only if A is gone does a new request follow.
				if ((locationBssid != null) && (locationBssid.equals(mBssid) || scanList.isInScanList(locationBssid))) {
					Hotspot.hotspotLog(TAG, "Don't request location report: last reported network still visible");
					Hotspot.hotspotLog(TAG, "canceling location updates");
					lm.removeUpdates(listener);
					mHotspotService.getHotspotScheduler().cancelScheduleItem(HotspotLoginGPSTask.TYPE);
					return;
				}
				// Records which network the new request belongs to. The check above reads it back
				// on the next start.
				mHotspotService.setLocationBssid(mBssid);
				SharedPreferences settings = hcontext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
				if (settings.getBoolean("report-locations", true)) {
					Hotspot.hotspotLog(TAG, "requesting location updates");
					Criteria criteria = new Criteria();
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					criteria.setPowerRequirement(Criteria.POWER_HIGH);
					criteria.setBearingRequired(false);
					criteria.setSpeedRequired(false);
					criteria.setAltitudeRequired(true);
					// Updates arrive at most every 30000 ms and 10 m, delivered on the service's
					// looper. The report-locations preference, true when unset, gates only this
					// request; the follow-up is scheduled either way.
					lm.requestLocationUpdates(30000, 10, criteria, listener, mHotspotService.getServiceLooper());
				}
				HotspotScheduler.HotspotSchedulerItem gpsItem = getNextSchedulerItem();
				if (gpsItem != null) {
					mHotspotService.getHotspotScheduler().addScheduleItem(gpsItem);
					Hotspot.hotspotLog(TAG, "scheduling GPS login task for completion @ " + new Date(gpsItem.getScheduledTime()));
				} else {
					Hotspot.hotspotLog(TAG, "not scheduling GPS login task");
				}
			} else {
				// Runs when the follow-up fires after the timeout. It drops any remaining item of
				// this type and stops the updates.
				Hotspot.hotspotLog(TAG, "canceling location updates");
				mHotspotService.getHotspotScheduler().cancelScheduleItem(HotspotLoginGPSTask.TYPE);
				lm.removeUpdates(listener);
			}
		} catch (Throwable t) {
			Hotspot.hotspotLog(TAG, "Throwable in thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG, t);
		} finally {
			mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}

	/**
	 * This is the time maximum amount of time we will wait for GPS to come back
	 * before we give up.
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
		// The policy value is in seconds, so 120 gives 120000 ms. The product is an int, so the
		// seconds must stay below about 2147483.
		int gpsTimeout = policy.getValueInteger("gps-timeout") * 1000;// convert
																		// to
																		// milli
																		// secs
		if (gpsTimeout < 0) {
			Hotspot.hotspotLog(TAG, "invalid schedule interval");
			return scheduleTime;
		}
		scheduleTime = System.currentTimeMillis() + gpsTimeout;
		return scheduleTime;
	}

	/**
	 * Scheduler item is null unless this task starts GPS
	 */
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		HotspotScheduler.HotspotSchedulerItem gpsItem = null;
		if (mStartGPS) {
			gpsItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
			gpsItem.addParameter(BSSID, mBssid);
			gpsItem.addParameter(STARTGPS_FLAG, false);
		}
		return gpsItem;
	}

	public String getType() {
		return TYPE;
	}
}
