/*
 * Wraps two private Android preference stores. A process-wide singleton covers the "DsPref" store,
 * which holds the uuid, the first-connection flag and the registration flag. Static helpers cover
 * the separate "hotspot" store, which holds a device id. Every write is committed synchronously
 * before the method returns.
 */
package app.profile;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.Logger;

public class DsPrefs
{
	private static final String DS_PREFS = "DsPref";
	private static final String DS_UUID = "ixvirio_uuid";
	private static final String DS_FIRST_CONNECTION = "first_connection";
	private static final String DS_REGISTERED = "ixvirio_registered";

	private static DsPrefs instance;
	private SharedPreferences preferences;

	private DsPrefs(Context context)
	{
		preferences = context.getSharedPreferences(DS_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Only the first caller's context is used; once the instance exists, later contexts are
	 * ignored.
	 */
	static public synchronized DsPrefs getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DsPrefs(context);
		}
		return instance;
	}

	static public String getPrefDeviceId(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("hotspot",
				Context.MODE_PRIVATE);
		return prefs.getString("device-id", null);
	}

	static public boolean isValidDeviceId(Context context)
	{
		String devId = getPrefDeviceId(context);
		if (devId == null)
		{
			Logger.info(DS_PREFS, "device id is null");
			return false;
		}
		// Null and the fixed value 02:00:00:00:00:00, in any letter case, both count as invalid.
		return !devId.equalsIgnoreCase("02:00:00:00:00:00");
	}

	static public void setPrefDeviceId(Context context, String devId)
	{
		SharedPreferences prefs = context.getSharedPreferences("hotspot",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("device-id", devId);
		editor.commit();
	}

	/**
	 * Clears only the "DsPref" store; the device id in the "hotspot" store is kept.
	 */
	public void clearDsPref()
	{
		SharedPreferences.Editor edit = preferences.edit();
		edit.clear();
		edit.commit();
	}

	public String getUuid()
	{
		// Defaults when a value is unset: an empty uuid, first connection true, and registered
		// false.
		return preferences.getString(DS_UUID, "");
	}

	public boolean isDsFirstConnection()
	{
		return preferences.getBoolean(DS_FIRST_CONNECTION, true);
	}

	public boolean isDsRegistered()
	{
		return preferences.getBoolean(DS_REGISTERED, false);
	}

	public void setDsRegistered(boolean registered)
	{
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(DS_REGISTERED, registered);
		edit.commit();
	}

	public void setFirstConnectionDone()
	{
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(DS_FIRST_CONNECTION, false);
		edit.commit();
	}

	public void setUUID(String uuid)
	{
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(DS_UUID, uuid);
		edit.commit();
	}
}
