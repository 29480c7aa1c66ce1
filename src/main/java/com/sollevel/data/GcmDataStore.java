/*
 * Stores push transaction ids as one newline-joined string in private SharedPreferences, through a
 * single instance for the process. Each public method is synchronized and does a full load, change
 * and save. The stored string is the only state, and ids keep their first-arrival order with no
 * duplicates.
 */
package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the transaction ids of received push (GCM) messages until they have been acknowledged.
 */
public class GcmDataStore {

    private static final String PREFS = "gcm_data";
    private static final String KEY_TRANS_IDS = "gcm_trans_ids";
    private static final String SEPARATOR = "\n";

    private static GcmDataStore instance;

    private final SharedPreferences prefs;

    private GcmDataStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized GcmDataStore getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, since the instance lives as
            // long as the process.
            instance = new GcmDataStore(context.getApplicationContext());
        }
        return instance;
    }

    private Set<String> load() {
        Set<String> ids = new LinkedHashSet<>();
        String stored = prefs.getString(KEY_TRANS_IDS, "");
        // Empty pieces are skipped, so an empty stored value loads as an empty set.
        for (String id : stored.split(SEPARATOR)) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    private void save(Set<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(id);
        }
        // commit writes before it returns, so the ids are saved when the public method finishes.
        prefs.edit().putString(KEY_TRANS_IDS, sb.toString()).commit();
    }

    /**
     * A null or empty id is not stored.
     */
    public synchronized void storeGcmTransId(String transId) {
        if (transId == null || transId.isEmpty()) {
            return;
        }
        Set<String> ids = load();
        // Adding an id that is already stored changes nothing; the set keeps one copy in its first
        // position.
        ids.add(transId);
        save(ids);
    }

    /**
     * The ids not yet acknowledged, in the order received, or null when there are none.
     */
    public synchronized String[] getGcmTransId() {
        Set<String> ids = load();
        return ids.isEmpty() ? null : ids.toArray(new String[0]);
    }

    /**
     * Drops the given ids once the server has acknowledged them.
     */
    public synchronized void removeGcmTransIds(String[] transIds) {
        Set<String> ids = load();
        // Ids that are not present are ignored. transIds must not be null, since the loop reads it
        // directly.
        for (String id : transIds) {
            ids.remove(id);
        }
        save(ids);
    }
}
