/*
 * Builds the notification settings screen in code and keeps it in step with NotificationSettings.
 * Each onResume builds a new preference screen, which reassigns every switch field, and then
 * copies the stored master flag onto it. Changes the user makes arrive in onPreferenceChange,
 * which stores them. While the master switch is on, the sub switches are greyed out and their
 * stored values forced to true; while it is off, they are enabled and show their own stored
 * values. The supported network switch exists only when the show_managed_networks_notification
 * resource is true, so its field may be null and each use checks for that.
 */
package com.fendaTro.OpenMobile.Ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.profile.UserPref;
import app.events2.EventCenter;
import app.util.Logger;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.ScanNotificationProcessor;
import com.fendaTro.OpenMobile.support.NotificationSettings;
import com.sollevel.events.OMPreferenceCheckedEvent;

public class NotificationPreferenceActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * These keys are handed to createNotificationSwitchPreference when each switch is made;
     * OTHER_PREFS_KEY backs the special and inflight switch.
     */
    private static String SHOW_ALL_KEY = "show_all";
    private static String GENERAL_PREFS_KEY = "general_prefs";
    private static String ACTION_REQUIRED_PREFS_KEY = "action_required_prefs";
    private static String OTHER_PREFS_KEY = "other";
    private static String SUPPORTED_NETWORK_PREFS_KEY = "supported_network_connection_prefs";

    private Preference allNotificationsPref;
    private Preference generalPref;
    private Preference actionRequiredPref;
    private Preference specialPref;
    /**
     * This stays null unless the managed-networks resource is true.
     */
    private Preference supportedNetworkPref;

    /**
     * A read-only row that shows the critical alerts text. It has no key and no change listener,
     * so it stores nothing.
     */
    private class CriticalAlertsPreference extends Preference {
        private String summary;

        CriticalAlertsPreference(Context context, String summary) {
            super(context);
            this.summary = summary;
        }

        /**
             * Create the view to be shown in the preference item
             */
        @Override
        public View getView(View convertView, ViewGroup parent) {
            // The row is built only when no view is passed in; a view passed back for reuse is
            // returned as it is.
            if (convertView == null) {
                convertView = new LinearLayout(this.getContext());
                ((LinearLayout) convertView).setOrientation(LinearLayout.HORIZONTAL);
                TextView summaryText = new TextView(this.getContext());
                summaryText.setGravity(Gravity.CENTER);
                // Text wraps to at most 10 lines, and the weight of 1 with MATCH_PARENT lets it
                // fill the row's width.
                summaryText.setMaxLines(10);
                summaryText.setText(summary);
                summaryText.setTextColor(getResources().getColor(R.color.help_text_color));
                ((LinearLayout) convertView).addView(summaryText,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            }
            return convertView;
        }
    }

    private PreferenceScreen buildScreen() {
        // The order of additions sets the on-screen order: all, general, action required,
        // supported network when present, special, and then the critical alerts text.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // Show All notifications
        String title = getString(R.string.notifications_all_title);
        // The master switch gets an empty summary.
        allNotificationsPref = createNotificationSwitchPreference(SHOW_ALL_KEY, title, "");
        allNotificationsPref.setOnPreferenceChangeListener(this);
        root.addPreference(allNotificationsPref);

        // General notification
        title = getString(R.string.general_notifications);
        String summary = getString(R.string.general_notifications_summary);
        generalPref = createNotificationSwitchPreference(GENERAL_PREFS_KEY, title, summary);
        generalPref.setOnPreferenceChangeListener(this);
        root.addPreference(generalPref);

        // Action required notifications
        title = getString(R.string.action_required_notifications);
        summary = getString(R.string.action_required_notifications_summary);
        actionRequiredPref = createNotificationSwitchPreference(ACTION_REQUIRED_PREFS_KEY, title, summary);
        actionRequiredPref.setOnPreferenceChangeListener(this);
        root.addPreference(actionRequiredPref);

        if (getResources().getBoolean(R.bool.show_managed_networks_notification)) {
            // Supported Network Connection Notifications
            title = getString(R.string.supported_network_available);
            summary = getString(R.string.supported_network_available_summary);
            supportedNetworkPref = createNotificationSwitchPreference(SUPPORTED_NETWORK_PREFS_KEY, title, summary);
            supportedNetworkPref.setOnPreferenceChangeListener(this);
            root.addPreference(supportedNetworkPref);
        }

        // Special & Inflight Notifications
        title = getString(R.string.special_notification);
        summary = getString(R.string.special_notification_summary);
        specialPref = createNotificationSwitchPreference(OTHER_PREFS_KEY, title, summary);
        specialPref.setOnPreferenceChangeListener(this);
        root.addPreference(specialPref);

        // Special Critical text
        CriticalAlertsPreference criticalAlerts = new CriticalAlertsPreference(getApplicationContext(),
                getString(R.string.critical_alerts_summary));
        root.addPreference(criticalAlerts);

        return root;
    }

    /**
     * The supported network switch is not created on every build, hence the null check.
     */
    private void setSubPreferencesEnabled(boolean enableState) {
        generalPref.setEnabled(enableState);
        actionRequiredPref.setEnabled(enableState);
        specialPref.setEnabled(enableState);
        if (supportedNetworkPref != null) {
            supportedNetworkPref.setEnabled(enableState);
        }
    }

    /**
     * With allState true, this disables the sub switches and writes true for all four sub
     * settings. Switching the master on therefore overwrites earlier individual choices, and
     * turning it off again later shows all of them checked. With false, it enables the sub
     * switches and shows each stored value.
     */
    @SuppressLint("NewApi")
    private void applyNotificationState(boolean allState) {
        boolean generalNotification;
        boolean actionRequired;
        boolean specialNotification;
        boolean supportedNetworkNotification;

        NotificationSettings notificationSettings = NotificationSettings.getInstance(getApplicationContext());
        boolean isAllEnabled = allState;
        if (isAllEnabled) {
            setSubPreferencesEnabled(false);
            notificationSettings.setGeneralNotificationsEnableState(true);
            notificationSettings.setActionRequiredNotificationsEnableState(true);
            notificationSettings.setSpecialInflightNotificationsEnableState(true);
            notificationSettings.setSupportedNetworkConnectionNotificationsEnableState(true);

            generalNotification = true;
            actionRequired = true;
            specialNotification = true;
            supportedNetworkNotification = true;
        } else {
            generalNotification = notificationSettings.isGeneralNotificationsEnabled();
            actionRequired = notificationSettings.isActionRequiredNotificationsEnabled();
            specialNotification = notificationSettings.isSpecialInflightNotificationsNotificationsEnabled();
            supportedNetworkNotification = notificationSettings.isSupportedNetworkConnectionNotificationsEnabled();

            setSubPreferencesEnabled(true);
        }
        ((SwitchPreference) generalPref).setChecked(generalNotification);
        ((SwitchPreference) actionRequiredPref).setChecked(actionRequired);
        ((SwitchPreference) specialPref).setChecked(specialNotification);
        if (supportedNetworkPref != null) {
            ((SwitchPreference) supportedNetworkPref).setChecked(supportedNetworkNotification);
        }
    }

    @SuppressLint("NewApi")
    private void refreshAllState() {
        // setChecked here and in applyNotificationState only changes the display. Change listeners
        // run for user changes, not for these calls, so onPreferenceChange is not triggered.
        boolean isAllEnabled = NotificationSettings.getInstance(getApplicationContext()).isAllNotificationsEnabled();
        ((SwitchPreference) allNotificationsPref).setChecked(isAllEnabled);
        applyNotificationState(isAllEnabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built in onResume, not here, so it reflects settings changed while the
        // activity was in the background.
        setTitle(R.string.settings_network_notifications);
    }

    /*
     * All Preference calls come through one method
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference != null) {
            // Switch preferences deliver their new checked state as a Boolean.
            Boolean prefChecked = (Boolean) newValue;
            NotificationSettings notificationSettings = NotificationSettings.getInstance(App.getContext());
            UserPref userPref = UserPref.getInstance(App.getContext());

            if (allNotificationsPref.equals(preference)) {
                notificationSettings.setAllNotificationsEnableState(prefChecked);
                if (!prefChecked) { // Cancel pending alarm.
                    ScanNotificationProcessor.getInstance().cancelWakeupAlert();
                    // Remove scan notifications if its shown in notification bar.
                    ScanNotificationProcessor.getInstance().removeNotification(getApplicationContext());
                    // The snooze flag is cleared too, so it does not carry over into a later
                    // re-enable.
                    userPref.setScanNotificationSnoozeState(false);
                }
                Logger.i("OM.NotificationPreferenceActivity", new Object[]{ "show all:", prefChecked });
                // The new master value is applied to the sub switches right away, since no rebuild
                // happens until the next onResume.
                applyNotificationState(prefChecked);

                // post event to bus
                OMPreferenceCheckedEvent newEvent = new OMPreferenceCheckedEvent(
                        OMPreferenceCheckedEvent.PreferenceType.NOTIFICATIONS, prefChecked);
                // Only the master switch broadcasts an event; the sub switches are just stored.
                EventCenter.getInstance().broadcast(newEvent);

            } else if (generalPref.equals(preference)) {
                notificationSettings.setGeneralNotificationsEnableState(prefChecked);
                Logger.i("OM.NotificationPreferenceActivity",
                        new Object[]{ "show general notification:", prefChecked });
            } else if (actionRequiredPref.equals(preference)) {
                notificationSettings.setActionRequiredNotificationsEnableState(prefChecked);
                Logger.i("OM.NotificationPreferenceActivity",
                        new Object[]{ "show action required notification:", prefChecked });
            }

            else if (specialPref.equals(preference)) {
                notificationSettings.setSpecialInflightNotificationsEnableState(prefChecked);
                Logger.i("OM.NotificationPreferenceActivity",
                        new Object[]{ "show special notification:", prefChecked });
            } else if (supportedNetworkPref != null && supportedNetworkPref.equals(preference)) {
                notificationSettings.setSupportedNetworkConnectionNotificationsEnableState(prefChecked);
                Logger.i("OM.NotificationPreferenceActivity", new Object[]{
                    "show supported network notification:",
                    prefChecked
                });
            }
        }
        // Returning true accepts every change, which lets the switch update its checked state.
        return true;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh screen is built on every resume, so all switch fields point at new objects
        // before refreshAllState reads them.
        setPreferenceScreen(buildScreen());
        refreshAllState();
    }
}
