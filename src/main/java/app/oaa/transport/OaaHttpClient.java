/*
 * Posts a JSON message to one endpoint and turns the reply into a status callback.
 * sendHttpRequestSync blocks on the post and records the session, dialer and request values in
 * fields. dispatchResponse then routes the reply by HTTP code, and parseAndNotify maps it to a
 * status string for the AuthResponseListener. Each call overwrites those fields, so an instance
 * always reports the values of its latest call.
 */
package app.oaa.transport;

import app.http2.HeaderMap;
import app.http2.HttpResponse2;
import app.http2.IpassHttpClient;
import app.oaa.AuthResponseListener;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.data.OAAResponse;

public class OaaHttpClient {
    private static final String TAG = "SMC.OAA";

    /**
     * Set by each sendHttpRequestSync call and read back by dispatchResponse to label the
     * callback.
     */
    private String sessionId;
    private String dialerId;
    private int dialerCounter;
    private int requestType;
    private int sequence;

    private HeaderMap endpointConfig;
    private String endpointUrl;

    private AuthResponseListener listener;

    public OaaHttpClient(String endpointUrl, HeaderMap endpointConfig, AuthResponseListener listener) {
        this.endpointConfig = endpointConfig;
        this.endpointUrl = endpointUrl;
        this.listener = listener;
    }

    /**
     * Maps -1 to oaaTimeout, 500 to oaaUnknown, and 200 to the status and message found in the
     * body. A body Gson cannot parse also gives oaaUnknown, while an empty body parses to null and
     * leaves the status null. Any other code notifies with both values null.
     */
    private void parseAndNotify(int responseFlag, String response, String sessionId, String dialerId, int dialerCounter, int requestType, int sequence){

        OAAResponse parsedResponse = null;
        String status = null;
        String description = null;
        switch (responseFlag) {
            case -1:
                //timed out
                status = "oaaTimeout";
                ConnectionLog.error(TAG, "Timeout on session ID", sessionId);
                break;
            case 200:
                try {
                    Gson gson = new Gson();
                    parsedResponse = gson.fromJson(response, OAAResponse.class);
                } catch (IllegalStateException | JsonParseException e) {
                    status = "oaaUnknown";
                    ConnectionLog.error(TAG, "Json Exception", e.getMessage());
                }
                if (parsedResponse != null) {
                    status = parsedResponse.getStatus();
                    description = parsedResponse.getMessage();
                }
                break;

            case 500:
                //server error
                status = "oaaUnknown";
                ConnectionLog.error(TAG, "Server error", sessionId);
                break;
            default:
        }

        if(listener != null ){
            listener.onResponse(status, description, sessionId, dialerId, dialerCounter, requestType, sequence);
        }

    }

    /**
     * Only -1, 200 and 500 reach the listener. A 401 or any other code is only logged, and the
     * caller learns of it solely through the returned response.
     */
    private void dispatchResponse(HttpResponse2 response){
        int httpResponseCode = response.getResponseCode();
        switch (httpResponseCode) {
            case -1:
            case 200:
            case 500:
                parseAndNotify(httpResponseCode, response.getResponseBody(), sessionId, dialerId, dialerCounter, requestType, sequence);
                break;
            case 401:
                ConnectionLog.error(TAG, "API key not available in the request");
                return;
            default:
                ConnectionLog.error(TAG,"Failed due to error:",response);
        }

    }

    /**
     * The identifiers are saved to fields before posting because dispatchResponse reads them from
     * there. The response is dispatched to the listener and also returned. dialerCounter and
     * dialerId are passed to postSync as well as to the callback.
     */
    public HttpResponse2 sendHttpRequestSync(String sessionID, String message, String dialerId, int dialerCounter, int requestType, int sequence, int timeoutInMs) {
        this.sessionId = sessionID;
        this.dialerCounter = dialerCounter;
        this.requestType = requestType;
        this.sequence = sequence;
        this.dialerId = dialerId;
        IpassHttpClient.IpassHttpClientBuilder builder = new IpassHttpClient.IpassHttpClientBuilder();
        // timeoutInMs sets only the connection timeout on the builder.
        builder.setConnectionTimeout(timeoutInMs);
        builder.setLogRequest(false);
        builder.setLogResponse(false);

        IpassHttpClient client = builder.createUnsafeIpassHttpClient();
        HttpResponse2 response = client.postSync(dialerCounter, message, dialerId,"application/json", endpointUrl, endpointConfig);


        ConnectionLog.info(TAG, "Response from HTTP", response.getResponseBody());
        dispatchResponse(response);
        return response;
    }

}
