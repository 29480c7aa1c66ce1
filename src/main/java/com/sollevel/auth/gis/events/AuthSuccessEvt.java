/*
 * Immutable success event: all three values are fixed in the constructor with no setters. It keeps
 * its data in fields rather than in a payload, so handlers read them through the getters.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Login succeeded; carries the logoff URL, the SQM code and the gateway's redirection URL.
 */
public class AuthSuccessEvt extends StateMachineEvent
{
	private final String logoffURL;
	private final int responseCode;
	private final String redirectionURL;

	public AuthSuccessEvt(String logoffURL, int responseCode, String redirectionURL)
	{
		super("AuthSuccessEvt");
		this.logoffURL = logoffURL;
		this.responseCode = responseCode;
		this.redirectionURL = redirectionURL;
	}

	public String getLogoffURL()
	{
		return logoffURL;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public String getRedirectionURL()
	{
		return redirectionURL;
	}
}
