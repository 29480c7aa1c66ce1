/*
 * Carries the captcha state to report when the captcha page is closed; that state is fixed at
 * construction and read back through getCaptchaState.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Asks the authenticator to tell the connection manager to close the captcha page.
 */
public class CloseCaptchaEvent extends StateMachineEvent
{
	private final CaptchaNotification.CaptchaState captchaState;

	public CloseCaptchaEvent(CaptchaNotification.CaptchaState captchaState)
	{
		super("CloseCaptchaEvent");
		this.captchaState = captchaState;
	}

	public CaptchaNotification.CaptchaState getCaptchaState()
	{
		return captchaState;
	}
}
