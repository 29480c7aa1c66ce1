/*
 * State-machine payload that pairs a configuration response string with the HttpResponse2 it came
 * with. Both values are final, fixed in the constructor and read back through getters.
 */
package app.network.result;

import app.http2.HttpResponse2;
import com.sollevel.statemachine.Payload;

public class ConfigHttpResponse extends Payload {
    private final String configResponse;
    private final HttpResponse2 httpResponse;

    public ConfigHttpResponse(String portalUrl, String currentConfig, HttpResponse2 response) {

        configResponse = currentConfig;
        httpResponse = response;
    }

    public String getConfigResponse() {
        return configResponse;
    }

    public HttpResponse2 getHttpResponse() {
        return httpResponse;
    }
}
