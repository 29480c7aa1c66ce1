package app.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.themis.cellular.CellularNetwork;
import app.themis.cellular.CellularNetworkInfo;
import app.util.Logger;

import java.util.LinkedHashMap;

/**
 * Cache manager to keep an in-memory and database cache
 * for {@link CellularNetwork}.
 */
public class CellularCacheManager {
    /**
     * Cache to store mapping from cellular network id to
     * AP response.
     */
    private LinkedHashMap<String, CacheEntry> localCache;

    /**
     * Default constructor.
     */
    public CellularCacheManager() {
        this.localCache = new LinkedHashMap<>();
    }

    /**
     * Replaces any entry already held for the same unique id; the map keeps insertion order of
     * first put, not of replacement.
     */
    private void putLocalResponse(CellularNetworkInfo cellularNetworkInfo, String response, long validTill) {
        CacheEntry cacheEntry = new CacheEntry(validTill, response);

        this.localCache.put(cellularNetworkInfo.getUniqueId(), cacheEntry);
    }

    /**
     * Deletes the row with given id from the database and internal cache.
     * @param rootDb
     * @param cellularNetworkId
     */
    private synchronized void deleteRow(SQLiteDatabase rootDb, CellularNetworkInfo cellularNetworkId) {
        String uniqueId = cellularNetworkId.getUniqueId();
        try {
            // A failed delete is only logged; the in-memory entry is still removed below so the
            // two caches do not disagree on a stale row.
            rootDb.delete("cellular_networks_cache",
                    String.format("%s =?", "id"),
                    new String[] { uniqueId });
        } catch (Exception e) {
            Logger.error(TAG, "Could not delete data from cellular networks cache id = ", uniqueId);
        }

        // Remove from cache
        this.localCache.remove(uniqueId);
    }

    /**
     * Add a new row to the database. Deletes any previously existing row with same
     * id.
     * @param rootDb database to write to
     * @param cellularNetwork cellular network to cache
     */
    public synchronized void add(SQLiteDatabase rootDb, CellularNetwork cellularNetwork) {
        // A null network is ignored silently; nothing is deleted or written.
        if(cellularNetwork == null) {
            return;
        }

        CellularNetworkInfo cellularNetworkInfo = cellularNetwork.info;
        String uniqueId = cellularNetworkInfo.getUniqueId();

        try {
            Logger.debug(TAG, "Adding data for cellular network ", uniqueId);
            // Serialize the network to a JSON string
            String apResponse = cellularNetwork.toJsonString();

            // Set expiry of this entry according to validity period
            long expiryTime = System.currentTimeMillis() + VALID_PERIOD;

            // delete any existing rows with the same id
            this.deleteRow(rootDb, cellularNetworkInfo);

            ContentValues values = new ContentValues();

            // Column names here must match the table built in createTable and the columns read in
            // getResponse.
            values.put("id", uniqueId);
            values.put("response", apResponse);
            values.put("expiry_time", expiryTime);

            // insert returns -1 on failure, yet the in-memory entry is stored anyway, so this
            // process may serve a response the database does not hold.
            long newRowId = rootDb.insert("cellular_networks_cache", null, values);

            // Stored with the same expiry as the row, e.g. added at 1,000,000 ms it is valid until
            // 4,600,000 ms.
            this.putLocalResponse(cellularNetworkInfo, apResponse, expiryTime);

            if (newRowId == -1) {
                Logger.info(TAG, String.format("Failed to add %s data to cellular networks cache", uniqueId));
            } else {
                Logger.debug(TAG, String.format("Added data for cellular %s => %s", uniqueId, apResponse));
            }
        } catch (Exception e) {
            Logger.error(TAG, "Could not add %s data to networks cache ", uniqueId);
        }
    }

    /**
     * Create table for cellular networks.
     *
     * @param rootDb
     */
    public void createTable(SQLiteDatabase rootDb) {
        String createTableSql = "CREATE TABLE IF NOT EXISTS " + "cellular_networks_cache"
                +"(id TEXT PRIMARY KEY," +
                "response TEXT NOT NULL," +
                "expiry_time INTEGER NOT NULL" +
                ")";

        rootDb.execSQL(createTableSql);
    }

    /**
     * Get the AP response from cache if present.
     * Fetch form database if not found in local cache.
     *
     * @param rootDb root database
     * @param cellularNetworkInfo cellular info
     * @param allowExpired allow cache entries that have expired too
     * @return The cached response object. Returns {@code null} if not found.
     */
    public synchronized CellularNetwork getResponse(SQLiteDatabase rootDb, CellularNetworkInfo cellularNetworkInfo, boolean allowExpired) {
        // The in-memory map is checked first so a valid hit avoids a database query.
        CellularNetwork cachedResponse = this.getResponseFromLocalCache(cellularNetworkInfo, allowExpired);
        if(cachedResponse != null) {
            return cachedResponse;
        }

        Cursor cursor = null;
        try {
            String uniqueId = cellularNetworkInfo.getUniqueId();
            String selection = String.format("%s = ?", "id");
            String[] selectionArgs = { uniqueId };

            String[] columnList = new String[] {
                    "id",
                    "response",
                    "expiry_time"
            };

            // id is the primary key, so at most one row matches and the loop below runs zero or
            // one time.
            cursor = rootDb.query(
                    "cellular_networks_cache",                          // The table to query
                    columnList,                                         // The array of columns to return (pass null to get all)
                    selection,                                          // The columns for the WHERE clause
                    selectionArgs,                                      // The values for the WHERE clause
                    null,                           // don't group the rows
                    null,                        // don't filter by row groups
                    null                        // The sort order
            );

            while(cursor.moveToNext()) {
                // Get id
                String id = cursor.getString(0);

                // get response
                String response = cursor.getString(1);

                // get expiry time
                long expiryTime = cursor.getLong(2);

                // Keyed by the caller's info, not the id column read above; both are the same
                // unique id because of the WHERE clause.
                this.putLocalResponse(cellularNetworkInfo, response, expiryTime);
            }
        } catch(Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if(cursor != null)
                cursor.close();
        }

        // Re-checks through the same path so the expiry rule is applied once, whether the entry
        // came from memory or the database. Returns null when no row exists or it has expired.
        cachedResponse = this.getResponseFromLocalCache(cellularNetworkInfo, allowExpired);
        if(cachedResponse != null) {
            Logger.info(TAG, String.format(
                    "Cached response for cellular network %s => %s",
                    cellularNetworkInfo.getUniqueId(),
                    cachedResponse.toJsonString()));
        }
        return cachedResponse;
    }

    /**
     * Not synchronized, so callers outside getResponse read the map without the instance lock.
     */
    public CellularNetwork getResponseFromLocalCache(CellularNetworkInfo cellularNetworkInfo, boolean allowExpired) {
        String uniqueId = cellularNetworkInfo.getUniqueId();

        CacheEntry cacheEntry = this.localCache.get(uniqueId);

        // The entry is parsed before the expiry check, so an expired entry is still parsed even
        // when null is returned.
        CellularNetwork cachedResponse = cacheEntry != null ? CellularNetwork.parseJson(cacheEntry.apResponse) : null;
        // Check if expired
        if(!allowExpired && (cacheEntry == null || cacheEntry.expiryTime <= System.currentTimeMillis())) {
            // Entry has expired
            return null;
        }
        return cachedResponse;
    }

    /**
     * Delete all old entries with expiry timestamps older than current time.
     *
     * @param rootDb root database
     */
    public synchronized void performCacheMaintenance(SQLiteDatabase rootDb) {
        // Clears every in-memory entry, valid ones too; later reads reload them from the database.
        // Runs under the instance lock.
        this.localCache.clear();
        long currentTime = System.currentTimeMillis();
        try {
            // Removes rows whose expiry_time is at or before now; valid rows stay.
            int count = rootDb.delete("cellular_networks_cache",
                    String.format("%s <=?", "expiry_time"),
                    new String[] { Long.toString(currentTime) });
            Logger.info(TAG, "Deleted expired rows, count = ", count);
        } catch (Exception e) {
            Logger.error(TAG, "Could not delete expired data from cellular networks cache");
        }
    }

    /**
     * Validity period of a cache entry in milliseconds (one hour).
     */
    private static final long VALID_PERIOD = 3600000L;

    private static final String TAG = "OM.Themis.Cellular.CNCacheManager";
}
