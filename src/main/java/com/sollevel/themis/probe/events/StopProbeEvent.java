/*
 * Event with no payload, whose name is fixed to StopProbeEvent through the base constructor.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Ends a Themis probe: the probe machine goes back from disassociating to idle.
 */
public class StopProbeEvent extends StateMachineEvent
{
    public StopProbeEvent()
    {
        super("StopProbeEvent");
    }
}
