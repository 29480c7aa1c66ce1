/*
 * Builds JSON reports describing a network switch to mobile or to Wi-Fi and keeps at most one
 * pending report per direction. The record methods put values into a key-to-value map, serialize
 * it with org.json and store the string in the field for its direction, overwriting any earlier
 * report that was never read. getLastReportLte and getLastReportWiFi hand that report out and
 * clear it, so each report is read once. A flag set by flagForCVNNonSelection changes the reason
 * of the next switch to mobile and is reset by every record call.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchReporter {
    // json report keys
    private static final String  CONNECTION_PREFERENCE = "cpref" ;
    private static final String SWITCH_DIRECTION = "swdir";
    private static final String SWITCH_REASON = "swrsn";
    public static final String WIFI_SCORE = "wscr";
    public static final String MOBILE_SCORE = "mscr";
    public static final String HISTORIC_SCORE = "whsrc";
    public static final String WIFI_LINK_SPEED_SCORE = "wlnk";
    public static final String MOBILE_RSRQ_SCORE = "mrsrq";
    public static final String RSSI_SCORE = "rssi";
    public static final String ESTIMATED_WIFI_SCORE = "wescr";

    private static final String TYPE_WIFI = "type_wifi";
    private static final String TYPE_MOBILE = "type_mobile";

    private static final String SEPARATOR = ",";

    private static final String TAG = "SwitchReporter";
    private Queue<String> mReportQueue = new ConcurrentLinkedQueue<String>();
    private String mLastSwitchToLteReport;
    private String mLastSwitchToWifiReport;
    private long mSliderValue = 0;
    /**
     * Read only by recordANSEvent and only for TO_MOBILE, but reset to false at the end of both
     * record methods whatever the direction, so it affects at most the next recorded switch.
     */
    private boolean mFlagForCVNNonSelection;

    /**
     * Hidden default constructor
     */
    SwitchReporter() {
    }

    private double connectivityPreference() {
        // Looked up on every report rather than cached, so each report carries the preference in
        // force when the switch was recorded.
        final IntelligentNetworkManager mgr = HotspotService.getInstance()
                .getIntelligentNetworkManager();
        return mgr.connectivityPreference();
    }

    /**
     * Pre-fix the keys in supplied map with supplied prefix
     *
     * @param aPrefix prefix to be pre-pended to given map keys
     * @param aMap map on which keys being pre-fixed
     * @return new map with pre-fixed keys, or null if aMap is null
     */
    private HashMap<String, Object> prefixMapKeys(String aPrefix,
            HashMap<String, Object> aMap) {
        // Keys are joined as prefix plus key, e.g. prefix "m" with key "rsrq" gives "mrsrq", the
        // value of MOBILE_RSRQ_SCORE.
        HashMap<String, Object> newMap = null;
        if (aMap != null) {
            newMap = new HashMap<String, Object>();
            for (String key : aMap.keySet()) {
                Object value = aMap.get(key);
                newMap.put(aPrefix + key, value);
            }
        }
        return newMap;
    }

    /**
     * Converts map to json representation
     *
     * @param aMap inherently does a String -> Object
     * @return equivalent json object, or null if an entry could not be stored
     */
    private JSONObject serialize2json(Map<String, ?> aMap) {
        JSONObject jsonInfo = new JSONObject();
        try {
            // A single failing put discards the whole object and returns null; org.json's put
            // rejects values such as non-finite doubles.
            final Iterator<?> entries = aMap.entrySet().iterator();

            while (entries.hasNext()) {
                @SuppressWarnings("unchecked")
                final Map.Entry<String, ?> thisEntry = (Map.Entry<String, ?>)entries.next();

                jsonInfo.put(thisEntry.getKey(), thisEntry.getValue());

            }
        } catch (JSONException e) {
            jsonInfo = null;
        }
        return jsonInfo;
    }

    public void flagForCVNNonSelection() {
        mFlagForCVNNonSelection = true;
    }

    /**
     * Hands out a copy and clears the field, so a second call with no new record in between
     * returns null.
     */
    public String getLastReportLte() {
        String returnedValue = mLastSwitchToLteReport != null ? new String(
                mLastSwitchToLteReport) : null;
        // clear pending switch report
        mLastSwitchToLteReport = null;
        return returnedValue;
    }

    public String getLastReportWiFi() {
        String returnedValue = mLastSwitchToWifiReport != null ? new String(
                mLastSwitchToWifiReport) : null;
        // clear pending switch report
        mLastSwitchToWifiReport = null;
        return returnedValue;
    }

    public void recordANSEvent(final Switch switchDir, Map<String, Object> ansValues,
            HashMap<String, Object> mobileMap, HashMap<String, Object> wifiMap) {
        Hotspot.hotspotLog(TAG, "recordANSEvent() - switchDir: " + switchDir);
        Hotspot.hotspotLog(TAG, "recordANSEvent() - ansValues: " + ansValues);
        Hotspot.hotspotLog(TAG, "recordANSEvent() - mobileMap: " + mobileMap);
        Hotspot.hotspotLog(TAG, "recordANSEvent() - wifiMap: " + wifiMap);

        Map<String, Object> reportMap = new HashMap<String, Object>();
        // A switch to mobile while the flag is set reports CVN_NON_SELECTION (ordinal 5); every
        // other case reports ANS (ordinal 0).
        if ((switchDir == Switch.TO_MOBILE) && mFlagForCVNNonSelection) {
            reportMap.put(SWITCH_REASON, Reason.CVN_NON_SELECTION.ordinal());
        } else {
            reportMap.put(SWITCH_REASON, Reason.ANS.ordinal());
        }
        reportMap.put(CONNECTION_PREFERENCE, connectivityPreference());

        // Order of puts decides which value wins: ansValues entries added here replace "swrsn" or
        // "cpref" on equal keys, and the prefixed maps added later replace ansValues entries.
        reportMap.putAll(ansValues);

        // mobile keys get an "m" prefix, wifi keys a "w" prefix
         HashMap<String, Object> mobileData = prefixMapKeys(
                "m", mobileMap);
        HashMap<String, Object> wifiData = prefixMapKeys("w",
                wifiMap);

        if (mobileData != null) {
            reportMap.putAll(mobileData);
        }

        if (wifiData != null) {
            reportMap.putAll(wifiData);
        }

        final String report = serialize2json(reportMap).toString();

        Hotspot.hotspotLog(TAG, "Attempting to report " + report);
        // Any direction other than TO_MOBILE, including null, is stored as the Wi-Fi report.
        if (switchDir == Switch.TO_MOBILE) {
            mLastSwitchToLteReport = report;
        } else {
            mLastSwitchToWifiReport = report;
        }
        mFlagForCVNNonSelection = false;
    }

    public void recordEvent(final Switch switchDir, final Reason switchReason) {
        Map<String, Object> reportMap = new HashMap<String, Object>();
        // Only the reason is reported here, e.g. LOGIN_FAILURE gives {"swrsn":2}, with no
        // preference or link values.
        reportMap.put(SWITCH_REASON, switchReason.ordinal());
        final String report = serialize2json(reportMap).toString();

        Hotspot.hotspotLog(TAG, "Attempting to report " + report);
        if (switchDir == Switch.TO_MOBILE) {
            mLastSwitchToLteReport = report;
        } else {
            mLastSwitchToWifiReport = report;
        }
        mFlagForCVNNonSelection = false;

    }

    public void recordSwitchToMobile(Map<String, Object> ansValues,
            HashMap<String, Object> mobileMap, HashMap<String, Object> wifiMap) {
        recordANSEvent(Switch.TO_MOBILE, ansValues, mobileMap, wifiMap);
    }

    public void recordSwitchToWifi(Map<String, Object> ansValues,
            HashMap<String, Object> mobileMap) {
        // Wi-Fi data is passed as null, so a switch to Wi-Fi report carries no "w"-prefixed keys.
        recordANSEvent(Switch.TO_WIFI, ansValues, mobileMap, null);

    }

    /**
     * Checks for a pending report without consuming it, unlike getLastReportLte.
     */
    public boolean switchToLtePresent() {
        return (mLastSwitchToLteReport != null);
    }

    public boolean switchToWifiPresent() {
        return (mLastSwitchToWifiReport != null);
    }

    /**
     * Reported by ordinal, so reordering or inserting constants changes the numbers already sent
     * for existing reasons; ANS is 0 and RECONNECT is 6.
     */
    enum Reason { // reported by ordinal
        ANS, REMEMBERED_NETWORK, LOGIN_FAILURE, BLACKHOLE_AVOIDANCE, OS_DISCONNECT, CVN_NON_SELECTION, RECONNECT
    }

    enum Switch { // what switches we will be reporting on
        TO_MOBILE, TO_WIFI
    }

}
