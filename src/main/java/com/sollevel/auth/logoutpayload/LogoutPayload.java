/*
 * Holds the logout API details and TLS protocol list that LogOutState reads on entry. Both are
 * final and set only through the constructor.
 */
package com.sollevel.auth.logoutpayload;

import app.passpoint.policy.ProviderConfig;

import com.sollevel.statemachine.Payload;

public class LogoutPayload extends Payload {

    private final ProviderConfig.ApiInfo logoutApi;
    private final String[] tlsProtocols;
    
    public LogoutPayload(ProviderConfig.ApiInfo logoutApi, String[] tlsProtocols) {
        this.logoutApi = logoutApi;
        this.tlsProtocols = tlsProtocols;
    }
    
    public ProviderConfig.ApiInfo getLogoutApi() {
        return logoutApi;
    }

    public String[] getTLSProtocols() {
        return tlsProtocols;
    }

}
