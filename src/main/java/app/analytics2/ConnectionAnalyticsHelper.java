/*
 * Routes connection-related events to the ClientTracker as analytics events. handleEvent checks
 * each event's type in order and calls one private sender per type. Captcha and false-positive
 * events are reported under the connection category. Manual and favourite network lists use their
 * own categories. Visible network scans report only how many networks carry the iPass flag. One
 * lazily created instance keeps the tracker from the first getInstance call.
 */
package app.analytics2;

import android.annotation.SuppressLint;
import android.content.Context;

import app.analytics.ClientTracker;
import app.analytics.CustomDimension;
import app.analytics.TrackerCategory;
import app.util.Logger;
import app.wifi.WifiNetwork;

import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFalsePositiveActionEvent;
import com.sollevel.events.OMManualNetworkChangeEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMVisibleWifiNetworksEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Suppresses the lint warning about locale-less toLowerCase calls used for the category names.
 */
@SuppressLint("DefaultLocale")
public class ConnectionAnalyticsHelper {

    private static ConnectionAnalyticsHelper instance = null;
    private ClientTracker sender;
    private String category = TrackerCategory.CONNECTION.toString().toLowerCase();
    /**
     * Event value used for every send here except the visible-networks count, which passes the
     * literal 1L.
     */
    private long value = 1;

    private ConnectionAnalyticsHelper(Context context, ClientTracker sender){
        this.sender = sender;
    }

    private void sendCaptchaAnalytics(OMConnectionCaptchaEvent event) {
        String action = event.getCaptchaType();
        String ssid = event.getSsid();
        long time = event.getTimeElapsed();
        // Integer division truncates, so for example 2500 ms becomes 2 seconds.
        long timeInSec = time / 1000;
        String timeInSecString = Long.toString(timeInSec);
        StringBuilder label = new StringBuilder(action);
        // Builds a label such as "typeA_Cafe_2" from captcha type "typeA", ssid "Cafe" and 2500 ms
        // elapsed.
        label.append("_").append(ssid).append("_").append(timeInSecString);
        Logger.verbose("OM.ConnectionAnalyticsHelper", "Sending Captcha analytics");
        Logger.verbose("OM.ConnectionAnalyticsHelper", "action = ", action, " ssid = ", ssid, " time elapsed = ",time);
        sender.sendEvent(category, "captchaNetwork", label.toString(), value);
    }

    private void sendFalsePositiveAnalytics(OMFalsePositiveActionEvent event) {
        OMFalsePositiveActionEvent.FalsePositiveAction fpaction = event.getAction();
        String ssid = event.getSsid();
        String mac = event.getMacAddress();
        String profileId = event.getProfileId();
        String latitude = event.getmLat();
        String longitude = event.getmLon();
        // Any action other than ADD or REMOVE leaves this empty, and the event is still sent.
        String action = "";
        if (fpaction == OMFalsePositiveActionEvent.FalsePositiveAction.ADD)
            action = "false+ve";
        else if (fpaction == OMFalsePositiveActionEvent.FalsePositiveAction.REMOVE)
            action = "false+veRemoved";
        Logger.verbose("OM.ConnectionAnalyticsHelper", "Sending False positive analytics event");
        Logger.verbose("OM.ConnectionAnalyticsHelper", "False Positive action = ", fpaction, " ssid = ", ssid, " profileId = ", profileId);
        // LinkedHashMap keeps insertion order, so the packed string lists ssid, mac, profileId,
        // Lat, Lon in that order.
        Map<String, String> fpaMap = new LinkedHashMap<String, String>();
        fpaMap.put("ssid", ssid);
        fpaMap.put("mac", mac);
        fpaMap.put("profileId", profileId);
        fpaMap.put("Lat", latitude);
        fpaMap.put("Lon", longitude);
        String fpParams = AnalyticsParams.getCustomParam(fpaMap);
        Logger.verbose("OM.ConnectionAnalyticsHelper", fpParams);
        // The SSID is sent again as the event label, next to the packed parameters.
        sender.sendCustomDimensionWithEvent(CustomDimension.Connection_Params.index(), fpParams, category, action, ssid, value);
    }

    private void sendManualNetworkAnalytics(OMManualNetworkChangeEvent event){
        String action = "Manual_Network_Change";
        List<String> manualNetworks = event.getManualNetworks();
        // This local category shadows the field, so the event goes under the manual-network
        // category and not under connection.
        String category = TrackerCategory.MANUAL_NETWORK.toString().toLowerCase();
        // The label is the list's toString form, for example "[NetA, NetB]".
        sender.sendEvent(category, action, manualNetworks.toString(), value);
    }

    private void sendPreferredNetworksAnalytics(OMPreferredNetworksEvent event){
        final List<String> listOfPreferredNetworks = event.getPreferredList();
        Logger.debug("OM.ConnectionAnalyticsHelper", new Object[]{"Sending favorite networks list : ", listOfPreferredNetworks});
        String category = TrackerCategory.FAVORITE_NETWORKS.toString().toLowerCase();
        String action = "favorite_networks_change";
        sender.sendEvent(category, action, listOfPreferredNetworks.toString(), value);

    }

    /**
     * The context is passed to the constructor only when the instance is first built; the sender
     * is likewise kept from the first call.
     */
    public static ConnectionAnalyticsHelper getInstance(Context context, ClientTracker sender){
        if(instance ==null){
            instance = new ConnectionAnalyticsHelper(context, sender);
        }
        return instance;
    }

    /**
     * Each event matches at most one branch; event types not listed here, and null, are ignored.
     */
    public void handleEvent(OMEvent event){
        if(event instanceof OMVisibleWifiNetworksEvent) {
            sendVisibleNetworks((OMVisibleWifiNetworksEvent) event);
        } else if(event instanceof OMFalsePositiveActionEvent) {
            sendFalsePositiveAnalytics((OMFalsePositiveActionEvent) event);
        } else if(event instanceof OMConnectionCaptchaEvent) {
            sendCaptchaAnalytics((OMConnectionCaptchaEvent) event);
        }else if(event instanceof OMManualNetworkChangeEvent){
            sendManualNetworkAnalytics((OMManualNetworkChangeEvent)event);
        }else if(event instanceof OMPreferredNetworksEvent){
            sendPreferredNetworksAnalytics((OMPreferredNetworksEvent)event);
        }

    }

    /**
     * Counts scanned networks flagged by isIpassIdentifiedNetwork and sends only that count as the
     * label; for example, 5 visible networks with 2 flagged give "2".
     */
    public void sendVisibleNetworks(OMVisibleWifiNetworksEvent event){
        List<WifiNetwork> listOfNetworks = event.getListOfNetworks();
        long numOfIPassNetworks=0;
        for(WifiNetwork network : listOfNetworks){
            if(network.isIpassIdentifiedNetwork()){
                numOfIPassNetworks++;
            }
        }
        Logger.verbose("OM.ConnectionAnalyticsHelper", "Sending Visible networks analytics");
        Logger.verbose("OM.ConnectionAnalyticsHelper", "Num of networks = ", listOfNetworks.size(), " Num of Northwind Networks = ", numOfIPassNetworks);
        String numOfIPassNetworksString = String.valueOf(numOfIPassNetworks);
        sender.sendEvent(category, "visibleiPassNetworks", numOfIPassNetworksString, 1L);

    }


}
