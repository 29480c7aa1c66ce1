/*
 * Posts a status-bar notification when a login ends in a final failure while its listener is
 * registered, and removes that notification when a foreground handler takes over. One shared
 * instance holds a single ConnectionStatusListener. initialize and
 * removeForegroundAuthFailureNotifier register the listener with ConnectionUtil2, and
 * setForegroundNotifierActive unregisters it and cancels the notification. On each status change
 * the listener asks ConnectionUtil2 whether login is waiting in the failed state, and only then
 * passes the old status and extra object to handleLoginFailure, which decides whether to post. The
 * id 9 links the posted notification, its pending intent's request code and the cancel call.
 */
package com.fendaTro.OpenMobile.Ui.misc;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.autoconnect.selector.ConnectionManager;
import app.autoconnect.selector.Network2;
import app.net.state.LoginState;
import app.util.Logger;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.notifications.ContentItem;
import com.fendaTro.OpenMobile.Ui.notifications.LabelMessage;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationCategory;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationKey;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationType;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.support.PendingIntentFlags;

import java.util.List;

public class AuthFailureNotifier {
    private static AuthFailureNotifier instance;

    // listener to listen for connection status changes, currently only used for login failed case,
    // this is for background case where all final auth failures will be posted as a notification
    private ConnectionStatusListener statusListener = new ConnectionStatusListener();

    /**
     * Registered with ConnectionUtil2 and called back on every connection status change. It
     * ignores the new status, network, reason and extra value, and acts only on the old status and
     * extraObj.
     */
    private class ConnectionStatusListener implements ConnectionManager.ConnectionStatusListener {
        @Override
        public void onConnectionStatusChanged(final int oldStatus, final int newStatus,
                                              final Network2 network2, final int uiReason, final int extra, Object extraObj) {

            if (ConnectionUtil2.isWaitingInLoginFailedState()) {
                // should do all the login fail processing, but should only notify if not EA or option-2
                handleLoginFailure(oldStatus, extraObj);
            }
        }

    }


    /**
     * Cancels status-bar id 9, the same id postAuthFailureNotification gives the builder. Does
     * nothing if the notification service is unavailable.
     */
    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        nm.cancel(9);
    }

    /**
     * Returns false only when a notification was posted, and true otherwise. Example: a LoginState
     * whose failover list holds 17100 and whose credentials are not auto-assigned posts and
     * returns false. The same list with auto-assigned credentials returns true without posting.
     */
    private boolean handleLoginFailure(final int oldStatus, final Object extraObj) {
        boolean isOption2 = false;
        boolean isEntAuth = false;
        if (extraObj != null && extraObj instanceof LoginState) {
            LoginState loginState = (LoginState) extraObj;
            List<Integer> errorIdList = loginState.getFailoverErrorList();
            if (errorIdList != null && errorIdList.contains(Integer.valueOf(17100))) {
                isOption2 = true;
            }

            // Read even when 17100 was found, because auto-assigned credentials override the 17100
            // and old-status checks below.
            isEntAuth = loginState.isAutoAssignedCredentials();
        }

        if (isEntAuth) {
            return true;
        }

        // Without a LoginState, only an old status of 111 leads to a notification.
        if (isOption2 || oldStatus == 111) {
            postAuthFailureNotification(App.getContext());
            Logger.info("OM.UI.LoginFailedUIAdapter", "Auth failure event handled by background notifier...");
            return false;
        }

        return true;
    }

    private void registerListener() {
        ConnectionUtil2.registerConnectionProgressListener(statusListener);
    }

    private void postAuthFailureNotification(final Context context) {
        // Reusing request code 9 with FLAG_UPDATE_CURRENT means a repost updates the existing
        // broadcast PendingIntent instead of adding another one. Tapping the notification sends
        // the updatewrongcredentials broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                9,
                new Intent("com.fendaTro.OpenMobile.ui.uiadapter.updatewrongcredentials"),
                PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );

        // The key embeds the same id 9, so each post refers to one notification.
        final NotificationBuilder builder = new NotificationBuilder(
                new NotificationKey("AuthFailure" + "-" + Integer.toString(9)), NotificationType.RichStatusBarNotification
        );
        builder.addMessage(new ContentItem(R.string.check_credentials_negative));
        builder.setTitle(new LabelMessage(R.string.entity_name));
        builder.setCancelable(true);
        builder.setStatusBarNotificationId(9);
        builder.setContentIntent(pendingIntent);
        builder.setNotificationCategory(NotificationCategory.GeneralNotification);
        NotificationsManager.getInstance().postNotification(builder, null);
    }

    private void unregisterListener() {
        ConnectionUtil2.unregisterConnectionProgressListener(statusListener);
    }

    /**
     * Created lazily on the first call, and the same object is returned afterwards.
     */
    public static AuthFailureNotifier getInstance() {
        if (instance == null) {
            instance = new AuthFailureNotifier();
        }
        return instance;
    }

    // by default we always listen for auth failures and post notification for them when app in background
    public void initialize() {
        registerListener();
    }

    public void removeForegroundAuthFailureNotifier() {
        // Puts the background listener back after the foreground handler releases it.
        registerListener();
    }

    /**
     * Stops background posting and clears any notification already shown, so the foreground
     * handler alone reports failures.
     */
    public void setForegroundNotifierActive() {
        unregisterListener();
        cancelNotification();
    }
}
