/*
 * Captcha launch event whose URL is fixed at construction.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.GisPreLoginData;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The gateway asks for a captcha at the given URL. Subclasses set either lookupInfo or payload.
 */
public class CaptchaLaunchEvt extends StateMachineEvent
{
	private final String captchaURL;
	protected GisPreLoginData lookupInfo;

	public CaptchaLaunchEvt(String captchaURL)
	{
		super("CaptchaLaunchEvt");
		this.captchaURL = captchaURL;
	}

	public String getCaptchaURL()
	{
		return captchaURL;
	}

	/**
	 * lookupInfo wins over the inherited payload, so a subclass that sets both hands handlers the
	 * GisPreLoginData; with neither set, the inherited field is returned as is.
	 */
	@Override
	public Payload getPayload()
	{
		return lookupInfo != null ? lookupInfo : payload;
	}
}
