/*
 * Captcha poll event named GCCaptchaPollEvt, carrying a CaptchaPayload built from the GIS message
 * so the poll step can read it.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gis.events.CaptchaPollEvt;
import com.sollevel.auth.gis.parser.GISMessage;
import com.sollevel.auth.captcha2.payload.CaptchaPayload;

/**
 * Captcha poll event built from a GIS message
 */
public class GCCaptchaPollEvt extends CaptchaPollEvt {
	private static final String NAME = "GCCaptchaPollEvt";

	public GCCaptchaPollEvt(GISMessage gisMessage)
	{
		super(NAME);
		this.payload = new CaptchaPayload(gisMessage);
	}
}
