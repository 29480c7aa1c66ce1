/*
 * Success event named CaptchaSuccessEvt by default; subclasses can pass their own name through the
 * second constructor.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class CaptchaSuccessEvt extends StateMachineEvent
{
	public CaptchaSuccessEvt()
	{
		this("CaptchaSuccessEvt");
	}

	public CaptchaSuccessEvt(String name)
	{
		super(name);
	}
}
