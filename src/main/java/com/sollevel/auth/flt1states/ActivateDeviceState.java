/*
 * Activates a device in two steps. It posts the NAI and password as JSON to the activate-device
 * API and reads a TransactionID from the reply. It then builds a polling URL from the
 * activation-state API plus that ID and polls it with GET until the state becomes "active" or
 * "error". Each outcome is recorded as an authentication result first and then posted as an
 * AuthSuccessEvt or AuthFailureEvt. Failure replies are mapped to specific codes by
 * handleTransactionFailure.
 */
package com.sollevel.auth.flt1states;

import app.diagnostic.LeafAccumulator;
import app.util.CoreUtil;
import app.util.TextUtil;

import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.auth.flt1.payload.Flt1Payload;
import com.sollevel.auth.flt1.states.AuthenticateState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticating state for FLT1 method
 *
 */
public class ActivateDeviceState extends AuthenticateState {

    public ActivateDeviceState(StateMachine machine) {
        // The default state name is "FLT3AuthenticateState".
        this("FLT3AuthenticateState", machine);
    }

    public ActivateDeviceState(String name,StateMachine machine) {
        super(name, machine);
    }

    private void notifyAuthSuccess() {
        ConnectionLog.info(ownerName, stateName, "notify auth success");
        // The result is recorded with "1" before the success event is posted, matching the "0"
        // that notifyAuthFailure records.
        addAuthenticationResult(26050, "1");
        StateMachineEvent evt = new AuthSuccessEvt(26050);
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }

    private void handleTransactionFailure(JSONObject response) {
        ConnectionLog.info(ownerName, stateName, "onTransactionFailure");

        // -1 marks "no usable code". It stays -1 when the response is null, when either JSON field
        // is missing, or when the code is not numeric.
        int errorCode = -1;
        if (response != null) {
            try {
                String error = response.getString("ErrorCode");
                // ErrorMessage is read before ErrorCode is parsed. If the message field is
                // missing, the JSONException skips the parse, so a reply that has only an
                // ErrorCode still ends with 26010.
                String errorMessage = response.getString("ErrorMessage");
                ConnectionLog.info(ownerName, stateName, "Error (", error, "), Message:", errorMessage);
                if (error != null) {
                    // trim allows padded values, for example " 5500 " parses to 5500.
                    errorCode = Integer.parseInt(error.trim());
                }
            } catch (NumberFormatException nfe) {
                ConnectionLog.error(ownerName, stateName, "NumberFormatException", nfe.getMessage());
            } catch (JSONException je) {
                ConnectionLog.error(ownerName, stateName, "JSONException:", je.getMessage());
            }
        }

        if (errorCode != -1) {
            if (errorCode == 5005) {
                ConnectionLog.info(ownerName, stateName, "Not supported"); 
                notifyAuthFailure(26009);
                return;
            } else if (errorCode == 5500) {
                ConnectionLog.info(ownerName, stateName, "Device already activated");
                // 5500 counts as success: an already activated device is treated the same as a
                // newly activated one.
                notifyAuthSuccess();
                return;
            } else {
                ConnectionLog.info(ownerName, stateName, "unknown error");
            }
        } else {
            ConnectionLog.error(ownerName, stateName, "server protocol error ");
        }
        // Reached for unknown codes and for protocol errors, both of which report 26010.
        notifyAuthFailure(26010);
    }

    private void handleTransactionSuccess(String transId, String pollingUrl, Map<String, String> headers) {
        ConnectionLog.info(ownerName, stateName, "onTransactionSuccess");
        if (TextUtil.isNullOrEmpty(pollingUrl)) {
            ConnectionLog.error(ownerName, stateName, "Error!! no auth response url");
            notifyAuthFailure(26004);
            return;
        }

        ConnectionLog.debug(ownerName, stateName, "activation state url: ", pollingUrl);
        super.addLeafAccumulator(new LeafAccumulator("AuthPollURL", pollingUrl));

        String stateUrl = pollingUrl;
        // Joins the base and the transaction ID with exactly one slash. For example,
        // "/activation/state" plus "T1" gives "/activation/state/T1", and "/activation/state/"
        // plus "T1" gives the same result.
        if (!pollingUrl.endsWith("/")) {
            stateUrl = stateUrl + "/";
        }

        stateUrl = stateUrl + transId;
        continuePolling(stateUrl, headers);
    }

    /**
     * Each pending round sleeps 5000 ms and then calls this method again with the same URL and
     * headers. Polling is recursive, so every further round adds a stack frame.
     */
    protected void continuePolling(String url, Map<String, String> headers) {
        String stateResponse = sendGetRequest(url, headers);

        if (stateResponse != null) {
            JSONObject response = null;
            String activationState = null;
            String productDetail = null;
            try {
                response = new JSONObject(stateResponse);
                productDetail = response.getString("ProductDetail");
                // ProductDetail is read first, so a reply without it throws before ActivationState
                // is read. That reply takes the failure path below, as does an unparseable reply,
                // which passes null to handleTransactionFailure and ends with 26010.
                activationState = response.getString("ActivationState");
            } catch (JSONException e) {
                ConnectionLog.error(ownerName, stateName, "JSONException:", e.getMessage());
            }
            ConnectionLog.info(ownerName, stateName, "product Details:", productDetail, "activation state:", activationState);
            if (activationState == null) {
                ConnectionLog.error(ownerName, stateName, "no activation state found");
                handleTransactionFailure(response);
            } else if (activationState.equals("active")) {
                notifyAuthSuccess();
            } else if (activationState.equals("error")) {
                notifyAuthFailure(26005);
            } else if (activationState.equals("processing") ||
                    activationState.equals("activating") || activationState.equals("pending")) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                    // An interrupted sleep is only logged, and polling continues.
                    ConnectionLog.info(ownerName, stateName, "polling sleep interrupted");
                }
                ConnectionLog.debug(ownerName, stateName, "polling to check auth");
                continuePolling(url, headers);
            }
        } else {
            // no response to the state request
            notifyAuthFailure(26005);
        }
    }

    @Override
    protected void notifyAuthFailure(int errCode) {
        // make sure this is first before the auth failure event is generated
        addAuthenticationResult(errCode, "0");
        StateMachineEvent evt = new AuthFailureEvt(errCode);
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }



    /**
     * Entry starts authentication directly, and all requests and polling run from this call.
     */
    @Override
    public void onEnter() {
        startAuthentication();
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        ConnectionLog.error(ownerName, stateName, "FLT1 auth timeout occurred!");
        // A timeout reports failure code 26102 after the parent's timeout handling.
        notifyAuthFailure(26102);
    }

    protected String postCredentials(String url, String nai, String pwd, Map<String, String> headers) {
        super.addLeafAccumulator(new LeafAccumulator("LoginURL", url));

        // The request body has the form {"Uid": nai, "Pwd": pwd}.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("Uid", nai);
            jObj.put("Pwd", pwd);
        } catch (JSONException e) {
            ConnectionLog.error(ownerName, stateName, "failed to post credentials, JSONException:", e.getMessage());
            notifyAuthFailure(26001); // could not log in
            return null;
        }

        return sendPostRequest(url, jObj.toString(), headers);
    }
    
    @Override
    protected void startAuthentication() {                   
        Flt1Payload payload = (Flt1Payload) getPayload();
        String loginUrl = null;
        Map<String, String> headers = null;

        if (payload.getActivateDeviceApi() != null) {
            loginUrl = payload.getActivateDeviceApi().url;
            headers = payload.getActivateDeviceApi().headers;
        }

        // A missing activate-device API and an empty URL are treated the same: "empty" is recorded
        // as the LoginURL and failure 26003 is reported.
        if (TextUtil.isNullOrEmpty(loginUrl)) {
            ConnectionLog.info(ownerName, stateName, "LoginUrl is null/empty, so aborting login attempt");
            super.addLeafAccumulator(new LeafAccumulator("LoginURL", "empty"));
            notifyAuthFailure(26003); // could not log in
            return;
        }

        String nai = payload.getNai();
        String pwd = payload.getPassword();  
        
        ConnectionLog.info(ownerName, stateName, "Logging in with NAI =", CoreUtil.obfuscateUsername(nai, 2, true, appContext));
        String transactionResponse = postCredentials(loginUrl, nai, pwd, headers);
        if (transactionResponse != null) {
            JSONObject response = null;
            String transId = null;
            try {
                response = new JSONObject(transactionResponse);
                transId = response.getString("TransactionID");
            } catch (JSONException e) {
                ConnectionLog.error(ownerName, stateName, "JSONException:", e.getMessage());
            }
            if (transId == null) {
                handleTransactionFailure(response);
            } else {
                String pollingUrl = null;
                // When the activation-state API is configured, its headers replace the login
                // headers. Otherwise polling reuses the login headers, and the null polling URL
                // makes handleTransactionSuccess report 26004.
                if (payload.getActivationStateApi() != null) {
                    pollingUrl = payload.getActivationStateApi().url;
                    headers = payload.getActivationStateApi().headers;
                }
                handleTransactionSuccess(transId, pollingUrl, headers);
            }
        } else {
            // could not log in
            notifyAuthFailure(26010);
        }
    }
}
