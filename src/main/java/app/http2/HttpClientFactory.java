/*
 * Hands out the app's HTTP client types: a fresh IpassHttpClient builder from a static method, and
 * new HttpInterface or AsyncHttpClient instances from instance methods.
 */
package app.http2;

import app.http.HttpInterface;

public final class HttpClientFactory
{
    public static IpassHttpClient.IpassHttpClientBuilder getIpassHttpClientBuilder() {
        return (new IpassHttpClient.IpassHttpClientBuilder());
    }

    public HttpInterface getApacheInstance(String host) {
        return (new HttpInterface((app.http.HttpCallback) null, host));
    }

    public HttpInterface getApacheInstance(String host, String[] protocols) {
        return (new HttpInterface((app.http.HttpCallback) null, host, protocols));
    }

    public AsyncHttpClient getURLConnectionInstance() {
        return (new AsyncHttpClient());
    }
}
