/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android:analytics, not served): tracks the
 * session and timed events in memory and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FlurryAgent {
    private static String sApiKey;
    private static int sSessions;
    private static boolean sLogEnabled = true;
    private static final Set<String> sTimedEvents = new HashSet<String>();

    public static synchronized void init(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static void setLocationCriteria(Criteria criteria) {
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static synchronized void onStartSession(Context context) {
        sSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (sSessions > 0) {
            sSessions--;
        }
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null, false);
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        logEvent(eventId, params, false);
    }

    /**
     * Untimed events and all params are dropped, and only timed event ids are kept until
     * endTimedEvent; Flurry sends every event.
     */
    public static synchronized void logEvent(String eventId, Map<String, String> params, boolean timed) {
        if (timed) {
            sTimedEvents.add(eventId);
        }
    }

    public static synchronized void endTimedEvent(String eventId) {
        sTimedEvents.remove(eventId);
    }
}
