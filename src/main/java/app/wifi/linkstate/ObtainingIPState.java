/*
 * State machine state that passes its simple class name to State and adds no behavior of its own.
 */
package app.wifi.linkstate;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class ObtainingIPState extends State {
    public ObtainingIPState(StateMachine stateMachine) {
        super(ObtainingIPState.class.getSimpleName(), stateMachine);
    }
}
