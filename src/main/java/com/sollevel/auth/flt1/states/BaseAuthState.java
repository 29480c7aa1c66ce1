/*
 * Base class for the FLT1 states. It gives each state a 20-second HTTP client, GET and JSON POST
 * helpers that take an optional header map, and a method that writes an attempt's final result
 * into the state's accumulator. The helpers block the calling thread and log the URL, status and
 * body through ConnectionLog. They return the body string, or null when the call throws
 * IOException. HTTP status codes are only logged and never turn a reply into null.
 */
package com.sollevel.auth.flt1.states;

import app.diagnostic.LeafAccumulator;
import app.util.TimeUtil;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseAuthState extends State {

    /**
     * Used by the header-map helpers below; each state instance builds its own client.
     */
    OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    public BaseAuthState(String stateName, StateMachine sm) {super(stateName, sm);}

    /**
     * Adds the authentication result status code and the authentication
     * end time to the accumulator.
     * @param connectionCode SQM_CODE
     * @param connectionStatus "1" on success, "0" on failure
     */
    protected void addAuthenticationResult(int connectionCode,
                                           String connectionStatus) {
        // The accumulator must be set before any result is recorded; if it is null, this first
        // call throws NullPointerException.
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode",
                String.valueOf(connectionCode)));
        ConnectionLog.info(super.ownerName, new Object[]{"SQM_CODE: ", connectionCode});

        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus",
                connectionStatus));
        // The end time is stored twice, as TimeUtil text and as epoch milliseconds from
        // System.currentTimeMillis().
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime",
                TimeUtil.getCurrentTime()));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis",
                Long.toString(System.currentTimeMillis())));

    }

    /**
     * Null headers means no extra headers are sent. Each map entry is added with addHeader, which
     * keeps any earlier value of the same name instead of replacing it.
     */
    protected String sendGetRequest(String url, Map<String, String> headers) {
        String responseBody = null;
        ConnectionLog.info(super.ownerName, new Object[]{stateName, "request url:", url});

        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            Request request = builder.build();

            Response response = httpClient.newCall(request).execute();
            ResponseBody postBody = response.body();
            ConnectionLog.info(super.ownerName, new Object[]{stateName, "status code:", response.code()});
            responseBody = postBody.string();
            if (responseBody != null) {
                ConnectionLog.info(super.ownerName, new Object[]{stateName, "response:", responseBody});
            }
        } catch (IOException e) {
            ConnectionLog.info(super.ownerName, new Object[]{stateName, e.getMessage()});
        }
        return responseBody;
    }

    /**
     * Same contract as sendGetRequest, but POSTs jsonData as application/json encoded in UTF-8.
     */
    protected String sendPostRequest(String loginUrl, String jsonData, Map<String, String> headers) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody postBody = RequestBody.create(JSON, jsonData);
        String responseBody = null;
        try {
            Request.Builder builder = new Request.Builder().url(loginUrl);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            Request request = builder.post(postBody).build();

            Response response = httpClient.newCall(request).execute();
            ConnectionLog.info(super.ownerName, new Object[]{stateName, "status code:", response.code()});
            responseBody = response.body().string();
            if (responseBody != null) {
                ConnectionLog.info(super.ownerName, new Object[]{stateName, "response:", responseBody});
            }
        } catch (IOException e) {
            ConnectionLog.info(super.ownerName, new Object[]{stateName, e.getMessage()});
        }
        return responseBody;
    }

}
