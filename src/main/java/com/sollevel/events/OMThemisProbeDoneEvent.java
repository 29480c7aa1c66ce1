/*
 * Event describing a finished probe. The probed WifiNetwork, its AuthMethod, an AccumulatorNode
 * and a session id are fixed at construction, while the completion type stays mutable and is
 * filled in later through its setter.
 */
package com.sollevel.events;

import app.diagnostic.AccumulatorNode;
import app.wifi.WifiNetwork;
import app.connect.model.AuthMethod;

/**
 * Event fired when the Themis ping has been completed; listeners should check
 * for result details.
 * 
 */
public class OMThemisProbeDoneEvent extends OMEvent {

	/**
	 * Neither constructor sets this field, so it stays null until setCompletionType is called.
	 */
	private OMThemisProbeEvent.CompletionType completionType;
	private final AccumulatorNode accumulator;
	private final WifiNetwork probingNetwork;
	private final AuthMethod authMethod;
	private final String sessionId;

	public OMThemisProbeDoneEvent(WifiNetwork probingNetwork, AuthMethod authMethod, AccumulatorNode accumulator) {
		// Delegates with an empty session id, so getSessionId does not return null for events
		// built this way.
		this(probingNetwork, authMethod, accumulator, "");
	}

	public OMThemisProbeDoneEvent(WifiNetwork probingNetwork, AuthMethod authMethod, AccumulatorNode accumulator, String sessionId) {
		this.accumulator = accumulator;
		this.probingNetwork = probingNetwork;
		this.authMethod = authMethod;
		this.sessionId = sessionId;
	}

	public AccumulatorNode getAccumulator() {
		return accumulator;
	}

	public AuthMethod getAuthMethod() {
		return authMethod;
	}

	public OMThemisProbeEvent.CompletionType getCompletionType() {
		return completionType;
	}

	public WifiNetwork getProbingNetwork() {
		return probingNetwork;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setCompletionType(OMThemisProbeEvent.CompletionType completionType) {
		this.completionType = completionType;
	}
}
