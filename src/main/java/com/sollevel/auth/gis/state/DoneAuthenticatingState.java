/*
 * Defines a GisState named DoneAuthenticatingState that adds no behaviour beyond what GisState and
 * State provide.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

public class DoneAuthenticatingState extends GisState
{

    public DoneAuthenticatingState(StateMachine stateMachine)
    {
        super("DoneAuthenticatingState", stateMachine);
    }
}
