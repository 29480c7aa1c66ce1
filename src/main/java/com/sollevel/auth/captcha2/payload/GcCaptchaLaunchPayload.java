/*
 * Immutable payload that carries the gateway message which requested the captcha on to the launch
 * state, which reads it when entered.
 */
package com.sollevel.auth.captcha2.payload;

import com.sollevel.auth.gis.parser.GISMessage;
import com.sollevel.statemachine.Payload;

/**
 * The gateway reply that asked for the captcha.
 */
public class GcCaptchaLaunchPayload extends Payload
{
	private final GISMessage gisMessage;

	public GcCaptchaLaunchPayload(GISMessage gisMessage)
	{
		this.gisMessage = gisMessage;
	}

	public GISMessage getGISMessage()
	{
		return gisMessage;
	}
}
