/*
 * Only fixes the name InitialState; all behaviour comes from GisState through the constructor.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * Idle state of the GIS machines: a login starts from here and every attempt returns here.
 */
public class InitialState extends GisState
{
    public InitialState(StateMachine stateMachine)
    {
        super("InitialState", stateMachine);
    }
}
