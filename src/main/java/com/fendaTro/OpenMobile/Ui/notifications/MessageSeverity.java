/*
 * Lists the severity levels a notification message can be tagged with.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

public enum MessageSeverity
{
    None,
    Information,
    Error,
    Warning
}
