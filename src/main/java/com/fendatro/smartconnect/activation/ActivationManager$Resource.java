package com.fendatro.smartconnect.activation;

import com.cytaren.proguard.NonObfuscateable;

/**
 * Describes one resource of a job; the flags are kept as strings, not booleans.
 */
public class ActivationManager$Resource implements NonObfuscateable
{
    private String compressed;
    private String direction;
    private String encrypted;
    private String name;
    private String signed;
    private String url;

    public ActivationManager$Resource()
    {
    }

    /**
     * Package-private, unlike the other getters.
     */
    String getCompressed()
    {
        return compressed;
    }

    public String getDirection()
    {
        return direction;
    }

    public String getEncrypted()
    {
        return encrypted;
    }

    public String getName()
    {
        return name;
    }

    public String getSigned()
    {
        return signed;
    }

    public String getUrl()
    {
        return url;
    }
}
