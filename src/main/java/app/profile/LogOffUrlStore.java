/*
 * Keeps one log-off URL per network name in the app's default shared preferences, stored under the
 * name plus ".logoff"; for example, "Cafe" maps to "Cafe.logoff". A name with no stored URL yields
 * an empty string.
 */
package app.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LogOffUrlStore
{
	/**
	 * The field is static, so one load call serves every instance, and load must run before any
	 * other method.
	 */
	private static SharedPreferences preferences;

	public void add(String networkName, String logOffUrl)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(networkName + ".logoff", logOffUrl);
		editor.commit();
	}

	public String getLogOffUrl(String networkName)
	{
		return preferences.getString(networkName + ".logoff", "");
	}

	public void load(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public String toString()
	{
		return preferences.getAll().toString();
	}
}
