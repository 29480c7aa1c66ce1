/*
 * Abstract pass-through to GisState: subclasses supply their own name, and this class adds no
 * behaviour.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * Base of the GIS states that other authenticators add to the GIS machine.
 */
public abstract class GisBaseState extends GisState
{
    public GisBaseState(String stateName, StateMachine stateMachine)
    {
        super(stateName, stateMachine);
    }
}
