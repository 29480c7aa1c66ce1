/*
 * Shows the builder's first message as a long toast while the app is in the foreground. After the
 * builder's timeout in seconds, it tells the listener the notification is over. show stores the
 * listener in a field, so dismiss can cancel the toast and report the end early.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import android.os.Handler;
import android.widget.Toast;

import com.fendaTro.OpenMobile.App;

import app.foreground.AppVisibilityHelper;

import java.util.List;

/**
 * Displays a Toast notification, a quick popup that disappears without user intervention
 */

class ToastNotifier implements Notifier
{

    private Toast toast = null;




    NotificationBuilder request = null;
    DismissListener listener = null;

    ToastNotifier(NotificationBuilder request)
    {
        this.request = request;
    }


    private void notifyDismissed()
    {
        if (listener != null)
            listener.onNotificationDismissed(null);
    }

    @Override
    public boolean canDiscard()
    {
        return true;
    }

    @Override
    public boolean canShow()
    {
        // Requires both the category policy and an app in the foreground.
        return (NotificationPolicy.canShow(request.getNotificationCategory()) && AppVisibilityHelper.isAppInForeground());
    }

    @Override
    public void dismiss()
    {
        // Before show's posted task has run, toast is still null and only the listener is
        // notified.
        if (toast != null)
            toast.cancel();

        notifyDismissed();
    }

    @Override
    public void show(final DismissListener dismisslistener)
    {
        listener = dismisslistener;
        // The toast is created on the main looper, so show may be called from any thread.
        Handler handler = new Handler(App.getContext().getMainLooper());

        handler.post(new Runnable()
        {
            public void run()
            {
                request.attachStoreToParts();

                List<ContentItem> displayItems = request.getMessages();
                String msgText = "";
                if (displayItems.size() > 0)
                {
                    msgText = displayItems.get(0).getText();
                }
                int timeInSeconds = request.getTimeout();

                toast = Toast.makeText(App.getContext(), msgText, Toast.LENGTH_LONG);
                toast.show();

                // The timeout is in seconds, so 5 becomes 5000 ms. It only delays the callback and
                // does not change the toast's own LENGTH_LONG display time.
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        notifyDismissed();
                    }
                }, timeInSeconds * 1000);
            }
        });
    }
}
