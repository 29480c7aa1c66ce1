/*
 * Builds the state machine event that asks for captcha validation, with the user name and password
 * held in a Flt2Payload created in the constructor. The setters forward to that payload, so the
 * captcha APIs, credentials, session id and TLS protocols can be added after the event is built
 * and before it is posted.
 */
package com.sollevel.auth.flt2.events;

import app.passpoint.policy.ProviderConfig.ApiInfo;

import com.sollevel.auth.flt2.payload.Flt2Payload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Captcha validation event posted to the state machine
 */
public class CaptchaValidationEvent extends StateMachineEvent
{
	private static final String NAME = "CaptchaValidationEvent";
	public CaptchaValidationEvent(String userName, String pwd)
	{
		super(NAME);
		this.payload = new Flt2Payload(userName, pwd);
	}


	/**
	 * Each setter casts payload to Flt2Payload, which holds because the constructor assigned one.
	 */
	public void setCaptchaValidationParams(ApiInfo requestApiInfo, ApiInfo validateApiInfo)
	{
		((Flt2Payload)payload).setCaptchaValidationParams(requestApiInfo, validateApiInfo);
	}

    public void setCreds(String userName, String password)
	{
		((Flt2Payload)payload).setCreds(userName, password);
	}

	public void setSessionId(String sessionId)
	{
		((Flt2Payload)payload).setIpassSessionId(sessionId);
	}

	public void setTlsProtocols(String[] protocols)
	{
		((Flt2Payload) this.payload).setTlsProtocols(protocols);
	}
}
