package com.sollevel.auth.gis.payload;

import app.http2.HttpResponse2;

import com.sollevel.statemachine.Payload;

/**
 * Class to maintain GIS payload
 * 
 */
public class GisLoginPayload extends Payload
{
	private HttpResponse2 httpResponseData;

	private String startUrl;

	/** the response to the amIOn probe */
	private final String amIOnResponse;
	
	/** The TLS protocols that can be used for HTTP/S connections */
	private String [] tlsProtocols;
	
	/** whether HTTP is allowed in secure logins*/
	private final boolean allowedInSecureLogin;
	
	public boolean getAllowedInSecureLogin()
	{
		return allowedInSecureLogin;
	}
	
	/**
	 * Built from a received HTTP response; startUrl stays null on this path, so callers must check
	 * which constructor was used.
	 */
	public GisLoginPayload(HttpResponse2 httpResponseData, 
							String amIOnResponse, String[] tlsProtocols,
							boolean allowedInSecureLogin)
	{
		this.httpResponseData = httpResponseData;
		this.amIOnResponse = amIOnResponse;
		this.tlsProtocols = tlsProtocols;
		this.allowedInSecureLogin = allowedInSecureLogin;
	}
	
	/**
	 * Built from a start URL; httpResponseData stays null on this path.
	 */
	public GisLoginPayload(String startUrl, String amIOnResponse, 
						String [] tlsProtocols,
						boolean allowedInSecureLogin)
	{
		this.startUrl = startUrl;
		this.amIOnResponse = amIOnResponse;
		this.tlsProtocols = tlsProtocols;
		this.allowedInSecureLogin = allowedInSecureLogin;
	}

	public String getAmIOnResponse()
	{
		return amIOnResponse;
	}

	public HttpResponse2 getHttpResponseData()
	{
		return httpResponseData;
	}

	public String getStartUrl()
	{
		return startUrl;
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller show up in this payload.
	 */
	public String [] getTLSProtocols() 
	{ 
		return tlsProtocols; 
	}
}
