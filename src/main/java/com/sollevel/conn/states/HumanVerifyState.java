/*
 * Runs the captcha step of a login. On entry it subscribes to HumanVerifyEvent, stores the
 * network's access type, and launches the captcha activity if one resolves for the launch action.
 * A SUCCESS result posts a LoginEvent to retry the login. A FAILED or TIMEOUT result, a missing
 * activity, or a state timeout broadcasts a captcha connection event and posts a LoginFailedEvent.
 * onExit unsubscribes, and every path expects the payload to be a LoginDataEvent carrying a
 * WifiNetwork.
 */
package com.sollevel.conn.states;

import android.content.Intent;
import android.util.Log;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.network.Credentials;
import app.network.result.LoginDataEvent;
import app.wifi.WifiNetwork;

import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.statemachine.StateMachineEvent;
import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;

/**
 * The Human Verify state handles the Human Verify (Captcha) launch and success/failure scenarios
 *
 */

public class HumanVerifyState extends ConnectionState{
    /**
     * This static field hides the inherited logTag, so the Log calls in this class use this fixed
     * string rather than the owner name.
     */
    private static String logTag = "SMC.HumanVerifyState";
    /**
     * A fresh subscriber is created on each entry and kept here so onExit can unsubscribe that
     * same instance.
     */
    private HumanVerifyResultSubscriber resultSubscriber;
    /**
     * Set in onEnter before any failure path runs; failLogin reads it when it builds the
     * LoginFailedEvent.
     */
    private AuthMethod accessType;

    public HumanVerifyState(ConnectionManager manager) {
        super("HumanVerifyState", manager);
    }

    /**
     * A non-static inner class, so it reads the enclosing state's current payload and accumulator
     * when each result arrives.
     */
    private class HumanVerifyResultSubscriber extends OMEventReceiver<HumanVerifyEvent> {

        @Override
        public void onEvent(HumanVerifyEvent event) {
            // gets the latest credentials
            LoginDataEvent payload = (LoginDataEvent) getPayload();
            WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
            ConnectTrigger connectTrigger = payload.getConnectionMode();

            OnCaptchaResultCallback.Result result = event.getResult();
            // Any result other than SUCCESS, FAILED or TIMEOUT is ignored, and no event is posted.
            if (result == OnCaptchaResultCallback.Result.SUCCESS ){
                // proceed with the login with the new banner csrf
                LoginEvent loginEvent;
                Log.i(logTag, "received captcha success");
                // The login is retried with the same trigger, network and AmIOn result, carrying
                // this state's accumulator forward.
                loginEvent = new LoginEvent(connectTrigger, wifiNetwork, payload.getAmIOnResult());
                loginEvent.setAccumulator(accumulator);
                HumanVerifyState.this.postEvent(loginEvent);
            }else if (result == OnCaptchaResultCallback.Result.FAILED){
                Log.i(logTag, "received, captcha failed");
                broadcastConnectionEvent(app.connect.model.ConnectionState.CAPTCHA_FAILED,wifiNetwork);
                failLogin(26006, connectTrigger, wifiNetwork, isCredentialsFromApi(payload));
            }else if(result == OnCaptchaResultCallback.Result.TIMEOUT){
                Log.i(logTag, "received, captcha timeout");
                broadcastConnectionEvent(app.connect.model.ConnectionState.CAPTCHA_TIMEOUT,wifiNetwork);
                failLogin(26007, connectTrigger, wifiNetwork, isCredentialsFromApi(payload));
            }

        }
    }
    /**
     * Null credentials count as not coming from the API.
     */
    private boolean isCredentialsFromApi(LoginDataEvent payload){
        Credentials credentials = payload.getCredentials();
        return credentials!= null ? credentials.isCredentialsFromAPI():false;
    }
    private void failLogin(int errorCode, ConnectTrigger connectionMode
            , WifiNetwork network, boolean isCredentialsFromAPI) {
        // The status and error code are written into the accumulator before it is attached to the
        // failure event, so the next state sees the code.
        setConnectionStatus(0,errorCode);
        StateMachineEvent e = new LoginFailedEvent(errorCode, accessType,
                connectionMode, network, null, isCredentialsFromAPI);
        e.setAccumulator(accumulator);
        postEvent(e);
    }
    @Override
    public void onEnter(){
        super.onEnter();
        resultSubscriber = new HumanVerifyResultSubscriber();
        // Subscribing before the activity is launched means a result sent from the activity is
        // delivered to this state.
        EventCenter.getInstance().subscribe(HumanVerifyEvent.class,resultSubscriber);
        LoginDataEvent payload = (LoginDataEvent)getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        accessType = wifiNetwork.getAccessType();
        Intent intent = new Intent("com.renberen.captcha.action.LAUNCH");
        // resolveActivity returns null when no activity handles the launch action, and that case
        // takes the immediate-failure branch below.
        boolean captchaActivityPresent = appContext.getPackageManager().resolveActivity(intent, 0) != null;
        if(captchaActivityPresent) {
            intent.setClass(appContext,CaptchaActivity.class);
            intent.putExtra(CaptchaActivity.EXTRA_NETWORK_NAME, wifiNetwork.getSSID());
            intent.putExtra(CaptchaActivity.EXTRA_CALLBACK, new CaptchaCallbackListener());
            // NEW_TASK is required by Android when starting an activity from a context that is not
            // an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appContext.startActivity(intent);
        }else{
            Log.i(logTag, "captcha activity not present, aborting login");
            ConnectTrigger connectTrigger = payload.getConnectionMode();
            broadcastConnectionEvent(app.connect.model.ConnectionState.CAPTCHA_FAILED,wifiNetwork);
            // This uses the same code and event as a FAILED captcha result.
            failLogin(26006, connectTrigger, wifiNetwork, isCredentialsFromApi(payload));
        }
    }
    @Override
    public void onExit() {
        super.onExit();
        // Without this step, later HumanVerifyEvents would still reach this state's subscriber
        // after it has been left.
        EventCenter.getInstance().unsubscribe(resultSubscriber);
    }
    @Override
    public void onTimeout() {
        // A state timeout is handled exactly like a TIMEOUT result from the captcha, with code
        // 26007.
        super.onTimeout();
        Log.i(logTag, "Captcha Timeout occurred");
        LoginDataEvent payload = (LoginDataEvent)getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        ConnectTrigger connectTrigger = payload.getConnectionMode();
        broadcastConnectionEvent(app.connect.model.ConnectionState.CAPTCHA_TIMEOUT,wifiNetwork);
        failLogin(26007, connectTrigger, wifiNetwork, isCredentialsFromApi(payload));

    }
}
