/*
 * Keeps a singleton wrapper around the private cnc_job_pref preference file. It holds the
 * completed job id list, the last message id and a saved copy of the cnc token as strings. Getters
 * return an empty string for an absent key, and setters commit synchronously.
 */
package com.sollevel.cnc.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class JobPreferences {
    private static JobPreferences instance;
    private SharedPreferences prefs;

    private JobPreferences(Context context) {
        prefs = context.getSharedPreferences("cnc_job_pref", Context.MODE_PRIVATE);
    }

    public static synchronized JobPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new JobPreferences(context);
        }
        return instance;
    }

    public String getCompletedJobIdList() {
        return prefs.getString("completed_cnc_job_list", "");
    }

    public String getLastMessageId() {
        return prefs.getString("cnc_message_id", "");
    }

    /**
     * Reads last_saved_cnc_token in cnc_job_pref, separate from the token in CncPreferences, so
     * CncPreferences.clearPref leaves this copy in place.
     */
    public String getLastSavedCncToken() {
        return prefs.getString("last_saved_cnc_token", "");
    }

    public void saveCncToken(String cncToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_saved_cnc_token", cncToken);
        editor.commit();
    }

    /**
     * The whole list is one string that each call replaces entirely; splitting or appending is up
     * to callers.
     */
    public void setCompletedJobIdList(String jobIdList) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("completed_cnc_job_list", jobIdList);
        editor.commit();
    }

    public void setMessageId(String messageId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cnc_message_id", messageId);
        editor.commit();
    }
}
