/*
 * Keeps a singleton wrapper around the private cnc_pref preference file. It stores a token,
 * back-off and retry values, a network pack value and the next hello poll time. Every setter
 * commits synchronously with a fresh editor. Numeric getters default to 0 and the token getter
 * defaults to an empty string.
 */
package com.sollevel.cnc.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class CncPreferences {
    private static CncPreferences instance;
    private SharedPreferences prefs;

    private CncPreferences(Context context) {
        prefs = context.getSharedPreferences("cnc_pref", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized lazy creation; the context from the first call is used, and later contexts are
     * ignored.
     */
    public static synchronized CncPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new CncPreferences(context);
        }
        return instance;
    }

    /**
     * Removes every key in cnc_pref, so all getters return their defaults afterwards. The files
     * used by JobPreferences and ServiceConfigStore are separate and stay untouched.
     */
    public void clearPref() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public long getCncExponentialRetryCount() {
        return prefs.getLong("cnc_exponential_retry_count", 0);
    }

    public String getCncToken() {
        return prefs.getString("cnc_token", "");
    }

    public long getCurrentNetworkPackValue() {
        return prefs.getLong("current_network_pack_value", 0);
    }

    public long getLastCncBackOffTime() {
        return prefs.getLong("cnc_last_backoff_time", 0);
    }

    public long getLastExponentialBackOffMin() {
        return prefs.getLong("cnc_last_exponential_backoff_min", 0);
    }

    public long getNextCncHelloPollTimeInMs() {
        return prefs.getLong("next_cnc_hello_poll", 0);
    }

    public void setCncBackOffTimeInMs(long waitTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("cnc_last_backoff_time", waitTime);
        editor.commit();
    }

    public void setCncExponentialBackoffMin(long backoffMin) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("cnc_last_exponential_backoff_min", backoffMin);
        editor.commit();
    }

    public void setCncExponentialRetryCount(int retryCount) {
        SharedPreferences.Editor editor = prefs.edit();
        // The int argument is widened and stored as a long to match the getLong read in
        // getCncExponentialRetryCount; storing it with putInt would make that read throw a
        // ClassCastException.
        editor.putLong("cnc_exponential_retry_count", retryCount);
        editor.commit();
    }

    public void setCncToken(String cncToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cnc_token", cncToken);
        editor.commit();
    }

    public void setCurrentNetworkPackValue(long packValue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("current_network_pack_value", packValue);
        editor.commit();
    }

    public void setNextCncHelloPollTimeInMs(long nextPollValueInMs) {
        SharedPreferences.Editor editor = prefs.edit();
        // make sure it's updated only with valid values
        if (nextPollValueInMs > 0) {
            editor.putLong("next_cnc_hello_poll", nextPollValueInMs);
            editor.commit();
        }
    }

    public void setNextCncHelloPollValue(long nextPollValue) {
        SharedPreferences.Editor editor = prefs.edit();
        // make sure it's updated only with valid values
        if (nextPollValue > 0) {
            editor.putLong("next_cnc_poll_value", nextPollValue);
            editor.commit();
        }
    }
}
