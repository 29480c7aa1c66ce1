/*
 * Turns authentication results into on-net reporting. GIS authenticator responses and
 * connection-failure progress events are posted as integer codes to a Handler, which decides
 * whether the device is on net. An on-net result triggers a once-per-calendar-month event. Both
 * on-net and off-net results may broadcast an OMOnNetEvent carrying the active network's SSID, the
 * stored latitude and longitude, and the profile ID. Counters and lists of already reported access
 * points in ApplicationPrefs, kept per result flag, cap those broadcasts; unregisterEvents removes
 * the listeners subscribed in the constructor.
 */
package com.sollevel.conn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.wifi.WifiNetwork;
import app.connect.model.ConnectionState;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorManager;
import app.network2.NetworkService;
import app.events.OMEventReceiver;
import app.events2.EventCenter;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMMonthlyOnNetEvent;
import com.sollevel.events.OMOnNetEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * Uses AuthenticatorEventListener and  NetConnectionFailureListener events
 * to update the netlocation
 *
 */
public class NetLocationHelper {

    /**
     * Shared by all instances, so the handler created by the most recent constructor receives
     * every posted code.
     */
    private static NetLocationHandler handler;
    private static Context context;
    private AuthenticatorEventListener authListener;
    private NetConnectionFailureListener connectionListener;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so codes are processed on
     * that thread.
     */
    public NetLocationHelper(Context context) {
        this.context = context;
        handler = new NetLocationHandler();
        authListener = new AuthenticatorEventListener();
        connectionListener = new NetConnectionFailureListener();
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, authListener);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionListener);
    }

    private class NetLocationHandler extends Handler {

        /**
         * Returns the current month and year in string format.
         * E.g. "May-13"
         *
         * @return String representing the month and year
         */
        private String getCurrentCalendarMonth() {
            // Locale.US keeps the month abbreviation independent of the device language, so the
            // stored value compares equal across runs.
            SimpleDateFormat format = new SimpleDateFormat("MMM-yy", Locale.US);
            Date currentDate = new Date();
            return format.format(currentDate);
        }

        /**
         * Broadcast the OnNetEvent with the current location and profile ID.
         *
         * @param displayGISNotification
         * @param ssid
         */
        private void broadcastOnNetEvent(boolean displayGISNotification, String ssid) {
            // Any exception while gathering values or broadcasting is logged, and the event is
            // dropped.
            try {
                String profileID = ConfigManager.getInstance(context).getProfileID();

                // Latitude and longitude stay empty strings when no locationInfo group exists.
                AccumulatorGroup agrp = AccumulatorManager.getInstance().
                        getAccumulator("locationInfo");

                String latitude = "";
                String longitude = "";

                if (agrp != null){
                    latitude =  agrp.getValue("latitude");
                    longitude = agrp.getValue("longitude");
                }

                OMOnNetEvent onNetEvent = new OMOnNetEvent(displayGISNotification,ssid,latitude,longitude,profileID);
                EventCenter.getInstance().broadcast(onNetEvent);
            } catch (Exception e) {
                ConnectionLog.error("OM.NetLocationHelper", e.getMessage());
            }
        }

        /**
         * Broadcast the monthly OnNet event once per calendar month when on net, then send location info.
         *
         * @param isOnNet
         */
        private void sendMonthlyOnNetEvent(boolean isOnNet) {
            if (isOnNet) {
                // Only send the monthly OnNet event if we are ON NET
                String currentCalendarMonth = getCurrentCalendarMonth();
                String lastSentCalMonth = ApplicationPrefs.getInstance(context).getLastOnNetSentCal();

                // Comparing the formatted months makes the event fire once per month. For example,
                // stored May-13 and current Jun-13 broadcasts and stores Jun-13, and a later
                // on-net result in Jun-13 sends nothing.
                if (!currentCalendarMonth.equals(lastSentCalMonth)) {
                    ConnectionLog.info("OM.NetLocationHelper", "OnNet current cal: ", currentCalendarMonth, " last GA sent cal: ", lastSentCalMonth);

                    // broadcast the OMMonthlyOnNetEvent Event
                    OMMonthlyOnNetEvent onNetEvent = new OMMonthlyOnNetEvent(currentCalendarMonth);
                    EventCenter.getInstance().broadcast(onNetEvent);

                    // set the last reported calendar month = current month
                    ApplicationPrefs.getInstance(context).setLastOnNetSentCal(currentCalendarMonth);
                }
            }
            // Location info is considered for both results, and the flag selects which counter and
            // address list are used.
            sendLocationInfo(isOnNet);
        }

        /**
         * Returns whether the space separated address list contains the given BSSID.
         */

        private boolean containsMac(String onNetMacAddrs, String bssid) {
            // Splits on single spaces and compares each token exactly with the BSSID, so the case
            // must match.
            String[] addrs = onNetMacAddrs.split(" ");
            for (String a : addrs) {
                if (a.equals(bssid)) {
                    return true;
                }
            }
            return false;
        }

        private void handleAuthCode(int rc) {
            boolean isOnNet = false;

            // Codes 14407 and 17050 mark on net and 20003 marks off net; any other code returns
            // without reporting anything.
            switch (rc) {
            case 14407:
            case 17050:
                isOnNet = true;
                break;
            case 20003:
                break;
            default:
                // Ignore anything other than success/failure
                return;
            }

            sendMonthlyOnNetEvent(isOnNet);
        }

        private void sendLocationInfo(boolean displayGISNotification) {
            ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(context);
            // A separate counter and address list are kept for the on-net (true) and off-net
            // (false) flag.
            int onNetCounter = applicationPrefs.getOnNetCounter(displayGISNotification);
            String bssid;
            NetworkService networkServ = NetworkService.getInstance(context);
            WifiNetwork network = networkServ.getActiveNetwork();

            if (network == null) {
                ConnectionLog.info("OM.NetLocationHelper",
                        "Active network is null. Not sending location info.");
                return;
            }

            String ssid = network.getSSID();
            bssid = network.getBSSID();
            ConnectionLog.info("OM.NetLocationHelper", "OnNetSuccess = " + displayGISNotification + ","
                    + "Counter is: " + onNetCounter);
            // No location data is sent if ssid is null or empty
            if (ssid != null && ssid.trim().length() != 0) {
                // Location info is sent at most 5 times.
                if (onNetCounter < 5) {
                    String onNetMacAddrsAvailable = applicationPrefs.getOnNetMacAddrs(displayGISNotification);

                    ConnectionLog.info("OM.NetLocationHelper", "OnNet current Accesspoint Mac Addr is: " + bssid + "," + "Mac Addrs in Prefs is: " + onNetMacAddrsAvailable);
                    // Each new access point is broadcast and counted, while a repeated BSSID sends
                    // nothing and leaves the counter unchanged. For example, at counter 4 it
                    // broadcasts a fifth time, clears the list and sets the counter to 5, after
                    // which the counter check stops further sends for that flag.
                    if (!containsMac(onNetMacAddrsAvailable, bssid)) {
                        // Access point not found in the stored list; broadcast the OnNet event.
                        broadcastOnNetEvent(displayGISNotification, ssid);

                        if (onNetCounter == 4) {
                            // On the last send, erase the stored access points.
                            applicationPrefs.removeOnNetMacAddrs(displayGISNotification);
                        } else {
                            // Otherwise record the current access point
                            onNetMacAddrsAvailable = onNetMacAddrsAvailable + " " + bssid;
                            applicationPrefs.setOnNetMacAddrs(displayGISNotification, onNetMacAddrsAvailable);
                        }
                        applicationPrefs.setOnNetCounter(displayGISNotification, onNetCounter+1);
                    }
                }
            }
        }

        /**
         * Only what=1 carries a code, boxed as an Integer in obj; other messages are ignored.
         */
        public void handleMessage(Message msg) {
            int rc;
            switch (msg.what) {
            case 1: // Received an auth response
                rc = (Integer)msg.obj;
                handleAuthCode(rc);
                break;
            default:
                break;
            }
        }

    }

    /**
     * Only GIS auth notifications are forwarded; other notification types are dropped.
     */
    private class AuthenticatorEventListener extends OMEventReceiver<OMAuthenticatorEvent> {
        public void onEvent(OMAuthenticatorEvent event) {
            AuthNotification n = event.getAuthNotification();
            if (n instanceof GisAuthNotification)
                handleAuthResponse(n.getResponseCode());
        }
    }
    /**
     * Passes on only CONNECTION_FAILED events whose status code is 17100.
     */
    private class NetConnectionFailureListener extends OMEventReceiver<OMConnectionProgressEvent> {
        public void onEvent(OMConnectionProgressEvent event) {
            if (event.getStatus() == ConnectionState.CONNECTION_FAILED &&
                    event.getStatusCode() == 17100){
                handleAuthResponse(event.getStatusCode());
            }
        }
    }

    private void handleAuthResponse(int rc) {
        ConnectionLog.info("OM.NetLocationHelper", "Received auth response: ", rc);
        if ( 17100 != rc) {
            // Posting to the handler moves processing onto the handler's thread instead of running
            // it in the event callback.
            Message e = Message.obtain(handler, 1, Integer.valueOf(rc));
            handler.sendMessage(e);
        }
    }

    /**
     * Unregister all event listeners.
     */
    public void unregisterEvents() {
        // Unsubscribes both listeners; codes already queued on the handler are still processed.
        EventCenter.getInstance().unsubscribe(authListener);
        EventCenter.getInstance().unsubscribe(connectionListener);
    }

}
