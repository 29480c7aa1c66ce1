/*
 * Reads and writes per-category notification enable flags in the app's default shared preferences
 * through a lazily created singleton. getInstance must be called with a non-null context before
 * any flag access. It stores the context in a static field on every call, but creates the
 * instance, which opens the preferences, only the first time. Every flag defaults to true when
 * never saved, and each setter writes with commit.
 */
package com.fendaTro.OpenMobile.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fendaTro.OpenMobile.R;

public class NotificationSettings {
    public static NotificationSettings getInstance(Context context) {
        // This field is overwritten on every call, even with null.
        // isSupportedNetworkConnectionNotificationsEnabled later reads it to get resources.
        NotificationSettings.context = context;

        if(context != null) {
            if(instance == null) instance = new NotificationSettings();
        }

        // Returns null if called with a null context before any instance exists.
        return instance;
    }

    public boolean isActionRequiredNotificationsEnabled() {
        return preferences.getBoolean("action_required_notification_enable_state", true);
    }

    public boolean isAllNotificationsEnabled() {
        return preferences.getBoolean("all_notify_enable_state", true);
    }

    public boolean isGeneralNotificationsEnabled() {
        return preferences.getBoolean("general_notification_enable_state", true);
    }

    public boolean isImportantNotificationsEnabled() {
        return preferences.getBoolean("important_notify_enable_state", true);
    }

    public boolean isSpecialInflightNotificationsNotificationsEnabled() {
        return preferences.getBoolean("special_inflight_notification_enable_state", true);
    }

    public boolean isSupportedNetworkConnectionNotificationsEnabled() {
        // A false resource flag forces false, whatever the stored preference says.
        if(context.getResources().getBoolean(R.bool.show_managed_networks_notification)) {
            return preferences.getBoolean("supported_network_connection_notification_enable_state", true);
        }
        else return false;
    }

    public void setActionRequiredNotificationsEnableState(boolean state) {
        SharedPreferences.Editor editor = editor();
        editor.putBoolean("action_required_notification_enable_state", state);
        // commit writes the change to storage before returning.
        editor.commit();    
    }

    public void setAllNotificationsEnableState(boolean state) {
        SharedPreferences.Editor editor = editor();
        editor.putBoolean("all_notify_enable_state", state);
        editor.commit();
    }

    public void setGeneralNotificationsEnableState(boolean state) {
        SharedPreferences.Editor editor = editor();
        editor.putBoolean("general_notification_enable_state", state);
        editor.commit();
    }

    public void setSpecialInflightNotificationsEnableState(boolean state) {
        SharedPreferences.Editor editor = editor();
        editor.putBoolean("special_inflight_notification_enable_state", state);
        editor.commit();
    }

    public void setSupportedNetworkConnectionNotificationsEnableState(boolean state) {
        SharedPreferences.Editor editor = editor();
        editor.putBoolean("supported_network_connection_notification_enable_state", state);
        editor.commit();
    }

    private static NotificationSettings instance;

    private static Context context;
    private static SharedPreferences preferences;

    private NotificationSettings() {
        // Uses the static context that getInstance sets just before construction.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private SharedPreferences.Editor editor() {
        return preferences.edit();
    }
}
