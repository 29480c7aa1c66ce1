/*
 * Sends Wi-Fi session authentication requests and keeps any unconfirmed ones in preferences to
 * replay later. performAuthRequest builds a JSON auth request from the hotspot and the connection
 * credentials and sends it as request type 100. The client reports back through onResponse: an
 * accept starts session timing and traffic counting, a reject drops the stored records, and an
 * unknown or timed-out result stores the request. collectSessionStopRecord turns the stored start
 * time and the traffic counts into a stop record for SessionStopAuthenticator.
 * uploadFailedSessionRecords replays stored auth requests on a background thread, with a freshly
 * computed password, followed by their stop records.
 */
package app.oaa;

import android.content.Context;

import app.http2.HeaderMap;
import app.http2.HttpResponse2;
import app.network.ConnectionManager;
import app.network.Credentials;
import app.wifi.WifiNetwork;
import app.oaa.storage.OaaJsonParser;
import app.oaa.storage.OaaPreferences;
import app.oaa.storage.OaaUtils;
import app.oaa.transport.OaaHttpClient;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.util.ConnectConfig;
import app.util.NamedThread;
import app.util.TextUtil;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.auth.NaiCredentialBuilder;
import com.sollevel.demeter.DualTrafficCounter;
import com.sollevel.demeter.WifiTrafficCounter;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.OAAResponse;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

public class OpenAccessAuthenticator implements AuthResponseListener {

    /**
     * Only the context given to the first getInstance call is kept, since later calls ignore their
     * argument.
     */
    private Context context;
    private OaaHttpClient httpClient;
    /**
     * A marker value of -1: uploadFailedSessionRecords passes it as both retry count and limit,
     * and onResponse compares the limit it gets against it to tell replays from live requests. No
     * code in this class assigns it another value.
     */
    private int retryLimit = -1;
    /**
     * Reset in markSessionStart and read for the Rx and Tx totals in buildSessionStopParams, so
     * the totals cover traffic since the last accepted or pending auth.
     */
    private final WifiTrafficCounter wifiCounter;
    private final SessionStopAuthenticator stopAuthenticator;

    private static OpenAccessAuthenticator instance = null;

    private OpenAccessAuthenticator(Context con) {
        this.context = con;

        HeaderMap headerArray = new HeaderMap();
        headerArray.addHeader("authkey", "OAA_AUTH_KEY_PLACEHOLDER");
        // Passing this makes onResponse the receiver of the client's results.
        httpClient = new OaaHttpClient(ConnectConfig.appName, headerArray, this);

        this.wifiCounter = new DualTrafficCounter(this.context);
        // Shares the SessionStopAuthenticator singleton, which holds the stop records this class
        // reads and removes.
        this.stopAuthenticator = SessionStopAuthenticator.getInstance(con);
    }

    /**
     * Synchronized so that two first calls racing each other still create a single instance.
     */
    public static synchronized OpenAccessAuthenticator getInstance(Context con) {
        if (instance == null) {
            instance = new OpenAccessAuthenticator(con);
        }
        return instance;
    }

    /**
     * Does nothing beyond logging when buildAuthRequest returns null or empty, that is, when no
     * username or password could be found.
     */
    public void performAuthRequest(WifiNetwork hotspot, String sessionID) {

        String jsonParams = buildAuthRequest(hotspot, sessionID);
        if (!TextUtil.isNullOrEmpty(jsonParams)) {
            String reqUrl = ConfigManager.getInstance(context).getOaaAuthRequestURL();

            // Sent as type 100, the only type onResponse handles here. The values 0 and 1 fill the
            // slots that sendAuthRequest uses for retry count and limit, and a limit of 1 differs
            // from retryLimit, so a result carrying it is treated as a live session.
            httpClient.sendHttpRequestSync(sessionID, reqUrl, jsonParams, 100, 0, 1, 20);

        } else {
            ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator", "params cannot be empty");
        }
    }

    /**
     * The lock covers only creating and starting the thread. The upload runs after the lock is
     * released, so overlapping calls can run uploads side by side.
     */
    public synchronized void uploadFailedSessionRecords() {
        new NamedThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null iterator means there are no pending sessions and the thread ends
                    // without doing anything.
                    Iterator<String> sessionIDs = OaaJsonParser.getInstance().getPendingSessionIds(OaaPreferences.getRecord(context));
                    if (sessionIDs != null) {
                        ConnectionManager connMgr = ConnectionManager.getInstance(context);
                        while (sessionIDs.hasNext()) {
                            String sessionId = sessionIDs.next();

                            // Reread from preferences for each session, so it sees records that
                            // earlier responses in this loop have already removed or changed.
                            SessionData sessionData = OaaJsonParser.getInstance().getSessionData(OaaPreferences.getRecord(context), sessionId);

                            // Checked before each session; returning here leaves this session and
                            // every later one stored for the next call.
                            if (!connMgr.isInitialized() || !connMgr.isWifiConnected()) {
                                ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator", "WiFi is not available canceling the upload");
                                return;
                            }

                            // Stays null when the record has no auth params, so a record holding
                            // only a stop record skips straight to sending the stop.
                            String status = null;

                            if (sessionData != null) {

                                AuthRequestParams authParams = sessionData.getAuthRequestParams();
                                if (authParams != null) {
                                    // Stored auth records have their password cleared by
                                    // addAuthRecord, so it is regenerated here from the dialer id
                                    // and counter saved with the record.
                                    String pswd = computePassword(sessionData);
                                    authParams.setPassword(pswd);
                                    if (!TextUtil.isNullOrEmpty(authParams.getUsername()) && !TextUtil.isNullOrEmpty(pswd)) {

                                        String requestBody = new Gson().toJson(authParams);
                                        ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Call failed auth request", sessionId);
                                        ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Auth Request Params", authParams.getLogString());

                                        // Passing retryLimit (-1) as both count and limit marks
                                        // this as a replay, so an accept or timeout in onResponse
                                        // does not mark a new session start.
                                        HttpResponse2 response = sendAuthRequest(requestBody, sessionId, retryLimit, retryLimit);
                                        // A null or non-200 response, or an unparseable body,
                                        // becomes "oaaFailure", which is not "accept", so that
                                        // session's stop record is held back.
                                        if (response != null && response.getResponseCode() == 200) {
                                            try {
                                                OAAResponse resp = new Gson().fromJson(response.getResponseBody(), OAAResponse.class);
                                                status = resp.getStatus();
                                            } catch (IllegalStateException | JsonParseException ex) {
                                                ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator", "Json Exception", ex.getMessage());
                                                status = "oaaFailure";
                                            }
                                        } else {
                                            status = "oaaFailure";
                                        }

                                    } else {
                                        ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator", "not sending auth request since username or password is empty");
                                        // Ends the whole upload, not only this session, and leaves
                                        // the remaining records stored.
                                        return;
                                    }
                                }
                                // A stop is sent only after an accepted auth, or when there was no
                                // auth to send. After a reject or failure the stop record stays
                                // stored.
                                if (status == null || status.contentEquals("accept")) {
                                    SessionStopRequestParams stopParams = sessionData.getSessionStopRequestParams();
                                    if (stopParams != null) {
                                        // send stop params
                                        ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Call failed session stop request", sessionId);
                                        ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Session stop parameters", stopParams.getLogString());
                                        // Goes through sendSessionStop, which does not store,
                                        // because the stop record is already in preferences. It is
                                        // removed only when SessionStopAuthenticator gets an
                                        // accept or reject.
                                        sendSessionStop(sessionId, stopParams, retryLimit, retryLimit);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the remaining uploads; it is only logged, and the records
                    // stay for a later call.
                    ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator", "Failed to upload session : " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Builds the auth JSON, or returns null when the username or password is empty. The SSID is
     * hex-encoded and the BSSID loses its colons, so "aa:bb:cc:00:11:22" becomes "aabbcc001122".
     */
    private String buildAuthRequest(WifiNetwork hotspot, String sessionID) {

        // encode the ssid
        String ssid = TextUtil.stringToUTF8Hex(hotspot.getSSID());
        // remove the :  in mac address
        String bssid = hotspot.getBSSID().replace(":", "");
        // get the auth method name
        String authMethod = hotspot.getCurrentAuthRecord().getAuthMethod().toString();

        // get the timestamp
        long longTime = System.currentTimeMillis();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // UTC keeps the timestamp independent of the device's time zone; the pattern gives
        // year-month-day hours:minutes:seconds.
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = date.format(longTime);

        ConnectionManager connMgr = ConnectionManager.getInstance(context);

        Credentials credentials = connMgr.getCredentials(hotspot);
        String iseelPublicKey = connMgr.getISEELPublicKey();
        String iseelKeyVersion = connMgr.getISEELKeyVersion();
        String iseelAlgorithm = connMgr.getISEELAlgorithm();

        HashMap<String, String> authCredsMap = new HashMap<>();
        // The setters below act on the object that getCurrentAuthRecord returns. authMethod above
        // was read before setAuthMethod runs here.
        NaiCredentialBuilder credsBuilder = hotspot.getCurrentAuthRecord();
        credsBuilder.setRequiresNAI(true);
        credsBuilder.setNetworkUSIDEnabled(true);
        credsBuilder.setAuthMethod(ConfigManager.getInstance(context).getAuthFormat(""));

        // Fills authCredsMap, from which only the "NAI" and "PASSWORD" entries are read.
        connMgr.getAuthCreds(credsBuilder, sessionID, credentials, authCredsMap, iseelPublicKey,
                iseelKeyVersion, iseelAlgorithm);

        String username = authCredsMap.get("NAI");

        String pass;
        // Uses the same switch as computePassword: a generated password from the map when dynamic
        // auth is allowed, otherwise the stored user password.
        if (UserPref.getInstance(context).canDoDynamicPasswordAuth()) {
            pass = authCredsMap.get("PASSWORD");
        } else {
            pass = UserPref.getInstance(context).getPassword();
        }

        if (!TextUtil.isNullOrEmpty(username) && !TextUtil.isNullOrEmpty(pass)) {
            return createAuthRequestJson(sessionID, ssid, bssid, authMethod, timestamp, username, pass);
        } else
            ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator", "empty username or password");

        return null;
    }

    /**
     * Reads the session's stored start time and then deletes it, so the start time is used up by
     * this build.
     */
    private SessionStopRequestParams buildSessionStopParams(WifiNetwork hotspot, String sessionID) {

        // encode the ssid
        String ssid = TextUtil.stringToUTF8Hex(hotspot.getSSID());
        // remove the :  in mac address
        String bssid = hotspot.getBSSID().replace(":", "");
        // get the auth method name
        String authMethod = hotspot.getCurrentAuthRecord().getAuthMethod().toString();

        // get the timestamp
        long longTime = System.currentTimeMillis();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = date.format(longTime);

        // get the session duration in seconds
        long duration;
        long timeStartConnConfig = OaaJsonParser.getInstance().getStartTime(OaaPreferences.getSessionStartData(context), sessionID);
        OaaPreferences.setSessionStartData(context, OaaJsonParser.getInstance().removeStartTime(OaaPreferences.getSessionStartData(context), sessionID));
        // A missing or non-positive start time gives a duration of 0. Integer division truncates,
        // so a start at 1,000,000 ms and a now of 1,065,500 ms give 65 seconds.
        if (timeStartConnConfig > 0)
            duration = (longTime - timeStartConnConfig) / 1000;
        else
            duration = 0;

        ConnectionManager connMgr = ConnectionManager.getInstance(context);

        Credentials credentials = connMgr.getCredentials(hotspot);
        String iseelPublicKey = connMgr.getISEELPublicKey();
        String iseelKeyVersion = connMgr.getISEELKeyVersion();
        String iseelAlgorithm = connMgr.getISEELAlgorithm();
        HashMap<String, String> credsMap = new HashMap<>();
        // Same credential setup as buildAuthRequest, but only the NAI is used: stop records carry
        // a username and no password.
        NaiCredentialBuilder credsBuilder = hotspot.getCurrentAuthRecord();
        credsBuilder.setRequiresNAI(true);
        credsBuilder.setNetworkUSIDEnabled(true);
        credsBuilder.setAuthMethod(ConfigManager.getInstance(context).getAuthFormat(""));

        connMgr.getAuthCreds(credsBuilder, sessionID, credentials, credsMap, iseelPublicKey,
                iseelKeyVersion, iseelAlgorithm);

        String username = credsMap.get("NAI");
        // Session counters that markSessionStart reset at the start of the session.
        long recordRx = wifiCounter.getWifiSessionRx();
        long recordTx = wifiCounter.getWifiSessionTx();

        return createSessionStopParams(sessionID, ssid, bssid, authMethod, timestamp, duration, username, recordRx, recordTx);

    }

    /**
     * Rebuilds a password for a stored session from the ACA secret, the auth token and the
     * record's own dialer id and counter, not from the current connection's values.
     */
    private String computePassword(SessionData data) {

        UserPref userPref = UserPref.getInstance(context);
        String gataca_key = userPref.getAcaSecret();
        String gatacaToken = userPref.getAcaUserAuthToken();
        AcaDynamicPasswordJni.Platform pType = AcaDynamicPasswordJni.Platform.eANDROID;
        String dialerId = data.getDialerId();

        // The prefix comes from the stored session id, so the OTP-or-dynamic choice follows the
        // session that created the record.
        String pfx = OaaUtils.getPrefixFromSessionId(data.getSessionId());

        String dialerCounter = data.getDialerCounter();

        // sessions with the "1M" prefix use an OTP password, all others a dynamic password
        if (UserPref.getInstance(context).canDoDynamicPasswordAuth()) {
            if (!TextUtil.isNullOrEmpty(pfx) && pfx.equals("1M"))
                return new AcaDynamicPasswordJni().getOTPPassword(gatacaToken, gataca_key, pType.getValue(), dialerCounter, dialerId);
            else
                return new AcaDynamicPasswordJni().getDynamicPassword(gatacaToken, gataca_key, pType.getValue(), dialerCounter, dialerId);
        }
        // Used when dynamic password auth is off, whatever the prefix is.
        return UserPref.getInstance(context).getPassword();
    }

    /**
     * Returns null without sending when the body is empty, which the upload loop treats as
     * "oaaFailure".
     */
    private HttpResponse2 sendAuthRequest(String jsonParams, String sessionID, int retryCount, int mRetryLimit) {

        if (!TextUtil.isNullOrEmpty(jsonParams)) {
            String reqUrl = ConfigManager.getInstance(context).getOaaAuthRequestURL();

            return httpClient.sendHttpRequestSync(sessionID, reqUrl, jsonParams, 100, retryCount, mRetryLimit, 20);
        } else
            ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator", "params cannot be empty");

        return null;
    }

    /**
     * Sends a stop without storing it, for replays whose record is already in preferences; a stop
     * with an empty username is only logged.
     */
    private void sendSessionStop(String sessionID, SessionStopRequestParams stopParams, int retryCount, int mRetryLimit) {
        if (!TextUtil.isNullOrEmpty(stopParams.getUsername())) {
            String jsonParams = new Gson().toJson(stopParams);
            stopAuthenticator.sendSessionStopRequest(jsonParams, sessionID, retryCount, mRetryLimit);
        } else
            ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator", "not sending session stop request since username is empty");
    }

    /**
     * Stores the stop record first and sends it unless recordOnly is set, so an unsent or failed
     * stop stays available for uploadFailedSessionRecords.
     */
    private void sendSessionStopNow(String sessionID, SessionStopRequestParams stopParams, boolean recordOnly) {
        if (!TextUtil.isNullOrEmpty(stopParams.getUsername())) {
            String jsonParams = new Gson().toJson(stopParams);
            stopAuthenticator.recordAndSendStopRequest(jsonParams, sessionID, recordOnly);
        } else
            ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator", "not sending session stop request since username is empty");
    }

    /**
     * Called for unknown or timed-out auth results so that uploadFailedSessionRecords can replay
     * the request later.
     */
    private void addAuthRecord(String sessionId, String jsonParams) {
        AuthRequestParams authParams = new Gson().fromJson(jsonParams, AuthRequestParams.class);

        // The password is cleared before storing, which is why computePassword must rebuild it at
        // replay time.
        authParams.setPassword(null);
        ConnectionManager connMgr = ConnectionManager.getInstance(context);
        // Saves the current connection's dialer id and counter with the record, and
        // computePassword later reads them back.
        String jsonRecords = OaaJsonParser.getInstance().addAuthRequestParams(OaaPreferences.getRecord(context), sessionId, authParams, connMgr.getDialerId(), connMgr.getDialerCounter());

        // The size check runs only after the new record has been written successfully.
        if (jsonRecords != null && OaaPreferences.setRecord(context, jsonRecords)) {
            OaaUtils.checkRecordSizeExceeded(context, jsonRecords);
            ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Added auth record in preference : " + sessionId);
        }
    }

    private void removeAuthRecord(String sessionId) {
        String jsonRecords = OaaJsonParser.getInstance().removeAuthRequestParams(OaaPreferences.getRecord(context), sessionId);

        if (jsonRecords != null && OaaPreferences.setRecord(context, jsonRecords))
            ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Removed auth record in preference : " + sessionId);
    }

    /**
     * Resets and then updates the traffic counter and stores the start time under the session id.
     * buildSessionStopParams later reads both, and collectSessionStopRecord checks for the start
     * time.
     */
    private void markSessionStart(String sessionID) {
        wifiCounter.resetWiFiCounter();
        wifiCounter.updateWifiTrafficCounter();
        OaaPreferences.setSessionStartData(context, OaaJsonParser.getInstance().addStartTime(OaaPreferences.getSessionStartData(context), sessionID, System.currentTimeMillis()));
    }

    /**
     * Package-private builders that also log the parameters; the auth JSON includes the password.
     */
    String createAuthRequestJson(String sessionID, String ssid, String bssid, String authType, String timeStamp, String username, String password) {
        AuthRequestParams params = new AuthRequestParams(sessionID, ssid, bssid, authType, timeStamp, username, password);

        ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Generated auth parameter");
        ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Auth Request Params", params.getLogString());
        return new Gson().toJson(params);
    }

    SessionStopRequestParams createSessionStopParams(String sessionID, String ssid, String bssid, String authType,
                                                     String timeStamp, long duration, String username, long recordRx, long recordTx) {

        // make the param
        SessionStopRequestParams params = new SessionStopRequestParams(sessionID, ssid, bssid, recordRx, recordTx, duration, authType, timeStamp, username);
        ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Generated session stop parameters");
        ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Session stop parameters", params.getLogString());
        return params;
    }

    /**
     * Builds a stop record only when getStartTime returns something other than -1 for the session,
     * and then stores it or also sends it at once.
     */
    public void collectSessionStopRecord(WifiNetwork hotspot, String sessionID, boolean recordOnly) {
        long startTime = OaaJsonParser.getInstance().getStartTime(OaaPreferences.getSessionStartData(context), sessionID);
        if (startTime != -1) {
            SessionStopRequestParams stopRequestParams = buildSessionStopParams(hotspot, sessionID);
            sendSessionStopNow(sessionID, stopRequestParams, recordOnly);
        }
    }

    @Override
    public void onResponse(String status, String data, String sessionID, String jsonParams, int requestType, int thisRetryCount, int mRetryLimit) {
        // callback from http client

        if (requestType == 100) {
            // Switching on a null status throws a NullPointerException. A status without a case,
            // such as "oaaFailure", changes nothing.
            switch (status) {
                case "accept":
                    removeAuthRecord(sessionID);
                    // start the session unless this was an upload of a failed record
                    if (mRetryLimit != retryLimit) {
                        // For a live request with limit 1, 1 differs from -1 and the start is
                        // marked. A replay carries -1 and skips it.
                        markSessionStart(sessionID);
                    }
                    break;
                case "reject":
                    // remove auth details from auth request list and drop the stop record
                    removeAuthRecord(sessionID);
                    // A rejected auth also drops the stored stop record, so no stop is ever sent
                    // for that session.
                    stopAuthenticator.removeStopRecord(sessionID);
                    break;
                case "oaaUnknown":
                case "oaaTimeout":
                    ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", data);
                    if (mRetryLimit != retryLimit) {
                        markSessionStart(sessionID);
                    }
                    // Stores the request, without its password, so a later
                    // uploadFailedSessionRecords replays it. A live session is still marked
                    // started, so its stop can be built.
                    addAuthRecord(sessionID, jsonParams);
                    break;
            }
        }
    }
}
