/*
 * Marks a connection event as the result of an attempt; it adds no fields, so only the subclass
 * type sets it apart from a progress event.
 */
package com.sollevel.events;

import app.network.NetworkConnection;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.diagnostic.AccumulatorGroup;

/**
 * Events related to connection attempt results.
 */
public class OMConnectionResultEvent extends OMConnectionEvent {

    public OMConnectionResultEvent(ConnectionState status, NetworkConnection network, ConnectTrigger mode, int statusCode,
	    AccumulatorGroup accumulator, String currentSessionId, String baseSessionId, Object extras) {

	super(status, network, mode, statusCode, accumulator, currentSessionId, baseSessionId, extras);
    }
}
