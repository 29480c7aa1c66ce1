/*
 * State machine state that passes its simple class name to State and adds no entry, exit or
 * timeout behavior.
 */
package app.wifi.linkstate;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class IdleState extends State {
    public IdleState(StateMachine stateMachine) {
        super(IdleState.class.getSimpleName(), stateMachine);
    }
}
