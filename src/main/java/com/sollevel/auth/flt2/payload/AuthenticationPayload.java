/*
 * Immutable holder of the two values the login step needs after captcha validation; the
 * dynamic-password flag it inherits is its only mutable part.
 */
package com.sollevel.auth.flt2.payload;

/**
 * The login URL that the captcha validation returned, and the user agent to call it with.
 */
public class AuthenticationPayload extends Flt2LoginPayload
{
    private final String nextUrl;
    private final String userAgent;

    public AuthenticationPayload(String nextUrl, String userAgent)
    {
        this.nextUrl = nextUrl;
        this.userAgent = userAgent;
    }

    public String getNextUrl()
    {
        return nextUrl;
    }

    public String getUserAgent()
    {
        return userAgent;
    }
}
