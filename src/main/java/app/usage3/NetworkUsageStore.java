/*
 * Stores byte usage per date and network type in a SQLite table of date, type, bytes_tx, bytes_rx
 * and ts rows, behind a lazily created singleton. updateCounters feeds a wifi and an mds
 * TrafficCounter, and handleTimeBoundary writes each counter as a row before resetting both. The
 * getNetworkUsage variants sum bytes over a date range for one type, consolidate merges older rows
 * into one per date and type, and purge deletes rows by age. dumpDb and importDb write and read a
 * comma-separated file in the external files directory. beginTransaction, setTransactionSuccessful
 * and endTransaction must be called in that order on the writable database for a commit to happen.
 */
package app.usage3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.usage.BillingDates;
import app.usage.DataUsage;
import app.usage.DateDataUsage;
import app.usage.TrafficCounter;
import app.util.Logger;
import app.util.StorageUtil;
import app.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class NetworkUsageStore
{
    /**
     * Created on the first getInstance call and keeps the Context passed that time.
     */
    private static NetworkUsageStore instance = null;

    /**
     * Opens usage_by_network_type.db at version 2; a version change triggers onUpgrade, which
     * drops the table.
     */
    private final SQLiteOpenHelper dbHelper;

    private static final String TABLE_NAME = "usage_by_network_type";

    /**
     * Interval counters, read and reset under synchronized(this) in updateCounters and
     * handleTimeBoundary.
     */
    private final TrafficCounter wifiCounter;
    private final TrafficCounter mdsCounter;

    /**
     * Cursor from the latest getNetworkUsage call; it is left open after a row is read and closed
     * at the start of the next call.
     */
    private Cursor lastCursor = null;
    private Context context;
    /**
     * Compiled on first use, then reused with new bindings for every insert.
     */
    private SQLiteStatement insertStatement = null ;

    private NetworkUsageStore(Context context) {
        // Kept for resolving the external files directory in dumpDb and importDb.
        this.context = context;
        dbHelper = new UsageDbOpenHelper(context, "usage_by_network_type.db", null, 2);

        wifiCounter = new TrafficCounter(TrafficCounter.wifiLabel, "media");
        mdsCounter = new TrafficCounter(TrafficCounter.mdsLabel, "media");
    }

    /**
     * Returns true only when executeInsert yields a row id other than -1; a SQLiteException is
     * logged and yields false.
     */
    private boolean insertRecord(String date, String networkType, long bytesTx, long bytesRx, String ts) {
        boolean result = false;
        try  {
            if (insertStatement == null) {
                StringBuilder builder = new StringBuilder();
                builder.append("insert into ");
                builder.append(TABLE_NAME);
                builder.append(" (date, type, bytes_tx, bytes_rx, ts) values (?,?,?,?,?)");
                // Compiled against the writable database, so inserts join any transaction open
                // there.
                insertStatement = dbHelper.getWritableDatabase().compileStatement(builder.toString());
            }

            insertStatement.bindString(1, date);
            insertStatement.bindString(2, networkType);
            insertStatement.bindLong(3, bytesTx);
            insertStatement.bindLong(4, bytesRx);
            insertStatement.bindString(5, ts);
            result = (insertStatement.executeInsert() != -1);
            Logger.v("OM.UsageByNetworkTypeHelper", String.format("RECORDED: %s tx=%d rx=%d",
                    networkType, bytesTx, bytesRx));
            if (!result) {
                Logger.e("OM.UsageByNetworkTypeHelper", "DB INSERT FAILED");
            }
        }
        catch (SQLiteException e)  {
            Logger.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        }
        return result;
    }

    /**
     * Inserts a row when either count is positive, stamped with BillingDates.getCurrentTimeString.
     * For example, tx=0 and rx=512 is stored, while tx=0 and rx=0 is skipped and returns false.
     */
    private boolean recordCounters(String date, String networkType, DataUsage counters) {
        boolean res = false;
        long tx = counters.getBytesTx();
        if (tx > 0 || counters.getBytesRx() > 0)
        {
            res = insertRecord(date, networkType,
                    counters.getBytesTx(),
                    counters.getBytesRx(),
                    BillingDates.getCurrentTimeString());
        }
        else {
            Logger.v("OM.UsageByNetworkTypeHelper", "insert: counters are zero, skipping db insert");
        }
        return res;
    }

    /**
     * Synchronized so that concurrent first calls create one instance; later calls ignore their
     * context argument.
     */
    public static synchronized NetworkUsageStore getInstance(Context context)     {
        if (instance == null)  {
            instance = new NetworkUsageStore(context);
        }
        return instance;
    }

    /**
     * Must be matched by endTransaction; the work commits only if setTransactionSuccessful is
     * called in between.
     */
    public void beginTransaction() {
        dbHelper.getWritableDatabase().beginTransaction();
    }

    // this function consolidates all records prior to the given date into one record
    // for each date and network type.
    // returns the number of consolidated records written.
    //
    public int consolidate(String currentDate) {
        // Logs the total row count before merging, which costs an extra count query.
        Logger.i("OM.UsageByNetworkTypeHelper", String.format("consolidate: %s %d", currentDate, getRecordCount()));
        int mergedRecords = 0;
        String columns[] = {"date", "type",  "sum(bytes_tx)", "sum(bytes_rx)"};
        Cursor consolidatedCursor = null;
        try {
            beginTransaction();
            // Rows already marked CONSOLIDATED are excluded from the sums and from the later
            // delete, so they survive. Dates are compared as text, so the date format must sort in
            // date order.
            String selection = "date<? and ts<>?";
            String[] selectionArgs = {currentDate, "CONSOLIDATED"};
            // Groups by date and type, giving one summed row per pair. For example, three wifi
            // rows for one older date with tx 10, 20 and 30 yield one row with tx 60.
            consolidatedCursor = dbHelper.getReadableDatabase().query(true, TABLE_NAME, columns, selection,
                    selectionArgs, "date, type", null, null, null);
            if (consolidatedCursor != null) {
                while (consolidatedCursor.moveToNext()) {
                    String strDate = consolidatedCursor.getString(0);
                    String strNetwork = consolidatedCursor.getString(1);
                    long tx = consolidatedCursor.getLong(2);
                    long rx = consolidatedCursor.getLong(3);

                    // Throwing here sends control to the catch, so every insert made earlier in
                    // this run is rolled back.
                    if (!insertRecord(strDate, strNetwork, tx, rx, "CONSOLIDATED")) {
                        throw new SQLiteException("consolidate: insert failed");
                    }
                    mergedRecords += 1;
                }

                // The same selection deletes only the original rows, because the rows just
                // inserted carry ts CONSOLIDATED.
                int deletedRecords = dbHelper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);

                Logger.i("OM.UsageByNetworkTypeHelper", String.format("consolidate: %d records consolidated to %d records",
                        deletedRecords, mergedRecords));
            }

            // Commit happens only when no exception was thrown; on a SQLiteException the
            // transaction is rolled back.
            setTransactionSuccessful();
        }
        catch (SQLiteException e) {
            // Reports zero because nothing from this run is committed.
            mergedRecords = 0;
            Logger.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        }
        finally {
            if (consolidatedCursor != null) {
                consolidatedCursor.close();
            }
            // Commits if setTransactionSuccessful was reached, otherwise rolls back; it also runs
            // after the cursor is closed.
            endTransaction();
        }

        return mergedRecords;
    }

    /**
     * Empties the table, then vacuums to shrink the file; any exception is only logged.
     */
    public void delete() {
        try {
            StringBuilder b = new StringBuilder("delete from ");
            b.append(TABLE_NAME);
            dbHelper.getWritableDatabase().execSQL(b.toString());

            b.setLength(0);
            b.append("vacuum");
            dbHelper.getWritableDatabase().execSQL(b.toString());
        }
        catch (Exception e) {
            Logger.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        }
    }

    /**
     * Removes every row whose date text sorts before the given date, passed as a bound argument,
     * then vacuums.
     */
    public void delete(String date) {
        try {
            StringBuilder b = new StringBuilder("delete from ");
            b.append(TABLE_NAME);
            b.append(" where date < ?");
            dbHelper.getWritableDatabase().execSQL(b.toString(), new Object[]{date});

            b.setLength(0);
            b.append("vacuum");
            dbHelper.getWritableDatabase().execSQL(b.toString());
        }
        catch (Exception e) {
            Logger.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        }
    }

    /**
     * Writes a header and every row ordered by date as comma-separated lines, returning the number
     * of rows written.
     */
    public int dumpDb() {
        int count = 0;
        try
        {
            String basePath = StorageUtil.getDefaultExternalFilesDir(context);
            // With no external directory nothing is written and 0 is returned.
            if (!TextUtil.isNullOrEmpty(basePath))
            {
                String filePath = basePath + File.separator + "usage_by_network.txt";
                // false overwrites any earlier dump rather than appending.
                PrintWriter pw = new PrintWriter(new FileWriter(filePath, false));

                // The embedded newline plus println leaves a blank line after the header; importDb
                // skips it because it has no tokens.
                pw.println("date,type,bytes_tx,bytes_rx,ts\n");

                String columns[] = {"date", "type",  "bytes_tx",  "bytes_rx",  "ts"};
                Cursor queryCursor = dbHelper.getReadableDatabase().query(TABLE_NAME, columns, null, null, null, null, "date");
                while (queryCursor.moveToNext()) {
                    String strDate = queryCursor.getString(0);
                    String strNetwork = queryCursor.getString(1);
                    long tx = queryCursor.getLong(2);
                    long rx = queryCursor.getLong(3);
                    String strTs = queryCursor.getString(4);
                    String recordStr = String.format("%s,%s,%d,%d,%s", strDate, strNetwork, tx, rx, strTs);
                    pw.println(recordStr);
                    ++count;
                }
                queryCursor.close();
                pw.close();
            }
        }
        catch (SQLiteException e) {
            Logger.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        }
        catch (IOException e) {
            // count still holds the rows written before the failure.
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Any exception here is logged, not rethrown, so callers such as consolidate's finally block
     * carry on.
     */
    public void endTransaction() {
        try {
            dbHelper.getWritableDatabase().endTransaction();
        }
        catch (Exception e) {
            Logger.e("OM.UsageByNetworkTypeHelper", "Exception:", e.getMessage());
        }
    }

    // returns null when no row could be read or the query failed.
    public synchronized DateDataUsage getNetworkUsage(final String selection, String networkName)  {
        DateDataUsage usage = null;
        try {
            long totalReceived = 0;
            long totalSent = 0;

            String columns[] = {"sum(bytes_tx)", "sum(bytes_rx)", };
            Logger.i("OM.UsageByNetworkTypeHelper", "getNetworkUsage: " + selection);

            // Closing the previous cursor here means a result cursor stays open until the next
            // query.
            if (lastCursor != null && !lastCursor.isClosed()) {
                lastCursor.close();
            }
            lastCursor = dbHelper.getReadableDatabase().query(true, TABLE_NAME, columns,
                    selection, null, null, null, null, null);
            if (lastCursor != null) {
                if (lastCursor.moveToNext()) {
                    totalSent = lastCursor.getLong(0);
                    totalReceived = lastCursor.getLong(1);
                    // Sent comes from sum(bytes_tx) and received from sum(bytes_rx), with the
                    // fixed label "usage".
                    usage = new DateDataUsage("usage", networkName, totalSent, totalReceived);
                }
                else {
                    lastCursor.close();
                }
            }
        }
        catch (SQLiteException e) {
            if (lastCursor != null) {
                lastCursor.close();
            }
            Logger.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        }
        return usage;
    }

    /**
     * Equal dates select that exact date; otherwise both bounds are inclusive. Values are quoted
     * directly into the selection text.
     */
    public DateDataUsage getNetworkUsage(String startDate, String endDate, String networkName)  {
        String selection;
        if (startDate.equals(endDate)) {
            selection = String.format("date='%s' and type='%s'", startDate, networkName);
        }
        else {
            selection = String.format("date>='%s' and date<='%s' and type='%s'",
                    startDate, endDate, networkName);
        }

        return getNetworkUsage(selection, networkName);
    }

    /**
     * Excludes startDate and includes endDate, so back-to-back ranges that share a boundary date
     * don't count it twice.
     */
    public DateDataUsage getNetworkUsageIncludeEndOnly(String startDate, String endDate,
                                                            String networkName)
    {
        String selection = String.format("date>'%s' and date<='%s' and type='%s'",
                startDate, endDate, networkName);
        return getNetworkUsage(selection, networkName);
    }

    /**
     * Includes startDate and excludes endDate.
     */
    public DateDataUsage getNetworkUsageIncludeStartOnly(String startDate, String endDate,
                                                         String networkName)
    {
        String selection = String.format("date>='%s' and date<'%s' and type='%s'",
                startDate, endDate, networkName);
        return getNetworkUsage(selection, networkName);
    }

    /**
     * Returns 0 when the table is empty or the query fails.
     */
    public int getRecordCount()
    {
        int recordCount = 0;
        try {
            String columns[] = {"count(*)"};
            Cursor resultSet = dbHelper.getReadableDatabase().query(TABLE_NAME, columns, null, null, null,
                    null, null);
            if (resultSet != null) {
                if (resultSet.moveToFirst()) {
                    recordCount = resultSet.getInt(0);
                }
                resultSet.close();
            }
        }
        catch (SQLiteException e) {
            Logger.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        }
        return recordCount;
    }

    // records the interval counters for the given date (if any),
    // then resets them for the next interval.
    //
    public void handleTimeBoundary(String dateStr) {
        // Holding the lock stops updateCounters from changing the counters between recording and
        // reset.
        synchronized (this) {
            // A null date skips recording, yet the counters are still reset, so that interval's
            // bytes are dropped.
            if (dateStr != null) {
                recordCounters(dateStr, TrafficCounter.wifiLabel, wifiCounter);
                recordCounters(dateStr, TrafficCounter.mdsLabel, mdsCounter);
            }

            // reset counters.
            wifiCounter.reset();
            mdsCounter.reset();
        }
    }

    // imports usage records from the comma-separated file usage_by_network.txt
    // in the default external files directory.
    //
    public int importDb() {
        // Every insert runs in one transaction opened before the try, so a failure while reading
        // rolls back all rows inserted so far.
        int reinsertedCount = 0;
        beginTransaction();
        try{
            String basePath = StorageUtil.getDefaultExternalFilesDir(context);
            if (!TextUtil.isNullOrEmpty(basePath)) {
                String filePath = basePath + File.separator + "usage_by_network.txt";

                BufferedReader br = new BufferedReader(new FileReader(filePath));
                String line = null;
                // The array is reused for each line, and only the first four tokens are read; the
                // ts column is ignored and imported rows get ts IMPORTED.
                String tokenStr[] = new String[4];
                while ((line = br.readLine()) != null) {
                    // StringTokenizer merges consecutive delimiters, so "d,,1,2" yields three
                    // tokens and the line is skipped.
                    StringTokenizer tokenizer = new StringTokenizer(line, ",\n");
                    int tokenCount = 0;
                    while (tokenizer.hasMoreTokens() && tokenCount < tokenStr.length) {
                        tokenStr[tokenCount++] = tokenizer.nextToken();
                    }

                    // Lines with fewer than four tokens, such as the blank line after the header,
                    // are skipped.
                    if (tokenCount == tokenStr.length) {
                        try {
                            String targetDateStr = tokenStr[0];
                            String networkType = tokenStr[1];
                            // The header line from dumpDb fails here on "bytes_tx" and is skipped
                            // silently by the empty catch.
                            long tx = Long.parseLong(tokenStr[2].trim());
                            long rx = Long.parseLong(tokenStr[3].trim());
                            if (insertRecord(targetDateStr, networkType, tx, rx, "IMPORTED")) {
                                ++reinsertedCount;
                            }
                        }
                        catch (NumberFormatException e) {
                        }
                    }
                }
                // Reached only when the whole file was read without an exception.
                setTransactionSuccessful();
            }
        }
        catch (Exception e){
            Logger.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        }
        // Commits if step 804 was reached, otherwise rolls back.
        endTransaction();
        return reinsertedCount;
    }

    // this function removes all records dated before the date 'daysBack' days ago.
    //
    public void purge(int daysBack) {
        // Counts before and after are taken only for the log line.
        int recordsBefore = getRecordCount();
        // The date string from BillingDates.getDateString(daysBack) is the exclusive cutoff passed
        // to delete.
        delete(BillingDates.getDateString(daysBack));
        int recordsAfter = getRecordCount();
        Logger.i("OM.UsageByNetworkTypeHelper", String.format("purge: records before/after %d/%d",
                recordsBefore, recordsAfter));
    }

    public void setLastMdsCounters(DataUsage usage)
    {
        this.mdsCounter.setLastCounters(usage);
    }

    public void setLastWifiCounters(DataUsage usage)
    {
        this.wifiCounter.setLastCounters(usage);
    }

    /**
     * Valid only between beginTransaction and endTransaction; it marks the open transaction for
     * commit.
     */
    public void setTransactionSuccessful() {
        dbHelper.getWritableDatabase().setTransactionSuccessful();
    }

    // updates wifi and mds counters using the provided DataUsage objects.
    //
    public void updateCounters(DataUsage wifiUsage, DataUsage mdsUsage) {
        // Shares the lock with handleTimeBoundary; a null argument leaves that counter unchanged.
        synchronized (this) {
            if (wifiUsage != null) {
                this.wifiCounter.updateCounters(wifiUsage);
                Logger.v("OM.UsageByNetworkTypeHelper", String.format("updateCounters: mIntervalWifiCounter tx=%d rx=%d",
                        this.wifiCounter.getBytesTx(), this.wifiCounter.getBytesRx()));
            }

            if (mdsUsage != null) {
                this.mdsCounter.updateCounters(mdsUsage);
                Logger.v("OM.UsageByNetworkTypeHelper", String.format("updateCounters: mIntervalMdsCounter tx=%d rx=%d",
                        this.mdsCounter.getBytesTx(), this.mdsCounter.getBytesRx()));
            }
        }
    }

//
// database helper class. this class defines how database tables are to be created and modified.
//
    private static class UsageDbOpenHelper extends SQLiteOpenHelper {

        public UsageDbOpenHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int dbVersion) {
            super(context, dbName, factory, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Dates and timestamps are stored as text, byte counts as integers, and id is assigned
            // automatically.
            String createTableQuery = "create table " + TABLE_NAME + " (" +
                    "id integer primary key autoincrement, " +
                    " date text, " +
                    " type text, " +
                    " bytes_tx integer, " +
                    " bytes_rx integer, " +
                    " ts text" +
                    ")";
            db.execSQL(createTableQuery);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every version change drops the table, so all stored usage is lost on upgrade.
            db.execSQL("drop table " + TABLE_NAME);
            onCreate(db);

        }
    }
}
