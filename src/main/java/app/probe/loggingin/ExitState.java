/*
 * Placeholder final state that ThemisProbeSM returns from getFinalState; it adds no behaviour.
 */
package app.probe.loggingin;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class ExitState extends State {

    public ExitState(StateMachine parent) {
        super("themis.probe.ExitState", parent);
    }

}
