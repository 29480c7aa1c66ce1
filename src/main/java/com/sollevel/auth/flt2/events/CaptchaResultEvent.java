/*
 * Event that wraps a captcha result from OnCaptchaResultCallback so it can be posted as an OMEvent
 * and read back through getResult.
 */
package com.sollevel.auth.flt2.events;

import com.sollevel.events.OMEvent;
import com.renberen.captcha.OnCaptchaResultCallback;

/**
 * Event carrying the result of a captcha
 */
public class CaptchaResultEvent extends OMEvent
{
	private OnCaptchaResultCallback.Result result;
	public CaptchaResultEvent(OnCaptchaResultCallback.Result result)
	{
		this.result = result;
	}

	public OnCaptchaResultCallback.Result getResult(){return result;}
}
