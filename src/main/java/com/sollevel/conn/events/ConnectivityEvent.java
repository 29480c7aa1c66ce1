/*
 * Gives every connectivity event a name through StateMachineEvent. The class is abstract, so only
 * named subclasses are ever sent.
 */
package com.sollevel.conn.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Base class of the events that drive the connection state machine (app.network.ConnectionManager).
 * Subclasses set the payload that the destination state reads.
 */
public abstract class ConnectivityEvent extends StateMachineEvent {

	public ConnectivityEvent(String name) {
		super(name);
	}
}
