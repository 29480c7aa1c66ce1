package com.fendatro.smartconnect.activation;

import com.cytaren.proguard.NonObfuscateable;

/**
 * Registration outcome inside the activation reply; errCode defaults to 0 when not set.
 */
public class ActivationManager$DSRegisterResponse implements NonObfuscateable
{
    private int errCode;
    private String errMsg;
    private String status;

    public ActivationManager$DSRegisterResponse()
    {
    }

    /**
     * Package-private, so only code in this package reads the error code.
     */
    int getErrCode()
    {
        return errCode;
    }

    public String getErrMsg()
    {
        return errMsg;
    }

    public String getStatus()
    {
        return status;
    }
}
