/*
 * BroadcastReceiver that turns system and app broadcasts into action intents for HotspotService.
 * onReceive does nothing when a peer app is installed, and when the carrier is not allowed it
 * hides all notifications and stops. Otherwise each recognised action either builds a
 * HotspotService intent, sometimes copying extras, or is handled inline by starting an activity,
 * sending a broadcast, starting a scan or writing preferences. Inline branches either return or
 * leave serviceIntent null. A non-null serviceIntent is limited to this package and started as a
 * service at the end. The "hotspotservice" preferences file holds the boot flag, the next scan
 * time, the connection count and the T&C acceptance flag.
 */
package com.ixvirio.hotspot.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.bha.BlackholeActivity;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Receives broadcasts and uses them to dispatch the processing of the Hotspot
 * service to the HotspotService class.
 */
public class HotspotAgent extends BroadcastReceiver {

    private static final String TAG = "HotspotAgent";

    /**
     * Preference key for the next scan time. SCAN_RESULTS writes it, and nextScanTime and
     * setNextScanTime use the same key.
     */
    @Deprecated
    private static final String NEXT_SCAN_TIME = "next-scan-time";

    /**
     * Preference key set to true when BOOT_COMPLETED is received.
     */
    private static final String BOOT_PROCESSED = "boot-processed";

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a peer app installed the receiver ignores every broadcast, before any logging is
        // set up.
        if (HotspotUtil.isPeerAppInstalled(context)) {
            return;
        }
        
        // This check comes before log setup, so broadcasts on a disallowed carrier leave no log
        // entry. Three kinds of notification are cleared.
        if (!HotspotRadioControl.isCarrierAllowed(context)) {
            // cancel all notifications
            HotspotNotificationManager.getInstance().hideNotification(false);
            HotspotNotificationManager.getInstance().hidePostLoginNotification();
            HotspotNotificationManager.getInstance().hideTCNotification();
            return;
        }

        // Sets the log file name before the first hotspotLog call so the received action is
        // written to the app log.
        Hotspot.hotspotSetLogFileName(context, HotspotService.appLogFileName);

        Intent serviceIntent = null;

        String action = intent.getAction();
        Hotspot.hotspotLog(TAG, "Received: " + action);

        // A new policy object is built per broadcast; it supplies eval-mode-on, scan-interval-max
        // and wifi-control-trigger-low-signal below.
        HotspotPolicy hsPolicy = new HotspotPolicy(context);

        // Each branch either sets serviceIntent for the shared dispatch at the end or handles the
        // action itself and returns.
        if (action.equals("com.ixvirio.hotspot.SchedulerAlarmEvent")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired");

        } else if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {

            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.WiFiState");
            // Falls back to WIFI_STATE_UNKNOWN when the extra is missing and forwards the value
            // unchanged.
            int wifiState = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
            serviceIntent.putExtra("wifi_state", wifiState);
            // Eval-mode processing needs both the policy flag and an accepted EULA; the service
            // intent is sent either way.
            if (hsPolicy.getValueBoolean("eval-mode-on") && isEulaAccepted(context))
                EvalModeManager.processWifiOnOff(wifiState, context);

        } else if (action.equals("android.net.wifi.SCAN_RESULTS")) {
            // If we get a set of wifi scan results then we postpone our next scan.
            SharedPreferences sPrefs = context.getSharedPreferences("hotspotservice",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sPrefs.edit();
            // Postpones the next scan by scan-interval-max seconds, e.g. 300 gives now + 300000
            // ms. This branch sends no service intent.
            long nextScan = System.currentTimeMillis()
                    + (hsPolicy.getValueInteger("scan-interval-max") * 1000);
            prefsEditor.putLong(NEXT_SCAN_TIME, nextScan);
            prefsEditor.commit();

        } else if (action.equals("com.ixvirio.hotspot.DO_LOGIN")) {

            // login requested manually by the user
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.Login");
            // manual_login marks a user-requested login, which the service can tell apart from the
            // upgrade login below.
            serviceIntent.putExtra("manual_login", true);
            
        } else if (action.equals("com.ixvirio.hotspot.DO_LOGOUT")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.Logout");
                    
        } else if (action.equals("android.intent.action.USER_PRESENT")) {

            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.UserActivity");

        } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {

            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.BootCompleted");
            // The boot flag is stored before the offloader is asked to load its resources.
            setBootProcessed(context, true);
            // Ask the offloader to load its resources
            context.sendBroadcast(new Intent("com.ixvirio.offloader.action.LOAD_RESOURCES"));

        } else if (action.equals("android.intent.action.PACKAGE_REPLACED")) {

            // PACKAGE_REPLACED arrives for any package. The data URI's scheme-specific part is the
            // package name ("package:com.x" gives "com.x"), so only an upgrade of this app
            // triggers a login with upgrade=true.
            if ((intent.getData().getSchemeSpecificPart().equals(context.getPackageName()))) {
                // our own package was upgraded
                serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.Login");
                serviceIntent.putExtra("upgrade", true);
            }
        } else if (action.equals("com.ixvirio.hotspot.DO_DISPLAY_TC")) {
            // The T&C activity is the one configured for the T&C notification; with none
            // configured there is none to start.
            String tcActivity = ResourceHelper.getString(context, "DISPLAY_TC_CLASS_DEFAULT");
            if (tcActivity == null || tcActivity.length() == 0) {
                Hotspot.hotspotLog(TAG, "No T&C activity configured");
                return;
            }
            Intent i = new Intent();
            // Starts the configured class inside this package and passes on the broadcast's
            // extras. NEW_TASK is required because a receiver's context is not an activity.
            i.setClassName(context.getPackageName(), tcActivity);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtras(intent);
            Hotspot.hotspotLog(TAG, "Starting activity: " + i.getAction());
            context.startActivity(i);
            return;
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Defaults to -1 when the extra is missing. Only mobile-network changes are forwarded;
            // Wi-Fi changes come through the STATE_CHANGE branch.
            int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
            Hotspot.hotspotLog(TAG, "CONNECTIVITY_ACTION: type = " + networkType);
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.NetworkState");
                Hotspot.hotspotLog(TAG, "Sending connectivity event for mobile net");
            }

        } else if (action.equals("android.net.wifi.STATE_CHANGE")) {
            NetworkInfo netinfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.DetailedState detailedState = netinfo.getDetailedState();
            // Only CONNECTING, CONNECTED and DISCONNECTED reach the service; other detailed states
            // are only logged. Eval mode still sees every state.
            if (detailedState.equals(NetworkInfo.DetailedState.CONNECTING)
                    || detailedState.equals(NetworkInfo.DetailedState.CONNECTED)
                    || detailedState.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
                serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.WifiNetworkState");
                serviceIntent.putExtra("networkInfo", netinfo);
                Hotspot.hotspotLog(TAG, "Sending WiFi state change to: " + detailedState.toString()
                        + " with " + netinfo.toString());
            } else {
                Hotspot.hotspotLog(TAG, "Not sending WiFi state change for: "
                        + detailedState.toString());
            }
            if (hsPolicy.getValueBoolean("eval-mode-on") && isEulaAccepted(context))
                EvalModeManager.processOsNetworkInfo(detailedState, context);

        } else if (action.equals("com.ixvirio.hotspot.DO_UPDATE")) {

            // The url extra is required. It is trimmed before parsing, opened for viewing, and
            // then the main notification is hidden.
            String sUrl = intent.getStringExtra("url");
            if (sUrl == null) {
                Hotspot.hotspotLog(TAG, "No update URL found");
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl.trim()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            HotspotNotificationManager.getInstance().hideNotification(false);
            return;
        } else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
            WiFiManager mWifiMgr = HotspotRadioControl.selectWiFiManager(context);
            // With no manager selected, the AP state change is dropped without telling the
            // service.
            if (mWifiMgr == null) {
                return;
            }

            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.APState");
            serviceIntent.putExtra("enabled", mWifiMgr.isWifiApEnabled());
        } else if (action.equals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW")) {
            // Sent as a broadcast limited to this package rather than as a service intent, so
            // serviceIntent stays null.
            Intent i = new Intent("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow");
            i.putExtras(intent);
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);
        } else if (action.equals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED")) {
            serviceIntent = new Intent(
                    "com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared");
        } else if (action.equals("android.intent.action.ACTION_SHUTDOWN")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.SystemShutdown");
        } else if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.PowerConnected");
        } else if (action.equals("com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED")) {
                serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.EULANoticeCleared");
        } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.PowerDisconnected");
        } else if (action.equals("android.intent.action.SIG_STR")) {
            // Signal-strength broadcasts are forwarded, with all their extras, only when the
            // policy enables the low-signal trigger.
            if (hsPolicy.getValueBoolean("wifi-control-trigger-low-signal")) {
                serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.SignalStrength");
                serviceIntent.putExtras(intent);
            }
        } else if (action.equals("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm");
        } 
        else if (action.equals("com.ixvirio.hotspot.DO_MANUAL_LOGIN")) {
            // The login page URL comes from the "wifi_manual_login_url" resource rather than from
            // the intent.
            String sUrl = ResourceHelper.getString(context, "wifi_manual_login_url");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            HotspotNotificationManager.getInstance().hideNotification(false);
            return;
        } else if (action.equals("com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM")) {
            // -1 marks a missing type extra; the value is forwarded unchanged.
            int timerType = intent.getIntExtra("type", -1);
            serviceIntent = new Intent(
                    "com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired");
            serviceIntent.putExtra("type", timerType);
        } else if (action.equals("com.ixvirio.hotspot.AlarmTaskAction")) {
            String task = intent.getStringExtra("task");
            // Without a task extra nothing is sent to the service.
            if (task != null) {
                serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.AlarmTask");
                serviceIntent.putExtra("task", task);
            }
            
        }
        else if (action.equals("com.ixvirio.hotspot.qa.TRIGGER_DISABLE_WIFI")) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi");
        }
        else if (action.equals("com.ixvirio.hotspot.DO_SCAN")) {
            WiFiManager mWifiMgr = HotspotRadioControl.selectWiFiManager(context);
            if (mWifiMgr == null) {
                return;
            }
            // Only starts the scan. Its results come back later as a SCAN_RESULTS broadcast, which
            // moves the next scan time forward.
            mWifiMgr.startScan();
            return;
        } 
        else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.AirplaneModeChange");
            serviceIntent.putExtras(intent);
        }
        else if (action.equals("com.ixvirio.hotspot.HOTSPOT_STATUS")) {
            
            // -1 when the status extra is missing.
            int status = intent.getIntExtra("status", -1);
            Hotspot.hotspotLog(TAG, "Got status event: " + status);

            boolean periodic = intent.getBooleanExtra("periodic", false);
            // Only a non-periodic online status counts as a new connection. The stored count goes
            // up by one and is committed, e.g. 4 becomes 5.
            if (status == HotspotService.HOTSPOT_STATUS_ONLINE && !periodic) { // connected
                SharedPreferences sPrefs = context.getSharedPreferences("hotspotservice",
                        Context.MODE_PRIVATE);

                int connectionCount = sPrefs.getInt("wifi-connection-count", 0);
                
                connectionCount++;
                SharedPreferences.Editor prefsEditor = sPrefs.edit();
                prefsEditor.putInt("wifi-connection-count", connectionCount);
                prefsEditor.commit();
                              
                if (connectionCount == -666) { //disabled for now
                  HotspotRatingActivity.showNotification(context);
                }
            }

            
            // Update the internal hotspot usage counters.
            HotspotService service = HotspotService.getInstance();
            // Counters are refreshed for every status event, but only while a HotspotService
            // instance exists.
            if (service != null) {
                service.getHotspotSessionReporter().getUpdatedCounterValues(false);
            } else {
                Hotspot.hotspotLog(TAG, "HotspotSessionReporter: service was null.");
            }
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            
            // Update the internal hotspot usage counters.
            HotspotService service = HotspotService.getInstance();
            if (service != null) {
                service.getHotspotSessionReporter().getUpdatedCounterValues(false);
            } else {
                Hotspot.hotspotLog(TAG, "HotspotSessionReporter: service was null.");
            }
        } else if (action.equals("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT")) {
            processHNDIntents(context, intent);
        } else if (action.equals("com.ixvirio.hotspot.bha.DO_BLACKHOLE_NOTIFY")) {
            // The main notification is hidden before the dialog for the intent's ssid is shown.
            HotspotNotificationManager.getInstance().hideNotification(false);
            BlackholeActivity.showBlackholeDialog(context, intent.getStringExtra("ssid"));
            return;
        }
        
        if (serviceIntent != null) {
            Hotspot.hotspotLog(TAG, "Sending action: " + serviceIntent.getAction());
            // setPackage makes the service intent explicit to this app; Android 5.0 and later
            // reject implicit intents passed to startService.
            serviceIntent.setPackage(context.getPackageName());
            context.startService(serviceIntent);
        }
    }

    /**
     * Popup mode 0 shows a notification and mode 1 broadcasts the seen-hotspot flow directly; any
     * other mode does neither. The "notification-shown" counter is incremented in every mode.
     */
    private void processHNDIntents(Context context, Intent intent) {
        String ssid = intent.getStringExtra("ssid");
        if (HND.popupMode() == 0) {
            HotspotNotificationManager.getInstance().displayHNDNotification(intent, ssid);
        } else if (HND.popupMode() == 1) {
            // The ssid is passed through CoreUtils.unhexString only for this log message; the
            // forwarded intent keeps the original extra.
            Hotspot.hotspotLog(TAG, "Direct HND popup for ssid " + CoreUtils.unhexString(ssid));
            Intent i = new Intent("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow");
            i.putExtras(intent);
            Hotspot.hotspotLog(TAG, "Sending action: " + i.getAction());
            context.sendBroadcast(i);
        }
        HotspotHNDReport.incCounter(context, "notification-shown");
    }    
    
    @Deprecated
    private static boolean isBootProcessed(Context context) {

        SharedPreferences sPrefs = context.getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE);
        // False when the flag has never been written.
        return sPrefs.getBoolean(BOOT_PROCESSED, false);
    }

    @Deprecated
    private static long nextScanTime(Context context) {

        SharedPreferences sPrefs = context.getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE);
        // 0 when no scan time has been stored.
        return sPrefs.getLong(NEXT_SCAN_TIME, 0);
    }

    private static void setBootProcessed(Context context, boolean on) {
        SharedPreferences sPrefs = context.getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sPrefs.edit();

        prefsEditor.putBoolean(BOOT_PROCESSED, on);
        // commit writes synchronously, so the flag is stored before onReceive continues.
        prefsEditor.commit();
    }

    @Deprecated
    private static void setNextScanTime(Context context, long when) {

        SharedPreferences sPrefs = context.getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sPrefs.edit();

        prefsEditor.putLong(NEXT_SCAN_TIME, when);
        prefsEditor.commit();
    }

    private static boolean isEulaAccepted(Context context) {
       
        // When the "global_tc_required" resource is false, the EULA counts as accepted. Otherwise
        // global-tc-accepted must be exactly 1, and the default of 0 means not accepted.
        if(ResourceHelper.getBoolean(context, "global_tc_required")){
            
            SharedPreferences sPrefs = context.getSharedPreferences("hotspotservice", 
                    Context.MODE_PRIVATE);
            int value = sPrefs.getInt("global-tc-accepted", 0);
            if(value == 1)
                return true;
            else 
                return false;
        }
        else   
            return true;
    }
}
