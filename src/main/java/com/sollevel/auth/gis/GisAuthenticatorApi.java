package com.sollevel.auth.gis;

import com.sollevel.auth.AuthController;

/**
 * Authenticator interface for the GIS protocol, adding access to the logoff URL.
 */
public interface GisAuthenticatorApi extends AuthController
{
	/**
	 * The URL is captured from the last successful authentication; it is null until then.
	 */
	String getLogOffURL();
}
