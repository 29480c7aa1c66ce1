/*
 * Base class for GIS authentication states, with helpers that record diagnostics and pause the
 * calling thread. Results and traces go into the state's own accumulator. When the state machine
 * is a GisAuthenticator with a non-null login-info accumulator, some values are also copied into
 * that shared group. The two response-recording helpers share addResponseToLoginInfo and differ
 * only in the data they store: the whole body wrapped in CDATA, or only its WISPr tags.
 */
package com.sollevel.auth.gis.state;

import app.util.TextUtil;
import app.util.TimeUtil;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.http2.HttpResponse2;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.parser.GisUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

import org.json.JSONObject;

public abstract class GisState extends State
{
    public GisState(String stateName, StateMachine stateMachine)
    {
        super(stateName, stateMachine);
    }

    /**
     * Extract WISPr tags from GIS response and omit rest of the data.
     *
     * @param response GIS response
     * @return WISPr tags
     */
    private String extractWisprTags(HttpResponse2 response) {
        // Any exception from parsing is logged and yields "", so the caller stores an empty CDATA
        // value instead of failing.
        try {
            String responseBody = response.getResponseBody();
            return new GisUtil(ownerName).extractWISPrTags(responseBody);
        } catch (Exception ex) {
            ConnectionLog.e(ownerName, ex.getMessage());
        }

        return "";
    }

    /**
     * Return data as response body or JSONObject.NULL if request was not successful
     *
     * @param response captchaPollResponse
     */
    private Object responseToCData(HttpResponse2 response)
    {
        // A failed request gives JSONObject.NULL, a successful empty body gives "", and any other
        // body is wrapped whole in CDATA.
        return response.isSuccess() ? (TextUtil.isNullOrEmpty(response.getResponseBody()) == true ? "" : TextUtil.encloseWithinCData(response.getResponseBody())) :
            JSONObject.NULL;
    }

    private Object gisResponseData(HttpResponse2 response) {
        // Starts as "" on success and JSONObject.NULL on failure; it is replaced below only for a
        // successful, non-empty body.
        Object cData = response.isSuccess() == true ? "" : JSONObject.NULL;

        if (response.isSuccess() && !TextUtil.isNullOrEmpty(response.getResponseBody())) {

            // keep only the WISPr tags of the GIS response
            String wisprTags = extractWisprTags(response);

            // Both branches wrap in CDATA, so a successful non-empty body always yields a CDATA
            // value, which is empty when no WISPr tags were found.
            if(!TextUtil.isNullOrEmpty(wisprTags))
                cData = TextUtil.encloseWithinCData(wisprTags);
            else
                cData = TextUtil.encloseWithinCData("");

        }

        return cData;
    }

    private void addResponseToLoginInfo(String groupName, HttpResponse2 response, Object data) {

        // The new group holds the request URL, the HTTP code and the data; it is discarded unless
        // the login-info accumulator below exists.
        AccumulatorGroup accumulator = new AccumulatorGroup(groupName);
        accumulator.addLeafAccumulator(new LeafAccumulator("requestURL", response.getURL()));
        accumulator.addLeafAccumulator(new LeafAccumulator("httpResponseCode", response.getResponseCode()));
        accumulator.addLeafAccumulator(new LeafAccumulator("response", data));

        if (stateMachine != null && stateMachine instanceof GisAuthenticator) {

            AccumulatorGroup gisAccumulator = ((GisAuthenticator) stateMachine).getLoginInfoAccumulator();

            if (gisAccumulator != null) {
                gisAccumulator.addAccumulator(accumulator);
            }
        }
    }

    protected void addFLT2ResponseDataToLoginAccumulator(String groupName, HttpResponse2 response) {
        addResponseToLoginInfo(groupName, response, responseToCData(response));
    }

    protected void addGisResponseDataToLoginInfoAccumulator(String groupName, HttpResponse2 response) {
        addResponseToLoginInfo(groupName, response, gisResponseData(response));
    }

    /**
     * Add authentication status and sqm code to the state accumulator and the login info
     *
     * @param fltMsgID sqm code
     * @param connectionStatus "0" is fail or "1" is success
     */
    protected void addAuthenticationResult(int fltMsgID, String connectionStatus) {

        // This state's accumulator gets the code, the status and both end-time forms, while the
        // login info gets only the code.
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(fltMsgID)));
        ConnectionLog.i(ownerName, "SQM_CODE: ", fltMsgID);
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", connectionStatus));
        //update time for each auth status for corresponding auth state
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime" , TimeUtil.getCurrentTime()));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

        if(stateMachine != null && stateMachine instanceof GisAuthenticator) {
            AccumulatorGroup gisLoginfo = ((GisAuthenticator)stateMachine).getLoginInfoAccumulator();
            if(gisLoginfo != null) {
                gisLoginfo.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", fltMsgID));
            }
        }
    }

    /**
     * Adds an ErrorTrace group with the given code and detail.
     */
    protected void addErrorTrace(String code, String detail) {
        // Each call adds a separate ErrorTrace group, so repeated failures leave several traces.
        AccumulatorGroup errorTrace = new AccumulatorGroup("ErrorTrace");
        errorTrace.addLeafAccumulator(new LeafAccumulator("Code", code));
        errorTrace.addLeafAccumulator(new LeafAccumulator("Detail", detail));
        addAccumulator(errorTrace);
    }

    void addAuthDiscoveryTrace(String urlProbed, String response)
    {
        AccumulatorGroup authInfo = new AccumulatorGroup("AuthDiscovery");
        authInfo.addLeafAccumulator(new LeafAccumulator("URL", urlProbed));
        authInfo.addLeafAccumulator(new LeafAccumulator("Response", response));
        addAccumulator(authInfo);
    }

    void addLoginPollTrace(HttpResponse2 response, String respCode, int redirectCount) {
        AccumulatorGroup loginPollTrace = new AccumulatorGroup("AuthLoginPollTrace" );
        loginPollTrace.addLeafAccumulator(new LeafAccumulator("GISRedirectCount", String.valueOf(redirectCount)));
        loginPollTrace.addLeafAccumulator(new LeafAccumulator("URL", response.getURL()));
        loginPollTrace.addLeafAccumulator(new LeafAccumulator("Resp", respCode));
        super.addAccumulator(loginPollTrace);
    }

    /*
     * build error codes is 9 followed by the given error number, eg: 9302 for 302
     */
    /*package*/ int buildErrorCode(int sqmErrCode)
    {
        // Prefixes the digit 9 by string concatenation: 20004 gives 920004. A result beyond int
        // range, or a negative input such as -5 giving "9-5", makes parseInt throw
        // NumberFormatException.
        String httpErrorCodeStr = String.valueOf(sqmErrCode);
        String sqmCode = "9" + httpErrorCodeStr;
        return Integer.parseInt(sqmCode);
    }

    private void delaySeconds(int delay) {
        // Zero or negative delays return at once; otherwise the calling thread sleeps, and an
        // interruption is logged and ends the wait early.
        if (delay > 0) {
            try {
                ConnectionLog.i(ownerName, "Sleeping for ", delay);
                Thread.sleep(delay*1000);
            } catch (InterruptedException ex) {
                ConnectionLog.e(ownerName, ex.getMessage());
            }
        }
    }

    protected void handleDelay(int seconds)
    {
        delaySeconds(seconds);
    }

    protected void handleDelay(int messageDelay, int minDelay)
    {
        ConnectionLog.i(ownerName, "handleDelay : messageDelay = ", messageDelay,
                ", default = ", minDelay);
        // Clamps to the minimum: messageDelay 2 with minDelay 5 sleeps 5 seconds, while
        // messageDelay 8 sleeps 8.
        if(messageDelay < minDelay) {
            messageDelay = minDelay;
        }

        delaySeconds(messageDelay);
    }
}
