/*
 * Wraps the logoff URL and TLS protocols in a LogoutPayload, which the logoff step reads back
 * through its getters.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.LogoutPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Logs off through the given logoff URL.
 */
public class LogoffEvt extends StateMachineEvent
{
	public LogoffEvt(String logoffUrl, String[] tlsProtocols)
	{
		super("LogoffEvt");
		payload = new LogoutPayload(logoffUrl, tlsProtocols);
	}
}
