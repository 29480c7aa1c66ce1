package com.fendaTro.OpenMobile.Ui.notifications;

/**
 * Lists the different categories of notifications
 */


public enum NotificationCategory
{
    /**
     * Categories that NotificationPolicy checks before showing.
     */
    GeneralNotification,

    CriticalFunctionNotification,

    ActionRequiredNotification,

    SpecialInflightNotification,

    SupportedNetworkConnectionNotification
}
