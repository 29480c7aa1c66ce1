/*
 * Captcha success event that starts with the page HTML in a GcCaptchaSuccessPayload. The GIS
 * message and the dynamic password flag are added later through setters that forward to that
 * payload.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.parser.GISMessage;
import com.sollevel.auth.captcha2.payload.GcCaptchaSuccessPayload;

/**
 * Captcha success event
 */
public class GCCaptchaSuccessEvt extends CaptchaSuccessEvt
{
	public GCCaptchaSuccessEvt(String html)
	{
		super("GCCaptchaSuccessEvt");
		this.payload = new GcCaptchaSuccessPayload(html);
	}

	public void setGISMessage(GISMessage message)
	{
		((GcCaptchaSuccessPayload)payload).setGISMessage(message);
	}

	public void setHasDynPassword(boolean hasDynPassword)
	{
		((GcCaptchaSuccessPayload)payload).setHasDynPassword(hasDynPassword);
	}
}
