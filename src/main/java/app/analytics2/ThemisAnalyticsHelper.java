/*
 * Reports results of network lookups and probes to the ClientTracker as analytics events. Find-AP
 * responses are sent only for a successful query. That query must include at least one non-cached
 * answer whose domains match a locally known network marked as a false positive. The matching
 * answers are packed with the request and timing values into one custom-dimension string.
 * False-positive responses and probe completions are sent as plain events labelled with SSID and
 * stripped BSSID.
 */
package app.analytics2;

import android.content.Context;

import app.analytics.ClientTracker;
import app.analytics.CustomDimension;
import app.analytics.TrackerCategory;
import app.network2.NetworkService;
import app.themis.AddressGroup;
import app.themis.NetworkResponseEntry;
import app.themis.ThemisApResponse;
import app.util.Logger;
import app.wifi.WifiNetwork;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThemisAnalyticsHelper {

    private String category = TrackerCategory.THEMIS.toString().toLowerCase();
    /**
     * Event value sent with every event from this class.
     */
    private long value = 1;
    private Context context;
    private static ThemisAnalyticsHelper instance = null;

    private ClientTracker sender;

    private ThemisAnalyticsHelper(Context context, ClientTracker sender){
        this.context = context;
        this.sender = sender;
    }

    private void sendFalsePositiveResponseAnalytics(OMThemisFalsePositiveResponseEvent event){
        WifiNetwork network = event.getNetwork();
        String ssid = network.getSSID();
        String bssid = network.bssidStripped;
        // Produces an "ssid-bssid" label from the network's SSID and stripped BSSID.
        String networkId = String.format("%s-%s", ssid, bssid);
        sender.sendEvent(category, "false_positives", networkId, value);
    }

    private void addSourceEntry(String networkId, String data,
                                ThemisApResponse.ResponseSource src,
                                Map<String, String> cd) {
        // Keys take the form "<networkId>&src=<source>", so one network answered by two sources
        // gets two separate entries.
        String key = String.format("%s&src=%s", networkId, src.toString());
        cd.put(key, data);
    }

    /**
     * The first domain that the network collection finds decides the result; no match, or an
     * unknown status, counts as not a false positive.
     */
    private boolean isThemisFalsePositive(List<String> domains) {
        WifiNetwork net = null;
        for (String domain : domains) {
            net = NetworkService.getInstance(context).getNetworkCollection().findNetwork(domain);
            if (net != null)
                break;
        }

        if (net != null && net.isThemisStatusKnown())
            return net.isThemisFalsePositiveNetwork();
        else
            return false;
    }

    private void sendFindApResponseAnalytics(OMThemisFindAPResponseEvent event) {
        // only non-cached responses for known false positive networks are sent
        boolean sendEvt = false;
        String action = "query_results";
        String label = "";
        // Insertion order is kept: the request first, then per-network entries, then typ and the
        // two times.
        Map<String, String> cd = new LinkedHashMap<String, String>();
        List<AddressGroup> req = event.getNetworkRequestList();
        cd.put("req", AddressGroup.getLogString(req));
        int rc = event.getResponseCode();
        // A non-200 code sets the label "fail" but leaves sendEvt false, so the method returns
        // below without sending.
        if (rc == 200) {
            label = "success";
            for (ThemisApResponse apRes : event.getScanListResponse()) {
                // Cached answers are skipped entirely, even when they describe a false-positive
                // network.
                if (apRes.getSource() == ThemisApResponse.ResponseSource.CACHE) {
                    continue;
                }

                if (isThemisFalsePositive(apRes.domains)) {
                    sendEvt = true;
                    String res = NetworkResponseEntry.
                            getResponseJsonString(apRes.getThemisNetworksResponse());
                    addSourceEntry(apRes.name, res, apRes.getSource(), cd);
                }
            }
        } else {
            label = "fail";
        }

        // Returns when no non-cached false-positive answer was found, which includes every failed
        // query.
        if (!sendEvt) {
            return;
        }

        cd.put("typ", "themis");
        cd.put("dnsquerytime", String.format("%d", event.startTime));
        cd.put("httpquerytime", String.format("%d", event.endTime));
        String cdVal = AnalyticsParams.getCustomParam(cd);
        Logger.verbose("OM.ThemisAnalyticsHelper", "ThemisAnalyticsData : ", cdVal);
        sender.sendCustomDimensionWithEvent(CustomDimension.Extra_Params.index(), cdVal, category, action, label, value);

    }

    private void sendProbeAnalytics(OMThemisProbeEvent event) {
        OMThemisProbeEvent.CompletionType state = event.getCompletionType();
        String action, label;
        // Only these three completion types send an event; any other type sends nothing.
        switch (state) {
            case SUCCESSFUL:
            case ABORTED:
            case FAILED:
                WifiNetwork probeNetwork = event.getProbingNetwork();
                String status = state.toString().toLowerCase();
                action = "probe_completion";
                // The label has the form "ssid-bssid-status", with the status lower-cased, for
                // example ending in "-aborted".
                label = String.format("%s-%s-%s", probeNetwork.getSSID(), probeNetwork.bssidStripped, status);
                sender.sendEvent(category, action, label, value);
        }
    }

    /**
     * The context and sender from the first call are kept; later arguments are ignored.
     */
    public static ThemisAnalyticsHelper getInstance(Context context, ClientTracker sender){
        if(instance ==null){
            instance = new ThemisAnalyticsHelper(context, sender);
        }
        return instance;
    }

    /**
     * Each event matches at most one branch; other event types are ignored.
     */
    public void handleEvent(OMEvent event){
        if(event instanceof OMThemisFindAPResponseEvent) {
            sendFindApResponseAnalytics((OMThemisFindAPResponseEvent) event);

        } else if(event instanceof OMThemisFalsePositiveResponseEvent) {
            sendFalsePositiveResponseAnalytics((OMThemisFalsePositiveResponseEvent) event);

        } else if (event instanceof OMThemisProbeEvent) {
            sendProbeAnalytics((OMThemisProbeEvent) event);
        }
    }

}
