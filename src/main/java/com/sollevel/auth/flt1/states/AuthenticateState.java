/*
 * Performs the FLT1 activation exchange when the machine enters this state. It POSTs the NAI and
 * password as JSON to the activate-device URL and expects a TransactionID back. It then GETs the
 * activation-state URL with that ID appended, repeating while the reply reports progress. Outcomes
 * are first recorded with addAuthenticationResult, then posted as AuthSuccessEvt or
 * AuthFailureEvt, which move the machine to success or back to idle. Every HTTP call here blocks
 * the thread that calls onEnter, and polling sleeps that same thread.
 */
package com.sollevel.auth.flt1.states;

import app.diagnostic.LeafAccumulator;
import app.util.CoreUtil;
import app.util.TextUtil;

import com.sollevel.auth.flt1.payload.Flt1Payload;
import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateState extends BaseAuthState {

    /**
     * This client has 20-second connect and read timeouts and serves this class's own two-argument
     * helpers, which add the fixed application ID header; BaseAuthState's header-map helpers use
     * its separate client.
     */
    OkHttpClient httpClient2 = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    public AuthenticateState (StateMachine sm) {
        this("AuthenticateState: ", sm);
    }

    public AuthenticateState(String stateName, StateMachine sm) {
        super(stateName, sm);
    }

    /**
     * Posts success with code 26050, both when polling sees "active" and when the server reports
     * error 5500.
     */
    private void notifyAuthSuccess() {
        ConnectionLog.info(super.ownerName, new Object[]{stateName, "notify auth success"});
        addAuthenticationResult(26050, "1");
        StateMachineEvent evt = new AuthSuccessEvt(26050);
        evt.setAccumulator(super.accumulator);
        super.postEvent(evt);
    }

    /**
     * Maps a server error body to an outcome: ErrorCode 5005 fails with 26009 and 5500 counts as
     * success. Any other parsed code, a null body, a missing ErrorCode or ErrorMessage key, or a
     * non-numeric code fails with 26010. Both keys are read before parsing, so
     * {"ErrorCode":"5005"} without ErrorMessage still ends as 26010. The code is trimmed first, so
     * " 5500 " parses as 5500.
     */
    private void handleTransactionFailure(JSONObject errorResponse) {
        ConnectionLog.info(super.ownerName, new Object[]{stateName, "onTransactionFailure"});
        int errorCode = -1;
        try {
            if(errorResponse != null) {
                String errorCodeString = errorResponse.getString("ErrorCode");
                String errorMessage = errorResponse.getString("ErrorMessage");
                ConnectionLog.info(super.ownerName, new Object[]{stateName, "Error (", errorCodeString, "), Message:", errorMessage});
                if (errorCodeString != null) {
                    errorCode = Integer.parseInt(errorCodeString.trim());
                }
            }
        } catch (NumberFormatException e) {
            ConnectionLog.error(super.ownerName, stateName, "NumberFormatException", e.getMessage());
        } catch (JSONException e) {
            ConnectionLog.error(super.ownerName, stateName, "JSONException:", e.getMessage());
        }
        if (errorCode != -1) {
            if (errorCode == 5005) {
                ConnectionLog.info(super.ownerName, new Object[]{stateName, "Not supported"});
                notifyAuthFailure(26009);
                return;
            } else if (errorCode == 5500) {
                ConnectionLog.info(super.ownerName, new Object[]{stateName, "Device already activated"});
                notifyAuthSuccess();
                return;
            }
            ConnectionLog.info(super.ownerName, new Object[]{stateName, "unknown error"});
        } else {
            ConnectionLog.error(super.ownerName, stateName, "server protocol error ");
        }
        notifyAuthFailure(26010);

    }

    /**
     * A missing state URL fails with 26004. Otherwise the URL is recorded as AuthPollURL and
     * joined to the transaction ID, adding a slash only when one is missing: ".../state" or
     * ".../state/" with "abc" both give ".../state/abc".
     */
    private void handleTransactionSuccess(String transactionId, String activationStateUrl) {
        ConnectionLog.info(super.ownerName, new Object[]{stateName, "onTransactionSuccess"});
        if (TextUtil.isNullOrEmpty(activationStateUrl)) {
            ConnectionLog.error(super.ownerName, stateName, "Error!! no auth response url");
            notifyAuthFailure(26004);
        }
        else {
            ConnectionLog.debug(super.ownerName, stateName, "activation state url: ", activationStateUrl);
            super.addLeafAccumulator(new LeafAccumulator("AuthPollURL", activationStateUrl));
            if(!activationStateUrl.endsWith("/")) {
                activationStateUrl = activationStateUrl + "/";
            }
            String checkAuthUrl = activationStateUrl + transactionId;
            continuePolling(checkAuthUrl);
        }
    }

    /**
     * Each call makes one GET and decides from ActivationState. "active" succeeds and "error"
     * fails with 26005. "processing", "activating" or "pending" sleep five seconds and then
     * recurse with the same URL, adding one stack frame per poll. A null body from an I/O error
     * also fails with 26005. Any other state value ends polling without posting an event.
     */
    protected void continuePolling(String checkAuthUrl)
    {
        String activationState = null;
        String productDetail = null;
        String response = sendGetRequest(checkAuthUrl);
        if (response != null) {
            JSONObject responseJson = null;
            try {
                responseJson = new JSONObject(response);
                // ProductDetail is read first, so a reply without it throws before ActivationState
                // is read and is then treated as having no state.
                productDetail = responseJson.getString("ProductDetail");
                activationState = responseJson.getString("ActivationState");
            }catch (JSONException e) {
                ConnectionLog.error(super.ownerName, stateName, "JSONException:", e.getMessage());
            }
            ConnectionLog.info(super.ownerName, new Object[]{stateName, "product Details:", productDetail, "activation state:", activationState});
            if (activationState == null) {
                ConnectionLog.error(super.ownerName, stateName, "no activation state found");
                // responseJson is still null when the body was not valid JSON, and
                // handleTransactionFailure turns that into 26010.
                handleTransactionFailure(responseJson);
            } else if (activationState.equals("active")) {
                notifyAuthSuccess();
            } else if (activationState.equals("error")) {
                notifyAuthFailure(26005);
            } else if (activationState.equals("processing") || activationState.equals("activating") || activationState.equals("pending")){
                // activation still in progress: wait and poll again
                try {
                    // If the sleep is interrupted, the interrupt is logged and the next poll
                    // starts at once.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    ConnectionLog.info(super.ownerName, new Object[]{stateName, "polling sleep interrupted"});
                }
                ConnectionLog.debug(super.ownerName, stateName, "polling to check auth");
                continuePolling(checkAuthUrl);
            }
        } else {
            notifyAuthFailure(26005);
        }
    }

    /**
     * The result is written to the accumulator before the event is posted, so it is recorded even
     * if the machine has not yet handled the event.
     */
    protected void notifyAuthFailure(int reason) {
        addAuthenticationResult(reason, "0");
        StateMachineEvent evt = new AuthFailureEvt(reason);
        evt.setAccumulator(super.accumulator);
        super.postEvent(evt);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Authentication starts on entry and runs to completion inside this call, because every
        // request below is blocking.
        startAuthentication();
    }

    @Override
    public void onTimeout() {
        // Posting failure 26102 sends the machine back to idle through the AuthFailureEvt
        // transition.
        super.onTimeout();
        ConnectionLog.error(super.ownerName, stateName, "FLT1 auth timeout occurred!");
        notifyAuthFailure(26102);
    }

    /**
     * The body is {"Uid":uid,"Pwd":pwd}; org.json drops a key whose value is null instead of
     * throwing. On JSONException this method posts failure 26001 itself and returns null, so
     * callers must not post another failure for that null.
     */
    protected String postCredentials(String loginUrl, String uid, String pwd) {
        super.addLeafAccumulator(new LeafAccumulator("LoginURL", loginUrl));

        JSONObject requestJson = new JSONObject();
        String postBody = null;
        try {
            requestJson.put("Uid", uid);
            requestJson.put("Pwd", pwd);
            postBody = requestJson.toString();
        }
        catch (JSONException e)
        {
            ConnectionLog.error(super.ownerName, stateName, "failed to post credentials, JSONException:", e.getMessage());
            notifyAuthFailure(26001);
            return null;
        }
        return sendPostRequest(loginUrl, postBody);
    }

    /**
     * Returns the body even for non-2xx status codes, since the status is only logged; it returns
     * null only when the call throws IOException.
     */
    protected String sendGetRequest(String url) {
        String responseBody = null;
        ConnectionLog.info(super.ownerName, new Object[]{stateName, "request url:", url});

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("X-IPASS-APPLICATION-ID", "YOUR_APPLICATION_ID")
                    .build();
            Response response = httpClient2.newCall(request).execute();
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

    protected String sendPostRequest(String loginUrl, String jsonData) {
        // The charset in the media type makes RequestBody.create encode the JSON string as UTF-8.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody postBody = RequestBody.create(JSON, jsonData);
        String responseBody = null;
        try {
            Request request = new Request.Builder()
                    .url(loginUrl)
                    .addHeader("X-IPASS-APPLICATION-ID", "YOUR_APPLICATION_ID")
                    .post(postBody)
                    .build();

            Response response = httpClient2.newCall(request).execute();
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

    /**
     * Reads everything from the payload that Flt1Authenticator filled; a missing or empty
     * activate-device URL fails with 26003 before any request is made. The activation-state URL
     * may be null here, because it is checked only after the login POST succeeds.
     */
    protected void startAuthentication() {
        String response;
        String transactionId = null;
        String loginUrl = null;
        String activationStateUrl;
        JSONObject responseJson = null;
        Flt1Payload payload = (Flt1Payload) getPayload();
        if (payload.getActivateDeviceApi() != null) {
            loginUrl = payload.getActivateDeviceApi().url;
        }
        if(TextUtil.isNullOrEmpty(loginUrl)) {
            ConnectionLog.info(super.ownerName, new Object[]{stateName, "LoginUrl is null/empty, so aborting login attempt"});
            super.addLeafAccumulator(new LeafAccumulator("LoginURL", "empty"));
            notifyAuthFailure(26003);
        }
        else {
            String userName = payload.getNai();
            String password = payload.getPassword();
            if (payload.getActivationStateApi() != null) {
                activationStateUrl = payload.getActivationStateApi().url;
            } else {
                activationStateUrl = null;
            }

            ConnectionLog.info(super.ownerName, new Object[]{stateName, "Logging in with NAI =", CoreUtil.obfuscateUsername(userName, 2, true, appContext)});
            response = postCredentials(loginUrl, userName, password);
            // A null response posts nothing further here: either postCredentials has already
            // posted 26001, or the POST hit an I/O error.
            if (response != null) {
                try {
                    responseJson = new JSONObject(response);
                    transactionId = responseJson.getString("TransactionID");
                } catch (JSONException e) {
                    ConnectionLog.error(super.ownerName, stateName, "JSONException:", e.getMessage());
                }
                // A body that is not JSON or lacks TransactionID goes to the failure mapping,
                // which can still report success for error 5500.
                if (transactionId == null) {
                    handleTransactionFailure(responseJson);
                } else {
                    handleTransactionSuccess(transactionId, activationStateUrl);
                }
            }
        }
    }
}
