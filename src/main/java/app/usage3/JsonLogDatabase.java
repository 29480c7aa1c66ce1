/*
 * Stores and reads back upload records, called tickets, for three flows: activation, connection
 * and cnc, each in its own SQLite table keyed by transaction id. Callers insert a row per flow,
 * later set its ticket id and status, count upload attempts and delete rows by zip file name.
 * Readers turn each row into a TicketHelper.TicketInfo whose flow field names the source table,
 * and updateUploadAttempt uses that field as the table name. Every public method is synchronized
 * on the single instance, so one database operation runs at a time. Failures are logged and
 * reported as 0 or an empty list rather than thrown.
 */
package app.usage3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.Logger;

import com.sollevel.jsonlog.TicketHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Database for storing connection, activation and cnc details
 */
public class JsonLogDatabase
{
	/**
	 * Context from the first getInstance call. It is handed to every TicketInfo this class builds.
	 */
	private Context context;
	private JsonLogOpenHelper dbHelper;
	private static JsonLogDatabase instance;

	private JsonLogDatabase(Context context)
	{
		this.context = context;
		this.dbHelper = new JsonLogOpenHelper(context);
	}

	/**
	 * Reads connection rows filtered on errorType 1: equal to 1 when isAuthFailure is true, not
	 * equal otherwise. Rows are ordered by timestamp, and a limit of zero or less returns every
	 * match.
	 */
	private synchronized List<TicketHelper.TicketInfo> queryErrors(int numberLatestErrors, boolean orderByAsc, boolean isAuthFailure)
	{
		List<TicketHelper.TicketInfo> ticketInfoList = new ArrayList<TicketHelper.TicketInfo>();
		Cursor cursor = null;

		// With isAuthFailure true, the format call later yields the clause "errorType = ?", and
		// the bound argument "1" completes it.
		String queryString = isAuthFailure ? "%s = ?" : "%s != ?";
		String orderBySuffix = orderByAsc ? "" : " DESC";
		// A null limit makes SQLite apply no LIMIT, so 0 or a negative count means all rows.
		String limit = numberLatestErrors > 0 ? String.valueOf(numberLatestErrors) : null;

		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			cursor = db.query("connection", null, String.format(queryString, "errorType"), new String[]{String.valueOf(1)}, null, null, "timestamp" + orderBySuffix, limit);

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					ticketInfoList.add(readTicket(cursor));
				}

			}
		}
		catch (Exception e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		finally
		{
			//if we don't close the cursor this could cause a memory leak
			if (cursor != null)
				cursor.close();
		}
		return ticketInfoList;
	}

	/**
	 * Reads columns by position, so the indexes must follow the connection table's column order:
	 * transactionid, ssid, bssid, userId, timestamp, uploadTimestamp, attempts, zipfilename,
	 * status, ticketId, errorType, metaInfo.
	 */
	private TicketHelper.TicketInfo readTicket(Cursor cursor)
	{
		TicketHelper.TicketInfo ticketInfo = new TicketHelper.TicketInfo(context);
		ticketInfo.transactionId = cursor.getString(0);
		ticketInfo.ssid = cursor.getString(1);
		ticketInfo.bssid = cursor.getString(2);
		ticketInfo.nai = cursor.getString(3);
		ticketInfo.createdAt = cursor.getString(4);
		ticketInfo.lastUploadAttempt = cursor.getLong(5);
		ticketInfo.uploadAttempts = cursor.getInt(6);
		ticketInfo.zipFileName = cursor.getString(7);
		String status = cursor.getString(8);
		ticketInfo.ticketId = cursor.getString(9);
		ticketInfo.errorType = cursor.getInt(10);
		String metaInfo = cursor.getString(11);
		ticketInfo.authInfo = TicketHelper.ConnectionMetaInfo.parseJson(metaInfo);
		ticketInfo.flow = "connection";
		return ticketInfo;
	}

	/**
	 * Parses createdAt as epoch milliseconds. For example, with a cutoff of 3600000 a row created
	 * two hours ago is older, one created 30 minutes ago is not.
	 */
	private boolean isOlderThan(TicketHelper.TicketInfo ticketInfo, long cutoffInMilis)
	{
		long startTimestamp = 0;
		try
		{
			startTimestamp = Long.valueOf(ticketInfo.createdAt);
		}
		catch (NumberFormatException e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		// An unparsable or zero timestamp never counts as old, so such rows are never returned by
		// getOldestEntries.
		if (startTimestamp != 0)
		{
			return System.currentTimeMillis() - startTimestamp >= cutoffInMilis;
		}
		else
		{
			return false;
		}

	}

	/**
	 * Only the first caller's Context is kept; later Contexts are ignored.
	 */
	public synchronized static JsonLogDatabase getInstance(Context context)
	{
		if (instance == null)
			instance = new JsonLogDatabase(context);

		return instance;
	}

	/**
	 * Returns how many rows were removed; 0 also covers a failed delete.
	 */
	public synchronized int deleteActivationData(String zipFileName)
	{
		int count = 0;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			count = db.delete("activation", "zipfilename=?", new String[]{zipFileName});
		}
		catch (Exception e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		return count;
	}

	public synchronized int deleteCncData(String zipFileName)
	{
		int count = 0;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			count = db.delete("cnc", "zipfilename=?", new String[]{zipFileName});
		}
		catch (Exception e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		return count;
	}

	public synchronized int deleteConnectionData(String zipFileName)
	{
		int count = 0;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			count = db.delete("connection", "zipfilename=?", new String[]{zipFileName});
		}
		catch (Exception e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		return count;
	}

	/**
	 * Routes to the table named by flow. Any other flow value deletes nothing and returns 0. The
	 * nested synchronized calls are fine because Java monitors are reentrant.
	 */
	public synchronized long deleteEntry(String flow, String zipFileName)
	{
		long deletedRow = 0;
		switch (flow)
		{
			case "activation":
				deletedRow = deleteActivationData(zipFileName);
				break;
			case "connection":
				deletedRow = deleteConnectionData(zipFileName);
				break;
			case "cnc":
				deletedRow = deleteCncData(zipFileName);
				break;
		}
		return deletedRow;
	}

	/**
	 * Reads activation rows by position: transactionid, timestamp, uploadTimestamp, attempts,
	 * zipfilename, status, ticketId, metaInfo. The cnc table uses the same layout.
	 */
	public synchronized List<TicketHelper.TicketInfo> getAllActivationData()
	{
		List<TicketHelper.TicketInfo> ticketInfoList = new ArrayList<TicketHelper.TicketInfo>();
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("activation", null, null, null, null, null, null);
			while (cursor.moveToNext())
			{
				TicketHelper.TicketInfo ticketInfo = new TicketHelper.TicketInfo(context);
				ticketInfo.transactionId = cursor.getString(0);
				ticketInfo.createdAt = cursor.getString(1);
				ticketInfo.lastUploadAttempt = cursor.getLong(2);
				ticketInfo.uploadAttempts = cursor.getInt(3);
				ticketInfo.zipFileName = cursor.getString(4);
				String status = cursor.getString(5);
				ticketInfo.ticketId = cursor.getString(6);
				String metaInfo = cursor.getString(7);
				ticketInfo.activationInfo = TicketHelper.ActivationMetaDataInfo.parseJson(metaInfo);
				ticketInfo.flow = "activation";
				ticketInfoList.add(ticketInfo);
			}
		}
		catch (Exception e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		finally
		{
			//if we don't close the cursor this could cause a memory leak
			if (cursor != null)
				cursor.close();

		}
		return ticketInfoList;
	}


	public synchronized List<TicketHelper.TicketInfo> getAllCncData()
	{
		List<TicketHelper.TicketInfo> ticketInfoList = new ArrayList<TicketHelper.TicketInfo>();
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("cnc", null, null, null, null, null, null);
			while (cursor.moveToNext())
			{
				TicketHelper.TicketInfo ticketInfo = new TicketHelper.TicketInfo(context);
				ticketInfo.transactionId = cursor.getString(0);
				ticketInfo.createdAt = cursor.getString(1);
				ticketInfo.lastUploadAttempt = cursor.getLong(2);
				ticketInfo.uploadAttempts = cursor.getInt(3);
				ticketInfo.zipFileName = cursor.getString(4);
				String status = cursor.getString(5);
				ticketInfo.ticketId = cursor.getString(6);
				String metaInfo = cursor.getString(7);
				ticketInfo.cncInfo = TicketHelper.CncMetaDataInfo.parseJson(metaInfo);
				ticketInfo.flow = "cnc";
				ticketInfoList.add(ticketInfo);
			}
		}
		catch (Exception e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		finally
		{
			//if we don't close the cursor this could cause a memory leak
			if (cursor != null)
				cursor.close();

		}
		return ticketInfoList;
	}


	public synchronized List<TicketHelper.TicketInfo> getAllConnectionData()
	{
		List<TicketHelper.TicketInfo> ticketInfoList = new ArrayList<TicketHelper.TicketInfo>();
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("connection", null, null, null, null, null, null);
			while (cursor.moveToNext())
			{
				TicketHelper.TicketInfo ticketInfo = readTicket(cursor);
				ticketInfoList.add(ticketInfo);
			}
		}
		catch (Exception e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		finally
		{
			//if we don't close the cursor this could cause a memory leak
			if (cursor != null)
				cursor.close();

		}
		return ticketInfoList;
	}

	/**
	 * Newest auth failures first, at most limit of them, where limit zero or less means all.
	 */
	public synchronized List<TicketHelper.TicketInfo> getLatestAuthErrors(int limit)
	{
		return queryErrors(limit, false, true);
	}

	/**
	 * Oldest non-auth failures first, at most limit of them.
	 */
	public synchronized List<TicketHelper.TicketInfo> getNonAuthFailures(int limit)
	{
		return queryErrors(limit, true, false);
	}

	/**
	 * Collects rows from all three tables whose age reaches the cutoff, in the order connection,
	 * then activation, then cnc.
	 */
	public synchronized List<TicketHelper.TicketInfo> getOldestEntries(long cutoffInMilis)
	{
		List<TicketHelper.TicketInfo> ticketInfoList = new ArrayList<TicketHelper.TicketInfo>();
		List<TicketHelper.TicketInfo> storedList = getAllConnectionData();
		for (TicketHelper.TicketInfo ticketInfo : storedList)
		{
			if (isOlderThan(ticketInfo, cutoffInMilis))
			{
				ticketInfoList.add(ticketInfo);
			}
		}
		storedList = getAllActivationData();
		for (TicketHelper.TicketInfo ticketInfo : storedList)
		{
			if (isOlderThan(ticketInfo, cutoffInMilis))
			{
				ticketInfoList.add(ticketInfo);
			}
		}
		storedList = getAllCncData();
		for (TicketHelper.TicketInfo ticketInfo : storedList)
		{
			if (isOlderThan(ticketInfo, cutoffInMilis))
			{
				ticketInfoList.add(ticketInfo);
			}
		}
		return ticketInfoList;
	}


	/**
	 * Returns the new row id. A failed insert, including a duplicate transaction id that breaks
	 * the primary key, is logged and returns 0.
	 */
	public synchronized long insertActivationData(String transactionId,
	                                              String timestamp,
	                                              String zipFileName,
	                                              String status,
	                                              TicketHelper.ActivationMetaDataInfo metaInfo)
	{
		long res = 0;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("transactionid", transactionId);
			cv.put("timestamp", timestamp);
			cv.put("zipfilename", zipFileName);
			cv.put("status", status);
			// With no meta info the metaInfo column is simply omitted and stays null.
			if (metaInfo != null)
			{
				cv.put("metaInfo", metaInfo.toJsonString());
			}
			res = db.insertOrThrow("activation", null, cv);
		}
		catch (SQLiteException e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		return res;
	}

	public synchronized long insertCncData(String transactionId,
	                                       String timestamp,
	                                       String zipFileName,
	                                       String status,
	                                       TicketHelper.CncMetaDataInfo metaInfo)
	{
		long res = 0;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("transactionid", transactionId);
			cv.put("timestamp", timestamp);
			cv.put("zipfilename", zipFileName);
			cv.put("status", status);
			if (metaInfo != null)
			{
				cv.put("metaInfo", metaInfo.toJsonString());
			}
			res = db.insertOrThrow("cnc", null, cv);
		}
		catch (SQLiteException e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		return res;
	}

	/**
	 * Returns the new row id, or 0 when SQLite rejects the row, such as a repeated transaction id.
	 */
	public synchronized long insertConnectionData(String transactionId,
	                                              String ssid,
	                                              String bssid,
	                                              String nai,
	                                              String timestamp,
	                                              String zipFileName,
	                                              String status,
	                                              int errorType,
	                                              String metaInfo)
	{
		long res = 0;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Logger.info("OM.JsonLogDatabase", "inserting connection data to mSQLiteDatabase : ", transactionId, ssid, bssid, timestamp, zipFileName, status);
			ContentValues cv = new ContentValues();
			cv.put("transactionid", transactionId);
			cv.put("ssid", ssid);
			cv.put("bssid", bssid);
			cv.put("userId", nai);
			cv.put("timestamp", timestamp);
			cv.put("zipfilename", zipFileName);
			cv.put("status", status);
			cv.put("errorType", errorType);
			cv.put("metaInfo", metaInfo);
			res = db.insertOrThrow("connection", null, cv);
		}
		catch (SQLiteException e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		return res;
	}

	/**
	 * Returns the number of activation rows updated; 0 means no row had that transaction id or the
	 * update failed.
	 */
	public synchronized int updateActivationTicketIdAndStatus(String ticketId, String status, String transId)
	{
		int res = 0;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Logger.info("OM.JsonLogDatabase", "updating activation data to mSQLiteDatabase : ", ticketId, status, transId);
			ContentValues cv = new ContentValues();
			cv.put("ticketId", ticketId);
			cv.put("status", status);
			res = db.update("activation", cv, "transactionid=?", new String[]{transId});
		}
		catch (Exception e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		return res;
	}

	public synchronized int updateCncTicketIdAndStatus(String ticketId, String status, String transId)
	{
		int res = 0;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Logger.info("OM.JsonLogDatabase", "updating activation data to mSQLiteDatabase : ", ticketId, status);
			ContentValues cv = new ContentValues();
			cv.put("ticketId", ticketId);
			cv.put("status", status);
			res = db.update("cnc", cv, "transactionid=?", new String[]{transId});
		}
		catch (Exception e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		return res;
	}

	public synchronized int updateConnectionTicketIdAndStatus(String ticketId, String status, String transId)
	{
		int res = 0;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Logger.info("OM.JsonLogDatabase", "updating connection data to mSQLiteDatabase : ", ticketId, status, transId);
			ContentValues cv = new ContentValues();
			cv.put("ticketId", ticketId);
			cv.put("status", status);
			res = db.update("connection", cv, "transactionid=?", new String[]{transId});
		}
		catch (Exception e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		return res;
	}

	/**
	 * Stores the TicketInfo's in-memory attempt count plus one and stamps the current time, in the
	 * table named by its flow. For example, a ticket read with 2 attempts is stored with 3. A
	 * stale TicketInfo can therefore overwrite a higher stored count.
	 */
	public synchronized long updateUploadAttempt(TicketHelper.TicketInfo ticketInfo)
	{
		long res = 0;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("attempts", ticketInfo.uploadAttempts + 1);
			cv.put("uploadTimestamp", System.currentTimeMillis());
			res = db.update(ticketInfo.flow, cv, "transactionid=?", new String[]{ticketInfo.transactionId});
		}
		catch (Exception e)
		{
			Logger.error("OM.JsonLogDatabase", e.getMessage());
		}
		return res;
	}

	/**
	 * Creates and migrates jsonlog.db. Version 5 is the current schema.
	 */
	private static class JsonLogOpenHelper extends SQLiteOpenHelper
	{
		JsonLogOpenHelper(Context context)
		{
			super(context, "jsonlog.db", null, 5);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			try
			{
				// Column order here sets the positions the reader methods depend on.
				db.execSQL("create table activation(transactionid char(100) primary key, timestamp long, uploadTimestamp long, attempts int, zipfilename char(100), status char(100),ticketId char(100),metaInfo text);");
				db.execSQL("create table connection(transactionid char(100) primary key, ssid char(100), bssid char(100), userId char(100), timestamp long, uploadTimestamp long, attempts int, zipfilename char(100), status char(100),ticketId char(100), errorType int, metaInfo text);");
				db.execSQL("create table cnc(transactionid char(100) primary key, timestamp long, uploadTimestamp long, attempts int, zipfilename char(100), status char(100),ticketId char(100),metaInfo text);");
			}
			catch (Exception e)
			{
				Logger.error("OM.JsonLogDatabase", e.getMessage());
			}
		}

		/**
		 * The steps run in sequence from the old version upward. For example, a version 2 database
		 * gets metaInfo on connection, then metaInfo on activation, then the cnc table, while a
		 * version 4 database only gets cnc.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Only a version 1 database lacks errorType. Adding it before metaInfo keeps errorType
			// at position 10 and metaInfo at 11, as readTicket expects.
			if (oldVersion == 1)
			{
				db.execSQL("ALTER TABLE connection ADD COLUMN errorType int");
			}
			if (oldVersion < 3)
			{
				db.execSQL("ALTER TABLE connection ADD COLUMN metaInfo text");
			}
			if (oldVersion < 4)
			{
				db.execSQL("ALTER TABLE activation ADD COLUMN metaInfo text");
			}
			// Must match the cnc statement in onCreate, so upgraded and fresh databases share one
			// layout.
			if (oldVersion < 5)
			{
				db.execSQL("create table cnc(transactionid char(100) primary key, timestamp long, uploadTimestamp long, attempts int, zipfilename char(100), status char(100),ticketId char(100),metaInfo text);");
			}
		}
	}
}
