/*
 * Starts a Wi-Fi connection attempt when the state is entered, and the payload type picks the
 * path. A CredentialsResult fills the connection accumulators and broadcasts LINK_CONNECTING. It
 * then does one of two things: it posts a ConnectionFailedEvent when an 802.1X network's CA
 * certificate yields no valid user name, or it passes the network and credentials to the Wi-Fi
 * state machine. For X8021 access the base session id is advanced first, and the credentials are
 * rebuilt from values that getAuthCreds writes into a map. A WifiPayload only broadcasts
 * LINK_CONNECTING tagged OS_CONN.
 */
package com.sollevel.conn.states;

import android.content.Context;

import app.cert.CertKey;
import app.cert.CertificateManager;
import app.events2.EventCenter;
import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.WifiFailureReason;
import app.network.ConnectionManager;
import app.network.Credentials;
import app.network.result.CredentialsResult;
import app.wifi.WifiNetwork;
import app.wifi.WifiStateMachine;
import app.wifi.payload.WifiPayload;
import app.profile.WifiNetworkRecord;
import app.util.TextUtil;

import com.sollevel.auth.NaiCredentialBuilder;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.HashMap;

public class ConnectingState extends ConnectionState {

    /**
     * Class constructor
     *
     * @param connectionManager The manager to whom this state belongs
     */
    public ConnectingState(ConnectionManager connectionManager) {
        super("ConnectingState", connectionManager);
    }

    /**
     * Returns true only for an 802.1X network whose EAP config names a CA file for which
     * CertificateManager gives no valid user name. In that case it also sets the network to
     * CERTIFICATE_EXPIRED and records a DISABLE switch action, so calling it has side effects. No
     * network record, no EAP config or an empty CA file name all return false.
     */
    protected static boolean isCertificateError(WifiNetwork wifiNetwork, Context appContext) {
        if (wifiNetwork.nwRecord != null && wifiNetwork.nwRecord.is8021X()) {
            WifiNetworkRecord.EapConfig config = wifiNetwork.nwRecord.getEapConfig();
            String caFileName = null;
            if (config != null) {
                caFileName = config.getCaFileName();
            }
            if (!TextUtil.isNullOrEmpty(caFileName)) {
                CertKey certKey = new CertKey(caFileName);
                CertificateManager certMgr = new CertificateManager(appContext);
                String uname = certMgr.getValidCertUname(certKey);
                // A null user name is the only result treated as a certificate error here.
                if (uname == null) {
                    wifiNetwork.setConnectionStatus(app.connect.model.ConnectionState.CERTIFICATE_EXPIRED);
                    recordConnectionEvent(wifiNetwork, ConnectionManager.SwitchAction.DISABLE);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the network's status before the event is built, so listeners reading the network see
     * the same state the event carries. The event goes out on the main thread with both the
     * current and base session ids.
     */
    private void broadcastLinkConnecting(ConnectTrigger connectMode, WifiNetwork wifiNetwork) {

        final app.connect.model.ConnectionState connectingState = app.connect.model.ConnectionState.LINK_CONNECTING;
        wifiNetwork.setConnectionStatus(connectingState);
        OMConnectionEvent omCn = new OMConnectionEvent(connectingState,
                wifiNetwork, connectMode, 0, getAccumulator(),
                connectionManager.getCurrentSessionId(), connectionManager.getBaseSessionId(), null);
        EventCenter.getInstance().broadcastOnMainThread(omCn);
    }

    /**
     * getAuthCreds fills the map from the auth record, the current session id and the ISEEL
     * algorithm, key version and public key. The NAI and OUTER_NAI values become the network's
     * inner and outer EAP identities, and the NAI is also recorded in the accumulators.
     */
    private Credentials buildCredentials(WifiNetwork wifiNetwork,
            CredentialsResult credentialsResult) {
        NaiCredentialBuilder authRecord = wifiNetwork.getCurrentAuthRecord();
        String currentSessionId = connectionManager.getCurrentSessionId();
        String iseelAlgo = connectionManager.getISEELAlgorithm();
        String iseelKeyVersion = connectionManager.getISEELKeyVersion();
        String iseelPubKey = connectionManager.getISEELPublicKey();
        Credentials credentials = credentialsResult.getCredentials();
        HashMap<String, String> map = new HashMap<String, String>();

        connectionManager.getAuthCreds(authRecord, currentSessionId, credentials,
                map, iseelPubKey, iseelKeyVersion, iseelAlgo);
        // A key the map does not hold gives null, and that null is what gets set on the network.
        String mNai = map.get("NAI");
        String mPasswd = map.get("PASSWORD");
        String mouterNai = map.get("OUTER_NAI");

        // Credentials from the API are returned unchanged. Others are rebuilt with the same
        // prefix, user name and domain, but with the password from the map and the API flag false.
        if (!credentials.isCredentialsFromAPI()) {
            credentials = new Credentials(credentials.getCustomerPrefix(),
                    credentials.getUsername(), mPasswd, credentials.getDomain(), false);
        }
        wifiNetwork.setEapInnerIdenity(mNai);
        wifiNetwork.setEapOuterIdenity(mouterNai);

        recordSessionNai(authRecord, mNai, currentSessionId);

        return credentials;
    }

    /**
     * Records the NAI and session id of this 802.1X attempt in the authentication and login
     * accumulators, as the login states do for portal logins.
     */
    private void recordSessionNai(NaiCredentialBuilder authRecord, String nai, String sessionId) {
        // Without an accumulator there is nowhere to record, so both builders are skipped.
        if (getAccumulator() == null) {
            return;
        }
        buildAuthenticationAccumulator(authRecord, nai, sessionId);
        buildLoginAccumulator(authRecord, sessionId);
    }

    /**
     * Acts only on a CredentialsResult. It marks the accumulator as connecting and copies the
     * network and connect trigger into it. When an auth record exists, it also copies that
     * record's Themis user-probe flag onto the network.
     */
    private void updateConnectionInfo(Payload payload) {
        if (payload instanceof CredentialsResult) {
            CredentialsResult credentialsResult = (CredentialsResult) payload;
            WifiNetwork wifiNetwork = (WifiNetwork) credentialsResult.getNetwork();
            ConnectionAccumulatorHelper.getInstance(appContext).onConnectingState(getAccumulator());
            ConnectionAccumulatorHelper.getInstance(appContext).setConnectionInfo(wifiNetwork,
                    credentialsResult.getConnectionMode(),
                    appContext, getAccumulator(), null);
            if (wifiNetwork.getCurrentAuthRecord() != null)
                wifiNetwork.setUserProbeEnabled(wifiNetwork.getCurrentAuthRecord().isThemisUserProbe());
        }
    }

    /**
     * The link is not started here, so no credentials are built and no connect call is made.
     */
    protected void inheritConnection(WifiPayload wifiPayload) {
        WifiNetwork wifiNetwork = wifiPayload.getWifiNetwork();
        broadcastLinkConnecting(ConnectTrigger.OS_CONN, wifiNetwork);
    }

    protected void initiateConnection(CredentialsResult credentialsResult) {
        WifiStateMachine wifiSM = super.getWifiSM();
        WifiNetwork wifiNetwork = (WifiNetwork) credentialsResult.getNetwork();
        // Accumulator info and the LINK_CONNECTING broadcast come before the certificate check, so
        // even a certificate failure is first reported as a connecting attempt.
        updateConnectionInfo(credentialsResult);
        broadcastLinkConnecting(credentialsResult.getConnectionMode(), wifiNetwork);

        // On a certificate error the failure event carries EAP_CERTIFICATE_FAILURE and this
        // state's accumulator, and connect is never called.
        if (isCertificateError(wifiNetwork, appContext)) {
            StateMachineEvent event = new ConnectionFailedEvent(WifiFailureReason.EAP_CERTIFICATE_FAILURE, credentialsResult.getConnectionMode(), wifiNetwork);
            event.setAccumulator(getAccumulator());
            super.postEvent(event);
        } else {
            Credentials credentials = credentialsResult.getCredentials();
            // Only X8021 access advances the base session id, and it does so before
            // buildCredentials reads the current session id.
            if (wifiNetwork.getAccessType().equals(AuthMethod.X8021)) {
                connectionManager.incrementBaseSessionId(wifiNetwork.getCurrentAuthRecord());
                credentials = buildCredentials(wifiNetwork, credentialsResult);
            }
            // Non-X8021 access connects with the credentials exactly as the result supplied them.
            wifiSM.connect(wifiNetwork, credentials);
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        Payload payload = super.getPayload();
        // A null payload is only logged; no event is posted and no connection is started.
        if (payload == null) {
            ConnectionLog.error(logTag, "received null payload during connection initiation");
            return;
        }

        if (payload instanceof CredentialsResult) {
            initiateConnection((CredentialsResult) payload);
        } else if (payload instanceof WifiPayload) {
            inheritConnection((WifiPayload) payload);
        } else {
            ConnectionLog.error(logTag,
                    String.format("received unknown payload %s during connection initiation", payload.getClass().getSimpleName()));
        }
    }
}
