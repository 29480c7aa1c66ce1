/*
 * Event with no data, known to the machine only by its name, ExitEvt.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class ExitEvt extends StateMachineEvent {

    public ExitEvt() {
        super("ExitEvt");
    }
}
