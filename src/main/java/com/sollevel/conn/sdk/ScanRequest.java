/*
 * Requests a Wi-Fi scan, either directly or through a short-lived foreground service. makeRequest
 * starts the service on Android O and above when ConnectPolicy allows foreground scans.
 * onStartCommand posts the scan notification, then message 0 to a handler, which starts a worker
 * thread that calls startScan. When the worker finishes, whether it succeeded or not, it posts
 * message 1, and the handler clears the worker and stops the service.
 */
package com.sollevel.conn.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ScanRequest extends Service {

    private static final String LOG_TAG = "SMC.ScanRequest";

    /**
     * Passed to stopSelfResult when the worker ends, and reset to -1 after a successful stop.
     */
    private int startId = -1;
    /**
     * Created in onCreate, before onStartCommand can post to it; the worker reads it back through
     * the weak reference to post the stop message.
     */
    private Handler handler;

    private static List<Message> messages = new ArrayList<>();

    private static class ScanHandler extends Handler {
        private final WeakReference<ScanRequest> serviceRef;

        ScanHandler(ScanRequest service) {
            serviceRef = new WeakReference<>(service);
        }

        /**
         * Non-null while a scan thread runs, so a repeated message 0 starts no second thread until
         * message 1 resets it.
         */
        private WorkerThread worker = null;

        private void startWorker() {
            if (worker == null) {
                worker = new WorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(LOG_TAG, "worker - start");
                        try {
                            // Runs on the worker thread, so the scan request is made off the
                            // handler's thread.
                            Context context = serviceRef.get().getApplicationContext();
                            WifiManager wifiManager =
                                    (WifiManager) context.getSystemService(WIFI_SERVICE);
                            if (wifiManager == null || !wifiManager.startScan()) {
                                Logger.debug(LOG_TAG, "worker - unable to request scan");
                            } else {
                                Logger.debug(LOG_TAG, "worker - scan requested");
                            }
                            Logger.debug(LOG_TAG, "worker - success");
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, "worker - error", e);
                        } finally {
                            // The finally block posts the stop message even when the scan request
                            // throws.
                            final Handler handler = serviceRef.get().handler;
                            if (handler != null) {
                                Logger.debug(LOG_TAG, "worker - stop scan service");
                                handler.sendMessage(handler.obtainMessage(1));
                            }
                        }
                    }
                });
                worker.start();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            ScanRequest service = serviceRef.get();

            // Message 0 starts a scan; message 1 ends the service after the worker finishes.
            switch (msg.what) {
                case 0:
                    startWorker();
                    break;
                case 1:
                    worker = null;
                    if (service.stopSelfResult(service.startId)) {
                        service.startId = -1;
                    } else {
                        // stopSelfResult failed, ignore.  How could this
                        // happen?
                        Logger.warn(LOG_TAG, "handleMessage - stopSelfResult failed with startId: " + service.startId + ".  How did this happen?");
                        // If the service could not be stopped, its foreground notification is at
                        // least removed.
                        service.stopForeground(true);
                    }
                    break;
            }
        }
    }

    /**
     * Requests a Wi-Fi scan, through the foreground service worker when
     * enabled on Android O and above, or directly otherwise.
     *
     * @param context the context used to reach the Wi-Fi service
     * @return always <code>true</code>
     */
    public static boolean makeRequest(Context context) {

        // Connect Policy can denote that(Starting O) all scan requests
        // are processed on behalf of SDK clients using service worker.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ConnectPolicy.getForegroundScanEnabled(context))) {
            // A service started this way must call startForeground soon, which onStartCommand does
            // first.
            context.startForegroundService(
                    new Intent(context, ScanRequest.class));
            Logger.debug(LOG_TAG, "makeRequest - pushed to worker");
        } else {
            WifiManager wifiManager =
                    (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiManager == null || !wifiManager.startScan()) {
                Logger.debug(LOG_TAG, "makeRequest - request denied");
            } else {
                Logger.debug(LOG_TAG, "makeRequest - success");
            }
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(LOG_TAG, "onCreate");

        // Perform initialization here.
        handler = new ScanHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(LOG_TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(LOG_TAG, "onStartCommand - startId: " + startId);
        try {
            // Notification id 200; a failure here is only logged, and the scan still goes ahead.
            startForeground(200,
                    NotificationFactory.getInstance().getScanNotification(this));
        } catch(Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        }

        Message msg = handler.obtainMessage(0);
        handler.sendMessage(msg);
        // With START_NOT_STICKY the system does not restart the service after it is killed, so an
        // interrupted scan request is dropped.
        return Service.START_NOT_STICKY;
    }
}
