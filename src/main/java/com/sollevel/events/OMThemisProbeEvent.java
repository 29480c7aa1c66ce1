/*
 * Event describing one Themis probe of a WifiNetwork. The network, auth method, accumulator group
 * and session id are final and fixed at construction. The completion type and AP response are left
 * unset and filled in later through their setters, so the same instance can be updated after it is
 * created.
 */
package com.sollevel.events;

import app.themis.ThemisApResponse;
import app.diagnostic.AccumulatorGroup;
import app.wifi.WifiNetwork;
import app.connect.model.AuthMethod;

public class OMThemisProbeEvent extends OMEvent {
    public enum CompletionType {
        STARTED,
        ASSOCIATED,
        SUCCESSFUL,
        FAILED,
        ABORTED
    }

    private final WifiNetwork probingNetwork;
    private final AccumulatorGroup accumulator;
    /**
     * Null until setCompletionType is called; it is not final so that it can be set after
     * construction.
     */
    private CompletionType completionType;
    /**
     * Null until setThemisAPResponse is called.
     */
    private ThemisApResponse themisAPResponse;
    private final AuthMethod authMethod;
    private final String sessionId;

    public OMThemisProbeEvent(WifiNetwork network, AuthMethod authType, AccumulatorGroup acc) {
        // Delegates with an empty session id, so getSessionId returns an empty string rather than
        // null for events built this way.
        this(network, authType, acc, "");
    }

    public OMThemisProbeEvent(WifiNetwork network, AuthMethod authType, AccumulatorGroup accGroup, String sessionId) {
        accumulator = accGroup;
        probingNetwork = network;
        authMethod = authType;
        this.sessionId = sessionId;
    }

    public AccumulatorGroup getAccumulator() {
        return accumulator;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public CompletionType getCompletionType() {
        return completionType;
    }

    public WifiNetwork getProbingNetwork() {
        return probingNetwork;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ThemisApResponse getThemisAPResponse() {
        return themisAPResponse;
    }

    public void setCompletionType(CompletionType completionType) {
        this.completionType = completionType;
    }

    public void setThemisAPResponse(ThemisApResponse themisAPResponse) {
        this.themisAPResponse = themisAPResponse;
    }
}
