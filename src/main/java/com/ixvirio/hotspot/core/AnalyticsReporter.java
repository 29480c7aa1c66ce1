/*
 * Keeps aggregate counters as long values in a private preferences file and turns them into one
 * JSON report on demand. incValue and settingPressed add one to a key, the setValue forms
 * overwrite or remove a key, and getJSON copies every stored entry. The writing methods and
 * getJSON share the object's lock, so an increment cannot interleave with another write or with
 * building the report.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Map;

/**
 * Aggregate analytics counters between two aggregate reports: counted and set values by key, kept
 * in the app's preferences so that they outlive the process, sent as one JSON object
 * (X-DS-AGGREGATE) and cleared after the report.
 */
public class AnalyticsReporter {

    private static final String PREFS = "hotspot-analytics-aggregate";
    private final SharedPreferences mPrefs;

    public AnalyticsReporter(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized void incValue(String key) {
        // The read and the write happen under the lock. apply updates the in-memory values at once
        // and writes the file in the background, so the next call already sees the new count. A
        // missing key counts from 0, giving 1.
        mPrefs.edit().putLong(key, mPrefs.getLong(key, 0L) + 1).apply();
    }

    public synchronized void setValue(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void setValue(String key, int value) {
        setValue(key, (long) value);
    }

    /**
     * A null value removes the key, so the key drops out of the JSON report instead of showing 0.
     */
    public void setValue(String key, Long value) {
        if (value == null) {
            synchronized (this) {
                mPrefs.edit().remove(key).apply();
            }
        } else {
            setValue(key, value.longValue());
        }
    }

    /** Makes each key present in the report, at 0 where nothing was counted. */
    public synchronized void setToZeroIfNotPresent(String... keys) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : keys) {
            if (!mPrefs.contains(key)) {
                editor.putLong(key, 0L);
            }
        }
        editor.apply();
    }

    /** Counts a change of a setting by the user: key_on or key_off. */
    public void settingPressed(String key, boolean enabled) {
        // Example: key "wifi" with enabled true increments "wifi_on".
        incValue(key + (enabled ? "_on" : "_off"));
    }

    public synchronized String getJSON() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> e : mPrefs.getAll().entrySet()) {
            try {
                // An entry that JSONObject.put rejects is logged and left out, and the rest of the
                // report is still built.
                json.put(e.getKey(), e.getValue());
            } catch (org.json.JSONException ex) {
                Hotspot.hotspotLog("AnalyticsReporter", "skipping " + e.getKey());
            }
        }
        return json.toString();
    }

    public synchronized void clear() {
        mPrefs.edit().clear().apply();
    }
}
