/*
 * Callback for when a notifier finishes. The status bar and toast notifiers pass null as the
 * choice.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

public interface DismissListener
{
    public void onNotificationDismissed(Response2 choice);
}
