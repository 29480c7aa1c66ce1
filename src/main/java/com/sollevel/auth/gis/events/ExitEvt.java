/*
 * Carries no data; only its name ExitEvt tells it apart.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class ExitEvt extends StateMachineEvent
{
	public ExitEvt()
	{
		super("ExitEvt");
	}
}
