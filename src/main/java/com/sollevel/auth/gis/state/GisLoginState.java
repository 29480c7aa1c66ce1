/*
 * Fixes the state name to GisLoginState and passes the machine on to GisBaseState.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * Login step of the captcha authenticators; it has no behaviour beyond GisState.
 */
public class GisLoginState extends GisBaseState
{
    public GisLoginState(StateMachine stateMachine)
    {
        super("GisLoginState", stateMachine);
    }
}
