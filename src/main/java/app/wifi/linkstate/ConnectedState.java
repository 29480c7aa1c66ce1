/*
 * A state-machine state that writes an info line to the connection log each time the machine
 * enters or leaves it.
 */
package app.wifi.linkstate;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * The link is up and has its IP address; only adds logging of entry and exit to the base state
 * behaviour.
 */
public class ConnectedState extends State {

    public ConnectedState(StateMachine stateMachine) {
        super(ConnectedState.class.getSimpleName(), stateMachine);
    }

    @Override
    public void onEnter() {
        // The base entry work runs first, so the log line follows it.
        super.onEnter();
        ConnectionLog.info(ownerName, "Entered ConnectedState");
    }

    @Override
    public void onExit() {
        super.onExit();
        ConnectionLog.info(ownerName, "Exit ConnectedState");
    }
}
