/*
 * A named terminal state that adds nothing to ConnectionState beyond its name and manager.
 */
package com.sollevel.conn.states;

import app.network.ConnectionManager;

/**
 * The state in which the connection state machine stops.
 */
public class FinalState extends ConnectionState {

    public FinalState(ConnectionManager connectionManager) {
        super("FinalState", connectionManager);
    }
}
