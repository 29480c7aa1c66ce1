/*
 * Login request passed to Flt1Authenticator.login, carrying the activate-device endpoint that
 * receives the credentials and the activation-state endpoint that is polled afterwards. Either
 * endpoint may be null.
 */
package com.sollevel.auth.flt1;

import app.passpoint.policy.ProviderConfig;

import com.sollevel.auth.AuthResult;

public class Flt1LoginRequest extends AuthResult {

    private ProviderConfig.ApiInfo activateDeviceApi;
    private ProviderConfig.ApiInfo activationStateApi;

    public Flt1LoginRequest(ProviderConfig.ApiInfo activateDeviceApi, ProviderConfig.ApiInfo activationStateApi)
    {
        this.activateDeviceApi = activateDeviceApi;
        this.activationStateApi = activationStateApi;
    }
    public ProviderConfig.ApiInfo getActivateDeviceApi()
    {
        return activateDeviceApi;
    }
    public ProviderConfig.ApiInfo getActivationStateApi()
    {
        return activationStateApi;
    }

}
