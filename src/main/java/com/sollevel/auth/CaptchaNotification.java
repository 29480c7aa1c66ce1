package com.sollevel.auth;

/**
 *  CaptchaNotification
 *  Defines data sent in a CaptchaNotification
 */
public class CaptchaNotification extends AuthNotification
{
    /**
     * Each value is a step in the captcha flow that the auth notification reports.
     */
    public enum CaptchaState
    {
        DisplayCaptcha,     // Displays captcha page.
        CloseCaptcha,       // Close captcha page and do authentication
        CloseCaptchaLoginFail, // Close captcha page and inform the user about incorrect captcha
        CaptchaSuccess,     // captcha tried success.
        GatewayReject,      // gateway rejected the request
        Timeout             // server timeout
    }

    private CaptchaState captchaState;
    private String captchaUrl;

    public CaptchaNotification(CaptchaState captchaState)
    {
        // Captcha notifications always pass 0 to the base notification.
        super(0);
        this.captchaState = captchaState;
    }

    public CaptchaState getCaptchaState()
    {
        return captchaState;
    }

    public String getCaptchaUrl()
    {
        return captchaUrl;
    }

    /**
     * Optional; getCaptchaUrl returns null until this is set.
     */
    public void setCaptchaUrl(String url)
    {
        this.captchaUrl = url;
    }
}
