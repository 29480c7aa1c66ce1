/*
 * Adds nothing to GisState beyond its fixed name, FinalState.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * Reaching this state shuts the GIS machine down.
 */
public class FinalState extends GisState
{
    public FinalState(StateMachine stateMachine)
    {
        super("FinalState", stateMachine);
    }
}
