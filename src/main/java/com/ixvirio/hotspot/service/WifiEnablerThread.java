/*
 * Runs one pass that decides whether to switch Wi-Fi on because the device is near a hotspot it
 * has used before. The thread takes its collaborators from the task's service, marks the task type
 * as running with the scheduler, and then works through a `do { } while (false)` block. Each guard
 * in that block either cancels the scheduled item, reschedules it to a backoff time, or simply
 * breaks out. If a guard does not stop the pass, the code gets a location and turns it into a
 * bounding box. Matching history entries are then stored in the connection history and can trigger
 * Wi-Fi enabling. Once the try block is entered, the finally block adds the run's duration,
 * decrements the outstanding-thread counter, signals the service wait object and unmarks the
 * running task.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotConnectionHistory.HotspotLocation;
import com.ixvirio.hotspot.service.HotspotConnectionHistory.WifiEnablerTask;
import com.ixvirio.hotspot.service.HotspotLocator.BoundingBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Worker thread for one execution of a `WifiEnablerTask`. It reads and writes the task's shared
 * fields (the wait object, the last-location flag and value, and the listener), so only one of
 * these threads should drive a given task at a time.
 */
class WifiEnablerThread extends Thread {

    /**
     * Tag passed to every `hotspotLog` call made by this thread.
     */
    private static final String TAG = "WifiEnablerTask";

    /**
     * Source of the service and of the location listener state that `run` waits on and reads back
     * after each location request.
     */
    final WifiEnablerTask task;
    /**
     * Start time supplied by the creator. The finally block subtracts it from the end time, so the
     * accumulated time counts from this instant and not from when `run` began.
     */
    final Date startTime;

    WifiEnablerThread(WifiEnablerTask task, Date startTime) {
        this.task = task;
        this.startTime = startTime;
    }

    @Override
    public void run() {

        Context context;
        HotspotPolicy policy;
        HotspotRadioControl radio;
        LocationManager locationManager;
        HotspotConnectionHistory connectionHistory;
        WiFiManager wifiManager;

        // All collaborators are fetched once up front. The rest of the pass uses these locals, and
        // only the scheduler is looked up again on each use.
        context = task.mHotspotService.getContext();
        policy = task.mHotspotService.getHotspotPolicy();
        radio = task.mHotspotService.getHotspotRadioControl();
        locationManager = task.mHotspotService.getLocationManager();
        connectionHistory = task.mHotspotService.getHotspotConnectionHistory();
        wifiManager = task.mHotspotService.getWiFiManager();

        // A new monitor is created for each run. Both location waits below synchronize on it and
        // time out on it. The scheduler is told the task type is running before the try, and the
        // finally block's `removeRunningTask` undoes that.
        task.mThreadWaitObj = new Object();
        /*
         * Mark the task as running with the scheduler
         */
        task.mHotspotService.getHotspotScheduler().addRunningTask(
                WifiEnablerTask.TYPE);
        // Everything after this point runs inside try/finally, so the running mark and the thread
        // counter are released even when the pass fails.
        try {
            // Previous matches are dropped first. Any break before matching therefore leaves an
            // empty match set rather than stale results from an earlier run.
            connectionHistory.clearMatchingLocations();
            /*
             * Length of the wifi enable attempt window: the task schedule
             * interval multiplied by five
             */
            long disablePeriod = 1000 *
                    policy.getValueInteger("connection-history-wifi-enable-task-schedule-interval") *
                    5;

            // `disablePeriod` is in milliseconds. For example, a schedule interval of 60 seconds
            // gives 1000 * 60 * 5 = 300000 ms. `startDate` serves as "now" when checking whether
            // the stored attempt period is stale.
            Date startDate = new Date();

            // The single-iteration loop lets each guard `break` straight to the end of the pass,
            // and from there to the finally block.
            do {
                // A disabled feature stops the schedule outright and clears the attempt window, so
                // a later re-enable starts a fresh window.
                if (connectionHistory == null || connectionHistory.isDisabled()) {
                    /*
                     * Cancel ourselves if the feature has been disabled
                     */
                    task.mHotspotService.getHotspotScheduler().cancelScheduleItem(WifiEnablerTask.TYPE);
                    connectionHistory.clearWifiEnableAttemptPeriod();
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Connection History feature disabled, returning");
                    break;
                }

                // Airplane mode, access-point mode and already-enabled Wi-Fi are each terminal.
                // The item is cancelled rather than backed off, and the attempt window is cleared.
                if (HotspotRadioControl.isAirplaneMode(context)) {
                    /*
                     * Cancel ourselves
                     * We typically only want to enable WiFi if it was not in airplane mode 
                     */
                    task.mHotspotService.getHotspotScheduler().cancelScheduleItem(WifiEnablerTask.TYPE);
                    connectionHistory.clearWifiEnableAttemptPeriod();
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Airplane Mode, returning");
                    break;
                }

                if (wifiManager.isWifiApEnabled()) {
                    /*
                     * Cancel ourselves
                     * We typically only want to enable WiFi if it was not in AP mode (Tethering)
                     */
                    task.mHotspotService.getHotspotScheduler().cancelScheduleItem(WifiEnablerTask.TYPE);
                    connectionHistory.clearWifiEnableAttemptPeriod();
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Access Point Mode enabled, returning");
                    break;
                }

                // There is nothing left to do once Wi-Fi is on, so the schedule is cancelled
                // instead of rescheduled.
                if (wifiManager.isWifiEnabled()) {
                    /*
                     * Cancel ourselves
                     * if wifi has already been enabled let's duck out
                     */
                    task.mHotspotService.getHotspotScheduler().cancelScheduleItem(WifiEnablerTask.TYPE);
                    connectionHistory.clearWifiEnableAttemptPeriod();
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: WiFi already enabled, returning");
                    break;
                }

                // The battery check only applies when running without external power.
                if (!HotspotRadioControl.isPowerConnected(context)) {
                    // A negative reading skips the threshold test and lets the pass continue. For
                    // example, with a threshold of 20, a reading of 15 cancels the schedule, while
                    // 25 or -1 continues.
                    double batteryCharged = HotspotRadioControl.batteryPercentCharged(context);
                    /* If we are running on battery then check to see if we are above the battery level threshold
                     * otherwise if running on A/C we want to simply let things continue
                     */
                    if (batteryCharged >= 0 &&
                            batteryCharged < policy.getValueInteger("radio-control-battery-level-threshold")) {
                        task.mHotspotService.getHotspotScheduler().cancelScheduleItem(WifiEnablerTask.TYPE);
                        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Battery level below threshold, returning");
                        break;
                    }
                }

                // From here the guards reschedule the item to the stored backoff end time instead
                // of cancelling it, so the task runs again once the backoff ends. The
                // user-disabled backoff is checked before the application-disabled one.
                if (radio.isWithinWifiDisabledTimeoutPeriod()) {
                    long backoffTill = radio.getWifiDisabledTimeoutPeriod();
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Within user disabled wifi backoff period, backing off until: " + new Date(backoffTill));

                    /*
                     * Reschedule the timer and let it try then
                     */
                    task.mHotspotService.getHotspotScheduler().rescheduleItem(WifiEnablerTask.TYPE, backoffTill);
                    connectionHistory.clearWifiEnableAttemptPeriod();
                    break;
                }

                // This is the same reschedule-to-backoff pattern, here for the period in which the
                // application itself turned Wi-Fi off.
                if (radio.isWithinWifiAppDisabledTimeoutPeriod()) {
                    long backoffTill = radio.getWifiAppDisabledTimeoutPeriod();
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Within application disabled wifi backoff period, backing off until: " + new Date(backoffTill));

                    /*
                     * Reschedule the timer and let it try then
                     */
                    task.mHotspotService.getHotspotScheduler().rescheduleItem(WifiEnablerTask.TYPE, backoffTill);
                    connectionHistory.clearWifiEnableAttemptPeriod();
                    break;
                }

                // This is the retry backoff set when a previous attempt window expired; the pass
                // waits until that time.
                if (connectionHistory.isWithinWifiEnableBackoffPeriod()) {
                    long backoffTill = connectionHistory.getWifiEnableBackoffPeriod();
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Within retry backoff period, backing off until: " + new Date(backoffTill));

                    /*
                     * Reschedule the timer and let it try then
                     */
                    task.mHotspotService.getHotspotScheduler().rescheduleItem(WifiEnablerTask.TYPE, backoffTill);
                    connectionHistory.clearWifiEnableAttemptPeriod();
                    break;
                }

                // This is the backoff set by an earlier pass that could not obtain an acceptable
                // location; it uses the same reschedule pattern.
                if (connectionHistory.isWithinUnAcceptableLocationBackoffPeriod()) {
                    long backoffTill = connectionHistory.getUnAcceptableLocationBackoffPeriod();
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Within unacceptable location backoff period, backing off until: " + new Date(backoffTill));

                    /*
                     * Reschedule the timer and let it try then
                     */
                    task.mHotspotService.getHotspotScheduler().rescheduleItem(WifiEnablerTask.TYPE, backoffTill);
                    connectionHistory.clearWifiEnableAttemptPeriod();
                    break;
                }

                // The attempt period is treated as a timestamp. It is restarted when it is unset
                // (zero or negative) or older than `disablePeriod`. For example, with
                // `disablePeriod` at 300000, a period stamped 400000 ms before `startDate` is
                // replaced with a new one.
                long attemptPeriod = connectionHistory.getWifiEnableAttemptPeriod();
                if (attemptPeriod <= 0 || startDate.getTime() - attemptPeriod > disablePeriod) {
                    connectionHistory.setWifiEnableAttemptPeriod();
                    attemptPeriod = connectionHistory.getWifiEnableAttemptPeriod();
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Setting wifi enable attempt period to: " + new Date(attemptPeriod));
                }

                // Even after a possible restart, a pass outside the attempt window converts the
                // window into a retry backoff. It clears the window, sets the backoff and
                // reschedules to the backoff end.
                if (!connectionHistory.isWithinWifiEnableAttemptPeriod()) {
                    connectionHistory.clearWifiEnableAttemptPeriod();
                    connectionHistory.setWifiEnableBackoffPeriod();
                    long backoffTill = connectionHistory.getWifiEnableBackoffPeriod();
                    task.mHotspotService.getHotspotScheduler().rescheduleItem(WifiEnablerTask.TYPE, backoffTill);
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Not in wifi enable attempt period");
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Rescheduling task, backing off until: " + new Date(backoffTill));
                    break;
                }

                // With no active history entries there is nothing to match. The pass ends without
                // cancelling or rescheduling, so the existing schedule stays as it is.
                ArrayList<HotspotLocation> hotspots = connectionHistory.getActiveHistoryEntries();
                if (hotspots.size() == 0) {
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: No hotspots to connect to, returning");
                    break;
                }

                /*
                 * We need to get the users location
                 * Do it first from the passive provider and then from the 
                 * actual provider
                 */
                task.mLastLocation = null;
                // The counters are read back from the connection history, which keeps them between
                // runs. Each request and each acceptable result below increments the entry for the
                // provider involved.
                Hashtable<String, Integer> providerRequests;									/*! hold the number of provider requests we make*/
                Hashtable<String, Integer> acceptableProviders;								    /*! hold the number of acceptable results from each provider*/
                providerRequests = connectionHistory.getLocationProviderRequests();
                acceptableProviders = connectionHistory.getLocationProviderAcceptableResults();

                /*
                 * Check to see if we are allowed to use GPS
                 */
                boolean allowGps = policy.getValueBoolean("connection-history-location-use-gps");
                // This records whether the network provider was tried first, and decides whether a
                // failed first attempt may fall back to GPS.
                boolean requestedNetworkUpdates = false;

                Location lastLocation;
                // The cached best location is tried first, and its request is counted under the
                // passive provider even when it is rejected.
                lastLocation = connectionHistory.getLastKnownBestLocation();

                /*
                 * Passive updates have been requested
                 */
                providerRequests.put(LocationManager.PASSIVE_PROVIDER,
                        providerRequests.get(LocationManager.PASSIVE_PROVIDER) + 1);

                // Fresh location requests are made only when the cached location is not
                // acceptable. Otherwise the else branch counts a passive success.
                if (!connectionHistory.locationAcceptable(lastLocation)) {
                    String provider;
                    if (lastLocation != null) {
                        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Unacceptable passive location" + ", provider = " + lastLocation.getProvider() + " , time = " + lastLocation.getTime() + " , accuracy = " + lastLocation.getAccuracy());
                    } else {
                        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Unacceptable passive location" + ", null");
                    }
                    /*
                     * Unacceptable location, try again with network or gps
                     */
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // The network provider is preferred over GPS. Updates are requested at a
                        // 2000 ms minimum interval and zero minimum distance, and are delivered on
                        // the service looper to the task's listener. The received flag is reset
                        // first so an earlier update is not mistaken for this one.
                        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Requesting network provider location updates");
                        task.mLocationUpdateReceived = false;
                        providerRequests.put(LocationManager.NETWORK_PROVIDER,
                                providerRequests.get(LocationManager.NETWORK_PROVIDER) + 1);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, task.mLocListener,
                                task.mHotspotService.getServiceLooper());
                        requestedNetworkUpdates = true;
                        provider = LocationManager.NETWORK_PROVIDER;
                    } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && allowGps) {
                        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Network provider disabled");
                        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Requesting gps provider location updates");
                        // GPS is used first only when the network provider is disabled and policy
                        // allows GPS. In that case there is no later fallback, because
                        // `requestedNetworkUpdates` stays false.
                        task.mLocationUpdateReceived = false;
                        providerRequests.put(LocationManager.GPS_PROVIDER,
                                providerRequests.get(LocationManager.GPS_PROVIDER) + 1);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, task.mLocListener,
                                task.mHotspotService.getServiceLooper());
                        provider = LocationManager.GPS_PROVIDER;
                    } else {
                        // With no usable provider, the pass sets the unacceptable-location backoff
                        // and reschedules to it. It also clears the attempt window and bumps the
                        // backoff count before leaving.
                        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Network provider disabled");
                        if (!allowGps) {
                            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Gps use is disabled from policy settings");
                        } else {
                            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Gps provider disabled");
                        }

                        connectionHistory.setUnAcceptableLocationBackoffPeriod();
                        long backoffTill = connectionHistory.getUnAcceptableLocationBackoffPeriod();
                        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Within unacceptable location backoff period, backing off until: " + new Date(backoffTill));

                        task.mHotspotService.getHotspotScheduler().rescheduleItem(WifiEnablerTask.TYPE, backoffTill);
                        connectionHistory.clearWifiEnableAttemptPeriod();
                        connectionHistory.setUnAcceptableLocationBackoffCount(
                                connectionHistory.getUnAcceptableLocationBackoffCount() + 1);
                        break;
                    }

                    /*
                     * The location updates were requested so let's wait for a notification
                     * the updated location has already been put into mLastLocation
                     */
                    synchronized(task.mThreadWaitObj) {
                        // The wait returns on a notify or on timeout: 10 seconds for the network
                        // provider and 60 seconds for GPS. The received flag, not the return of
                        // `wait`, decides whether a location arrived.
                        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                            task.mThreadWaitObj.wait(10000);
                        } else {
                            task.mThreadWaitObj.wait(60000);
                        }
                    }

                    /*
                     * Now cleanup
                     */
                    locationManager.removeUpdates(task.mLocListener);

                    // A timeout, or a wakeup without an update, leaves the flag false. The
                    // location is then treated as null, so `mLastLocation` from an earlier request
                    // is ignored.
                    if (task.mLocationUpdateReceived) {
                        lastLocation = task.mLastLocation;
                    } else {
                        lastLocation = null;
                    }

                    // A second chance is taken only if the first requested provider was the
                    // network provider. After a failed GPS request, the code falls through to the
                    // same wait and check again.
                    if (!connectionHistory.locationAcceptable(lastLocation)) {
                        if (lastLocation != null) {
                            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Unacceptable location" + ", provider = " + lastLocation.getProvider() + " , time = " + lastLocation.getTime() + " , accuracy = " + lastLocation.getAccuracy());
                        } else {
                            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: " + String.format("Unacceptable location, provider = %s, timed out", provider));
                        }

                        if (requestedNetworkUpdates) {
                            /*
                             * The network provider failed, fall back to gps if allowed
                             */
                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !allowGps) {
                                // The fallback needs GPS to be both enabled and allowed by policy.
                                // If either is missing, this ends the pass with the same
                                // unacceptable-location backoff as the earlier case.
                                if (!allowGps) {
                                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Gps use is disabled from policy settings");
                                } else {
                                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Gps provider disabled, no location update available");
                                }

                                connectionHistory.setUnAcceptableLocationBackoffPeriod();
                                long backoffTill = connectionHistory.getUnAcceptableLocationBackoffPeriod();
                                Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Within unacceptable location backoff period, backing off until: " + new Date(backoffTill));

                                task.mHotspotService.getHotspotScheduler().rescheduleItem(WifiEnablerTask.TYPE, backoffTill);
                                connectionHistory.clearWifiEnableAttemptPeriod();
                                connectionHistory.setUnAcceptableLocationBackoffCount(
                                        connectionHistory.getUnAcceptableLocationBackoffCount() + 1);
                                break;
                            }

                            // `provider` is switched to GPS here so the following wait uses the 60
                            // second timeout, and so a success is credited to GPS rather than to
                            // the network provider.
                            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Requesting gps provider location updates");
                            task.mLocationUpdateReceived = false;
                            provider = LocationManager.GPS_PROVIDER;
                            providerRequests.put(LocationManager.GPS_PROVIDER,
                                    providerRequests.get(LocationManager.GPS_PROVIDER) + 1);
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, task.mLocListener,
                                    task.mHotspotService.getServiceLooper());
                        }

                        /*
                         * Wait for the update again (either 10 or 60 seconds)
                         */
                        synchronized(task.mThreadWaitObj) {
                            // When there was no network attempt, this repeats the wait on the same
                            // GPS request. The flag was not reset in that path, so it still
                            // reflects the first wait.
                            if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                                task.mThreadWaitObj.wait(10000);
                            } else {
                                task.mThreadWaitObj.wait(60000);
                            }
                        }

                        /*
                         * Now cleanup
                         */
                        locationManager.removeUpdates(task.mLocListener);

                        // The outcome is read again after the second wait, under the same rule: no
                        // flag means a null location.
                        if (task.mLocationUpdateReceived) {
                            lastLocation = task.mLastLocation;
                        } else {
                            lastLocation = null;
                        }

                        // Failing this final check applies the unacceptable-location backoff,
                        // clears the window and increments the backoff count, as in the other dead
                        // ends.
                        if (!connectionHistory.locationAcceptable(lastLocation)) {
                            /*
                             * location updates have completed and the location is still not acceptable
                             * so we need to back off
                             */
                            if (lastLocation != null) {
                                Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Unacceptable location" + ", provider = " + lastLocation.getProvider() + " , time = " + lastLocation.getTime() + " , accuracy = " + lastLocation.getAccuracy());
                            } else {
                                Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: " + String.format("Unacceptable location, provider = %s, timed out", provider));
                            }

                            connectionHistory.setUnAcceptableLocationBackoffPeriod();
                            long backoffTill = connectionHistory.getUnAcceptableLocationBackoffPeriod();
                            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Within unacceptable location backoff period, backing off until: " + new Date(backoffTill));

                            task.mHotspotService.getHotspotScheduler().rescheduleItem(WifiEnablerTask.TYPE, backoffTill);
                            connectionHistory.clearWifiEnableAttemptPeriod();
                            connectionHistory.setUnAcceptableLocationBackoffCount(
                                    connectionHistory.getUnAcceptableLocationBackoffCount() + 1);
                            break;
                        }
                    }
                    // Success is credited to whichever provider was last requested: network, or
                    // GPS after a fallback.
                    acceptableProviders.put(provider, acceptableProviders.get(provider) + 1);
                } else {
                    // The passive path counts its success under the passive provider key and does
                    // not request any updates.
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Found acceptable passive location");
                    acceptableProviders.put(LocationManager.PASSIVE_PROVIDER,
                            acceptableProviders.get(LocationManager.PASSIVE_PROVIDER) + 1);
                }

                // `Locale.US` fixes the decimal separator in the logged accuracy and coordinates.
                Hotspot.hotspotLog(TAG, String.format(Locale.US, "X-Radio Location Trigger: Acceptable location obtained  %s , %s , %f , %f , %f" ,
                        lastLocation.getProvider(), new Date(lastLocation.getTime()),
                        lastLocation.getAccuracy(), lastLocation.getLongitude(), lastLocation.getLatitude()));

                // A negative policy radius is clamped to zero, so the bounding box is never built
                // with a negative margin.
                int errorRadius = policy.getValueInteger("connection-history-additional-error-radius");
                if (errorRadius < 0) {
                    errorRadius = 0;
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Invalid value for connection-history-additional-error-radius");
                }
                /*
                 * Now we need to build a bounding box around the location reported,
                 * delta will be the total error radius around the location reported
                 */
                int delta = errorRadius;
                // The device location widened by `delta` becomes the search box that each stored
                // hotspot box is tested against.
                BoundingBox srcBB = HotspotLocator.calculateBoundingBox(lastLocation, delta);

                /*
                 * We have a bounding box with the error to make a match with we must now
                 * run through the cache of active hotspots to see if there is a match between
                 * where we are and a location history that we have already seen
                 */
                boolean match = false;
                ArrayList<HotspotLocation> matchingLocations = new ArrayList<HotspotLocation>();

                // Every active entry is checked rather than stopping at the first hit, so all
                // overlapping hotspots end up in the match list.
                for (HotspotLocation location : hotspots) {
                    /*
                     * Check if the bounding box is actually set to something
                     * If a bounding box did get set and there is an overlap there is a match
                     */
                    if (!location.mBox.isEmpty() &&
                            srcBB.overlaps(location.mBox)) {
                        match = true;
                        matchingLocations.add(location);
                    }
                }

                // The list is stored even when it is empty. This replaces whatever the clear at
                // the start of the pass left behind.
                connectionHistory.setMatchingLocations(matchingLocations);

                // `match` is true exactly when at least one entry was added, so it agrees with
                // `matchingLocations.size() > 0`.
                if (match) {
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: " + String.format("Found %d overlapping hotspots", matchingLocations.size()));
                    for (int i = 0; i < matchingLocations.size(); i++) {
                        HotspotLocation location = matchingLocations.get(i);
                        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: " + String.format("Overlapping hotspot found, SSID = %s BSSID = %s", location.mSsid, location.mBssid));
                    }

                    // A successful enable ends the schedule. A failed one stamps a fresh attempt
                    // window, so the next scheduled pass keeps trying within it.
                    if (radio.triggerEnableWifi(HotspotRadioControl.TRIGGER_LOCATION, false)) {
                        task.mHotspotService.getHotspotScheduler().cancelScheduleItem(WifiEnablerTask.TYPE);
                    } else {
                        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: WiFi not enabled, triggerEnableWifi failed");
                        connectionHistory.setWifiEnableAttemptPeriod();
                    }
                } else {
                    // No overlap leaves the schedule and the attempt window untouched, so the next
                    // scheduled pass tries again.
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: No overlaping hotspots found to connect to");
                }

            } while (false);
        } catch (Throwable t) {
            // Any throwable, including an interrupt during a wait, unregisters the listener. This
            // stops it from receiving updates after the pass has ended.
            locationManager.removeUpdates(task.mLocListener);

            // The throwable is logged and not rethrown, so the finally block's cleanup runs and
            // the thread ends quietly.
            Hotspot.hotspotLog(TAG, "Throwable in thread: " + t.toString());
            Hotspot.hotspotLogStackTrace(TAG, t);
        } finally {
            /*
             * Add this run's duration to the accumulated task time
             */
            Date endTime = new Date();

            // The duration is measured from the constructor's `startTime`. For example, a start at
            // t and an end at t + 2500 ms adds 2500 to the running total.
            long accumulatedTime = WifiEnablerTask.getAccumulatedTime();
            accumulatedTime = accumulatedTime + (endTime.getTime() - startTime.getTime());

            WifiEnablerTask.setAccumulatedTime(accumulatedTime);

            /*
             * Un-mark the thread as running
             */
            task.mHotspotService.getOutstandingThreads().decrementAndGet();
            // The service wait object is signalled after the outstanding-thread counter is
            // decremented, so anything woken by the signal sees the lowered count.
            HotspotService.signalWaitObject();
            // This pairs with the `addRunningTask` call made before the try, so the scheduler no
            // longer reports this task type as running.
            task.mHotspotService.getHotspotScheduler().removeRunningTask(WifiEnablerTask.TYPE);
        }
    }
}
