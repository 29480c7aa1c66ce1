/*
 * Posts the session and credentials as JSON to the captcha validation API and turns the reply into
 * the next machine event. onEnter runs the whole exchange synchronously on entry: it reads the
 * Flt2Payload, sends one POST, and posts either an AuthenticationEvent with the reply's nextUrl
 * or, through fail, a CaptchaValidationFailedEvent. Both outcomes carry the same accumulator, so
 * the diagnostics gathered here travel on with the event.
 */
package com.sollevel.auth.flt2.state;

import app.diagnostic.LeafAccumulator;
import app.passpoint.policy.ProviderConfig.ApiInfo;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.sollevel.auth.flt2.events.AuthenticationEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationFailedEvent;
import com.sollevel.auth.flt2.payload.Flt2Payload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user solved the captcha: the captcha validation API confirms it for the gateway session
 * and answers with the URL that completes the login.
 */
public class CaptchaValidationState extends com.sollevel.statemachine.State
{
    /**
     * One client per state instance; the 20-second timeouts bound how long onEnter can block while
     * connecting and on each read.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    public CaptchaValidationState(StateMachine stateMachine)
    {
        super("FLT2CaptchaValidationState", stateMachine);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        Flt2Payload payload = (Flt2Payload) getPayload();
        ApiInfo api = payload.getCaptchaValidationApi();
        // Without a URL there is nothing to call, so the state fails at once with 26003 and sends
        // no request.
        if (api == null || TextUtil.isNullOrEmpty(api.url))
        {
            ConnectionLog.e(ownerName, stateName, "no captcha validation url");
            fail(26003);
            return;
        }
        // Recorded only after the check, so the URL appears in diagnostics only for attempts that
        // really call the API.
        addLeafAccumulator(new LeafAccumulator("CaptchaValidationURL", api.url));
        try
        {
            JSONObject json = new JSONObject();
            json.put("username", TextUtil.null2Empty(payload.getUsername()));
            json.put("password", TextUtil.null2Empty(payload.getPassword()));
            json.put("sessionId", TextUtil.null2Empty(payload.getIpassSessionId()));
            json.put("jsessionId", TextUtil.null2Empty(payload.getJSessionId()));
            json.put("originatingServer", TextUtil.null2Empty(payload.getOriginatingServer()));

            // The body goes out as UTF-8 JSON; User-Agent is set only when configured, and the
            // extra configured headers are added after it.
            Request.Builder builder = new Request.Builder().url(api.url)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()));
            if (!TextUtil.isNullOrEmpty(api.userAgent))
                builder.header("User-Agent", api.userAgent);
            if (api.headers != null)
            {
                // addHeader appends rather than replaces, so a User-Agent entry in the configured
                // headers would sit beside the one set above.
                for (Map.Entry<String, String> header : api.headers.entrySet())
                    builder.addHeader(header.getKey(), header.getValue());
            }
            // execute blocks the calling thread until the reply arrives or a timeout fires;
            // transport failures surface as the IOException caught below.
            Response response = httpClient.newCall(builder.build()).execute();
            // A missing body becomes null and is then handled exactly like an empty one.
            String body = response.body() != null ? response.body().string() : null;
            ConnectionLog.i(ownerName, stateName, "captcha validation status: ", response.code());
            // A non-2xx status and an empty body both map to 26010, the same code as a transport
            // error or unreadable reply, so the code alone does not tell these cases apart.
            if (!response.isSuccessful() || TextUtil.isNullOrEmpty(body))
            {
                fail(26010);
                return;
            }
            // With a null default, a reply such as {"status":"ok"} gives null and leads to 26006,
            // while a body that is not JSON throws JSONException and leads to 26010.
            String nextUrl = new JSONObject(body).optString("nextUrl", null);
            if (TextUtil.isNullOrEmpty(nextUrl))
            {
                // the validation service did not accept the captcha for this session
                fail(26006);
                return;
            }
            // The configured user agent is passed on so the login request can be sent with the
            // same one.
            StateMachineEvent evt = new AuthenticationEvent(nextUrl, api.userAgent);
            evt.setAccumulator(accumulator);
            postEvent(evt);
        }
        catch (IOException e)
        {
            // Connection errors, timeouts and failures while reading the body all end here.
            ConnectionLog.e(ownerName, stateName, "captcha validation failed: ", e.getMessage());
            fail(26010);
        }
        catch (JSONException e)
        {
            ConnectionLog.e(ownerName, stateName, "captcha validation reply: ", e.getMessage());
            fail(26010);
        }
    }

    /**
     * Records the code, a status of 0 and an end time when an accumulator exists, then posts the
     * failure event; each failure path in onEnter returns right after calling this, so every entry
     * posts exactly one event.
     */
    private void fail(int errorCode)
    {
        // With no accumulator the diagnostics are skipped, but the failure event is still posted.
        if (accumulator != null)
        {
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(errorCode)));
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", "0"));
            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        }
        StateMachineEvent evt = new CaptchaValidationFailedEvent(errorCode);
        evt.setAccumulator(accumulator);
        postEvent(evt);
    }
}
