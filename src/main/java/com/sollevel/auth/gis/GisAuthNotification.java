/*
 * Extends the base notification with mutable fields that the GIS authenticator fills after
 * construction; each field stays null or false until its setter runs.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

/**
 * GIS login result: the code, the page the gateway redirects to after login, whether the
 * connection manager should run its AmIOn check after the login, and the credentials used.
 */
public class GisAuthNotification extends AuthNotification
{
	private String redirectionUrl;
	private boolean performPostAuthAmIOn;
	private String naiString;
	private String password;

	public GisAuthNotification(int responseCode)
	{
		super(responseCode);
	}

	public String getRedirectionUrl()
	{
		return redirectionUrl;
	}

	public void setRedirectionUrl(String redirectionUrl)
	{
		this.redirectionUrl = redirectionUrl;
	}

	public boolean isPerformPostAuthAmIOn()
	{
		return performPostAuthAmIOn;
	}

	public void setPerformPostAuthAmIOn(boolean performPostAuthAmIOn)
	{
		this.performPostAuthAmIOn = performPostAuthAmIOn;
	}

	/**
	 * Sets both credentials together; getNAIString and getPassword return null until this is
	 * called.
	 */
	public void setCreds(String naiString, String password)
	{
		this.naiString = naiString;
		this.password = password;
	}

	public String getNAIString()
	{
		return naiString;
	}

	public String getPassword()
	{
		return password;
	}
}
