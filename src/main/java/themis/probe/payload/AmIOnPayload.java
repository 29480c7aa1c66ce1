/*
 * Probe payload that adds the AmIOn HTTP response and a ConfigHttpResponse result to the network
 * and auth method. Both are final and fixed at construction, and the getters return them as
 * stored.
 */
package themis.probe.payload;

import app.connect.model.AuthMethod;
import app.http2.HttpResponse2;
import app.network.result.ConfigHttpResponse;
import app.wifi.WifiNetwork;

public class AmIOnPayload extends ProbePayload {

    private final HttpResponse2 amIOnResponse;
    private final ConfigHttpResponse amIOnResult;

    public AmIOnPayload(WifiNetwork network, AuthMethod authMethod,
            HttpResponse2 amIOnResponse, ConfigHttpResponse amIOnResult) {
        super(network, authMethod);
        this.amIOnResponse = amIOnResponse;
        this.amIOnResult = amIOnResult;
    }

    public HttpResponse2 getAmIOnResponse() {
        return amIOnResponse;
    }

    public ConfigHttpResponse getAmIOnResult() {
        return amIOnResult;
    }
}
