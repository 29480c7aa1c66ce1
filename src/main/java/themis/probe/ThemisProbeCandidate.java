/*
 * Holds, in final fields, a visible Wi-Fi network together with the auth method and the lookup
 * response chosen for it, so a probe start event can carry all three as one value.
 */
package themis.probe;

import app.connect.model.AuthMethod;
import app.themis.ThemisApResponse;
import app.wifi.WifiNetwork;

public class ThemisProbeCandidate {
    private final ThemisApResponse themisApResponse;

    private final WifiNetwork wifiNetwork;

    private final AuthMethod authMethod;

    /**
     * The argument order differs from the field order: network, auth method, then response.
     */
    public ThemisProbeCandidate(WifiNetwork wifiNetwork, AuthMethod authMethod, ThemisApResponse themisApResponse) {
        this.authMethod = authMethod;
        this.wifiNetwork = wifiNetwork;
        this.themisApResponse = themisApResponse;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public ThemisApResponse getThemisAPResponse() {
        return themisApResponse;
    }

    public WifiNetwork getWiFiNetwork() {
        return wifiNetwork;
    }
}
