/*
 * Fetches the current Wi-Fi connection info through a foreground service and hands it back to a
 * blocked caller. makeRequest starts the service on Android Q and above, then waits on the shared
 * lock for up to ten seconds. onStartCommand posts message 0; the handler reads getConnectionInfo
 * into the static field and notifies the lock. Five seconds later, message 1 clears that field and
 * stops the service.
 */
package com.sollevel.conn.sdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.util.Logger;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.Q)
public class WiFiInfoRequest extends Service {

    private static String logTag = "SMC.WiFiInfoRequest";

    private int startId = -1;
    /**
     * Set by the handler's constructor, since the inner handler class writes this outer field.
     */
    private WeakReference<WiFiInfoRequest> serviceRef;
    private ConnectionInfoHandler connectionHandler;

    /**
     * Shared between the service and the waiting caller; static because makeRequest has no service
     * instance.
     */
    private static WifiInfo connectionInfo;
    private static final Object lock = new Object();

    private class ConnectionInfoHandler extends Handler {

        ConnectionInfoHandler(WiFiInfoRequest service) {
            serviceRef = new WeakReference<>(service);
        }

        private void fetchConnectionInfo() {
            Logger.debug(logTag, " worker - connection info request start");
            try {

                Context context = serviceRef.get().getApplicationContext();
                WifiManager wifiManager =
                        (WifiManager) context.getSystemService(WIFI_SERVICE);
                if (wifiManager == null) {
                    Logger.debug(logTag, "worker - unable to get connection info");
                } else {
                    // The value is stored before notify, so a caller woken by the notify reads it
                    // rather than null.
                    connectionInfo = wifiManager.getConnectionInfo();
                    synchronized (lock) {
                        lock.notify();
                    }
                    Logger.debug(logTag, "worker - connection info requested");
                }
            } catch (Exception e) {
                Logger.error(logTag, "worker - error", e);
            } finally {
                final Handler handler = serviceRef.get().connectionHandler;
                if (handler != null) {

                    // stop the service after a delay
                    Logger.debug(logTag, "worker - stop connection info service");
                    // The 5000 ms delay leaves the stored info in place after the notify, since
                    // message 1 sets it back to null.
                    handler.sendMessageDelayed(handler.obtainMessage(1), 5000);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            WiFiInfoRequest service = serviceRef.get();

            // Message 0 reads the info; message 1, sent with a delay, ends the service.
            switch (msg.what) {
                case 0:
                    fetchConnectionInfo();
                    break;
                case 1:
                    connectionInfo = null;
                    if (service.stopSelfResult(service.startId)) {
                        service.startId = -1;
                    } else {

                        // stopSelfResult failed, ignore.  How could this happen?
                        Logger.warn(logTag,
                                "handleMessage - stopSelfResult failed with startId: "
                                        + service.startId
                                        + ".  How did this happen?");
                        service.stopForeground(true);
                    }
                    break;
            }
        }
    }

    /*
    Starts the worker service on Android Q and above and waits up to ten
    seconds for it to report the current connection info.
     */
    public static WifiInfo makeRequest(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForegroundService(new Intent(context, WiFiInfoRequest.class));
            Logger.info(logTag, "makeRequest - pushed to worker");
        }

        try {
            synchronized (lock) {
                // Returns after a notify or after 10000 ms; on timeout the result is whatever the
                // static field holds, possibly null. Below Q no service is started, so only a
                // notify from elsewhere ends the wait early.
                lock.wait(10000);
            }
        } catch (Throwable t) {
            Logger.error(logTag, "Throwable in thread: " + t.toString());
        } finally {
            Logger.info(logTag, "Done");
        }

        return connectionInfo;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        connectionHandler = new ConnectionInfoHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification id 201 uses the login notification, since the service is started with
        // startForegroundService.
        startForeground(201,
                NotificationFactory.getInstance().getLoginNotification(this));

        Message msg = connectionHandler.obtainMessage(0);
        connectionHandler.sendMessage(msg);

        return Service.START_NOT_STICKY;
    }
}
