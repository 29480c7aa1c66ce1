/*
 * Holds a web probe's request URL, user agent and response content, all set only in the
 * constructor and read through getters.
 */
package app.util;

/**
 * Holds the url, response and user agent of a web probe.
 */
public class WebProbeInfo {
    private String url;        // url of http request
    private String response;   // content from http response
    private String userAgent;

    public WebProbeInfo(String url, String response, String userAgent)
    {
        this.url = url;
        this.response = response;
        this.userAgent = userAgent;
    }

    public String getResponse()  { return response; }
    public String getUrl()      { return url; }
    public String getUserAgent() { return userAgent; }
}
