/*
 * Sends a logout request on entry and then tells the machine the logout is finished. The URL and
 * headers come from the state's LogoutPayload. The reply's StatusCode and StatusMessage are only
 * logged, and LogOutDoneEvent is posted after the request whether it succeeded or failed.
 */
package com.sollevel.auth.flt1states;

import app.passpoint.policy.ProviderConfig;

import com.sollevel.auth.flt1.states.BaseAuthState;
import com.sollevel.auth.logoutpayload.LogoutPayload;
import com.sollevel.auth.flt3.events.LogOutDoneEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import org.json.JSONObject;

public class LogOutState extends BaseAuthState {

    private static String logTag = "LoggingOutState";

    public LogOutState(StateMachine machine) {
        super("LoggingOutState", machine);
    }

    private void notifyLogOutDone() {
        StateMachineEvent e = new LogOutDoneEvent();
        e.setAccumulator(accumulator);
        super.postEvent(e);
    }

    private void sendLogOffRequest(ProviderConfig.ApiInfo apiInfo, String[] tlsProtocols) {
        String status = "";
        String statusMessage = "";
        String url = apiInfo.url;
        // The headers come from the same ApiInfo as the URL.
        String str = sendGetRequest(url, apiInfo.headers);
        if (str != null) {
            // Catches every exception, so a bad reply only leaves the two fields empty. StatusCode
            // is read first, so if it is missing, StatusMessage stays empty too.
            try {
                JSONObject jObj = new JSONObject(str);
                status = jObj.getString("StatusCode");
                statusMessage = jObj.getString("StatusMessage");
            } catch (Exception e) {
                ConnectionLog.error(logTag, stateName, "JSONException:", e.getMessage());
            }
            ConnectionLog.info(logTag, "status code:", status, "status message:", statusMessage);
        } else {
            ConnectionLog.error(logTag, "logOff request failed");
        }
        
        notifyLogOutDone();
    }

    @Override
    public void onEnter() {
        super.onEnter();
        LogoutPayload payload = (LogoutPayload) getPayload();
        if (payload != null) {
            ProviderConfig.ApiInfo apiInfo = payload.getLogoutApi();
            if (apiInfo != null && apiInfo.url != null) {
                sendLogOffRequest(apiInfo, payload.getTLSProtocols());
            }
        } else {
            ConnectionLog.error(logTag, "Error! logout request not possible");
            // With no payload, completion is posted at once so the machine can leave this state
            // without sending a request.
            notifyLogOutDone(); // let state machine know its done
        }
    }
}
