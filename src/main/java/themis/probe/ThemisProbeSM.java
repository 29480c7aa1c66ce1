/*
 * State machine that probes one Wi-Fi network with an auth method and a shared diagnostic
 * accumulator. postThemisProbeEvent turns a LINK_CONNECTED status into a StartAmiOnEvent, which
 * moves the machine from idle to AmIOn. From AmIOn a StartLoginEvent moves it to login. A
 * DisassociateEvent leads to the disassociate state, whose StopProbeEvent returns it to idle. On
 * shutdown it broadcasts a FAILED or ABORTED completion, unless a DisassociateEvent was handled.
 */
package themis.probe;

import android.content.Context;

import app.connect.model.AuthMethod;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.wifi.WifiNetwork;
import app.probe.loggingin.AmIOnState;
import app.probe.loggingin.DisassociateState;
import app.probe.loggingin.ExitState;
import app.probe.loggingin.IdleState;
import app.probe.loggingin.LoggingInState;

import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.events.StartAmiOnEvent;
import com.sollevel.themis.probe.events.StartLoginEvent;
import com.sollevel.themis.probe.events.StopProbeEvent;

public class ThemisProbeSM extends StateMachine {

    private IdleState idleState;
    private AmIOnState amIOnState;
    private LoggingInState loginState;
    private DisassociateState disassociateState;
    private ExitState exitState;
    private AnyState anyState;
    /**
     * Cleared once a DisassociateEvent is handled, so shutdown skips its own completion broadcast.
     */
    private boolean broadcastOnShutdown = true;

    // Set when the probe itself disconnects from the probed network.
    private boolean disconnectInitiatedByProbe;
    // Set when the probe is being aborted.
    private boolean themisProbeAborted;

    /**
     * Shared with every event posted here and with broadcastCompletion. postThemisProbeEvent
     * writes to it, so it must not be null when a LINK_CONNECTED status arrives.
     */
    private AccumulatorGroup accumulator = null;
    private WifiNetwork probingNetwork = null;
    private AuthMethod authMethod;

    public ThemisProbeSM(Context context, WifiNetwork network,
            AccumulatorGroup accumulator, AuthMethod authMethod) {
        super(context, "ThemisProbeSM", "OM.ThemisProbeSM");
        this.probingNetwork = network;
        this.accumulator = accumulator;
        this.authMethod = authMethod;
    }

    private boolean handleDisassociate(DisassociateEvent event) {
        broadcastOnShutdown = false;
        return true;
    }

    @Override
    protected void createStates() {
        idleState = new IdleState(this);
        amIOnState = new AmIOnState(this);
        loginState = new LoggingInState(this);
        disassociateState = new DisassociateState(this);
        exitState = new ExitState(this);
        anyState = new AnyState(this);
    }

    @Override
    public com.sollevel.statemachine.State getFinalState() {
        return exitState;
    }

    @Override
    public com.sollevel.statemachine.State getInitialState() {
        return idleState;
    }

    @Override
    public String getOwnerName() {
        return "ThemisProbeSM";
    }

    @Override
    protected void initializeTransitionTable() {
        // DisassociateEvent is registered with anyState as its source; each of the other three
        // events moves between two fixed states.
        addTransition(DisassociateEvent.class, anyState, disassociateState);
        addTransition(StartAmiOnEvent.class, idleState, amIOnState);
        addTransition(StartLoginEvent.class, amIOnState, loginState);
        addTransition(StopProbeEvent.class, disassociateState, idleState);
    }

    public boolean isDisconnectInitiatedByProbe() {
        return disconnectInitiatedByProbe;
    }

    public boolean isThemisProbeAborted() {
        return themisProbeAborted;
    }

    @Override
    protected boolean onEvent(StateMachineEvent event) {
        // The four known event types are accepted and any other event returns false; only
        // DisassociateEvent has a side effect.
        if (event instanceof StartAmiOnEvent) {
            return true;
        } else if (event instanceof StartLoginEvent) {
            return true;
        } else if (event instanceof DisassociateEvent) {
            return handleDisassociate((DisassociateEvent) event);
        } else if (event instanceof StopProbeEvent) {
            return true;
        }
        return false;
    }

    public void postThemisProbeEvent(ThemisProbeEvent probeEvent) {
        // Only LINK_CONNECTED acts; every other status is ignored. The event's network is cast to
        // WifiNetwork, and the login start time is recorded before the event is posted.
        switch (probeEvent.getStatus()) {
        default:
            break;
        case LINK_CONNECTED:
            StateMachineEvent event = new StartAmiOnEvent(
                   (WifiNetwork)probeEvent.getNetwork(), authMethod);

            event.setAccumulator(accumulator);

            // Remember the time when AmIOn was triggered
            accumulator.addLeafAccumulator(new LeafAccumulator(
                    "loginStartTimeMillis",
                    Long.toString(System.currentTimeMillis())));

            super.postEvent(event);
            break;
        }
    }

    public void setAbortingThemisProbe() {
        themisProbeAborted = true;
    }

    public void setDisconnectInitiatedByProbe(boolean disconnectInitiatedByProbe) {
        this.disconnectInitiatedByProbe = disconnectInitiatedByProbe;
    }

    @Override
    public void shutdown() {
        if (broadcastOnShutdown)
            broadcastCompletion();
        super.shutdown();
    }

    private void broadcastCompletion() {
        OMThemisProbeEvent e = new OMThemisProbeEvent(probingNetwork, authMethod, accumulator);

        // A machine still idle at shutdown reports FAILED, and any other state reports ABORTED.
        // For example, a shutdown during AmIOn with no disassociation broadcasts ABORTED. Unlike
        // the event built in DisassociateState, this one gets no session id.
        e.setCompletionType((super.getCurrentState() == idleState) ?
                OMThemisProbeEvent.CompletionType.FAILED : OMThemisProbeEvent.CompletionType.ABORTED);

        EventCenter.getInstance().broadcast(e);
    }
}
