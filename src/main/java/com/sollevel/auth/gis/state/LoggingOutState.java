/*
 * Sends the GIS logout request for the LogoutPayload read in onEnter and finishes by posting
 * LogoffDoneEvt. A missing payload or empty URL posts that event at once. Otherwise a GET is sent
 * with the payload's TLS protocols and 4-second connect and read timeouts. A 200 or 302 body is
 * parsed into a GISMessage whose code is logged, with 150 meaning success. Errors and other HTTP
 * codes add an ErrorTrace, and every outcome handled here still ends in the same done event, so
 * the machine moves on whether or not logout worked.
 */
package com.sollevel.auth.gis.state;

import app.util.TextUtil;
import app.util.ConnectConfig;
import app.util.CoreUtil;
import app.diagnostic.LeafAccumulator;
import app.http2.AsyncResponseHandler;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.http.HttpInterface;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.parser.GISMessage;
import com.sollevel.auth.gis.parser.GisUtil;
import com.sollevel.auth.gis.payload.LogoutPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class LoggingOutState extends GisState
{
    public LoggingOutState(StateMachine stateMachine)
    {
        super("LoggingOutState: ", stateMachine);
    }

    private void sendLogoutRequest(String url, String[] tlsProtocols) {
        if (TextUtil.isNullOrEmpty(url)) {
            // logout Url is not provided, send logoff success event.
            ConnectionLog.e(ownerName, stateName, "No GIS logout URL, sending GIS LogOff Success");
            postLogoffDone();
            return;
        }

        // LogoutURL is recorded only when a request is actually sent.
        super.addLeafAccumulator(new LeafAccumulator("LogoutURL", url));
        HttpClientFactory httpClientFactory = new HttpClientFactory();
        // The same 4000 ms value serves as both connect and read timeout.
        int connTimeOutMsec = 4000;
        HttpInterface httpInterface =
            httpClientFactory.getApacheInstance(ConnectConfig.appName, tlsProtocols);
        httpInterface.setConnectTimeout(connTimeOutMsec);
        httpInterface.setReadTimeout(connTimeOutMsec);

        AsyncResponseHandler responseHandler =  new AsyncResponseHandler() {
            @Override public void onError(HttpResponse2 response)
            {
                ConnectionLog.e(ownerName, stateName,
                    String.format("Http error. Code = %d", response.getResponseCode()));
                // The failure is recorded before the done event is posted, so the trace travels in
                // the accumulator attached to that event.
                addErrorTrace(String.valueOf(response.getResponseCode()),
                        response.getThrowable().getMessage());
                postLogoffDone();
            }

            @Override public void onSuccess(HttpResponse2 successResponse)
            {
                int httpCode = successResponse.getResponseCode();
                ConnectionLog.i(ownerName, stateName,
                        "HTTP code returned(logoff state): " , httpCode);

                /*
                 * accept only 200 and 302 http codes. other codes use as
                 * logoff failure
                 */
                if(httpCode == 200 || httpCode == 302) {
                    processHttpResponse(successResponse);
                } else {
                    ConnectionLog.e(ownerName, stateName,
                            String.format("GIS logout failure: HTTP code = %d", httpCode));
                    // record the HTTP code and body as an error trace
                    addErrorTrace(String.valueOf(successResponse.getResponseCode()),
                            successResponse.getResponseBody());

                    // A rejected logout still posts the done event; only the ErrorTrace shows the
                    // failure.
                    postLogoffDone();
                }
            }
        };

        httpInterface.sendHttpRequest(url, 0, null,
                responseHandler);
    }

    private void processGISInfo(GISMessage gisMessage) {
        // record the GIS message
        super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisMessage.toString()));

        ConnectionLog.i(ownerName, stateName, String.format("received: %s",
                gisMessage.toString()));

        int gisResponseCode = gisMessage.getResponseCode();
        // 150 is the only code treated as a successful logout; any other code is logged as
        // diagnostic info, but the done event is posted either way.
        if (gisResponseCode == 150) {
            ConnectionLog.i(ownerName, stateName, "Logout success");
        } else {
             ConnectionLog.i(ownerName, stateName,
                        String.format("got GIS response code: %d", gisResponseCode));
             ConnectionLog.logDiagInfoEx(ownerName, stateName, String.format("GIS logout failed. unkown error %d", gisResponseCode));
        }
        postLogoffDone();
    }

    private void processHttpResponse(HttpResponse2 successResponse)
    {
        String captchaPollBody = successResponse.getResponseBody();
        ConnectionLog.i(ownerName, stateName,
                "AP/Gateway response: ", CoreUtil.getLogFilteredString(captchaPollBody,
                    1));

        GisUtil gisUtil = new GisUtil(ownerName);
        GISMessage gisMsg = gisUtil.getGISInfo(captchaPollBody);
        // A null result means no GIS logout tags were parsed, so the event is posted without a
        // GISMessage leaf.
        if(gisMsg == null) {
            ConnectionLog.i(ownerName, stateName, "Protocol error. GIS logout tags not found");
            postLogoffDone();
            return;
        }

        processGISInfo(gisMsg);
    }

    private void postLogoffDone() {
        StateMachineEvent evt = new LogoffDoneEvt();
        // Attaching the accumulator carries the LogoutURL, ErrorTrace and GISMessage values
        // gathered in this state with the event.
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }

    @Override
    public void onEnter()
    {
        LogoutPayload payload = (LogoutPayload) super.getPayload();

        // A null payload ends logout at once without any request; a payload of another type would
        // already have thrown at the cast above.
        if (payload == null) {
            // no payload: treat the logout as done
            ConnectionLog.e(ownerName, stateName, "logout payload is null, posting logut success");
            postLogoffDone();
            return;
        }

        sendLogoutRequest(payload.getLogoutUrl(), payload.getTLSProtocols());
    }
}
