/*
 * Extends Flt2Payload with a mutable network name, while the session id and originating server go
 * to the base constructor.
 */
package com.sollevel.auth.flt2.payload;

/**
 * The gateway session to validate the captcha for, and the network it is shown for.
 */
public class CaptchaPayload extends Flt2Payload
{
    /**
     * Null until setNetworkName is called, for example through CaptchaLaunchEvent.setNetworkName.
     */
    private String networkName;

    public CaptchaPayload(String jSessionId, String originatingServer)
    {
        super(jSessionId, originatingServer);
    }

    public String getNetworkName()
    {
        return networkName;
    }

    public void setNetworkName(String networkName)
    {
        this.networkName = networkName;
    }
}
