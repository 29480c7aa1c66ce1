/*
 * Forwards hotspot analytics events to FlurryAgent, gated by a session flag. The constructor
 * initialises the agent with an API key read from the "flurry_api_key" resource, opens a session
 * and sets location criteria. startSession and endSession toggle mSession. While it is false,
 * every send method and endTimedEvent returns without doing anything, so events raised after
 * endSession and before the next startSession are dropped. Parameterised sends also write one log
 * line listing every key=value pair.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.location.Criteria;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import com.flurry.android.FlurryAgent;

import java.util.Iterator;
import java.util.Map;

/**
 * Implementation of the HotspotAnalytics interface for Flurry
 * (http://www.flurry.com/). The Flurry API is used to send standard
 * and custom events.
 */
public class FlurryHotspotAnalytics implements HotspotAnalytics {
    private static final String TAG = "FlurryHotspotAnalytics";
    private Context mContext = null;
    /**
     * True between startSession and endSession; each send method and endTimedEvent checks it
     * before calling the agent.
     */
    private boolean mSession = false;

    /**
     * Standard constructor which also starts the flurry session.
     * 
     * @param context
     *            Context
     */
    public FlurryHotspotAnalytics(Context context) {
        mContext = context;
        // init runs before startSession so the session opens on an agent that already has its key.
        FlurryAgent.init(mContext, ResourceHelper.getString(context, "flurry_api_key"));
        startSession();

        // Requests a low-power, medium-accuracy location provider that needs no speed, bearing or
        // altitude and has no cost, and hands the criteria to the agent.
        Criteria c = new Criteria();
        c.setPowerRequirement(Criteria.POWER_LOW);
        c.setAccuracy(Criteria.ACCURACY_MEDIUM);
        c.setSpeedRequired(false);
        c.setBearingRequired(false);
        c.setAltitudeRequired(false);
        c.setCostAllowed(false);
        FlurryAgent.setLocationCriteria(c);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixvirio.hotspot.service.HotspotAnalytics#endSession()
     */
    @Override
    public void endSession() {
        Hotspot.hotspotLog(TAG, "endSession");
        FlurryAgent.onEndSession(mContext);
        // Clearing the flag after the agent call turns later sends into no-ops until startSession
        // runs again.
        mSession = false;
    }

    /**
     * Ends a timed event while a session is active.
     */
    public void endTimedEvent(String eventId) {
        if (mSession) {
            FlurryAgent.endTimedEvent(eventId);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixvirio.hotspot.service.HotspotAnalytics#eventsSent()
     */
    @Override
    public void eventsSent() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixvirio.hotspot.service.HotspotAnalytics#sendEvent(java.lang.String)
     */
    @Override
    public void sendEvent(String eventId) {
        if (mSession) {
            FlurryAgent.logEvent(eventId);
            Hotspot.hotspotLog(TAG, "sendEvent " + eventId);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixvirio.hotspot.service.HotspotAnalytics#sendEvent(java.lang.String,
     * java.util.Map)
     */
    @Override
    public void sendEvent(String eventId, Map<String, String> params) {
        // Delegates with timed=false, so the event is logged as untimed.
        sendEvent(eventId, params, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixvirio.hotspot.service.HotspotAnalytics#sendEvent(java.lang.String,
     * java.util.Map, boolean)
     */
    @Override
    public void sendEvent(String eventId, Map<String, String> params, boolean timed) {
        if (mSession) {
            // With timed=true the event stays open in the agent until endTimedEvent is called with
            // the same eventId.
            FlurryAgent.logEvent(eventId, params, timed);
            String s = "sendEvent " + eventId;
            // Builds the log line in the map's iteration order, e.g. eventId "X" with {a=1, b=2}
            // gives "sendEvent X a=1 b=2".
            Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String,String> e = i.next();
                s += " " + e.getKey() + "=" + e.getValue();
            }
            Hotspot.hotspotLog(TAG, s);
        }
    }

    /**
     * Sends a "MISC" event with the given parameters while a session is active.
     */
    public void sendEvent(Map<String, String> params) {
        if (mSession) {
            // Uses the fixed event name "MISC" and always logs it untimed.
            FlurryAgent.logEvent("MISC", params);
            String s = "sendEvent MISC";
            Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String,String> e = i.next();
                s += " " + e.getKey() + "=" + e.getValue();
            }
            Hotspot.hotspotLog(TAG, s);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixvirio.hotspot.service.HotspotAnalytics#startSession()
     */
    @Override
    public void startSession() {
        // The agent's own logging is switched off on every start, and mSession becomes true only
        // after onStartSession returns.
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.onStartSession(mContext);
        mSession = true;
    }

}
