/*
 * Singleton that turns hotspot events into notification requests and delivers most of them as
 * broadcasts to the app's own package, with the action DISPLAY_NOTIFICATION or CLEAR_NOTIFICATION,
 * so a receiver does the actual posting; hideNotification(int) and the cancelled branch of
 * displayHNDNotification instead cancel directly through the system NotificationManager. The main
 * status notification goes through postNotification (mode, Wi-Fi and policy checks), then
 * setNotificationInfo (caches and persists message, icon and action), then displayNotification
 * (picks the tap target, saves the bundle in mLastDisplayedNotification and sends it).
 * showNotification resends that saved bundle, and restoreNotificationInfo reloads the persisted
 * fields after a restart. Most methods reach Android through HotspotService.getInstance() and skip
 * their work when it returns null.
 */
package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class for handling notifications.
 * 
 * @hide
 */
@SuppressWarnings("nls")
public class HotspotNotificationManager {

    /**
     * Preference key for the persisted main-notification message; written by setNotificationInfo
     * and read back by restoreNotificationInfo.
     */
    static final String      NOTIFICATION_MESSAGE        = "notification-message";

    /**
     * Preference key for the persisted icon resource id; restoreNotificationInfo compares the
     * value read back against the animated updating icon.
     */
    static final String      NOTIFICATION_ICON           = "notification-icon";

    /**
     * Preference key for the persisted NOTICE_ACTION_* code; when nothing is stored it reads back
     * as NOTICE_ACTION_NOTHING.
     */
    static final String      NOTIFICATION_ACTION         = "notification-action";

    private static final String TAG                      = "HotspotNotificationManager";

    /**
     * In-memory copies of the three persisted values; only setNotificationInfo and
     * restoreNotificationInfo assign them.
     */
    private String           mNotificationMsg            = null;
    private int              mNotificationIcon           = 0;
    private int              mNotificationAction         = NOTICE_ACTION_NOTHING;

    /**
     * Eagerly created single instance; the private constructor means getInstance is the only way
     * to obtain it.
     */
    private final static HotspotNotificationManager _instance       = new HotspotNotificationManager();

    /**
     * Static bundle of the last main notification built by displayNotification. It is kept even
     * when the notification was hidden instead of shown, so showNotification can resend it;
     * hideNotification(true) clears it.
     */
    private static Bundle    mLastDisplayedNotification  = null;

    /**
     * Ids passed to the receiver as the "notificationId" extra; each notification kind has its own
     * value, so showing or clearing one does not touch another.
     */
    public final static int  NOTIFICATION_ID             = 100;
    public final static int  POST_LOGIN_NOTIFICATION_ID  = 101;
    public final static int  TC_NOTIFICATION_ID          = 102;
    public final static int  GLOBAL_TC_NOTIFICATION_ID   = 103;
    public final static int  UPDATE_NOTIFICATION_ID      = 104;
    public final static int  GLOBAL_TC_DELETE_NOTIFICATION_ID = 105;
    public final static int  HND_NOTIFICATION_ID         = 106;
    public final static int VPN_PROGRESS_NOTIFICATION_ID= 108;
    public final static int USAGE_SUMMARY_DAILY_UPDATE_NOTIFICATION_ID = 109;
    public final static int USAGE_SUMMARY_WEEKLY_UPDATE_NOTIFICATION_ID = 110;
    public final static int USAGE_SUMMARY_MONTHLY_UPDATE_NOTIFICATION_ID = 111;
    public final static int BLACKHOLE_NOTIFICATION_ID    = 107;


    /**
     * Marker for parameters that take one of the ids above; it has no members and is dropped after
     * compilation, so nothing at runtime checks the value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationId {
    }

    /**
     * Used both as the "no id" default when a bundle lacks "notificationId" and as the "no icon"
     * sentinel: an icon of -1 is left out of bundles and intents.
     */
    public final static int  INVALID_NOTIFICATION_ID     = -1;

    /**
     * Action codes that displayNotification switches on to choose what tapping the main
     * notification does.
     */
    public final static int  NOTICE_ACTION_NOTHING       = 0;
    public final static int  NOTICE_ACTION_LOGIN         = 1;
    public final static int  NOTICE_ACTION_LOGOUT        = 2;
    public final static int  NOTICE_ACTION_MANUAL_LOGIN  = 3;

    /**
     * Fallback format for the usage summaries when the "usage_summary_message" resource is
     * missing; its single %.1f receives the total in MB as a double.
     */
    static String            defaultMessage1             = "Curator gave you %.1f MB of free data";


    /**
     * Timer made by cancelNotificationAfterTimeout; the field holds the most recently created one.
     */
    private Timer mVpnProgressCancelTimer = null;

    /**
     * Private so the class can only be used through the instance returned by getInstance.
     */
    private HotspotNotificationManager() {

    }

    public static final HotspotNotificationManager getInstance() {
        return _instance;
    }

    /**
     * Builds the PendingIntent for the main notification from the action code and the optional
     * "notification_activity_override" resource, stores the resulting bundle in
     * mLastDisplayedNotification and then either sends it or clears the main notification. Called
     * only from postNotification after its checks have passed.
     */
    private void displayNotification(final String message, final int icon, final int action) {

        Intent intent = null;
        PendingIntent pi = null;
        HotspotService hs = HotspotService.getInstance();
        if (hs != null) {

            String override = ResourceHelper.getString(hs, "notification_activity_override");

            // Manual login and logout honor the override, login always ignores it, and any other
            // action uses the override, a configured activity or a DO_NOTHING broadcast, in that
            // order of preference.
            switch (action) {

                case NOTICE_ACTION_MANUAL_LOGIN:

                    if (override != null && override.length() > 0) {
                        intent = new Intent(override);
                    } else {
                        intent = new Intent("com.ixvirio.hotspot.DO_MANUAL_LOGIN");
                    }

                    break;

                case NOTICE_ACTION_LOGOUT:

                    if (override != null && override.length() > 0) {
                        intent = new Intent(override);
                    } else {
                        intent = new Intent("com.ixvirio.hotspot.DO_LOGOUT");
                    }

                    break;

                case NOTICE_ACTION_LOGIN:

                    // Unless the scanner behavior resource is set, a login first drops the stored
                    // terms-and-conditions network: its SSID is removed from the blacklist and
                    // setTCNetwork is reset with nulls and 0.
                    if (!ResourceHelper.getBoolean(hs, "scanner_behavior")) {
                        // Forget the terms-and-conditions network
                        SSID tcSsid = hs.getTCSsid();
                        if (tcSsid != null) {
                            hs.deleteFromBlacklist(tcSsid);
                        }
                        hs.setTCNetwork(null, null, null, 0);
                    }

                    intent = new Intent("com.ixvirio.hotspot.DO_LOGIN");
                    // Clearing the override keeps the override branch below from replacing the
                    // DO_LOGIN broadcast with an activity launch.
                    override = null;

                    break;

                default:

                    if (override == null || override.length() == 0) {
                        String activity = ResourceHelper.getString(hs, "notification_activity_nothing");
                        if (activity != null && activity.length() > 0) {
                            Hotspot.hotspotLog(TAG, "Setting pending intent to " + hs.getPackageName() + "/" + activity);
                            intent = new Intent();
                            intent.setClassName(hs.getPackageName(), activity);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Setting pi here makes the later broadcast branch skip this intent,
                            // because it already has an activity PendingIntent.
                            pi = PendingIntent.getActivity(hs, 0, intent, 0);
                        } else {
                            Hotspot.hotspotLog(TAG, "Setting pending intent to " + "DO_NOTHING");
                            intent = new Intent("com.ixvirio.hotspot.DO_NOTHING");
                        }
                    }
            }

            // An override always wins: the action intent from the switch is discarded and the
            // override string is used as an activity class name in this package, started as a new
            // task. For example, with an override set, NOTICE_ACTION_LOGOUT opens that activity
            // instead of broadcasting DO_LOGOUT.
            if (override != null && override.length() > 0) {
                Hotspot.hotspotLog(TAG, "Using override method: " + hs.getPackageName() + "/" + override);
                // Use only if override specified
                intent = new Intent();
                intent.setClassName(hs.getPackageName(), override);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pi = PendingIntent.getActivity(hs, 0, intent, 0);
            } else if (intent != null && pi == null) {
                intent.setPackage(hs.getPackageName());
                pi = PendingIntent.getBroadcast(hs, 0, intent, 0);
            }

            // Create the display bundle, and display the notification
            mLastDisplayedNotification = createDisplayBundle(NOTIFICATION_ID, ResourceHelper.getString(hs, "app_name"), icon, message, null, 0, pi, null,
                    true, false, null);

            // Showing needs both the "notifications-enabled" policy and global terms acceptance;
            // otherwise the main notification is cleared with false, so the saved bundle and
            // persisted info stay for a later showNotification.
            if (notificationsEnabled() && hs.getGlobalTCAccepted()) {
                Hotspot.hotspotLog(TAG, "displayNotification: " + message);
                sendDisplayIntent(mLastDisplayedNotification);
            } else {
                Hotspot.hotspotLog(TAG, "displayNotification, hiding notification" + message);
                hideNotification(false);
            }
        }
    }


    /**
     * Cancels the notification with the given id after timeout milliseconds on a new Timer thread.
     * Cancelling goes straight to NotificationManager through hideNotification(int), not through a
     * broadcast.
     */
    public void cancelNotificationAfterTimeout(final int id, long timeout){
        Hotspot.hotspotLog(TAG, "cancelNotificationAfterTimeout"+" for : " + " "
                + id + " in " +timeout + " milliseconds ");

        mVpnProgressCancelTimer  = new Timer();
        // Any Throwable from the first cancel is logged with its stack trace and not rethrown, and
        // the finally block calls hideNotification again, so the task still attempts a cancel
        // after a failure.
        mVpnProgressCancelTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                try {
                    hideNotification(id);
                    Hotspot.hotspotLog(TAG, "VPN: cancelNotificationAfterTimeout: hideNotification was called ");
                } catch (Throwable e) {
                    Hotspot.hotspotLog(TAG, "Throwable in cancelNotificationAfterTimeout: " + e.toString());

                    Hotspot.hotspotLogStackTrace(TAG, e);
                } finally {

                    hideNotification(id);
                }
            }
        }, timeout);

    }
    /**
     * Convenience method that creates a bundle from the parameters. The caller should pass the bundle to sendDisplayIntent(Bundle) if it is to be sent
     * immediately.
     */
    protected Bundle createDisplayBundle(@NotificationId final int notificationId, final String title, final int icon, final String msg, final String url,
                                         final long when, final PendingIntent pendingIntent, final PendingIntent deletingIntent, final Boolean onGoing,
                                         final Boolean autoCancel, final String tickerText) {
        // Short form that leaves sound, large icon and text unset, so the longer overload omits
        // those keys.
        return createDisplayBundle(notificationId, title, icon, msg, url, when, pendingIntent, deletingIntent, onGoing, autoCancel, tickerText, null, null,
                null, null);
    }

    /**
     * Convenience method that creates a bundle from the parameters. The caller should pass the bundle to sendDisplayIntent(Bundle) if it is to be sent
     * immediately.
     */
    protected Bundle createDisplayBundle(@NotificationId final int notificationId, final String title, final int icon, final String msg, final String url,
                                         final long when, final PendingIntent pendingIntent, final PendingIntent deletingIntent, final Boolean onGoing,
                                         final Boolean autoCancel, final String tickerText, final String soundUrl, final Integer largeIconOption,
                                         final String largeIconPath, final String[] text) {
        // The keys here match the ones sendDisplayIntent(int, Bundle) reads back. Null strings and
        // intents are left out so reads fall back to their defaults, and an icon of
        // INVALID_NOTIFICATION_ID is omitted and reads back as -1. The text array is not stored in
        // the bundle.
        final Bundle bundle = new Bundle();
        bundle.putInt("notificationId", notificationId);
        if (title != null) {
            bundle.putString("title", title);
        }
        if (msg != null) {
            bundle.putString("msg", msg);
        }
        if (url != null) {
            bundle.putString("url", url);
        }
        if (soundUrl != null) {
            bundle.putString("soundUrl", soundUrl);
        }
        if (largeIconOption != null) {
            bundle.putInt("largeIconOption", largeIconOption);
        }
        if (largeIconPath != null) {
            bundle.putString("largeIconPath", largeIconPath);
        }
        if (tickerText != null) {
            bundle.putString("tickerText", tickerText);
        }
        if (pendingIntent != null) {
            bundle.putParcelable("pendingIntent", pendingIntent);
        }
        if (deletingIntent != null) {
            bundle.putParcelable("deletingIntent", deletingIntent);
        }
        if (icon != INVALID_NOTIFICATION_ID) {
            bundle.putInt("icon", icon);
        }
        // when, onGoing and autoCancel are always written; onGoing and autoCancel are unboxed
        // here, so they must not be null.
        bundle.putLong("when", when);
        bundle.putBoolean("onGoing", onGoing);
        bundle.putBoolean("autoCancel", autoCancel);
        Hotspot.hotspotLog(TAG, Log.INFO, "creating display notification bundle - " + title + " : " + msg);

        return bundle;
    }

    /**
     * Posts the global terms notification with GLOBAL_TC_NOTIFICATION_ID, except when the EULA
     * screen was already displayed or a clearable notice is still inside its repeat interval. The
     * given bundle travels to the activity as the "bundle" extra.
     */
    void displayGlobalTCNotification(final String message, final String title, final int iconid, final Bundle bundle) {
        final HotspotService hs = HotspotService.getInstance();
        if (hs != null) {

            // If the EULA screen has already been displayed, don't show the notification.
            if (hs.getShared("eula-screen-displayed", false)) {
                return;
            }

            // If the EULA notification is clearable and it was recently
            // displayed, don't show the notification.
            if (ResourceHelper.getBoolean(hs, "eula_notification_clearable")) {
                // Clearable notices are throttled: return unless the stored next time has passed,
                // otherwise move that time forward by the configured interval before showing.
                if (!eulaNotifyNeeded()) {
                    return;
                }
                // The resource value is treated as seconds. For example, 3600 becomes 3,600,000
                // ms, so the next notice cannot appear until an hour after this one.
                final long frequency = ResourceHelper.getInteger(hs, "eula_notify_frequency") * 1000;
                hs.putShared("next-eula-notification-time", System.currentTimeMillis() + frequency);
            }

            String activityName = ResourceHelper.getString(hs, "eula_display_activity_class");
            final Intent intent = new Intent();
            // A configured activity is opened with CLEAR_TOP; otherwise the default class from
            // "DISPLAY_GLOBAL_TC_CLASS_DEFAULT" is started with NEW_TASK and MULTIPLE_TASK.
            if (activityName != null && activityName.length() != 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                activityName = ResourceHelper.getString(hs, "DISPLAY_GLOBAL_TC_CLASS_DEFAULT");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
            intent.setClassName(hs.getPackageName(), activityName);
            intent.putExtra("bundle", bundle);
            intent.putExtra("started-by-notification", true);
            // Clearability sets two things: a clearable notice gets a delete broadcast (request
            // code GLOBAL_TC_DELETE_NOTIFICATION_ID, action DO_EULA_NOTICE_CLEARED) and is not
            // ongoing, while a non-clearable one has no delete intent and is ongoing.
            final boolean clearable = ResourceHelper.getBoolean(hs, "eula_notification_clearable");
            // FLAG_UPDATE_CURRENT makes a repeat call replace the extras of an existing matching
            // PendingIntent, so the latest bundle is delivered.
            final PendingIntent pi = PendingIntent.getActivity(hs, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            final PendingIntent deletingIntent = (clearable) ? PendingIntent.getBroadcast(hs, GLOBAL_TC_DELETE_NOTIFICATION_ID, new Intent(
                    "com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED"), 0) : null;

            sendDisplayIntent(GLOBAL_TC_NOTIFICATION_ID, title, iconid, message, null, 0, pi, deletingIntent, !clearable, true);

            // Marks the notice as shown in the service and persists the flag;
            // hideGlobalTCNotification reverses both.
            hs.setEulaNoticeDisplayed(true);
            hs.putShared("eula-notice-displayed", hs.isEulaNoticeDisplayed());
        }
    }

    /**
     * Handles the home-network-found notification. If the intent carries "cancelled" set to true,
     * it cancels HND_NOTIFICATION_ID directly; otherwise a non-empty ssid posts it. A null or
     * empty ssid without "cancelled" does nothing. intent must be non-null.
     */
    public void displayHNDNotification(final Intent intent, final String ssid) {

        final HotspotService hs = HotspotService.getInstance();
        if (hs != null) {
            if (intent.getBooleanExtra("cancelled", false)) {
                final NotificationManager mNotificationManager = (NotificationManager)hs.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(HND_NOTIFICATION_ID);
                }

                Hotspot.hotspotLog(TAG, "Cancelling HND notification");

            } else if ((ssid != null) && (!ssid.equals(""))) {
                final String title = ResourceHelper.getString(hs, "home_wifi_found");
                // The ssid is passed through CoreUtils.unhexString before being shown and logged.
                final String message = ResourceHelper.getString(hs, "tap_to_connect_to") + " " + CoreUtils.unhexString(ssid);
                final int icon = ResourceHelper.getId(hs, "status_alert");
                Hotspot.hotspotLog(TAG, "Posting HND notification for ssid " + CoreUtils.unhexString(ssid));

                // Intent broadcast when the notification is tapped
                final Intent notificationIntent = new Intent("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW");
                // All extras of the incoming intent are copied to the tap broadcast, so the
                // DO_OFT_SEEN_HOTSPOT_FLOW handler gets the same data. Using HND_NOTIFICATION_ID
                // as request code with FLAG_UPDATE_CURRENT lets a newer post replace the extras of
                // an older one.
                notificationIntent.putExtras(intent);
                notificationIntent.setPackage(hs.getPackageName());
                // wrap it in a pending intent
               final PendingIntent pi = PendingIntent.getBroadcast(hs, HND_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // send it
                sendDisplayIntent(HND_NOTIFICATION_ID, title, icon, message, null, 0, pi, null, true, false);
            }
        }
    }

    /**
     * Displays the icon and/or message associated with the post login notification.
     */
    @SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi"})
    void displayPostLoginNotification(final String message, final String title, final String url, final int icon) {

        // Stores message, title and url in the service's post-login info, then leaves the display
        // itself to a new VenueMessage's showNotificationIcon; this method sends no display intent
        // itself.
        HotspotService hs = HotspotService.getInstance();
        if (hs != null) {

            hs.mPostLoginInfo.setAll(message,title,url);
            final VenueMessage vm = new VenueMessage();
            vm.showNotificationIcon(hs,message,title,url,icon);
        }
    }

    @SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi"})
    protected void displayTCNotification(final String message, final String title, final int icon, final Bundle bundle) {
        Hotspot.hotspotLog(TAG, "Setting up display TC notification");

        final HotspotService hs = HotspotService.getInstance();
        if (hs != null) {
            final String activityName = ResourceHelper.getString(hs, "DISPLAY_TC_CLASS_DEFAULT");
            Hotspot.hotspotLog(TAG, "Setting up TC activity to call:" + hs.getPackageName() + "." + activityName);

            final Intent onOpenIntent = new Intent();
            onOpenIntent.setClassName(hs.getPackageName(), activityName);
            Hotspot.hotspotLog(TAG, "adding bundle " + bundle);
            onOpenIntent.putExtra("bundle", bundle);
            onOpenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            onOpenIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // FLAG_UPDATE_CURRENT makes the latest bundle replace the one in an earlier matching
            // PendingIntent.
            final PendingIntent onOpenPi = PendingIntent.getActivity(hs, 0, onOpenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            sendDisplayIntent(TC_NOTIFICATION_ID, title, icon, message, null, onOpenPi);
        }
    }

    /**
     * Posts UPDATE_NOTIFICATION_ID with a DO_UPDATE broadcast, limited to this package, that
     * carries every extra of updateIntent. The notification uses the app name as title and
     * "update_notify_text" as message, and is auto-cancel and not ongoing.
     */
    void displayUpdateNotification(final int remoteVersion, final Intent updateIntent) {
        HotspotService hs = HotspotService.getInstance();
        if (hs != null) {
            final NotificationManager mNotificationManager = (NotificationManager)hs.getSystemService(Context.NOTIFICATION_SERVICE);

            final Intent notificationIntent = new Intent("com.ixvirio.hotspot.DO_UPDATE");
            notificationIntent.setPackage(hs.getPackageName());
            notificationIntent.putExtras(updateIntent);
            final PendingIntent pi = PendingIntent.getBroadcast(hs, 0, notificationIntent, 0);

            final String title = ResourceHelper.getString(hs, "app_name");
            final String text = ResourceHelper.getString(hs, "update_notify_text");

            sendDisplayIntent(UPDATE_NOTIFICATION_ID, title, remoteVersion, text, null, 0, pi, null, false, true);
        }
    }

    /**
     * Posts an ongoing VPN progress notification that uses message as title, body and ticker text.
     * Tapping sends DO_NOTHING, and removal goes through hideNotification(int) or
     * cancelNotificationAfterTimeout with VPN_PROGRESS_NOTIFICATION_ID.
     */
    public void displayVPNProgressNotification(final String message) {

        HotspotService hs = HotspotService.getInstance();
        if (hs != null) {

            int icon = ResourceHelper.getId(hs, "safetynet_notification");
            Intent notificationIntent = new Intent("com.ixvirio.hotspot.DO_NOTHING");
            Hotspot.hotspotLog(TAG, "Posting VPN progress notification: "+" "+message);
            // FLAG_UPDATE_CURRENT with this id as request code lets each progress update reuse one
            // PendingIntent.
            final PendingIntent notificationPi = PendingIntent.getBroadcast(hs, HotspotNotificationManager.VPN_PROGRESS_NOTIFICATION_ID,
                                                                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            sendDisplayIntent(VPN_PROGRESS_NOTIFICATION_ID, message, icon, message, null,
                    0, notificationPi, null, true, false, message);
        }
    }

    /**
     * True when the current time has reached the stored next-notice time. The default of 0 makes
     * the first check true; after a notice with a 3,600,000 ms interval it stays false for an
     * hour. Requires the service instance to exist.
     */
    boolean eulaNotifyNeeded() {
        final HotspotService hs = HotspotService.getInstance();
        return (System.currentTimeMillis() >= hs.getShared("next-eula-notification-time", 0L));
    }

    void hideGlobalTCNotification() {
        // The EULA-notice flag is cleared and persisted only when the cancel could be issued,
        // which mirrors what displayGlobalTCNotification set.
        if (hideNotification(HotspotNotificationManager.GLOBAL_TC_NOTIFICATION_ID)) {
            final HotspotService hs = HotspotService.getInstance();
            if (hs != null) {
                hs.setEulaNoticeDisplayed(false);
                hs.putShared("eula-notice-displayed", hs.isEulaNoticeDisplayed());
            }
        }
    }

    /**
     * Hides the HND Notification.
     */
    protected void hideHNDNotification() {
        // Clears through the CLEAR_NOTIFICATION broadcast, unlike the "cancelled" path in
        // displayHNDNotification, which cancels directly.
        Hotspot.hotspotLog(TAG, "hideHNDNotification called");
        sendClearNotification(HND_NOTIFICATION_ID);
    }

    /**
     * Hides the main notification, optionally forgetting the last displayed one.
     */
    public void hideNotification(final boolean cancelLast) {
        // With cancelLast, the saved bundle is dropped, so showNotification has nothing to resend,
        // and the persisted info is reset to null, 0 and 0; with false only the visible
        // notification is cleared.
        if (cancelLast) {
            mLastDisplayedNotification = null;
            setNotificationInfo(null, 0, 0);
        }
        Hotspot.hotspotLog(TAG, "hideNotification called");
        sendClearNotification(NOTIFICATION_ID);
    }

    /**
     * Cancels the id directly through the system NotificationManager. Returns true only when the
     * service and NotificationManager were available, which does not mean a notification with that
     * id was showing.
     */
    public boolean hideNotification(@NotificationId final int id) {
        boolean status = false;
        final HotspotService hs = HotspotService.getInstance();
        if(hs == null) return status;
        final NotificationManager mNotificationManager = (NotificationManager)hs.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(id);
            status = true;
        }
        return status;
    }

    /**
     * Hides the post login notification.
     */
    protected void hidePostLoginNotification() {
        sendClearNotification(POST_LOGIN_NOTIFICATION_ID);
        Hotspot.hotspotLog(TAG, "Hiding Post Login Notification");
    }

    /**
     * Hides the Terms and Conditions notification.
     */
    protected void hideTCNotification() {
        sendClearNotification(TC_NOTIFICATION_ID);
        Hotspot.hotspotLog(TAG, "Hiding TC notification");
    }

    /**
     * Reads the "notifications-enabled" value from the hotspot policy. Requires
     * HotspotService.getInstance() to be non-null.
     */
    public boolean notificationsEnabled() {
        final HotspotService hs = HotspotService.getInstance();
        return hs.getHotspotPolicy().getValueBoolean("notifications-enabled");
    }

    /**
     * Entry point for the main status notification; synchronized so state updates and display from
     * concurrent posts do not interleave. A null message returns before any state changes.
     */
    public synchronized void postNotification(final String message, final int icon, final int action) {
        if (message == null) {
            // Ignore notifications with null messages
            return;
        }

        HotspotService hs = HotspotService.getInstance();
        if (hs != null) {

            // Disabled, passive or no-auto-connect modes clear the notification and forget saved
            // state instead of posting.
            if (hs.cvnDisabled() || hs.passiveMode() || !hs.autoConnectEnabled()) {
                // Hide any existing notification
                hideNotification(true);
                return;
            }

            Hotspot.hotspotLog(TAG, "postNotification, message is " + message);
            // The info is persisted before the Wi-Fi check, so a later hideNotification(true) in
            // this call resets it again.
            setNotificationInfo(message, icon, action);

            // Hide the notification if wifi is disabled
            String wifi = Settings.Secure.getString(hs.getContentResolver(), "wifi_on");
            // Wi-Fi counts as off if the secure "wifi_on" setting is "0" or the WifiManager
            // reports it disabled; either one is enough to clear and forget.
            if ((wifi != null && wifi.equals("0")) || !hs.getWiFiManager().isWifiEnabled()) {
                Hotspot.hotspotLog(TAG, "hideNotification, for message " + message);
                hideNotification(true);
                return;
            }

            if (!notificationsEnabled()) {
                Hotspot.hotspotLog(TAG, "notifications disabled, for message " + message);
                // With notifications disabled, the four known actions return here. Any other
                // action value falls through to displayNotification, which then clears instead of
                // showing because notificationsEnabled is still false.
                switch (action) {
                    case NOTICE_ACTION_LOGIN:
                    case NOTICE_ACTION_MANUAL_LOGIN:
                    case NOTICE_ACTION_LOGOUT:
                    case NOTICE_ACTION_NOTHING:
                        return;
                }
            }

            displayNotification(message, icon, action);
        }
    }

    /**
     * Reloads the cached message, icon and action after a restart. The message comes through
     * hs.getShared and the icon and action from the "hotspotservice" preferences, using the keys
     * setNotificationInfo writes; it does not redisplay anything itself.
     */
    void restoreNotificationInfo() {
        HotspotService hs = HotspotService.getInstance();
        if (hs != null) {
            SharedPreferences prefs = hs.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            mNotificationMsg =  hs.getShared(NOTIFICATION_MESSAGE,(String)null);
            mNotificationIcon = prefs.getInt(NOTIFICATION_ICON, 0);
            mNotificationAction = prefs.getInt(NOTIFICATION_ACTION, NOTICE_ACTION_NOTHING);

            // If the updating status icon was showing when the app restarted, the app was
            // in the middle of a login: hide the notification and reset the status.
            final int animIconId = ResourceHelper.getId(HotspotService.getInstance(), "status_anim_updating");
            // A saved icon equal to the animated updating icon is cleared and forgotten, and the
            // service status is set to error.
            if (mNotificationIcon == animIconId) {
                hideNotification(true);
                HotspotService.getInstance().setCurrentStatus(HotspotService.HOTSPOT_STATUS_ERROR);
                Hotspot.hotspotLog(TAG, "restoreNotificationInfo: the app was in process" +
                        " of LOGIN when it was restarted - resetting icon and state");
            }
        }
    }

    /**
     * Helper method that sends the intent clearing the given notification.
     */
    void sendClearNotification(@NotificationId final int notificationId) {
        // Broadcasts ACTION.CLEAR_NOTIFICATION, limited to this package, with the id in
        // "notificationId"; the receiver does the removal. Without a service context it only logs.
        final Context context = HotspotService.getInstance();
        if (context != null) {
            final Intent intent = new Intent("com.ixvirio.hotspot.ACTION.CLEAR_NOTIFICATION");
            intent.setPackage(context.getPackageName());

            intent.putExtra("notificationId", notificationId);
            Hotspot.hotspotLog(TAG, Log.INFO, "sending display notification intent - " + notificationId);
            context.sendBroadcast(intent);
        } else {
            Hotspot.hotspotLog(TAG, Log.ERROR, "Not sending intent - no context");
        }
    }

    /**
     * Helper method that unbundles the parameters and passes them to sendDisplayIntent()
     */
    public final void sendDisplayIntent(@NotificationId final int notificationId, final Bundle b) {

        // Missing keys fall back to false, -1 or null. An icon of -1 is then left out of the
        // intent, but largeIconOption is boxed, so a missing value is still sent as -1. The id
        // comes from the parameter, not from the bundle.
        final boolean onGoing = b.getBoolean("onGoing", false);
        final boolean autoCancel = b.getBoolean("autoCancel", false);
        final int icon = b.getInt("icon", INVALID_NOTIFICATION_ID);
        final int largeIconOption = b.getInt("largeIconOption", -1);
        final long when = b.getLong("when", 0);
        final String title = b.getString("title");
        final String largeIconPath = b.getString("largeIconPath");
        final String tickerText = b.getString("tickerText");
        final String msg = b.getString("msg");
        final String soundUrl = b.getString("soundUrl");
        PendingIntent pendingIntent = null;
        if (b.containsKey("pendingIntent")) {
            pendingIntent = (PendingIntent)b.getParcelable("pendingIntent");
        }
        PendingIntent deletingIntent = null;
        if (b.containsKey("deletingIntent")) {
            deletingIntent = (PendingIntent)b.getParcelable("deletingIntent");
        }

        // Create the notification bundle, and display the notification
        sendDisplayIntent(notificationId, title, icon, msg, b.getString("url"), when, pendingIntent, deletingIntent, onGoing,
                autoCancel, tickerText, soundUrl, largeIconOption, largeIconPath);

    }

    /**
     * Public ten-argument form; the ticker text is null.
     */
    public final void sendDisplayIntent(@NotificationId final int notificationId, final String title, final int icon, final String msg, final String url,
                                        final long when, final PendingIntent pendingIntent, final PendingIntent deletingIntent, final Boolean onGoing,
                                        final Boolean autoCancel) {
        sendDisplayIntent(notificationId, title, icon, msg, url, when, pendingIntent, deletingIntent, onGoing, autoCancel, null);
    }

    /**
     * Helper method that send the notification intent. The parameters should be same as those in createDisplayBundle().
     */
    protected void sendDisplayIntent(@NotificationId final int notificationId, final String title, final int icon, final String msg, final String url,
                                     final long when, final PendingIntent pendingIntent, final PendingIntent deletingIntent, final Boolean onGoing,
                                     final Boolean autoCancel, final String tickerText) {
        // Adds null sound, large icon option and large icon path to the eleven-argument call.
        sendDisplayIntent(notificationId, title, icon, msg, url, when, pendingIntent, deletingIntent, onGoing, autoCancel, tickerText, null, null, null, null);

    }

    /**
     * Helper method that send the notification intent. The parameters should be same as those in createDisplayBundle().
     */
    protected void sendDisplayIntent(@NotificationId final int notificationId, final String title, final int icon, final String msg, final String url,
                                     final long when, final PendingIntent pendingIntent, final PendingIntent deletingIntent, final Boolean onGoing,
                                     final Boolean autoCancel, final String tickerText, final String soundUrl, final Integer largeIconOption,
                                     final String largeIconPath) {
        // Adds a null text array and forwards to the overload that builds the broadcast.
        sendDisplayIntent(notificationId, title, icon, msg, url, when, pendingIntent, deletingIntent, onGoing, autoCancel, tickerText, soundUrl,
                largeIconOption, largeIconPath, null);
    }

    /**
     * Helper method that send the notification intent. The parameters should be same as those in createDisplayBundle().
     */
    protected void sendDisplayIntent(@NotificationId final int notificationId, final String title, final int icon, final String msg, final String url,
                                     final long when, final PendingIntent pendingIntent, final PendingIntent deletingIntent, final Boolean onGoing,
                                     final Boolean autoCancel, final String tickerText, final String soundUrl, final Integer largeIconOption,
                                     final String largeIconPath, final String[] text) {
        // Every other sendDisplayIntent overload ends here. It builds an
        // ACTION.DISPLAY_NOTIFICATION broadcast limited to this package and adds an extra only for
        // each non-null argument. notificationId, when, onGoing and autoCancel are always added,
        // and icon is added unless it is -1.
        final Context context = HotspotService.getInstance();
        if (context != null) {
            final Intent intent = new Intent("com.ixvirio.hotspot.ACTION.DISPLAY_NOTIFICATION");
            intent.setPackage(context.getPackageName());

            intent.putExtra("notificationId", notificationId);

            if (title != null) {
                intent.putExtra("title", title);
            }
            if (msg != null) {
                intent.putExtra("msg", msg);
            }
            if (url != null) {
                intent.putExtra("url", url);
            }
            if (soundUrl != null) {
                intent.putExtra("soundUrl", soundUrl);
            }
            if (largeIconOption != null) {
                intent.putExtra("largeIconOption", largeIconOption.intValue());
            }
            if (largeIconPath != null) {
                intent.putExtra("largeIconPath", largeIconPath);
            }
            if (tickerText != null) {
                intent.putExtra("tickerText", tickerText);
            }
            if (pendingIntent != null) {
                intent.putExtra("pendingIntent", pendingIntent);
            }
            if (deletingIntent != null) {
                intent.putExtra("deletingIntent", deletingIntent);
            }

            if (text != null) {
                intent.putExtra("text", text);
            }

            if (icon != INVALID_NOTIFICATION_ID) {
                intent.putExtra("icon", icon);
            }

            intent.putExtra("when", when);
            intent.putExtra("onGoing", onGoing);
            intent.putExtra("autoCancel", autoCancel);
            Hotspot.hotspotLog(TAG, Log.INFO, "sending display notification intent -  " + notificationId + " : " + title + " : " + msg);
            context.sendBroadcast(intent);
        } else {
            Hotspot.hotspotLog(TAG, Log.ERROR, "Not sending intent - no context");
        }
    }

    /**
     * Short form that sends when 0, no delete intent and no ticker, with the notification neither
     * ongoing nor auto-cancel.
     */
    public final void sendDisplayIntent(@NotificationId final int notificationId, final String title, final int icon, final String msg, final String url,
                                        final PendingIntent pendingIntent) {
        sendDisplayIntent(notificationId, title, icon, msg, url, 0, pendingIntent, null, false, false, null);
    }

    public final void sendDisplayIntent(@NotificationId final int notificationId, final String title, final int icon, final String[] text,
                                        final String url, final PendingIntent pendingIntent) {
        // text[0] becomes the message and the whole array is sent as the "text" extra, so text
        // needs at least one element.
        sendDisplayIntent(notificationId, title, icon, text[0], url, 0, pendingIntent, null, false, false, null, null, null, null, text);
    }

    public final void sendDisplayIntent(final Bundle b) {
        // A bundle without "notificationId" is sent with INVALID_NOTIFICATION_ID (-1).
        sendDisplayIntent(b.getInt("notificationId", INVALID_NOTIFICATION_ID), b);
    }

    /**
     * Builds a daily usage message from the reporter's Wi-Fi RX plus TX totals, posts it, and then
     * resets the daily totals. The weekly and monthly methods below follow the same steps with
     * their own totals, ids, titles and reset calls.
     */
    public void sendUsageSummaryDailyUpdateNotification(HotspotSessionReporter sr) {
        // get hotspot context
        final HotspotService hs = HotspotService.getInstance();
        if (hs != null) {
            String totalMessage = "";
            try {
                // Compute the total in MB
                long total = (sr.getUsageSummaryDailyWifiRX() + sr.getUsageSummaryDailyWifiTX()) / 1024L / 1024L;
                // A zero-MB total posts nothing, but the totals are still reset below.
                if ((double)total > 0) {
                    final String app_name_daily = ResourceHelper.getString(hs, "usage_summary_daily_title");
                    String template = ResourceHelper.getString(hs, "usage_summary_message");
                    if (template == null) {
                        // The fallback format expects a single %.1f; the whole-MB total is passed
                        // as a double to fill it.
                        template = defaultMessage1;
                    }
                    // format message
                    totalMessage = String.format(template, (double)total);

                    // send it with a title
                    sendDisplayIntent(USAGE_SUMMARY_DAILY_UPDATE_NOTIFICATION_ID, app_name_daily != null ? app_name_daily : "Daily Update",
                            ResourceHelper.getId(hs, "usage_icon"), totalMessage, null, null);
                }
                // reset totals to zero.
                sr.resetUsageSummaryDaily();
            } catch (Exception e) {
                // If anything above throws, the reset is skipped, so the same totals are counted
                // again next time, and the log line below shows an empty message.
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
            Hotspot.hotspotLog(TAG, "Posting UsageSummaryDailyUpdateNotification: " + totalMessage);
        }
    }

    public void sendUsageSummaryMonthlyUpdateNotification(HotspotSessionReporter sr) {
        // get hotspot context
        final HotspotService hs = HotspotService.getInstance();
        if (hs != null) {
            String totalMessage = "";
            try {
                // Compute the total in MB
                long total = (sr.getUsageSummaryMonthlyWifiRX() + sr.getUsageSummaryMonthlyWifiTX()) / 1024L /1024L;
                if ((double)total > 0) {
                    final String app_name_monthly = ResourceHelper.getString(hs, "usage_summary_monthly_title");
                    String template = ResourceHelper.getString(hs, "usage_summary_message");
                    if (template == null) {
                        template = defaultMessage1;
                    }
                    // format message
                    totalMessage = String.format(template, (double)total);

                    // send it with a title
                    sendDisplayIntent(USAGE_SUMMARY_MONTHLY_UPDATE_NOTIFICATION_ID, app_name_monthly != null ? app_name_monthly : "Monthly Update",
                            ResourceHelper.getId(hs, "usage_icon"), totalMessage, null, null);
                }
                // reset totals to zero.
                sr.resetUsageSummaryMonthly();
            } catch (Exception e) {
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
            Hotspot.hotspotLog(TAG, "Posting UsageSummaryMonthlyUpdateNotification: " + totalMessage);
        }
    }

    public void sendUsageSummaryWeeklyUpdateNotification(HotspotSessionReporter sr) {
        // get hotspot context
        final HotspotService hs = HotspotService.getInstance();
        if (hs != null) {
            String totalMessage = "";
            try {
                // Compute the total in MB
                long total = (sr.getUsageSummaryWeeklyWifiRX() + sr.getUsageSummaryWeeklyWifiTX()) / 1024L / 1024L;
                if ((double)total > 0) {
                    final String app_name_weekly = ResourceHelper.getString(hs, "usage_summary_weekly_title");
                    String template = ResourceHelper.getString(hs, "usage_summary_message");
                    if (template == null) {
                        template = defaultMessage1;
                    }
                    // format message
                    totalMessage = String.format(template, (double)total);

                    // send it with a title
                    sendDisplayIntent(USAGE_SUMMARY_WEEKLY_UPDATE_NOTIFICATION_ID, app_name_weekly != null ? app_name_weekly : "Weekly Update",
                            ResourceHelper.getId(hs, "usage_icon"), totalMessage, null, null);
                }
                // reset totals to zero.
                sr.resetUsageSummaryWeekly();
            } catch (Exception e) {
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
            Hotspot.hotspotLog(TAG, "Posting UsageSummaryWeeklyUpdateNotification: " + totalMessage);
        }
    }

    /**
     * Sets the interesting notification info in persistent storage.
     */
    void setNotificationInfo(final String message, final int icon, final int action) {
        // Updates the cached fields first, then persists them through the service if it exists.
        // hideNotification(true) calls this with null, 0 and 0 to forget the state.
        mNotificationMsg = message;
        mNotificationIcon = icon;
        mNotificationAction = action;

        final HotspotService hs = HotspotService.getInstance();
        if (hs != null) {
            // The editor returned by each call is passed into the next, so the three writes share
            // one editor; only the final call passes true.
            SharedPreferences.Editor editor = hs.saveString(NOTIFICATION_MESSAGE, message, null, false);
            editor = hs.putShared(NOTIFICATION_ICON, icon, editor, false);
            editor = hs.putShared(NOTIFICATION_ACTION, action, editor, true);
        }
    }
    /**
     * Shows the Global EULA notification.
     */
    public void showGlobalEULA() {
        // Show the notification only when the user has not declined the EULA
        if (HotspotService.getInstance().getGlobalTCState() != -1) {
            // Uses the "global_tc_app_name" title, "global_tc_notify_text" message and
            // "terms_icon" with no bundle. The EULA-screen and throttle checks are still applied
            // in displayGlobalTCNotification.
            final String title = ResourceHelper.getString(HotspotService.getInstance(), "global_tc_app_name");
            displayGlobalTCNotification(ResourceHelper.getString(HotspotService.getInstance(), "global_tc_notify_text"), title,
                    ResourceHelper.getId(HotspotService.getInstance(), "terms_icon"), null);
        } else {
            Hotspot.hotspotLog(TAG, "The user has declined the EULA, so not displaying the notification " + "CC-451");
        }
    }

    /**
     * Displays the last displayed main notification again.
     */
    public void showNotification() {
        // Resends the saved bundle under NOTIFICATION_ID without rechecking policy or terms
        // acceptance, unlike displayNotification.
        if (mLastDisplayedNotification != null) {
            final HotspotService hs = HotspotService.getInstance();
            if (hs != null) {
                sendDisplayIntent(NOTIFICATION_ID, mLastDisplayedNotification);
            }
        }
    }
}
