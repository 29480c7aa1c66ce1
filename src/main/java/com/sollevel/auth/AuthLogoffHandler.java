/*
 * Declares one callback that receives a provider's ApiInfo record for logoff.
 */
package com.sollevel.auth;

import app.passpoint.policy.ProviderConfig;

public interface AuthLogoffHandler {
	public void logoff(ProviderConfig.ApiInfo authRecord);
}
