/*
 * Keeps network blacklist records in one of two SQLite files, blnwrk_a.db and blnwrk_b.db, so that
 * one file answers queries while the other is refilled. A UserPref flag decides which file has
 * which role: getInstance opens the query file and getUpdateInstance opens the other one.
 * loadBlacklistNetworkRecords parses blacklist XML through a BlacklistParser that is given the
 * target database. swapInstances then closes both handles and flips the flag, so the refilled file
 * becomes the query file. The two singletons, the cached record count and the last context are
 * static and shared by every caller.
 */
package app.blacklist;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.profile.BlacklistParser;
import app.profile.CMPolicyParser;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.profile.FileNameWithExtension;
import app.util.Logger;
import app.util.TextUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class BlacklistDatabase
{
	/**
	 * Lazily built singleton over the query file; swapInstances resets it to null.
	 */
	private static BlacklistDatabase instance;
	/**
	 * Singleton over the file that is not being queried; the one-argument
	 * loadBlacklistNetworkRecords clears and refills this file.
	 */
	private static BlacklistDatabase updateInstance;
	/**
	 * Cached row count, where 0 means not yet counted, so an empty table is counted again on every
	 * getMLRecordCount call.
	 */
	private static int mlRecordCount;
	/**
	 * Last context passed to any static entry point; the one-argument loadBlacklistNetworkRecords
	 * reads its file list through this field rather than its own argument, so an earlier call must
	 * have set it.
	 */
	private static Context appContext;
	/**
	 * Bundled policy used when no blacklist files are listed; bundledFallbackId is tried only if
	 * this resource is not found.
	 */
	private static final FileNameWithExtension bundledConfigId =  new FileNameWithExtension( "GlobalCMPolicy", "XML".toLowerCase(Locale.US) );
	private static final FileNameWithExtension bundledFallbackId =  CMPolicyParser.tag;

	private BlacklistDbHelper dbHelper;
	/**
	 * Compiled by the first insert, reused by every later one, and closed in close().
	 */
	private SQLiteStatement insertStatement;
	/**
	 * This column order fixes the cursor indices used in select: 0 is ssid and 1 is mac.
	 */
	private String[] columns = new String[]{ "ssid", "mac", "filterAction", "filter" };

	private BlacklistDatabase(Context context, boolean isForUpdate)
	{
		UserPref credentials = UserPref.getInstance(context);
		boolean isUsingBlNwrkDbA = credentials.isUsingBlacklistDbA();
		String usingUpdate = "blnwrk_b.db";
		String notUsingUpdate = "blnwrk_a.db";
		// With the flag true, queries use blnwrk_a.db and updates use blnwrk_b.db; with it false
		// the roles reverse. Example: flag false and isForUpdate true select blnwrk_a.db.
		if( !isUsingBlNwrkDbA ) 
		{
			usingUpdate = "blnwrk_a.db";
			notUsingUpdate = "blnwrk_b.db";
		}
		Logger.info( "OM.ManualLoginNetworkHelper", String.format("query=%s update=%s", notUsingUpdate, usingUpdate) );
		String database = (isForUpdate) ? usingUpdate : notUsingUpdate; 
		
		try
		{
			// Schema version 1 is passed; when the file is first opened, SQLiteOpenHelper calls
			// onCreate for a new file and onUpgrade for a file stored at a lower version.
			dbHelper = new BlacklistDbHelper(context, database, null, 1);
		}
		catch(Exception e)
		{
			Logger.warn("OM.ManualLoginNetworkHelper", e.getMessage());
		}
	}

	private static void closeStream(InputStream inputStream)
	{
		if( null == inputStream )
			return;

		try
		{
			inputStream.close();
		}
		catch(IOException e)
		{
			Logger.error("OM.ManualLoginNetworkHelper", "IOException: ", e.getMessage());
		}
	}

	/**
	 * Counts the table rows with count(*). Returns 0 when the cursor is empty or SQLite throws, so
	 * an empty table looks the same as a failed query.
	 */
	private int countRecords()
	{
		int recordCount = 0;
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { "count(*)" };
			Cursor cursor = db.query("blacklist_network", columns, null, null, null, null, null);
			if( null != cursor )
			{
				if( cursor.moveToFirst() )
					recordCount = cursor.getInt(0);
				cursor.close();
			}
		}
		catch(SQLiteException e)
		{
			Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
			recordCount = 0;
		}

		return recordCount;
	}

	/**
	 * bindString rejects null, so insert stores null fields as empty strings; select later treats
	 * an empty mac like "any".
	 */
	private String nullToEmpty(String str)
	{
		return (null == str)? "" : str;
	}
	
	/**
	 * Opens the query file with its own helper so that any schema upgrade runs now. onUpgrade
	 * drops and recreates the table, leaving it empty, and in that case the records are reloaded
	 * into the query database. Also stores context in appContext for later static calls.
	 */
	public static void checkDbUpgrade(Context context)
	{
		appContext = context;
		UserPref credentials = UserPref.getInstance(context);
		boolean isUsingBlNwrkDbA = credentials.isUsingBlacklistDbA();
		String usingUpdate = "blnwrk_b.db";
		String notUsingUpdate = "blnwrk_a.db";
		if( !isUsingBlNwrkDbA ) 
		{
			usingUpdate = "blnwrk_a.db";
			notUsingUpdate = "blnwrk_b.db";
		}
		Logger.info( "OM.ManualLoginNetworkHelper", String.format("query=%s update=%s", notUsingUpdate, usingUpdate) );
		
		BlacklistDbHelper dbHelper = null;
		SQLiteDatabase db;
		try
		{
			dbHelper = new BlacklistDbHelper(appContext, notUsingUpdate, null, 1);
			db = dbHelper.getReadableDatabase();
			// If the table is missing this query throws SQLiteException, which is logged and skips
			// the reload.
			db.query("blacklist_network", new String[] { "count(*)" }, null, null, null, null, null).close();
			
			if(dbHelper.isUpgraded())
			{
				// Closed before the reload, because the reload opens the same file again through
				// the getInstance singleton.
				dbHelper.close();
				loadBlacklistNetworkRecords(appContext, true);
			}
		}
		catch(SQLiteException e)
		{
			Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
		}
	}

	/**
	 * Parses the bundled GlobalCMPolicy.xml found among raw, xml or asset resources, or the
	 * CMPolicyParser.tag resource if that is absent. Does nothing when neither exists and closes
	 * the stream whether or not parsing succeeds.
	 */
	private static void loadBundledRecords(BlacklistParser parser)
	{
		final ConfigManager.ResourceType[] rcTypes = { ConfigManager.ResourceType.Res_Raw, ConfigManager.ResourceType.Res_Xml, ConfigManager.ResourceType.Assets };
		InputStream inputStream = ConfigManager.findBundledResource( rcTypes, bundledConfigId );
		if( null == inputStream )
			inputStream = ConfigManager.findBundledResource( rcTypes, bundledFallbackId );

		if( null != inputStream )
		{
			try
			{
				parser.readXML( inputStream );
			}
			catch(IOException e)
			{
				Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
			}
			finally
			{
				closeStream( inputStream );
			}
		}
	}

	/**
	 * @return BlacklistDatabase
	 */
	public synchronized static BlacklistDatabase getInstance(Context context)
	{
		// Synchronized so that concurrent first calls build only one instance. The file is chosen
		// from the flag at construction; later calls only update appContext.
		if(instance == null)
		{
			instance = new BlacklistDatabase(context,false);
		}
		appContext = context;
		return instance;
	}
	
	/**
	 * @return BlacklistDatabase
	 */
	public synchronized static BlacklistDatabase getUpdateInstance(Context context)
	{
		if(updateInstance == null)
		{
			// Built against the flag as it stands now, so after swapInstances this opens the file
			// that is no longer queried.
			updateInstance = new BlacklistDatabase(context,true); 	
		}
		
		appContext = context;
		return updateInstance;
	}
	
	/**
	 * Refills the update database: clears it, then parses each file from
	 * BlacklistParser.getBlacklistNetworkFile for the update profile. Returns false if the update
	 * ConfigManager is invalid or at the first file that cannot be opened or parsed. Rows inserted
	 * before the failure stay in the database. Making the new rows live is left to swapInstances.
	 */
	public static boolean loadBlacklistNetworkRecords(Context appCtx)
	{
		ArrayList<String> blacklistNetworkFiles = new ArrayList<String>();
		boolean fileFound = true;
		try
		{
			ConfigManager configManager = ConfigManager.getUpdateInstance(appCtx);
			if( !configManager.isValid() )
			{
				fileFound = false;
				Logger.error("OM.ManualLoginNetworkHelper", "NO VALID PROFILE/CONFIG FOUND");
			}
			else
			{
				BlacklistDatabase bd = BlacklistDatabase.getUpdateInstance(appCtx);
				// Emptied first, so records from the previous load are not mixed with the new
				// ones.
				bd.delete();
				final BlacklistParser blacklistParser = new BlacklistParser(bd);
				blacklistNetworkFiles = BlacklistParser.getBlacklistNetworkFile(appContext, false);
				for (int fileIdx = 0; fileFound && fileIdx < blacklistNetworkFiles.size(); ++fileIdx)
				{
					FileInputStream fileInputStream = null;
					try
					{
						fileInputStream = new FileInputStream(blacklistNetworkFiles.get(fileIdx));
						blacklistParser.readXML(fileInputStream);
					}
					catch (Exception e)
					{
						fileFound = false;
						Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
					}
					finally
					{
						closeStream(fileInputStream);
					}
				}
			}
		}
		catch( Exception e)
		{
			Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
			fileFound = false;
		}
		return fileFound;
	}
	
	/**
	 * With isUpdate true, adds records to the query database without deleting first, using the
	 * files listed for the current profile, or the bundled policy when none are listed. With
	 * isUpdate false, delegates to the one-argument form that refills the update database. Returns
	 * false on an invalid config, a missing or unparsable file, or any other exception.
	 */
	public static boolean loadBlacklistNetworkRecords(Context appCtx, boolean isUpdate)
	{
		appContext = appCtx;
		appCtx.getResources();
		boolean fileFound = true;
		if (isUpdate)
		{
			ArrayList<String> blacklistNetworkFiles = new ArrayList<String>();
			try
			{
				ConfigManager cfgMgr = ConfigManager.getInstance(appContext);
				if( !cfgMgr.isValid() )
				{
					fileFound = false;
					Logger.error("OM.ManualLoginNetworkHelper", "NO VALID PROFILE/CONFIG FOUND");
				}
				else
				{
					BlacklistDatabase bd = BlacklistDatabase.getInstance(appContext);
					final BlacklistParser blacklistParser = new BlacklistParser(bd);
					blacklistNetworkFiles = BlacklistParser.getBlacklistNetworkFile(appContext, true);
					int fileCount = blacklistNetworkFiles.size();
					// An empty list selects the bundled resource instead. IOExceptions there are
					// only logged, so the result stays true.
					if ( fileCount > 0 )
					{
						for (int fileIdx = 0; fileFound && fileIdx < blacklistNetworkFiles.size(); ++fileIdx)
						{
							FileInputStream fileInputStream = null;
							try
							{
								fileInputStream = new FileInputStream(blacklistNetworkFiles.get(fileIdx));
								blacklistParser.readXML(fileInputStream);
							}
							catch(FileNotFoundException e)
							{
								fileFound = false;
								Logger.error("OM.ManualLoginNetworkHelper", String.format("XML file not found %s %s", blacklistNetworkFiles, e.getMessage()));
							}
							catch(Exception e)
							{
								fileFound = false;
								Logger.error("OM.ManualLoginNetworkHelper", String.format("Exception for file: %s %s", blacklistNetworkFiles, e.getMessage()));
							}
							finally
							{
								closeStream(fileInputStream);
							}

							if( !fileFound )
								break;
						}
					}
					else
						loadBundledRecords(blacklistParser);
				}
			}
			catch( Exception e)
			{
				Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
				fileFound = false;
			}
		}
		else
		{
			fileFound = loadBlacklistNetworkRecords(appCtx);
		}
		return fileFound;
	}
	
	/**
	 * Closes both handles and flips the UserPref flag, so the next getInstance opens the file just
	 * refilled through getUpdateInstance. Example: with the flag true, queries read blnwrk_a.db
	 * and updates fill blnwrk_b.db; after the swap the flag is false and queries read blnwrk_b.db.
	 * The count cache is reset because it described the old query file.
	 */
	public synchronized static void swapInstances(Context context)
	{
		if(instance != null)
		{
			instance.close();
		}
		
		if(updateInstance != null)
		{
			updateInstance.close();
		}

		// Set to null so the next getInstance and getUpdateInstance calls build new objects
		// against the flipped flag.
		instance = null;
		updateInstance = null;
		boolean isUsingBlNwrkDbA = UserPref.getInstance(context).isUsingBlacklistDbA();
		UserPref.getInstance(context).setUsingBlacklistDbA(!isUsingBlNwrkDbA);
		Logger.info( "OM.ManualLoginNetworkHelper", "swapInstances: isUsingBlNwrkDbA=" + UserPref.getInstance(context).isUsingBlacklistDbA() );
		mlRecordCount = 0;
	}

	/**
	 * Puts the database in transaction mode.
	 */
	public void beginTransaction()
	{
		// Opens a batch of inserts. The caller must then call setTransactionSuccessful and
		// endTransaction, otherwise endTransaction rolls the batch back.
		dbHelper.getWritableDatabase().beginTransaction();
	}
	
	/**
	 * Closes the datastore 
	 */
	public void close()
	{
		// The cached statement is closed before the helper closes the database it was compiled
		// against.
		if(null != insertStatement)
			insertStatement.close();

		if(null != dbHelper)
			dbHelper.close();
	}
	
	/**
	 * Removes all entries from the datastore.
	 */
	public void delete()
	{
		try
		{
			// VACUUM reclaims the space left by the delete. SQLite refuses to vacuum inside a
			// transaction, so delete must not run between beginTransaction and endTransaction. Any
			// failure is only logged.
			dbHelper.getWritableDatabase().execSQL("delete from blacklist_network");		
			dbHelper.getWritableDatabase().execSQL("vacuum");
		}catch(Exception e)
		{
			Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
		}				
	}
			
	/**
	 * Ends a transaction.
	 */
	public void endTransaction()
	{
		// Commits if setTransactionSuccessful was called since beginTransaction, otherwise rolls
		// back.
		dbHelper.getWritableDatabase().endTransaction();
	}
	
	public int getMLRecordCount()
	{
		// The cache is static, so the query and update instances share one count until
		// swapInstances resets it.
		if( mlRecordCount == 0 )
			mlRecordCount = countRecords();
		
		return mlRecordCount;
	}

	
	/**
	 * Inserts a new entry into the datastore.
	 * @param ssid SSID of the entry
	 * @param mac AuthService MAC address of the entry
	 * @param filterAction filter action of the entry
	 * @param filter filter of the entry
	 * @return True if the operation was successful, false otherwise.
	 */
	public boolean insert(String ssid, String mac, String filterAction, String filter)
	{
		boolean isSuccessful = false;
		
    	try
		{	
			// Compiled once against the writable database; all four parameters are bound again on
			// each call.
			if(insertStatement == null)
				insertStatement = dbHelper.getWritableDatabase().compileStatement("insert into blacklist_network (ssid, mac," +
						"filterAction, filter) " +
						"values (?, ?, ?, ?)");
			
			insertStatement.bindString(1, nullToEmpty(ssid));
			insertStatement.bindString(2, nullToEmpty(mac));
			insertStatement.bindString(3, nullToEmpty(filterAction));
			insertStatement.bindString(4, nullToEmpty(filter));
			
			// Only SQLiteException turns into false; other runtime exceptions reach the caller.
			insertStatement.executeInsert();

			isSuccessful = true;
    	}
    	catch(SQLiteException e)
    	{
    		isSuccessful = false;
    		Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
    	}

    	return isSuccessful;
	}
	
	/**
	 * Removes all entries whose filter is "BlackList".
	 */
	public void removeBlackListEntries()
	{
		try
		{
                    // sqlEscapeString quotes the literal, which gives the clause
                    // filter='BlackList'; the match is exact and case-sensitive. Failures are
                    // logged at debug level only.
                    String filter = DatabaseUtils.sqlEscapeString("BlackList");
                    String whereClause = String.format("filter=%s", filter);        
                    dbHelper.getWritableDatabase().execSQL("delete from blacklist_network WHERE " + whereClause);		
		}
		catch(SQLiteException e)
		{
			Logger.debug("OM.ManualLoginNetworkHelper", e.getMessage());
		}
	}
	
	/**
	 * Returns the first entry that matches the provided filter parameters.
	 * @param ssid SSID that matches the returned entry
	 * @return the matching entry, null if the entry doesn't exist or if the operation failed. 
	 */
	public AccessTrackedAuthService select(String ssid, String mac, String filterAction, String filter)
	{
		AccessTrackedAuthService authService = null;
		
		try
		{
			// ssid, filterAction and filter become quoted literals matched in SQL; mac is not part
			// of the query and is compared row by row below.
			ssid = DatabaseUtils.sqlEscapeString(ssid);
			filterAction = DatabaseUtils.sqlEscapeString(filterAction);
			filter = DatabaseUtils.sqlEscapeString(filter);

			String whereClause = String.format("ssid=%s AND filterAction=%s AND filter=%s", ssid, filterAction, filter );
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			// Returns distinct rows only. No ordering is given, so which matching row comes first
			// follows SQLite's row order.
			Cursor cursor = database.query(true, "blacklist_network", columns, whereClause, null, null, null, null, null);
			
			if(cursor != null)
			{
				if( cursor.moveToFirst() )
				{
					do
					{
						// A row whose mac is "any" in any letter case, or empty, matches every
						// caller and yields mac "any"; otherwise the mac must equal the argument
						// exactly. Example: rows with mac "AA" then "ANY" and an argument of "bb"
						// give mac "any"; an argument of "AA" stops at the first row with "AA".
						// The ssid is passed along, but AuthService keeps only the mac.
						if (cursor.getString(1).equalsIgnoreCase("any") || TextUtil.isNullOrEmpty(cursor.getString(1)) )
						{
							authService = new AccessTrackedAuthService(cursor.getString(0), "any");
							break;
						}
						else if(cursor.getString(1).equals(mac))
						{
							authService = new AccessTrackedAuthService(cursor.getString(0), cursor.getString(1));
							break;
						}
					}
					while( cursor.moveToNext() );
				}
				
				cursor.close();
			}
		}
		catch(SQLiteException e)
		{
			Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
			
		}
		
		// lastAccessTime on the returned object stays 0 until updateAccessTime is called.
		return authService;
	}

	/**
	 * Marks a transaction as successful.
	 */
	public void setTransactionSuccessful()
	{
		dbHelper.getWritableDatabase().setTransactionSuccessful();
	}
	
	/**
	 * Holds the schema for one file and records whether an upgrade ran during this helper's
	 * lifetime.
	 */
	private static class BlacklistDbHelper extends SQLiteOpenHelper
	{
		private boolean upgraded = false;
		
		public BlacklistDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		public boolean isUpgraded()
		{
			return upgraded;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Logger.info( "OM.ManualLoginNetworkHelper", "onCreate" );
			String sql = "create table blacklist_network (" +
					"id integer primary key autoincrement, " +
					" ssid text, " +
					" mac text, " +
					" filterAction text, " +
					" filter text)";
			
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Logger.info( "OM.ManualLoginNetworkHelper", String.format("onUpgrade from %d to %d", Integer.valueOf(oldVersion), Integer.valueOf(newVersion)) );
			// Existing rows are dropped rather than migrated; checkDbUpgrade relies on the
			// upgraded flag to reload them.
			db.execSQL("drop table blacklist_network");
			onCreate(db);
			upgraded = true;
		}
	}
}
