/*
 * Connects DSHelper's hotspot login and logout to the app's authenticator interface and reports
 * outcomes back as events. Outgoing calls (login, logoff, terms acceptance) delegate straight to
 * the DSHelper singleton and return at once. Results arrive later as local broadcasts caught by
 * the receiver registered in the constructor. That receiver turns each result into a
 * DSAuthNotification sent through EventCenter and records login outcomes in the accumulator group.
 * uninitialize unregisters the receiver using the context kept from construction. Most
 * configuration setters are empty.
 */
package com.sollevel.auth.ixvirio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.util.TimeUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

public class DSAuthenticator implements NetworkTermsAcceptor, ServiceConnection {

    /**
     * Shared instance from DSHelper.getInstance; every login, logout, terms and location call goes
     * through it.
     */
    private DSHelper hotspotManager;
    private BroadcastReceiver receiver;
    private Context context;
    private static String TAG = "DSAuthenticator";
    /**
     * Stays null until setAccumulator is called; the record methods return early without recording
     * anything while it is null.
     */
    private AccumulatorGroup accumulator;

    public DSAuthenticator(Context context) {

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) return;
                String action = intent.getAction();
                ConnectionLog.info(TAG, "onReceive: ", intent.getAction());

                if (action.equals("com.fendaTro.intent.DSLoginStatus")) {
                    // A missing extra reads as 0, which mapToErrorCode turns into the default
                    // 18001 with a logged-in flag of "0".
                    int loginStatus = intent.getIntExtra("results", 0);
                    ConnectionLog.info(TAG, "EXTRA_LOGIN_RESULT: " + loginStatus);
                    // 106 carries a network terms and conditions message
                    if (loginStatus == 106) {
                        String message = intent.getStringExtra("tcmessage");
                        ConnectionLog.info(TAG, "EXTRA_TC_MESSAGE: " + message);
                        notifyTermsMessage(loginStatus, message);
                    } else {
                        // The sequence is added to the accumulator before notifyConnectionManager
                        // appends the connection-end leaves.
                        parseLoginSequence(intent);
                        notifyConnectionManager(loginStatus);
                    }
                } else if (action.equals("com.fendaTro.intent.DSLogoutStatus")) {
                    int logoutStatus = intent.getIntExtra("results", 0);
                    ConnectionLog.info(TAG, "EXTRA_LOGOUT_RESULT: " + logoutStatus);
                    // The logout status is only logged; the notification always carries code 20,
                    // whatever the broadcast reported.
                    notifyLogout(20);
                } else if (action.equals("com.fendaTro.intent.DS.login_started")) {
                    // A login start only records the sequence number; no notification is sent
                    // until the status broadcast arrives.
                    parseLoginSequence(intent);
                }
            }

            private void parseLoginSequence(Intent intent) {
                // An absent extra reads as -1; because of the check below, zero and negative
                // values are never recorded.
                long loginSeqNum = intent.getLongExtra("sequence", -1);
                ConnectionLog.info(TAG, "EXTRA_HOTSPOTLOGIN_SEQUENCE: " + loginSeqNum);
                if (loginSeqNum > 0) {
                    String loginSeqNumStr = String.valueOf(loginSeqNum);
                    recordLoginSequence(loginSeqNumStr);
                }
            }
        };

        // Kept so uninitialize unregisters from the same LocalBroadcastManager it registered with.
        this.context = context;
        hotspotManager = DSHelper.getInstance(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fendaTro.intent.DSLoginStatus");
        filter.addAction("com.fendaTro.intent.DSLogoutStatus");
        filter.addAction("com.fendaTro.intent.DS.login_started");
        // Registration happens here rather than in initialize, so status broadcasts are handled
        // from construction onward.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver,
                filter);
    }

    /**
     * Ignored: login uses no credentials, since hotspotManager.login() takes no arguments.
     */
    @Override
    public void setUserCreds(String username, String password,
                             boolean cached_credentials) {

    }

    @Override
    public void setTLSProtocols(String[] protocols) {
    }

    @Override
    public void initialize() {
        ConnectionLog.info(TAG, "initialized DSAuthenticator");
    }


    /**
     * Initiates login to Ixvirio.
     */

    @Override
    public void login(AuthResult result) {
        // The result argument is not used; the outcome comes back later through a DSLoginStatus
        // broadcast handled by the receiver.
        ConnectionLog.info(TAG, "DS login entry");
        hotspotManager.login();
        ConnectionLog.info(TAG, "DS login exit");
    }

    @Override
    public void logoff(String sessionid) {
        // The session id is not used; the outcome arrives as a DSLogoutStatus broadcast, which is
        // always reported as code 20.
        ConnectionLog.info(TAG, "DS logout entry");
        hotspotManager.logout();
        ConnectionLog.info(TAG, "DS logout exit");
    }

    @Override
    public void uninitialize() {

        // The receiver is only registered in the constructor, so after this the instance no longer
        // reacts to status broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        ConnectionLog.info(TAG, "uninitialized DSAuthenticator");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ConnectionLog.info(TAG, "service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ConnectionLog.info(TAG, "service disconnected");
    }

    @Override
    public void setSessionId(String session_id) {
    }

    @Override
    public void setAllowedInSecureLogin(boolean value) {
    }

    /**
     * This method tries to add terms and condition acceptance into the DS SDK.
     */
    @Override
    public void setNetworkTCAcceptance() {
        ConnectionLog.info(TAG, "DS NetworkTC Acceptance entry");
        hotspotManager.acceptNetworkTc();
        ConnectionLog.info(TAG, "DS NetworkTC Acceptance exit");
    }

    @Override
    public void setAuthTimeout(int timeout) {
    }

    @Override
    public void setAuthRetryEnabled(boolean bValue) {
    }

    /**
     * Ignored; only the group passed to setAccumulator receives records.
     */
    @Override
    public void setConnectionFlowAccumulator(AccumulatorGroup accum) {
    }

    @Override
    public void setAccumulator(AccumulatorGroup accumulator) {
        this.accumulator = accumulator;
    }

    /**
     * Appends four leaves: the SQM code, the status string (a "1" or "0" logged-in flag from
     * notifyConnectionManager), a formatted end time and the end time in epoch milliseconds.
     */
    private void recordConnectionEnd(int connStatusCode, String connStatus) {

        if (accumulator == null) {
            return;
        }

        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(connStatusCode)));
        ConnectionLog.info(TAG, "SQM_CODE: ",connStatusCode);
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", connStatus));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", String.valueOf(System.currentTimeMillis())));
    }

    private void recordLoginSequence(String loginSeqNum) {

        if (accumulator == null) {
            return;
        }

        // The only caller passes String.valueOf of a positive long, so this check never fails on
        // that path.
        if (loginSeqNum != null) {
            accumulator.addLeafAccumulator(new LeafAccumulator("dsLoginSequence", loginSeqNum));
        }
    }


    // Login results 50 to 53 mean another app handles the network login
    private boolean isExternalLoginCode(int code) {

        switch (code) {
        case 50:
        case 51:
        case 52:
        case 53:
        	return true;
        default:
        	break;
        }
        return false;
    }

    // Maps a DS login result to an SQM connection status code
    private int mapToErrorCode(int code) {

        switch (code) {
        case 100:
            return 18100;
        case 151:
            return 18254;
        case 50:
        case 51:
            return 18050;
        case 52:
        case 53:
            ConnectionLog.info(TAG, "User login to network externally" );
            return 18052;
        default:
            break;
        }
        return 18001;

    }

    /**
     * Used for code 106, so the notification carries the terms message text along with the code.
     */
    private void notifyTermsMessage(int code, String tcMessage) {

        notifyConnectionManager( new DSAuthNotification(code, tcMessage));
    }

    private void notifyLogout(int code) {
        notifyConnectionManager( new DSAuthNotification(code));
    }


    /**
     * Trace for code 51: loggedIn is "1", sqmCode is 18050, so updateLocation runs, then 18050 and
     * "1" are recorded. For code 100: loggedIn is "0", sqmCode is 18100, and there is no location
     * update. In both cases the notification carries the raw DS code, not the SQM code.
     */
    protected void notifyConnectionManager( int code) {
        String loggedIn = isExternalLoginCode(code) ? "1" : "0";
        int sqmCode = mapToErrorCode(code);

        if (sqmCode == 18050) {
            hotspotManager.updateLocation();
        }

        recordConnectionEnd(sqmCode, loggedIn);
        notifyConnectionManager( new DSAuthNotification(code));
    }


    /**
     * Shared by the terms, logout and login paths; wraps the notification in an
     * OMAuthenticatorEvent and broadcasts it through the EventCenter singleton.
     */
    public void notifyConnectionManager(AuthNotification notification) {
        OMAuthenticatorEvent authEvt = new OMAuthenticatorEvent(notification);
        EventCenter.getInstance().broadcast(authEvt);
    }

}
