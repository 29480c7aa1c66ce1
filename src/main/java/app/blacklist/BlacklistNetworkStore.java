/*
 * Answers whether a network, given by SSID and access point MAC, has a matching record for a given
 * reason, using an in-memory cache in front of BlacklistDatabase. isManualLoginNetwork is the
 * public entry point and calls isBlacklisted. isBlacklisted checks the cache through findEntry and
 * buildKey, falls back to the database, caches any hit and stamps its access time, then lets
 * garbageCollect prune stale entries. The single instance lives for the whole process and uses
 * whichever Context was last passed to getInstance.
 */
package app.blacklist;

import android.content.Context;
import android.text.format.DateUtils;

import app.util.FormatUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.util.Iterator;

public class BlacklistNetworkStore
{
	private static BlacklistNetworkStore instance = null;
	private static String TAG = "OM.BlacklistNetworkStore";
	/**
	 * Time of the last purge. It starts at construction, so the first purge cannot run until an
	 * hour after the store is created.
	 */
	private long lastCollectTime = System.currentTimeMillis();
	/**
	 * Static and overwritten on every getInstance call, so database lookups use the most recently
	 * supplied Context.
	 */
	private static Context context;
	private RecordMap cache = new RecordMap();

	private BlacklistNetworkStore()
	{

	}

	/**
	 * Returns true when a cached or stored record matches. A null or empty SSID gives false
	 * without any lookup, but garbage collection still runs. Exceptions are logged and swallowed,
	 * and the method returns whatever was decided before the failure.
	 */
	private boolean isBlacklisted(String ssidStr, String macStr, String getBy, String reason)
	{

		boolean isBlacklisted = false;
		try
		{
			if ((ssidStr != null) && (ssidStr.length() > 0) && cache != null)
			{
				//Synchronized to check existence and add to our cache atomically
				synchronized (cache)
				{
					//mac str we get might be in string format, need to convert
					String fixedMac = FormatUtils.convertToOMFormat(macStr);

					// Look into the cache first
					AccessTrackedAuthService authService = findEntry(ssidStr, fixedMac, reason);

					if (authService != null)
					{
						isBlacklisted = true;
					}
					else
					{

						AuthService blacklistService = BlacklistDatabase.getInstance(context).select(ssidStr, fixedMac, getBy, reason);

						if (blacklistService != null)
						{
							// Records without a specific MAC are cached under the "any" key
							if (TextUtil.isNullOrEmpty(blacklistService.getMac())
									|| blacklistService.getMac().equalsIgnoreCase("any"))
							{
								fixedMac = "any";
							}

							authService = new AccessTrackedAuthService(ssidStr, fixedMac);
							cache.put(buildKey(ssidStr, fixedMac, reason), authService);
							isBlacklisted = true;
						}
					}

					if (isBlacklisted)
					{
						// Refreshing the access time here keeps frequently checked entries from
						// being purged by garbageCollect.
						authService.updateAccessTime();

					}
				}
			}

			garbageCollect();
		}
		catch (Exception e)
		{
			Logger.error(TAG, "Exception:", e.getMessage());
		}
		return isBlacklisted;
	}

	// remove too old records in cache
	private void garbageCollect()
	{
		long currentTime = System.currentTimeMillis();
		// Runs at most once per hour. For example, an entry last read 61 minutes ago is removed,
		// while one read 59 minutes ago stays.
		if ((currentTime - lastCollectTime) > 1 * DateUtils.HOUR_IN_MILLIS)
		{
			lastCollectTime = currentTime;
			int counter = 0;
			// Removing through the iterator avoids a ConcurrentModificationException while walking
			// the cache's values.
			for (Iterator<AccessTrackedAuthService> itr = cache.values().iterator(); itr.hasNext(); )
			{
				AccessTrackedAuthService aService = itr.next();
				if ((currentTime - aService.getLastAccessTime()) > 1 * DateUtils.HOUR_IN_MILLIS)
				{
					++counter;
					itr.remove();
				}
			}
			Logger.info(TAG, String.format("garbageCollect purged %d record, %d remaining in cache", counter, cache.size()));
		}
	}

	/**
	 * Tries the exact MAC key first, then the same SSID and reason under the "any" MAC, and
	 * returns null if neither is cached.
	 */
	private AccessTrackedAuthService findEntry(String ssidStr, String fixedMac, String reason)
	{
		AccessTrackedAuthService authService;
		// Attempt to get the entry for the exact ssid:mac:reason key
		authService = cache.get(buildKey(ssidStr, fixedMac, reason));
		if (authService == null)
		{
			// If not found, look for BSSID ANY entry
			authService = cache.get(buildKey(ssidStr, "any", reason));
		}

		return authService;
	}

	/**
	 * Produces "ssid:mac:reason". Lookups and inserts both go through this builder, so their keys
	 * match.
	 */
	private String buildKey(String ssidStr, String fixedMac, String reason)
	{
		return ssidStr + ":" + FormatUtils.convertToOMFormat(fixedMac) + ":" + reason;
	}

	public static synchronized BlacklistNetworkStore getInstance(Context c)
	{
		context = c;
		if (instance == null)
			instance = new BlacklistNetworkStore();

		return instance;
	}

	/**
	 * Always throws, so clone can never produce a second store.
	 */
	public BlacklistNetworkStore cloneStore() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException("Cannot clone BlacklistNetworkStore object");
	}


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return cloneStore();
	}

	public boolean isManualLoginNetwork(String ssidStr, String macStr)
	{
		return isBlacklisted(ssidStr, macStr, "DoNotShowAsiPass", "ManualNetworkLogin");
	}
}
