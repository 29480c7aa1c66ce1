/*
 * Connection analytics event that records a captcha encounter: its type, the network SSID and the
 * elapsed time. The constructor takes ssid before timeElapsed, which differs from the field order.
 */
package com.sollevel.events;

public class OMConnectionCaptchaEvent extends OMConnectionAnalyticsBaseEvent {

    private String captchaType;
    private long timeElapsed;
    private String ssid;

    public OMConnectionCaptchaEvent(String captchaType, String ssid, long timeElapsed) {
        this.ssid = ssid;
        this.timeElapsed = timeElapsed;
        this.captchaType = captchaType;
    }

    public String getCaptchaType() {
        return captchaType;
    }

    public String getSsid() {
        return ssid;
    }

    public long getTimeElapsed() {
        return timeElapsed;
    }
}
