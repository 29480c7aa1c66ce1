package com.sollevel.auth;

import com.sollevel.auth.gis.GisAuthenticatorApi;

/**
 * Interface for authentication controllers which supports CAPTCHA. 
 */
public interface CaptchaAuthController extends GisAuthenticatorApi {

    /**
     * Resets the counter used when polling for a CAPTCHA.
     */
    public void resetCaptchaPollCounter();
}
