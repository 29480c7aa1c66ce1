/*
 * Failure event with a fixed error code and a flag that starts false, so no AmIOn check is asked
 * for unless setPerformPostAuthAmIOn(true) is called on it.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Login failed with the given code; the flag asks the connection manager for an AmIOn check.
 */
public class AuthFailureEvt extends StateMachineEvent
{
	private final int errorCode;
	private boolean performPostAuthAmIOn;

	public AuthFailureEvt(int errorCode)
	{
		super("AuthFailureEvt");
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public boolean isPerformPostAuthAmIOn()
	{
		return performPostAuthAmIOn;
	}

	public void setPerformPostAuthAmIOn(boolean performPostAuthAmIOn)
	{
		this.performPostAuthAmIOn = performPostAuthAmIOn;
	}
}
