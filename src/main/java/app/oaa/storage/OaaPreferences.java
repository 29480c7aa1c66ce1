/*
 * Stores both JSON records in one private SharedPreferences file: the session record and the
 * start-time record, each read and written as a whole string. Writes use apply, so they return
 * before the data reaches disk, while clearing uses commit and waits for the write.
 */
package app.oaa.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.profile.UserPref;

public class OaaPreferences {

    private static final String OAA_PREF_FILE = "oaa_pref";
    private static final String OAA_RECORD_KEY = "oaa_record";
    private static final String OAA_SESSION_RECORD = "oaa_session_start";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(OAA_PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to an empty string, which OaaJsonParser treats as an empty record.
     */
    public static String getRecord(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(OAA_RECORD_KEY, "");
    }

    /**
     * Writes only when credentials are auto-assigned or password remembering is on. Otherwise it
     * logs, returns false, and the previous record is kept.
     */
    public static boolean setRecord(Context context, String data) {
        UserPref credentialStore = UserPref.getInstance(context);
        if (credentialStore.isAutoAssignedCredentials() || credentialStore.getRememberpwd()) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(OAA_RECORD_KEY, data);
            editor.apply();
            return true;
        } else {
            Log.e("SMC.OAAPref", "Session saving failed since the password caching is disabled");
            return false;
        }
    }

    /**
     * Clears every key in the file, so the start-time record is removed as well.
     */
    public static void clearOAAPrefs(Context context) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Defaults to "{}" because OaaJsonParser's start-time methods parse this text directly and
     * reject empty text.
     */
    public static String getSessionStartData(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(OAA_SESSION_RECORD, "{}");
    }

    /**
     * Unlike setRecord, this performs no credential-setting check.
     */
    public static void setSessionStartData(Context context, String record) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(OAA_SESSION_RECORD, record);
        edit.apply();
    }
}
