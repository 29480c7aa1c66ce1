/*
 * Answers whether a notification category may be shown, reading the matching NotificationSettings
 * flag through canShow each time it is asked.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.support.NotificationSettings;

public class NotificationPolicy {

    /**
     * CriticalFunctionNotification is always allowed whatever the settings say. Any category
     * without its own case falls back to the all-notifications flag.
     */
    private static boolean isEnabledFor(NotificationCategory category) {
        boolean isEnabled = false;

        switch (category) {

            case ActionRequiredNotification:
                isEnabled = NotificationSettings.getInstance(App.getContext()).isActionRequiredNotificationsEnabled();
                break;
            case CriticalFunctionNotification:
                isEnabled = true; // exception category
                break;
            case GeneralNotification:
                isEnabled = NotificationSettings.getInstance(App.getContext()).isGeneralNotificationsEnabled();
                break;
            case SpecialInflightNotification:
                isEnabled = NotificationSettings.getInstance(App.getContext()).isSpecialInflightNotificationsNotificationsEnabled();
                break;
            case SupportedNetworkConnectionNotification:
                isEnabled = NotificationSettings.getInstance(App.getContext()).isSupportedNetworkConnectionNotificationsEnabled();
                break;
            default:
                isEnabled = NotificationSettings.getInstance(App.getContext()).isAllNotificationsEnabled();
                break;

        }
        return isEnabled;
    }

    /**
     * Settings are queried on every call rather than cached here, so a changed preference applies
     * to the next check.
     */
    public static boolean canShow(NotificationCategory notificationCategory) {
        return isEnabledFor(notificationCategory);
    }
}
