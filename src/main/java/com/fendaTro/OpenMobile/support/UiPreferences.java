/*
 * Stores UI state in a private preferences file named ui_pref: whether the user interacted with
 * the whitelist dialog, and the last known battery optimization state. init must run first,
 * because every accessor uses the static preferences it sets.
 */
package com.fendaTro.OpenMobile.support;

import android.content.Context;
import android.content.SharedPreferences;

public class UiPreferences {

    public static void init(Context context) {
        preferences = context.getSharedPreferences(UI_PREF_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences preferences;

    private static final String USER_INTERACTED_WITH_WHITELIST_DIALOG_SETTING = "whitelist_dialog_shown";

    private static final String LAST_KNOWN_BATTERY_OPTIMIZATION_STATE = "last_battery_optimization_state";

    private static final String UI_PREF_NAME = "ui_pref";

    public static synchronized void setUserInteractedWithWhitelistDialog(boolean userInteracted) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(USER_INTERACTED_WITH_WHITELIST_DIALOG_SETTING, userInteracted);
        // Writes synchronously before returning, and the class-level synchronization keeps
        // concurrent setters from overlapping.
        editor.commit();
    }

    public static synchronized void setBatteryOptimizationState(String state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_KNOWN_BATTERY_OPTIMIZATION_STATE, state);
        editor.commit();
    }

    public static synchronized String getLastBatteryOptimizationState() {
        // Returns "unknown" when no state has been saved yet.
        return preferences.getString(LAST_KNOWN_BATTERY_OPTIMIZATION_STATE, "unknown");
    }
}
