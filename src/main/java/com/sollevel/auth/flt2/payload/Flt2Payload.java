/*
 * Carries the data for one captcha validation run: a session id and originating server fixed at
 * construction, plus captcha API endpoints, credentials, TLS protocols and another session id set
 * afterwards through setters. Flt2Authenticator.handleCaptchaValidation sets values of these kinds
 * on the validation event.
 */
package com.sollevel.auth.flt2.payload;

import app.passpoint.policy.ProviderConfig.ApiInfo;

import com.sollevel.statemachine.Payload;

/**
 * Payload carrying the session, captcha api and credential data for the FLT2 state machine
 */
public class Flt2Payload extends Payload
{
    private String          username;
    private String          password;
    /**
     * Final, because these two values come from the lookup result and stay fixed for the run,
     * while every other field is set later and is null until its setter runs.
     */
    private final String    jSessionId;
    private final String    originatingServer;
    private String[]        tlsProtocols;
    private ApiInfo         captchaRequestApi;
    private ApiInfo         captchaValidationApi;
    private String          ipassSessionId;

    public Flt2Payload(String jSessionId, String originatingServer)
    {
        this.jSessionId = jSessionId;
        this.originatingServer = originatingServer;
    }

    public ApiInfo getCaptchaRequestApi() {
        return captchaRequestApi;
    }

    public ApiInfo getCaptchaValidationApi() {
        return captchaValidationApi;
    }

    public String getIpassSessionId() {
        return ipassSessionId;
    }

    public String getJSessionId()
    {
        return jSessionId;
    }

    public String getOriginatingServer()
    {
        return originatingServer;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in the payload.
     */
    public String[] getTlsProtocols() {
        return tlsProtocols;
    }

    public String getUsername() {
        return username;
    }

    public void setCaptchaValidationParams(ApiInfo captchaRequestApi, ApiInfo captchaValidationApi) {
        this.captchaRequestApi = captchaRequestApi;
        this.captchaValidationApi = captchaValidationApi;
    }

    public void setCreds(String un, String pwd) {
        this.username = un;
        this.password = pwd;
    }

    public void setIpassSessionId(String sessionId) {
        ipassSessionId = sessionId;
    }

    public void setTlsProtocols(String[] tlsProtocols) {
        this.tlsProtocols = tlsProtocols;
    }
}
