package com.fendatro.smartconnect.activation;

import com.cytaren.proguard.NonObfuscateable;

/**
 * Identity and credential fields from the activation reply; each is null when absent.
 */
public class ActivationManager$Principal implements NonObfuscateable
{
    private String activationEmail;
    private String authToken;
    private String credType;
    private String domain;
    private String ipassIdentity;
    private String password;
    private String prefix;
    private String realIdentity;
    private String secret;
    private String sessionIdentifierPrefix;
    private String userName;

    public ActivationManager$Principal()
    {
    }

    public String getActivationEmail()
    {
        return activationEmail;
    }

    /**
     * Token, credential type and secret are package-private, unlike the other getters.
     */
    String getAuthToken()
    {
        return authToken;
    }

    String getCredType()
    {
        return credType;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getIpassIdentity()
    {
        return ipassIdentity;
    }

    public String getPassword()
    {
        return password;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public String getRealIdentity()
    {
        return realIdentity;
    }

    String getSecret()
    {
        return secret;
    }

    public String getSessionIdentifierPrefix()
    {
        return sessionIdentifierPrefix;
    }

    public String getUserName()
    {
        return userName;
    }
}
