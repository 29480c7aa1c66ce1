/*
 * Marks a connection event as progress within an attempt; it adds nothing to OMConnectionEvent, so
 * listeners tell progress from results only by type.
 */
package com.sollevel.events;

import app.network.NetworkConnection;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.diagnostic.AccumulatorGroup;

/**
 * Events related to connection attempt progress.
 */
public class OMConnectionProgressEvent extends OMConnectionEvent {

    public OMConnectionProgressEvent(ConnectionState status, NetworkConnection network, ConnectTrigger mode, int statusCode,
	    AccumulatorGroup accumulator, String currentSessionId, String baseSessionId, Object extras) {

	super(status, network, mode, statusCode, accumulator, currentSessionId, baseSessionId, extras);
    }
}
