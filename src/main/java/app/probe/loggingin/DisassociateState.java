/*
 * Finishes a probe run. It may record an end time and broadcast a SUCCESSFUL completion, then
 * removes or disables the probed network's configuration when the connection manager allows it.
 * Finally it posts a StopProbeEvent, which the transition table maps back to the idle state.
 */
package app.probe.loggingin;

import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.wifi.WifiNetwork;

import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.StopProbeEvent;

import themis.probe.ThemisProbeSM;
import themis.probe.payload.ThemisDonePayload;

public class DisassociateState extends State {

    public DisassociateState(StateMachine parent) {
        super("DisassociateState: ", parent);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // The payload must be a ThemisDonePayload; any other type fails the cast.
        ThemisDonePayload payload = (ThemisDonePayload) super.getPayload();
        WifiNetwork network = payload.getProbingNetwork();

        if (payload.getIsSendThemisDone()) {
            // Add the ProbeEndTime accumulator. Will be used when sending the ThemisDone event.
            AccumulatorGroup group = super.getAccumulator();
            group.addLeafAccumulator(new LeafAccumulator(
                    "ProbeEndTime",
                    Long.toString(System.currentTimeMillis())));

            // Send ThemisDone event
            OMThemisProbeEvent themisDoneEvent = new OMThemisProbeEvent(
                    network,
                    payload.getAuthMethod(), group, payload.getSessionId());
            themisDoneEvent.setCompletionType(OMThemisProbeEvent.CompletionType.SUCCESSFUL);

            EventCenter eventCenter = EventCenter.getInstance();
            // Delivered on the calling thread, so listeners see the completion before the network
            // is removed below.
            eventCenter.broadcastOnCurrentThread(themisDoneEvent);
        }

        ConnectionManager cMgr = ConnectionManager.getInstance(appContext);
        // Remove the probed network when that is allowed
        if (cMgr.removeNetworkConfigAllowed(network)) {
            ActivationLog.info(ownerName, stateName, "Disconnect initiated from ThemisProbeSM");
            // Mark the disconnect as initiated by the probe
            StateMachine sm = stateMachine;
            // The flag is set before the removal so that code reacting to the disconnect can tell
            // the probe caused it.
            if (sm instanceof ThemisProbeSM) {
                ((ThemisProbeSM) sm).setDisconnectInitiatedByProbe(true);
            }
            cMgr.getWifiSM().removeNetworkConfigOrDisable(network);
        }

        // Carries the same accumulator so data recorded during the run stays with the machine.
        StateMachineEvent postEvent = new StopProbeEvent();
        postEvent.setAccumulator(super.getAccumulator());
        super.postEvent(postEvent);
    }

    @Override
    public void onExit() {
        super.onExit();
    }
}
