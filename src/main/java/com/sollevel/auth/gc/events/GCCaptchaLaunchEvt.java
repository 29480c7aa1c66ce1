/*
 * Captcha launch event whose base receives the GIS message's redirection URL and whose payload
 * wraps the whole GIS message for the launch step.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gis.events.CaptchaLaunchEvt;
import com.sollevel.auth.gis.parser.GISMessage;
import com.sollevel.auth.captcha2.payload.GcCaptchaLaunchPayload;

/**
 * Captcha launch event built from a GIS message.
 */
public class GCCaptchaLaunchEvt extends CaptchaLaunchEvt {

	public GCCaptchaLaunchEvt(GISMessage gisMessage)
	{
		super(gisMessage.getRedirectionURL());
		this.payload = new GcCaptchaLaunchPayload(gisMessage);
	}
}
