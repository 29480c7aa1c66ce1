/*
 * Immutable payload of one value, set once; CaptchaLaunchEvt can return it in place of its own
 * payload.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.Payload;

/**
 * The pre-login (captcha) page that the gateway sent during lookup.
 */
public class GisPreLoginData extends Payload
{
	private final String preLoginUrl;

	public GisPreLoginData(String preLoginUrl)
	{
		this.preLoginUrl = preLoginUrl;
	}

	public String getPreLoginUrl()
	{
		return preLoginUrl;
	}
}
