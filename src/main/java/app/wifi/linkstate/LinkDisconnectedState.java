/*
 * State machine state that, on entry, posts a LinkDisconnectDoneEvent carrying the network from
 * its payload. Exit only defers to the base State class.
 */
package app.wifi.linkstate;

import app.wifi.WifiNetwork;
import app.wifi.payload.WifiPayload;

import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class LinkDisconnectedState extends State {
    public LinkDisconnectedState(StateMachine stateMachine) {
        super(LinkDisconnectedState.class.getSimpleName(), stateMachine);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // A payload of any other type, or null, fails the instanceof test, so the event then
        // carries a null network.
        WifiNetwork network = getPayload() instanceof WifiPayload ? ((WifiPayload) getPayload()).getWifiNetwork() : null;
        super.postEvent(new LinkDisconnectDoneEvent(network));
    }

    @Override
    public void onExit() {
        super.onExit();
    }
}
