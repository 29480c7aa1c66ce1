/*
 * Reacts to Wi-Fi state and connection progress by opening NetworksActivity or posting a
 * "connected" notification when the network being connected is one for which
 * isIpassIdentifiedNetwork is true. Nothing is wired until init runs. init always subscribes a
 * Wi-Fi change listener, which opens the activity when the link first enters the
 * captive-portal-check state. It then registers one more listener chosen by SDK level: a
 * connection progress listener on Lollipop and later, or an app visibility listener on older
 * devices. The inner listeners share the context and the timing and last-state fields of the
 * enclosing instance.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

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
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;

import app.connect.model.LinkState;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.foreground.AppVisibilityHelper;
import app.network.ConnectionManager;
import app.profile.ConfigManager;
import app.util.Logger;
import app.wifi.WifiNetwork;

import java.util.List;

/**
 * Handles captive portal authentication requests. Conditions for captive portal handling vary between SDK versions.
 */
public class CaptiveHandler
{
    private Context context;
    private static String TAG = "OM.CaptiveHandler";
    /**
     * Elapsed-realtime milliseconds of the last time isBrowserOnTop found a browser in front. init
     * resets it to 0.
     */
    private long lastBrowserCheckTime;
    /**
     * Previous link state seen by WifiNetworkChangedListener. It lets the captive-portal launch
     * fire only on entry into the check state, not on every repeated event. It starts as UNKNOWN
     * so the first check event counts as an entry.
     */
    private LinkState lastDetailedState = LinkState.UNKNOWN;
    /**
     * Elapsed-realtime milliseconds when the app was last seen going to the background.
     */
    private long backgroundedAt;

    public CaptiveHandler(Context context)
    {
        this.context = context;
    }

    /**
     * Looks only at the single top running task and compares its package with two browser package
     * names. On a match it stamps lastBrowserCheckTime as a side effect, which
     * AppVisibilityListener relies on. Any exception, such as a null service or component, is
     * logged and treated as "not on top".
     */
    private boolean isBrowserOnTop()
    {
        try
        {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (!taskInfo.isEmpty())
            {
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                String packageName = componentInfo.getPackageName();
                if(packageName.equals("com.android.chrome") || packageName.equals("com.android.browser"))
                {
                    lastBrowserCheckTime = SystemClock.elapsedRealtime();
                    Logger.info(Logger.getTag(this), "app brought to background by browser");
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "Exception:", e.getMessage());
        }

        return false;
    }
    
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity.
     * CLEAR_TOP reuses an existing NetworksActivity instead of stacking another.
     */
    private void launchNetworksActivity()
    {
        if(context == null) return;
        
        Intent notifyScreen = new Intent(context,NetworksActivity.class);
        
        notifyScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        
        context.startActivity(notifyScreen);
        
    }
    
    /**
     * Request code 0 combined with FLAG_UPDATE_CURRENT means every call for the same target
     * activity maps to one PendingIntent whose extras are replaced. The "OM" extra carries type,
     * and the other two extras mark the launch as coming from a notification.
     */
    private PendingIntent buildPendingIntent(int type, Context context, Class targetActivity)
    {
        return PendingIntent.getActivity(context, 0, new Intent(context, targetActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                    .putExtra("OM", type)
                                                    .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
                                                    .putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true), PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }
        
    private void notifyConnectedInBackground(String displayName)
    {
        Logger.info(TAG, "Notifying user since initiated connection success in background");
        // The localized string has a format slot that receives the network display name.
        String notificationText = String.format(context.getResources().getString(R.string.nl_connected_to_network), displayName);
        postConnectedNotification(context, notificationText, NetworksActivity.class);
    }

    /**
     * Opens NetworksActivity only when both gates pass. First, the connection must be client
     * initiated or auto-connect must be enabled. Second, a connecting network must exist and be
     * identified by isIpassIdentifiedNetwork. For example, an OS-initiated connection with
     * auto-connect off returns at the first gate, even for an identified network.
     */
    private void launchIfIpassConnecting()
    {
        ConnectionManager manager = ConnectionManager.getInstance(context);
        WifiNetwork connectingNetwork = manager.getConnectingNetwork();

        // proceed if it's a client initiated connection, or if autoConnect is allowed

        if(!manager.isClientInitiatedConnection() && !ConfigManager.getInstance(context).isAutoConnect())
        {
            Logger.info(TAG, "connection is initiated by Os and autoConnect is turned off");
            return;
        }

        if (connectingNetwork != null && connectingNetwork.isIpassIdentifiedNetwork())
        {
            Logger.info(TAG, "onCaptiveMessage");
            launchNetworksActivity();
        }
    }

    /**
     * The notification always uses the key "Connected_Notification" and status bar id 7, and is
     * cancelable. Tapping it fires the PendingIntent built for actionActivity with type 0.
     */
    private void postConnectedNotification(Context context, String title, Class actionActivity)
    {
        String tapText = String.format(context.getResources().getString(R.string.press_to_launch), context.getResources().getString(R.string.entity_name));

        // Create notification
        NotificationBuilder builder = new NotificationBuilder(new NotificationKey("Connected_Notification"), NotificationType.RichStatusBarNotification);
        builder.addMessage(new ContentItem(tapText.toString()));
        builder.setTitle(new LabelMessage(title));
        builder.setCancelable(true);
        builder.setStatusBarNotificationId(7);
        builder.setContentIntent(buildPendingIntent(0, context, actionActivity));
        builder.setNotificationCategory(NotificationCategory.GeneralNotification);
        NotificationsManager.getInstance().postNotification(builder,null);
    }

    /**
     *  handle case when the links state is CaptivePortal and the stated check completes
     */
    private class WifiNetworkChangedListener extends OMEventReceiver<OMWiFiNetworkChangedEvent>
    {
        /**
         * Launching happens on the transition, not the level. For the sequence UNKNOWN → CHECK →
         * CHECK → CONNECTED → CHECK, it launches on the first and last CHECK only.
         */
        @Override
        public void onEvent(OMWiFiNetworkChangedEvent iEvent)
        {
            if(iEvent == null) return;

            LinkState detailedState = iEvent.getDetailedState();

            // if state is LINK_CAPTIVE_PORTAL_CHECK and if the last detailed state was not LINK_CAPTIVE_PORTAL_CHECK
            if(detailedState == LinkState.LINK_CAPTIVE_PORTAL_CHECK && lastDetailedState != detailedState)
                launchIfIpassConnecting(); // must be a captive portal

            // This is recorded after the comparison so that the current event is judged against
            // the previous one. Moving it earlier would make the transition test never match.
            lastDetailedState = detailedState;
        }
    }

    private class ConnectionProgressListener implements app.autoconnect.selector.ConnectionManager.ConnectionStatusListener
    {
        /**
         * Only Wi-Fi networks are considered. A notification is posted when connStatus is 111, the
         * app is not in the foreground and caller is 2. The network checked is the one
         * ConnectionManager reports as connecting, not the network argument.
         */
        @Override
        public void onConnectionStatusChanged(int connStatus, int connSubStatus, app.autoconnect.selector.Network2 network, int caller, int bpCode, Object extra)
        {
            if(network instanceof app.autoconnect.selector.WifiNetwork)
            {
                if(connStatus == 111 &&
                   AppVisibilityHelper.isAppInForeground() == false &&
                   caller == 2)
                {
                    Logger.info(TAG,"App in background and user intiated connection");
                    ConnectionManager manager = ConnectionManager.getInstance(context);
                    WifiNetwork connectingNetwork = manager.getConnectingNetwork();
                    if(connectingNetwork != null && connectingNetwork.isIpassIdentifiedNetwork())
                    {
                        notifyConnectedInBackground(connectingNetwork.getDisplayName());
                    }
                }
            }
        }
    }

    /**
     * determine if last active app visible event was less than 5 seconds ago and final event was backgrounded.
     */
    private class AppVisibilityListener extends OMEventReceiver<AppVisibilityEvent>
    {
        /**
         * Only transitions to the background are handled; foreground events are ignored.
         */
        @Override
        public void onEvent(AppVisibilityEvent iEvent)
        {
            if(iEvent.isInForeground() == false)
            {
                // The timestamp is taken before isBrowserOnTop runs, so a browser match sets
                // lastBrowserCheckTime a few milliseconds later. Because of short-circuit
                // evaluation, isBrowserOnTop is only called when Wi-Fi is connected or connecting.
                // The time difference is only tested after a browser match. For example,
                // backgroundedAt = 1000 and lastBrowserCheckTime = 1020 gives 20, which is at most
                // 5000, so the launch proceeds.
                backgroundedAt = SystemClock.elapsedRealtime();
                ConnectionManager cm = ConnectionManager.getInstance(context);
                boolean isTryingToConnect = cm.isWifiConnecting();

                // if browser was launched in last 5 seconds, and wifi is connected or connecting

                if ((cm.isWifiConnected() || isTryingToConnect) && isBrowserOnTop() &&
                    (lastBrowserCheckTime - backgroundedAt) <= 5000)
                {
                    Logger.info(TAG, "visible in last 5 seconds");
                    launchIfIpassConnecting();
                }
            }
        }
    }

    /**
     * Must be called once after construction. The constructor alone registers no listeners.
     */
    public void init()
    {
        lastBrowserCheckTime = 0;
        // Seeds backgroundedAt when the handler starts while the app is already hidden.
        if(AppVisibilityHelper.isAppInForeground() == false)
            backgroundedAt = SystemClock.elapsedRealtime();

        EventCenter.getInstance().subscribe(OMWiFiNetworkChangedEvent.class, new WifiNetworkChangedListener());

        // On Lollipop and later, connection progress is watched. Older devices instead infer a
        // captive-portal browser launch from the app being backgrounded with a browser on top.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ConnectionUtil2.registerConnectionProgressListener(new ConnectionProgressListener());
        }
        else // pre-lollipop device
        {
            EventCenter.getInstance().subscribe(AppVisibilityEvent.class, new AppVisibilityListener());
        }
    }
}
