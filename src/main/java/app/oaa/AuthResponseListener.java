/*
 * Callback through which an HTTP client reports a request's result.
 */
package app.oaa;

public interface AuthResponseListener {
    void onResponse(String status, String message, String sessionID, String jsonParams, int requestType, int thisRetryCount, int mRetryLimit);
}
