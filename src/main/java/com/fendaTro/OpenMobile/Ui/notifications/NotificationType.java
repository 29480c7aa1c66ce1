/*
 * Display styles a notification can take. NotificationFactory builds a different notifier for each
 * value.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

public enum NotificationType
{
    Toast,
    Dialog,
    DialogWithDonotAskAgain,
    AgreementDialog,
    StatusBarNotification,
    RichStatusBarNotification,
    AgreementDialogSimple
}
