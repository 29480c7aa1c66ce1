/*
 * Runs as an exclusive scheduled task that downloads hotspot network profiles from a web service
 * and writes them into the hotspot database. execute checks passive mode, auto-connect, wifi
 * connectivity and signup, then hands off to doProfileUpdate. doProfileUpdate takes the service's
 * profile update lock, opens the database, checks storage space, and calls getProfileUpdate for
 * personal, dsnet and regular networks, saving each returned update id as the next start point.
 * getProfileUpdate parses the XML reply and applies add, update, delete and trim operations in
 * transactions of up to ten profiles. Time spent in each run is added to a running total kept in
 * shared preferences.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateUtils;
import android.util.Log;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Scheduled task that fetches hotspot profile updates from the server and applies them to the
 * hotspot database.
 */
public class HotspotProfileUpdateTask extends HotspotSchedulableTask {
  private static final String TAG = "HotspotProfileUpdateTask"; ///< for logging
  /**
   * The fully qualified class name; it is the key used to register the running task, to look up an
   * existing scheduler item and to reschedule one.
   */
  public static final String TYPE = HotspotProfileUpdateTask.class.getName(); ///< type of scheduler
  /**
   * Preference key for the accumulated profile update time.
   */
  public static final String ACCUMULATED_TIME = "hotspot-profileupdate-task-acc-time";

  /**
   * Both constructors fill these three fields from the service, after the parent constructor has
   * run.
   */
  private Context mContext; ///< android application context
  private Hotspot mHotspot; ///< the Hotspot daemon object
  private HotspotPolicy mHotspotPolicy; ///< the hotspot policy object

  /**
   * Multiplied by DateUtils.SECOND_IN_MILLIS in getNextScheduleTime, giving 60 * 1000 = 60000 ms
   * after the base schedule time.
   */
  private static final int INTIAL_PERIOD = 60;  // seconds

  /**
   * Used as the max for the initial dsnet request and as the step of the regular-network loop;
   * because that loop's max equals this value, the loop makes exactly one request of 1000.
   */
  public static final int PROFILE_PAGE_SIZE = 1000; ///< the number of profile to request from the server
  /**
   * getProfileUpdate commits after this many profiles; 25 profiles give batches of 10, 10 and 5,
   * and the last, partial batch is committed by the cleanup after the loop.
   */
  public static final int MAX_PROFILES_PER_TRANSACTION = 10; ///< the number of profile to process per db transaction

  /**
   * Constructor for <code>HotspotProfileUpdateTask</code> object.
   * 
   * @param item the <code>HotspotSchedulerItem</code> for this <code>HotspotProfileUpdateTask</code>
   * @param service the <code>HotspotService</code> object
   */
  public HotspotProfileUpdateTask(HotspotSchedulerItem item, HotspotService service) {
    super(item, service);
    mContext = service.getContext();
    mHotspot = service.getHotspot();
    mHotspotPolicy = service.getHotspotPolicy();
  }

  /**
   * Constructor for <code>HotspotProfileUpdateTask</code> object.
   * 
   * @param service the <code>HotspotService</code> object
   */
  public HotspotProfileUpdateTask(HotspotService service) {
    super(service);
    // getNextScheduleTime reads the service through mHotspotService rather than mContext or
    // mHotspotPolicy, which are only assigned on the following lines.
    mSchedulerItem = new HotspotSchedulerItem(getType(), getNextScheduleTime());
    mContext = service.getContext();
    mHotspot = service.getHotspot();
    mHotspotPolicy = service.getHotspotPolicy();
  }

  /**
   * Result of one request: count comes from the handler's profile count and decides whether any
   * profiles are written, while doProfileUpdate inspects total and id, storing id as the start of
   * the next request.
   */
  static class ProfileUpdate {
    int count;
    int total;
    String id;
  }

  /**
   * Obtain a profile update and store the received profiles in the database.
   *
   * @param db the <code>HotspotDB</code> object
   * @param lastUpdate the latest update identifier
   * @param max maximum number of profiles to request
   * @param personal flag to get only personal network profiles
   * @param dsnet flag to get only dsnet network profiles
   * @return the profile update, or null on failure
   */
  private ProfileUpdate getProfileUpdate(HotspotDB db, String lastUpdate, int max,
          boolean personal, boolean dsnet) {
    HttpURLConnection connection = null;
    ProfileXMLHandler xmlHandler = null;

    // lastUpdate and max go into the query as given; a max of 0 is the count-only form used by
    // getProfileCount.
    String urlString =
            "https://dapi."
                    + ResourceHelper.getString(mContext, "DEVAPI")
                    + "/profile?version=2&start="
                    + lastUpdate
                    + "&max="
                    + max
                    + "&ewfn=" + mHotspotService.getEWFNCPID();

    if (personal) {
      urlString += "&personal=1";
    }
    if (dsnet) {
      urlString += "&dsnet=1";
    }

    // A max of 0 means the reply is parsed but no profiles are written, so the log marks it as a
    // count-only call.
    if (max != 0) {
      Hotspot.hotspotLog(TAG, "Profile update " + urlString);
    } else {
      Hotspot.hotspotLog(TAG, "Profile update [getting count only] " + urlString);
    }
    ProfileUpdate update = null;
    SQLiteStatement insert = null;
    SQLiteStatement delete = null;
    SQLiteStatement update_ps = null;
    // A new handler is made on each call and cleared before parsing, so counts and data never
    // carry over between requests.
    ProfileXMLHandler handler = new ProfileXMLHandler();
    boolean dbErrors = false;
    // Times the network phase first; it is reset after parsing so the later log line measures only
    // database work.
    long startTime = System.currentTimeMillis();
    try {
      URL url = new URL(urlString);
      connection = (HttpURLConnection) url.openConnection();
      connection.setAllowUserInteraction(false);
      connection.setInstanceFollowRedirects(true);
      connection.setConnectTimeout(5000);
      connection.setRequestMethod("GET");
      // Each request carries the daemon's signature, uuid, version and user agent as headers.
      connection.setRequestProperty("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
      connection.setRequestProperty("X-DS-UUID", mHotspot.hotspotUuid());
      connection.setRequestProperty("X-DS-VERSION", mHotspot.hotspotVersion());
      connection.setRequestProperty("User-Agent", mHotspot.hotspotGetUserAgent());
      connection.setDoInput(true);
      Hotspot.hotspotLog(TAG, Log.INFO, "Executing GET request for " + url);
      InputStream in = null;
      in = connection.getInputStream();
      // HttpURLConnection usually reports connection failures and error statuses by throwing from
      // getInputStream, so most network failures reach the catch block and yield null rather than
      // this branch.
      if (in == null) {
        Hotspot.hotspotLog(TAG, "Profile update web request failed");
        return null;
      }
      InputSource inputSource = new InputSource(in);
      SAXParserFactory spf = SAXParserFactory.newInstance();
      SAXParser parser = spf.newSAXParser();
      XMLReader reader = parser.getXMLReader();
      // Never resolve external entities referenced by the response.
      reader.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });
      xmlHandler = handler;
      handler.clear();
      reader.setContentHandler(xmlHandler);
      reader.parse(inputSource);
      // The result object is only built once the whole response has parsed; a parse failure throws
      // and leaves update null.
      update = new ProfileUpdate();
      update.count = handler.getmProfileCount();
      update.total = handler.getmProfileTotal();
      update.id = handler.getmProfileUpdateId();
      Hotspot.hotspotLog(TAG,
              String.format("profile update network request duration: %d secs",
                      (System.currentTimeMillis() - startTime) / 1000));
      startTime = System.currentTimeMillis();
      // Count-only calls and empty replies return here without touching the database; for a
      // positive max the finally block still closes db if it is open.
      if (max <= 0 || update.count <= 0) {
        return update;
      }

      // need to process data
      int writes = 0;
      ArrayList<HotspotProfile> profiles = handler.getData();
      if (profiles != null) {
        Iterator<HotspotProfile> iterator = profiles.iterator();
        while (iterator.hasNext()) {
          HotspotProfile profile = iterator.next();
          // this is arbitrary but we need to commit changes every once
          // in a while
          if (writes == 0) {
            // A null database is only detected once there is at least one profile to write, and it
            // makes the call return null.
            if (db == null) {
              Hotspot.hotspotLog(TAG, String.format("null database"));
              dbErrors = true;
              break;
            }
            // Before each batch any open connection, including one the caller opened, and any
            // leftover statements are closed, then the database is reopened with dbOpen(0) and
            // fresh statements are prepared against that connection.
            if (db.isOpen()) {
              if (insert != null) {
                insert.close();
              }
              if (update_ps != null) {
                update_ps.close();
              }
              if (delete != null) {
                delete.close();
              }
              db.dbClose();
            }
            if (!db.dbOpen(0)) {
              dbErrors = true;
              break;
            }
            insert = db.createAddProfileSqlStatement();
            update_ps = db.createUpdateProfileSqlStatement();
            delete = db.createDeleteProfileSqlStatement();
            db.transStart();
            writes = MAX_PROFILES_PER_TRANSACTION;
          }
          // Operation codes: 1 adds or updates depending on whether (ssid, cpid) exists, 2
          // deletes, 3 trims the preferred list; any other value does nothing but still uses a
          // slot in the batch.
          if (profile.op == 1) {
            // check if there is already a profile for this ssid
            if (!db.profileExists(profile.ssid, profile.cpid)) {
              if (!db.addProfile(insert, (profile.ssid), profile.priority,
                      profile.wildcard, profile.psk, profile.wepkey, profile.cpid)) {
                Hotspot.hotspotLog(TAG, String.format("add profile failed: %s",
                        profile.ssid));
                dbErrors = true;
                break;
              }
            } else {
              if (!db.updateProfile(update_ps, (profile.ssid), profile.priority,
                      profile.wildcard, profile.psk, profile.wepkey, profile.cpid)) {
                Hotspot.hotspotLog(TAG, String.format("update profile failed: %s",
                        profile.ssid));
                dbErrors = true;
                break;
              }
            }
          } else if (profile.op == 2) {
            // A delete with no SSID whose non-zero cpid equals the policy's ewfn-cpid trims the
            // preferred list and deletes every profile of that cpid; a delete with neither an SSID
            // nor a matching cpid does nothing.
            if (profile.cpid != 0
                    && profile.cpid == mHotspotPolicy
                    .getValueInteger("ewfn-cpid")
                    && profile.ssid == null) {
              mHotspotService.trimPreferredList(-1, true);
              if (!db.deleteProfile(null, profile.cpid)) {
                Hotspot.hotspotLog(TAG,
                        String.format("delete profile failed: %d", profile.cpid));
                dbErrors = true;
                break;
              }
            } else if (profile.ssid != null) {
              // The preferred-list removal below only runs after the database delete succeeded;
              // the boolean passed is true when the profile carries a psk or a wepkey.
              if (!db.deleteProfile(delete, profile.ssid, profile.cpid)) {
                Hotspot.hotspotLog(TAG,
                        String.format("delete profile failed: %s, %d", profile.ssid,
                                profile.cpid));
                dbErrors = true;
                break;
              }
              // Also remove the network from the user's preferred list.
              // A trailing '%' marks a wildcard SSID.
              if (profile.ssid.endsWith("%")) {
                // For example "Cafe%" becomes the prefix "Cafe", which is passed to the
                // three-argument removeNetwork.
                String ssidPrefix = profile.ssid.substring(0, profile.ssid.length() - 1);
                mHotspotService.removeNetwork(new SSID(ssidPrefix),
                        profile.psk != null || profile.wepkey != null, true);
              } else {
                mHotspotService.removeNetwork(new SSID(profile.ssid), profile.psk != null
                        || profile.wepkey != null);
              }
            }
          }
          else if (profile.op == 3) {
            // Only the preferred list changes here; the database is not written.
            mHotspotService.trimPreferredList(-1, true);
          }
          // commit what we've done so far
          writes--;
          if (writes == 0) {
            // If the database reports errors the transaction is ended without being marked
            // successful, and the call will return null.
            if (!db.errors()) {
              db.transSuccessful();
            } else {
              dbErrors = true;
            }
            db.transEnd();
            if (insert != null) {
              insert.close();
              insert = null;
            }
            if (update_ps != null) {
              update_ps.close();
              update_ps = null;
            }
            if (delete != null) {
              delete.close();
              delete = null;
            }
            // Closing after each full batch means the next profile reopens the database through
            // the writes == 0 path.
            db.dbClose();
          }
        }
      }
      // close off any current transaction
      if (db != null && db.isOpen()) {
        if (db.inTransaction()) {
          if (!dbErrors && !db.errors()) {
            db.transSuccessful();
          } else {
            dbErrors = true;
          }
          db.transEnd();
        }
        if (insert != null) {
          insert.close();
        }
        if (update_ps != null) {
          update_ps.close();
        }
        if (delete != null) {
          delete.close();
        }
        db.dbClose();
      }
    } catch (Exception e) {
      Hotspot.hotspotLog(TAG, "Exception in getProfileUpdate " + e);
      Hotspot.hotspotLogStackTrace(TAG, e);
      update = null;
    } finally {
      // Repeats the cleanup for the exception path, but only when profiles could have been
      // written, since count-only calls never open the database.
      if (max > 0 && db != null && db.isOpen()) {
        if (db.inTransaction()) {
          if (!dbErrors && !db.errors()) {
            db.transSuccessful();
          }
          db.transEnd();
        }
        if (insert != null) {
          insert.close();
        }
        if (update_ps != null) {
          update_ps.close();
        }
        if (delete != null) {
          delete.close();
        }
        db.dbClose();
      }
      // Only logs database time when profiles were actually processed.
      if (update != null && update.count > 0) {
        Hotspot.hotspotLog(
                TAG,
                String.format("profile update database processing duration: %d secs",
                        (System.currentTimeMillis() - startTime) / 1000));
      }
    }
    // Any database error discards the result, so the caller does not store an update id for
    // profiles that may not have been saved.
    if (dbErrors) {
      update = null;
    }
    return update;
  }

  /**
   * Obtain the profile count without storing any profiles.
   *
   * @param db the <code>HotspotDB</code> object
   * @param lastUpdate the latest update identifier
   * @return A profile count, or null on failure
   */
  private ProfileUpdate getProfileCount(HotspotDB db, String lastUpdate, boolean personal,
          boolean dsnet) {
    // With max 0 the call returns right after parsing, so count and total are filled but the
    // database is left alone.
    return getProfileUpdate(db, lastUpdate, 0, personal, dsnet);
  }

  /**
   * Fetch profile updates from the server and apply them to the hotspot database.
   *
   * @return True on success or when the update is skipped, false on failure
   */
  private boolean doProfileUpdate() {
    // Same skip check as execute; it returns true so that a skipped update is not reported as a
    // failure.
    if (mHotspotService.passiveMode() || !mHotspotService.autoConnectEnabled()) {
      Hotspot.hotspotLog(TAG, "Skip profile update for passive mode or curator disabled");
      return true;
    }

    boolean rc = true;
    HotspotDB db = null;
    try {
      // Runs before the lock is taken.
      mHotspotService.doDbUpdateCheck();
      if (!mHotspotService.acquireProfileUpdateLock()) {
        Hotspot.hotspotLog(TAG, "Failed to acquire profile update lock, aborting profile update");
        return false;
      }
      Hotspot.hotspotLog(TAG, "Acquired profile update lock");

      // A null database ends the update with false, and the finally block still releases the lock.
      db = mHotspotService.openHotspotDB(false, true);
      if (db == null) {
        rc = false;
      } else {

        // check for adequate space to update database
        if (db.externalDbEnabled()) {
          if (!db.usingExternal()) {
            Hotspot.hotspotLog(TAG, "Skip profile update for internal DB");
            return rc;
          }
          if (!HotspotDB.isExternalSpaceAvailable(mContext, 0)) {
            Hotspot.hotspotLog(TAG, "Skip external profile update for lack of space");
            return rc;
          }
        } else {
          if (!HotspotDB.isInternalSpaceAvailable(mContext, 0)) {
            Hotspot.hotspotLog(TAG, "Skip internal profile update for lack of space");
            return rc;
          }
        }
        // Read once; in the initial path both requests start from this same id.
        String lastUpdate = db.getLastUpdateId();
        // A fresh database gets a personal request of at most 100 profiles, then a dsnet request
        // of one page; the id from the first is stored only when it returned no profiles.
        if (db.getIsInitialDb()) {
          ProfileUpdate update;
          int personalNetworks = 0;
          int dsnetNetworks = 0;
          update = getProfileUpdate(db, lastUpdate, 100, true, false);
          if (update == null) {
            return false;
          }
          personalNetworks = update.total;
          if (update.total == 0 && update.id != null) {
            /*
             * Set the last update id so that it does not try to process this update next time.
             */
            db.setLastUpdateId(update.id);
          }
          try {
            update = getProfileUpdate(db, lastUpdate, PROFILE_PAGE_SIZE, false, true);
            if (update == null) {
              return false;
            }
            dsnetNetworks = update.total;
            if (update.total == 0 && update.id != null) {
              db.setLastUpdateId(update.id);
            }
            // A missing id means the reply gave no usable start point, so the initial update is
            // reported as failed.
            if (update.id == null) {
              Hotspot.hotspotLog(TAG, "Initial profile update failed");
              return false;
            }
            // Stores the dsnet reply's id, replacing any id stored after the personal request.
            db.setLastUpdateId(update.id);
          } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Initial doProfileUpdate: exception: " + e);
            return false;
          }
          Hotspot.hotspotLog(TAG, "Successful initial database update (" + update.id + ")"
                  + " personalProfiles=" + personalNetworks + " dsnetProfiles="
                  + dsnetNetworks);
        } else {
          // Regular updates make one personal request of at most 100, whose id is only logged,
          // then page through regular networks up to max.
          int max = PROFILE_PAGE_SIZE;
          int profile_page_size = 100;
          Hotspot
                  .hotspotLog(TAG, "Requesting profile update with max " + max
                          + " total networks and max " + profile_page_size
                          + " personal networks");
          ProfileUpdate update;
          int offset;

          try {
            // Personal networks request; only its update id is logged.
            update = getProfileUpdate(db, lastUpdate, profile_page_size, true, false);
            Hotspot.hotspotLog(TAG, "Personal networks update id = " + update.id);

            // Get the regular user networks.
            for (offset = 0; offset < max; offset += PROFILE_PAGE_SIZE) {
              // Requests min(max - offset, PROFILE_PAGE_SIZE); with offset 0 and max 1000, max -
              // offset is 1000, not less than the page size, so 1000 profiles are requested.
              update =
                      getProfileUpdate(db, lastUpdate, max - offset < PROFILE_PAGE_SIZE ? max
                              - offset : PROFILE_PAGE_SIZE, false, false);
              if (update != null) {
                // No profiles but an id: the id is stored; no id: the update fails. Profiles with
                // an id: lastUpdate advances so a further page would start after them.
                if (update.total == 0) {
                  if (update.total == 0 && update.id != null) {
                    db.setLastUpdateId(update.id);
                  }
                  if (update.id == null) {
                    Hotspot.hotspotLog(TAG, "Profile update failed");
                    rc = false;
                    break;
                  }
                } else if (update.id != null) {
                  lastUpdate = update.id;
                  db.setLastUpdateId(update.id);
                } else {
                  Hotspot.hotspotLog(TAG, "Profile update failed");
                  rc = false;
                  break;
                }
              } else {
                rc = false;
                break;
              }
              Hotspot.hotspotLog(TAG, "Successful database update (" + update.id + ") nprofiles="
                      + update.total);
            }
          } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "doProfileUpdate: exception " + e);
            return false;
          }
        }
      }
    } catch (Throwable ex) {
      // Unexpected errors end the update and are reported as success.
      return true;
    } finally {
      // Runs on every exit after the passive-mode check, including the early returns above.
      Hotspot.hotspotLog(TAG, "Releasing profile update lock");
      mHotspotService.releaseProfileUpdateLock();
      if (db != null && db.isOpen()) {
        db.dbClose();
      }
    }
    return rc;
  }

  /**
   * Obtain the total time spent on profile update to get time spent before reboot.
   * 
   * @return time spent in milliseconds
   */
  public static long getAccumulatedTime() {
    // Returns 0 when no service instance exists; otherwise reads the stored milliseconds from the
    // private hotspotservice preferences.
    long time = 0;
    HotspotService service = HotspotService.getInstance();
    if (service != null) {
      time =
              service.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
                      .getLong(ACCUMULATED_TIME, 0);
    }
    return time;
  }

  /**
   * Set the total time spent on profile update to get time spent before reboot.
   * 
   * @param time in milliseconds
   */
  public static void setAccumulatedTime(long time) {
    // Does nothing without a service instance; commit writes the value before returning.
    HotspotService service = HotspotService.getInstance();
    if (service != null) {
      SharedPreferences pref =
              service.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();
      editor.putLong(ACCUMULATED_TIME, time);
      editor.commit();
    }
  }

  @Override
  public void execute() {
    long startTime = System.currentTimeMillis();
    Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
    // Registered as running here and removed in the finally block, so even the early returns below
    // unregister the task.
    mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
    try {
      if (mHotspotService.passiveMode() || !mHotspotService.autoConnectEnabled()) {
        Hotspot.hotspotLog(TAG, "Skip profile update for passive mode or curator disabled");
        return;
      }

      if (!CoreUtils.isWifiConnected(mContext, null)) {
        Hotspot.hotspotLog(TAG, "Skip profile update, not connected to wifi network");
        return;
      }

      // Profile updates only run once signup is complete; a successful update is followed by
      // refreshing the managed flags of the scan list.
      if (HotspotService.isSignupComplete(mHotspotService)) {
        if (!doProfileUpdate()) {
          Hotspot.hotspotLog(TAG, "profile update failed");
        } else {
          Hotspot.hotspotLog(TAG, "profile update succeeded");
          ScanList scanList = new ScanList(mHotspotService);
          scanList.updateManagedFlags();
        }
      } else {
        Hotspot.hotspotLog(TAG, "client is not registered skipping profile update");
      }
    } catch (Throwable ex) {
      Hotspot.hotspotLog(TAG, "Throwable in profile update thread: " + ex.toString());
      Hotspot.hotspotLogStackTrace(TAG, ex);
    } finally {
      // Adds this run's elapsed time to the stored total; a stored 120000 ms plus a 3500 ms run
      // stores 123500.
      long time = System.currentTimeMillis() - startTime + getAccumulatedTime();
      setAccumulatedTime(time);
      mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
    }
  }

  @Override
  public long getNextScheduleTime() {
    // Stays INVALID_SCHEDULE_TIME when the service has no context or policy, which
    // scheduleIfNecessary treats as "do not schedule".
    long scheduledTime = INVALID_SCHEDULE_TIME;
    Context context = mHotspotService.getContext();
    HotspotPolicy policy = mHotspotService.getHotspotPolicy();

    if (context == null) {
      Hotspot.hotspotLog(TAG, "null context");
    } else if (policy == null) {
      Hotspot.hotspotLog(TAG, "null policy");
    } else {
      long baseRunPeriod = INTIAL_PERIOD * DateUtils.SECOND_IN_MILLIS;
      scheduledTime = baseRunPeriod + getBaseScheduleTime();
      Hotspot.hotspotLog(TAG, "next scheduled time: " + scheduledTime);
    }
    return scheduledTime;
  }

  @Override
  public HotspotSchedulerItem getNextSchedulerItem() {
    // No item suggested; the next schedule time is used instead.
    return null;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public int priority() {
    return HotspotSchedulableTask.EXCLUSIVE_PRIORITY;
  }

  /**
   * Schedule a profile update if not already scheduled.
   */
  public static void scheduleIfNecessary() {
    // Schedules only when wifi is connected and no item of this type exists; a throwaway task is
    // built just to compute the next time, which the scheduler then stores under TYPE.
    if (!CoreUtils.isWifiConnected(HotspotService.getInstance().getContext(), null)) {
      Hotspot.hotspotLog(TAG, "Skip scheduling profile update, not connected to wifi network");
    } else if (!HotspotService.getInstance().getHotspotScheduler().scheduleItemExists(TYPE)) {
      HotspotProfileUpdateTask task = new HotspotProfileUpdateTask(HotspotService.getInstance());
      long time = task.getNextScheduleTime();
      if (time != HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
        HotspotService.getInstance().getHotspotScheduler().rescheduleItem(TYPE, time);
        Hotspot.hotspotLog(TAG, "scheduling HotspotProfileUpdateTask for " + new Date(time));
      } else {
        Hotspot.hotspotLog(TAG, "invalidate schedule time for HotspotProfileUpdateTask");
      }
    }
  }

}
