/*
 * A state that decides whether the network in its LoginDataEvent payload leads to walled-garden
 * handling, a captcha or a plain login. If the network's Themis status is already known on entry,
 * it decides at once; otherwise it subscribes to OMFindThemisStatusResultEvent and waits for
 * either that result or the state timeout. A failed lookup or a timeout goes straight to the login
 * decision. A network that does not support authentication is reported as a false positive and
 * sent to the walled garden, and the others get a captcha (FLT1, or FLT3 with captcha requested)
 * or a LoginEvent.
 */
package com.sollevel.conn.states;

import app.events2.EventCenter;
import app.events.OMEventReceiver;
import app.connect.model.AuthMethod;
import app.network.ConnectionManager;
import app.network.result.LoginDataEvent;
import app.wifi.WifiNetwork;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

public class WaitForThemisStatusState extends ConnectionState {

    private ThemisStatusSubscriber subscriber;

    /**
     * Copy of the payload network taken on entry; the timeout path uses it because no result event
     * is available then.
     */
    private WifiNetwork network;

    //constructor
    public WaitForThemisStatusState(ConnectionManager conn) {
        super("WaitForThemisStatusState", conn);
        // Created once and reused on every entry; onExit unsubscribes it each time.
        subscriber = new ThemisStatusSubscriber();
    }

    @Override
    public void onEnter() {
        super.onEnter();
        LoginDataEvent event = (LoginDataEvent) getPayload();
        WifiNetwork payloadNetwork = (WifiNetwork) event.getNetwork();
        // Keep a copy of the network for the timeout case
        network = payloadNetwork.clone();

        if (payloadNetwork.isThemisStatusKnown()) {
            handleThemisStatusKnown(payloadNetwork);
        } else {
            // Wait for the status result event or the timeout
            EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, subscriber);
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        // Runs whether or not onEnter subscribed, so the known-status path also passes through
        // here.
        EventCenter.getInstance().unsubscribe(subscriber);
    }

    /**
     * With found false the false-positive check is skipped entirely and the network goes directly
     * to login.
     */
    private void handleThemisResult(WifiNetwork network, boolean found) {
        // Is it a login or false positive (walled garden)
        if (found) {
            ConnectionLog.info(ownerName,
                "Successfully determined Themis status... ");
            handleThemisStatusKnown(network);
        } else {
            ConnectionLog.info(ownerName,
                "Failed to determine Themis status... continuing, logging in...");
            startLogin(network);
        }
    }

    private void handleThemisStatusKnown(WifiNetwork network) {
        LoginDataEvent payload = (LoginDataEvent) getPayload();

        // A network that does not support authentication is treated as a false positive and sent
        // to the walled garden.
        boolean fp = !network.supportsAuthentication();
        if (fp) {
            ConnectionLog.info(ownerName,
                "Moving to walled garden state as Themis says network is false positive.");

            EventCenter.getInstance().broadcast(new OMFalsePositiveEvent(network.ssid, network.bssid));

            WalledGardenEvent wgEvent = new WalledGardenEvent(payload.getConnectionMode(), network);
            wgEvent.setBehindCaptivePortal(true);
            wgEvent.setAccumulator(accumulator);
            super.postEvent(wgEvent);
        } else {
            startLogin(network);
        }
    }

    private void startLogin(WifiNetwork network) {
        LoginDataEvent payload = (LoginDataEvent) getPayload();
        StateMachineEvent event;
        boolean isShowCaptcha = payload.isShowCaptcha();

        // Launch Captcha
        if (hasAuthMethod(network, AuthMethod.FLT1) || (hasAuthMethod(network, AuthMethod.FLT3) && isShowCaptcha)) {
            ConnectionLog.info(ownerName, "Launching captcha..");
            event = new CaptchaLaunchEvent(network, payload.getConnectionMode(), payload.getAmIOnResult());
        }

        // No captcha required - login
        else {
            event = new LoginEvent(payload.getConnectionMode(), network, payload.getAmIOnResult());
        }

        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        ConnectionLog.info(ownerName,
            "Timeout occurred while waiting for Themis status... Checking status with NetworkService");
        // Treated as a failed lookup, so a timeout always ends in captcha or login and never in
        // the walled garden.
        handleThemisResult(network, false);
    }


    private class ThemisStatusSubscriber extends OMEventReceiver<OMFindThemisStatusResultEvent> {
        @Override
        public void onEvent(OMFindThemisStatusResultEvent event) {
            // Uses the network carried by the result event, which holds the resolved status,
            // rather than the copy taken on entry.
            handleThemisResult(event.getNetwork(), event.isThemisStatusFound());
        }
    }
}
