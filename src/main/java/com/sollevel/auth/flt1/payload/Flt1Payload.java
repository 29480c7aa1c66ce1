/*
 * Per-attempt data that AuthenticateState reads. The two API endpoints are fixed at construction.
 * The NAI and password start null and are filled by Flt1Authenticator when it handles the
 * AuthenticateEvent, before the request is sent.
 */
package com.sollevel.auth.flt1.payload;

import app.passpoint.policy.ProviderConfig;

import com.sollevel.statemachine.Payload;

public class Flt1Payload extends Payload {
    private final ProviderConfig.ApiInfo activateDeviceApi;
    private final ProviderConfig.ApiInfo activationStateApi;
    private String nai;
    private String password;

    public Flt1Payload(ProviderConfig.ApiInfo activateDeviceApi, ProviderConfig.ApiInfo activationStateApi, String[] tlsProtocols)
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
    public String getNai() { return nai; }
    public String getPassword() { return password; }

    /**
     * Both values are overwritten on each call; getNai and getPassword return whatever was set
     * last.
     */
    public void setUserCreds(String userName, String password)
    {
        this.nai = userName;
        this.password = password;
    }

}
