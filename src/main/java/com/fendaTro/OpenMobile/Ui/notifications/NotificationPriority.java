/*
 * Priority levels for notifications, listed from most urgent to least.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

public enum NotificationPriority
{
    UrgentWithDismissAll,
    Urgent,
    High,
    Normal,
    Low
}
