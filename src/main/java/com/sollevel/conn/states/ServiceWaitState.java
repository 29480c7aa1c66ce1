/*
 * Holds a connection in the periodic service check until Themis reports that the network needs no
 * authentication or the state times out. On entry it may set the network's redirection URL from
 * the last used service's AirlinePortal API, broadcasts PERIODIC_SERVICE_CHECK and subscribes to
 * Themis status results; onExit unsubscribes. Both exits post a PreAmIonEvent, the timeout one
 * built with an extra true argument.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import okhttp3.HttpUrl;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.network.result.AuthServicesEvent;
import app.passpoint.policy.ProviderConfig;
import app.passpoint.policy.ServiceCategory;
import app.wifi.WifiNetwork;

/**
 * Waits for Themis to report that the network needs no authentication, or for the timeout,
 * before moving on to the AmIon flow.
 */
public class ServiceWaitState extends ConnectionState {

    public ServiceWaitState(ConnectionManager connMgr) {
        super("ServiceWaitState", connMgr);
    }

    /**
     * Events without a found status are ignored; found ones pass the network they carry to
     * handleThemisStatus.
     */
    private class ThemisStatusSubscriber extends OMEventReceiver<OMFindThemisStatusResultEvent> {
        @Override
        public void onEvent(OMFindThemisStatusResultEvent event) {
            if (event.isThemisStatusFound()) {
                WifiNetwork network = event.getNetwork();
                handleThemisStatus(network);
            }
        }
    }

    /**
     * Non-null only between onEnter and onExit; clearing it in onExit keeps a second exit from
     * unsubscribing twice.
     */
    private ThemisStatusSubscriber themisSubscriber = null;

    @Override
    public void onEnter() {
        AuthServicesEvent payload = (AuthServicesEvent) super.getPayload();
        ProviderConfig lastAuthServiceUsed = payload.getLastUsedAuthService();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        if (lastAuthServiceUsed != null) {
            ProviderConfig.ApiInfo apiInfo = lastAuthServiceUsed.getApi(ServiceCategory.AirlinePortal);
            if (apiInfo != null) {
                HttpUrl url = HttpUrl.parse(apiInfo.url);
                // HttpUrl.parse returns null for a malformed URL, so only a parseable URL is
                // stored on the network, and it is stored as the unparsed string.
                if (url != null) {
                    network.setRedirectionUrl(apiInfo.url);
                }
            }
        }
        super.broadcastConnectionEvent(app.connect.model.ConnectionState.PERIODIC_SERVICE_CHECK, network, 0, payload.getExtras());
        // Register with Themis for status
        themisSubscriber = new ThemisStatusSubscriber();
        EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, themisSubscriber);
    }

    @Override
    public void onExit() {
        super.onExit();
        if (themisSubscriber != null) {
            EventCenter.getInstance().unsubscribe(themisSubscriber);
            themisSubscriber = null;
        }
    }


    private void postPreAmIonEvent() {
        AuthServicesEvent pEvent = (AuthServicesEvent) super.getPayload();
        StateMachineEvent event = new PreAmIonEvent(pEvent.getConnectionMode(),
                (WifiNetwork) pEvent.getNetwork());
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    private void handleThemisStatus(WifiNetwork network) {
        // A network that still supports authentication keeps the state waiting; a payload of
        // another type also posts nothing.
        if (!network.supportsAuthentication()) {
            ConnectionLog.info("ServiceWaitState", "Moving to AmIon state as Themis says network non examplenet");
            Object payload = super.getPayload();
            if (payload instanceof AuthServicesEvent) {
                postPreAmIonEvent();
            }
        }
    }

    @Override
    public void onTimeout() {
        AuthServicesEvent pEvent = (AuthServicesEvent) super.getPayload();
        StateMachineEvent event = new PreAmIonEvent(pEvent.getConnectionMode(),
                (WifiNetwork) pEvent.getNetwork(), true);
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

}
