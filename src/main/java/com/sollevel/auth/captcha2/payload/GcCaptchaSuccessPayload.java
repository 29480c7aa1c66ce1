/*
 * Payload for the captcha success step: the page HTML is fixed at construction, while the parsed
 * login message and the dynamic-password flag are filled in later through setters.
 */
package com.sollevel.auth.captcha2.payload;

import com.sollevel.auth.gis.parser.GISMessage;
import com.sollevel.statemachine.Payload;

/**
 * The gateway page that reported the solved captcha, and the login reply it holds.
 */
public class GcCaptchaSuccessPayload extends Payload
{
	private final String html;
	private GISMessage gisMessage;
	/**
	 * False unless setHasDynPassword(true) is called.
	 */
	private boolean hasDynPassword;

	public GcCaptchaSuccessPayload(String html)
	{
		this.html = html;
	}

	public String getHtml()
	{
		return html;
	}

	/**
	 * Null until setGISMessage is called; CaptchaSuccessState hands this value straight to
	 * processGISInfo.
	 */
	public GISMessage getGISMessage()
	{
		return gisMessage;
	}

	public void setGISMessage(GISMessage gisMessage)
	{
		this.gisMessage = gisMessage;
	}

	public boolean hasDynPassword()
	{
		return hasDynPassword;
	}

	public void setHasDynPassword(boolean hasDynPassword)
	{
		this.hasDynPassword = hasDynPassword;
	}
}
