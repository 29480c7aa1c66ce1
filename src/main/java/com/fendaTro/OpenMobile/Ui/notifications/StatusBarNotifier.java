/*
 * Posts a plain status bar notification for background use. canShow refuses while the app is in
 * the foreground and otherwise defers to the category policy. show builds the text from the
 * builder's title and first message, always opens NetworksActivity on tap, and posts under a fixed
 * tag and id. Because of that fixed pair, each new notification replaces the previous one, and
 * dismiss cancels that same pair. The listener is notified immediately after posting.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.fendaTro.OpenMobile.support.PendingIntentFlags;

import app.foreground.AppVisibilityHelper;

import java.util.List;

/**
 * Displays a status bar notification, visible when the user has pulled down the status bar.
 */

class StatusBarNotifier implements Notifier
{
    /**
     * Shared with RichStatusBarNotifier, which reads the same builder.
     */
    protected NotificationBuilder request;

    public StatusBarNotifier(NotificationBuilder request)
    {
        this.request = request;
    }

    /**
     * Small icon used by both this notifier and the rich one.
     */
    int getIconResource()
    {
        return R.drawable.notification_icon;
    }

    @Override
    public boolean canDiscard()
    {
        return true;
    }

    @Override
    public boolean canShow()
    {
        boolean canShow = false;
        // No status bar notification is posted from here while the app is in the foreground.
        if (AppVisibilityHelper.isAppInForeground())
            canShow = false;
        else
            canShow = NotificationPolicy.canShow(request.getNotificationCategory());
        return canShow;
    }

    @Override
    public void dismiss()
    {
        // get a handle to the system service
        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id must match the pair used in show, or nothing is cancelled.
        notificationManager.cancel("OMNotificationsManager", 1);
    }

    @Override
    public void show(DismissListener dismisslistener)
    {
        Context context = App.getContext();

        Intent notifyIntent = new Intent(context, NetworksActivity.class);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for this
        // intent. The flags pass through PendingIntentFlags before use.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_CANCEL_CURRENT));

        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        String channelID = "Ui.SmartConnect.Notification.Channel";

        // Notification channels exist only from Android 8.0. This is the same channel ID the rich
        // notifier uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelName =  context.getString(R.string.entity_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelID, channelName, importance);

            notificationManager.createNotificationChannel(mChannel);
        }

        String tickerText = "";

        // Keyed texts must be resolved before getText is called. With no messages, the body is
        // empty.
        request.attachStoreToParts();
        List<ContentItem> displayItems = request.getMessages();
        if (displayItems.size() > 0)
        {
            tickerText = displayItems.get(0).getText();
        }


        CharSequence contentText = tickerText;
        CharSequence appTitle = request.getTitleText();
        CharSequence appTicker = request.getTitleText();


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(appTitle)
                .setTicker(appTicker)
                .setContentText(contentText)
                .setContentIntent(contentIntent).setSmallIcon(getIconResource()).setAutoCancel(true)
                .setChannelId(channelID);

        // Critical notifications add sound and high priority. On Android 8.0 and later, the
        // channel's high importance governs instead.
        if (request.getNotificationCategory() == NotificationCategory.CriticalFunctionNotification)
        {
            builder.setDefaults(Notification.DEFAULT_SOUND)
                   .setPriority(Notification.PRIORITY_HIGH);
        }


        Notification notification = builder.build();

        // A fixed tag and id means a new notification replaces the one already shown.
        notificationManager.notify("OMNotificationsManager" ,1, notification);

        // Called with null straight after posting, because the notification's lifetime is not
        // tracked.
        if (dismisslistener != null)
            dismisslistener.onNotificationDismissed(null);

    }
}
