/*
 * Callers open a session, send named events, optionally with string parameters or timed, and end
 * the session.
 */
package com.ixvirio.hotspot.service;

import java.util.Map;

/**
 * Analytics sink of the service: Flurry, alive-check headers, or none.
 */
public interface HotspotAnalytics {
    void endSession();

    void eventsSent();

    void sendEvent(String event);

    void sendEvent(String event, Map<String, String> params);

    void sendEvent(String event, Map<String, String> params, boolean timed);

    void startSession();
}
