/*
 * State machine state named after its own class that writes a log line under the owner's name on
 * entry and exit. Apart from that logging, all behavior comes from the base State class.
 */
package app.wifi.linkstate;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class LinkConnectingState extends State {

    public LinkConnectingState(StateMachine stateMachine) {
        super(LinkConnectingState.class.getSimpleName(), stateMachine);
    }

    @Override
    public void onEnter() {
        // The base entry handling runs before the log line is written.
        super.onEnter();
        ConnectionLog.info(ownerName, "Entering LinkConnectingState state");

    }

    @Override
    public void onExit() {
        // The base exit handling runs before the exit log line is written.
        super.onExit();
        ConnectionLog.info(ownerName, "Exiting LinkConnectingState state");

    }
}
