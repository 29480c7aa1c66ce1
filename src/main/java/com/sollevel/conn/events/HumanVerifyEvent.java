package com.sollevel.conn.events;

import com.sollevel.events.OMEvent;
import com.renberen.captcha.OnCaptchaResultCallback;

/**
 * Used for sending out the captcha result to interested recipients.
 */

public class HumanVerifyEvent extends OMEvent {

	/**
	 * Holds the captcha result as received, unchanged.
	 */
	private OnCaptchaResultCallback.Result result;

	/**
	 * The response is stored as given, with no null check.
	 */
	public HumanVerifyEvent(OnCaptchaResultCallback.Result response) {
		this.result = response;
	}

	public OnCaptchaResultCallback.Result getResult() {
		return result;
	}
}
