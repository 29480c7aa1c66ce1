/*
 * Poll data for the captcha poll: the URL to poll is fixed at construction from the message's
 * LoginResultsURL, and the message itself stays readable.
 */
package com.sollevel.auth.captcha2.payload;

import com.sollevel.auth.gis.parser.GISMessage;
import com.sollevel.auth.gis.payload.GisPollData;

/**
 * Polls the gateway's LoginResultsURL for the result of the captcha that the user solves.
 */
public class CaptchaPayload extends GisPollData
{
	private final GISMessage gisMessage;

	public CaptchaPayload(GISMessage gisMessage)
	{
		// The message must be non-null, because its URL is read before the field is set.
		super(gisMessage.getLoginResultsURL());
		this.gisMessage = gisMessage;
	}

	public GISMessage getGISMessage()
	{
		return gisMessage;
	}
}
