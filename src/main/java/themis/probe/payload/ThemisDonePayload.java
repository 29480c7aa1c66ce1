/*
 * Adds a flag and a session id to the probe payload. DisassociateState reads the flag to decide
 * whether to record ProbeEndTime and broadcast a SUCCESSFUL completion carrying this session id.
 */
package themis.probe.payload;

import app.connect.model.AuthMethod;
import app.wifi.WifiNetwork;

public class ThemisDonePayload extends ProbePayload {

    private final boolean sendThemisDone;

    /**
     * Session id passed along with the ThemisDone event.
     */
    private final String sessionId;

    public ThemisDonePayload(WifiNetwork network, AuthMethod authMethod,
            boolean sendThemisDone, String sessionId) {
        super(network, authMethod);
        this.sendThemisDone = sendThemisDone;
        this.sessionId = sessionId;
    }

    public boolean getIsSendThemisDone(){
        return sendThemisDone;
    }

    public String getSessionId() {
        return sessionId;
    }
}
