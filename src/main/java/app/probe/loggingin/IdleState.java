/*
 * Initial state of ThemisProbeSM. StartAmiOnEvent leaves it and StopProbeEvent returns to it.
 */
package app.probe.loggingin;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;


public class IdleState extends State {

    public IdleState(StateMachine parent) {
        super("themis.probe.IdleState", parent);
    }
}
