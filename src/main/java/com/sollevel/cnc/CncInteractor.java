/*
 * Builds the JSON hello and acknowledgement bodies for the CnC server and posts them one at a time
 * over the transport network's socket factory. Both kinds of message start from createMessage,
 * which fills the fields every message shares. post then checks the URL and sends the body. Only
 * the hello passes its response to updateBackOff. The back off is loaded from CncPreferences and
 * written back to it, so it lasts beyond this instance. A periodic hello checks the back off
 * before building anything.
 */
package com.sollevel.cnc;

import android.content.Context;
import android.net.Network;

import app.backoff.BackOff;
import app.connect.model.MessageKind;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.http2.IpassHttpClient;
import app.net.transport.NetworkTransport;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.ConnectConfig;
import app.util.CoreUtil;
import app.util.DeviceIdentifier;
import app.util.TextUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sollevel.cnc.prefs.CncPreferences;
import com.sollevel.cnc.prefs.JobPreferences;
import com.sollevel.jsonlog.cnc.CncLog;

import javax.net.SocketFactory;

/**
 * Sends the hello and the acknowledgement messages to the CnC server, whose URLs come from the
 * server config (ConfigManager). Requests are synchronous and run on the caller's thread. The
 * request id tells the responses apart: 20 hello, 21 message ack, 22 job ack.
 * A hello answered with a 5xx code starts an exponential back off, kept in CncPreferences, during
 * which periodic hellos are not sent.
 */
class CncInteractor
{
    private static final String TAG = "SMC.CncInteractor";
    private static final String MEDIA_TYPE = "application/json";
    /**
     * Sent as the version field of every message, hello or acknowledgement.
     */
    private static final int VERSION = 1;

    private Context context;
    /**
     * Shared by sendHelloMessage and updateBackOff. The constructor seeds it from the stored next
     * call time, exponential minutes and retry count, so a back off started by an earlier instance
     * stays in force.
     */
    private BackOff backOff;

    CncInteractor(Context context)
    {
        this.context = context;
        CncPreferences prefs = CncPreferences.getInstance(context);
        backOff = new BackOff(prefs.getLastCncBackOffTime(), prefs.getLastExponentialBackOffMin(),
                prefs.getCncExponentialRetryCount());
        // Caps the growth of the 5xx back off at eight hours.
        backOff.setMaxBackOffTimeFor5XXSeries(8, BackOff.BackOffUnit.HOURS);
    }

    /**
     * The cellular network requested for CnC, when there is one; else the default one.
     */
    private SocketFactory getTransportSocketFactory()
    {
        Network network = NetworkTransport.getInstance(context).getTransportNetwork();
        return (network != null) ? network.getSocketFactory() : null;
    }

    private HttpResponse2 post(int requestId, String url, JsonObject body)
    {
        // With no URL, post returns null before any client is built, so callers see the same null
        // as for a skipped hello.
        if (TextUtil.isNullOrEmpty(url)) {
            CncLog.error(TAG, "No CnC url configured for request", requestId);
            return null;
        }
        // A new client is built for each request, and a null socket factory from
        // getTransportSocketFactory is passed on as is.
        IpassHttpClient client = HttpClientFactory.getIpassHttpClientBuilder()
                .setSocketFactory(getTransportSocketFactory())
                .createIpassHttpClient();
        CncLog.info(TAG, "Sending request", requestId, "to", url);
        // Blocks the calling thread until the call returns, and the response goes straight back to
        // the caller.
        return client.postSync(requestId, url, body.toString(), MEDIA_TYPE, ConnectConfig.appName, null);
    }

    private JsonObject createMessage(String cncToken, String messageId)
    {
        JsonObject message = new JsonObject();
        message.addProperty("version", VERSION);
        message.addProperty("messageId", messageId);
        message.addProperty("cncToken", cncToken);
        message.addProperty("deviceId", DeviceIdentifier.getSecuredDeviceId(context));
        message.addProperty("dialerId", ApplicationPrefs.getInstance(context).getClientID());
        return message;
    }

    private void updateBackOff(HttpResponse2 rsp)
    {
        CncPreferences prefs = CncPreferences.getInstance(context);
        // Any 5xx code, such as 503, stamps the call time and lengthens the back off, and 200
        // clears it. Every other code, such as 404, returns early and leaves both the in-memory
        // and the stored state untouched.
        if (rsp.getResponseCode() >= 500 && rsp.getResponseCode() <= 599) {
            backOff.setLastCallTime(System.currentTimeMillis());
            backOff.startBackOff(true);
        } else if (rsp.getResponseCode() == 200) {
            backOff.resetBackOff();
        } else {
            return;
        }
        // All three values are stored so the next CncInteractor can rebuild the same back off in
        // its constructor.
        prefs.setCncBackOffTimeInMs(backOff.getNextCallTimeMs());
        prefs.setCncExponentialBackoffMin(backOff.getLastExponentialBackOffMin());
        prefs.setCncExponentialRetryCount(backOff.getExponentialRetryCount());
    }

    /**
     * Returns null when no request was made: no hello URL, or a periodic hello during back off.
     */
    HttpResponse2 sendHelloMessage(boolean isForceLookup)
    {
        // A forced lookup skips this check, so it is sent even during a back off, and its response
        // still updates the back off.
        if (!isForceLookup && backOff.isBackOffActive()) {
            CncLog.info(TAG, "Hello not sent, back off is active");
            return null;
        }
        ConfigManager config = ConfigManager.getInstance(context);
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
        // The messageId here is the last message id read from JobPreferences.
        JsonObject hello = createMessage(CncPreferences.getInstance(context).getCncToken(),
                JobPreferences.getInstance(context).getLastMessageId());
        hello.addProperty("companyId", config.getCompanyID());
        hello.addProperty("profileId", config.getProfileID());
        hello.addProperty("platform", "Android");
        hello.addProperty("clientVersion", CoreUtil.getProductVersion(context));
        hello.addProperty("activationState", appPrefs.getAppActivatedState());
        hello.addProperty("forceLookup", isForceLookup);
        HttpResponse2 rsp = post(20, config.getCncHelloUrl(), hello);
        // A null from post means no URL was set, and then the back off stays as it was.
        if (rsp != null) {
            updateBackOff(rsp);
        }
        return rsp;
    }

    /**
     * Acknowledges a hello (MessageKind.message) or the results of jobs (MessageKind.job).
     * jobResults may be null for a message acknowledgement.
     */
    HttpResponse2 sendAckMessage(String cncToken, String messageId, JsonArray jobResults, MessageKind kind, boolean isForceLookup)
    {
        JsonObject ack = createMessage(cncToken, messageId);
        // kind.name() gives the enum constant's name, so the type field reads "job" or "message".
        ack.addProperty("type", kind.name());
        ack.addProperty("forceLookup", isForceLookup);
        if (jobResults != null) {
            ack.add("jobs", jobResults);
        }
        // Any kind other than job is sent with request id 21.
        int requestId = (kind == MessageKind.job) ? 22 : 21;
        // Acknowledgements never read or change the back off.
        return post(requestId, ConfigManager.getInstance(context).getCncAckUrl(), ack);
    }
}
