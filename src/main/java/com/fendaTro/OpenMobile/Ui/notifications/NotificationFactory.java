/*
 * Turns a NotificationBuilder into the Notifier that matches its display type. The dialog variants
 * are constructed empty and then given the builder through setNotificationData. The toast and
 * status bar notifiers take the builder in their constructors. Only createNotification and the two
 * status bar creators can be called from outside the class.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

class NotificationFactory
{

    private static Notifier createAgreementDialog(NotificationBuilder notification)
    {
        NotificationDialog dialog = new AgreementDialog();
        dialog.setNotificationData(notification);
        return dialog;
    }

    private static Notifier createAgreementDialogSimple(NotificationBuilder notification)
    {
        NotificationDialog dialog = new AgreementDialogSimple();
        dialog.setNotificationData(notification);
        return dialog;
    }

    private static Notifier createDialog(NotificationBuilder notification)
    {
        NotificationDialog dialog = new NotificationDialog();
        dialog.setNotificationData(notification);
        return dialog;
    }

    /**
     * Package-visible, so callers can build a rich status bar notifier directly instead of going
     * through the display type.
     */
    static Notifier createRichStatusBarNotifier(NotificationBuilder notification)
    {
        return new RichStatusBarNotifier(notification);
    }

    private static Notifier createDonotAskAgainDialog(NotificationBuilder notification)
    {
        NotificationDialog dialog = new DonotAskAgainDialog();
        dialog.setNotificationData(notification);
        return dialog;
    }

    static Notifier createStatusBarNotifier(NotificationBuilder notification)
    {
        return new StatusBarNotifier(notification);
    }

    private static Notifier createToastNotifier(NotificationBuilder notification)
    {
        return new ToastNotifier(notification);
    }

    /**
     * Each of the seven NotificationType values maps to its own notifier. A value outside these
     * cases falls to default and yields null, so callers must handle a null result.
     */
    public static Notifier createNotification(NotificationBuilder notification)
    {
        Notifier notifier = null;
        switch (notification.getDisplayType())
        {
            case Toast:
                notifier = createToastNotifier(notification);
                break;

            case Dialog:
                notifier = createDialog(notification);
                break;

            case DialogWithDonotAskAgain:
                notifier = createDonotAskAgainDialog(notification);
                break;

            case AgreementDialog:
                notifier = createAgreementDialog(notification);
                break;

            case StatusBarNotification:
                notifier = createStatusBarNotifier(notification);
                break;

            case RichStatusBarNotification:
                notifier = createRichStatusBarNotifier(notification);
                break;

            case AgreementDialogSimple:
                notifier = createAgreementDialogSimple(notification);
                break;

            default:
                break;

        }
        return notifier;

    }


}
