/*
 * Reuses the GIS lookup unchanged; only the name it passes to the parent differs.
 */
package com.sollevel.auth.captcha2.states;

import com.sollevel.statemachine.StateMachine;

/**
 * GIS lookup of the GC authenticator.
 */
public class LookupState extends com.sollevel.auth.gis.state.LookupState
{
    public LookupState(StateMachine stateMachine)
    {
        super("GCLookupState: ", stateMachine);
    }
}
