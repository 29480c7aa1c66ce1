/*
 * Immutable holder of one outcome code that each login type's subclass reuses unchanged.
 */
package com.sollevel.auth;

/**
 * Result that an authenticator reports to the connection manager, carried by an
 * OMAuthenticatorEvent. The status code is the SQM code of the outcome.
 */
public class AuthNotification
{
	private final int responseCode;

	public AuthNotification(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	@Override
	public String toString()
	{
		// The runtime subclass name is printed, so a FLT1AuthNotification with code 5 prints
		// FLT1AuthNotification{responseCode=5}.
		return getClass().getSimpleName() + "{responseCode=" + responseCode + "}";
	}
}
