/*
 * Reports a captcha failure with a fixed error code held in a field of the event, not in a
 * payload.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class CaptchaFailureEvt extends StateMachineEvent
{
	private final int errorCode;

	public CaptchaFailureEvt(int errorCode)
	{
		super("CaptchaFailureEvt");
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
