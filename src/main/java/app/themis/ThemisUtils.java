/*
 * Maps the built-in Themis directory ids to auth method names and tests whether a key exchange is
 * due. It also hands out a probe session counter that survives restarts through shared
 * preferences. The id table is shared by the two lookups, which depend on its order.
 */
package app.themis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.connect.model.AuthMethod;

/**
 * Helpers for the Themis authentication directories.
 */
public class ThemisUtils
{
	// Built-in directory ids of the Themis auth methods GIS, DS and FHIS.
	private static final String[] THEMIS_AUTH_DIRECTORY_IDS = { "-108", "-109", "-111" };

	public static boolean isThemisAuthDirectoryId(String dirId)
	{
		for (String id : THEMIS_AUTH_DIRECTORY_IDS)
		{
			// Because the comparison starts from the constant, a null dirId simply returns false.
			if (id.equals(dirId))
				return true;
		}
		return false;
	}

	/** The auth method of a built-in Themis directory id, or null for any other id. */
	public static String getAuthMethodFromThemisDirId(String dirId)
	{
		// This array runs parallel to THEMIS_AUTH_DIRECTORY_IDS: the id at index i maps to the
		// method at index i. The two must keep the same order and length.
		AuthMethod[] methods = { AuthMethod.GIS, AuthMethod.DS, AuthMethod.FHIS };
		for (int i = 0; i < THEMIS_AUTH_DIRECTORY_IDS.length; i++)
		{
			if (THEMIS_AUTH_DIRECTORY_IDS[i].equals(dirId))
				return methods[i].name();
		}
		return null;
	}

	/**
	 * Whether an exchange is due at now: the stored do-not-call-before time (ms, 0 when none), less
	 * the given grace in ms, has passed.
	 */
	public static boolean isExchangeDue(long now, int graceMillis, long ttml)
	{
		// Example: with now 10000, grace 2000 and stored time 11000, 10000 >= 9000 holds, so the
		// exchange is due 2000 ms early. A stored time of 0 makes it due for any now at or above
		// minus the grace.
		return now >= ttml - graceMillis;
	}

	public static int getAndroidSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/** The next probe session id, kept across runs. */
	public static synchronized String getIncrementedSessionId(Context context)
	{
		// synchronized on the class keeps two callers in this process from reading the same value
		// and returning the same id. The first call ever returns "1". commit writes synchronously,
		// so the new value is stored before it is returned.
		SharedPreferences prefs = context.getSharedPreferences("themis_probe", Context.MODE_PRIVATE);
		long id = prefs.getLong("session_id", 0) + 1;
		prefs.edit().putLong("session_id", id).commit();
		return String.valueOf(id);
	}
}
