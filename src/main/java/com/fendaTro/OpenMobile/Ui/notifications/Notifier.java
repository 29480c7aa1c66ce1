/*
 * Common contract for toasts, dialogs and status bar notifications: check whether to show, show,
 * and dismiss.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

interface Notifier
{
    boolean canDiscard();

    boolean canShow();

    void dismiss();

    void show(DismissListener dismisslistener);
}
