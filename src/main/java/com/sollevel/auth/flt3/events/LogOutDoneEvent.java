package com.sollevel.auth.flt3.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event signalling that the FLT3 logout is done
 */
public class LogOutDoneEvent extends StateMachineEvent
{
	public LogOutDoneEvent()
	{
		// The name passed to the superclass identifies this event to the state machine.
		super("LogOutDoneEvent");

	}
}
