/*
 * Posts an expandable status bar notification whose buttons become notification actions, each with
 * its own icon and PendingIntent. Unlike the plain status bar notifier, it may show while the app
 * is in the foreground. It also launches the builder's own content intent and posts under the
 * builder's status bar id, which dismiss cancels. The listener is told straight after posting,
 * with a null choice, because later taps go through the PendingIntents rather than back to the
 * listener.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;

import app.foreground.AppVisibilityHelper;
import app.util.Logger;

import java.util.List;

/**
 * Displays a Rich status bar notification.
 */

class RichStatusBarNotifier extends StatusBarNotifier implements Notifier
{
    RichStatusBarNotifier(NotificationBuilder request)
    {
        super(request);
    }

    @Override
    public boolean canShow()
    {
        boolean canShow = false;
        // In the foreground it shows. In the background, the policy for the notification's
        // category decides.
        if (AppVisibilityHelper.isAppInForeground())
            canShow = true;
        else
            canShow = NotificationPolicy.canShow(request.getNotificationCategory());

        return canShow;
    }

    @Override
    public void show(DismissListener dismisslistener)
    {
        // Any failure, including a missing resource or a button that is not an ActionMessage, is
        // only logged, and in that case the listener is not called.
        try
        {
            Context context = App.getContext();
            String tickerText = "";

            NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Resolves keyed texts before reading them. The first message becomes the body text,
            // or an empty string if there are no messages.
            request.attachStoreToParts();
            List<ContentItem> displayItems = request.getMessages();
            if (displayItems.size() > 0)
            {
                tickerText = displayItems.get(0).getText();
            }


            CharSequence contentText = tickerText;
            CharSequence appTitle = request.getTitleText();
            CharSequence appTicker = request.getTitleText();

            String channelID = "Ui.SmartConnect.Notification.Channel";
            // Channels exist only from Android 8.0. Creating a channel whose ID already exists,
            // such as the one the plain notifier uses, does not add a second channel.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String channelName = context.getString(R.string.entity_name);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel (channelID, channelName, importance);

                notificationManager.createNotificationChannel (mChannel);
            }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            // BigTextStyle lets the full body expand beyond one line, and auto-cancel removes the
            // notification when it is tapped.
            builder.setContentTitle(appTitle)
                    .setTicker(appTicker)
                    .setContentText(contentText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                    .setContentIntent(request.getContentIntent()).setSmallIcon(getIconResource())
                    .setAutoCancel(true).setChannelId(channelID);

            // Every button must be an ActionMessage. Otherwise the cast fails and no notification
            // is posted.
            for (Response2 response : request.getButtons())
            {
                ActionMessage action = (ActionMessage) response;
                builder.addAction(action.getIconId(), action.getText(), action.getPendingIntent());
            }

            // Critical notifications add the default sound and high priority. On Android 8.0 and
            // later, the channel's importance governs instead.
            if (request.getNotificationCategory() == NotificationCategory.CriticalFunctionNotification)
            {
                builder.setDefaults(Notification.DEFAULT_SOUND)
                       .setPriority(Notification.PRIORITY_HIGH);
            }


            Notification notification = builder.build();

            // The id comes from the builder and has no tag, so dismiss must cancel the same id.
            notificationManager.notify(request.getStatusBarNotificationId(), notification);

            if (dismisslistener != null)
            {
                dismisslistener.onNotificationDismissed(null);
            }
        }
        catch (Resources.NotFoundException e)
        {
            Logger.error("RichStatusBarNotification", "Exception " + e.getMessage());
        }
        catch (Exception e)
        {
            Logger.error("RichStatusBarNotification", "Exception " + e.getMessage());
        }
    }

    @Override
    public void dismiss()
    {
        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(request.getStatusBarNotificationId());
    }
}
