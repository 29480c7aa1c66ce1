package app.profile;

import android.content.Context;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.usage3.WifiNetworkHelper;
import app.util.Logger;
import app.util.TextUtil;
import app.wifi.WifiNetwork;

import com.sollevel.events.OMLocationEvent;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Handle OMLocationEvents
 * Cache of WifiNetworkRecordList that's dynamically built based on network
 * scan results. It queries the WifiNetworkHelper for the list.
 *
 * Cache is purged periodically for records that haven't been used
 * in a while.
 */
public class IpassNetworkCache {
    /**
     * Tag used for log output from this cache.
     */
    private static String TAG = "OM.IPASSNwListStore";
    private static IpassNetworkCache instance;
    /**
     * Replaced on every getInstance call, so lookups use the context passed most recently.
     */
    private static Context appContext;

    // Time of the last garbage collection
    private long lastGcTime = System.currentTimeMillis();

    // Used for current position
    private LocationHandler locationHandler = new LocationHandler();
    /**
     * Last position from location events; stays null until the first event arrives.
     */
    private String latitude;
    private String longitude;

    // Icon cache
    private boolean dsIconFetched = false;
    private boolean fhIconFetched = false;
    private boolean gcIconFetched = false;
    private String dsIcon;
    private String fhIcon;
    private String gcIcon;

    // Cache content, profile list
    private ProfileMap cache = new ProfileMap(); // key: cacheKey

    // ctor
    private IpassNetworkCache() {
    }

    private class LocationHandler extends OMEventReceiver<OMLocationEvent> {
        @Override
        public void onEvent(OMLocationEvent event) {

            if(event == null) {
                return;
            }

            latitude = event.getLat();
            longitude = event.getLong();
        }
    }

    /**
     * Search through the cache for records that haven't
     * been accessed in a while, remove them
     */
    private void garbageCollect() {
        long age;
        int count = 0;
        long now = System.currentTimeMillis();

        // Check if we need to do this every 2 hours
        age = now - lastGcTime;
        if(age > 7200000L) {
            // The timer resets before the sweep, so the next sweep waits another two hours
            // whatever this one removes.
            lastGcTime = now;
            Iterator<Map.Entry<String, WifiNetworkRecordList>> iter = cache.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<String, WifiNetworkRecordList> entry = iter.next();
                WifiNetworkRecordList val = entry.getValue();
                age = now - val.getLastAccessTime();

                if (age > 7200000L) {
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // walking the map.
                    iter.remove();
                    ++count;
                }
            }

            String msg = String.format("garbageCollect purged %d record, %d remaining in cache", count, cache.size());
            Logger.info(TAG, msg);
        }
    } // end garbageCollect

    /**
     * DS type icons are icons for a specific network.
     * All icons for the same network return the same icon.
     *
     * @param dirId - used to fetch the icon
     * @return - the hot spot icon
     */
    private String fetchDsIcon(String dirId) {
        if(!dsIconFetched) {
            dsIconFetched = true;
            dsIcon = lookupIcon(dirId);
        }
        return dsIcon;
    } // end fetchDsIcon

    /**
     * FH type icon, looked up once.
     * @param dirId - used to fetch the icon
     * @return the hot spot icon
     */
    private String fetchFhIcon(String dirId) {
        if(!fhIconFetched) {
            fhIconFetched = true;
            fhIcon = lookupIcon(dirId);
        }
        return fhIcon;
    } // end fetchFhIcon

    /**
     * GC type icon, looked up once until the cache is cleared.
     * @param dirId - used to fetch the icon
     * @return the provider-specific icon
     */
    private String fetchGcIcon(String dirId) {
        if(!gcIconFetched) {
            gcIconFetched = true;
            gcIcon = lookupIcon(dirId);
        }
        return gcIcon;
    } // end fetchGcIcon

    /**
     * Lookup the directory of records for the matching icon
     * @param dirId - to seed the directory query
     * @return - the icon, or an empty string
     */
    private String lookupIcon(String dirId) {
        // While the app is suspended this returns "" without any query, yet the caller still marks
        // the icon fetched.
        boolean appSuspended = ApplicationPrefs.getInstance(appContext).isSuspended();

        String defUrl = "";
        // only need to fetch the icon if app is not suspended
        if(!appSuspended) {
            // The directory id with the highest count for the given id decides which directory
            // record supplies the icon.
            String dirId1 = WifiNetworkHelper.getInstance(appContext).getMaxCountDirId(dirId);
            if(!TextUtil.isNullOrEmpty(dirId1)) {
                DirectoryInfo rec = ConfigManager.getInstance(appContext).getDirectoryRecord(dirId1);
                if(rec != null) {
                    defUrl = rec.getIcon();
                }
            }
        }
        return defUrl;
    }

    /**
     * IpassNetworkCache->getInstance
     *
     * Get class instance
     *
     * @param c
     * */
    public synchronized static IpassNetworkCache getInstance(Context c) {
        // A new instance is made only once; the context is overwritten on each call.
        appContext = c;

        if(instance == null) {
            Logger.info(TAG, "new instance");
            instance = new IpassNetworkCache();
        }
        return instance;
    }

    /**
     * Check if the record prefix matches dirId prefix.
     * @param dirId - input field from the cache record
     * @param prefix - hard-coded prefix for identifying the icon
     * @return true if the first two characters match (ignore-case match)
     */
    private boolean matchesPrefix(String dirId, String prefix) {
        boolean flag = false;
        if(!TextUtil.isNullOrEmpty(dirId) && !TextUtil.isNullOrEmpty(prefix)) {
            // Compares just the first two characters ignoring case, so "FHIS2", "FH.2" and "FH"
            // all match the same ids, e.g. "fh123".
            flag = dirId.regionMatches(true, 0, prefix, 0, 2);
        }
        return flag;
    }

    /**
     * Utility to generate a cache map key
     * @param ssid
     * @param encryption
     * @return ssid:encryption
     */
    private String cacheKey(String ssid, String encryption) {
        return ssid + ":" + encryption;
    }

    /**
     * App request, forget cached mapping records.
     *
     */
    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
        // Reset the icon cache marker
        dsIconFetched = false;
        gcIconFetched = false;
    }

    /**
     * Utility method to get the logo icon for a specific Network,
     * chosen by the prefix of the directory id.
     *
     * @param dirId
     * @return the icon, or an empty string if no prefix matches
     */
    public String getDirIcon(String dirId) {
        String icon = "";

        if(matchesPrefix(dirId, "DS"))
            icon = fetchDsIcon(dirId);
        else if(matchesPrefix(dirId, "FH") || matchesPrefix(dirId, "FHIS2") || matchesPrefix(dirId, "FH.2"))
            icon = fetchFhIcon(dirId);
        else if(matchesPrefix(dirId, "GI") || matchesPrefix(dirId, "CG") || matchesPrefix(dirId, "GC") || matchesPrefix(dirId, "FLT1") || matchesPrefix(dirId, "FLT.2"))
            icon = fetchGcIcon(dirId);

        return icon;
    } // end getDirIcon

    /**
     * Fetch the list of potential WifiNetworkRecords for an Essid.
     * If the DB has none, an unknown network record list is cached and returned.
     *
     * @param essid
     * @param encryption - android format
     * @return - (Possible) list of WifiMetaData ipass networks
     */
    public WifiNetworkRecordList getNetworkRecord(String essid, String encryption) {
        String key;
        WifiNetworkRecordList rl = null;
        // Encryption is converted to the ipass format first so cache keys and queries use the same
        // form.
        String en = WifiNetwork.android2ipassWifiEncryption(encryption);

        // Check the cache
        if (cache != null) {
            synchronized (cache) {
                key = cacheKey(essid, en);
                rl = cache.get(key);
                if (rl != null) {
                    rl.updateAccessTime();
                }
            }
        }

        // Query the DB
        if(rl == null) {
            rl = WifiNetworkHelper.getInstance(appContext).select(essid, en);
            if (rl == null || rl.size() == 0) {
                // An empty result still gets cached, as a single unknown entry, so the database is
                // not asked again until the entry ages out.
                rl = getUnknownNetworkRecord(essid, en);
            }
             // This put happens outside the synchronized block used for reading.
             cache.put(cacheKey(essid, en), rl);
        }

        boolean flag = ApplicationPrefs.getInstance(appContext).foundInExclusivesPrefEx(essid);
        if (flag) {
            Logger.info(TAG, "foundInExclusivesPrefEx ssid = ", essid);
        }

        // make sure flag in cached WifiNetworkRecord List is always correct.
        rl.setExclusive(flag);

        // Dump the cache without destroying all the content
        garbageCollect();

        return rl;
    }

    /**
     * Utility method for the case of unknown SSID returned from scan.
     * We will return a single entry with generic field values
     *
     * @param essid
     * @param en - ipass format encryption string
     * @return WifiNetworkRecordList
     */
    public WifiNetworkRecordList getUnknownNetworkRecord(String essid, String en) {
        WifiNetworkRecordList wnl = new WifiNetworkRecordList();
        // A single placeholder entry with source UNKNOWN and 1000 in its numeric field.
        WifiNetworkRecord wnr = new WifiNetworkRecord(essid, "", "", "", "", en, "", WifiNetworkRecord.ProfileSource.UNKNOWN, 1000, "", "", "");
        wnl.add(wnr);
        return wnl;
    }

    /**
     * Registers the location listener.
     */
    public void initialize() {
        registerLocationListener();
    }

    /**
     * Subscribe to location events to keep the current position
     */
    public void registerLocationListener() {
        // Location events update latitude and longitude through locationHandler after this.
        EventCenter evntCntrl = EventCenter.getInstance();
        evntCntrl.subscribe(OMLocationEvent.class, this.locationHandler);
    }

    @Override
    public String toString() {
        Integer val;
        StringBuffer sb = new StringBuffer(200);
        Set<String> nameList = cache.keySet();
        Iterator iter;

        sb.append("### IpassNwList Cache\n");
        iter = nameList.iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            sb.append(key);
            // Lists each key with its record count, e.g. "Cafe:WPA:1 ".
            sb.append(String.format(":%d ", cache.get(key).size()));
        }
        sb.append("\n");
        return sb.toString();
    }
} // end class
