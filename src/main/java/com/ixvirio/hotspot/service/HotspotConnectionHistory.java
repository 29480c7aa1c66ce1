/*
 * Keeps a SQLite history of Wi-Fi access points the device has used, one row per BSSID and
 * hex-encoded SSID pair, with security flags, last-use time, connection count and an encrypted
 * location string. Rows are capped at a capacity by deleting the oldest TS first, and the
 * open()/close() pair owns the single database handle. Deadlines for backoff and attempt periods,
 * and an encrypted test phrase that detects a changed key, live in the "hotspotservice" shared
 * preferences. On a worker thread, disableWifiIfOutsideBox gets a location fix and asks the radio
 * control to turn Wi-Fi off when no matching hotspot's box overlaps it. The nested task
 * reschedules that check, and HotspotLocation carries one row and serializes its location part.
 */
package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.Bundle;

import com.ixvirio.hotspot.core.CoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.core.Hotspot.hotspotLogStackTrace;
import com.ixvirio.hotspot.core.Hotspot;

/**
 * The class lower-cases and upper-cases strings and formats log text without a Locale; this
 * annotation silences the lint default-locale warning for all of it.
 */
@SuppressLint("DefaultLocale")
public class HotspotConnectionHistory {

    public static final String           TAG                                             = "HotspotConnectionHistory";

    /**
     * Set by open() and set to null by close(). Most query and write methods dereference it
     * without a null check, so they assume a successful open() has run since the last close().
     */
    private                SQLiteDatabase mDatabase;

    /**
     * The table holds one row per BSSID and SSID pair; every lookup, update and delete here
     * filters on both columns together.
     */
    public static final String           HISTORY_TABLE                                   = "connhistory";

    /**
     * The string-keyed methods trim and lower-case the BSSID before using it; the
     * HotspotLocation-keyed methods use loc.mBssid exactly as given, so that caller must pass the
     * same form.
     */
    public static final String           BSSID                                           = "bssid";

    /**
     * Stored as CoreUtils.hexString of the SSID, so every query hex-encodes its argument first and
     * every read runs CoreUtils.unhexString on the column.
     */
    public static final String           SSID                                            = "ssid";

    public static final String           SECURITY                                        = "security";

    /**
     * Milliseconds since the epoch of the last add, touch, bump or update; it orders the active
     * list, decides the freshness check and chooses rows for both purges.
     */
    public static final String           TS                                              = "timestamp";

    /**
     * Holds mDataCryptor's encryption of getLocationDataString(). The string form of
     * addHistoryEntry never writes it, and getActiveHistoryEntries skips rows where it is null.
     */
    public static final String           LOCDATA                                         = "data";

    /**
     * Connection counter, raised by one in bumpHistoryEntryConnectionCount and used as the second
     * sort key after TS.
     */
    public static final String           CONNCOUNT                                       = "conncount";

    /**
     * Upper bound on how long a location request counts as in progress after
     * markLocationUpdateInProgress (locationUpdateInProgress adds it to the stored time).
     */
    private static final int      GPS_LOCATION_TIME_OUT                           = 60000;

    /**
     * Longest time disableWifiIfOutsideBoxInternal blocks waiting for a network fix before it
     * treats the fix as missing.
     */
    private static final int      NETWORK_LOCATION_TIME_OUT                       = 10000;

    /**
     * Passed to requestLocationUpdates together with the distance below: at most one update every
     * 2000 ms, and any movement, even none, allows an update.
     */
    private static final long     LOCATION_UPDATE_MIN_TIME                        = 2000;

    private static final float    LOCATION_UPDATE_MIN_DISTANCE                    = 0;

    /**
     * A row counts as fresh enough to rewrite only when its TS is more than this delta in the
     * past. Example: TS 100000 and now 104000 gives 99000 > 100000, false, so no rewrite; at now
     * 106000, 101000 > 100000 is true and the row is rewritten.
     */
    private static final long     MIN_FRESHNESS_TIME_DELTA                        = 5000;                       /*
                                                                                                                 * in milliseconds
                                                                                                                 */

    /*
     * The default store max capacity value;
     */
    private static final int      DEFAULT_HOTSPOT_CAPACITY                        = 64;

    /*
     * The default store active value (representing the active entries in the store).
     */
    private static final int      DEFAULT_HOTSPOT_ACTIVE                          = 3;

    /**
     * Preference key for the ciphertext of CLEARTEXT_TEST_PHRASE. Decrypting it with the current
     * cryptor shows whether the key has changed since the database was written.
     */
    private static final String   ENCRYPTED_TEST_PHRASE_PREF                      =
                                                                                        "HOTSPOTCONNECTIONHISTORY_ENCRYPTED_TEST_PHRASE_PREF";

    /**
     * Preference key for the time at which a location request was marked; an absent key reads as
     * 0, meaning no request is in progress.
     */
    private static final String   LAST_LOCATION_UPDATE_PREF                       =
                                                                                        "HOTSPOTCONNECTIONHISTORY_LAST_LOCATION_UPDATE";

    private static final String   WIFI_DISABLED_BY_APP_PREF                       =
                                                                                        "HOTSPOTCONNECTIONHISTORY_WIFI_DISABLED_WIFI_BY_APP";

    /**
     * Preference key for the end of the Wi-Fi enable attempt period, in milliseconds;
     * isWithinWifiEnableAttemptPeriod compares the current time against it.
     */
    private static final String   WIFI_ENABLE_ATTEMPT_UNTIL_TS_PREF               =
                                                                                        "HOTSPOTCONNECTIONHISTORY_WIFI_ENABLE_ATTEMPT_UNTIL_TS";

    private static final String   WIFI_DISABLE_ATTEMPT_UNTIL_TS_PREF              =
                                                                                        "HOTSPOTCONNECTIONHISTORY_WIFI_DISABLE_ATTEMPT_UNTIL_TS";

    /**
     * Preference key for the end of the Wi-Fi enable backoff period, read and cleared the same way
     * as the attempt deadline.
     */
    private static final String   WIFI_ENABLE_BACKOFF_UNTIL_TS_PREF               =
                                                                                        "HOTSPOTCONNECTIONHISTORY_WIFI_ENABLE_BACKOFF_UNTIL_TS";

    private static final String   WIFI_DISABLE_BACKOFF_UNTIL_TS_PREF              =
                                                                                        "HOTSPOTCONNECTIONHISTORY_WIFI_DISABLE_BACKOFF_UNTIL_TS";

    /**
     * Preference key for the end of the backoff after an unacceptable location;
     * setUnAcceptableLocationBackoffPeriod writes it and clearUnAcceptableLocationBackoffPeriod
     * removes it.
     */
    private static final String   UNACCEPTABLE_LOCATION_BACKOFF_UNTIL_TS_PREF     =
                                                                                        "HOTSPOTCONNECTIONHISTORY_UNACCEPTABLE_LOCATION_BACKOFF_UNTIL_TS";

    /**
     * Known plaintext. Only equality with the decrypted preference matters, so changing this value
     * makes clientFingerPrintChanged report a change once and wipe the database.
     */
    private static final String   CLEARTEXT_TEST_PHRASE                           =
                                                                                        "Ixvirio Rocks!";

    /*
     * Global needed stuff
     */

    HotspotService                mHotspotService;

    /**
     * Only open() reads this flag, to choose between a readable and a writable database; the write
     * methods do not consult it.
     */
    private boolean               mReadOnly;

    /*
     * The current internet hotspot capacity (or hotspot memory or storage).
     */
    private int                   mHotspotMaxCapacity;

    /*
     * The current internet hotspot active (used for listing or display).
     */
    private int                   mHotspotActive;

    /**
     * Remembered by open() so that reopen() without an argument opens the same storage, internal
     * or wrapped in DatabaseContext, as the last open.
     */
    private boolean               mExtDB;

    /**
     * Replaced on every open(). The previous helper is dropped, and close() only closes mDatabase.
     */
    private DatabaseHelper        mDBHelper;

    /**
     * Built from the hfp argument and used to encrypt LOCDATA and the test phrase. When hfp is
     * null it is never created, and mDisabled is set instead.
     */
    private DataCryptor           mDataCryptor;

    /**
     * When true, the add, bump, fetch, list, touch, update and delete-by-id methods skip the
     * database and return null, an empty entry or an empty list.
     */
    private boolean               mDisabled;

    /**
     * Empty until setCurrentBssid runs, so readers never see null from getCurrentBssid; once set
     * it holds the trimmed, lower-cased BSSID.
     */
    private String                mCurrentBssid;

    /*
     * Statistics gathering only
     */
    private Hashtable<String, Integer>      mLocationProviderRequests                       =
                                                                                                new Hashtable<String, Integer>(
                                                                                                        3);

    /**
     * Per-provider counters keyed by the three LocationManager provider names and zeroed by the
     * constructor and by resetStatistics. The getter hands out this live table, not a copy.
     */
    private Hashtable<String, Integer>      mLocationProviderAcceptableResults              =
                                                                                                new Hashtable<String, Integer>(
                                                                                                        3);

    /**
     * Plain counter with no synchronization; only its setter and resetStatistics change it.
     */
    private int                   mUnAcceptableLocationBackoffCount               = 0;

    /**
     * The hotspots checked against the location hit box. setMatchingLocations replaces the
     * reference, so clearMatchingLocations empties the caller's list object itself.
     */
    private ArrayList<HotspotLocation> mCurrentMatchingLocations                       =
                                                                                                new ArrayList<HotspotLocation>();

    /**
     * Monitor shared by the worker thread, which waits on it, and mLocListener, which notifies it
     * from the service looper thread. The constructor creates it before any listener is
     * registered.
     */
    Object                               mThreadLocationWaitObj;

    /**
     * Written by the listener on the looper thread and read by the worker only after the wait, and
     * only when mLocationUpdateReceived is true.
     */
    Location                             mLastLocation;

    /**
     * Reset to false at the start of each check and set true before notifyAll. A timed wait
     * returns the same way on timeout as on notify, so this flag is how the worker tells a real
     * fix from a timeout.
     */
    boolean                              mLocationUpdateReceived;

    /**
     * Registered only for the network request in disableWifiIfOutsideBoxInternal. Fixes that fail
     * locationAcceptable are dropped, so the waiter keeps waiting until a good fix or the timeout.
     */
    private LocationListener             mLocListener             =
                                                                          new LocationListener() {
                                                                              @Override
                                                                              public void onLocationChanged(Location location) {
                                                                                  // The fix is filtered before the fields are written,
                                                                                  // so mLastLocation is only replaced by a fix that
                                                                                  // was acceptable when it arrived.
                                                                                  if (locationAcceptable(location)) {
                                                                                      mLastLocation = location;
                                                                                      mLocationUpdateReceived = true;
                                                                                      // notifyAll must be called while holding the
                                                                                      // monitor, otherwise it throws
                                                                                      // IllegalMonitorStateException. If the notify comes
                                                                                      // before the worker starts waiting, the flag set
                                                                                      // just above still reports the fix after the
                                                                                      // timeout.
                                                                                      synchronized (mThreadLocationWaitObj) {
                                                                                          mThreadLocationWaitObj.notifyAll();
                                                                                      }
                                                                                  }
                                                                              }

                                                                              // Status and provider on/off callbacks are ignored;
                                                                              // a provider going away just lets the wait run to
                                                                              // its timeout.
                                                                              @Override
                                                                              public void onStatusChanged(String provider, int status, Bundle extras) {
                                                                              }

                                                                              @Override
                                                                              public void onProviderEnabled(String provider) {
                                                                              }

                                                                              @Override
                                                                              public void onProviderDisabled(String provider) {
                                                                              }
                                                                          };

    /**
     * The Constructor.
     *
     * @param hotspotService the associated Hotspot Service
     */
    public HotspotConnectionHistory(HotspotService hotspotService,
                                    int hotspotMaxCapacity,
                                    int hotspotActive,
                                    boolean externalDB,
                                    boolean readOnly,
                                    String hfp) {

        // Created first because mLocListener synchronizes on it, and the listener object already
        // exists as a field initializer.
        mThreadLocationWaitObj = new Object();

        mReadOnly = readOnly;

        mHotspotService = hotspotService;

        // A non-null default, so getCurrentBssid is usable before setCurrentBssid has been called.
        mCurrentBssid = "";

        mDisabled = false;

        /*
         * Initialize location acquire and acceptable results stats
         */
        mLocationProviderRequests.put(LocationManager.GPS_PROVIDER, 0);
        // The same zeroing happens again in resetStatistics; keeping both lists of keys in step
        // keeps the statistics tables consistent.
        mLocationProviderRequests.put(LocationManager.NETWORK_PROVIDER, 0);
        mLocationProviderRequests.put(LocationManager.PASSIVE_PROVIDER, 0);
        mLocationProviderAcceptableResults.put(LocationManager.GPS_PROVIDER, 0);
        mLocationProviderAcceptableResults.put(LocationManager.NETWORK_PROVIDER,
                0);
        mLocationProviderAcceptableResults.put(LocationManager.PASSIVE_PROVIDER,
                0);

        /*
         * Dependencies, disable if cannot be established
         */

        if (hfp == null) {
            // Without a fingerprint no cryptor is created and no database is opened, so mDatabase
            // stays null and the capacity fields stay 0.
            hotspotLog(TAG, "invalid client finger print");
            mDisabled = true;

        } else {
            // The cryptor must be built before clientFingerPrintChanged and open(), because both
            // use it (the test phrase and the LOCDATA column).
            mDataCryptor = new DataCryptor(hfp);

            if (!mDataCryptor.isInitalized()) {
                // A cryptor that fails to initialize disables the history, and the capacity values
                // and the database are then left untouched.
                hotspotLog(TAG, "data cryptor failed to initialize");
                mDisabled = true;

            } else {

                /*
                 * Handle values independent of dependencies
                 */
                if (hotspotMaxCapacity <= 0) {
                    hotspotLog(TAG, "invalid value for store capacity");
                    hotspotMaxCapacity = HotspotConnectionHistory.DEFAULT_HOTSPOT_CAPACITY;
                }
                if (hotspotActive <= 0) {
                    hotspotLog(TAG, "invalid value for store active");
                    hotspotActive = HotspotConnectionHistory.DEFAULT_HOTSPOT_ACTIVE;
                }
                // Worked example: capacity -1 and active 5 become 64 and 5; capacity 2 and active
                // 0 become 2 and 3, and then 3 > 2 clamps active down to 2.
                if (hotspotActive > hotspotMaxCapacity) {
                    hotspotLog(TAG, "active size > capacity size");
                    hotspotActive = hotspotMaxCapacity;
                }
                mHotspotMaxCapacity = hotspotMaxCapacity;
                mHotspotActive = hotspotActive;

                // Checked only here because both clientFingerPrintChanged and open() read shared
                // preferences and the context through the service.
                if (null == mHotspotService) {
                    hotspotLog(TAG, "null HotspotService");
                    mDisabled = true;

                } else {

                    /*
                     * Check if our stored client finger print has changed - if so, then remove the
                     * old database and create a new one
                     */
                    if (clientFingerPrintChanged()) {
                        // Rows written under the old key could not be decrypted, so the database
                        // is deleted before opening. Only the storage chosen by externalDB is
                        // removed, and open() then creates an empty one.
                        removeDatabase(externalDB);
                    }
                    // open() closes any earlier handle, builds the helper for the chosen storage
                    // and trims rows above the capacity.
                    open(externalDB);
                }
            }
        }
    }

    /**
     * Returns true when the preference is missing, the ciphertext does not decrypt, or it decrypts
     * to something other than CLEARTEXT_TEST_PHRASE. In each of those cases it also stores a fresh
     * ciphertext under the current key, so the next start compares equal and does not wipe again.
     */
    private boolean clientFingerPrintChanged() {
        boolean changed = false;

        SharedPreferences settings =
                mHotspotService.getContext().getSharedPreferences(
                        "hotspotservice", Context.MODE_PRIVATE);

        /*
         * a non-existent pre-store is considered a changed entity
         */
        String store = settings.getString(ENCRYPTED_TEST_PHRASE_PREF, null);
        // A first run has no stored phrase, so it is treated as a change: an empty database gets
        // removed and recreated, which costs nothing.
        if (store == null) {
            changed = true;
        }

        /*
         * decrypt the existing store and compare against the cleartext test phrase
         */
        if (!changed) {
            // A different key typically gives null or unrelated text here, and both count as a
            // change.
            String testPhrase = mDataCryptor.decryptToString(store);
            if (testPhrase == null
                    || !testPhrase.equals(CLEARTEXT_TEST_PHRASE)) {
                changed = true;
            }
        }

        /*
         * if the old store is considered non-existent or invalid, reset by encrypting and placing
         * the expected cleartext phrase in shared prefs
         */
        if (changed) {
            SharedPreferences.Editor editor = settings.edit();
            String testPhrase = mDataCryptor.encrypt(CLEARTEXT_TEST_PHRASE);
            editor.putString(ENCRYPTED_TEST_PHRASE_PREF, testPhrase);
            // commit() writes synchronously, so the new test phrase is on disk before the caller
            // removes and reopens the database.
            editor.commit();
        }
        return changed;
    }

    /**
     * Runs on the worker thread started by disableWifiIfOutsideBox and may block for the network
     * timeout. First it uses an acceptable cached fix; otherwise it asks the network provider and
     * waits. Then it disables Wi-Fi when there is no acceptable fix or when none of the matching
     * hotspot boxes overlaps a hit box around the fix.
     */
    final void disableWifiIfOutsideBoxInternal() {

        mHotspotService.getContext();
        HotspotPolicy hsPolicy = mHotspotService.getHotspotPolicy();
        HotspotRadioControl hotspotRadioControl =
                mHotspotService.getHotspotRadioControl();
        LocationManager lm = mHotspotService.getLocationManager();
        mHotspotService.getWiFiManager();

        Location newloc = null;
        boolean waitForLocation = false;
        // Clears any true left from an earlier run, so an old fix cannot be mistaken for a reply
        // to this request.
        mLocationUpdateReceived = false;

        /*
         * First pull the last cached location value and evaluate it
         */
        newloc = getLastKnownBestLocation();
        // An acceptable cached fix avoids registering a listener and waiting. In that case newloc
        // holds the fix and waitForLocation stays false.
        if (locationAcceptable(newloc)) {
            mLocationUpdateReceived = true;
            hotspotLog(TAG,
                    "X-Radio Location Trigger: Found acceptable passive location");
        } else {

            /*
             * Invalid cached location, issue/register location request to the best provider
             */
            if (newloc != null) {
                hotspotLog(TAG,
                        "X-Radio Location Trigger (disableWifiIfOutsideBox): Unacceptable passive location, provider = "
                                + newloc.getProvider() + " , time = "
                                + newloc.getTime() + " , accuracy = "
                                + newloc.getAccuracy());
            } else {
                hotspotLog(TAG,
                        "X-Radio Location Trigger (disableWifiIfOutsideBox): Unacceptable passive location, null");
            }

            /*
             * Try the network provider first, being the fastest
             */
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                hotspotLog(TAG,
                        "X-Radio Location Trigger: Requesting network provider location updates");
                // Updates are delivered on the service looper, so the listener runs on that thread
                // while this worker thread blocks on the monitor below.
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE,
                        mLocListener, mHotspotService.getServiceLooper());
                waitForLocation = true;
            } else {
                /*
                 * terminate, nothing to info to act
                 */
                hotspotLog(TAG,
                        "X-Radio Location Trigger (disableWifiIfOutsideBox): network provider unavailable, null");
                hotspotLog(
                        TAG,
                        "X-Radio: No connection made for trigger, invalid cached location, no network provider, disabling wifi");
                // With no usable cached fix and the network provider off there is nothing to test,
                // so the enable period is cleared and Wi-Fi is turned off at once.
                hotspotRadioControl.clearWifiEnableConnectionPeriod();
                hotspotRadioControl.triggerDisableWifi(HotspotRadioControl.TRIGGER_LOCATION);
                return;

            }
        }

        /*
         * Wait for the requested location from the installed location listener
         */
        if (waitForLocation) {
            // The try covers the wait, which can throw InterruptedException, and the listener
            // removal; any exception counts as no location.
            try {
                // The monitor must be held to call wait(); wait releases it, so the listener can
                // take it to notify.
                synchronized (mThreadLocationWaitObj) {
                    // Both sides are the same constant, so this branch runs and the wait is capped
                    // at NETWORK_LOCATION_TIME_OUT, 10000 ms.
                    if (LocationManager.NETWORK_PROVIDER
                            .equals(LocationManager.NETWORK_PROVIDER)) {
                        mThreadLocationWaitObj
                                .wait(NETWORK_LOCATION_TIME_OUT);
                    } else {
                        mThreadLocationWaitObj.wait(GPS_LOCATION_TIME_OUT);
                    }
                }

                /*
                 * No longer need for location updates
                 */
                lm.removeUpdates(mLocListener);
                // The flag, not the way wait returned, decides the result: it is true only if the
                // listener stored an acceptable fix before or during the wait.
                if (!mLocationUpdateReceived) {
                    newloc = null;
                } else {
                    newloc = mLastLocation;
                }

            } catch (Exception ex) {
                // On an exception newloc becomes null, so the acceptability check below fails and
                // Wi-Fi is disabled.
                hotspotLogStackTrace(TAG, ex);
                newloc = null;
            }
        }

        /*
         * Now evaluate the result for sanity
         */
        if (!locationAcceptable(newloc)) {
            /*
             * terminate and disable wifi if either location cannot be found or is not considered
             * acceptable
             */
            hotspotLog(TAG,
                    "X-Radio: No connection made for trigger, invalid location, disabling wifi");
            // Each of the three disable paths in this method clears the enable period first and
            // then triggers the disable with TRIGGER_LOCATION.
            hotspotRadioControl.clearWifiEnableConnectionPeriod();
            hotspotRadioControl.triggerDisableWifi(HotspotRadioControl.TRIGGER_LOCATION);
            return;
        }

        /*
         * Create our special hit box
         */
        int erad =
                hsPolicy.getValueInteger("connection-history-additional-error-radius");
        // A negative policy radius is clamped to 0, so the hit box is still built around the fix
        // itself.
        if (erad < 0) {
            hotspotLog(TAG,
                    "X-Radio Location Trigger: Invalid value for connection-history-additional-error-radius");
            erad = 0;
        }
        // Builds the hit box around the fix, widened by erad meters, which every hotspot box is
        // then tested against.
        HotspotLocator.BoundingBox GPSBox = HotspotLocator.calculateBoundingBox(newloc, erad);

        /*
         * A network is eliminated if its bounding box does not intersect the hit box. A network
         * without a bounding box is also eliminated. If networks exist within the bounding box,
         * then wifi is not disabled.
         */
        boolean networksInBox = false;
        // Uses the list last passed to setMatchingLocations. An empty list finds no overlap, so
        // Wi-Fi is disabled.
        ArrayList<HotspotLocation> locs = getMatchingLocations();
        Iterator<HotspotLocation> i = locs.iterator();
        while (i.hasNext()) {
            HotspotLocation loc = i.next();
            // Entries with an empty box, such as those without a stored fix, can never keep Wi-Fi
            // on.
            if (!loc.mBox.isEmpty()) {
                if (GPSBox.overlaps(loc.mBox)) {
                    hotspotLog(TAG, String
                            .format(
                                    "X-Radio Location Trigger: Overlapping hotspot found, SSID = %s BSSID = %s",
                                    loc.mSsid, loc.mBssid));
                    networksInBox = true;
                    // One overlapping hotspot is enough to keep Wi-Fi on, so the scan stops at the
                    // first match.
                    break;
                }
            }
        }

        /*
         * If no known hotspot networks are evaluated as being in our GPS derived hit box, disable
         * wifi ;)
         */
        if (!networksInBox) {
            hotspotLog(TAG,
                    "X-Radio: No connection made for trigger, no locations in the box, disabling wifi");
            // Reached only when no box overlapped; the method simply returns when a hotspot is in
            // range.
            hotspotRadioControl.clearWifiEnableConnectionPeriod();
            hotspotRadioControl.triggerDisableWifi(HotspotRadioControl.TRIGGER_LOCATION);
            return;
        }
    }

    /**
     * Returns 0 when no request was ever marked or after unmarkLocationUpdateInProgress removed
     * the key.
     */
    private long getLastLocationUpdateTime() {
        return mHotspotService
                .getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
                .getLong(LAST_LOCATION_UPDATE_PREF, 0);
    }

    /**
     * Returns false when the service, the context or the database is null, and true once a handle
     * is open and the purge has run. close() runs first so a reopen releases the previous handle
     * before the helper is replaced.
     */
    private boolean open(boolean useExternalDatabase) {
        boolean result = false;

        close();
        mExtDB = useExternalDatabase;
        if (null == mHotspotService) {
            hotspotLog(TAG, "open - null HotspotService");
        } else {
            Context context = mHotspotService.getContext();
            if (null == context) {
                hotspotLog(TAG, "open - null context");
            } else {
                // The external flag only changes the Context handed to DatabaseHelper;
                // DatabaseContext decides where the file lives.
                if (mExtDB) {
                    mDBHelper =
                            new DatabaseHelper(
                                    new DatabaseContext(context));
                    hotspotLog(TAG, "using external database");
                } else {
                    mDBHelper =
                            new DatabaseHelper(
                                    context);
                    hotspotLog(TAG, "using internal database");
                }
                // A read-only history gets a readable handle, so write calls made afterwards go to
                // that handle.
                if (!mReadOnly) {
                    mDatabase = mDBHelper.getWritableDatabase();
                } else {
                    mDatabase = mDBHelper.getReadableDatabase();
                }
                if (mDatabase == null) {
                    hotspotLog(TAG, "error creating database");
                } else {
                    // Turns on SQLiteDatabase's own locking around database access, in addition to
                    // the synchronized methods of this class.
                    mDatabase.setLockingEnabled(true);
                    // Reserves no extra slot and only trims down to capacity. Example: 70 rows
                    // left by an earlier run with a larger capacity and a capacity of 64 now, so
                    // the 6 oldest rows by TS are deleted.
                    purgeExtraCapacity(0);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * This statically removes both the external and the internal database.
     *
     * @param hotspotService the associated Hotspot Service
     */
    public static synchronized void removeDatabase(
            HotspotService hotspotService) {

        hotspotService.getHotspotPolicy();

        // The file is resolved through DatabaseContext for the external copy and removed directly;
        // the internal copy is then removed through Context.deleteDatabase, so this overload
        // clears both. Being static synchronized, it locks the class object, not an instance.
        File dbFile =
                (new DatabaseContext(hotspotService.getContext()))
                        .getDatabasePath("uhdata1");
        if ((dbFile != null) && dbFile.exists()) {
            dbFile.delete();
        }
        hotspotService.getContext().deleteDatabase(
                "uhdata1");
    }

    /**
     * This statically removes the database
     *
     * @param hotspotService the associated Hotspot Service
     * @param externalDB     true or false
     */
    public static synchronized void removeDatabase(
            HotspotService hotspotService,
            boolean externalDB) {

        // Unlike the overload above, this one removes only the storage the flag selects, which is
        // what the constructor needs after a fingerprint change.
        if (externalDB) {
            File dbFile =
                    (new DatabaseContext(hotspotService.getContext()))
                            .getDatabasePath("uhdata1");
            if ((dbFile != null) && dbFile.exists()) {
                dbFile.delete();
            }
        } else {
            hotspotService.getContext().deleteDatabase(
                    "uhdata1");
        }
    }

    /**
     * Removing the key, rather than writing 0, makes getLastLocationUpdateTime return its default
     * of 0.
     */
    private void removeLastLocationUpdateTime() {
        SharedPreferences.Editor editor =
                mHotspotService
                        .getContext()
                        .getSharedPreferences(
                                "hotspotservice",
                                Context.MODE_PRIVATE)
                        .edit();
        editor.remove(LAST_LOCATION_UPDATE_PREF);
        editor.commit();
    }

    /**
     * Stores an absolute millisecond time; locationUpdateInProgress measures GPS_LOCATION_TIME_OUT
     * from it.
     */
    private void setLastLocationUpdateTime(long time) {
        SharedPreferences.Editor editor =
                mHotspotService
                        .getContext()
                        .getSharedPreferences(
                                "hotspotservice",
                                Context.MODE_PRIVATE)
                        .edit();
        editor.putLong(LAST_LOCATION_UPDATE_PREF, time);
        editor.commit();
    }

    /*
     * Internal public accessors, mutators, and utility functions
     */

    /**
     * Get the acceptable gps location accuracy.
     *
     * @return The acceptable gps location in meters
     */
    public int acceptableGpsLocationAccuracy() {
        // Policy value in meters. A non-positive value is only logged and returned as it is, so
        // locationIsAccurate then accepts only fixes whose reported accuracy is at or below it.
        int accur =
                mHotspotService
                        .getHotspotPolicy()
                        .getValueInteger(
                                "connection-history-location-accuracy-gps");
        if (accur <= 0) {
            hotspotLog(TAG, "invalid gps location accuracy");
        }
        return accur;
    }

    /**
     * Get the acceptable network (GSM or CDMA) location accuracy.
     *
     * @return The acceptable network (GSM or CDMA) location in meters
     */

    public int acceptableNetworkLocationAccuracy() {
        // Also the threshold for passive and any other provider that is not GPS, because
        // locationIsAccurate falls back to it.
        int accur =
                mHotspotService
                        .getHotspotPolicy()
                        .getValueInteger(
                                "connection-history-location-accuracy-network");
        if (accur <= 0) {
            hotspotLog(TAG, "invalid network location accuracy");
        }
        return accur;
    }

    /**
     * Attempts to add the access point information with the given location to the store. If the
     * connection store is full, then the oldest entry is purged. If there exists a record for the
     * access point that is older than the minimum freshness delta, it is updated with the given
     * values.
     *
     * @param loc the location of the access point that was connected to
     * @return the entry's stats or null if the update failed.
     */
    public synchronized HotspotLocation addHistoryEntry(HotspotLocation loc) {
        // Three outcomes. If the row exists and its TS is within MIN_FRESHNESS_TIME_DELTA of now,
        // it is returned unchanged. If it exists and is older, every column is rewritten from loc.
        // If it is missing, one slot is freed and the row is inserted. Returns null when disabled
        // or when the write fails.
        HotspotLocation hl = null;

        if (isDisabled()) {

        } else {

            Date date = new Date();
            String bssid = loc.mBssid;
            // Hex-encoded so the lookup matches the stored form. loc.mSsid is not trimmed here,
            // unlike in the string-keyed methods.
            String hexssid = CoreUtils.hexString(loc.mSsid);
            Cursor c = null;
            String[] columns = new String[] {
                    BSSID, SSID, TS, CONNCOUNT
            };
            boolean existsInDatabase = false;
            boolean meetsFreshnessCheck = false;

            /*
             * Check for and older than minimum time delta existing entry
             */
            try {
                // A distinct query on both keys; only the first row is examined.
                c = mDatabase.query(true,
                        HISTORY_TABLE, columns, BSSID
                                + "= ? AND " + SSID + "= ?", new String[] {
                                bssid, hexssid
                        }, null, null, null, null);
                if ((c != null) && c.moveToFirst()) {
                    existsInDatabase = true;
                    long entrymillis =
                            c.getLong(c.getColumnIndex(HotspotConnectionHistory.TS));
                    // Freshness is measured against the wall clock here, while the rewritten TS
                    // below comes from loc.mTimestamp.
                    if (date.getTime() - MIN_FRESHNESS_TIME_DELTA > entrymillis) {
                        meetsFreshnessCheck = true;
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // A row that exists and was written within the last 5000 ms is read back as it is; loc
            // is not written.
            if (existsInDatabase && !meetsFreshnessCheck) {
                hl = fetchHistoryEntry(loc.mBssid, loc.mSsid);
            } else {
                boolean result = true;
                // Only a new row needs a free slot; purgeExtraCapacity() reserves one, so the
                // insert never pushes the count above capacity.
                if (!existsInDatabase) {
                    /*
                     * purge older entries that exceeds capacity
                     */
                    purgeExtraCapacity();
                }
                /*
                 * Active connections are ordered by the timestamp index, so no SQL move is
                 * needed.
                 */
                ContentValues cv = new ContentValues();
                cv.put(BSSID, loc.mBssid);
                cv.put(SSID, CoreUtils.hexString(loc.mSsid));
                cv.put(SECURITY, loc.mSecurity);
                // TS is taken from loc, not from the clock, so the row's place in the newest-first
                // lists follows the caller's timestamp.
                cv.put(TS, loc.mTimestamp);
                cv.put(CONNCOUNT, loc.mConncount);
                // When loc has no provider, the empty string is encrypted, which leaves LOCDATA
                // non-null, so the row still appears in the active list, with no fix.
                cv.put(LOCDATA,
                        mDataCryptor.encrypt(loc.getLocationDataString()));

                if (existsInDatabase) {
                    // An update that changes fewer than one row counts as a failure and leaves hl
                    // null.
                    if (mDatabase.update(HISTORY_TABLE, cv,
                            BSSID + "= ? AND " + SSID + "= ?", new String[] {
                                    bssid, hexssid
                            }) < 1) {
                        hotspotLog(TAG,
                                "addHistoryEntry() failed on UPDATE");
                        result = false;
                    }
                } else {
                    // insert returns -1 on error, for example a constraint violation; the entry is
                    // then not fetched and null is returned.
                    if (mDatabase.insert(HISTORY_TABLE,
                            null, cv) == -1) {
                        hotspotLog(TAG,
                                "addHistoryEntry() failed on INSERT");
                        result = false;
                    }
                }

                if (result) {
                    // The row is read back so the caller gets the stored, decrypted values rather
                    // than its own input.
                    hl = fetchHistoryEntry(loc.mBssid, loc.mSsid);
                }
            }
        }
        return hl;
    }

    /**
     * Attempts to add the access point information to the store. This form is expected to be used
     * when the location of the access point will not be known or encrypted (i.e.: populated to the
     * store from a cache list of networks)
     * <p/>
     * If the connection store is full, then the oldest entry is purged. If there exists a record
     * for the access point that is older than the minimum freshness delta, it is updated with the
     * given connection time.
     *
     * @param bssid    the access point to add
     * @param ssid     the ssid of the bssid to add
     * @param security the security capabilities flags for the access point
     * @param connTime the connection time
     * @return the added entry's update stats or null if the update failed.
     */
    public synchronized HotspotLocation addHistoryEntry(String bssid,
                                                        String ssid,
                                                        String security,
                                                        long connTime) {
        // Trims and lower-cases the BSSID and trims the SSID before hex-encoding. Freshness is
        // judged against connTime, not the clock. An insert writes only BSSID, SSID, SECURITY and
        // TS, so LOCDATA stays null and the row stays out of the active list until a location is
        // written.
        boolean result;
        HotspotLocation hl = null;

        if (isDisabled()) {

        } else {
            bssid = bssid.trim().toLowerCase();
            String hexssid = CoreUtils.hexString(ssid.trim());
            Cursor c = null;
            String[] columns = new String[] {
                    BSSID, SSID, TS, CONNCOUNT
            };
            boolean existsInDatabase = false;
            boolean meetsFreshnessCheck = false;

            /*
             * Check for and older than minimum time delta existing entry
             */
            try {
                c = mDatabase.query(true,
                        HISTORY_TABLE, columns, BSSID
                                + "= ? AND " + SSID + "= ?", new String[] {
                                bssid, hexssid
                        }, null, null, null, null);
                if ((c != null) && c.moveToFirst()) {
                    existsInDatabase = true;
                    long entrymillis =
                            c.getLong(c.getColumnIndex(HotspotConnectionHistory.TS));
                    // Example: connTime 200000 and stored TS 196000 give 195000 > 196000, false,
                    // so the existing row is left alone but still returned below.
                    if (connTime - MIN_FRESHNESS_TIME_DELTA > entrymillis) {
                        meetsFreshnessCheck = true;
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            result = true;
            // As in the other overload, only a missing row reserves a slot before the insert.
            if (!existsInDatabase) {
                /*
                 * purge older entries that exceeds capacity
                 */
                purgeExtraCapacity();
            }
            /*
             * Active connections are ordered by the timestamp index, so no SQL move is needed.
             */
            ContentValues cv = new ContentValues();
            cv.put(BSSID, bssid);
            cv.put(SSID, hexssid);
            cv.put(SECURITY, security);
            cv.put(TS, connTime);

            if (existsInDatabase) {
                // With short-circuit evaluation, a row that is not fresh enough skips the update
                // and result stays true, so the unchanged row is still fetched and returned.
                if (meetsFreshnessCheck
                        && (mDatabase.update(
                                HISTORY_TABLE, cv,
                                BSSID + "= ? AND " + SSID + "= ?", new String[] {
                                        bssid, hexssid
                                }) < 1)) {
                    hotspotLog(TAG, "addHistoryEntry() failed on UPDATE");
                    result = false;
                }
            } else {
                if (mDatabase.insert(HISTORY_TABLE,
                        null, cv) == -1) {
                    hotspotLog(TAG, "addHistoryEntry() failed on INSERT");
                    result = false;
                }
            }

            if (result) {
                // The SSID is decoded because fetchHistoryEntry hex-encodes its ssid argument
                // again.
                hl = fetchHistoryEntry(bssid, CoreUtils.unhexString(hexssid));
            }
        }
        return hl;
    }

    /**
     * Update and bump the connection count on the specified history entry. The history entry is
     * implicitly moved to the top of the active list.
     *
     * @param bssid the access point information that was connected to and to bump its connection
     *              count
     * @param ssid  the ssid of the access point information that was connected to and to bump its
     *              connection count
     * @return the updated entry's update stats or null if the update failed.
     */
    public synchronized HotspotLocation bumpHistoryEntryConnectionCount(
            String bssid,
            String ssid) {
        // Raises CONNCOUNT by one and sets TS to now, but only when the row is more than
        // MIN_FRESHNESS_TIME_DELTA old; a newer row is returned without a bump. Returns null when
        // disabled, when the row is missing or when the update fails.
        HotspotLocation result = null;

        if (isDisabled()) {

        } else {

            Date date = new Date();

            bssid = bssid.trim().toLowerCase();
            String hexssid = CoreUtils.hexString(ssid.trim());

            /*
             * Perform update based on unique identifiers of BSSID and SSID
             */
            Cursor c = null;
            try {
                String[] columns = new String[] {
                        BSSID, SSID, TS, CONNCOUNT
                };
                c = mDatabase.query(true,
                        HISTORY_TABLE, columns, BSSID
                                + "= ? AND " + SSID + "= ?", new String[] {
                                bssid, hexssid
                        }, null, null, null, null);
                // An early return here still runs the finally block, so the cursor is closed on
                // every path.
                if (c == null) {
                    return result;
                }
                if (!c.moveToFirst()) {
                    return result;
                }

                long entrymillis =
                        c.getLong(c.getColumnIndex(HotspotConnectionHistory.TS));
                if (date.getTime() - MIN_FRESHNESS_TIME_DELTA > entrymillis) {
                    // The count is read before the cursor is closed, because the update below does
                    // not use the cursor.
                    long conncount =
                            c.getLong(c.getColumnIndex(HotspotConnectionHistory.CONNCOUNT));
                    /*
                     * Prepare for the update
                     */
                    c.close();

                    ContentValues cv = new ContentValues();
                    cv.put(BSSID, bssid);
                    cv.put(SSID, hexssid);
                    cv.put(TS, date.getTime());
                    // Example: a stored count of 4 becomes 5, and TS becomes now, which moves the
                    // row to the top of the newest-first lists.
                    cv.put(CONNCOUNT, conncount + 1);

                    if (mDatabase.update(HISTORY_TABLE,
                            cv, BSSID + "= ? AND " + SSID + "= ?",
                            new String[] {
                                    bssid, hexssid
                            }) < 1) {
                        hotspotLog(
                                TAG,
                                "bumpHistoryEntryConnectionCount() failed on UPDATE");
                        // A failed update returns null rather than the old row, so the caller can
                        // tell that no bump happened.
                        return result;

                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            /*
             * return the updated entry's stats.
             */
            result = fetchHistoryEntry(bssid, CoreUtils.unhexString(hexssid));
        }
        return result;
    }

    public void clearMatchingLocations() {
        // Empties the list object in place, which also empties any list the caller passed to
        // setMatchingLocations.
        mCurrentMatchingLocations.clear();
    }

    /**
     * With the key removed the getter returns 0, and since the current time is always greater than
     * 0, isWithinUnAcceptableLocationBackoffPeriod returns false.
     */
    public synchronized void clearUnAcceptableLocationBackoffPeriod() {

        SharedPreferences.Editor editor =
                mHotspotService
                        .getContext()
                        .getSharedPreferences(
                                "hotspotservice",
                                Context.MODE_PRIVATE)
                        .edit();
        editor.remove(UNACCEPTABLE_LOCATION_BACKOFF_UNTIL_TS_PREF);
        editor.commit();
    }

    /**
     * Removes the attempt deadline, so isWithinWifiEnableAttemptPeriod returns false until
     * setWifiEnableAttemptPeriod runs again.
     */
    public synchronized void clearWifiEnableAttemptPeriod() {

        SharedPreferences.Editor editor =
                mHotspotService
                        .getContext()
                        .getSharedPreferences(
                                "hotspotservice",
                                Context.MODE_PRIVATE)
                        .edit();
        editor.remove(WIFI_ENABLE_ATTEMPT_UNTIL_TS_PREF);
        editor.commit();
    }

    /**
     * Removes the backoff deadline, so isWithinWifiEnableBackoffPeriod returns false at once.
     */
    public synchronized void clearWifiEnableBackoffPeriod() {

        SharedPreferences.Editor editor =
                mHotspotService
                        .getContext()
                        .getSharedPreferences(
                                "hotspotservice",
                                Context.MODE_PRIVATE)
                        .edit();
        editor.remove(WIFI_ENABLE_BACKOFF_UNTIL_TS_PREF);
        editor.commit();
    }

    /**
     * Setting the field to null makes repeated calls and finalize() no-ops, and lets open() call
     * this before every open.
     */
    public synchronized void close() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    /**
     * Get the current number of history entries.
     *
     * @return the current capacity
     */
    public synchronized int currentCapacity() {
        // Counts distinct rows over all columns; returns 0 when no database is open.
        // purgeExtraCapacity relies on this count.
        int result = 0;
        Cursor c = null;

        try {
            if (mDatabase != null) {
                c =
                        mDatabase.query(true,
                                HISTORY_TABLE, null,
                                null, null, null, null, null, null);
                result = c.getCount();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Get the current number of history entries with secure capabilities.
     *
     * @return the number of secured entries
     */
    public synchronized int currentCapacityWithSecurity() {
        // Counts rows whose SECURITY string, upper-cased, CoreUtils.hasSecureCapabilities accepts;
        // rows with a null SECURITY, such as inserts made without one, are skipped.
        int result = 0;
        Cursor c = null;

        try {
            if (mDatabase != null) {
                c =
                        mDatabase.query(true,
                                HISTORY_TABLE, null,
                                null, null, null, null, null, null);
                if (c != null) {
                    // On an empty cursor moveToFirst returns false and isAfterLast is true, so the
                    // loop body never runs and 0 is returned.
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        String sec =
                                c.getString(c.getColumnIndex(SECURITY));
                        if (sec != null) {
                            if (CoreUtils.hasSecureCapabilities(sec.toUpperCase())) {
                                ++result;
                            }
                        }
                        c.moveToNext();
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Purge all the history entries.
     */
    public synchronized void deleteAllHistoryEntries() {
        // Deletes every row without checking isDisabled(), so it needs an open database.
        mDatabase.execSQL("delete from "
                + HISTORY_TABLE);
    }

    /**
     * Takes the plain SSID and hex-encodes it here, which is why both purges decode the stored
     * SSID before calling it.
     */
    public synchronized void deleteHistoryEntryById(String bssid, String ssid) {

        if (isDisabled()) {

        } else {

            bssid = bssid.trim().toLowerCase();
            String hexssid = CoreUtils.hexString(ssid.trim());
            // Bind arguments keep BSSID and SSID values out of the SQL text, so quotes in them
            // cannot change the statement.
            mDatabase.execSQL("delete from "
                    + HISTORY_TABLE
                    + " WHERE " + BSSID + "= ? AND " + SSID
                    + "= ?", new Object[] {
                    bssid, hexssid
            });
        }
    }

    /**
     * Checks on a new thread whether the current location lies outside the bounding boxes of the
     * matching locations. If no matching access point is within the bounding box of the derived
     * location, or no acceptable location can be obtained, wifi is disabled.
     */
    public void disableWifiIfOutsideBox() {

        /*
         * Begin work in new thread
         */
        Thread t = new Thread() {
            // Runs the location check off the calling thread, because it can block for the network
            // timeout.
            @Override
            public void run() {
                // finally keeps the outstanding-thread count balanced even when the check throws.
                try {
                    disableWifiIfOutsideBoxInternal();
                } finally {
                    mHotspotService.getOutstandingThreads().decrementAndGet();
                }
            }
        };
        // The count is raised before start(), so the decrement in the new thread can never happen
        // before this increment.
        mHotspotService.getOutstandingThreads().incrementAndGet();

        t.start();
        return;
    }

    /**
     * Always returns an object, never null; when disabled or not found it is empty (isEmpty() is
     * true). Only the BSSID is matched and no order is given, so if several SSIDs share the BSSID,
     * the one returned is whichever row comes first.
     */
    public synchronized HotspotLocation fetchHistoryEntry(String bssid) {
        HotspotLocation result = new HotspotLocation();

        if (isDisabled()) {

        } else {
            bssid = bssid.trim().toLowerCase();
            Cursor c = null;
            try {
                c =
                        mDatabase.query(true,
                                HISTORY_TABLE, null,
                                BSSID + "= ?", new String[] {
                                    bssid
                                }, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        // A fresh empty box is set before decoding; populateFromLocationDataString
                        // replaces it only when LOCDATA decodes to nine valid fields.
                        result.mBox = new HotspotLocator.BoundingBox();
                        result.mBssid =
                                c.getString(c.getColumnIndex(BSSID));
                        result.mSsid =
                                CoreUtils.unhexString(c.getString(c.getColumnIndex(SSID)));
                        result.mSecurity =
                                c.getString(c.getColumnIndex(SECURITY));
                        result.mTimestamp =
                                c.getLong(c.getColumnIndex(TS));
                        result.mConncount =
                                c.getLong(c.getColumnIndex(CONNCOUNT));
                        // LOCDATA is decrypted with the current cryptor; a result that is null or
                        // has too few fields leaves the entry without a fix.
                        result.populateFromLocationDataString(mDataCryptor.decryptToString(c.getString(c.getColumnIndex(LOCDATA))));
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Same contract as the single-key fetch: a non-null result whose isEmpty() is true means no
     * row matched. Both keys are normalized as the writers store them.
     */
    public synchronized HotspotLocation fetchHistoryEntry(String bssid,
                                                          String ssid) {
        HotspotLocation result = new HotspotLocation();

        if (isDisabled()) {

        } else {
            bssid = bssid.trim().toLowerCase();
            String hexssid = CoreUtils.hexString(ssid.trim());
            Cursor c = null;
            try {
                c =
                        mDatabase.query(true,
                                HISTORY_TABLE, null,
                                BSSID + "= ? AND " + SSID + "= ?", new String[] {
                                        bssid, hexssid
                                }, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        result.mBssid =
                                c.getString(c.getColumnIndex(BSSID));
                        result.mSsid =
                                CoreUtils.unhexString(c.getString(c.getColumnIndex(SSID)));
                        result.mSecurity =
                                c.getString(c.getColumnIndex(SECURITY));
                        result.mTimestamp =
                                c.getLong(c.getColumnIndex(TS));
                        result.mConncount =
                                c.getLong(c.getColumnIndex(CONNCOUNT));
                        result.populateFromLocationDataString(mDataCryptor.decryptToString(c.getString(c.getColumnIndex(LOCDATA))));
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * A fallback if the object is garbage collected while the database is still open; close() does
     * the release.
     */
    @Override
    public void finalize() {
        if (mDatabase != null) {
            close();
        }
    }

    /**
     * Gets the active access point history entries.
     *
     * @return the access point history entries, empty if none
     */
    public synchronized ArrayList<HotspotLocation> getActiveHistoryEntries() {
        // Returns at most mHotspotActive rows that have LOCDATA, newest TS first and higher
        // CONNCOUNT first on a tie. Example: an active size of 3 and rows with TS 5, 9, 7 and 2
        // return the rows with TS 9, 7 and 5.
        ArrayList<HotspotLocation> result = new ArrayList<HotspotLocation>();

        if (isDisabled()) {

        } else {

            HotspotLocation loc;
            Cursor c = null;
            try {
                // The LIMIT argument is a string, and it is mHotspotActive, which setCapacity also
                // raises to the full capacity.
                c = mDatabase.query(true, HISTORY_TABLE, null, LOCDATA + " is not null", null, null, null, TS + " DESC, " + CONNCOUNT + " DESC ", String.valueOf(mHotspotActive));
                if (c != null) {
                    c.moveToFirst();
                }
                while (!c.isAfterLast()) {
                    loc = new HotspotLocation();
                    loc.mBssid = c.getString(c.getColumnIndex(BSSID));
                    loc.mSsid = CoreUtils.unhexString(c.getString(c.getColumnIndex(SSID)));
                    loc.mSecurity = c.getString(c.getColumnIndex(SECURITY));
                    loc.mTimestamp = c.getLong(c.getColumnIndex(TS));
                    loc.mConncount = c.getLong(c.getColumnIndex(CONNCOUNT));
                    loc.populateFromLocationDataString(mDataCryptor.decryptToString(c.getString(c.getColumnIndex(LOCDATA))));
                    result.add(loc);
                    c.moveToNext();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Gets all the access point history entries.
     *
     * @return the access point history entries, empty if none
     */
    public synchronized ArrayList<HotspotLocation> getAllHistoryEntries() {
        // Same order as the active list, but with no limit and no LOCDATA filter, so rows added
        // without a location appear here without a fix.
        ArrayList<HotspotLocation> result = new ArrayList<HotspotLocation>();

        if (isDisabled()) {

        } else {
            HotspotLocation mh;
            Cursor c = null;
            try {
                c =
                        mDatabase.query(true,
                                HISTORY_TABLE, null,
                                null, null, null, null, TS + " DESC, "
                                        + CONNCOUNT + " DESC ", null);
                if (c != null) {
                    c.moveToFirst();
                }
                while (!c.isAfterLast()) {
                    mh = new HotspotLocation();
                    // Each entry starts with an empty box, which stays empty unless the location
                    // data decodes.
                    mh.mBox = new HotspotLocator.BoundingBox();
                    mh.mBssid = c.getString(c.getColumnIndex(BSSID));
                    mh.mSsid =
                            CoreUtils.unhexString(c.getString(c.getColumnIndex(SSID)));
                    mh.mSecurity =
                            c.getString(c.getColumnIndex(SECURITY));
                    mh.mTimestamp = c.getLong(c.getColumnIndex(TS));
                    mh.mConncount =
                            c.getLong(c.getColumnIndex(CONNCOUNT));
                    mh.populateFromLocationDataString(mDataCryptor.decryptToString(c.getString(c.getColumnIndex(LOCDATA))));
                    result.add(mh);
                    c.moveToNext();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Gets the maximum store capacity.
     *
     * @return the capacity
     */
    public int getCapacity() {
        return mHotspotMaxCapacity;
    }

    public String getCurrentBssid() {
        return mCurrentBssid;
    }

    public boolean getExternalDatabaseFlag() {
        return mExtDB;
    }

    /**
     * Return the last known best location from the system, scanning through
     * the providers for a valid location.
     *
     * @return the last best known location
     */
    public synchronized Location getLastKnownBestLocation() {

        // Picks the most recent last-known fix by getTime() across every provider that
        // getAllProviders() lists; accuracy is not compared here. Example: a network fix at 5000
        // and a GPS fix at 4000 give the network fix. Returns null when no provider has one.
        Location l = null;
        LocationManager lm = mHotspotService.getLocationManager();
        List<String> matchingProviders = lm.getAllProviders();
        Iterator<String> i = matchingProviders.iterator();
        while (i.hasNext()) {
            String provider = i.next();
            Location newloc = lm.getLastKnownLocation(provider);
            if (newloc != null) {
                if (l == null) {
                    l = newloc;
                } else {
                    if (newloc.getTime() > l.getTime()) {
                        l = newloc;
                    }
                }
            }
        }
        return l;
    }

    /**
     * Returns the live table, so a caller's changes show up here and later resets are seen by the
     * caller.
     */
    public Hashtable<String, Integer> getLocationProviderAcceptableResults() {
        return mLocationProviderAcceptableResults;
    }

    /*
     * Statistics gathering only
     */

    public Hashtable<String, Integer> getLocationProviderRequests() {
        return mLocationProviderRequests;
    }

    /**
     * Returns the same list object that the location check scans, not a copy.
     */
    public ArrayList<HotspotLocation> getMatchingLocations() {
        return mCurrentMatchingLocations;
    }

    /**
     * Searches the current scan results for an access point whose BSSID, with its colons removed,
     * and whose SSID both match, ignoring case, and returns its capabilities string. The bssid
     * argument must therefore come without colons. Returns "" when nothing matches or there are no
     * scan results.
     */
    public synchronized String getSecurityCapability(String bssid, String ssid) {
        String res = "";

        List<ScanResult> sr = mHotspotService.getWiFiManager().getScanResults();
        if (sr != null) {
            Iterator<ScanResult> j = sr.iterator();
            while (j.hasNext()) {
                ScanResult bpr = j.next();
                String bpr_bssid = bpr.BSSID.replaceAll(":", "");
                String bpr_ssid = bpr.SSID;
                if ((bpr_bssid != null)
                        && (bpr_ssid != null)
                        && (bpr_bssid.equalsIgnoreCase(bssid))
                        && (bpr_ssid.equalsIgnoreCase(ssid))) {
                    res = bpr.capabilities;
                    break;
                }
            }
        } else {
            hotspotLog(TAG, "null scan list");
        }
        return res;
    }

    public int getUnAcceptableLocationBackoffCount() {
        return mUnAcceptableLocationBackoffCount;
    }

    /**
     * Returns 0 when the key is absent, which every isWithin check treats as already past.
     */
    public long getUnAcceptableLocationBackoffPeriod() {
        return mHotspotService
                .getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
                .getLong(UNACCEPTABLE_LOCATION_BACKOFF_UNTIL_TS_PREF, 0);
    }

    public long getWifiEnableAttemptPeriod() {
        return mHotspotService
                .getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
                .getLong(WIFI_ENABLE_ATTEMPT_UNTIL_TS_PREF, 0);
    }

    public long getWifiEnableBackoffPeriod() {
        return mHotspotService
                .getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
                .getLong(WIFI_ENABLE_BACKOFF_UNTIL_TS_PREF, 0);
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    /**
     * Runs the full active query, so rows without LOCDATA do not count. It also returns true when
     * the history is disabled, because the list is then empty.
     */
    public synchronized boolean isEmpty() {
        if (getActiveHistoryEntries().size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * The boundary is inclusive: a current time equal to the stored deadline still counts as
     * inside the period.
     */
    public boolean isWithinUnAcceptableLocationBackoffPeriod() {
        Date now = new Date();
        long unAcceptableLocationBackoffUntilTimestamp =
                getUnAcceptableLocationBackoffPeriod();
        if (now.getTime() <= unAcceptableLocationBackoffUntilTimestamp) {
            return true;
        }
        return false;
    }

    /**
     * Same inclusive test, against the attempt deadline that setWifiEnableAttemptPeriod writes.
     */
    public boolean isWithinWifiEnableAttemptPeriod() {
        Date now = new Date();
        long wifiEnableAttemptUntilTimestamp = getWifiEnableAttemptPeriod();
        if (now.getTime() <= wifiEnableAttemptUntilTimestamp) {
            return true;
        }
        return false;
    }

    public boolean isWithinWifiEnableBackoffPeriod() {
        Date now = new Date();
        long wifiEnableBackoffUntilTimestamp = getWifiEnableBackoffPeriod();
        if (now.getTime() <= wifiEnableBackoffUntilTimestamp) {
            return true;
        }
        return false;
    }

    /**
     * A fix is acceptable only if it is non-null, not past the policy lifetime and within its
     * provider's accuracy threshold; the expiry check comes first, so an expired fix is never
     * checked for accuracy.
     */
    public boolean locationAcceptable(Location loc) {
        boolean result = false;

        if (loc == null) {
            hotspotLog(TAG, "location null");
        } else {
            if (locationIsExpired(loc)) {
                return result;
            }

            if (locationIsAccurate(loc)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * GPS fixes use the GPS threshold; network fixes and fixes from every other provider, passive
     * included, use the network threshold.
     */
    public boolean locationIsAccurate(Location loc) {
        boolean result = false;
        if (loc == null) {
            hotspotLog(TAG, "location null");
        } else {
            /*
             * Compare the accuracy against the threshold of the location's provider
             */
            if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                if (loc.getAccuracy() <= acceptableNetworkLocationAccuracy()) {
                    result = true;
                }
            } else if (loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                if (loc.getAccuracy() <= acceptableGpsLocationAccuracy()) {
                    result = true;
                }
            } else {
                if (loc.getAccuracy() <= acceptableNetworkLocationAccuracy()) {
                    result = true;
                }
            }
        }
        return result;

    }

    /**
     * Null fixes and fixes with a time of 0 or less count as expired. Example: a lifetime of 300 s
     * is 300000 ms, so a fix at time 1000000 is expired once now passes 1300000.
     */
    public boolean locationIsExpired(Location loc) {
        boolean expired = true;
        if (loc != null) {
            if (loc.getTime() > 0) {
                Date now = new Date();
                if ((loc.getTime() + locationLifetime()) < now.getTime()) {
                    hotspotLog(TAG, "location expired");
                } else {
                    expired = false;
                }
            } else {
                hotspotLog(TAG, "location null");
            }
        } else {
            hotspotLog(TAG, "location null");
        }
        return expired;

    }

    /**
     * Null fixes and fixes with no time count as stale. With a refresh rate of 0 or less, a fix
     * with a valid time is never stale. Example: a rate of 60 s marks a fix stale once it is more
     * than 60000 ms old.
     */
    public boolean locationIsStale(Location loc) {
        boolean stale = false;
        Date now = new Date();
        if (loc != null) {
            if (loc.getTime() > 0) {
                int refreshRate =
                        mHotspotService.getHotspotPolicy().getValueInteger(
                                "connection-history-location-refresh-rate")
                                * 1000;
                if ((refreshRate > 0)
                        && ((loc.getTime() + refreshRate) < now.getTime())) {
                    stale = true;
                }
            } else {
                hotspotLog(TAG, "location null");
                stale = true;
            }
        } else {
            hotspotLog(TAG, "location null");
            stale = true;
        }
        return stale;
    }

    /**
     * Gets the location lifetime duration from the hotspot policy.
     *
     * @return the location lifetime duration in milliseconds
     */
    public int locationLifetime() {
        // Converts the policy's seconds to milliseconds. A non-positive result is only logged, and
        // locationIsExpired then treats every fix with a time earlier than now as expired.
        int result =
                mHotspotService.getHotspotPolicy().getValueInteger(
                        "connection-history-location-lifetime") * 1000;
        if (result <= 0) {
            hotspotLog(TAG, "invalid location lifetime");
        }
        return result;
    }

    /**
     * True for GPS_LOCATION_TIME_OUT after markLocationUpdateInProgress. Example: marked at
     * 1000000, it reports true until 1060000 inclusive and false after that.
     */
    public boolean locationUpdateInProgress() {
        long lastUpdateTime = getLastLocationUpdateTime();
        Date now = new Date();

        if (lastUpdateTime > 0) {
            if (lastUpdateTime + GPS_LOCATION_TIME_OUT >= now.getTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the current wall-clock time, which starts the 60-second in-progress window checked
     * above.
     */
    public synchronized void markLocationUpdateInProgress() {

        Date now = new Date();
        setLastLocationUpdateTime(now.getTime());

    }

    /**
     * Purges history entries that have exceeded their life time.
     */
    public synchronized void purgeExceededLifetime() {

        // Deletes rows whose TS is older than the policy's maximum lifetime since last connect.
        // The seconds are cast to long before multiplying, so large values cannot overflow int.
        // Example: 86400 s is 86400000 ms, so rows last used more than a day ago are removed. A
        // non-positive policy value only logs.
        HotspotPolicy hsPolicy = mHotspotService.getHotspotPolicy();
        Date date = new Date();
        Cursor c = null;
        ArrayList<String> deletionList = new ArrayList<String>(16);

        long maxExceededLifetimeSinceLastConnect =
                (long) hsPolicy.getValueInteger("connection-history-maximum-lifetime-since-last-connect") * 1000;
        if (maxExceededLifetimeSinceLastConnect > 0) {
            long nowmillis = date.getTime();
            try {
                c = mDatabase.query(true,
                        HISTORY_TABLE, null,
                        TS + " < ?", new String[] {
                                String.valueOf(nowmillis - maxExceededLifetimeSinceLastConnect)
                        }, null, null, null, null);
                if (c != null) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        // The BSSID and the stored hex SSID are added as a pair: even indexes hold
                        // BSSIDs and odd indexes hold the matching SSIDs.
                        deletionList.add(c.getString(c.getColumnIndex(BSSID)));
                        deletionList.add(c.getString(c.getColumnIndex(SSID)));
                        c.moveToNext();
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (deletionList.size() > 0) {
                hotspotLog(TAG,
                        String.format(
                                "purgeExceededLifetime, purging entries: %d",
                                (deletionList.size() / 2)));
            }
            // The index advances twice per pass, once inside get(i++) and once in the loop header,
            // so each pass reads one pair.
            for (int i = 0; i < deletionList.size(); i++) {
                String bssid = deletionList.get(i++);
                // Decoded because deleteHistoryEntryById hex-encodes the SSID itself.
                String ssid =
                        CoreUtils.unhexString(deletionList.get(i));

                // Rows are deleted only after the cursor is closed; deleting while iterating the
                // cursor could disturb the rows it returns.
                deleteHistoryEntryById(bssid, ssid);
            }
        } else {
            hotspotLog(TAG,
                    "purgeExceededLifetime: invalid max lifetime since last connect value: "
                            + maxExceededLifetimeSinceLastConnect);
        }
    }

    /**
     * Frees room for exactly one new row; both addHistoryEntry overloads call this before an
     * insert.
     */
    public synchronized void purgeExtraCapacity() {
        purgeExtraCapacity(1);
    }

    /**
     * Purges older history entries in favor of space for new entries.
     */
    public synchronized void purgeExtraCapacity(int entryspace) {
        Cursor c = null;
        ArrayList<String> deletionList = new ArrayList<String>(16);

        try {
            // Example: capacity 64, 64 rows and entryspace 1 give k = 1, so the single oldest row
            // is deleted; with 60 rows nothing is deleted.
            int numEntries = currentCapacity();
            if ((numEntries + entryspace) > mHotspotMaxCapacity) {
                int k = numEntries + entryspace - mHotspotMaxCapacity;
                c = mDatabase.query(true,
                        HISTORY_TABLE, null, null,
                        null, null, null, TS + " ASC", String.valueOf(k));
                if (c == null) {
                    return;
                }
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    deletionList.add(c.getString(c.getColumnIndex(BSSID)));
                    deletionList.add(c.getString(c.getColumnIndex(SSID)));
                    c.moveToNext();
                }
                if (deletionList.size() > 0) {
                    hotspotLog(TAG, String.format(
                            "purgeExtraCapacity, purging entries: %d", k));
                }
                // Walks k pairs from the flat list, with j advancing twice per pass as in
                // purgeExceededLifetime.
                for (int j = 0; j < (k * 2); j++) {
                    String bssid = deletionList.get(j++);
                    String ssid =
                            CoreUtils.unhexString(deletionList.get(j));

                    deleteHistoryEntryById(bssid, ssid);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Closes and removes the database.
     */
    public synchronized void removeDatabase() {
        // Uses the static overload that deletes both the internal and the external copy, after
        // closing this instance's handle.
        close();
        removeDatabase(mHotspotService);
    }

    /**
     * Closes and removes the database.
     *
     * @param externalDB true or false
     */
    public synchronized void removeDatabase(boolean externalDB) {
        // Closes first so the file is not deleted while this instance still holds it open.
        close();
        removeDatabase(mHotspotService, externalDB);
    }

    /**
     * Reopens the storage chosen at the last open; like open(), it returns false when the database
     * could not be opened.
     */
    public synchronized boolean reopen() {
        return open(mExtDB);
    }

    public synchronized boolean reopen(boolean useExternalDatabase) {
        return open(useExternalDatabase);
    }

    /*
     * Statistics gathering only
     */

    public void resetStatistics() {
        /*
         * Initialize location acquire and acceptable results stats
         */
        mLocationProviderRequests.put(LocationManager.GPS_PROVIDER, 0);
        mLocationProviderRequests.put(LocationManager.NETWORK_PROVIDER, 0);
        mLocationProviderRequests.put(LocationManager.PASSIVE_PROVIDER, 0);
        mLocationProviderAcceptableResults.put(LocationManager.GPS_PROVIDER, 0);
        mLocationProviderAcceptableResults.put(LocationManager.NETWORK_PROVIDER,
                0);
        mLocationProviderAcceptableResults.put(LocationManager.PASSIVE_PROVIDER,
                0);
        // The backoff counter is also reset here, though the constructor leaves it at its field
        // default.
        mUnAcceptableLocationBackoffCount = 0;
    }

    /**
     * Sets both the capacity and the active size to the new value and trims at once. Example:
     * capacity 10 with 12 stored rows deletes the 2 oldest. A value of 0 or less changes nothing.
     */
    public synchronized void setCapacity(int capacity) {
        if (capacity > 0) {
            mHotspotMaxCapacity = capacity;
            mHotspotActive = mHotspotMaxCapacity;
            /*
             * Immediate purge if necessary
             */
            purgeExtraCapacity(0);
        } else {
            hotspotLog(TAG, "invalid capacity value: " + capacity);
        }

    }

    /**
     * bssid must not be null; it is stored trimmed and lower-cased, the same form the database
     * keys use.
     */
    public void setCurrentBssid(String bssid) {
        mCurrentBssid = bssid.trim().toLowerCase();
    }

    public synchronized void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }

    /**
     * Stores the caller's list itself; later changes to that list change what the location check
     * scans.
     */
    public void setMatchingLocations(ArrayList<HotspotLocation> mMatchingLocations) {
        mCurrentMatchingLocations = mMatchingLocations;
    }

    public void setUnAcceptableLocationBackoffCount(int unAcceptableLocationBackoffCount) {
        mUnAcceptableLocationBackoffCount = unAcceptableLocationBackoffCount;
    }

    /**
     * Deadline = now + policy seconds × 1000. A non-positive period leaves any earlier deadline in
     * place.
     */
    public synchronized void setUnAcceptableLocationBackoffPeriod() {

        int period =
                mHotspotService
                        .getHotspotPolicy()
                        .getValueInteger(
                                "connection-history-unacceptable-location-backoff-period") * 1000;

        if (period <= 0) {
            hotspotLog(TAG,
                    "invalid unacceptable location backoff period");
        } else {

            Date now = new Date();
            long unAcceptableLocationBackoffUntilTimestamp =
                    now.getTime() + period;
            SharedPreferences.Editor editor =
                    mHotspotService
                            .getContext()
                            .getSharedPreferences(
                                    "hotspotservice",
                                    Context.MODE_PRIVATE)
                            .edit();
            editor.putLong(UNACCEPTABLE_LOCATION_BACKOFF_UNTIL_TS_PREF,
                    unAcceptableLocationBackoffUntilTimestamp);
            editor.commit();
        }
    }

    /**
     * The deadline is based on the scheduler's base schedule time, not the clock. Example: base
     * 1000000 and a 120 s period store 1120000. A non-positive period leaves the stored value
     * unchanged.
     */
    public synchronized void setWifiEnableAttemptPeriod() {

        int period =
                mHotspotService
                        .getHotspotPolicy()
                        .getValueInteger(
                                "connection-history-wifi-enable-attempt-period") * 1000;

        if (period <= 0) {
            hotspotLog(TAG, "invalid wifi enable attempt period");
        } else {

            long wifiEnableAttemptUntilTimestamp =
                    HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime() + period;
            SharedPreferences.Editor editor =
                    mHotspotService
                            .getContext()
                            .getSharedPreferences(
                                    "hotspotservice",
                                    Context.MODE_PRIVATE)
                            .edit();
            editor.putLong(WIFI_ENABLE_ATTEMPT_UNTIL_TS_PREF,
                    wifiEnableAttemptUntilTimestamp);
            editor.commit();

            Date untildate = new Date(wifiEnableAttemptUntilTimestamp);
            hotspotLog(TAG, "will attempt to enable wifi until: "
                    + untildate);
        }
    }

    /**
     * Same calculation as the attempt period, with the backoff policy key; the stored deadline is
     * what isWithinWifiEnableBackoffPeriod tests.
     */
    public synchronized void setWifiEnableBackoffPeriod() {

        int period =
                mHotspotService
                        .getHotspotPolicy()
                        .getValueInteger(
                                "connection-history-wifi-enable-backoff-period") * 1000;

        if (period <= 0) {
            hotspotLog(TAG, "invalid wifi enable backoff period");
        } else {

            long wifiEnableBackoffUntilTimestamp =
                    HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime() + period;
            SharedPreferences.Editor editor =
                    mHotspotService
                            .getContext()
                            .getSharedPreferences(
                                    "hotspotservice",
                                    Context.MODE_PRIVATE)
                            .edit();
            editor.putLong(WIFI_ENABLE_BACKOFF_UNTIL_TS_PREF,
                    wifiEnableBackoffUntilTimestamp);
            editor.commit();

            Date untildate = new Date(wifiEnableBackoffUntilTimestamp);
            hotspotLog(TAG, "backing off enabling wifi until: "
                    + untildate);
        }
    }

    /**
     * The equivalent of touchHistoryEntry(String, String, false) where location information remains
     * unchanged in it's entirety.
     *
     * @param bssid the access point to touch
     * @param ssid  the ssid of the access point to touch
     * @return the touched entry's update stats or null if the update failed.
     */
    public synchronized HotspotLocation touchHistoryEntry(String bssid,
                                                          String ssid) {

        return touchHistoryEntry(bssid, ssid, false);
    }

    /**
     * Move an existing access point to the top of the active connections list by refreshing its
     * timestamp.
     *
     * @param bssid       the access point to touch
     * @param ssid        the ssid of the access point to touch
     * @param touchallfos true to also refresh the stored location timestamp
     * @return the touched entry's update stats or null if the update failed.
     */
    public synchronized HotspotLocation touchHistoryEntry(String bssid,
                                                          String ssid,
                                                          boolean touchallfos) {
        // Sets TS to now with no freshness check, which moves the row to the top of the
        // newest-first lists. With touchallfos, a stored fix that names a provider also gets its
        // fix time set to now and is re-encrypted. Returns null when disabled, when the row is
        // missing or when the update fails.
        HotspotLocation result = null;

        if (isDisabled()) {

        } else {
            Date date = new Date();
            bssid = bssid.trim().toLowerCase();
            String hexssid = CoreUtils.hexString(ssid.trim());

            /*
             * Perform update based on unique identifiers of BSSID and SSID
             */
            Cursor c = null;
            try {
                String[] columns = new String[] {
                        BSSID, SSID, TS, CONNCOUNT, LOCDATA
                };
                c = mDatabase.query(true,
                        HISTORY_TABLE, columns, BSSID
                                + "= ? AND " + SSID + "= ?", new String[] {
                                bssid, hexssid
                        }, null, null, null, null);
                if (c == null) {
                    return result;
                }
                if (!c.moveToFirst()) {
                    return result;
                }

                c.getLong(c.getColumnIndex(HotspotConnectionHistory.CONNCOUNT));

                /*
                 * Prepare for the update
                 */
                ContentValues cv = new ContentValues();
                // Only TS, and optionally LOCDATA, are put, so the update leaves SECURITY and
                // CONNCOUNT as they are.
                cv.put(TS, date.getTime());
                if (touchallfos) {
                    String data = mDataCryptor.decryptToString(c.getString(c.getColumnIndex(LOCDATA)));
                    // The keys given here are not part of getLocationDataString, so only the
                    // decrypted location fields reach the rewritten LOCDATA.
                    HotspotLocation hl = new HotspotLocation(bssid, hexssid);
                    hl.populateFromLocationDataString(data);
                    // A row with no stored provider keeps its LOCDATA unchanged, so a touch never
                    // turns an empty location into a fix.
                    if ((hl.mProvider != null)
                            && !hl.mProvider.trim().equals("")) {
                        hl.mLoctimestamp = date.getTime();
                        cv.put(LOCDATA,
                                mDataCryptor.encrypt(hl.getLocationDataString()));
                    }
                }

                // The cursor is released before the write, because the update below does not need
                // it.
                c.close();
                if (mDatabase.update(HISTORY_TABLE, cv,
                        BSSID + "= ? AND " + SSID + "= ?", new String[] {
                                bssid, hexssid
                        }) < 1) {
                    hotspotLog(TAG, "touchHistoryEntry() failed on UPDATE");
                    return result;

                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            /*
             * Return the updated entry's stats.
             */
            result = fetchHistoryEntry(bssid, CoreUtils.unhexString(hexssid));
        }
        return result;
    }

    public synchronized void unmarkLocationUpdateInProgress() {

        removeLastLocationUpdateTime();
    }

    /**
     * Updates the stored information of an existing access point.
     *
     * @param loc the updated location with values filled in, the access point defined by the
     *            mBssid and mSsid fields is assumed to be the key to update on
     * @return the updated entry's update stats or null if the update failed.
     */
    public synchronized HotspotLocation updateHistoryEntry(HotspotLocation loc) {
        // Requires an existing row, and returns null when none is found. It writes SECURITY,
        // CONNCOUNT and LOCDATA from loc, and TS from the clock rather than loc.mTimestamp. The
        // keys are used as loc holds them, without trimming.
        HotspotLocation result = null;

        if (isDisabled()) {

        } else {
            Date date = new Date();
            if (loc == null) {
                hotspotLog(TAG, "updateHistoryEntry() null entry");
                return result;
            }

            String bssid = loc.mBssid;
            String hexssid = CoreUtils.hexString(loc.mSsid);

            /*
             * Perform update based on unique identifiers of BSSID and SSID
             */

            Cursor c = null;
            try {
                String[] columns = new String[] {
                        BSSID, SSID
                };
                c = mDatabase.query(true,
                        HISTORY_TABLE, columns, BSSID
                                + "= ? AND " + SSID + "= ?", new String[] {
                                bssid, hexssid
                        }, null, null, null, null);
                // Only whether a row exists matters, so the cursor is closed as soon as
                // moveToFirst has answered.
                if (c != null) {
                    boolean foundEntry = c.moveToFirst();
                    c.close();

                    if (!foundEntry) {
                        hotspotLog(TAG,
                                "updateHistoryEntry() failed to find entry");
                        return result;
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            /*
             * Prepare for the update
             */
            ContentValues cv = new ContentValues();
            cv.put(SECURITY, loc.mSecurity);
            // Unlike addHistoryEntry, the timestamp here is always the current time.
            cv.put(TS, date.getTime());
            cv.put(CONNCOUNT, loc.mConncount);
            cv.put(LOCDATA,
                    mDataCryptor.encrypt(loc.getLocationDataString()));
            if (mDatabase.update(HISTORY_TABLE, cv,
                    BSSID + "= ? AND " + SSID + "= ?", new String[] {
                            bssid, hexssid
                    }) < 1) {
                hotspotLog(TAG,
                        "updateHistoryEntryLocation() failed on UPDATE");
                return result;

            }

            /*
             * return the updated entry's stats.
             */
            result = fetchHistoryEntry(bssid, CoreUtils.unhexString(hexssid));
        }
        return result;
    }

    /**
     * Updates the location information of an existing access point.
     *
     * @param bssid  access point entry of the data to update
     * @param ssid   ssid of the access point entry of the data to update
     * @param loc    the updated location with values filled in
     * @param radius the additional error radius from the current gps location settings
     * @return the updated entry's update stats or null if the update failed.
     */
    public synchronized HotspotLocation updateHistoryEntryLocation(String bssid,
                                                                   String ssid,
                                                                   Location loc,
                                                                   double radius) {
        // Rewrites only TS and LOCDATA, building LOCDATA from the Android fix and a box of the
        // given radius; SECURITY and CONNCOUNT stay. A missing row returns null without logging.
        HotspotLocation result = null;

        if (isDisabled()) {

        } else {
            Date date = new Date();
            bssid = bssid.trim().toLowerCase();
            String hexssid = CoreUtils.hexString(ssid.trim());

            /*
             * Perform update based on unique identifiers of BSSID and SSID
             */
            Cursor c = null;
            try {
                String[] columns = new String[] {
                        BSSID, SSID
                };
                c = mDatabase.query(true,
                        HISTORY_TABLE, columns, BSSID
                                + "= ? AND " + SSID + "= ?", new String[] {
                                bssid, hexssid
                        }, null, null, null, null);
                if (c != null) {
                    boolean foundEntry = c.moveToFirst();
                    c.close();

                    if (!foundEntry) {
                        return result;
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // setLocation with a null fix clears the provider, so the encrypted LOCDATA becomes
            // the empty string, and the row counts as having no fix.
            HotspotLocation mh = new HotspotLocation(bssid, hexssid);
            mh.setLocation(loc, radius);

            /*
             * Prepare for the update
             */
            ContentValues cv = new ContentValues();
            cv.put(TS, date.getTime());
            cv.put(LOCDATA,
                    mDataCryptor.encrypt(mh.getLocationDataString()));

            if (mDatabase.update(HISTORY_TABLE, cv,
                    BSSID + "= ? AND " + SSID + "= ?", new String[] {
                            bssid, hexssid
                    }) < 1) {
                hotspotLog(TAG,
                        "updateHistoryEntryLocation() failed on UPDATE");
                return result;

            }

            /*
             * return the updated entry's stats.
             */
            result = fetchHistoryEntry(bssid, CoreUtils.unhexString(hexssid));
        }
        return result;
    }


    /**
     * Scheduled task that runs the Wi-Fi enabler work on its own thread. getNextSchedulerItem
     * returns null, so nothing is rescheduled, when airplane mode or access point mode is on, when
     * Wi-Fi is already on, or when the connection history is missing, disabled or empty.
     */
    public static class WifiEnablerTask extends HotspotScheduler.HotspotSchedulableTask {
        /**
         * Preference key in "hotspotservice" under which the accumulated time is kept by the
         * static getter and setter below.
         */
        public static final String ACCUMULATED_TIME = "hotspot-connectionhistory-wifi-enabler-task-acc-time";

        /**
         * Name of the scheduler item parameter that carries the immediate flag between scheduling
         * and construction.
         */
        public static final String IMMEDIATE_SCHEDULE = "immediate";
        /**
         * The class name is the type string shared by getType() and the scheduler items built
         * here.
         */
        public static final String TYPE = WifiEnablerTask.class.getName();
        private static final String TAG = "WifiEnablerTask";
        private static final float LOCATION_UPDATE_MIN_DISTANCE = 0;
        private static final long LOCATION_UPDATE_MIN_TIME = 2000; // ms location
                                                                   // update
                                                                   // interval

        private static final int INITIAL_TIME = 10 * 1000; // 10 s
        private static final int GPS_LOCATION_TIME_OUT = 60 * 1000; // 60 s
        private static final int NETWORK_LOCATION_TIME_OUT = 10 * 1000; // 10 s

        private boolean mScheduleImmediately = false;     
        Object mThreadWaitObj = null;
        boolean mLocationUpdateReceived = false;
        Location mLastLocation = null;
        LocationListener mLocListener = new WifiEnablerLocationListener(this);

        /**
         * Rebuilds the task from a stored scheduler item; a null item leaves the immediate flag
         * false.
         */
        public WifiEnablerTask(HotspotScheduler.HotspotSchedulerItem schedulerItem,
                HotspotService hotspotService) {
            super(schedulerItem, hotspotService);
            if (schedulerItem != null) {
                mScheduleImmediately = schedulerItem.getParameterAsBoolean(IMMEDIATE_SCHEDULE);
            }
        }

        public WifiEnablerTask(HotspotService hotspotService) {
            super(hotspotService);
            mScheduleImmediately = false;
            // The flag is set before getNextScheduleTime runs, because that method reads it.
            mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
            mSchedulerItem.addParameter(IMMEDIATE_SCHEDULE, mScheduleImmediately);
        }

        public WifiEnablerTask(boolean scheduleImmediately, HotspotService hotspotService) {
            super(hotspotService);
            mScheduleImmediately = scheduleImmediately;
            mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
            // The item carries the flag, so a task rebuilt through the first constructor gets the
            // same value back.
            mSchedulerItem.addParameter(IMMEDIATE_SCHEDULE, mScheduleImmediately);
        }

        /**
         * Get the accumulated time for the enablers.
         * 
         * @return The accumulated time.
         */
        public static long getAccumulatedTime() {
            // Returns 0 when no service instance exists or nothing has been stored yet.
            long accumulatedTime = 0;
            HotspotService hotspotService = HotspotService.getInstance();
            if (hotspotService != null) {
                SharedPreferences settings = hotspotService.getContext().getSharedPreferences(
                        "hotspotservice", Context.MODE_PRIVATE);

                accumulatedTime = settings.getLong(ACCUMULATED_TIME, 0);
            }
            return accumulatedTime;
        }

        /**
         * Set the accumulated time for the enablers.
         */
        public static void setAccumulatedTime(long time) {
            // Does nothing without a service instance; otherwise the value is committed
            // synchronously.
            HotspotService hotspotService = HotspotService.getInstance();
            if (hotspotService != null) {
                SharedPreferences.Editor prefEditor = hotspotService.getContext().getSharedPreferences(
                        "hotspotservice", Context.MODE_PRIVATE).edit();

                prefEditor.putLong(ACCUMULATED_TIME, time);
                prefEditor.commit();
            }
        }

        @Override
        public void execute() {
            // The execution time is captured before the thread starts and handed to it, so a slow
            // start does not shift it.
            Date executionTime = new Date();

            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Running WifiEnabler scheduler task");

            Thread wifiEnablerThread = new WifiEnablerThread(this, executionTime);

            // Increment outstanding thread count
            mHotspotService.getOutstandingThreads().incrementAndGet();

            // The outstanding-thread count was raised before start(), matching the pattern in
            // disableWifiIfOutsideBox.
            wifiEnablerThread.start();
        }

        @Override
        public long getNextScheduleTime() {
            long nextScheduleTime = INVALID_SCHEDULE_TIME;
            Context context = mHotspotService.getContext();
            HotspotPolicy policy = mHotspotService.getHotspotPolicy();

            // Missing dependencies yield INVALID_SCHEDULE_TIME instead of throwing, so the caller
            // can skip scheduling.
            if (context == null) {
                Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Null context");
                return INVALID_SCHEDULE_TIME;
            }

            if (policy == null) {
                Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Null policy");
                return INVALID_SCHEDULE_TIME;
            }

            int delta;
            // Both branches read the same policy key, so the immediate flag does not change the
            // delay computed here.
            if (mScheduleImmediately) {
                delta = policy
                        .getValueInteger("connection-history-wifi-enable-task-schedule-interval") * 1000;
            } else {
                delta = policy.getValueInteger("connection-history-wifi-enable-task-schedule-interval") * 1000;
            }

            // Don't schedule without a valid delta
            if (delta < 0) {
                // Only negative intervals are rejected; an interval of 0 schedules the task at the
                // base schedule time.
                Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Invalid schedule interval");
                return INVALID_SCHEDULE_TIME;
            }

            // Example: a policy interval of 300 s gives the base schedule time + 300000 ms.
            nextScheduleTime = getBaseScheduleTime() + delta;
            return nextScheduleTime;
        }

        @Override
        public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
            // Stays null on every skip branch, and the scheduler then gets no follow-up item.
            HotspotScheduler.HotspotSchedulerItem thisItem = null;
            WiFiManager wifiManager = mHotspotService.getWiFiManager();
            HotspotConnectionHistory connectionHistory = mHotspotService.getHotspotConnectionHistory();

            /* Don't schedule this if airplane mode or wifi is enabled */
            if (HotspotRadioControl.isAirplaneMode(mHotspotService.getContext())) {
                Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Airplane Mode is enabled, not scheduling");
            } else if (wifiManager.isWifiApEnabled()) {
                Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: Access Point Mode enabled, not scheduling");
            } else if (wifiManager.isWifiEnabled()) {
                Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: WiFi is enabled, not scheduling");
            } else if (connectionHistory == null || connectionHistory.isDisabled()
                    || connectionHistory.isEmpty()) {
                Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: No connection history available, "
                        + "not scheduling");
            } else {
                thisItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
                // Either branch stores false, so rescheduled items never carry the immediate flag.
                if (mScheduleImmediately) {
                    thisItem.addParameter(IMMEDIATE_SCHEDULE, false);
                } else {
                    thisItem.addParameter(IMMEDIATE_SCHEDULE, mScheduleImmediately);
                }
            }

            return thisItem;
        }

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public boolean usesOwnThread() {
            // Matches execute(), which starts a WifiEnablerThread instead of doing the work on the
            // caller's thread.
            return true;
        }
    }

    /**
     * One access point of the history: its BSSID, SSID, security, when it was last seen and how
     * often it was connected, with the location it was seen at (provider, latitude, longitude,
     * accuracy, fix time) and the bounding box around it. The location part is stored, encrypted,
     * as the string getLocationDataString() makes.
     */
    public static class HotspotLocation {
        /**
         * Field separator of the location data string; a provider name containing it would shift
         * the fields on parsing.
         */
        private static final String SEP = ";";

        public String mBssid;
        public String mSsid;
        public String mSecurity;
        public long mTimestamp;
        public long mConncount;
        public String mProvider;
        public double mLatitude;
        public double mLongitude;
        public float mAccuracy;
        public long mLoctimestamp;
        /**
         * Starts as an empty box, so entries without a stored fix are skipped by the overlap test.
         */
        public HotspotLocator.BoundingBox mBox = new HotspotLocator.BoundingBox();

        public HotspotLocation() {
        }

        public HotspotLocation(String bssid, String ssid) {
            mBssid = bssid;
            mSsid = ssid;
        }

        /** An entry that no row filled in. */
        public boolean isEmpty() {
            // Fetch methods return this kind of object, with no key set, when no row matched.
            return mBssid == null;
        }

        /** Takes the fix and makes the box of the given radius (meters) around it. */
        public void setLocation(Location location, double radius) {
            // A null fix resets every location field and the box, so getLocationDataString() then
            // returns the empty string.
            if (location == null) {
                mProvider = null;
                mLatitude = 0;
                mLongitude = 0;
                mAccuracy = 0;
                mLoctimestamp = 0;
                mBox = new HotspotLocator.BoundingBox();
                return;
            }
            mProvider = location.getProvider();
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            mAccuracy = location.getAccuracy();
            mLoctimestamp = location.getTime();
            // The box is computed from the fix and the radius here and stored as four numbers in
            // the data string, not recomputed on reading.
            mBox = HotspotLocator.calculateBoundingBox(location, radius);
        }

        /** The fix of this entry, or null when it has none. */
        public Location getLocation() {
            // A blank provider also means no fix, matching the check touchHistoryEntry makes
            // before refreshing a stored fix.
            if (mProvider == null || mProvider.trim().length() == 0) {
                return null;
            }
            Location location = new Location(mProvider);
            location.setLatitude(mLatitude);
            location.setLongitude(mLongitude);
            location.setAccuracy(mAccuracy);
            location.setTime(mLoctimestamp);
            return location;
        }

        /**
         * Returns "" when there is no provider, otherwise nine fields: provider, latitude,
         * longitude, accuracy, fix time, then the box's north, south, east and west edges, for
         * example "gps;1.5;2.5;10.0;1000;n;s;e;w" with the edges as numbers.
         */
        public String getLocationDataString() {
            if (mProvider == null) {
                return "";
            }
            return mProvider + SEP + mLatitude + SEP + mLongitude + SEP + mAccuracy + SEP + mLoctimestamp
                    + SEP + mBox.mNorth + SEP + mBox.mSouth + SEP + mBox.mEast + SEP + mBox.mWest;
        }

        /** Reads what getLocationDataString() wrote; a null, empty or broken string leaves no fix. */
        public void populateFromLocationDataString(String data) {
            // A null string, such as a null LOCDATA, leaves every field as it was.
            if (data == null) {
                return;
            }
            String[] f = data.split(SEP);
            // The empty string splits into one field, so an entry stored without a fix is ignored
            // here as well.
            if (f.length < 9) {
                return;
            }
            // mProvider is assigned last, so a NumberFormatException leaves it at its previous
            // value even though the fields parsed before the failure were already overwritten.
            try {
                mLatitude = Double.parseDouble(f[1]);
                mLongitude = Double.parseDouble(f[2]);
                mAccuracy = Float.parseFloat(f[3]);
                mLoctimestamp = Long.parseLong(f[4]);
                mBox = new HotspotLocator.BoundingBox(Double.parseDouble(f[5]), Double.parseDouble(f[6]),
                        Double.parseDouble(f[7]), Double.parseDouble(f[8]));
                mProvider = f[0];
            } catch (NumberFormatException e) {
                // A malformed number is logged and not rethrown, so a bad row cannot break the
                // list methods that decode every row.
                hotspotLog(TAG, "bad location data: " + e);
            }
        }

        @Override
        public String toString() {
            // Includes the undecrypted location string form, which is "" for entries without a
            // fix.
            return "bssid=" + mBssid + " ssid=" + mSsid + " security=" + mSecurity + " ts=" + mTimestamp
                    + " conncount=" + mConncount + " location=" + getLocationDataString();
        }
    }
}
