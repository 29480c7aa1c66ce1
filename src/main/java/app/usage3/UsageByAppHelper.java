/*
 * Tracks network bytes per process and stores them in a SQLite table, one row per process per
 * date. Callers pass cumulative counters to updateCounters. At a period boundary,
 * handleTimeBoundary first writes each process's growth since the previous baseline through
 * recordUsage, then takes the given counters as the new baseline. Older rows can be merged by
 * consolidate, read back summed per app by getAppUsage, pruned, or exported to and imported from a
 * comma-separated file. The baseline and current maps are shared state guarded by the instance
 * lock, and all writes go through one lazily compiled insert statement.
 */
package app.usage3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.usage.BillingDates;
import app.usage.ProcessDataUsage;
import app.util.Logger;
import app.util.StorageUtil;
import app.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class UsageByAppHelper {
	private static final String TAG = "OM.UsageByAppHelper";
	private Context context;
	private static UsageByAppHelper instance;
	private SQLiteOpenHelper dbHelper;
	private SQLiteStatement insertStatement;
	/**
	 * Baseline counters keyed by getKey; null until the first handleTimeBoundary, and while null
	 * updateCounters adds no baselines.
	 */
	private HashMap<String, ProcessDataUsage> startUsage;
	/**
	 * Latest cumulative counters per key; entries are copies that updateCounters changes in place.
	 */
	private HashMap<String, ProcessDataUsage> currentUsage;

	private UsageByAppHelper(Context context) {
        currentUsage = new HashMap<String, ProcessDataUsage>();
		this.context = context;
		// Schema version 2; onUpgrade drops the table, so raising this number discards every
		// stored row.
		dbHelper = new UsageDbHelper(context, "usage_by_app.db", null, 2);
	}

	/**
	 * Delta is last minus start, e.g. start tx 1000 and last tx 1500 give tx 500; if either
	 * direction comes out negative, the whole record is dropped and false is returned.
	 */
	private boolean recordDelta(String date, ProcessDataUsage last, ProcessDataUsage start) {
		long tx = last.getBytesTx() - start.getBytesTx();
		long rx = last.getBytesRx() - start.getBytesRx();
		if((tx >= 0) && (rx >= 0))
			return insertRecord(date, last.getAppName(), last.getPackageName(), last.getPid(), tx, rx, 
					BillingDates.getCurrentTimeString());
		else {
			Logger.w(TAG, String.format("ignoring negative values lastTx=%d lastRx%d startTx=%d startRx=%d", 
					last.getBytesTx(), last.getBytesRx(), start.getBytesTx(), start.getBytesRx()));
			return false;
		}
	}
	
	private boolean insertRecord(String date, String appName, String pkgName, long pid, long tx, long rx, 
			String timestamp) {
		boolean success = false;
		try {
			// Compiled on first use and reused; each call overwrites all seven bindings before
			// executing.
			if(insertStatement == null)
				insertStatement = dbHelper.getWritableDatabase().compileStatement(
					"insert into usage_by_app (date, app, package, pid, bytes_tx, bytes_rx, ts) values (?,?,?,?,?,?,?)");
			insertStatement.bindString(1, date);
			insertStatement.bindString(2, appName);
			insertStatement.bindString(3, pkgName);
			insertStatement.bindLong(4, pid);
			insertStatement.bindLong(5, tx);
			insertStatement.bindLong(6, rx);
			insertStatement.bindString(7, timestamp);
			
			// A row with zero traffic is not inserted but still counts as success, so no empty
			// rows are stored and callers treat it as written.
			if(tx == 0 && rx == 0)
				success = true;
			else {
				// executeInsert returns -1 when the row could not be inserted.
				success = insertStatement.executeInsert() != -1;
				Logger.v(TAG, String.format("RECORDED: %s:%d %s tx=%d rx=%d", 
						appName, pid, date, tx, rx));
				if(!success) {
					Logger.e(TAG, "DB INSERT FAILED");
				}
			}
		} catch (SQLiteException e) {
			Logger.e(TAG, e.getMessage());
		}
		return success;
	}

	/**
	 * The first context passed is kept for the life of the process; contexts passed in later calls
	 * are ignored.
	 */
	public synchronized static UsageByAppHelper getInstance(Context context) {
		if(instance == null)
			instance = new UsageByAppHelper(context);
		return instance;
	}
	
    /**
     * Callers must pair this with endTransaction, calling setTransactionSuccessful in between for
     * the changes to commit.
     */
    public void beginTransaction() {
        dbHelper.getWritableDatabase().beginTransaction();
    }

    /**
     * Groups rows dated before beforeThisDate into one summed row per date, app and package,
     * tagged ts CONSOLIDATED, and then deletes the originals. For example, three rows for one app
     * on one date with tx 10, 20 and 30 become one row with tx 60. The returned count includes
     * summary rows skipped for zero traffic.
     */
    public int consolidate(String beforeThisDate) {
    	int consolidatedCount = 0;
        
        Logger.i(TAG, String.format("consolidate: %s %d", beforeThisDate, getRecordCount()));

        String[] columns = new String[] {
            "date", "app", "package", "pid", "sum(bytes_tx)", "sum(bytes_rx)"
        };
        
		try {
	        beginTransaction();
	        int deletedCount = 0;
	        try {
			// Excluding CONSOLIDATED rows keeps earlier summaries from being merged again, and
			// keeps the new summary rows out of the delete below.
			String where = "date<? and ts<>?";
			String[] whereArgs = new String[] { String.valueOf(beforeThisDate), "CONSOLIDATED" };
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        // pid is not grouped, so SQLite takes it from one arbitrary row of each group.
	        Cursor cursor = db.query(true, "usage_by_app", columns, 
	        	where, whereArgs, "date, app, package", null, null, null);
	        if(cursor != null) {
	        	try {
	        	while(cursor.moveToNext()) {
		        	if(!insertRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
		        			cursor.getLong(3), cursor.getLong(4), cursor.getLong(5), 
		        			"CONSOLIDATED"))
		        		throw new SQLiteException("consolidate insert failed");
		        	consolidatedCount++;
	        	}
	        	} finally {
	        	cursor.close();
	        	}
	        }
	        // The delete reuses the same filter inside the same transaction, so the originals go
	        // only if every summary insert succeeded.
	        deletedCount = dbHelper.getWritableDatabase().delete("usage_by_app", where, whereArgs);
	        setTransactionSuccessful();
	        } finally {
			// If a SQLiteException is thrown above, the transaction is ended without being
			// marked successful, so it rolls back.
			endTransaction();
	        }
			
			Logger.i(TAG, String.format("consolidate: %d records consolidated to %d records", 
					deletedCount, consolidatedCount));
		} catch(SQLiteException e) {
			Logger.e(TAG, e.getMessage());
		}
		return consolidatedCount;
    }
    
	public void delete() {
		try {
			// Vacuum rebuilds the file so freed pages are returned after the delete; errors are
			// only logged.
			dbHelper.getWritableDatabase().execSQL("delete from usage_by_app");
			dbHelper.getWritableDatabase().execSQL("vacuum");
		} catch(Exception e) {
			Logger.e(TAG, e.getMessage());
		}
	}

	public void delete(String beforeDate) {
		try {
			// Dates are stored as text, so this removes rows whose date string sorts before
			// beforeDate.
			dbHelper.getWritableDatabase().execSQL("delete from usage_by_app where date < ?", 
					new Object[] { String.valueOf(beforeDate) });
			dbHelper.getWritableDatabase().execSQL("vacuum");
		} catch(Exception e) {
			Logger.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Dump Database contents to file.
	 * @return count of records exported
	 */
	public int dumpDb() {
		// Overwrites the file on each call; returns 0 without writing when no external files
		// directory is available.
		int i=0;
		try {
	    	String sdcardDir = StorageUtil.getDefaultExternalFilesDir(context);
	    	if(TextUtil.isNullOrEmpty(sdcardDir)) 
	    		return 0;
	    	PrintWriter writer = new PrintWriter(new FileWriter(sdcardDir + File.separator + "usage_by_app.txt", false));

	    	// The embedded newline adds a blank line after the header; importDb skips both the
	    	// header and the blank line.
	    	writer.println("date,app,package,pid,bytes_tx,bytes_rx,ts\n");
	    	
	    	String[] columns = new String[] {
	    			"date", "app", "package", "pid", "bytes_tx", "bytes_rx", "ts"
	    	};
	        Cursor cursor = dbHelper.getReadableDatabase().query("usage_by_app", columns, 
	            null, null, null, null, "date");
				
	        while(cursor.moveToNext()) {
	        	writer.println(String.format("%s,%s,%s,%d,%d,%d,%s",
	        			cursor.getString(0), cursor.getString(1), cursor.getString(2), 
	        			cursor.getInt(3), cursor.getLong(4), cursor.getLong(5), cursor.getString(6)));	
	        	i++;
	        }
	        cursor.close();
	        writer.close();
		} catch(SQLiteException e) {
			Logger.e(TAG, e.getMessage());
		} catch(IOException e) {
			e.printStackTrace();
		}
		return i;
	}
	
	public void endTransaction() {
		dbHelper.getWritableDatabase().endTransaction();
	}
	
	/**
	 * Both date bounds are inclusive. Rows are grouped by app only and ordered by total bytes,
	 * largest first, so the date, package and pid in each result come from an arbitrary row of
	 * that app. Returns an empty list on a database error.
	 */
	public ArrayList<ProcessDataUsage> getAppUsage(String beginThisDate, String endThisDate) {
        String[] columns = new String[] {
            "date", "app", "package", "pid", "sum(bytes_tx)", "sum(bytes_rx)", "sum(bytes_tx+bytes_rx)"
        };
		ArrayList<ProcessDataUsage> pd = new ArrayList<ProcessDataUsage>();
		try {
        	String where = "date>=? and date<=?";
        	String[] whereArgs = new String[] { String.valueOf(beginThisDate), String.valueOf(endThisDate) };
        	Logger.i(TAG, "getAppUsage: " + String.format("date>='%s' and date<='%s'", beginThisDate, endThisDate));
        	SQLiteDatabase db = dbHelper.getReadableDatabase();
        	Cursor cursor = db.query(true, "usage_by_app", columns, 
    			where, whereArgs, "app", null, "sum(bytes_tx+bytes_rx) desc", null);
	        if(cursor != null) {
	        	while(cursor.moveToNext()) {
	        		pd.add( new ProcessDataUsage(cursor.getString(0), cursor.getString(1), 
	        				cursor.getString(2), cursor.getInt(3), cursor.getLong(4), cursor.getLong(5)) );
	        	}
	        	cursor.close();
	        }
		} catch(SQLiteException e) {
			Logger.e(TAG, e.getMessage());
		}
		return pd;
	}

	public int getRecordCount() {
		int count = 0;
		try {
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        Cursor cursor = db.query("usage_by_app", new String[] { "count(*)" }, null, null, null, null, null);
	        if(cursor != null) {
	            // An empty cursor or a database error yields 0.
	            count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
	            cursor.close();
	        }
	    } catch(SQLiteException e) {
	    	Logger.e(TAG, e.getMessage());
	    	count = 0;
	    }
	    return count;
	}

	/**
	 * The order matters: the closing period is recorded against the old baseline before that
	 * baseline is replaced by the objects passed in. Current entries without a key in the new
	 * baseline are then dropped.
	 */
	public void handleTimeBoundary(String boundaryDate, ArrayList<ProcessDataUsage> cumulativeCounters) {
		synchronized(this) {
			if(startUsage != null && boundaryDate != null)
				recordUsage(boundaryDate);
			Logger.v(TAG, "=== handleTimeBoundary ===");
			startUsage = new HashMap<String, ProcessDataUsage>();
			for(ProcessDataUsage pd: cumulativeCounters) {
				startUsage.put(pd.getKey(), pd);
				Logger.v(TAG, "new start: " + pd);
			}
			// remove currentUsage entries that don't have matching startUsage entries
			if(currentUsage.values() != null) {
				Iterator<ProcessDataUsage> i = currentUsage.values().iterator();
				while(i.hasNext()) {
					ProcessDataUsage pd = i.next();
					if(!startUsage.containsKey(pd.getKey())) {
						Logger.v(TAG, "purging: " + pd.toString());
						i.remove();
					}
				}
			}
		}
	}

    /**
     * Reads the file written by dumpDb inside one transaction. Lines without seven fields or with
     * non-numeric pid or byte values are skipped. Returning early when no directory exists ends
     * the transaction first; the reader is never closed.
     */
    public int importDb() {
		beginTransaction();
		int i=0;
		try {
	    	String sdcardDir = StorageUtil.getDefaultExternalFilesDir(context);
	    	if(TextUtil.isNullOrEmpty(sdcardDir)) 
	    	{
	    		endTransaction();
	    		return 0;
	    	}
	    	BufferedReader reader = new BufferedReader(new FileReader(sdcardDir + File.separator + "usage_by_app.txt"));
	    	String line;
	    	StringTokenizer tok;
	    	int n;
	    	String fields[] = new String[7];
			while( (line = reader.readLine()) != null ) {
				// Consecutive commas count as one delimiter, so a line with an empty field yields
				// fewer than seven tokens and is skipped; any tokens after the seventh are
				// ignored.
				tok = new StringTokenizer(line, ",\n");
				n = 0;
				while(tok.hasMoreTokens() && n < 7) {
					fields[n++] = tok.nextToken();
				}
				if(n == 7) { // skip if don't have them all (e.g., blank line)
					try {
						// The insert result is not checked, so i counts parsed lines, including
						// zero-traffic lines that were not stored.
						insertRecord(fields[0], fields[1], fields[2], Long.parseLong(fields[3]), 
								Long.parseLong(fields[4]), Long.parseLong(fields[5]), fields[6]);
						i++;
					} catch(NumberFormatException e) {
						// skip lines with non-numeric fields (e.g., header row)
					}
				}
			}
	        setTransactionSuccessful();
		} catch(Exception e) {
			Logger.e(TAG, e.getMessage());
		}
		endTransaction();
		return i;
    }

	public void purge(int daysBack) {
		int before = getRecordCount();
		// The cutoff date string comes from BillingDates.getDateString(daysBack); the counts
		// before and after are only logged.
		delete(BillingDates.getDateString(daysBack));
		int after = getRecordCount();
		Logger.i(TAG, String.format("purge: records before/after %d/%d", before, after));
	}

	/**
	 * Writes one row under the given date for each current entry that has a baseline; insert
	 * failures are ignored and true is always returned. The baseline is not advanced, so a second
	 * call before handleTimeBoundary records the same growth again.
	 */
	public boolean recordUsage(String dateDDDD_DD_DD) {
		Logger.v(TAG, "== recordUsage ==");
		synchronized(this) {
			if(currentUsage.values() != null) {
				for(ProcessDataUsage pd: currentUsage.values()) {
					ProcessDataUsage start = startUsage.get(pd.getKey());
					if(start != null) {
						recordDelta(dateDDDD_DD_DD, pd, start);
					}
				}
			}
		}
		return true;
}
	
    public void setTransactionSuccessful() {
        dbHelper.getWritableDatabase().setTransactionSuccessful();
    }

	/**
	 * A newly seen key gets copies as both baseline (when a baseline map exists) and current
	 * value. For example, a process first seen at tx 400 starts with a delta of 0; a later update
	 * to 700 makes its delta 300. Always returns true.
	 */
	public boolean updateCounters(ArrayList<ProcessDataUsage> cumulativeCounters) {
		synchronized (this) {
			for(ProcessDataUsage pd: cumulativeCounters) {
				ProcessDataUsage pdCurrent = currentUsage.get(pd.getKey());
				if(startUsage != null && startUsage.get(pd.getKey()) == null) {
					// new process since beginningOfTimePeriod
					startUsage.put(pd.getKey(), new ProcessDataUsage(pd));
					Logger.v(TAG, "recordUsage (new start): " + pd.toString());
				}
				if(pdCurrent == null) {
					currentUsage.put(pd.getKey(), new ProcessDataUsage(pd));
					Logger.v(TAG, "recordUsage (new): " + pd.toString());
				} else {
					// existing process
					pdCurrent.setBytesTx(pd.getBytesTx());
					pdCurrent.setBytesRx(pd.getBytesRx());
					Logger.v(TAG, "recordUsage (existing): " + pdCurrent.toString());
				}
			}
		}
		return true;
	}

	private static class UsageDbHelper extends SQLiteOpenHelper {

		public UsageDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table usage_by_app (id integer primary key autoincrement, " +
					" date text, " +
					" app text, " +
					" package text, " +
					" pid integer, " +
					" bytes_tx integer, " +
					" bytes_rx integer, " +
					" ts text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade keeps no data: the table is dropped and created again empty.
			db.execSQL("drop table usage_by_app");
			onCreate(db);
		}
		
	}


}
