/*
 * Immutable record of a connection state change, holding the network, the trigger, a status code,
 * a diagnostics accumulator, two session ids and an untyped extras object.
 * OMConnectionProgressEvent and OMConnectionResultEvent pass their arguments straight to this
 * constructor, so both share these fields and getters.
 */
package com.sollevel.events;

import android.annotation.SuppressLint;

import app.network.NetworkConnection;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.connect.model.NetworkType;
import app.diagnostic.AccumulatorGroup;

/**
 * ParcelCreator is the lint check for a Parcelable type with no CREATOR field, and this class
 * declares none.
 */
@SuppressLint("ParcelCreator")
public class OMConnectionEvent extends OMEvent {

    private final ConnectionState status;
    private final NetworkConnection network;
    private final ConnectTrigger connectionMode;
    private final NetworkType networkType;
    private final int statusCode;
    private final AccumulatorGroup accumulator;
    private final String currentSessionId;
    private final String baseSessionId;
    private final Object extras;

    public OMConnectionEvent(ConnectionState status, NetworkConnection network, ConnectTrigger connectionMode, int statusCode,
	    AccumulatorGroup accumulator, String currentSessionId, String baseSessionId, Object extras) {
	this.status = status;
	this.network = network;
	this.connectionMode = connectionMode;
	// The network type is read once here and not refreshed; a null network gives
	// NetworkType.Undefined.
	this.networkType = (network != null) ? network.getNetworkType() : NetworkType.Undefined;
	this.statusCode = statusCode;
	this.accumulator = accumulator;
	this.currentSessionId = currentSessionId;
	this.baseSessionId = baseSessionId;
	this.extras = extras;
    }

    public AccumulatorGroup getAccumulator() {
	return accumulator;
    }

    public String getBaseSessionId() {
	return baseSessionId;
    }

    public ConnectTrigger getConnectionMode() {
	return connectionMode;
    }

    public String getCurrentSessionId() {
	return currentSessionId;
    }

    /**
     * Typed as Object, so a listener must know what the sender passed before it can cast the
     * value.
     */
    public Object getExtras() {
	return extras;
    }

    public NetworkConnection getNetwork() {
	return network;
    }

    public NetworkType getNetworkType() {
	return networkType;
    }

    public ConnectionState getStatus() {
	return status;
    }

    public int getStatusCode() {
	return statusCode;
    }
}
