/*
 * Sends session-stop requests as request type 101 and keeps them in the shared preferences record
 * until the server accepts or rejects them. OpenAccessAuthenticator hands over stop JSON either to
 * store and send at once or, when replaying stored sessions, to send only. Both paths hold off
 * sending while the session still has a pending auth record. onResponse removes the stored stop
 * record on accept or reject, and resends on an unknown result while the retry count is below its
 * limit.
 */
package app.oaa;

import android.content.Context;

import app.http2.HeaderMap;
import app.network.ConnectionManager;
import app.oaa.storage.OaaJsonParser;
import app.oaa.storage.OaaPreferences;
import app.oaa.storage.OaaUtils;
import app.oaa.transport.OaaHttpClient;
import app.profile.ConfigManager;
import app.util.ConnectConfig;
import app.util.TextUtil;

import com.google.gson.Gson;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.data.SessionStopRequestParams;

public class SessionStopAuthenticator implements AuthResponseListener {
    private OaaHttpClient httpClient;
    private Context context;
    private static SessionStopAuthenticator instance = null;

    private SessionStopAuthenticator(Context con) {
        this.context = con;
        HeaderMap headerArray = new HeaderMap();
        headerArray.addHeader("authkey", "OAA_AUTH_KEY_PLACEHOLDER");

        httpClient = new OaaHttpClient(ConnectConfig.appName, headerArray, this);
    }

    /**
     * The first caller's context is kept for the life of the singleton.
     */
    public static SessionStopAuthenticator getInstance(Context con) {
        if (instance == null) {
            instance = new SessionStopAuthenticator(con);
        }
        return instance;
    }

    /**
     * Sends nothing while an auth record for the session is still stored, so a stop never goes out
     * ahead of its unconfirmed auth.
     */
    void sendSessionStopRequest(String jsonParams, String sessionID, int thisRetryCount, int mRetryLimit) {
        // send on demand session stop request
        if (!OaaJsonParser.getInstance().hasSessionAuthRecord(OaaPreferences.getRecord(context), sessionID)) {
            if (!TextUtil.isNullOrEmpty(jsonParams)) {
                String reqUrl = ConfigManager.getInstance(context).getOaaSessionStopURL();
                httpClient.sendHttpRequestSync(sessionID, reqUrl, jsonParams, 101, thisRetryCount, mRetryLimit, 20);
            } else
                ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator", "params cannot be empty");
        }
    }

    /**
     * The record is stored before any send, so a stop that is never answered stays for a later
     * upload. recordOnly stores it without sending.
     */
    void recordAndSendStopRequest(String jsonParams, String sessionID, boolean recordOnly) {
        // add stop records into preferences
        addStopRecord(sessionID, jsonParams);

        // send on demand stop record first if it not in the list
        if (!recordOnly && !OaaJsonParser.getInstance().hasSessionAuthRecord(OaaPreferences.getRecord(context), sessionID)) {

            if (!TextUtil.isNullOrEmpty(jsonParams)) {

                String reqUrl = ConfigManager.getInstance(context).getOaaSessionStopURL();
                // Count 0 and limit 0 mean that an "oaaUnknown" reply does not resend, since 0 < 0
                // fails; the stored record covers any retry.
                httpClient.sendHttpRequestSync(sessionID, reqUrl, jsonParams, 101, 0, 0, 4);
            } else
                ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator", "params cannot be empty");
        }
    }

    void removeStopRecord(String sessionID) {
        String jsonRecords = OaaJsonParser.getInstance().removeSessionStopRequestParams(OaaPreferences.getRecord(context), sessionID);

        if (jsonRecords != null && OaaPreferences.setRecord(context, jsonRecords))
            ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Removed stop record in preference : " + sessionID);
    }

    private void addStopRecord(String sessionId, String jsonParams) {
        ConnectionManager connMgr = ConnectionManager.getInstance(context);
        SessionStopRequestParams stopParams = new Gson().fromJson(jsonParams, SessionStopRequestParams.class);
        // Covers input that Gson parses to null, such as an empty string.
        if (stopParams == null) {
            ConnectionLog.error("SMC.OAA.OpenAccessAuthenticator", "params cannot be empty");
            return;
        }

        String jsonRecords = OaaJsonParser.getInstance().addSessionStopRequestParams(OaaPreferences.getRecord(context), sessionId, stopParams, connMgr.getDialerId(), connMgr.getDialerCounter());

        if (jsonRecords != null && OaaPreferences.setRecord(context, jsonRecords)) {
            OaaUtils.checkRecordSizeExceeded(context, jsonRecords);
            ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Added stop record in preference : " + sessionId);
        }

    }

    @Override
    public void onResponse(String status, String data, String sessionID, String jsonParams, int requestType, int thisRetryCount, int mRetryLimit) {
        // callback from http client
        if (requestType == 101) {
            switch (status) {
                case "accept":
                    removeStopRecord(sessionID);
                    break;
                case "reject":
                    removeStopRecord(sessionID);
                    break;
                case "oaaUnknown":
                    ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", data);
                    // retry with the next count while the current one is below the limit
                    int nextRetryCount = thisRetryCount + 1;
                    // With count 0 and limit 2, resends go out with counts 1 and 2 and then stop.
                    // The upload path's -1 and -1 never resend.
                    if (thisRetryCount < mRetryLimit)
                        sendSessionStopRequest(jsonParams, sessionID, nextRetryCount, mRetryLimit);
                    break;
                // A timeout leaves the stored stop record in place for a later upload.
                case "oaaTimeout":
                    break;
            }
        }
    }
}
