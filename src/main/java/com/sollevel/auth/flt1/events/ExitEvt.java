/*
 * Event with no data, identified only by its name, ExitEvt.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

public class ExitEvt extends StateMachineEvent
{
    public ExitEvt()
    {
        super("ExitEvt");
    }
}
