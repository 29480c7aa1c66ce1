/*
 * State machine state named after its own class that logs under the owner's name when entered and
 * when exited. Apart from that logging, all behavior comes from the base State class.
 */
package app.wifi.linkstate;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class LinkInitiatedState extends State {

    public LinkInitiatedState(StateMachine stateMachine) {
        super(LinkInitiatedState.class.getSimpleName(), stateMachine);
    }

    @Override
    public void onEnter() {
        // The base entry handling runs before the log line is written.
        super.onEnter();
        ConnectionLog.info(ownerName, "Entered LinkInitiatedState");
    }

    @Override
    public void onExit() {
        super.onExit();
        ConnectionLog.info(ownerName, "Exit LinkInitiatedState");
    }
}
