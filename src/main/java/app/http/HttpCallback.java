/*
 * Callback contract for asynchronous HttpInterface requests, which hands back the request object
 * that ended.
 */
package app.http;

/**
 * Told by HttpInterface when an asynchronous request has ended (not when it was aborted); the
 * status, body and headers are read from the HttpInterface itself.
 */
public interface HttpCallback {
    void httpInterfaceCallback(HttpRequest request);
}
