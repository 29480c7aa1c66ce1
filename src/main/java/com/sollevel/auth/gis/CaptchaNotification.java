/*
 * Auth notification that holds a captcha state fixed at construction and a captcha URL set
 * afterwards; its only constructor always passes status 0 to the superclass.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

public class CaptchaNotification extends AuthNotification 
{
	private CaptchaState captchaState;
	private String captchaUrl;
	
	public CaptchaNotification(CaptchaState captchaState)
	{
		super(0);
		this.captchaState = captchaState;
	}
	
	public CaptchaState getCaptchaState()
	{
		return captchaState;
	}
	
	public String getCaptchaUrl()
	{
		return captchaUrl;
	}
	
	public void setCaptchaUrl(String captchaUrl)
	{
		this.captchaUrl = captchaUrl;
	}
}
