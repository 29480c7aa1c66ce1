/*
 * Wraps the lookup's findings in a GisAuthenticatePayload; credentials are not part of it and are
 * set on the payload later through setUserCreds.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.GisAuthenticatePayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The lookup found the login URL: posts the credentials there.
 */
public class AuthenticateEvt extends StateMachineEvent
{
	public AuthenticateEvt(String originatingServer, String loginUrl, String abortLoginUrl,
			String[] tlsProtocols, boolean allowedInSecureLogin)
	{
		super("AuthenticateEvt");
		payload = new GisAuthenticatePayload(originatingServer, loginUrl, abortLoginUrl, tlsProtocols,
				allowedInSecureLogin);
	}
}
