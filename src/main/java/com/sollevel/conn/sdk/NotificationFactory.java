package com.sollevel.conn.sdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import app.core.DrawableIds;
import app.core.ResourceIds;
import app.util.DeviceIdentifier;
import app.util.Logger;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * This class is a factory class for creating notifications.
 * <p>
 * <code>NotificationFactory</code> is a singleton that provides methods to
 * create the notifications used by the SDK.
 */
public class NotificationFactory {
    private static NotificationFactory instance = new NotificationFactory();
    private NotificationChannel defaultChannel = null;
    private NotificationChannel elevatedChannel = null;

    /**
     * Singleton; the only instance is created eagerly in the static field.
     */
    private NotificationFactory() {
    }

    /**
     * Checks whether the Android SDK version supports the notification
     * <code>Builder</code> helper class.
     *
     * @return <code>true</code> if <code>Builder</code> is supported;
     * <code>false</code> otherwise
     */
    private boolean hasNotificationBuilder() {
        boolean result = false;

        // The notification builder was introduced with Android 3.0
        // (Honeycomb).  Check the version of Android that is running
        // to determine if the Builder pattern can be used.
        try {
            // Class.forName never returns null, so the second test only matters through
            // ClassNotFoundException, which leaves the result false.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    && (Class.forName("android.app.Notification$Builder")
                    != null)) {
                result = true;
            }
        } catch (ClassNotFoundException cnfe) {
        }

        return result;
    }

    @SuppressWarnings("deprecation")
    private Notification buildLegacyNotification(
            Context context,
            int icon,
            long when,
            String title,
            String text,
            PendingIntent pendingIntent,
            boolean autoCancel,
            boolean ongoing) {
        // The ticker starts empty. The caller sets tickerText afterward when one is given.
        Notification notification = new Notification(icon, "",
                System.currentTimeMillis());

        try {
            // Set the 'when' property on the notification.
            notification.when = when;

            // Populate the title, message, and intent on this
            // notification using the reflection API.
            Method setLatestEventInfo = notification.getClass().getMethod("setLatestEventInfo",
                    new Class[]{
                            Context.class,
                            CharSequence.class,
                            CharSequence.class,
                            PendingIntent.class});
            // setLatestEventInfo is looked up by reflection so the class still links on SDKs that
            // removed it. Any failure is swallowed and a notification without title or text is
            // returned.
            setLatestEventInfo.invoke(notification, context, title, text, pendingIntent);

            if (autoCancel) {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            }

            if (ongoing) {
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                // Ongoing also sets NO_CLEAR so the user cannot swipe the notification away.
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }
        } catch (Exception e) {
        }

        return notification;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Notification buildNotificationWithBuilder(Context context,
                                                      Bitmap largeIcon,
                                                      String title,
                                                      String text,
                                                      PendingIntent pendingIntent,
                                                      int icon, long when,
                                                      boolean ongoing,
                                                      boolean autoCancel,
                                                      String sound, boolean canShowOnFullScreen) {
        // Creates the notification using the notification 'Builder'
        // helper class.
        Notification notification = null;
        Notification.Builder builder = null;
        // From API 26 every notification needs a channel. Channels are cached on this singleton
        // and are created only if the system does not already have one with that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Uri soundUri = null;
                String channelId = "SmartConnect.Notification.defaultChannel";

                // Fall back to non-sound path in case of parse errors
                if (sound != null && !sound.isEmpty()) {
                    try {
                        soundUri = Uri.parse(sound);
                    } catch (Exception e) {
                        Logger.error("NotificationManager",
                                "buildNotificationWithBuilder - error with sound handling", e);
                    }
                }

                // Create a notification channel
                if (soundUri == null) {
                    Logger.debug("NotificationManager",
                            "buildNotificationWithBuilder - normal channel");

                    // Once the system creates a channel, its importance and sound can no longer be
                    // changed from the app. Changing these settings only affects fresh installs or
                    // a new channel id.
                    if (defaultChannel == null) {
                        defaultChannel =
                                notificationManager.getNotificationChannel(
                                        "SmartConnect.Notification.defaultChannel");
                        if (defaultChannel == null) {
                            defaultChannel =
                                    new NotificationChannel(
                                            "SmartConnect.Notification.defaultChannel",
                                            "Network Suggestion",
                                            NotificationManager.IMPORTANCE_LOW);
                            notificationManager.createNotificationChannel(defaultChannel);
                        }
                    }
                } else {
                    Logger.debug("NotificationManager",
                            "buildNotificationWithBuilder - elevated channel");

                    if (elevatedChannel == null) {
                        elevatedChannel =
                                notificationManager.getNotificationChannel(
                                        "elevatedChannel");
                        if (elevatedChannel == null) {

                            // Above API 28 the channel uses high importance,
                            // otherwise default importance.
                            int importance = NotificationManager.IMPORTANCE_DEFAULT;
                            int currentApiVersion = DeviceIdentifier.getAndroidSdkVersion();
                            // The SDK version comes from DeviceIdentifier rather than Build, so
                            // the level depends on what that helper reports.
                            if (currentApiVersion > Build.VERSION_CODES.P) {
                                importance = NotificationManager.IMPORTANCE_HIGH;
                            }
                            elevatedChannel =
                                    new NotificationChannel("elevatedChannel",
                                            "Login Notification",
                                            importance);
                            AudioAttributes.Builder attBuilder = new AudioAttributes.Builder();
                            attBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                            attBuilder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
                            // The sound passed on the first call is fixed on the channel. Later
                            // calls with a different sound still use the cached channel and its
                            // first sound.
                            elevatedChannel.setSound(soundUri, attBuilder.build());
                            notificationManager.createNotificationChannel(elevatedChannel);
                        }
                    }

                    channelId = "elevatedChannel";
                }

                builder = new Notification.Builder(context, channelId);

            } else {
                // Only reached when NotificationManager is null; on API 26+ a builder without a
                // channel may not be shown.
                builder = new Notification.Builder(context);
            }
        } else {
            builder = new Notification.Builder(context);
        }

        // Set the content in the Builder.
        builder.setContentTitle(title);
        builder.setContentText(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setStyle(new Notification.BigTextStyle().bigText(text));
        }

        // Set the intent.
        if (canShowOnFullScreen) {
            // The full-screen intent is set together with the content intent, so a tap in the
            // shade or on a heads-up also fires pendingIntent.
            builder.setContentIntent(pendingIntent);
            builder.setFullScreenIntent(pendingIntent, true);
        } else {
            builder.setContentIntent(pendingIntent);
        }

        // Set the icon.
        builder.setSmallIcon(icon);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // Use high priority above API 16.
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        // Set the time on the builder.
        builder.setWhen(when);

        // Set the large icon.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        if (ongoing) {
            builder.setOngoing(ongoing);
        }

        if (autoCancel) {
            builder.setAutoCancel(autoCancel);
        }

        // Starting in API level 20 (Android 4.4, W), the
        // setGroup(String) method is available.  The current time
        // is used as the group key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // A new group key each time, in hex milliseconds (1700000000000 gives "18bcfe56800"),
            // keeps every notification from being bundled with others.
            String group = String.format(Locale.US, "%x",
                    System.currentTimeMillis());
            builder.setGroup(group);
        }

        // The build() method was introduced in API level 16 (Android
        // JellyBean).  If the target is lower, then the getNotification()
        // method needs to be called to get the notification.  Otherwise,
        // the build() method is used to get the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // getNotification is the deprecated name for build() used before API 16.
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        return notification;
    }

    /**
     * Returns the single <code>NotificationFactory</code> instance.
     *
     * @return the <code>NotificationFactory</code> object
     */
    public static NotificationFactory getInstance() {
        return instance;
    }

    /**
     * Returns a <code>Notification</code> object populated with all of the
     * properties set.
     *
     * @param context           the Android <code>Context</code> that is used to
     *                          create the Android <code>Notification</code> object
     * @param title             the title of the notification
     * @param icon              the icon used on the notification
     * @param text              the text used on the notification
     * @param info              additional info text; not used
     * @param when              the time for the notification
     * @param pendingIntent     the pending Android <code>Intent</code> to fire
     *                          when the notification is clicked by the
     *                          user
     * @param deleteIntent      the pending Android <code>Intent</code> to fire
     *                          when the notification is deleted
     * @param ongoing           indicates if the notification is an ongoing
     *                          notification or not
     * @param autoCancel        indicates if the notification should be
     *                          cancelled (deleted) if the user taps the
     *                          notification
     * @param tickerText        the ticker text to display when the notification
     *                          is first posted
     * @param sound             sound to be played for notification
     * @param largeIconType     the large icon type to be displayed
     * @param largeIconPath     the path to large icon image
     * @param canShowOnFullScreen indicates if notification can show the app on full screen while in use
     * @return the <code>Notification</code> object
     */
    Notification getNotification(Context context,
                                 String title,
                                 int icon,
                                 String text,
                                 String info,
                                 long when,
                                 PendingIntent pendingIntent,
                                 PendingIntent deleteIntent,
                                 boolean ongoing,
                                 boolean autoCancel,
                                 String tickerText,
                                 String sound,
                                 Integer largeIconType,
                                 String largeIconPath, boolean canShowOnFullScreen) {
        Notification notification = null;

        // If the Notification Builder is available (Android 3.0+) then use
        // it.  Otherwise, use the legacy method of creating the notification.
        Bitmap largeIcon = null;
        // A null or -1 type means no large icon. Type 2 with a path loads the file; any other type
        // decodes the small-icon resource, which is null for a non-bitmap drawable.
        if (largeIconType != null && largeIconType != -1) {
            if (largeIconType == 2 && largeIconPath != null) {
                // Fails with an exception if the path does not decode to a bitmap drawable.
                largeIcon = ((BitmapDrawable) Drawable.createFromPath(largeIconPath)).getBitmap();
            } else {
                largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
            }
        }
        if (hasNotificationBuilder()) {
            Logger.debug("NotificationManager",
                    "getNotification - Using builder path");
            notification = buildNotificationWithBuilder(context,
                    largeIcon,
                    title,
                    text,
                    pendingIntent,
                    icon,
                    when,
                    ongoing,
                    autoCancel,
                    sound, canShowOnFullScreen);
        } else {
            Logger.debug("NotificationManager",
                    "getNotification - Using pre-honeycomb path");
            notification = buildLegacyNotification(context,
                    icon,
                    when,
                    title,
                    text,
                    pendingIntent,
                    autoCancel, ongoing);
        }

        if (notification != null) {
            // Set the delete intent for the notification, if the builder
            // has not done so.
            if (deleteIntent != null) {
                notification.deleteIntent = deleteIntent;
            }

            // Set the ticker text.
            if (tickerText != null) {
                notification.tickerText = tickerText;
            }

            // On O and later the sound is carried only by the channel, so setting it on the
            // notification here would have no effect.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                // Before Android O the sound is set on the notification
                // itself; from Android O onwards it is set on the channel.

                // Only set the sound if the sound URI is passed in.
                if (sound != null && sound.length() > 0) {
                    // Sound parse can fail with malformed URI strings.
                    // Fall back to non-sound path in case of parse errors.
                    try {
                        notification.sound = Uri.parse(sound);
                    } catch (Exception e) {
                        Logger.error("NotificationManager",
                                "getNotification - error with sound handling", e);
                    }
                }
            }
        }

        return notification;
    }

    /**
     * Returns a <code>Notification</code> object built by the
     * <code>getNotification</code> method with no sound and no large icon.
     *
     * @param context       the Android <code>Context</code> that is used to
     *                      create the Android <code>Notification</code> object
     * @param title         the title of the notification
     * @param icon          the icon used on the notification
     * @param text          the text used on the notification
     * @param info          additional info text; not used
     * @param when          the time for the notification
     * @param pendingIntent the pending Android <code>Intent</code> to fire
     *                      when the notification is clicked by the user
     * @param deleteIntent  the pending Android <code>Intent</code> to fire
     *                      when the notification is deleted
     * @param ongoing       indicates if the notification is an ongoing
     *                      notification or not
     * @param autoCancel    indicates if the notification should be
     *                      cancelled (deleted) if the user taps the
     *                      notification
     * @param tickerText    the ticker text to display when the notification
     *                      is first posted
     * @param canShowOnFullScreen indicates if notification can show the app on full screen while in use
     * @return the <code>Notification</code> object
     */
    Notification getNotificationWithDefaults(Context context,
                                             String title,
                                             int icon,
                                             String text,
                                             String info,
                                             long when,
                                             PendingIntent pendingIntent,
                                             PendingIntent deleteIntent,
                                             boolean ongoing,
                                             boolean autoCancel,
                                             String tickerText,
                                             boolean canShowOnFullScreen) {
        Notification notification;

        notification = getNotification(context,
                title,
                icon,
                text,
                info,
                when,
                pendingIntent,
                deleteIntent,
                ongoing,
                autoCancel,
                tickerText,
                null,
                null,
                null, canShowOnFullScreen);

        return notification;
    }

    String getNotificationSound(Context context) {

        String sound;

        // Opened read-only; only the stored string is read, with the resource default when unset.
        PrefsStore prefs = new PrefsStore(context, "notificationmanager-prefs", true);
        sound = prefs.get("notification_sound",
                context.getString(
                        app.core.ResourceIds.connect_notification_sound_default));

        return sound;
    }

    /**
     * Returns a Notification for scan service.
     *
     * @param context the application context.
     * @return returns the scan notification.
     */
    Notification getScanNotification(Context context) {
        Intent intent = null;
        PendingIntent pi = null;

        intent = new Intent("com.sollevel.conn.sdk.SCAN_ACTION");
        intent.setPackage(context.getPackageName());
        // API 31 requires an explicit mutability flag on PendingIntents, and an immutable one is
        // used here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        }

        return getNotificationWithDefaults(
                context,
                context.getString(
                        ResourceIds.app_name),
                DrawableIds.notification_icon,
                context.getString(
                        ResourceIds.connect_scan_message),
                null,
                0,
                pi,
                null,
                false,
                true,
                null, false);
    }

    /**
     * Returns a Notification for free hotspot fhis service.
     *
     * @param context the application context.
     * @return returns the captcha notification.
     */
    public Notification getCaptchaNotification(Context context,
                                               String notificationTitle,
                                               String notificationMessage,
                                               PendingIntent pi,
                                               boolean canShowOnFullScreen) {
        // This intent is built but never used; the caller's pi is what the notification fires.
        Intent intent = new Intent("com.sollevel.conn.sdk.LOGIN_ACTION");
        intent.setPackage(context.getPackageName());

        String sound = getNotificationSound(context);

        return getNotification(
                context,
                notificationTitle,
                DrawableIds.notification_icon,
                notificationMessage,
                null,
                0,
                pi,
                null,
                false,
                true,
                null,
                sound,
                null,
                null, canShowOnFullScreen);
    }

    /**
     * Returns a Notification for free hotspot fhis service.
     *
     * @param context the application context.
     * @return returns the login notification.
     */
    public Notification getFHISLoginNotification(Context context, String notificationTitle,
                                                 String notificationMessage, PendingIntent pi) {

        String sound = getNotificationSound(context);

        return getNotification(
                context,
                notificationTitle,
                DrawableIds.notification_icon,
                notificationMessage,
                null,
                0,
                pi,
                null,
                false,
                true,
                null,
                sound,
                null,
                null, false);
    }

    public Notification getLoginNotification(Context context) {
        PendingIntent pi = null;

        Intent i = new Intent("com.sollevel.conn.sdk.LOGIN_ACTION");
        i.setPackage(context.getPackageName());

        // getLaunchIntentForPackage returns null when the app has no launcher activity, and the
        // next line would then throw.
        Intent ui = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());

        ui.setPackage(context.getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(context, 0, ui, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getActivity(context, 0, ui, 0);
        }

        String sound = getNotificationSound(context);

        return getNotification(
                context,
                context.getString(
                        ResourceIds.login_title),
                DrawableIds.notification_icon,
                context.getString(
                        ResourceIds.login_message),
                null,
                0,
                pi,
                null,
                false,
                true,
                null,
                sound,
                null,
                null, true);
    }

    public Notification getSuggestionNotification(Context context, String title, String message) {
        PendingIntent pi = null;

        // An intent with no action or component, limited to this package.
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        }

        String sound = getNotificationSound(context);

        return getNotification(
                context,
                title,
                DrawableIds.notification_icon,
                message,
                null,
                0,
                pi,
                null,
                false,
                true,
                null,
                sound,
                null,
                null, false);
    }

    /**
     * function to check flag to set one time notification for auto enable wifi
     *
     * @param context the context used to open the preferences
     * @return boolean true if one time notification is shown
     */

    public boolean isOneTimeSuggestionNotificationShown(Context context) {

        // False until set.
        PrefsStore prefs = new PrefsStore(context, "notificationmanager-prefs");
        return prefs.get("enable_wifi_suggestion", false);
    }

    /**
     * function to set flag to set one time notification for auto enable wifi
     */
    public void setEnableSuggestionNotificationShown(Context context, boolean valueSet) {
        PrefsStore prefs = new PrefsStore(context, "notificationmanager-prefs");
        prefs.put("enable_wifi_suggestion", valueSet);
    }
}
