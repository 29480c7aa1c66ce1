/*
 * Marks the disconnected state. Entering resets the log transaction ID, notifies the accumulator
 * helper, then tries a pending connection and then the MDS check. Probe eligibility is broadcast
 * as true only when neither applies, and exiting always broadcasts it as false.
 */
package com.sollevel.conn.states;

import app.events2.EventCenter;
import app.network.ConnectionManager;

import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * When connection is in idle state, user is disconnected.
 * <p/>
 */
public class IdleState extends ConnectionState {

    public IdleState(ConnectionManager connectionManager) {
        super("IdleState", connectionManager);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionLog.resetTransactionId();

        ConnectionAccumulatorHelper.getInstance(appContext).onIdleState();

        // initiate pending connection if any
        ConnectionManager connectionManager = ConnectionManager.getInstance(appContext);
        // A pending connection takes priority, and the early return skips the MDS check and the
        // probe broadcast.
        if (connectionManager.initiatePendingConnection()) return;

        if (connectionManager.checkAndNotifyMDSConnection())
           return;
        // broadcast ProbeEligible Event, if no pending connection
        EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(true));
    }

    @Override
    public void onExit() {
        super.onExit();
        // Leaving idle always withdraws probe eligibility, even when it was never granted on
        // entry.
        EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(false));
    }

}
