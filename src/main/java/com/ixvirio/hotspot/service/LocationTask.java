package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;

import com.ixvirio.hotspot.service.HotspotConnectionHistory.HotspotLocation;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

/**
 * <pre>
 *    LocationTask
 *    
 * This task is responsible for obtaining a location update
 * and writing it to the connection history.
 * 
 * It is written to run in its own thread, so this class
 * provides a separate main function. The thread is created in
 * the execute method below.
 * 
 * </pre>
 */
public class LocationTask extends HotspotSchedulableTask {

	/**
	 * Scheduler type key for this task; both the running-task marker and cancelScheduleItem use
	 * it, so all LocationTask instances share one scheduled slot.
	 */
	public static final String TYPE = LocationTask.class.getName();

	private static final String TAG = "LocationTask";

	/**
	 * Zero distance with a two second minimum time means any fix reported after two seconds is
	 * delivered, however little the device moved.
	 */
	private static final float LOCATION_UPDATE_MIN_DISTANCE = 0;

	private static final long LOCATION_UPDATE_MIN_TIME = 2000; // 2 seconds

	private static final int INITIAL_TIME = 0;

	private static final String PHASE = "phase";

	private static final String BSSID = "bssid";

	public static final String ACCUMULATED_TIME = 
		"hotspot-connectionhistory-location-task-acc-time";

	/**
	 * Delay added to the base schedule time between retry phases, so three phases span about ten
	 * minutes after the first attempt.
	 */
	private static final long RESCHEDULE_PERIOD = 300000L; // 5 minutes

	/**
	 * Phase starts at 1 and is incremented before each reschedule, so at most two retries follow
	 * the first attempt.
	 */
	private static final int MAX_PHASE = 3;

	private static final int GPS_LOCATION_TIME_OUT = 60000; // 1 minute
	private static final int NETWORK_LOCATION_TIME_OUT = 
		10000; // 10 seconds

	int mPhase;

	String mBssid;

	Location mLastSeenLocation = null;

	Object mThreadWaitObj = null;
	
        LocationListener mLocListener = new LocationTaskListener(this);

	/**
	 * Constructor that restores the task from a scheduler item.
	 * 
	 * @param item task information encoded in a HotspotSchedulerItem
	 * @param service the HsS service. 
	 */
	public LocationTask(HotspotSchedulerItem item, HotspotService service) {
		super(item, service);
		if (item != null) {
			mBssid = item.getParameter(BSSID);
			// A restored task takes its BSSID and phase from the stored parameters, so a
			// rescheduled retry keeps counting attempts.
			mPhase = item.getParameterAsInteger(PHASE);
		}
		else {
			mBssid = "";
			// INITIAL_TIME is zero, so this only sets the phase to zero.
			mPhase = INITIAL_TIME;
		}
	}

	/**
	 * Constructor without a BSSID.
	 *
	 * @param service the HsS service. 
	 */
	public LocationTask(HotspotService service) {
		super(service);
		mBssid = "";
		mSchedulerItem = new HotspotSchedulerItem(getType(), INITIAL_TIME);
		mSchedulerItem.addParameter(BSSID, "");
		// This constructor leaves mPhase at its default of zero, matching the stored phase
		// parameter.
		mSchedulerItem.addParameter(PHASE, 0L);
	}

	/**
	 * Normal constructor. Information about the
	 * BSSID and the processing phase.
	 *  
	 * @param bssid the current bssid
	 * @param service the HsS service. 
	 */
	public LocationTask(String bssid, HotspotService service) {
		super(service);
		mBssid = bssid;
		mPhase = 1;
		mSchedulerItem = new HotspotSchedulerItem(getType(), INITIAL_TIME);
		mSchedulerItem.addParameter(BSSID, mBssid);
		mSchedulerItem.addParameter(PHASE, mPhase);
	}

	/**
	 * Method to return the accumulated run time for the task.
	 * 
	 * @return the elapsed time.
	 */

	public static long getAccumulatedTime() {
		// Stays zero when the service instance is not available, so callers cannot tell "no
		// service" from "no time accumulated".
		long elapsedTime = 0;

		HotspotService service = HotspotService.getInstance();

		if (service != null) {
			SharedPreferences prefs = 
				service.getContext().getSharedPreferences("hotspotservice", 
										Context.MODE_PRIVATE);
			elapsedTime = prefs.getLong(ACCUMULATED_TIME, 0);
		}

		return elapsedTime;
	}

	/**
	 * Method to set the accumulated run time for the task.
	 * 
	 * @param newTime the new elapsed time.
	 */
	public static void setAccumulatedTime(long newTime) {
		HotspotService service = HotspotService.getInstance();

		// Without a running service the new value is dropped silently.
		if (service != null) {
			SharedPreferences prefs = 
					service.getContext().getSharedPreferences("hotspotservice", 
												Context.MODE_PRIVATE);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(ACCUMULATED_TIME, newTime);
			// commit writes synchronously, so the call blocks the finishing worker thread until
			// the preference is stored.
			edit.commit();    		
		}
	}

        /**
         * Execute method which calls the thread job.
         */
	@Override
	public void execute() {
		final Date startTime = new Date();

		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);

		Thread task = new Thread() {
			@Override
			public void run() {
				Context context = mHotspotService.getContext();
				HotspotPolicy policy = mHotspotService.getHotspotPolicy();
				mHotspotService.getHotspotRadioControl();
				LocationManager locationManager = 
					mHotspotService.getLocationManager();
				HotspotConnectionHistory cHistory = 
					mHotspotService.getHotspotConnectionHistory();
				WiFiManager wifiManager = mHotspotService.getWiFiManager();
				// Created inside the worker thread before any listener registration, so the
				// listener only notifies after this object exists.
				mThreadWaitObj = new Object();

				// mark as alive
				mHotspotService.getHotspotScheduler().addRunningTask(TYPE);

				try {
					// Check to see if feature is disabled
					if (cHistory == null || cHistory.isDisabled()) {
						mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
						Hotspot.hotspotLog(TAG, "LocationTask: connection history feature disabled, exiting");

						return;
					}

					// wifiManager is not null-checked; a null manager throws into the catch block
					// below, which still runs the finally cleanup.
					if (!wifiManager.isWifiEnabled()) {
						mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
						Hotspot.hotspotLog(TAG, "LocationTask: WiFi is disabled, returning");

						return;
					}

					if (!CoreUtils.isWifiConnected(context, null)) {
						mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
						Hotspot.hotspotLog(TAG, "LocationTask: WiFi is not connected, returning");

						return;
					}

					// mark as running connection history location
					// update
					cHistory.markLocationUpdateInProgress();

					boolean gpsLocationUpdateEnabled = policy.getValueBoolean
						("connection-history-location-use-gps");

					int connectionHistoryMinAccuracy = policy.getValueInteger
						("connection-history-location-accuracy-minimum");

					// Location request may take a while, so use a
					// timeout. Also,
					// use network provider first for quickness.
					String providerName = LocationManager.NETWORK_PROVIDER;

					mLastSeenLocation = null;

					String currentBSSID = cHistory.getCurrentBssid();

					// The task is bound to the BSSID it was created for; if the device has roamed,
					// the location would belong to another access point, so the pending schedule
					// is cancelled.
					if (currentBSSID == null || !currentBSSID.equals(mBssid)) {
						Hotspot.hotspotLog(TAG, "LocationTask: BSSID has changed, not requesting location.");
						mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
						return;
					}

					if (locationManager.isProviderEnabled(providerName)) {
						Hotspot.hotspotLog(TAG, "LocationTask: requesting network provider location updates");
					} else {
						Hotspot.hotspotLog(TAG, "LocationTask: network provider disabled");
						Hotspot.hotspotLog(TAG, "LocationTask: requesting gps provider location updates");
						providerName = LocationManager.GPS_PROVIDER;

						if (!locationManager.isProviderEnabled(providerName)){
							Hotspot.hotspotLog(TAG, 
									   "LocationTask: gps provider disabled, no location update available");
							// This return leaves the scheduled item in place, unlike the earlier
							// exits.
							return;
						}
					}

					locationManager.requestLocationUpdates(providerName,
									       LOCATION_UPDATE_MIN_TIME,
									       LOCATION_UPDATE_MIN_DISTANCE,
									       mLocListener,
									       mHotspotService.getServiceLooper());

					// wait releases the lock and returns either on a listener notify or on the
					// timeout; the result is read from mLastSeenLocation, not from how the wait
					// ended.
					synchronized (mThreadWaitObj) {
						if (providerName.equals(LocationManager.NETWORK_PROVIDER))
							mThreadWaitObj.wait(
									    NETWORK_LOCATION_TIME_OUT);
						else
							mThreadWaitObj.wait(
									    GPS_LOCATION_TIME_OUT);
					}

					// Updates are removed even after a fix so the listener stops writing
					// mLastSeenLocation while it is evaluated.
					locationManager.removeUpdates(mLocListener);

					if (!cHistory.locationAcceptable(mLastSeenLocation)) {
						// If another attempt is required
						if (providerName
						    .equals(LocationManager.NETWORK_PROVIDER)) {
							// If the device has GPS and
							// policy dictates that we use
							// it, then switch providers
							if (locationManager.isProviderEnabled
							    (LocationManager.GPS_PROVIDER)
							    && gpsLocationUpdateEnabled) {
								// GPS is tried only as a second attempt after the network provider
								// fails, and only when policy allows it.
								providerName = LocationManager.GPS_PROVIDER;
								Hotspot.hotspotLog(TAG, 
												   "LocationTask: requesting gps provider location updates");
								locationManager.requestLocationUpdates(providerName,
												       LOCATION_UPDATE_MIN_TIME,
												       LOCATION_UPDATE_MIN_DISTANCE,
												       mLocListener,
												       mHotspotService.getServiceLooper());
							} else {
								if (!gpsLocationUpdateEnabled) {
									Hotspot.hotspotLog(TAG, 
											   "LocationTask: gps not available for use");
									return;
								} else {
									Hotspot.hotspotLog(TAG, 
												   "LocationTask: gps provider disabled, no location update available");
									return;
								}
							}
						}

						// Wait again for a location update
						synchronized (mThreadWaitObj) {
							// If the first attempt already used GPS, this waits a second GPS
							// period on the same unregistered listener.
							if (providerName
							    .equals(LocationManager.NETWORK_PROVIDER))
								mThreadWaitObj
									.wait(NETWORK_LOCATION_TIME_OUT);
							else
								mThreadWaitObj
									.wait(GPS_LOCATION_TIME_OUT);
						}

						locationManager.removeUpdates(mLocListener);
					}

					// At this point no acceptable location
					// was obtained.
					if (!cHistory.locationAcceptable(mLastSeenLocation)) {
						// Retries happen only when cvnDisabled returns true; otherwise a failed
						// attempt ends the task.
						if (!mHotspotService.cvnDisabled()) {
							Hotspot.hotspotLog(TAG, 
											   String.format(
													 "LocationTask: no location update available, not rescheduling",
													 mPhase));
						}
						else if (mPhase < MAX_PHASE) {
							// Reschedule for further update
							// attempts
							mPhase++;

							Hotspot.hotspotLog(TAG, 
											   String.format(
													 "LocationTask: no location update available, rescheduling task for attempt = %d ",
													 mPhase));

							// Example: with base time T the next attempt runs at T + 300000 ms,
							// five minutes later.
							long nextScheduleTimer = getBaseScheduleTime() + RESCHEDULE_PERIOD;

							HotspotSchedulerItem schedulerItem = new HotspotSchedulerItem(TYPE, 
													      nextScheduleTimer);

							schedulerItem.addParameter(BSSID, mBssid);
							schedulerItem.addParameter(PHASE, mPhase);

							mHotspotService.getHotspotScheduler().rescheduleItem(schedulerItem,
											     nextScheduleTimer);

							Hotspot.hotspotLog(TAG, 
											   String.format("LocationTask: rescheduling task for %s",
													 new Date(schedulerItem
													.getScheduledTime())));

						} else {
							Hotspot.hotspotLog(TAG, 
											   String.format(
													 "LocationTask: no location update available, max attempts %d exceeded",
													 MAX_PHASE));
						}

						return;
					}

					// There is location information with acceptable accuracy.
					// Retrieve the existing history entry for this BSSID.
					HotspotLocation prevLocationEntry = 
						cHistory.fetchHistoryEntry(mBssid);

					// Only existing history entries get a location; this task never creates one.
					if (prevLocationEntry == null || prevLocationEntry.isEmpty()) {
						// No history entry to update
						return;
					}
					else if (prevLocationEntry.getLocation() != null) {
						// Older entry and its location are not null.
						if (prevLocationEntry.getLocation().getAccuracy() > 
							mLastSeenLocation.getAccuracy()) {
							// Newer location is more accurate, update entry
						}
						else {
							// Older location is more accurate, preserve it.
							Hotspot.hotspotLog(TAG, 
									   "LocationTask: new location less accurate" + 
									   " for connection history entry, skipping: " + 
									   mLastSeenLocation.getAccuracy() + " > " + 
									   prevLocationEntry.getLocation().getAccuracy());
							return;
						}
					}

					// Update the history entry with the new location
					// information
					if (mLastSeenLocation.getAccuracy() < connectionHistoryMinAccuracy) {
						mLastSeenLocation.setAccuracy(connectionHistoryMinAccuracy);
					}

					prevLocationEntry.setLocation(mLastSeenLocation, 0.0);
					HotspotLocation newEntry = 
							cHistory.updateHistoryEntry(prevLocationEntry);

					if (newEntry != null) {
						Hotspot.hotspotLog(TAG, "LocationTask: location updated for connection history entry: " + 
								   newEntry.toString());
					} else {
						Hotspot.hotspotLog(TAG, 
								   "LocationTask: error occured updating history entry: " +
								   prevLocationEntry.toString());
					}
				} catch (Throwable e) {
					// Removing updates here stops the listener from outliving a failed run.
					locationManager.removeUpdates(mLocListener);
					Hotspot.hotspotLog(TAG, "Throwable in thread: " + e.toString());
					Hotspot.hotspotLogStackTrace("LocationTask", e);
				} finally {
					// Mark the connection history location update
					// no longer running.
					if (cHistory != null) {
						cHistory.unmarkLocationUpdateInProgress();
					}

					// Determine elapsed time and update
					Date stopTime = new Date();
					long elapsedTime = LocationTask.getAccumulatedTime();
					// Adds this run's wall-clock duration in milliseconds to the stored total.
					elapsedTime += (stopTime.getTime() - startTime.getTime());
					LocationTask.setAccumulatedTime(elapsedTime);

					// mark object as finished, no
					// synchronization
					mHotspotService.getOutstandingThreads().decrementAndGet();

					// signal possible waiting threads
					HotspotService.signalWaitObject();

					// remove from list
					mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
				}
			}
		};

		// mark object as active with no synchronization
		mHotspotService.getOutstandingThreads().incrementAndGet();

		// launch thread
		task.start();
	}

	/**
	 * Returns the next scheduler time at which this task must be 
	 * executed.
	 * 
	 * @return the next scheduler time. 
	 */
	@Override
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
			// Start with period base
			nextScheduleTime = INITIAL_TIME + getBaseScheduleTime();

			Hotspot.hotspotLog(TAG, "next scheduled time: " + nextScheduleTime);

		}

		return nextScheduleTime;
	}

	@Override
	public HotspotSchedulerItem getNextSchedulerItem() {
        	// Returns null; rescheduling for retries is done inside execute instead.
        	return null;
    	}

	/**
	 * Method to return the type of the scheduler task.
	 * 
	 * @return the type/category of scheduler task. 
	 */
	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Returns the usesOwnThread value specifying that it is 
	 * executed in a different thread than the service. 
	 * 
	 * @return true if it executed in its own thread, false
	 * otherwise. 
	 */
	@Override    
	public boolean usesOwnThread() {
		return true;
	}

	/**
	 * Returns the priority of the task.
	 * 
	 * @return the priority of the task. 
	 */
	@Override
	public int priority() {
		return LOW_PRIORITY;
	}


}
