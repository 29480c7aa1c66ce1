/*
 * Keeps a history of Wi-Fi connection attempts in a SQLite table and answers queries over it, with
 * a per-SSID in-memory cache in front of the per-client history lookup. One shared instance owns
 * the open helper, a compiled insert statement reused for every record, and two maps: cached
 * result lists by SSID and the query key each list was built for. Writes go through
 * recordRecentConnection, which also appends the record to any list already cached for its SSID.
 * getClientHistory filters a cached list when the key matches, and otherwise reads the table and
 * replaces the cache entry. Other public methods hide rows from the recent lists, dump them to a
 * text file, and delete old or surplus rows.
 */
package app.usage3;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.util.StorageUtil;
import app.util.TextUtil;
import app.util.Logger;
import app.profile.WifiNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RecentConnectionHelper {
    /**
     * Order matters: insertRecord binds parameter n+1 to columnNames[n], and columnList emits the
     * same order for the history select. getClientHistory, getRecentConnections,
     * getRecentUniqueNetworksConnections and dumpDb read cursor columns by these positions, so
     * this array, the schema and those indexes must change together. The id column is not listed,
     * so these selects never return it.
     */
    private static final String[] columnNames = new String[]{
            "ssid",
            "timestamp",
            "dirId",
            "systime",
            "bssid",
            "connectionstatus",
            "connectionstatuscode",
            "rtnstatus",
            "latitude",
            "longitude",
            "connect_mode",
            "require_auth",
            "display",
            "active",
            "credstatus"};
    /**
     * Created by the first getInstance call and kept from then on, holding the Context passed on
     * that call.
     */
    private static RecentConnectionHelper instance;
    private RecentConnectionsDbHelper dbHelper;
    private Context context;
    /**
     * Compiled on the first insert and then reused; it is reached only through insertRecord, which
     * only the synchronized recordRecentConnection calls.
     */
    private SQLiteStatement insertStatement;
    /**
     * Maps an SSID to the rows last loaded for it plus rows recorded since; every access
     * synchronizes on the map itself.
     */
    private HashMap<String, List<WifiNetworkInfo>> cache;
    // Per SSID, the auth flag, window and BSSID list of the query whose result is cached.
    private HashMap<String, String> cacheQueries = new HashMap<String, String>();
    /**
     * Start of the current cache lifetime; trimCache resets it whenever it empties the cache,
     * while purge clears the cache without resetting it.
     */
    private long cacheCreatedAt = System.currentTimeMillis();

    /**
     * SQLiteOpenHelper opens the file on first use; schema version 3 makes files created at
     * version 1 or 2 go through onUpgrade.
     */
    private RecentConnectionHelper(Context context) {
        cache = new HashMap<String, List<WifiNetworkInfo>>();
        this.context = context;
        this.dbHelper = new RecentConnectionsDbHelper(context, "recent_connections.db", null, 3);
    }

    /**
     * Stored under the SSID. If that SSID already has a cached list, the record is appended to it.
     * Otherwise it is not cached.
     */
    private void cacheRecord(WifiNetworkInfo item) {
        synchronized (cache) {
            trimCache();
            List<WifiNetworkInfo> list = cache.get(item.getSsid());
            if (list != null) {
                list.add(item);
            }
        }
    }

    /**
     * Replaces the entry, so an empty list is cached too and later counts as a hit.
     */
    private void putCache(String key, List<WifiNetworkInfo> value) {
        synchronized (cache) {
            trimCache();
            cache.put(key, value);
        }
    }

    /**
     * Cutoff in epoch milliseconds; casting to long before multiplying keeps large counts from
     * overflowing int, e.g. 2160 hours gives now minus 7,776,000,000 ms.
     */
    private long hoursAgoMillis(int hours) {
        return System.currentTimeMillis() - (long) hours * 60 * 60 * 1000;
    }

    /**
     * Arrays.toString yields "[ssid, timestamp, ..., credstatus]"; stripping the brackets leaves a
     * comma-separated list used directly as a select list.
     */
    private String columnList() {
        String arrayString = Arrays.toString(columnNames);
        if (arrayString.startsWith("[")) {
            arrayString = arrayString.replaceFirst("\\[", "");
        }
        if (arrayString.endsWith("]")) {
            arrayString = arrayString.replaceFirst("\\]", "");
        }
        return arrayString;
    }

    /**
     * Removes entries from a copy of the cached list, so the cached list stays whole. It returns
     * null only when the SSID has no entry. A result is returned even if it is now empty.
     */
    private List<WifiNetworkInfo> filterCache(String ssid, List<String> bssids, long timestamp, boolean requireAuth) {
        synchronized (cache) {
            List<WifiNetworkInfo> list = cache.get(ssid);
            // An empty cached list skips the copy and is returned itself, which getClientHistory
            // treats as a hit with no rows.
            if (list != null && list.size() > 0) {
                list = new ArrayList<WifiNetworkInfo>(list);
                Iterator<WifiNetworkInfo> it = list.iterator();
                while (it.hasNext()) {
                    WifiNetworkInfo item = it.next();
                    // systime and timestamp are both epoch milliseconds. A record is dropped if it
                    // is older than the window, its BSSID is not in the requested list, or auth is
                    // required and the record does not require it.
                    if (item.getSysTime() < timestamp || !bssids.contains(item.getBssid())
                            || (requireAuth && item.getRequreAuth() != 1)) {
                        it.remove();
                    }
                }
            }
            return list;
        }
    }

    /**
     * Same arithmetic as daysAgoMillis, formatted as a UTC time string through TextUtil; purge
     * uses it only for its log line.
     */
    private String daysAgoTimestamp(int days) {
        return TextUtil.getTimeSqlInUTC(System.currentTimeMillis() - (long) days * 24 * 60 * 60 * 1000);
    }

    /**
     * Synchronized on the class so concurrent first calls still create one instance; later calls
     * ignore their context argument.
     */
    public static synchronized RecentConnectionHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RecentConnectionHelper(context);
        }
        return instance;
    }

    private long daysAgoMillis(int days) {
        return System.currentTimeMillis() - (long) days * 24 * 60 * 60 * 1000;
    }

    /**
     * Returns true only when executeInsert gives a row id other than -1; any exception is logged
     * and yields false, and the compiled statement is kept for the next call.
     */
    private boolean insertRecord(WifiNetworkInfo wifiInfo, int display) {
        boolean result = false;
        // A cached list for the SSID gets the record before the insert runs, so it stays there
        // even when the insert fails.
        cacheRecord(wifiInfo);
        try {
            if (insertStatement == null) {
                // Fifteen placeholders matching the fifteen column names; the table name fills the
                // first %s.
                String insertSql = String.format("insert into %s (%s,%s,%s ,%s,%s," +
                                "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)" +
                                " values(" +
                                "?,?,?," +
                                "?, ?,?,?,?," +
                                " ?,?,?,? ," +
                                "?,?,?)",
                        "recent_connections", columnNames[0], columnNames[1], columnNames[2],
                        columnNames[3], columnNames[4], columnNames[5], columnNames[6], columnNames[7],
                        columnNames[8], columnNames[9], columnNames[10], columnNames[11], columnNames[12],
                        columnNames[13], columnNames[14]);
                insertStatement = dbHelper.getWritableDatabase().compileStatement(insertSql);
            }
            insertStatement.bindString(1, TextUtil.null2Empty(wifiInfo.getSsid()));
            insertStatement.bindString(2, TextUtil.null2Empty(wifiInfo.getTimeStamp()));
            insertStatement.bindString(3, TextUtil.null2Empty(wifiInfo.getDirId()));
            insertStatement.bindLong(4, wifiInfo.getSysTime());
            insertStatement.bindString(5, TextUtil.null2Empty(wifiInfo.getBssid()));
            insertStatement.bindLong(6, wifiInfo.getConnectionStatus());
            insertStatement.bindLong(7, wifiInfo.getConnectionStatusCode());
            insertStatement.bindDouble(8, wifiInfo.getRtnStatus());
            insertStatement.bindDouble(9, wifiInfo.getLatitude());
            insertStatement.bindDouble(10, wifiInfo.getLongitude());
            insertStatement.bindLong(11, wifiInfo.getConnect_mode());
            insertStatement.bindLong(12, wifiInfo.getRequreAuth());
            // The same display value fills both display and active; clear later resets only
            // display.
            insertStatement.bindLong(13, display);
            insertStatement.bindLong(14, display);
            insertStatement.bindLong(15, wifiInfo.getCredStatus());
            long id = insertStatement.executeInsert();
            Logger.i("OM.RecentConnectionHelper", new Object[]{"inserted client connection history record :", id, ",ssid:", TextUtil.null2Empty(wifiInfo.getSsid()), ",BSSID:", TextUtil.null2Empty(wifiInfo.getBssid())});
            result = (id != -1);
        } catch (SQLiteException exc) {
            Logger.e("OM.RecentConnectionHelper", exc.getMessage());
        } catch (Exception exc) {
            Logger.e("OM.RecentConnectionHelper", exc.getMessage());
        }
        return result;
    }

    private boolean isCacheExpired() {
        // cache lives for two hours
        return System.currentTimeMillis() - cacheCreatedAt > 7200000L;
    }

    /**
     * Runs inside the callers' lock on cache. It sums list sizes across all SSIDs, and at 200
     * cached rows in total or past the lifetime it drops every entry at once and restarts the
     * lifetime. cacheQueries keeps its keys, but a dropped SSID has no list, so filterCache
     * returns null and the next lookup reads the database.
     */
    private void trimCache() {
        int total = 0;
        Iterator<List<WifiNetworkInfo>> it = cache.values().iterator();
        while (it.hasNext()) {
            List<WifiNetworkInfo> cacheList = it.next();
            total += cacheList.size();
        }
        if (total >= 200 || isCacheExpired()) {
            cacheCreatedAt = System.currentTimeMillis();
            cache.clear();
        }
    }

    /**
     * Hides rows instead of deleting them: display goes from 1 to 0, so the two recent-connection
     * lists stop showing them, while getClientHistory, which does not filter on display, still
     * returns them. The count check skips the write on an empty table.
     */
    public void clear() {
        try {
            int count = getRecordCount();
            if (count > 0) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.execSQL("update recent_connections set display=0 where display=1");
            }
        } catch (SQLiteException exc) {
            Logger.e("OM.RecentConnectionHelper", exc.getMessage());
        }
    }

    /**
     * Overwrites recent_connections.txt in the external files directory with one line per row,
     * newest first, holding only ssid, timestamp, dirId and systime, and returns the number of
     * rows written. It returns 0 without writing when no directory is available; on an SQL or I/O
     * error it returns the rows counted so far.
     */
    public int dumpDb() {
        int count = 0;
        try {
            String filesDir = StorageUtil.getDefaultExternalFilesDir(context);
            if (TextUtil.isNullOrEmpty(filesDir)) {
                return 0;
            }
            PrintWriter out = new PrintWriter(new FileWriter(filesDir + File.separator +
                    "recent_connections.txt", false));
            out.println("ssid,timestamp,dirId,systime");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query("recent_connections", columnNames, null, null, null, null,
                    "systime desc");
            while (cursor.moveToNext()) {
                out.println(String.format("%s,%s,%s,%d", cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getLong(3)));
                count += 1;
            }
            cursor.close();
            out.close();
        } catch (SQLiteException exc) {
            Logger.e("OM.RecentConnectionHelper", exc.getMessage());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return count;
    }

    /**
     * Returns rows for one SSID whose BSSID is in clientMacs and whose systime lies within the
     * last hours, newest first, and only rows with require_auth 1 when requireAuth is set. hours 0
     * means 2160 hours, which is 90 days. The method locks the instance, while the cache has its
     * own lock.
     */
    public synchronized List<WifiNetworkInfo> getClientHistory(String ssid, List<String> clientMacs, int hours, boolean requireAuth) {
        if (hours == 0) {
            hours = 2160;
        }
        long timestamp = hoursAgoMillis(hours);

        // filter the cache
        String query = requireAuth + "|" + hours + "|" + clientMacs;
        // The key holds the auth flag, the window and List.toString of the MACs, e.g.
        // "true|24|[aa:bb, cc:dd]", so the same MACs in another order give a different key and a
        // database read. Because the window is relative, a hit can also return rows added later
        // through cacheRecord, with filterCache dropping those now outside the window.
        List<WifiNetworkInfo> list = query.equals(cacheQueries.get(ssid))
                ? filterCache(ssid, clientMacs, timestamp, requireAuth) : null;
        // A non-null list for the same query, including an empty one, is a cache hit and skips
        // the database.
        if (list != null) {
            return list;
        }
        list = new ArrayList<WifiNetworkInfo>();

        // sqlEscapeString wraps the value in single quotes and doubles any quotes inside, so the
        // SSID is embedded as a string literal.
        String sanitizedSsid = DatabaseUtils.sqlEscapeString(ssid);

        // Builds the IN list, e.g. ["aa", "bb"] becomes ('aa','bb'); the comma is left out after
        // the last item because i then equals the list size.
        StringBuilder macstr = new StringBuilder();
        macstr.append("(");
        for (int i = 1; i <= clientMacs.size(); i++) {
            macstr.append(DatabaseUtils.sqlEscapeString(String.valueOf(clientMacs.get(i - 1))));
            if (i != clientMacs.size()) {
                macstr.append(",");
            }
        }
        macstr.append(")");

        try {
            StringBuilder sql = new StringBuilder();
            // distinct applies to all fifteen selected columns; since id is not selected, rows
            // identical in every column collapse into one.
            sql.append("select distinct ");
            sql.append(columnList());
            sql.append(" from ");
            sql.append("recent_connections");
            sql.append(" where ");
            sql.append("ssid = ");
            sql.append(sanitizedSsid);
            sql.append(" and ");
            sql.append("bssid in ");
            sql.append(macstr.toString());
            sql.append(" and ");
            sql.append("systime >= ");
            sql.append(timestamp);

            if (requireAuth) {
                sql.append(" and ");
                sql.append("require_auth");
                sql.append("=1");
            }
            sql.append(" order by systime desc");

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql.toString(), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The timestamp string is rebuilt from systime rather than read from column 1,
                    // and columns 12 and 13, display and active, are not read.
                    long systime = cursor.getLong(3);
                    String timestr = TextUtil.getTimeSqlInUTC(systime);
                    WifiNetworkInfo item = new WifiNetworkInfo(
                            cursor.getString(0), // ssid
                            timestr, // timestamp
                            cursor.getString(2), // dirId
                            cursor.getString(4), // bssid
                            cursor.getInt(5), // connection status
                            cursor.getInt(6), // connection status code
                            cursor.getDouble(8), // lat
                            cursor.getDouble(9), // lon
                            cursor.getInt(10), // connect mode
                            cursor.getInt(11), // require auth
                            cursor.getInt(7), // rtn status
                            cursor.getInt(14),  // cred status
                            systime
                    );
                    list.add(item);
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            Logger.e("OM.RecentConnectionHelper", e.getMessage());
        }
        // The query result is cached even when it is empty or the query failed, so repeat calls
        // return it until the cache is trimmed. It replaces any list cached for another query.
        putCache(ssid, list);
        cacheQueries.put(ssid, query);
        return list;
    }

    /**
     * Rows with connectionstatus 1 and display 1, newest first, distinct over all columns, so one
     * SSID can appear several times. The cap of 20 is applied in the loop, not in SQL, and only
     * ssid, the stored timestamp string and dirId are kept.
     */
    public Vector<WifiNetworkInfo> getRecentConnections() {
        Vector<WifiNetworkInfo> list = new Vector<WifiNetworkInfo>(20);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(true, "recent_connections", columnNames, "connectionstatus=1 and display=1",
                    null, null, null, "systime desc", null);
            if (cursor != null) {
                int count = 0;
                while (cursor.moveToNext() && count < 20) {
                    String ssid = cursor.getString(0);
                    String timestr = cursor.getString(1);
                    String dirId = cursor.getString(2);
                    WifiNetworkInfo item = new WifiNetworkInfo(ssid, timestr, dirId);
                    list.add(item);
                    count++;
                }
                cursor.close();
            }
        } catch (SQLiteException exc) {
            Logger.e("OM.RecentConnectionHelper", exc.getMessage());
        }
        return list;
    }

    /**
     * The subquery picks, for each SSID, the row with the highest id among connected, displayed
     * rows, so each SSID appears once as its most recently inserted row. The outer query orders
     * those by systime, newest first, and the loop keeps at most 20.
     */
    public Vector<WifiNetworkInfo> getRecentUniqueNetworksConnections() {
        Vector<WifiNetworkInfo> list = new Vector<WifiNetworkInfo>(20);
        String sql = "select " + columnList() + " from "
                + "recent_connections"
                + " where id IN(select max(id) from " + "recent_connections" + " where connectionstatus=1 "
                + "and display=1"
                + " group by ssid) "
                + "order by systime desc ";

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                int count = 0;
                while (cursor.moveToNext() && count < 20) {
                    String ssid = cursor.getString(0);
                    String timestr = cursor.getString(1);
                    String dirId = cursor.getString(2);
                    WifiNetworkInfo item = new WifiNetworkInfo(ssid, timestr, dirId);
                    list.add(item);
                    count++;
                }
                cursor.close();
            }
        } catch (SQLiteException exc) {
            Logger.e("OM.RecentConnectionHelper", exc.getMessage());
        }
        return list;
    }

    /**
     * Counts every row, including those hidden by clear, and returns 0 when the query fails.
     */
    public int getRecordCount() {
        int count = 0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query("recent_connections", new String[]{"count(*)"}, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (SQLiteException exc) {
            Logger.e("OM.RecentConnectionHelper", exc.getMessage());
            count = 0;
        }
        return count;
    }

    /**
     * Empties the cached lists first so no cached row outlives a delete. It then deletes rows
     * older than a fixed cutoff and, if more than space rows remain, deletes rows older than the
     * space-th newest systime.
     */
    public void purge(int space) {
        synchronized (cache) {
            cache.clear();
        }
        String timestr;

        // daysAgoMillis takes days, so the cutoff here is 90 * 24 = 2160 days before now.
        long timestamp = daysAgoMillis(90 * 24);
        timestr = daysAgoTimestamp(90 * 24);
        Logger.i("OM.RecentConnectionHelper", new Object[]{String.format("Purging records older than timestamp %s", timestr)});
        try {
            dbHelper.getWritableDatabase().execSQL("delete from recent_connections where systime < " +
                    Long.toString(timestamp));
            // vacuum rebuilds the database file so the space of deleted rows is given back.
            dbHelper.getWritableDatabase().execSQL("vacuum");
        } catch (Exception exc) {
            Logger.e("OM.RecentConnectionHelper", exc.getMessage());
        }

        int count = getRecordCount();
        // Example: space 100 with 150 rows: the query returns the 100 newest systimes, the last of
        // them is the cutoff t, and rows with systime < t go, leaving at least 100 because rows
        // equal to t stay. With space 0 the limit returns no rows, moveToLast fails and the error
        // branch logs.
        if (count > space) {
            String tscolumns[] = {"systime"};
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(false, "recent_connections", tscolumns, null, null,
                    null, null, "systime desc", Integer.toString(space));
            if (cursor != null && cursor.moveToLast()) {
                timestamp = cursor.getLong(0);
                try {
                    dbHelper.getWritableDatabase().execSQL("delete from recent_connections" +
                            " where systime" +
                            " < " + Long.toString(timestamp));
                    dbHelper.getWritableDatabase().execSQL("vacuum");
                } catch (Exception exc) {
                    Logger.e("OM.RecentConnectionHelper", exc.getMessage());
                } finally {
                    cursor.close();
                }
                int newCount = getRecordCount();
                Logger.i("OM.RecentConnectionHelper", new Object[]{String.format("purge: records before/after %d/%d", count,
                        newCount)});
            } else {
                Logger.e("OM.RecentConnectionHelper", "Unable to purge records");
            }
        } else {
            Logger.i("OM.RecentConnectionHelper", new Object[]{String.format("%d entries, skipping purge", count)});
        }
    }

    /**
     * Synchronized on the instance so concurrent callers do not rebind the shared insert statement
     * at the same time; the boolean from insertRecord is dropped.
     */
    public synchronized void recordRecentConnection(WifiNetworkInfo wifiInfo, int display) {
        insertRecord(wifiInfo, display);
    }

    /**
     * Owns the schema: onCreate builds the current table and onUpgrade carries rows over from
     * older versions.
     */
    private static class RecentConnectionsDbHelper extends SQLiteOpenHelper {

        public RecentConnectionsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Renames the table, lets onCreate build the current one, copies rows across and drops the
         * renamed copy; each step logs its SQLiteException instead of throwing.
         */
        private void migrateFromVersion1(SQLiteDatabase db) {
            Logger.i("OM.RecentConnectionHelper", new Object[]{"Migarting from version 1"});
            try {
                // rename old table and recreate new versions
                db.execSQL("alter table recent_connections rename to recent_connections_bk");
            } catch (SQLiteException exc) {
                Logger.e("OM.RecentConnectionHelper", exc.getMessage());
            }

            onCreate(db);

            // restore data from the old table
            try {
                // Version 1 rows supply only ssid, timestamp, dirId and systime. Constants fill
                // connectionstatus 1, rtnstatus 0, display 1, active 1 and credstatus -1, while
                // bssid, status code, location, connect_mode and require_auth stay NULL. id is not
                // copied, so rows get fresh ids.
                String insertSql = String.format("insert into %s ( %s,%s,%s,%s,%s,%s ,%s,%s,%s) " +
                                "select %s,%s,%s,%s,1,0,1,1, %s from %s",
                        "recent_connections",
                        columnNames[0],
                        columnNames[1],
                        columnNames[2],
                        columnNames[3],
                        columnNames[5],
                        columnNames[7],
                        columnNames[12],
                        columnNames[13],
                        columnNames[14],
                        columnNames[0], // ssid
                        columnNames[1], // timestamp
                        columnNames[2], // dirid
                        columnNames[3], // systime
                        -1,
                        "recent_connections_bk"
                );
                db.execSQL(insertSql);

                // drop the old table
                db.execSQL("drop table recent_connections_bk");
            } catch (SQLiteException e) {
                Logger.e("OM.RecentConnectionHelper", e.getMessage());
            }
        }

        /**
         * Same rename, recreate, copy and drop sequence as migrateFromVersion1, for a table that
         * lacks only the trailing credstatus column.
         */
        private void migrateFromVersion2(SQLiteDatabase db) {
            Logger.i("OM.RecentConnectionHelper", new Object[]{"Migarting from version 2"});
            try {
                // rename old table and recreate new versions
                db.execSQL("alter table recent_connections rename to recent_connections_bk");
            } catch (SQLiteException exc) {
                Logger.e("OM.RecentConnectionHelper", exc.getMessage());
            }

            onCreate(db);

            // restore data from the old table
            try {
                // select * copies every old column, id included, by position and appends -1 for
                // credstatus, so the old column order must match the first fifteen columns of the
                // new table.
                db.execSQL(String.format("insert into %s select *, %s from %s",
                        "recent_connections",
                        -1,
                        "recent_connections_bk"));
                //Drop the old table
                db.execSQL("drop table recent_connections_bk");
            } catch (SQLiteException e) {
                Logger.e("OM.RecentConnectionHelper", e.getMessage());
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.i("OM.RecentConnectionHelper", new Object[]{"Creating Table ", "recent_connections"});
            try {
                // id is the only column missing from columnNames; with autoincrement it only
                // grows, which is what lets max(id) in getRecentUniqueNetworksConnections pick the
                // latest inserted row per SSID.
                db.execSQL("create table " +
                        " " +
                        "recent_connections" +
                        " (id integer primary key autoincrement, " +
                        " ssid text, " +
                        " timestamp text, " +
                        " dirId text " +
                        ", systime long " +
                        ", bssid text " +
                        ", connectionstatus integer " +
                        ", connectionstatuscode integer " +
                        ", rtnstatus integer " +
                        ", latitude real " +
                        ", longitude real " +
                        ", connect_mode integer " +
                        ", " +
                        " require_auth integer " +
                        ", display integer " +
                        ", active integer " +
                        ", credstatus integer " +
                        ")");
            } catch (SQLiteException exc) {
                Logger.e("OM.RecentConnectionHelper", exc.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldver, int newver) {
            // Versions 1 and 2 are migrated; any other old version drops the table and recreates
            // it empty, losing all rows. Errors are logged, not rethrown, so the helper still
            // finishes the upgrade to version 3.
            switch (oldver) {
                case 1:
                    // migrate from version 1
                    migrateFromVersion1(db);
                    break;
                case 2:
                    migrateFromVersion2(db);
                    break;
                default:
                    try {
                        db.execSQL("drop table recent_connections");
                        onCreate(db);
                    } catch (SQLiteException exc) {
                        Logger.e("OM.RecentConnectionHelper", exc.getMessage());
                    }
                    break;
            }
        }
    }
}
