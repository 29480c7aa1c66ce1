package com.sollevel.auth;

import app.diagnostic.AccumulatorGroup;

/**
 * Implementations authenticate to a Wi-Fi network; settings are applied through the setters before
 * login.
 */
public interface AuthController {

    /**
     * Initializes the authentication controller.
     */
    public abstract void initialize();

    /**
     * Uninitializes the authentication controller. 
     */
    public abstract void uninitialize();

    /**
     * Logs into the Wi-Fi network.
     */
    public abstract void login(AuthResult authResult);

    /**
     * Logs off from the Wi-Fi network.
     * 
     * @param disconnectReason the disconnect reason.
     */
    public abstract void logoff(String disconnectReason);

    /**
     * Sets the authentication timeout, in seconds.
     *
     * @param seconds the authentication timeout, in seconds.
     */
    public abstract void setAuthTimeout(int seconds);

    /**
     * Sets the user credentials.
     * 
     * @param userName the user name.
     * @param password the password.
     * @param overwritePassword the flag indicates whether to overwrite the password.
     */
    public abstract void setUserCreds(String userName, String password, boolean overwritePassword);

    /**
     * Sets the list of the TLS protocols used to perform the authentication.
     *
     * @param tlsProtocols the given list of TLS protocols.
     */
    public abstract void setTLSProtocols(String[] tlsProtocols);

    /**
     * Sets whether the authentication is allowed in secure login.
     * 
     * @param allowedInSecureLogin the flag of whether it is allowed in secure login.
     */
    public abstract void setAllowedInSecureLogin(boolean allowedInSecureLogin);
    
    /**
     * Sets whether or not to retry authentication.
     * @param retryAuth the flag of whether to retry authentication.
     */
    public abstract void setAuthRetryEnabled(boolean retryAuth);
    
    /**
     * Sets the session id as part of authentication.
     * @param sessionId the session id.
     */
    public abstract void setSessionId(String sessionId);
    
    /**
     * Sets the accumulator to be used for collecting any diagnostic information.
     * 
     * @param acc the accumulator for diagnostic information.
     */
    public abstract void setAccumulator(AccumulatorGroup acc);
    
    /**
     * Sets the accumulator to be used for collecting any diagnostic information needed for Connection Analysis.
     * 
     * @param acc the accumulator for diagnostic information.
     */
    public abstract void setConnectionFlowAccumulator(AccumulatorGroup acc);
}
