package com.fendatro.smartconnect.activation;

import com.cytaren.proguard.NonObfuscateable;

/**
 * Client details from the activation reply; the dialer ID is null when absent.
 */
public class ActivationManager$ClientInfo implements NonObfuscateable
{
    private String dialerId;

    public ActivationManager$ClientInfo()
    {
    }

    public String getDialerId()
    {
        return dialerId;
    }
}
