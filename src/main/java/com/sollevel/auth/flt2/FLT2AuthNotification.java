/*
 * Adds two settable values to the base code: the redirection URL, which is null until set, and the
 * post-login AmIOn flag, which is false until set.
 */
package com.sollevel.auth.flt2;

import com.sollevel.auth.AuthNotification;

/**
 * FLT2 login result: the code, the gateway's redirection URL and whether the connection manager
 * should run its AmIOn check after the login.
 */
public class FLT2AuthNotification extends AuthNotification
{
    private String redirectionUrl;
    private boolean performPostAuthAmIOn;

    public FLT2AuthNotification(int responseCode)
    {
        super(responseCode);
    }

    public String getRedirectionUrl()
    {
        return redirectionUrl;
    }

    public void setRedirectionUrl(String redirectionUrl)
    {
        this.redirectionUrl = redirectionUrl;
    }

    /**
     * The getter and the setter share the name performPostAuthAmIOn and differ only by the boolean
     * argument.
     */
    public boolean performPostAuthAmIOn()
    {
        return performPostAuthAmIOn;
    }

    public void performPostAuthAmIOn(boolean perform)
    {
        performPostAuthAmIOn = perform;
    }
}
