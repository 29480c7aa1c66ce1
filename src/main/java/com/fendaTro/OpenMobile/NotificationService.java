/*
 * Keeps an ongoing status notification in step with Wi-Fi connection progress and ends it when
 * there is nothing left to report. Start intents and connection-status callbacks are both turned
 * into Messages with codes 1 to 6 and posted to a handler on one background thread, so
 * notification changes happen one at a time and in queue order. The first notification shown puts
 * the service in the foreground, and later ones replace it under the same id. Showing the checking
 * or connected text arms a stop message one minute later; later logging-in or connected updates
 * cancel it, and it is skipped while an IP address is marked acquired. Static fields carry the
 * foreground flag, the IP flag and the single registered listener across service instances.
 */
package com.fendaTro.OpenMobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import app.autoconnect.selector.ConnectionManager;
import app.autoconnect.selector.Network2;
import app.autoconnect.selector.WifiNetwork;
import app.util.Logger;
import app.wifi.WifiUtil;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;

public class NotificationService extends JobIntentService {

    /**
     * Static, so it outlives any one instance: set by the first showForegroundNotification call
     * and cleared by stopForegroundService. The alarm case and the disconnect callback read it to
     * decide whether to act.
     */
    public static boolean isForeground;

    private static String logTag = "OM.NotificationService";
    /**
     * Assigned in onCreate; channel creation, updates and cancel all use it, so none of them may
     * run before onCreate.
     */
    private static NotificationManager notificationManager;
    private static ConnectionStatusListener statusListener;
    /**
     * Set true only by status 104 and cleared by 107, 129, 111 and 112; while true, stop (6) and
     * login-failed (4) messages leave the notification up.
     */
    private static boolean hasIpAddress; // set once an IP address has been acquired
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;
    /**
     * Start id of the latest onStartCommand; messages from onHandleWork and the status listener
     * carry it as arg1, so a later stop passes it to stopSelf.
     */
    private int lastStartId = 0;

    public NotificationService() {

        // One listener per process: a service created again replaces the listener of the instance
        // before it, so status updates reach the handler of the newest instance.
        ConnectionUtil2.unregisterConnectionProgressListener(statusListener);
        // The listener is an inner instance, so its callbacks post to this instance's
        // serviceHandler and read this instance's lastStartId.
        statusListener = new ConnectionStatusListener();
        ConnectionUtil2.registerConnectionProgressListener(statusListener);
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; below that nothing is created and NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id given to NotificationCompat.Builder in getNotification.
            final String CHANNEL_ID = "network_notification";
            // Low importance posts without sound; registering an existing id again keeps the
            // settings the user chose for that channel.
            @SuppressLint("WrongConstant") NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Network Notification", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Network Status Update");
            channel.enableLights(true);

            channel.setShowBadge(true);
            // Secret visibility keeps the status off a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Shows the notification, switching to foreground mode on first use
     *
     * @param notification Notification object
     */
    private void showForegroundNotification(Notification notification) {
        // Notifying under id 1, the id given to startForeground, replaces the current text instead
        // of adding a second notification.
        if (isForeground) {
            // notify a new or same notification again
            notificationManager.notify(1, notification);
        } else {
            // Set before startForeground so every later call takes the notify branch.
            isForeground = true;
            Logger.info(logTag, "Calling  startForeground service. ");
            startForeground(1, notification);
        }
    }

    /**
     * stop notification service for foreground
     *
     * @param startId service start id
     */
    private void stopForegroundService(int startId) {

        Logger.info(logTag, "Calling  stopForeground service. ");
        // true removes the foreground notification; stopSelf(startId) stops the service only when
        // startId is the latest start id, so a newer start keeps it running.
        stopForeground(true);
        isForeground = false;
        stopSelf(startId);
        notificationManager.cancel(1);
    }

    /**
     * Get notification object
     *
     * @param notificationMessage String object - notification message
     * @return Notification
     */
    public Notification getNotification(String notificationMessage) {
        String powerbyString;

        // App.isBranded picks which resource formats the title shown above the status text.
        if (! App.isBranded()) {
            powerbyString = getString(R.string.powered_by_smartconnect, getString(R.string.entity_name));
        } else {
            powerbyString = getString(R.string.powered_by, getString(R.string.product_name));
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "network_notification");
        notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        // Ongoing, so the user cannot swipe the status away while the service shows it.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentTitle(powerbyString);
        notificationBuilder.setContentText(notificationMessage);
        return notificationBuilder.build();
    }

    @Override
    public void onCreate() {

        Logger.info(logTag, "onCreate");
        super.onCreate();
        // initialize NotificationManager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later the channel must exist before any notification is posted, so it is
        // created before the handler exists.
        createNotificationChannel();
        // Start up the thread running the service.
        // Note that we create a separate thread because the service normally runs on the process's main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        serviceLooper = thread.getLooper();
        // Every message runs on this thread one at a time, so updates from intents and from
        // callbacks never overlap.
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public void onDestroy() {
        Logger.info(logTag, "onDestroy");
        super.onDestroy();
    }

    /*
     Injects the Intent to this service serviceHandler
      */
    @Override
    protected void onHandleWork(Intent intent) {

        // Unlike onStartCommand, any service_type is passed through as the message code, with 1
        // when absent; for example type 3 reaches the logging-in case. arg1 reuses the last start
        // id because this path has none of its own.
        if (null != intent) {
            int serviceType = intent.getIntExtra("service_type", 1);
            Message msg = serviceHandler.obtainMessage();
            msg.what = serviceType;
            msg.arg1 = lastStartId;
            // network_ssid becomes msg.obj, which handler cases 2, 3 and 5 turn into text with
            // toString.
            msg.obj = intent.getStringExtra("network_ssid");
            serviceHandler.sendMessage(msg);
        } else {
            Logger.info(logTag, "NotificationService::onStartCommand - intent is null.");
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.info(logTag, "onStartCommand called for " + startId);
        // An obtained message starts with what 0, so a null intent or a service type other than 1,
        // 2 or 5 ends in the handler's default branch, which only logs.
        Message msg = serviceHandler.obtainMessage();
        // Stored before the message is sent, so later listener callbacks and onHandleWork messages
        // carry this start id.
        lastStartId = startId;
        msg.arg1 = startId;
        if (null != intent) {
            int serviceType = intent.getIntExtra("service_type", 1);
            switch (serviceType) {
                case 1: // started from alarm
                    msg.what = 1;
                    break;
                case 2: // connecting
                    msg.what = serviceType;
                    msg.obj = intent.getStringExtra("network_ssid");
                    break;
                case 5: // connected, check connectivity first
                    ConnectionUtil2.testConnectivity();
                    msg.what = serviceType;
                    msg.obj = intent.getStringExtra("network_ssid");
                    break;
            }
        }
        serviceHandler.sendMessage(msg);
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Handles every status message on the background looper. Cases that return early neither show
     * nor arm the one-minute stop, while cases 1 and 5 break out to show the notification and then
     * schedule it.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Notification n;
            // put up a foreground notification.
            switch (msg.what) {
                case 1: { // started from alarm
                    Logger.info(logTag, "NotificationService started from alarm service.");
                    n = getNotification(getString(R.string.checking_for_wifi));
                    int state = WifiUtil.getsInstance(App.getContext()).getWifiState();
                    // The alarm path only shows its notification when Wi-Fi is enabled and nothing
                    // is in the foreground yet. If the service is already in the foreground, this
                    // path leaves its status as it is.
                    if (isForeground) {
                        return;
                    }
                    // Any Wi-Fi state other than enabled ends the service for this start id
                    // without showing anything.
                    if (state != WifiManager.WIFI_STATE_ENABLED) {
                        Logger.info(logTag, String.format("Stop notification service for wifi state %d", state));
                        stopForegroundService(msg.arg1);
                        return;
                    }
                    break;
                }
                case 2: { // connecting
                    Logger.info(logTag, "NotificationService started from network connecting service.");
                    // Used both for connecting intents and for status 104; unlike cases 3 and 5 it
                    // does not cancel a pending stop.
                    String connecting_to_network_msg = msg.obj.toString();
                    n = getNotification(getString(R.string.connecting_to_wifi) + "(" + connecting_to_network_msg + ")");
                    showForegroundNotification(n);
                    return;
                }
                case 3: { // logging in
                    Logger.info(logTag, "NotificationService started from log-in service.");
                    // Drops a pending delayed stop so the login status stays up; no new stop is
                    // armed here, so the notification remains until a later message stops or
                    // replaces it.
                    serviceHandler.removeMessages(6);
                    String logging_to_network_msg = msg.obj.toString();
                    n = getNotification(getString(R.string.logging_to_wifi) + "(" + logging_to_network_msg + ")");
                    showForegroundNotification(n);
                    return;
                }
                case 5: { // connected
                    Logger.info(logTag, "NotificationService started from connected service.");
                    // Cancels the earlier one-minute stop, and the break below arms a new one, so
                    // each connected update restarts the minute. Example: connected at 0 s arms a
                    // stop at 60 s; another connected at 30 s removes it and arms one at 90 s.
                    serviceHandler.removeMessages(6);
                    String connected_to_network_msg = msg.obj.toString();
                    n = getNotification(getString(R.string.connected_to_wifi) + "(" + connected_to_network_msg + ")");
                    break;
                }
                case 6: // stop
                    // True means status 104 came after the last 111, 107, 129 or 112, so the
                    // notification stays; the message is dropped and no new stop is armed.
                    if (hasIpAddress) {
                        return;
                    }
                    Logger.info(logTag, "NotificationService stopping..");
                    stopForegroundService(msg.arg1);
                    return;
                case 4: // login failed
                    Logger.info(logTag, "NotificationService stopping because login-in failed.");
                    // Same check as the stop case: a failure handled while an IP is marked
                    // acquired leaves the notification as it is.
                    if (hasIpAddress) {
                        return;
                    }
                    Logger.info(logTag, "NotificationService stopping..");
                    stopForegroundService(msg.arg1);
                    return;
                default:
                    Logger.info(logTag, "NotificationService started from default service.");
                    return;
            }
            showForegroundNotification(n);
            // stop the service after a minute unless another state update arrives
            Message stopMessage = serviceHandler.obtainMessage();
            // Carries the start id of the message that showed the notification, so the stop case
            // hands that id to stopSelf.
            stopMessage.arg1 = msg.arg1;
            stopMessage.what = 6;
            // One minute in milliseconds; messages 3 and 5 remove it by code 6, which also removes
            // any disconnect stop still queued.
            serviceHandler.sendMessageDelayed(stopMessage, 60000L);
        }
    }

    /**
     * Turns connection-status codes into handler messages on whichever thread the callbacks
     * arrive; only WifiNetwork targets produce a message, each carrying its SSID and lastStartId.
     */
    private class ConnectionStatusListener implements ConnectionManager.ConnectionStatusListener {

        @Override
        public void onConnectionStatusChanged(int statusCode, int connectionType, Network2 network, int error, int extraData, Object data) {
            Message serviceMessage;
            WifiNetwork targetNetwork;
            switch (statusCode) {
                case 104: // IP acquired
                    // Set before posting and even for non-Wi-Fi networks, so any stop handled
                    // after this point is skipped.
                    hasIpAddress = true;
                    if (network instanceof WifiNetwork) {
                        WifiNetwork ipNetwork = (WifiNetwork) network;
                        Logger.info(logTag, "ACQUIRED_IP for " + ipNetwork.getSsid());
                        serviceMessage = serviceHandler.obtainMessage();
                        // Reuses the connecting message, so the notification shows the connecting
                        // text with this SSID.
                        serviceMessage.what = 2;
                        serviceMessage.arg1 = lastStartId;
                        serviceMessage.obj = ipNetwork.getSsid();
                        serviceHandler.sendMessage(serviceMessage);
                    }
                    break;
                case 108: // logging in
                    if (network instanceof WifiNetwork) {
                        targetNetwork = (WifiNetwork) network;
                        Logger.info(logTag, "LOGGING_IN to " + targetNetwork.getSsid());
                        serviceMessage = serviceHandler.obtainMessage();
                        serviceMessage.what = 3;
                        serviceMessage.arg1 = lastStartId;
                        serviceMessage.obj = targetNetwork.getSsid();
                        serviceHandler.sendMessage(serviceMessage);
                    }
                    break;
                case 107: // login failed
                // Both codes take the failed-login path.
                case 129:
                    if (network instanceof WifiNetwork) {
                        targetNetwork = (WifiNetwork) network;
                        Logger.info(logTag, "LOGIN Failed to " + targetNetwork.getSsid());
                        serviceMessage = serviceHandler.obtainMessage();
                        serviceMessage.what = 4;
                        serviceMessage.arg1 = lastStartId;
                        serviceMessage.obj = targetNetwork.getSsid();
                        serviceHandler.sendMessage(serviceMessage);
                        hasIpAddress = false;
                    }
                    break;
                case 111: // connected
                    if (network instanceof WifiNetwork) {
                        targetNetwork = (WifiNetwork) network;
                        Logger.info(logTag, "CONNECTED to " + targetNetwork.getSsid());
                        serviceMessage = serviceHandler.obtainMessage();
                        serviceMessage.what = 5;
                        serviceMessage.arg1 = lastStartId;
                        serviceMessage.obj = targetNetwork.getSsid();
                        serviceHandler.sendMessage(serviceMessage);
                        // Clearing the flag lets the stop armed by the connected message take
                        // effect unless status 104 arrives first.
                        hasIpAddress = false;
                    }
                    break;
                case 112: // disconnected
                    if (network instanceof WifiNetwork) {
                        // Cleared before the isForeground check, so a Wi-Fi disconnect resets the
                        // flag even when no stop is posted.
                        hasIpAddress = false;
                        // Nothing is posted when no notification is up; otherwise message 6 asks
                        // the handler to stop at once, with the flag already false when it is
                        // posted.
                        if (isForeground) {
                            targetNetwork = (WifiNetwork) network;
                            Logger.info(logTag, "DISCONNECTED...");
                            serviceMessage = serviceHandler.obtainMessage();
                            serviceMessage.what = 6;
                            serviceMessage.arg1 = lastStartId;
                            serviceMessage.obj = targetNetwork.getSsid();
                            serviceHandler.sendMessage(serviceMessage);
                        }
                    }
                    break;
            }
        }
    }
}
