/*
 * Runs the in-flight service check that comes before the AmIOn test. On entry it broadcasts
 * PRE_AMION, then either posts NetworkAccessSuspendedEvent when the device is dozing or in
 * standby, or walks the payload's auth services one at a time. For each service the network may
 * take that service's auth method, a service is built by a factory, and its callbacks decide
 * whether to try the next service, go on to the AmIOn test or post a ServiceWaitEvent. The
 * iterator, current service and listener are fields shared across these asynchronous callbacks.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.ServiceWaitEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.util.inflight.ArchitectureVersion;
import com.sollevel.conn.util.inflight.InflightService2;
import com.sollevel.conn.util.inflight.InflightServiceFactory;
import com.sollevel.conn.util.inflight.ServiceResult;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.Iterator;

import app.net.state.ServiceFailureState;
import app.network.ConnectionManager;
import app.network.result.AuthServicesEvent;
import app.passpoint.policy.ProviderConfig;
import app.util.TextUtil;
import app.wifi.WifiNetwork;

public class PreAmIonState extends ConnectionState {

    /**
     * Created in onEnter and advanced only by handleArchitecture and handleServiceStatus, so each
     * listed service is tried at most once per entry.
     */
    private Iterator<ProviderConfig> authServiceIterator;
    /**
     * The service under test; it goes into the TestAmIOnEvent or ServiceWaitEvent that ends the
     * check, and stays unset when the payload lists no services.
     */
    private ProviderConfig authService;
    private InflightService2 inflightService;
    private InflightStatusListener inflightListener;


    public PreAmIonState(ConnectionManager connMgr) {
        super("PreAmIonState", connMgr);
    }

    /**
     * A network that does not support authentication, or a factory that returns no service, skips
     * the check and goes straight to the AmIOn test. Otherwise results arrive later through
     * inflightListener, not as a return value.
     */
    private void startInflightCheck() {
        WifiNetwork network = (WifiNetwork)((AuthServicesEvent) super.getPayload()).getNetwork();
        if (network.supportsAuthentication()) {
            applyAuthPolicy(network, authService.authMethod);
            // Built after applyAuthPolicy, so the access type comes from the network's auth method
            // as it stands once the policy method has been applied.
            inflightService = InflightServiceFactory.createInflightServiceInstance(NetworkUtil.getAccessType(network.getAuthMethod()), authService, appContext);
            if (inflightService != null) {
                ConnectionLog.info("PreAmIonState", "Starting InflightService test");
                inflightService.setServiceStatusCallback(inflightListener);
                inflightService.checkInflightStatus();
                inflightService.getFlightInformation();
            } else {
                ConnectionLog.error("PreAmIonState", "inflight service check not present ");
                postTestAmIOnEvent();
            }
        }
        else {
            postTestAmIOnEvent();
        }
    }

    private void handleArchitecture(ArchitectureVersion architecture) {
        ConnectionLog.info("PreAmIonState", String.format("Architecture = %s", architecture.toString()));
        // Only the OLD architecture moves on to the next configured service; any other value
        // proceeds to the AmIOn test.
        if (architecture == ArchitectureVersion.OLD) {
            // Re-issue the service check with the next service in the list
            if (authServiceIterator.hasNext()) {
                authService = authServiceIterator.next();
                ConnectionLog.info("PreAmIonState", "Next authService = ", authService.authMethod);
                startInflightCheck();
            } else {
                // With no service left, this path logs and posts no event.
                ConnectionLog.error("PreAmIonState", "Incorrect configuration present. Please check CMPolicy");
            }
        }
        else {
            postTestAmIOnEvent();
        }
    }

    /**
     * Example: with services [A, B], A reporting UNKNOWN starts the check on B; if B also reports
     * UNKNOWN the iterator is empty, control falls into FAILURE, and a ServiceWaitEvent is posted
     * for B with B's socket error and message.
     */
    private void handleServiceStatus(ServiceResult status, int socError, int message) {
        ConnectionLog.info("PreAmIonState", "InflightService available = ", status);
        switch (status) {
            case SUCCESS:
                postTestAmIOnEvent();
                break;

            case UNKNOWN:
                // Check with the next service when the current one is found to be unavailable.
                if (authServiceIterator.hasNext()) {
                    authService = authServiceIterator.next();
                    ConnectionLog.info("PreAmIonState", "Next authService = ", authService.authMethod);
                    startInflightCheck();
                    // The break sits inside the if, so UNKNOWN reaches FAILURE only when no
                    // service remains.
                    break;
                }
                // fall through to FAILURE
            case FAILURE:
                    // No further services - issue a generic ServiceWaitEvent
                    postServiceWait(authService, socError, message);
                break;
        }
    }

    private class InflightStatusListener implements InflightService2.ServiceStatusCallback {
        @Override
        public void onArchitectureStatus(ArchitectureVersion architecture) {
            handleArchitecture(architecture);
        }

        @Override
        public void onServiceStatus(ServiceResult available, int error, int message) {
            handleServiceStatus(available, error, message);
        }

        @Override
        public void onParseException() {
            AuthServicesEvent pEvent = (AuthServicesEvent)  getPayload();
            // On a retried attempt the parse failure is not broadcast; in either case no event is
            // posted here.
            if (!pEvent.isRetry()) {
                ConnectionLog.info("PreAmIonState", "onParseException");
                broadcastConnectionEvent(app.connect.model.ConnectionState.SERVICE_CHECK_EXCEPTION, pEvent.getNetwork());
            }
        }


    }

    /**
     * Sets the network's auth method to the one named by the service, re-initialises its fields,
     * flags that policy was applied, and refreshes the auth method details in the connection flow
     * accumulator and the NetworkInfo group. A null or empty method leaves the network untouched.
     */
    private void applyAuthPolicy(WifiNetwork network, String method) {
        if (TextUtil.isNullOrEmpty(method)) {
            return;
        }
        ConnectionLog.info("PreAmIonState", String.format("Applying %s from policy to %s that has %s authMethod",
                method, network.getSSID(), network.getAuthMethod()));
        network.applyPolicyAuthMethod(method);
        network.initNetworkFields();
        network.setPolicyAuthApplied(true);
        ConnectionAccumulatorHelper.getInstance(appContext)
                .updateAuthMethodInfo(network, getConnectionFlowAccumulator(getAccumulator()),
                        accumulator.getAccumulator("NetworkInfo"));
    }
    /**
     * Translates the socket error for the ServiceWaitEvent: -1 gives null, 128 gives reason 0, 129
     * gives reason 1, and any other code gives a ServiceFailureState whose failure status was
     * never set.
     */
    private ServiceFailureState buildServiceFailureStatus(int error) {
        int serviceFailureReason;
        if (error != -1) {
            ServiceFailureState state = new ServiceFailureState();
            switch (error) {
                case 128:
                    serviceFailureReason = 0;
                    break;
                case 129:
                    serviceFailureReason = 1;
                    break;
                default:
                    return state;
            }
            state.setServiceFailureStatus(serviceFailureReason);
            return state;
        }
        return null;
    }

    private void postTestAmIOnEvent() {
        AuthServicesEvent pEvent = (AuthServicesEvent) super.getPayload();
        TestAmIOnEvent event = new TestAmIOnEvent(pEvent.getAmIOnEntries(), pEvent.getConnectionMode(), (WifiNetwork) pEvent.getNetwork());
        event.setAccumulator(super.getAccumulator());
        // authService is null here when the payload listed no services.
        event.setAuthService(authService);
        super.postEvent(event);
    }

    private void postNetworkSuspended(AuthServicesEvent pEvent, WifiNetwork network) {
        ConnectionLog.info("PreAmIonState", "Posting network suspended event");
        StateMachineEvent event = new NetworkAccessSuspendedEvent(pEvent.getAmIOnEntries(),
                pEvent.getConnectionMode(), network);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    private void postServiceWait(ProviderConfig authService, int socError, int message) {
        AuthServicesEvent pEvent = (AuthServicesEvent) getPayload();
        StateMachineEvent event = new ServiceWaitEvent(pEvent.getConnectionMode(),
                pEvent.getNetwork(), pEvent.isRetry(), message, authService, buildServiceFailureStatus(socError));
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        AuthServicesEvent pEvent = (AuthServicesEvent) getPayload();
        if (pEvent == null) {
            ConnectionLog.error("PreAmIonState", "received null payload - failure to start Service check");
            return;
        }
        broadcastConnectionEvent(app.connect.model.ConnectionState.PRE_AMION, pEvent.getNetwork());
        WifiNetwork network = (WifiNetwork) pEvent.getNetwork();

        // Save the list in case there are more than one and they need to be evaluated sequentially
        authServiceIterator = pEvent.getAuthServices().iterator();

        // Checked after the PRE_AMION broadcast and after the iterator is saved, so a suspended
        // network still announces the state but runs no in-flight check.
        if (isDeviceDozing() || isDeviceStandBy()) {
            postNetworkSuspended(pEvent, network);
        } else {
            // Point to the first valid service in the list
            if (authServiceIterator.hasNext()) {
                authService = authServiceIterator.next();
                // The listener must exist before startInflightCheck, which hands it to the service
                // as its callback; with an empty list it is never created.
                inflightListener = new InflightStatusListener();
                startInflightCheck();
            } else {
                postTestAmIOnEvent();
            }

        }
    }

    @Override
    public void onExit() {
        // Only the listener field is cleared here; onEnter replaces the iterator on the next
        // entry.
        inflightListener = null;
    }

}
