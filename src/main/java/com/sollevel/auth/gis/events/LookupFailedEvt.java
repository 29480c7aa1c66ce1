/*
 * Failure event whose error code is a final field set in the constructor; it sets no payload of
 * its own.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The lookup ended without a login URL; carries the failure code.
 */
public class LookupFailedEvt extends StateMachineEvent
{
	private final int errorCode;

	public LookupFailedEvt(int errorCode)
	{
		super("LookupFailedEvt");
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
