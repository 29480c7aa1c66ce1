/*
 * Implements HotspotAnalytics by turning each event into an X-DS-<event> header queued through
 * HotspotHttp.addAliveCheckHeader; eventsSent empties that queue through
 * HotspotHttp.clearAliveCheckHeaders. Session calls do nothing, and mSession and mContext are
 * stored but not read here.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;

import java.util.Map;

public class AliveCheckAnalytics implements HotspotAnalytics {
    
    private static final String TAG = "AliveCheckAnalytics";
    
    private boolean mSession;
    private Context mContext = null;

    public AliveCheckAnalytics(Context context) {
        mSession = false;
        mContext = context;
    }
    
    /**
     * Every character other than a letter, digit or hyphen becomes an underscore, so "app
     * start.v2" gives "app_start_v2".
     */
    private String sanitize(String text) {
        return text.replaceAll("[^A-Za-z0-9-]", "_");
    }
    
    @Override
    public void eventsSent() {
        HotspotHttp.clearAliveCheckHeaders();
    }

    @Override
    public void startSession() {
    }

    @Override
    public void endSession() {
    }

    @Override
    public void sendEvent(String eventName) {
        String format = "X-DS-%s";
        String sanitizedEventName = sanitize(eventName);
        // An event without parameters carries the literal value null.
        String sanitizedParamName = "null";
        String header = String.format(format, sanitizedEventName);
        String value = String.format("%s", sanitizedParamName);  // no params allowed
        HotspotHttp.addAliveCheckHeader(header, value);
    }

    @Override
    public void sendEvent(String eventName, Map<String, String> params) {
        sendEvent(eventName, params, false);
    }

    @Override
    public void sendEvent(String eventName, Map<String, String> params, boolean timed) {
        String format = "X-DS-%s";
        if (timed) {
            Hotspot.hotspotLog(TAG, "Warning: timed events not supported");
        }
        // Each map entry produces one header, all with the same name and each valued key=value;
        // keys and values are not sanitized, and an empty map adds no header.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String sanitizedEventName = sanitize(eventName);
            String paramName = entry.getKey();
            String paramValue = entry.getValue();
            String header = String.format(format, sanitizedEventName);
            String value = String.format("%s=%s", paramName, paramValue);
            HotspotHttp.addAliveCheckHeader(header, value);
        }
    }

}
