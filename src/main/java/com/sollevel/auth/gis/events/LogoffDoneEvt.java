/*
 * Carries no data; only its name LogoffDoneEvt tells it apart.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class LogoffDoneEvt extends StateMachineEvent
{
	public LogoffDoneEvt()
	{
		super("LogoffDoneEvt");
	}
}
