/*
 * Polls the captcha result URL and sorts each reply into one of four outcomes: follow a redirect,
 * poll again, fail with a code, or post a success event carrying the reply. The URL for the next
 * poll is kept in pollUrl. It is set when polling starts and replaced whenever a pending reply
 * names a new results URL. The redirect and poll counts belong to the parent state.
 */
package com.sollevel.auth.captcha2.states;

import app.diagnostic.LeafAccumulator;
import app.http2.HttpResponse2;
import app.util.TextUtil;

import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gis.parser.GCMessageParser;
import com.sollevel.auth.gis.parser.GISMessage;
import com.sollevel.auth.gis.parser.GisUtil;
import com.sollevel.auth.gis.payload.GisPollData;
import com.sollevel.auth.gis.state.CaptchaPollingState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;

/**
 * Polls the gateway until the captcha is no longer pending; the reply that ends it goes to the
 * captcha success state, which finishes the login.
 */
public class CaptchaPollState extends CaptchaPollingState
{
    /**
     * Last known results URL; the next poll reuses it when a pending reply names none.
     */
    private String pollUrl;

    public CaptchaPollState(StateMachine stateMachine)
    {
        super("GCCaptchaPollState: ", stateMachine);
    }

    @Override
    protected void startPolling(GisPollData gisPollData)
    {
        pollUrl = gisPollData.getPollURL();
        // Sets the inherited amIOnEnabled flag before the parent starts polling.
        amIOnEnabled = true;
        super.startPolling(gisPollData);
    }

    @Override
    protected void processHttpResponse(HttpResponse2 response)
    {
        String body = response.getResponseBody();
        GisUtil gisUtil = new GisUtil(ownerName);
        GISMessage msg = gisUtil.getGISInfo(body);
        // A body that does not parse as a gateway message is treated as a redirect hop.
        if (msg == null)
        {
            // The count goes up before the test, so the seventh counted hop fails with 17502,
            // while hops one to six are followed.
            if (++redirectCount > 6)
            {
                notifyCaptchaFailure(17502);
                return;
            }
            String redirectUrl = gisUtil.getRedirectURL(response);
            // With no redirect target to follow, the captcha ends with 17302.
            if (TextUtil.isNullOrEmpty(redirectUrl))
            {
                notifyCaptchaFailure(17302);
                return;
            }
            continuePolling(redirectUrl);
            return;
        }

        addLeafAccumulator(new LeafAccumulator("GISMessage", msg.toString()));
        if (new GCMessageParser().isCaptchaAvailable(body))
        {
            // the captcha is still pending or was answered wrongly
            if (msg.getResponseCode() == 201)
            {
                // For code 201, the reply's delay and 4 go to handleDelay. Polling then goes on
                // until the inherited poll count reaches 60, which fails with 20002. Any other
                // code that still shows the captcha fails at once with 20001.
                handleDelay(msg.getDelay(), 4);
                if (getCaptchaPollCount() >= 60)
                {
                    ConnectionLog.logDiagInfoEx(ownerName, stateName, "Captcha timed-out");
                    notifyCaptchaFailure(20002);
                }
                else
                {
                    // A pending reply with an empty LoginResultsURL keeps the previous pollUrl; a
                    // non-empty one replaces it for this poll and later ones.
                    if (!TextUtil.isNullOrEmpty(msg.getLoginResultsURL()))
                        pollUrl = msg.getLoginResultsURL();
                    continuePolling(pollUrl);
                }
            }
            else
            {
                ConnectionLog.logDiagInfoEx(ownerName, stateName, "Captcha failed, response code ", msg.getResponseCode());
                notifyCaptchaFailure(20001);
            }
            return;
        }

        // A parsed reply that no longer shows the captcha ends polling: the body and its message
        // are posted as a success event.
        GCCaptchaSuccessEvt evt = new GCCaptchaSuccessEvt(body);
        evt.setGISMessage(msg);
        evt.setAccumulator(accumulator);
        postEvent(evt);
    }
}
