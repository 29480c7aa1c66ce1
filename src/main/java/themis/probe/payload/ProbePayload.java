/*
 * Base payload carrying the probed network and auth method. AmIOnState and DisassociateState cast
 * the state payload to this class or a subclass to read them.
 */
package themis.probe.payload;

import app.connect.model.AuthMethod;
import app.wifi.WifiNetwork;

import com.sollevel.statemachine.Payload;

public class ProbePayload extends Payload {
    private WifiNetwork probingNetwork = null;
    private AuthMethod authMethod;

    public ProbePayload(WifiNetwork network, AuthMethod authMethod) {
        super();
        this.probingNetwork = network;
        this.authMethod = authMethod;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public WifiNetwork getProbingNetwork() {
        return probingNetwork;
    }
}
