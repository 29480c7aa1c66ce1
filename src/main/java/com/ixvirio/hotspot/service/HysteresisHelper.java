/*
 * Stores two independent preference values: the minutes set by broadcast and the user's fast flag.
 * Readers check the flag first. With 5 minutes set, getHysteresis gives 0 while fast is on, 5
 * after it is turned off, and the default once a broadcast clears the minutes.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * The Wi-Fi hysteresis (minutes a scan entry must age before the network is switched) that an
 * outside HYSTERESIS_UPDATE broadcast sets, or that the user's "fast" setting overrides to 0.
 * Kept in the service's preferences.
 */
public class HysteresisHelper {

    private static final String TAG = "HysteresisHelper";
    /** Extra of the HYSTERESIS_UPDATE broadcast: the hysteresis in minutes; absent clears it. */
    public static final String EXTRA_HYSTERESIS = "com.ixvirio.hotspot.extra.HYSTERESIS";
    private static final String PREF_HYSTERESIS = "wifi-hysteresis-minutes";
    private static final String PREF_OVERRIDE_FAST = "wifi-hysteresis-override-fast";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(HotspotService.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
    }

    /** Takes the hysteresis of a HYSTERESIS_UPDATE broadcast. */
    public static void handleHysteresisState(Intent intent) {
        // Uses the service's static context, so broadcasts that arrive before it is set are
        // ignored.
        Context context = HotspotService.mContext;
        if (context == null || intent == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        if (intent.hasExtra(EXTRA_HYSTERESIS)) {
            // An extra of another type gives the default of 0.
            int minutes = intent.getIntExtra(EXTRA_HYSTERESIS, 0);
            Hotspot.hotspotLog(TAG, "hysteresis set to " + minutes + " min");
            editor.putInt(PREF_HYSTERESIS, minutes);
        } else {
            Hotspot.hotspotLog(TAG, "hysteresis cleared");
            editor.remove(PREF_HYSTERESIS);
        }
        // apply writes to disk asynchronously, but the in-memory preferences show the change at
        // once.
        editor.apply();
    }

    /** Whether a hysteresis is set; with includeOverride, the user's fast switching counts too. */
    public static boolean hasHysteresis(Context context, boolean includeOverride) {
        SharedPreferences p = prefs(context);
        if (includeOverride && p.getBoolean(PREF_OVERRIDE_FAST, false)) {
            return true;
        }
        // Only presence counts, so a broadcast value of 0 still reports a hysteresis.
        return p.contains(PREF_HYSTERESIS);
    }

    /** The hysteresis in minutes: 0 when the user chose fast switching, else the set one or the default. */
    public static int getHysteresis(Context context, int defaultValue) {
        SharedPreferences p = prefs(context);
        if (p.getBoolean(PREF_OVERRIDE_FAST, false)) {
            return 0;
        }
        return p.getInt(PREF_HYSTERESIS, defaultValue);
    }

    /** The user's setting: fast switching ignores the set hysteresis. */
    public static void overrideHysteresis(Context context, boolean fast) {
        prefs(context).edit().putBoolean(PREF_OVERRIDE_FAST, fast).apply();
    }
}
