/*
 * Starts the captcha screen for a network, either by opening CaptchaActivity directly or by
 * posting a notification that opens it when tapped. Both paths use buildIntent, which attaches the
 * network name and a CaptchaCallbackListener so the result is broadcast as an event. Notification
 * id 201 is shared by postNotification and dismissNotification, so a later post replaces the
 * earlier one and dismiss removes it.
 */
package com.renberen.captcha;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.core.ResourceIds;
import app.util.Logger;

import com.sollevel.conn.sdk.NotificationFactory;

public class CaptchaLauncher {
    private void launchActivity(Context context, Intent intent) {
        // setFlags replaces the NEW_TASK and CLEAR_TOP flags from buildIntent, so a direct launch
        // carries NEW_TASK only, which startActivity needs when the context is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void postNotification(Context context, String networkName) {
        Logger.info("CaptchaLauncher", "post captcha notification for ", networkName);
        NotificationFactory notificationFactory = NotificationFactory.getInstance();

        Intent intent = buildIntent(context, networkName);
        PendingIntent pendingIntent;

        // From API level 31 a PendingIntent must state its mutability; FLAG_UPDATE_CURRENT with
        // request code 0 makes a newer post refresh the extras of the existing pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent =
                    PendingIntent.getActivity(
                            context, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent =
                    PendingIntent.getActivity(
                            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String title = context.getString(ResourceIds.captcha);
        // The description resource takes the network name as its format argument, as in
        // CaptchaActivity.
        String description = context.getResources()
                .getString(ResourceIds.captcha_description, networkName);

        Notification notification = notificationFactory.getCaptchaNotification(
                context, title, description, pendingIntent, true);

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(201, notification);
    }

    public static void dismissNotification(Context context) {
        Logger.info("CaptchaLauncher", "closing captcha");

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            manager.cancel(201);
        }
    }

    Intent buildIntent(Context context, String networkName) {
        Intent intent = new Intent(context, CaptchaActivity.class);
        intent.putExtra(CaptchaActivity.EXTRA_NETWORK_NAME, networkName);
        intent.putExtra(CaptchaActivity.EXTRA_CALLBACK, new CaptchaCallbackListener());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Launch userCaptcha
     *
     * @param context the context
     * @param networkName the wifi network name
     * @param hasForegroundInfo whether we know the App is in the foreground
     * @param isForeground whether the App is in the foreground
     * @param isUserInitiatedConnection whether the connection is initiated by user
     */
    public void launchCaptcha(Context context, String networkName, boolean hasForegroundInfo,
                              boolean isForeground, boolean isUserInitiatedConnection) {
        Logger.info("CaptchaLauncher", String.format(
                "hasForegroundInfo = %s, isForeground = %s, isUserInitiatedConnection = %s",
                hasForegroundInfo, isForeground, isUserInitiatedConnection));

        Intent intent = buildIntent(context, networkName);

        // With foreground info, open directly when the app is in front or the user started the
        // connection, else notify; without it, notify on API 29 and above, where starting
        // activities from the background is restricted, and open directly below that.
        if (hasForegroundInfo) {
            if (isForeground || isUserInitiatedConnection) {
                launchActivity(context, intent);
            } else {
                postNotification(context, networkName);
            }
        } else {
            // Without foreground info, post a notification on API level 29 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                postNotification(context, networkName);
            } else {
                launchActivity(context, intent);
            }
        }
    }
}
