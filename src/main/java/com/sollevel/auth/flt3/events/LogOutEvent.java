package com.sollevel.auth.flt3.events;

import app.passpoint.policy.ProviderConfig.ApiInfo;

import com.sollevel.auth.logoutpayload.LogoutPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event requesting the FLT3 logout, carrying the logout API and the TLS protocols
 */
public class LogOutEvent extends StateMachineEvent
{
	public LogOutEvent(ApiInfo logoutApiInfo, String[] tlsProtocols)
	{
		super("LogOutEvent");
		// Logout API and TLS protocols travel in the payload, not in fields of the event.
		this.payload = new LogoutPayload(logoutApiInfo, tlsProtocols);

	}
}
