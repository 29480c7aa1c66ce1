/*
 * State machine state whose entry and exit only defer to the base State class. Its behavior lies
 * in the timeout handler: it logs an error and posts a LinkDisconnectedEvent built from the
 * payload's network.
 */
package app.wifi.linkstate;

import app.wifi.WifiNetwork;
import app.wifi.payload.WifiPayload;

import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class LinkDisconnectingState extends State {
    public LinkDisconnectingState(StateMachine stateMachine) {
        super(LinkDisconnectingState.class.getSimpleName(), stateMachine);
    }

    @Override
    public void onEnter() {
        super.onEnter();
    }

    @Override
    public void onExit() {
        super.onExit();
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        ConnectionLog.error(ownerName, "timeout for " + LinkDisconnectingState.class.getSimpleName() + " state, posting Disconnected");
        // Requires a WifiPayload: another payload type fails the cast with ClassCastException, and
        // a null payload throws NullPointerException on getWifiNetwork.
        WifiNetwork network = ((WifiPayload) super.getPayload()).getWifiNetwork();
        super.postEvent(new LinkDisconnectedEvent(network));
    }
}
