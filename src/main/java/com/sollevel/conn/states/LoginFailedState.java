/*
 * Handles a failed login. On entry, a LoginResultEvent payload goes to handleLoginResult, which
 * records the failure and then picks a handler by result code and, inside it, by connection
 * trigger. Each handler broadcasts LOGIN_FAILED with a LoginState and may ask for a disconnect,
 * which is posted only below Build.VERSION_CODES.Q. For result 17100 on AUTO_CONN it also
 * subscribes to OMUserNotifiedEvent and starts a 120-second timer. The timer's expiry unsubscribes
 * and disconnects, while a user-notified event cancels the timer first. onExit unsubscribes and
 * cancels the timer, so both are cleared when the state is left.
 */
package com.sollevel.conn.states;

import android.os.Build;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.net.state.LoginState;
import app.network.result.LoginResultEvent;
import app.profile.UserPref;
import app.wifi.WifiNetwork;

import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.events.OMUserNotifiedEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.Payload;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoginFailedState extends ConnectionState
{
    private static final String TAG = "LoginFailedState";

    /**
     * The pending timeout, or null when none is scheduled. Every write happens under timerLock,
     * because java.util.Timer runs its task on its own background thread while cancellation can
     * come from onExit or from the subscriber.
     */
    private Timer loginTimer;
    private final Object timerLock = new Object();
    /**
     * The current OMUserNotifiedEvent receiver, or null. subscribeUserNotified replaces any
     * earlier one, so this state registers at most one at a time.
     */
    private UserNotifiedSubscriber userNotifiedSubscriber;

    public LoginFailedState(ConnectionManager connectionManager)
    {
        super("LoginFailedState", connectionManager);
    }

    /**
     * Common bookkeeping runs before any branch: the network is checked for a possible false
     * positive, the connection manager evaluates with false, CONNECTION_FAILED is broadcast with
     * the result, login history is saved asynchronously, the network is recorded for demotion and
     * the status is set to 0 with the result code.
     */
    private void handleLoginResult(LoginResultEvent payload)
    {
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        int result = payload.getLoginResult();
        ConnectTrigger trigger = payload.getConnectionMode();
        super.evaluatePossibleFalsePositive(network);
        connectionManager.evaluate(false);
        // Only 17100 and 17505 set the rejected flag, which is carried in the LoginState that
        // every handler broadcasts.
        boolean rejected = (result == 17100
                    || result == 17505);
        List<Integer> errorList = payload.getFailoverErrorList();
        boolean isFromDb = payload.IsCredFromApi();
        boolean isAutoCred = UserPref.getInstance(appContext).isAutoAssignedCredentials();
        // Credentials count as auto-assigned only when the user preference says so and the payload
        // says they did not come from the API. For example, a preference of true with
        // IsCredFromApi true gives false.
        boolean isAutoAssigned = isAutoCred && !isFromDb;
        LoginState loginState = new LoginState(rejected, isAutoAssigned, errorList);
        super.broadcastConnectionResultEvent(app.connect.model.ConnectionState.CONNECTION_FAILED, network, result);
        super.saveLoginHistoryAsync(network.getThemisLocation(), connectionManager.getLocation(), network.getAccessType(), result, network.getSSID());
        ConnectionState.recordConnectionEvent(network, ConnectionManager.SwitchAction.DEMOTE);
        setConnectionStatus(0, result);

        // Any exception from a handler is caught and logged by message, so events already
        // broadcast or posted before the throw remain in effect.
        try {
            // Nine codes lead to blacklisting, but only for networks whose access type is GIS, DS
            // or FHIS2; on any other access type the same codes take the default path. 17100 and
            // 17505 each have their own handler, and every other code takes the default path.
            switch (result) {
                case 17103:
                case 17105:
                case 17300:
                case 18100:
                case 27100:
                case 27101:
                case 27012:
                case 27013:
                case 27014: {
                    if (network.getAccessType() == AuthMethod.GIS || network.getAccessType() == AuthMethod.DS || network.getAccessType() == AuthMethod.FHIS2) {
                        blacklistNetwork(network, result, trigger, loginState);
                    } else {
                        handleFailureDefault(network, result, trigger, isAutoAssigned, loginState);
                        }
                    break; }
                case 17100:
                    handleFailureAutoConn(network, result, trigger, isAutoAssigned, loginState);
                    break;
                case 17505:
                    handleFailureByMode(network, result, trigger, isAutoAssigned, loginState);
                    break;
                default:
                    handleFailureDefault(network, result, trigger, isAutoAssigned, loginState);
                    break;
            }
        } catch (Exception e) {
            ConnectionLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Used for 17505. USER_CONN broadcasts LOGIN_FAILED and then disconnects, unless
     * hasServiceStatusApi accepts the payload's in-flight service, in which case it returns with
     * the network left connected. OS_CONN marks the state final and never disconnects. Any other
     * trigger broadcasts and disconnects without marking the state final.
     */
    private void handleFailureByMode(WifiNetwork network, int result, ConnectTrigger trigger, boolean isAutoAssigned, LoginState loginState)
    {

        switch (trigger) {
            case USER_CONN:
                broadcastConnectionEvent(app.connect.model.ConnectionState.LOGIN_FAILED, network, result, loginState);
                if (hasServiceStatusApi(((LoginResultEvent)getPayload()).getInflightService())) {
                    return;
                }
                disconnectNetwork(network, trigger);
                break;
            case OS_CONN:{
                loginState.setFinalState(true);
                broadcastConnectionEvent(app.connect.model.ConnectionState.LOGIN_FAILED, network, result, loginState);
                break;
            }
            default:
                broadcastConnectionEvent(app.connect.model.ConnectionState.LOGIN_FAILED, network, result, loginState);
                disconnectNetwork(network, trigger);
                break;
        }
    }
    
    /**
     * Below Build.VERSION_CODES.Q the disconnect is a DisconnectRequestEvent posted with this
     * state's accumulator. From Q upward it is only logged, so no disconnect request is made.
     */
    private void disconnectNetwork(WifiNetwork network, ConnectTrigger trigger){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            DisconnectRequestEvent disconnectRequestEvent = new DisconnectRequestEvent(trigger, network);
            disconnectRequestEvent.setAccumulator(super.accumulator);
            super.postEvent(disconnectRequestEvent);
        } else {
            ConnectionLog.i(TAG, "disconnect not possible on Android 10 and higher");
        }
    }

    /**
     * Used for 17100. AUTO_CONN has no break, so after subscribing and starting the timer it falls
     * into the USER_CONN/OS_CONN branch, which marks the state final and broadcasts LOGIN_FAILED,
     * leaving the disconnect to the timer. Other triggers broadcast without the final flag and
     * disconnect at once.
     */
    private void handleFailureAutoConn(WifiNetwork network, int result, ConnectTrigger trigger, boolean isAutoAssigned, LoginState loginState)
    {
        switch (trigger) {
            case AUTO_CONN:
                subscribeUserNotified();
                // Passing true makes the timeout disconnect the network when it fires.
                startLoginTimer(true);
            case USER_CONN:
            case OS_CONN:{
                loginState.setFinalState(true);
                broadcastConnectionEvent(app.connect.model.ConnectionState.LOGIN_FAILED, network, result, loginState);
                break;
            }
            default:{
                broadcastConnectionEvent(app.connect.model.ConnectionState.LOGIN_FAILED, network, result, loginState);
                disconnectNetwork(network, trigger);
                break;
            }
        }
    }

    /**
     * Marks the network by loading its personal directory record, setting its Themis ranking
     * status to 100 and handing it to connectionManager.updateConnectingNetwork. LOGIN_FAILED is
     * then broadcast as final, and only an AUTO_CONN trigger also disconnects.
     */
    private void blacklistNetwork(WifiNetwork network, int result, ConnectTrigger trigger, LoginState loginState)
    {
        ConnectionLog.i(TAG, "Blacklisting network : ", network.toString(), " authMethod = ", network.getAuthMethod() );
        network.loadPersonalDirectoryRecord(appContext);
        network.setThemisRankingStatus(100);
        connectionManager.updateConnectingNetwork(network);
        ConnectionLog.i(TAG, "Successfully blacklisted network : ", network.toString(), " authMethod = ", network.getAuthMethod() );
        loginState.setFinalState(true);
        broadcastConnectionEvent(app.connect.model.ConnectionState.LOGIN_FAILED, network, result, loginState);
        switch (trigger) {
            case AUTO_CONN:{
                disconnectNetwork(network, trigger);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Every trigger marks the state final and broadcasts LOGIN_FAILED. Only triggers other than
     * USER_CONN and OS_CONN also request a disconnect.
     */
    private void handleFailureDefault(WifiNetwork network, int result, ConnectTrigger trigger, boolean isAutoAssigned, LoginState loginState)
    {
        switch (trigger) {
            case USER_CONN:
            case OS_CONN:{
                loginState.setFinalState(true);
                broadcastConnectionEvent(app.connect.model.ConnectionState.LOGIN_FAILED, network, result, loginState);
                break;
            }
            default:{
                loginState.setFinalState(true);
                broadcastConnectionEvent(app.connect.model.ConnectionState.LOGIN_FAILED, network, result, loginState);
                disconnectNetwork(network, trigger);
                break;
            }
        }
    }

    /**
     * Any earlier timer is cancelled first, so repeated calls leave a single pending timeout. The
     * new Timer runs onLoginTimeout once, 120000 ms (two minutes) later, on the timer's background
     * thread.
     */
    private void startLoginTimer(final boolean shouldDisconnect)
    {
        try {
            cancelLoginTimer();

            long timeout = 120000L;

            ConnectionLog.i(TAG, String.format("Starting login timer for %s ms", timeout));
            synchronized (timerLock) {
                loginTimer = new Timer();

                loginTimer.schedule(new TimerTask()
                {
                    /**
                     * The action to be performed by this timer task.
                     */
                    @Override
                    public void run()
                    {
                        onLoginTimeout(shouldDisconnect);
                    }
                }, timeout);
            }
        } catch (Exception e) {
            ConnectionLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Does nothing when no timer exists. Otherwise it cancels the timer, purges its queue and
     * clears the field, so the next start begins from null.
     */
    private void cancelLoginTimer()
    {
        try {
            synchronized (timerLock) {
                if (loginTimer != null) {
                    loginTimer.cancel();
                    loginTimer.purge();
                    loginTimer = null;
                }
            }
        } catch (Exception e) {
            ConnectionLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Drops the user-notified subscription first, then disconnects if asked, using the network and
     * connection mode of the current payload. The payload must therefore still be a
     * LoginResultEvent when the timer fires; otherwise the cast fails and the exception is only
     * logged.
     */
    private void onLoginTimeout(boolean shouldDisconnect)
    {
        try {
            unsubscribeUserNotified();
            LoginResultEvent payload = (LoginResultEvent)super.getPayload();
            WifiNetwork network = (WifiNetwork) payload.getNetwork();
            ConnectionLog.i(TAG, String.format("Login timer timed out.. ShouldDisconnectAfterTimeout = %s", shouldDisconnect));
            if (shouldDisconnect) {
                disconnectNetwork(network, payload.getConnectionMode());
            }
        } catch (Exception e) {
            ConnectionLog.e(TAG, e.getMessage());
        }

    }

    /**
     * Any previous subscriber is unsubscribed before a new one is made, so repeated calls don't
     * register duplicates.
     */
    private void subscribeUserNotified()
    {
        try {
            if (userNotifiedSubscriber != null) {
                EventCenter.getInstance().unsubscribe(userNotifiedSubscriber);
            }
            userNotifiedSubscriber = new UserNotifiedSubscriber();
            EventCenter.getInstance().subscribe(OMUserNotifiedEvent.class, userNotifiedSubscriber);
        } catch (Exception e) {
            ConnectionLog.e(TAG, e.getMessage());
        }
    }

    /**
     * The field is cleared even when it was already null, so onExit and onLoginTimeout can both
     * call this without harm.
     */
    private void unsubscribeUserNotified()
    {
        try {
            if (userNotifiedSubscriber != null) {
                EventCenter.getInstance().unsubscribe(userNotifiedSubscriber);
            }
            userNotifiedSubscriber = null;
        } catch (Exception e) {
            ConnectionLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Only a LoginResultEvent payload is handled. A null or different payload leaves the state
     * with no broadcast, timer or posted event.
     */
    @Override
    public void onEnter()
    {
        super.onEnter();

        ConnectionLog.d(TAG, getName(), " enter");

        Payload payload = super.getPayload();

        if (payload instanceof LoginResultEvent) {
            handleLoginResult((LoginResultEvent)payload);
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();
        unsubscribeUserNotified();
        cancelLoginTimer();
    }

    /**
     * The first event unsubscribes the receiver held in the field and cancels the timeout, so once
     * the user has been notified the timed disconnect no longer happens.
     */
    private class UserNotifiedSubscriber extends OMEventReceiver<OMUserNotifiedEvent>
    {
        @Override
        public void onEvent(OMUserNotifiedEvent event)
        {
            EventCenter.getInstance().unsubscribe(userNotifiedSubscriber);
            ConnectionLog.i(TAG, "Received user interaction event. Cancelling timer");
            cancelLoginTimer();
        }
    }
}
