/*
 * Event named AuthSuccessEvt carrying the connect code of a successful activation; the code cannot
 * change after the event is built.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The device was activated; carries the connect code.
 */
public class AuthSuccessEvt extends StateMachineEvent
{
    private final int connectCode;

    public AuthSuccessEvt(int connectCode)
    {
        super("AuthSuccessEvt");
        this.connectCode = connectCode;
    }

    public int getConnectCode()
    {
        return connectCode;
    }
}
