/*
 * Immutable event carrying one TransportNetwork value. The constructor sets it once, and
 * getTransportType returns it without change.
 */
package com.sollevel.events;

import app.connect.model.TransportNetwork;

public class OMInternetValidatedEvent extends OMEvent {

    private final TransportNetwork transportType;

    public OMInternetValidatedEvent(TransportNetwork transportNetwork) {
        transportType = transportNetwork;
    }

    public TransportNetwork getTransportType() {
        return transportType;
    }
}
