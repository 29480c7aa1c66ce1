/*
 * Shows the captcha to the user and waits for a result. onEnter subscribes a listener for
 * CaptchaResultEvent and launches the captcha with the network name and the authenticator's
 * foreground flags, and onExit unsubscribes it and dismisses the notification. A success result
 * posts a CaptchaValidationEvent carrying the payload's session id and originating server. A
 * failure, a timeout result or the state's own timeout records the error in the accumulator and
 * posts a CaptchaValidationFailedEvent.
 */
package com.sollevel.auth.flt2.state;

import app.diagnostic.LeafAccumulator;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.util.Logger;
import app.util.TimeUtil;

import com.sollevel.auth.flt2.Flt2Authenticator;
import com.sollevel.auth.flt2.events.CaptchaResultEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationFailedEvent;
import com.sollevel.auth.flt2.payload.CaptchaPayload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.renberen.captcha.CaptchaLauncher;
import com.renberen.captcha.OnCaptchaResultCallback;

public class CaptchaDisplayState extends State
{
    private CaptchaLauncher captchaLauncher;
    /**
     * A new listener is created on each entry, so onExit can unsubscribe exactly the one that
     * onEnter subscribed.
     */
    private CaptchaResultListener captchaResultListener;

    public CaptchaDisplayState(StateMachine stateMachine) {
        super("FLT2CaptchaDisplayState", stateMachine);
        captchaLauncher = new CaptchaLauncher();
    }

    private void dismissCaptchaNotification()
    {
        CaptchaLauncher.dismissNotification(appContext);
    }

    private void failCaptchaValidation(int errorCode)
    {
        // Records status "0" with the error code and the end time before the failure event is
        // posted.
        addAuthenticationResult(errorCode, "0");
        StateMachineEvent event = new CaptchaValidationFailedEvent(errorCode);
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    private void postCaptchaValidation(String jsessionId, String origSrv)
    {
        StateMachineEvent event = new CaptchaValidationEvent(jsessionId, origSrv);
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    protected void addAuthenticationResult(int resCode, String connectionStatus)
    {
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", "" + resCode));
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus",
                connectionStatus));
        // Connection end time, as a timestamp and in milliseconds
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        captchaResultListener = new CaptchaResultListener();
        EventCenter.getInstance().subscribe(CaptchaResultEvent.class, captchaResultListener);

        // Stays empty when there is no payload, so the captcha still launches without a network
        // name.
        String ssid = "";
        CaptchaPayload captchaPayload = (CaptchaPayload) getPayload();
        if (captchaPayload != null) {
            ssid = captchaPayload.getNetworkName();
        }
        // This state works only inside a Flt2Authenticator, because it reads the foreground flags
        // through this cast.
        Flt2Authenticator fltAuth = (Flt2Authenticator) stateMachine;
        captchaLauncher.launchCaptcha(appContext, ssid, fltAuth.isVisibilityListenerRegistered(), fltAuth.isForeground(), fltAuth.isUserInitiatedConnection());
    }

    @Override
    public void onExit() {
        super.onExit();

        // Unsubscribing here stops late captcha results from posting events after the machine has
        // left this state.
        EventCenter.getInstance().unsubscribe(captchaResultListener);
        dismissCaptchaNotification();
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        Logger.i(ownerName, stateName, "Captcha Timeout occurred");
        // Uses the same code as a TIMEOUT result from the captcha, so both kinds of timeout report
        // alike.
        failCaptchaValidation(26007);
    }

    private class CaptchaResultListener extends OMEventReceiver<CaptchaResultEvent> {
        @Override
        public void onEvent(CaptchaResultEvent captchaResultEvent) {
            OnCaptchaResultCallback.Result result = captchaResultEvent.getResult();
            // Result values other than these three are ignored and the state waits for its
            // timeout.
            if (result == OnCaptchaResultCallback.Result.SUCCESS) {
                Logger.i(ownerName, stateName, "received captcha success");
                CaptchaPayload payload = (CaptchaPayload) getPayload();
                postCaptchaValidation(payload.getJSessionId(), payload.getOriginatingServer());
            } else if (result == OnCaptchaResultCallback.Result.FAILED) {
                Logger.i(ownerName, stateName, "received, captcha failed");
                failCaptchaValidation(26006);
            } else if (result == OnCaptchaResultCallback.Result.TIMEOUT) {
                Logger.i(ownerName, stateName, "received, captcha timeout");
                failCaptchaValidation(26007);
            }
        }
    }
}
