/*
 * Immutable pair set once in the constructor and built by LogoffEvt; getTLSProtocols returns the
 * held array itself, not a copy.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.Payload;

/**
 * The GIS logoff URL and the TLS protocols to reach it with.
 */
public class LogoutPayload extends Payload
{
	private final String logoutUrl;
	private final String[] tlsProtocols;

	public LogoutPayload(String logoutUrl, String[] tlsProtocols)
	{
		this.logoutUrl = logoutUrl;
		this.tlsProtocols = tlsProtocols;
	}

	public String getLogoutUrl()
	{
		return logoutUrl;
	}

	public String[] getTLSProtocols()
	{
		return tlsProtocols;
	}
}
