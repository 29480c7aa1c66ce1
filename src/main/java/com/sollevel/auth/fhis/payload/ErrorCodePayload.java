/*
 * Payload carrying a single integer error code, which is -1 when none is given.
 */
package com.sollevel.auth.fhis.payload;

import com.sollevel.statemachine.Payload;

public class ErrorCodePayload extends Payload
{
	private int errorCode;

	public ErrorCodePayload()
	{
		errorCode = -1;
	}

	public ErrorCodePayload(int errCode)
	{
		errorCode = errCode;
	}

	public int getmErrorCode()
	{
		return errorCode;
	}
}
