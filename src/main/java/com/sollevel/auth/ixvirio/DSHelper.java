/*
 * Drives a hotspot login library for the current Wi-Fi network and reports every outcome as an
 * in-process local broadcast. Login, logout, registration-data retrieval and log upload start
 * worker threads. The library answers login with local broadcast intents, which HotspotReceiver
 * maps to numeric states. Some states are rebroadcast directly; the rest are posted as messages to
 * a main-looper Handler, where AuthResultCallback either broadcasts success or starts a
 * connectivity probe whose callback broadcasts the final status. An AuthTimeout started before
 * each registered login posts a timeout message to the same Handler unless a result stops it
 * first. The singleton owns the hotspot object, the Handler and the receiver for the life of the
 * process.
 */
package com.sollevel.auth.ixvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connect.model.NetworkType;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.net.probe.AmIOnChecker;
import app.network.NetworkTransportHelper;
import app.profile.DsPrefs;
import app.util.DeviceIdentifier;
import app.util.ElapsedTimer;
import app.util.NamedThread;
import app.wifi.WifiUtil;

import com.ixvirio.hotspot.core.SSID;
import com.cytaren.ds.OMDSHotspot;
import com.sollevel.auth.AuthTimeout;
import com.sollevel.auth.AuthTimeoutListener;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * Singleton that also listens for AuthTimeout expiry through onAuthTimeout, so a login that never
 * answers still produces a status.
 */
public class DSHelper implements AuthTimeoutListener {

    /**
     * Created lazily by getInstance; the context given on that first call is kept, and contexts
     * passed on later calls are ignored.
     */
    private static DSHelper instance;
    /**
     * Static, but only the constructor assigns it, so nothing can be posted before getInstance has
     * run. The receiver, the login worker thread and the timeout all post here, so result handling
     * is serialized on the main thread.
     */
    private static Handler callbackHandler;
    /**
     * While true, AuthResultCallback drops every message; doHotspotLogin resets it to false before
     * each login attempt.
     */
    public static boolean ignoreMessages = false;
    /**
     * Shared by login and logout, so only one of them can run at a time; a request made while this
     * thread is alive returns 255.
     */
    private NamedThread loginThread;
    private Context context = null;
    private OMDSHotspot hotspot;
    private HotspotReceiver hotspotReceiver;
    /**
     * Failure code kept between AuthResultCallback and ConnectivityCheckCallback, which broadcasts
     * it when the probe finds no connectivity.
     */
    private int lastResult;
    /**
     * At most one outstanding timer; starting a new one stops the old one, and stopping or a
     * logout broadcast sets this back to null.
     */
    private AuthTimeout authTimer;
    private static final String TAG = "OM.DSHelper";

  
    /**
     * Subscribed once in the constructor; non-null events are forwarded to onConnectionEvent.
     */
    private class ConnectionEventSubscriber extends OMEventReceiver<OMConnectionProgressEvent>{
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            if(event != null) onConnectionEvent(event);
        }

    }   // ConnectionEventSubscriber

  
    /**
     * Message handler for HotSpot login results
     */
    class AuthResultCallback implements Handler.Callback {
        /**
         * Reads msg.obj as a Long, which is how handleHotspotState boxes its sequence; a message
         * without a Long, such as the timeout message, yields 0.
         */
        private long getSequence(Message msg){
            long sequence = 0;
            try {
                if (msg.obj != null && msg.obj instanceof Long) {
                    sequence = (Long) msg.obj;
                }
            } catch (Exception e) {
                ConnectionLog.error(TAG, e.getMessage());
            }
            return sequence;
        }   // getSequence

        @Override
        public boolean handleMessage(Message msg) {
            // Returning true marks the message as consumed, so a dropped message gets no further
            // handling.
            if (ignoreMessages) {
                return true;
            }

            try {
                ConnectionLog.info(TAG, "DSAuthResultCallBack enter");
                // For what 1, arg1 carries the hotspot state; for what 3 it is overwritten with
                // 18101 below, and any other what keeps arg1 unchanged.
                int result = msg.arg1;
                switch (msg.what) {
                    // A real result arrived, so the timer is stopped before it can post a second,
                    // timeout result for the same login.
                    case 1:
                        stopAuthenticationTimer();
                        break;
                    case 3:    // Authentication Timeout Message from local Timer
                        result = 18101;    // DS Connection Timeout
                        break;
                    default:
                        ConnectionLog.info(TAG, String.format("unknown message received = %d", msg.what));
                }

                // Traced example: state 52 counts as success and is broadcast with the library's
                // sequence. State 100 is stored in lastResult and the probe runs. If the probe
                // reports CONNECTED, it broadcasts 50 with sequence 0; otherwise it broadcasts
                // 100.
                if (isSuccessCode(result)) {
                    long sequence = getSequence(msg);
                    broadcastLoginStatus(result, sequence);
                } else {
                    lastResult = result;
                    checkConnectivity();
                }

                // If the first DS connect attempt succeeded, mark it as done.
                if (isSuccessCode(result) && DsPrefs.getInstance(context).isDsFirstConnection()) {
                    ConnectionLog.info(TAG, "DS first connect attempt done with SUCCESS");
                    DsPrefs.getInstance(context).setFirstConnectionDone();
                }

                ConnectionLog.info(TAG, String.format("DSAuthResultCallBack exit message=%d result=%d",
                        msg.what, result));
            } catch (Exception e) {
                ConnectionLog.error(TAG, e);
            }
            // Always reports the message as handled, even when processing threw.
            return true;
        }
    }   // AuthResultCallBack


    /**
     * Receiver for Hotspot results
     */
    public class HotspotReceiver extends BroadcastReceiver {

        /**
         * The state comes from filterAndMapAction. The SSID object is built only when both the
         * ssid and bssid extras are present and is otherwise null in the log calls.
         */
        private void handleHotspotState(int state, Intent intent) {
            try {
                long sequence = 0;
                String ssidStr = intent.getStringExtra("ssid");
                String bssidStr = intent.getStringExtra("bssid");
                com.ixvirio.hotspot.core.SSID ssid = null;
                if (ssidStr != null && bssidStr != null) {
                    ssid = new com.ixvirio.hotspot.core.SSID(ssidStr);
                    ssid.toString();
                }
                ConnectionLog.info(TAG, "handleHotspotState: ssid=" + ssidStr
                                        + "; bssid=" + bssidStr);

                // The sequence is read from the library for states 50, 52, 90 and 102; for 106 and
                // 100 it stays 0.
                switch (state) {
                    case 50:    // login successful
                        sequence = hotspot.hotspotGetSequence();
                        ConnectionLog.info(TAG, "LOGIN_SUCCESSFUL", ssid, context);
                        break;
                    case 52:    // no login required
                        sequence = hotspot.hotspotGetSequence();
                        ConnectionLog.info(TAG, "LOGIN_NONE_REQUIRED", ssid, context);
                        break;
                    case 90:    // login started
                        sequence = hotspot.hotspotGetSequence();
                        break;
                    case 106:   // TC acceptance needed
                        ConnectionLog.info(TAG, "DS_CONNECT_NEED_TC_ACCEPT", ssid, context);
                        break;
                    case 102:   // no account
                        sequence = hotspot.hotspotGetSequence();
                        ConnectionLog.info(TAG, "LOGIN_NO_ACCOUNT", ssid, context);
                        break;
                    case 100:   // login failed
                        ConnectionLog.info(TAG, "LOGIN_FAILED", ssid, context);
                        break;
                }
                // State 90 becomes a login-started broadcast and state 106 a terms broadcast.
                // States 50, 52, 100 and 102 are posted as what 1 with the sequence autoboxed into
                // obj, which is where getSequence finds it.
                if (state == 90) {
                    broadcastLoginStarted(sequence);
                } else if (state == 106) {
                    sendTcStatus(state);
                } else {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = state;
                    msg.obj = sequence;
                    callbackHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                ConnectionLog.error(TAG, e.getMessage());
            }
        }   // handleHotspotState

        /**
         * Exceptions from mapping or handling are caught and logged here, so onReceive returns
         * normally.
         */
        private void dispatchIntent(Context context, Intent intent) {
            try {
                ConnectionLog.info(TAG, "recieved intent:"+intent.getAction());
                filterAndMapAction(context, intent);
            } catch (Exception e) {
                ConnectionLog.error(TAG,
                        "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
                ConnectionLog.error(TAG, e.getMessage());
            }
        }   // dispatchIntent

        /**
         * Only intents addressed to this app's own package pass the check, except screen-on; an
         * intent without a package is dropped. Screen-on then matches no action below and returns.
         * An intent with a null action throws here, and dispatchIntent catches and logs it.
         */
        private void filterAndMapAction(Context context, Intent intent) {
            String intentPackage = intent.getPackage();
            int what = 0;
            // if action is not screen on and the intent package is not ours
            if(!intent.getAction().equals(Intent.ACTION_SCREEN_ON) && 
                    (intentPackage == null || !intentPackage.equals(context.getPackageName()))) {
                ConnectionLog.info(TAG,String.format("HotspotBroadcastReceiver: foreign intent (%s), returning"
                            , intent.getAction()));
                return;
            }

            // Each recognised action maps to one state code, for example LOGIN_NONE_REQUIRED maps
            // to 52; any other action returns without handling.
            String action = intent.getAction();
            if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED")) {
                what = 90;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED")) {
                what = 100;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
                what = 102;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
                what = 52;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
                what = 50;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
                what = 106;
            } else {
                return;
            }
            handleHotspotState(what, intent);
        }   // filterAndMapAction

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // the intent is processed right here, including
                // the handling of the resulting state
                dispatchIntent(context, intent);
            } catch (Exception e) {
                ConnectionLog.error(TAG,
                        "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
            }
        }   // onReceive

        /**
         * Lists the same six actions that filterAndMapAction maps, so adding an action needs both
         * places changed. Registering through LocalBroadcastManager limits delivery to broadcasts
         * sent inside this process.
         */
        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }   // register
    }   // HotspotReceiver


    /**
     * Callback helper for the connectvity check manager
     */
    private class ConnectivityCheckCallback implements AmIOnChecker.StatusListener {
        /**
         * A CONNECTED probe overrides the stored failure with 50, because the network is usable
         * anyway; otherwise lastResult is broadcast unchanged. Both cases use sequence 0.
         */
        @Override
        public void onTestAmIOnCallback(AmIOnChecker.ConnectionStatus status, int errorCode) {
            int result;
            if(status == AmIOnChecker.ConnectionStatus.CONNECTED) {
                result = 50;
                ConnectionLog.info(TAG, "login fail connectivity check amIon result: CONNECTED");
            } else {
                result = lastResult;
                ConnectionLog.info(TAG, "login fail connectivity check amIon result: Not connected");
            }
            broadcastLoginStatus(result, 0);
        }
    }   // ConnectivityCheckCallback


    /**
     * DSHelper is a singleton - get our instance
     * @param context - the context
     * @return DSHelper singleton
     */
    public synchronized static DSHelper getInstance(Context context) {

        if (instance == null) {
            instance = new DSHelper(context);
        }

        return instance;
    }   // getInstance


    /**
     * The order matters: callbackHandler is assigned before the receiver is registered, so
     * handleHotspotState never posts through a null handler.
     */
    private DSHelper(Context context) {
        this.context = context;

        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new ConnectionEventSubscriber());

        // We create the Hotspot in our constructor and hold it for the life of the process.
        hotspot = new OMDSHotspot(this.context);
        
        callbackHandler = new Handler(Looper.getMainLooper(), new AuthResultCallback());

        // initialize the receivers that will respond to DS messages
        hotspotReceiver = new HotspotReceiver();
        hotspotReceiver.register();
        
        ActivationLog.info(TAG, "initialized DSHelper");
    }   // DSHelper


    /**
     * Perform the DS hotspot login
     * @return the result of the hotspot login, -1 if it failed with an exception
     */
    private int doHotspotLogin() {
        // Stays -1 if anything throws before the library returns; login ignores this value,
        // because results arrive as broadcasts.
        int returnValue = -1;
        try {

            ConnectionLog.debug(TAG, "doHotspotLogin entry");

            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Messages are re-enabled and the timer is started before the library call, so a login
            // that never answers still ends with a 18101 timeout result.
            ignoreMessages = false;
            startAuthenticationTimer();
            ElapsedTimer mElapsedTimer = new ElapsedTimer();
            mElapsedTimer.start();
            returnValue = hotspot.hotspotLogin(wm);
            
            ConnectionLog.debug(TAG, "doHotspotLogin Exit");

        } catch (Exception e) {
            ConnectionLog.error(TAG, e);
        }
        return returnValue;
    }   // doHotSpotLogin


    /**
     * Starts the hotspot disconnect on a worker thread.
     * @return the result code
     */
    private int doHotspotLogout() {

        // Applies the same preconditions as login. It returns 153 or 151 after broadcasting, 255
        // without broadcasting when the shared thread is busy, or 20 once the worker has started.
        // The worker reports the disconnect result later through broadcastLogoutStatus.
        if (!isHotspotInitialized()) {
            int result = 153;
            ConnectionLog.error(TAG, "_dsHotspot not initialized, login aborted");
            broadcastLoginStatus(result, 0);
            return result;
        }

        // Continues only if registered or still on the first connection; with both flags false,
        // the result is 151.
        if (!DsPrefs.getInstance(context).isDsRegistered() && !DsPrefs.getInstance(context).isDsFirstConnection()) {
            int result = 151;
            ConnectionLog.error(TAG, "DSService registration pending, logout aborted");
            broadcastLoginStatus(result, 0);
            return result;
        }

        if (loginThread != null && loginThread.isAlive()) {
            ConnectionLog.error(TAG, "DSService thread in use, logout aborted");
            return 255;
        }

        loginThread = new NamedThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = hotspot.hotspotDisconnect();
                    ConnectionLog.info(TAG, "hotspotDisconnect result=", result);
                    broadcastLogoutStatus(result);
                } catch (Exception e) {
                    ConnectionLog.error(TAG, e.getMessage());
                }
            }
        });
        loginThread.start();
        return 20;
    }   // doHotSpotLogout


    /**
     * Determines if the error code represents a success reply
     * @param result the error code
     * @return true if the result is a success reply
     */
    private boolean isSuccessCode(int result) {
        // Codes 50, 51, 52 and 53 count as success. Every other code, including 102 and the 255
        // used for worker failures, goes through the connectivity probe.
        if (result == 50
                        || result == 52
                        || result == 53
                        || result == 51) {
            return true;
        }
        
        return false;
    }   // isSuccessCode


    /**
     * Checks for connectivity
     */
    private void checkConnectivity() {
        // A new checker is created for each failure, with its own callback; 12 is passed through
        // to testConnection unchanged.
        AmIOnChecker connectivityChecker = new AmIOnChecker();
        connectivityChecker.registerCallback(new ConnectivityCheckCallback());
        connectivityChecker.testConnection(context, 12);
    }   // checkConnectivity


    /**
     * This may block and should be called from a none UI thread
     */
    private void retrieveRegData() {
        // Reinitialises the library before reading, then collects eight encoded values under fixed
        // keys and broadcasts them. It blocks, so it runs on the thread started by
        // retrieveRegDataAsync.
        ConnectionLog.info(TAG, "retrieveRegData called");

        if (!isHotspotInitialized()) {
            ConnectionLog.error(TAG, "retrieveRegData: DS library was not initialized");
            return;
        }

        if(hotspot.is64Bit()) {
            ConnectionLog.info(TAG, "retrieving DS registration data on 64bit device.");
        }
        hotspot.reinitHotspot(context);

        String showOnceHexStr = hotspot.hotspotUuidEncoded(); 
        String sigStr = hotspot.hotspotSigEncoded();
        String encKeyStr = hotspot.hotspotEncKeyStrEncoded();
        String encryptedKeyStr = hotspot.hotspotKeyStrEncoded();
        String typeStr = hotspot.hotspotTypeStrEncoded();
        String modelStr = hotspot.hotspotModelEncoded();
        String countryCodeStr = hotspot.hotspotCountryCodeEncoded();
        String localeStr = hotspot.hotspotLocaleEncoded();

        // These bundle keys are what receivers of the registration-data broadcast read, so
        // renaming one breaks them.
        Bundle regData = new Bundle();
        regData.putString("uuid", showOnceHexStr);
        regData.putString("sig", sigStr);
        regData.putString("enckey", encKeyStr);
        regData.putString("key", encryptedKeyStr);
        regData.putString("type", typeStr);
        regData.putString("model", modelStr);
        regData.putString("country", countryCodeStr);
        regData.putString("locale", localeStr);

        broadcastRegData(regData);

        ConnectionLog.info(TAG, "retrieveRegData Done");
    }   // retrieveRegData


    /**
     * Broadcasts the registration data bundle
     * @param regData
     */
    private void broadcastRegData(Bundle regData) {
        final Intent intent = new Intent();
        intent.setAction("com.fendaTro.intent.DSRegData_Available");
        intent.putExtras(regData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }   // broadcastRegData


    /**
     * Broadcasts the login status.
     * @param result the login result
     * @param sequence the sequence number
     */
    void broadcastLoginStatus(int result, long sequence) {
        // Called on the main thread from the callbacks and directly on the caller's thread for
        // precondition failures. Receivers read the "results" and "sequence" extras.
        final Intent intent = new Intent();
        intent.setAction("com.fendaTro.intent.DSLoginStatus");
        intent.putExtra("results", result);
        intent.putExtra("sequence", sequence);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }   // broadcastLoginStatus


    /**
     * Send the TC status
     * @param state the state of the hotspot
     */
    private void sendTcStatus(int state) {
        // Uses the current connection's SSID and BSSID, not the intent extras. State 106 is
        // broadcast on the login-status action together with the terms text. If the WifiManager,
        // the connection info or the terms text is null, nothing is broadcast and the timer keeps
        // running until its timeout reports 18101.
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (wifiInfo != null) {
                com.ixvirio.hotspot.core.SSID ssid = new com.ixvirio.hotspot.core.SSID(wifiInfo);
                ConnectionLog.info(TAG, "Getting TC for SSID=", wifiInfo.getSSID(), " and bssid=",
                                   wifiInfo.getBSSID());
                String tcMessage = _getTC(ssid);
                if (tcMessage != null) {
                    ConnectionLog.info(TAG, "TC =", tcMessage);
                    final Intent intent = new Intent();
                    intent.setAction("com.fendaTro.intent.DSLoginStatus");
                    intent.putExtra("results", state);
                    intent.putExtra("tcmessage", tcMessage);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    stopAuthenticationTimer();
                }
            }
        }
    }   // sendTcStatus


    /**
     * Broadcasts the login started.
     * @param sequence the logon sequence
     */
    private void broadcastLoginStarted(long sequence) {
        // Carries the sequence that the library reported for state 90.
        final Intent intent = new Intent();
        intent.setAction("com.fendaTro.intent.DS.login_started");
        intent.putExtra("sequence", sequence);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }   // broadcastLoginStarted


    /**
     * Broadcast logout status
     * @param result the result of the logout
     */
    private void broadcastLogoutStatus(int result) {

        // A finished logout also cancels any pending login timeout, and unlike
        // stopAuthenticationTimer it does so without checking registration.
        if(authTimer != null) {
            authTimer.stop();
            authTimer = null;
        }

        final Intent intent = new Intent();
        intent.setAction("com.fendaTro.intent.DSLogoutStatus");
        intent.putExtra("results", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }   // broadcastLogoutStatus


    /**
     * Posts the timeout through the same Handler as real results, so both are handled in order on
     * the main thread; no sequence is attached, so getSequence yields 0.
     */
    @Override
    public void onAuthTimeout() {
        // auth timeout entrys are intended for ds login call
        ConnectionLog.info(TAG, "DS AuthenticationTimeout triggered");

        Message msg = new Message();
        msg.what = 3;        // Timeout message type
        msg.arg1 = 18101;    // DS Connection Timeout
        callbackHandler.sendMessage(msg);
    }   // onAuthTimeout


    /**
     * Only a CONNECTED status on a Wi-Fi network triggers a log upload; every other status is
     * ignored.
     */
    public void onConnectionEvent(OMConnectionProgressEvent event) {
 
        switch(event.getStatus()) { 
             case CONNECTED:
                 if (event.getNetworkType() == NetworkType.WIFI) {
		                ActivationLog.info(TAG, "connected to WIFI network, calling DSService uploadlog");
	                  uploadLogs();
                } else {
                    ActivationLog.info(TAG, "connected to network type other than Wi-Fi");
	               }
	               break;
             default:
	               break;
        }
    }   // onConnectionEvent


    /**
     * Upload the DS logs
     */
    void uploadLogs() {
        // Each upload gets its own new thread rather than loginThread, so an upload can run
        // alongside a login or logout.
        if (!isHotspotInitialized()) {
            ConnectionLog.info(TAG, "HotSpot is not initialized");
            return;
        }
        new NamedThread(new Runnable() {
            @Override
          public void run() {
                ConnectionLog.info(TAG, "Calling hotspotUploadLogs");
                if (hotspot != null) hotspot.hotspotUploadLogs();
            }
        }).start();
    }   // uploadLogs

    /**
     * False when the hotspot object is null or the library reports that it is not initialized.
     */
    boolean isHotspotInitialized() {
        if (hotspot != null) {
            return hotspot.isHotSpotInitialized();
        }
        return false;
    }   // isHotspotInitialized

    /**
     * Starts the hotspot login on a worker thread.
     * @return the result code
     */
    int login() {
        // Returns 153 or 151 after broadcasting the same code, 255 without a broadcast when the
        // shared thread is busy, or 50 once the worker has started. A 50 here only means the
        // attempt started.
        if (!isHotspotInitialized()) {
            int result = 153;
            ConnectionLog.info(TAG, "HotSpot is not initialized");
            broadcastLoginStatus(result, 0);
            return result;
        }

        if (!DsPrefs.getInstance(context).isDsRegistered() && !DsPrefs.getInstance(context).isDsFirstConnection()) {
            int result = 151;
            ConnectionLog.error(TAG, "DSService registration pending, login aborted");
            broadcastLoginStatus(result, 0);
            return result;
        }

        if (loginThread != null && loginThread.isAlive()) {
            ConnectionLog.error(TAG, "DSService thread in use, login aborted");
            return 255;
        }

        // Posts what 1 with 255, so a worker failure takes the normal failure path: lastResult
        // becomes 255 and the probe decides the final status. No timer has been started yet at
        // that point.
        loginThread = new NamedThread(new Runnable() {
            private void sendResult () {
                Message msg = new Message();
                msg.what = 1; 
                msg.arg1 = 255;
                callbackHandler.sendMessage(msg);
            }
            @Override
            public void run() {
                // On API level 21 and above, the Wi-Fi network's DNS servers are handed to the
                // library before login. If the network or its link properties are missing, login
                // is skipped and 255 is reported; below level 21, login starts directly.
                if(DeviceIdentifier.getAndroidSdkVersion() >= 21) {
                    // use wifi network to get DNS servers
                    Network wifiNetwork = NetworkTransportHelper.getInstance(context).getTransportNetwork();
                    if(wifiNetwork == null) {
                        ConnectionLog.error(TAG, "Wifi TransportNetwork not Available");
                        sendResult();
                        return; // cannot continue
                    }
                    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    LinkProperties linkProperties = cm.getLinkProperties(wifiNetwork);
                    if(linkProperties == null) {
                        ConnectionLog.error(TAG, "LinkProperties not available");
                        sendResult();
                        return; // cannot continue
                    }
                    // The outcome is only logged; login proceeds whether or not the DNS servers
                    // were accepted.
                    boolean result = hotspot.hotspotSetDnsServers(linkProperties.getDnsServers());
                    ConnectionLog.info(TAG, "hotspotSetDnsServers status=", result);
                }
                doHotspotLogin();
            }
        });
        loginThread.start();
        return 50;
    }   // login


    /**
     * start a timer, which will send of a timeout message, if no authentication 
     * timeout gets canceled
     */
    protected void startAuthenticationTimer() {
        // No timeout runs while unregistered, so a first-connection login depends on the library
        // answering.
        if (!DsPrefs.getInstance(context).isDsRegistered()) {
            ConnectionLog.info(TAG, "not starting auth timeout as DS is not yet registered");
            return;
        }

        if (authTimer != null) {
            authTimer.stop();
            authTimer = null;
        }
        // 40 is passed through unchanged to AuthTimeout, which calls back onAuthTimeout on expiry.
        authTimer = new AuthTimeout(this, 40);
        authTimer.start();
    }   // startAuthenticationTimer


    /**
     * stop a authentication timeout timer, if it is running
     */
    protected void stopAuthenticationTimer() {
        // Mirrors the registration check in startAuthenticationTimer, since no timer is started
        // while unregistered.
        if (!DsPrefs.getInstance(context).isDsRegistered()) {
            ConnectionLog.info(TAG, "auth timeout timer stop not required as DS is not yet registered");
            return;
        }
        if (authTimer == null) {
            return;
        }

        authTimer.stop();
        authTimer = null;
        ConnectionLog.info(TAG, "stopped authetication timeout timer");
    }   // stopAuthenticationTimer

    /**
     * Logs out of the hotspot.
     * @return the result code
     */
    int logout() {
        // The initialization check repeats in doHotspotLogout; any exception thrown there is
        // logged and turned into 255.
        if (!isHotspotInitialized()) {
            int result = 153;
            ConnectionLog.info(TAG, "HotSpot is not initialized");
            broadcastLoginStatus(result, 0);
            return result;
        }

        try {
            return doHotspotLogout();
        } catch (Exception e) {
            ConnectionLog.error(TAG, "exception in logout:", e.getMessage());
        }

        return 255;
    }   // logout


    /**
     * Accepts the TC of the current Wi-Fi network and, on success,
     * calls login again
     */
    int acceptNetworkTc() {
        // Returns 50 in every case except the two precondition failures, including when connection
        // info is null, acceptance fails or an exception is caught. On success it calls login
        // again, whose return value is ignored; a failed acceptance is broadcast as 100.
        try {
            if (!isHotspotInitialized()) {
                int result = 153;
                ConnectionLog.error(TAG, "_dsHotspot not initialized, set tc aborted");
                broadcastLoginStatus(result, 0);
                return result;
            }

            if (!DsPrefs.getInstance(context).isDsRegistered() && !DsPrefs.getInstance(context).isDsFirstConnection()) {
                int result = 151;
                ConnectionLog.error(TAG, "DSService registration pending, setNetworkTCAccepted aborted");
                broadcastLoginStatus(result, 0);
                return result;
            }

            final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (wifiInfo != null) {
                com.ixvirio.hotspot.core.SSID ssid = new com.ixvirio.hotspot.core.SSID(wifiInfo);
                ConnectionLog.info(TAG, "accepting TC for SSID=", wifiInfo.getSSID(), " and bssid=",
                                   wifiInfo.getBSSID());

                if (hotspot._acceptTC(ssid)) {
                    ConnectionLog.info(TAG, "accepting TC Succeeded, calling Login Again.");
                    login();
                } else {
                    ConnectionLog.error(TAG, "accepting TC Failed!!");
                    broadcastLoginStatus(100, 0);
                }
            }

        } catch (Exception e) {
            ConnectionLog.error(TAG, e.getMessage());
        }
        return 50;
    }   // acceptNetworkTC


    /**
     * Marks the hotspot as DS registered and stores its uuid
     */
    int setDsRegistered() {
        // Returns 1 after marking the library as registered and storing its uuid in DsPrefs;
        // otherwise it broadcasts 153 and returns -1.
        int hotspotRegistrationValue = -1;
        if (!isHotspotInitialized()) {
            int result = 153;
            ConnectionLog.error(TAG, "SetDSRegistered: _dsHotspot not initialized, set tc aborted");
            broadcastLoginStatus(result, 0);
        } else {
            hotspotRegistrationValue = 1;
            hotspot.hotspotSetDSRegistered();
            String uuid = hotspot.hotspotUuid();

            DsPrefs.getInstance(context).setUUID(uuid);
            ConnectionLog.info(TAG, "HotspotRegistration set to Registered, uuid:", uuid);
        }
        return hotspotRegistrationValue;
    }   // setDsRegistered


    /**
     * Update the location
     */
    void updateLocation() {
        // Sends a location update only while Wi-Fi reports a connection; the library
        // initialization is not checked here.
        if (WifiUtil.getsInstance(context).isConnected()) {
            hotspot.hotspotLocationUpdate();
        }
    }   // updateLocation

    /*
     * Gets the TC message for the given SSID
     */
    public String _getTC(com.ixvirio.hotspot.core.SSID ssid) {
        // Queries the library with the SSID bytes and BSSID on the caller's thread; when called
        // from sendTcStatus, that is the receiver's thread.
        String tcMessage = null;
        tcMessage = hotspot.hotspotGetTC(ssid.getBytes(), ssid.getBssid());
        ConnectionLog.info(TAG, "TCMessage=", tcMessage);
        return tcMessage;
    }   // _getTC

    /**
     * Starts retrieving the reg data on a worker thread
     * @return 151 if started, 153 if the hotspot is not initialized
     */
    int retrieveRegDataAsync() {
        // Returns 151 once the worker has started. An exception inside the worker is swallowed, so
        // in that case no registration-data broadcast is sent.
        if (!isHotspotInitialized()) {
           ConnectionLog.info(TAG, "HotSpot is not initialized");
           broadcastLoginStatus(153, 0);
           return 153;
        }

            NamedThread namedThread = new NamedThread(new Runnable() {
                @Override
            public void run() {
                    try {
                        retrieveRegData();
                    } catch (Exception e) {

                    }
                }
            });
            namedThread.start();
            return 151;
        }


}   // DSHelper
