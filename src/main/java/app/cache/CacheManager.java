/*
 * Caches the results of network lookups in a SQLite database ("themis_db") and in memory, and
 * keeps them fresh. Wi-Fi results are stored as one row per SSID and BSSID pair, keyed by the id
 * that createId builds, with a TTL and an evaluation label; reads go through the in-memory map
 * first and fall back to the database, which refills the map. Separate tables hold probe keys, and
 * cellular results are handled by the CellularCacheManager sharing the same database. A broadcast
 * receiver and a daily repeating alarm are registered in the constructor to drive maintenance.
 * Cellular responses also arrive through an event subscription, and uninitialize undoes the
 * receiver, alarm and subscription.
 */
package app.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.cache.policy.CachePolicy;
import app.themis.cellular.CellularNetwork;
import app.themis.cellular.CellularNetworkInfo;
import app.network2.NetworkService;
import app.network2.OMNetwork;
import app.themis.ThemisApResponse;
import app.themis.ThemisHandler;
import app.util.Logger;
import app.util.TextUtil;
import app.wifi.WifiNetwork;

import com.sollevel.events.OMThemisFindCNResponseEvent;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class CacheManager extends SQLiteOpenHelper
{
	private static final int DATABASE_VERSION = 2;

	private static final String LOG_TAG = "OM.Themis.Db.CacheManager";

	private static final String CACHE_TABLE_NAME = "networks_cache";
	private static final String PROBE_CACHE_TABLE_NAME = "probe_cache";

	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;

	private final CellularCacheManager localCache;

	private static final int FILTERED_AP_TTL = 3600000;
	private static final int DEFAULT_TTL = 4 * 3600000; //4 hour
	private static final int SUCCESSFUL_TTL = 15 * 60 * 1000; //15 minutes
	private static final int UPGRADE_TTL = 8 * 3600000;
	private static final int DOWNGRADE_TTL = 3600000; //1 hour
	private static final long PROBE_RESPONSE_EXPIRY_TIME = 86400000L; // 1 Day
	private static final int cleanupTimeInMilliSeconds = 86400000; // 1 Day
	private static final int ttlBufferInMilliSeconds = 5 * 60 * 1000;

	private CacheMaintenanceReceiver maintenanceReceiver;
	private CnResponseListener eventListener;
	private Context context;
	private ThemisHandler config;
	private static final int CACHE_SIZE_THRESHOLD = 200; 
	private static final int CACHE_EXPIRY_DURATION = 2 * 1000 * 60 * 60;
	
	/**
	 * In-memory copy of networks_cache rows keyed by createId ids; it is wiped whole rather than
	 * trimmed, and lastCleanupTime marks the last wipe.
	 */
	private LinkedHashMap<String, CacheEntry> entries = new LinkedHashMap<String, CacheEntry>();
	private long lastCleanupTime = System.currentTimeMillis();

	public CacheManager(Context context, ThemisHandler config)
	{
		super(context, "themis_db", null, DATABASE_VERSION);
		this.context = context;
		this.config = config;
		maintenanceReceiver = new CacheMaintenanceReceiver(config);
		registerMaintenanceReceiver(context);
		// localCache is built after this, but it must exist before the database is first opened
		// because onCreate calls into it; opening happens lazily on the first getReadableDatabase
		// or getWritableDatabase call.
		scheduleMaintenance(context);

		localCache = new CellularCacheManager();
		eventListener = new CnResponseListener();
		EventCenter.getInstance().subscribe(OMThemisFindCNResponseEvent.class, eventListener);
	}
	
	private boolean isCacheExpired() {
		return System.currentTimeMillis() - lastCleanupTime > CACHE_EXPIRY_DURATION;
	}
	
	private void evictIfNeeded() {
		// Clears the whole map, not just the oldest entries, once it holds more than 200 entries
		// or two hours have passed since the last wipe; e.g. with 201 entries the next putEntry
		// empties the map and leaves only the new entry.
		if(entries.values().size() > CACHE_SIZE_THRESHOLD || isCacheExpired()) {
			lastCleanupTime = System.currentTimeMillis();
			entries.clear();
		}
	}
	
	private void putEntry(String id, String apResponseJson, long expiryTime) {
		evictIfNeeded();
		CacheEntry entry = new CacheEntry(expiryTime, apResponseJson);
		entries.put(id, entry);
	}
	
	/**
	 * On a map miss, loads every row for this SSID and BSSID into the map and then repeats the map
	 * lookup, so database rows never bypass the map's expiry check. Query errors are logged and
	 * the method still returns whatever the map yields.
	 */
	private synchronized ThemisApResponse loadFromDatabase(WifiNetwork network, boolean allowExpired) {
		ThemisApResponse cachedResponse = getFromCache(network, allowExpired);
		if(cachedResponse != null)
			return cachedResponse;
		
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String whereClause = String.format("%s = ? and %s = ?", "ssid", "mac");
	        cursor = db.query(CACHE_TABLE_NAME, new String[] {"id", "ap_response", "expiry_time"}, 
	        		          whereClause, new String[] {network.getSSID(), network.bssidStripped}, null, null, null);
	        while(cursor.moveToNext()) {   
	        	String cachedID = cursor.getString(0);
	        	String cachedJson = cursor.getString(1);
	        	long cachedExpiry = cursor.getLong(2);
	        	putEntry(cachedID, cachedJson, cachedExpiry);
	        }
        } 
        catch(Exception e) {
        	Logger.e(LOG_TAG, e.getMessage());
        } finally { 
	    	if (cursor != null) 
	    		cursor.close();
        }
		return getFromCache(network, allowExpired);
	}
	
	/**
	 * When the flag is true, an expired entry is still returned; otherwise the entry is returned
	 * only while its expiry time lies in the future. A missing entry or JSON that fails to parse
	 * yields null either way.
	 */
	private ThemisApResponse getFromCache(WifiNetwork net, boolean isFromConfig) {

		ThemisApResponse response = null;
		CacheEntry entry = entries.get(createId(net.getSSID(), net.bssidStripped));

        if(entry != null) {
            String cachedResponse = entry.apResponse;
            
            response = ThemisApResponse.parseJson(cachedResponse);
            if(response == null)
            	return null;
    		// Name the response after the SSID it was looked up with.
            response.name = net.getSSID();
        }
        
        if(isFromConfig || (entry != null && entry.expiryTime > System.currentTimeMillis()))
            return response;
        
        return null;
    }
	
	private void registerMaintenanceReceiver(Context context)
	{
		IntentFilter filter = new IntentFilter("cache_maintenance_action");
		LocalBroadcastManager.getInstance(context).registerReceiver(maintenanceReceiver, filter);
	}
	
	private void unregisterMaintenanceReceiver(Context context)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(maintenanceReceiver);

		if(alarmManager != null)
			alarmManager.cancel(alarmIntent);
	}
	
	private void scheduleMaintenance(Context context)
	{
        Intent intent = new Intent(context, CacheMaintenanceReceiver.class);
        intent.setAction("cache_maintenance_action");
        // Request code 3 and the action identify this alarm, so the cancel below and the one in
        // unregisterMaintenanceReceiver match the same PendingIntent. Android 12 and later require
        // an explicit mutability flag.
        alarmIntent = PendingIntent.getBroadcast(context, 3, intent, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0) ;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE) ;

        // Cancelling first keeps repeated construction from stacking several alarms.
        alarmManager.cancel(alarmIntent);

        Calendar timeOfDay = Calendar.getInstance();
        timeOfDay.setTimeInMillis(System.currentTimeMillis());
        timeOfDay.add(Calendar.MILLISECOND, ttlBufferInMilliSeconds);
        // First run is five minutes from now, then once every 24 hours on wall-clock time; RTC
        // does not wake the device, so a run may be delayed until it is awake.
        alarmManager.setRepeating(AlarmManager.RTC, timeOfDay.getTimeInMillis(), cleanupTimeInMilliSeconds, alarmIntent);
	}
	
	private int updateTtl(String ssid, java.util.List<String> bssids, long ttl)
	{
		long currentTime = System.currentTimeMillis();
		int rowCount = 0;
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();

			// The "ttl != ?" condition skips rows that already carry the target TTL, so their
			// expiry is not pushed forward again. For example, a downgrade turns a 4-hour row into
			// one expiring in 1 hour, and a second downgrade leaves it untouched.
			String whereClause = String.format("%s =? and %s != ?", "id", "ttl");
			
			if(bssids != null)
			{
				for(String bssid : bssids)
				{
					String id = createId(ssid, TextUtil.stripBssid(bssid));
					ContentValues values = new ContentValues();
					values.put("expiry_time", currentTime + ttl);
					values.put("ttl", ttl);
					// rowCount is overwritten on each pass, so the method returns the count for
					// the last BSSID only, and 0 when the list is null or empty.
					rowCount = db.update(CACHE_TABLE_NAME, values, whereClause, new String[]{id, Long.toString(ttl)});
					Logger.d(LOG_TAG, "Updated " + rowCount + " TTL rows for " + id);
					if(rowCount > 0)
					    entries.remove(id);
				}
			}
			
		}
		catch (Exception e)
		{
			Logger.e(LOG_TAG, e.getMessage());
		}
		return rowCount;
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL("CREATE TABLE IF NOT EXISTS " + CACHE_TABLE_NAME + "(" +
				"id TEXT PRIMARY KEY," +
				"mac TEXT NOT NULL," + 
				"ssid TEXT NOT NULL," +
				"ap_response TEXT NOT NULL," + 
				"expiry_time INTEGER NOT NULL," + 
				"eval_res TEXT NOT NULL," + 
				"ttl INTEGER NOT NULL)");

		
		database.execSQL("CREATE TABLE IF NOT EXISTS " + PROBE_CACHE_TABLE_NAME + "(" +
				"key TEXT PRIMARY KEY," +
				"expiry_time INTEGER NOT NULL)");
		
		localCache.createTable(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Logger.i(String.format("Upgrading themis cache db, %d => %d", oldVersion, newVersion));
		
		// All tables use IF NOT EXISTS, so an upgrade only adds tables that are missing and keeps
		// existing data.
		onCreate(database);
	}

	public int downgradeFailedNetwork(String ssid)
	{
		return updateTtl(ssid, NetworkService.getInstance(context).getAssociatedBSSIDs(ssid), DOWNGRADE_TTL);
	}

	private enum EvalResult
	{
		yes_ipass, ipass_unknown, false_positive
	}

	public synchronized void add(WifiNetwork net, ThemisApResponse apResponse)
	{
		Logger.d(LOG_TAG, "Adding data for network ", net.ssid);
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			long ttl = DEFAULT_TTL;
			// False-positive networks get the 1-hour TTL; all others get 4 hours.
			if(net.isThemisFalsePositiveNetwork()) {
				ttl = FILTERED_AP_TTL;
			}
			// An empty lookup response is labelled ipass_unknown ahead of the false-positive
			// check; deleteExpiredUnknownRows later selects rows by this label.
			EvalResult evalResult = net.hasEmptyThemisNetworksResponse() ? EvalResult.ipass_unknown : net.isThemisFalsePositiveNetwork() ? EvalResult.false_positive : EvalResult.yes_ipass;
			long expiryTime = System.currentTimeMillis() + ttl;
			String ssid = apResponse.name;
			String jsonResponse = apResponse.getJsonString();
			// Every BSSID in the response gets its own row with the same JSON and expiry time.
			for (String bssid : apResponse.domains)
			{
				String id = createId(ssid, bssid);
				// Deleting first makes the insert act as a replace. The delete also drops the map
				// entry, which putEntry then re-adds with the new expiry.
				delete(ssid, bssid);
				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("mac", bssid.toLowerCase());
				values.put("ssid", ssid);
				values.put("ap_response", jsonResponse);
				values.put("expiry_time", expiryTime);
				values.put("eval_res", evalResult.toString());
				values.put("ttl", ttl);
				long rowId = db.insert(CACHE_TABLE_NAME, null, values);
				putEntry(id, jsonResponse, expiryTime);
				if(rowId == -1)
					Logger.i(LOG_TAG, String.format("Failed to add %s-%s data to networks cache", ssid, bssid));
				else
					Logger.d(LOG_TAG, String.format("Added %s-%s data to networks cache", ssid, bssid));
			}
		}
		catch (Exception e)
		{
			Logger.e(LOG_TAG, "Could not add ssid-bssid data to networks cache ", net.getSSID(), net.getBSSID());
		}
	}

	public int upgradeSuccessfullyConnectedNetwork(WifiNetwork network)
	{
		int rowCount = 0;
		long currentTime = System.currentTimeMillis();
		try
		{
			SQLiteDatabase db = getWritableDatabase();

			// Only rows still at the 4-hour default TTL are raised to 8 hours. Rows with the
			// 1-hour false-positive TTL or an already changed TTL match nothing, and the method
			// returns 0 for them.
			String whereClause = String.format("%s =? and %s =?", "id", "ttl");

			String id = createId(network.ssid, network.bssidStripped);
			ContentValues values = new ContentValues();
			values.put("expiry_time", currentTime + UPGRADE_TTL);
			values.put("ttl", (long) UPGRADE_TTL);
			rowCount = db.update(CACHE_TABLE_NAME, values, whereClause, new String[]{id, Long.toString(DEFAULT_TTL)});
			
			Logger.i(LOG_TAG, new Object[]{"Updated rows, count = ", rowCount});
			if(rowCount > 0)
			    entries.remove(id);
		}
		catch (Exception e)
		{
			Logger.e(LOG_TAG, "Could not update data in networks cache");
		}
		return rowCount;
	}

	public synchronized void addProbeResponse(ThemisApResponse response)
	{
		SQLiteDatabase db = null;
		long expiryTime = System.currentTimeMillis() + PROBE_RESPONSE_EXPIRY_TIME;
		try
		{
			db = getWritableDatabase();
			for (String bssid : response.domains)
			{
				String key = createId(response.name, bssid);

				ContentValues values = new ContentValues();
				values.put("key", key);
				values.put("expiry_time", expiryTime);
				
				// Deleting any row with the same key before inserting keeps one row per key and
				// resets its expiry to one day from now.
				int deletedRows = db.delete(PROBE_CACHE_TABLE_NAME, String.format("%s =?", "key"), new String[]{key});
				Logger.v(LOG_TAG, "Deleted " + deletedRows + " from probe_cache");
				
				long rowcount = db.insert(PROBE_CACHE_TABLE_NAME, null, values);
				if (rowcount == -1)
					Logger.e(LOG_TAG, "Could not insert row for ", response.toString());
			}
		}
		catch (Exception e)
		{
			Logger.e(LOG_TAG, e.getMessage());
		}
		finally
		{
			if(db != null)
				db.close();
		}
	}

	public synchronized void deleteExpiredProbeRows()
	{
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();

			String whereClause = String.format("%s <=?", "expiry_time");
			// Rows whose expiry equals the current time count as expired here.
			db.delete(PROBE_CACHE_TABLE_NAME, whereClause, new String[]{Long.toString(System.currentTimeMillis())});
			
		}
		catch (Exception e)
		{
			Logger.e(LOG_TAG, e.getMessage());
		}
		finally
		{
			if(db != null)
				db.close();
		}
	}

	public synchronized java.util.List<String> getCachedSsids()
	{
		List<String> keys = new ArrayList<String>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
        try {
			// The keys returned are createId ids of the form "ssid-bssid", not bare SSIDs.
			cursor = db.rawQuery("select distinct key from probe_cache", null);
			while (cursor.moveToNext())
				keys.add(cursor.getString(0));

		}
        catch (Exception e) {
        	Logger.e(LOG_TAG, e.getMessage());
        }
        finally {
            if (cursor != null)
            	cursor.close();
            db.close();
        }
		return keys;
	}

	public synchronized ThemisApResponse getResponse(OMNetwork net, boolean isFromConfig)
	{
		if (net == null)
			return null;

		ThemisApResponse finalResponse = null;
		// All-or-nothing: if any Wi-Fi network in the group has no usable cached response, the
		// result is null. Otherwise the first response becomes the base and collects each
		// network's lowercased BSSID in its domains.
		for (WifiNetwork wifi : net.getWifiNetworks())
		{
			ThemisApResponse response = loadFromDatabase(wifi, isFromConfig);
			if (response == null) {
				finalResponse = null;
				break;
			}
			if (finalResponse == null)
				finalResponse = response;
			// While the base still holds -181 for latitude or longitude, it takes that value from
			// the current network's response. On the first pass the base is the response itself,
			// so this only matters for later networks.
			if(finalResponse.getLatitude() == -181)
				finalResponse.setLatitude(response.getLatitude());
			if(finalResponse.getLongitude() == -181)
				finalResponse.setLongitude(response.getLongitude());
			finalResponse.domains.add(wifi.bssidStripped.toLowerCase());
		}
		if(finalResponse != null)
            Logger.i(LOG_TAG, String.format("Cached response for %s => %s",
			    finalResponse.toString(), finalResponse.getJsonString()));

		return finalResponse;
	}

	public synchronized CellularNetwork getResponse(CellularNetworkInfo cnInfo)
	{
		if (cnInfo == null)
			return null;
		try
		{
			// Same order as the Wi-Fi path: in-memory lookup first, then the database. Any
			// exception is logged and turns into a null result.
			CellularNetwork localCachedValue = localCache.getResponseFromLocalCache(cnInfo, false);
			if(localCachedValue != null)
				return localCachedValue;

			return localCache.getResponse(getReadableDatabase(), cnInfo, false);
		}
		catch (Exception e)
		{
			Logger.i(LOG_TAG, new Object[]{e.getMessage()});
		}
		return null;
	}

	public String createId(String ssid, String bssid)
	{
		// Only the BSSID is lowercased; for example ("Cafe", "AA:BB") gives "Cafe-aa:bb", so
		// lookups must use the same SSID casing.
		return String.format("%s-%s", ssid, bssid.toLowerCase());
	}

	public synchronized void delete(String ssid, String bssid)
	{
		String id = createId(ssid, bssid);
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String whereClause = String.format("%s =?", "id");
			db.delete(CACHE_TABLE_NAME, whereClause, new String[]{id});
		}
		catch (Exception e)
		{
			Logger.e(LOG_TAG, "Could not delete ssid-bssid combo data from networks cache ", ssid, bssid);
		}
        // The map entry is removed even if the database delete failed.
        entries.remove(id);
	}

	public synchronized void deleteAll() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// A where clause of "1" matches every row.
			int rowcount = db.delete(CACHE_TABLE_NAME, "1", null); // delete everything. Will return the number of rows deleted.
			Logger.i(LOG_TAG, "Deleted ", CACHE_TABLE_NAME, " all rows, count = ", rowcount);
			rowcount = db.delete(PROBE_CACHE_TABLE_NAME, "1", null); // delete everything. Will return the number of rows deleted.

			Logger.i(LOG_TAG, "Deleted ", PROBE_CACHE_TABLE_NAME, " all rows, count = ", rowcount);
            entries.clear();
		} catch (Exception e)
		{
			Logger.e(LOG_TAG, "Exception = ", e);
		}
	}

	public synchronized void deleteRecordsOlderThan30Days()
	{
		// The map is cleared before the delete, so no map entry can outlive a removed row.
		entries.clear();
		SQLiteDatabase db = null;
		int rowsDeleted = 0;
		try
		{
			db = this.getWritableDatabase();
			String whereClause = String.format("%s <?", "expiry_time");
			// The cutoff is the current time minus 30 days, measured against expiry time rather
			// than insertion time.
			String millisInDays = Long.toString(System.currentTimeMillis() - (30L * 24 * 3600 * 1000));
			rowsDeleted = db.delete(CACHE_TABLE_NAME, whereClause, new String[]{millisInDays});
		} catch (Exception e)
		{
			Logger.e(LOG_TAG, e.getMessage());
		}
		finally
		{
			if (db != null)
			{
				Logger.i(LOG_TAG, new Object[]{"Total rows deleted", rowsDeleted});
				db.close();
			}
		}
	}

	public synchronized int deleteExpiredUnknownRows()
	{
        entries.clear();
		long currentTime = System.currentTimeMillis();
		int rowcount = 0;
		try
		{
			SQLiteDatabase db = getWritableDatabase();

			// Both conditions compare with <=, the second one comparing eval_res as text against
			// the name "ipass_unknown".
			String whereClause = String.format("%s <=? and %s <=?", "expiry_time", "eval_res");

			rowcount = db.delete(CACHE_TABLE_NAME, whereClause, new String[]{Long.toString(currentTime), EvalResult.ipass_unknown.toString()});
			
			Logger.i(LOG_TAG, new Object[]{"Deleted expired 'ipass_unknown' rows, count = ", rowcount});
		}
		catch (Exception e)
		{
			Logger.e(LOG_TAG, "Could not delete expired data from networks cache");
		}
		
		return rowcount;
	}

	public void doCacheMaintenance()
	{
		deleteExpiredUnknownRows();
		// Runs the Wi-Fi cleanup first, then the cellular table maintenance on the same database.
		localCache.performCacheMaintenance(getWritableDatabase());
	}

	public int upgradeSuccessfulTtl(String ssid)
	{
		return updateTtl(ssid, NetworkService.getInstance(context).getAssociatedBSSIDs(ssid), SUCCESSFUL_TTL);
	}

	public void uninitialize(Context context)
	{
		unregisterMaintenanceReceiver(context);
		EventCenter.getInstance().unsubscribe(eventListener);
	}

	public synchronized void addResponse(CellularNetwork cellularNetwork) {
		try
		{
			// Cellular responses are stored only when the configured policy state is
			// CachePolicy.use; any other state returns without writing.
			if(config.getKronosState() != CachePolicy.use)
				return;
			localCache.add(getWritableDatabase(), cellularNetwork);
		}
		catch (Exception e)
		{
			Logger.i(LOG_TAG, new Object[]{e.getMessage()});
		}
	}

	private class CnResponseListener extends OMEventReceiver<OMThemisFindCNResponseEvent> {
		@Override
		public void onEvent(OMThemisFindCNResponseEvent response)
		{
			// Only HTTP 200 responses are cached; other response codes are ignored and their
			// network lists are not read.
			if (response.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				for (CellularNetwork cn : response.getCNResponseList())
				{
					// Each network goes through addResponse, which takes the manager's lock and
					// applies the policy check one network at a time.
					addResponse(cn);
				}
			}
		}
	}

}
