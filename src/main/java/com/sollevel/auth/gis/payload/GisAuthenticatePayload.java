/*
 * Splits its data in two: the URLs, TLS protocols and secure-login flag are final and set by the
 * constructor, while the credentials and the retry flag are filled in later through setters. Until
 * setUserCreds runs, username and password are null and the dynamic flag is false.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.Payload;

/**
 * What the authenticate state needs to post the login: the URLs the lookup found, the user's
 * credentials and the connection options.
 */
public class GisAuthenticatePayload extends Payload
{
	private final String originatingServer;
	private final String loginURL;
	private final String abortLoginURL;
	private final String[] tlsProtocols;
	private final boolean allowedInSecureLogin;
	private String username;
	private String password;
	/** true when the password is a dynamic one */
	private boolean dynPassword;
	/**
	 * Starts false; only setAuthRetry changes it.
	 */
	private boolean authRetry;

	public GisAuthenticatePayload(String originatingServer, String loginURL, String abortLoginURL,
			String[] tlsProtocols, boolean allowedInSecureLogin)
	{
		this.originatingServer = originatingServer;
		this.loginURL = loginURL;
		this.abortLoginURL = abortLoginURL;
		this.tlsProtocols = tlsProtocols;
		this.allowedInSecureLogin = allowedInSecureLogin;
	}

	public String getOriginatingServer()
	{
		return originatingServer;
	}

	public String getLoginURL()
	{
		return loginURL;
	}

	public String getAbortLoginURL()
	{
		return abortLoginURL;
	}

	/**
	 * Returns the held array itself, so changes made to it show in this payload.
	 */
	public String[] getTLSProtocols()
	{
		return tlsProtocols;
	}

	public boolean getAllowedInSecureLogin()
	{
		return allowedInSecureLogin;
	}

	/**
	 * Sets all three together, so a later call replaces the earlier credentials as a whole rather
	 * than field by field.
	 */
	public void setUserCreds(String username, String password, boolean dynPassword)
	{
		this.username = username;
		this.password = password;
		this.dynPassword = dynPassword;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public boolean hasDynPassword()
	{
		return dynPassword;
	}

	public void setAuthRetry(boolean authRetry)
	{
		this.authRetry = authRetry;
	}

	public boolean getAuthRetry()
	{
		return authRetry;
	}
}
