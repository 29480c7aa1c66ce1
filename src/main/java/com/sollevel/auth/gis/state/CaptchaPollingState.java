/*
 * Polls a captcha URL with HTTP GET requests and turns each outcome into a state-machine event. On
 * entry the counters are reset, the GisPollData payload is read, and startPolling calls
 * continuePolling. continuePolling either polls the captcha URL directly or, when due, first runs
 * an AmIOn probe that ends in auth success or a resumed poll. A 200 or 302 reply is passed to the
 * subclass's processHttpResponse, and continuePolling is the protected entry point for the next
 * round. Failures post a CaptchaFailureEvt carrying an SQM code, and all outcomes share this
 * state's accumulator.
 */
package com.sollevel.auth.gis.state;

import app.util.TextUtil;
import app.util.WebProbeInfo;
import app.util.ConnectConfig;
import app.diagnostic.AccumulatorGroup;
import app.http.HttpInterface;
import app.http2.AsyncResponseHandler;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.payload.GisPollData;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public abstract class CaptchaPollingState extends GisState
{
    /**
     * Counts requests sent since onEnter or since the last resetCaptchaPollCounter; subclasses
     * read it through getCaptchaPollCount.
     */
    private int pollCount;
    /**
     * Set in reset; shouldCheckAmIOn counts whole minutes of polling from this moment.
     */
    private long pollStartTimeMillis;
    /**
     * Counts the AmIOn checks already run, so each elapsed minute allows at most one more check.
     */
    private int amIOnAttempts = 0;
    /**
     * Probe target taken from the payload; while it is null no AmIOn check is made.
     */
    private WebProbeInfo amIOnEntry;

    /**
     * Cleared by every reset, so AmIOn checks happen only after a subclass sets this to true.
     */
    protected boolean amIOnEnabled = false;
    /**
     * Kept by subclasses; pollCaptcha copies it into the GISRedirectCount accumulator value before
     * each request.
     */
    protected int redirectCount = 0;

    public CaptchaPollingState(String name, StateMachine machine)
    {
        super(name, machine);
    }

    /**
     * Called from onEnter before the payload is read, so every entry into the state starts with
     * zeroed counters and a fresh start time.
     */
    private void reset()
    {
        pollCount = 0;
        redirectCount = 0;
        amIOnEnabled = false;
        amIOnAttempts = 0;
        pollStartTimeMillis = System.currentTimeMillis();
    }

    /**
     * Blocks the calling thread for 4 seconds before the next poll; the AmIOn callbacks use it
     * whenever the probe does not prove the connection is up.
     */
    private void pollAfterDelay(final String url)
    {
        handleDelay(4);
        pollCaptcha(url);
    }

    /**
     * Records the code with status "1", then posts AuthSuccessEvt with this state's accumulator so
     * the recorded values travel with the event.
     */
    private void handleAuthSuccess(int sqmCode)
    {
        ConnectionLog.i(ownerName, "Auth success with ", sqmCode);
        // update connection SQM tag
        addAuthenticationResult(sqmCode, "1");

        // send auth success:
        StateMachineEvent evt =
            new AuthSuccessEvt(null, sqmCode, null);
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }

    private boolean shouldCheckAmIOn()
    {
        boolean aTime = false;

        // the AmIOn check runs at most once per elapsed minute of polling
        // instead of on every polling request
        long abort = System.currentTimeMillis();
        long diffTime = abort - pollStartTimeMillis;

        // Integer division truncates: 125000 ms gives 2, so with amIOnAttempts at 1 a check is
        // due, while at 59000 ms the result is 0 and no check runs yet.
        int diffMinutes = (int)(diffTime / (60 * 1000));

        if (diffMinutes > amIOnAttempts) {
            aTime = true;
        }

        return amIOnEntry != null && amIOnEnabled && aTime;
    }

    /**
     * Waits 4 seconds, then sends a GET to the AmIOn URL using the entry's user agent; either
     * callback ends in auth success or in another captcha poll.
     */
    private void checkAmIOn(final String url)
    {
        ConnectionLog.i(ownerName, "Checking AmIOn");
        handleDelay(4);

        HttpClientFactory httpClientFactory = new HttpClientFactory();
        HttpInterface httpInterface = httpClientFactory.getApacheInstance(amIOnEntry.getUserAgent());

        httpInterface.sendHttpRequest(amIOnEntry.getUrl(), 0, null,
            new AsyncResponseHandler() {
            @Override public void onError(HttpResponse2 errorResponse)
            {
                ConnectionLog.i(ownerName, "Periodic amIOn has not provided proper results. Continuing polling");
                pollAfterDelay(url);
            }

            @Override public void onSuccess(HttpResponse2 successResponse)
            {
                // Success needs a non-empty expected text, a non-empty body and the body
                // containing that text; any other result, including an empty expected text,
                // resumes polling.
                if(!TextUtil.isNullOrEmpty(amIOnEntry.getResponse()) && !TextUtil.isNullOrEmpty(successResponse.getResponseBody())
                    && successResponse.getResponseBody().contains(amIOnEntry.getResponse())){

                    ConnectionLog.i(ownerName, "Periodic AmIOn successful! Aborting auth");
                    // buildErrorCode(20004) gives 920004 as the SQM code.
                    handleAuthSuccess(
                       buildErrorCode(20004));
                } else {
                    ConnectionLog.i(ownerName, "Periodic amIOn has not provided proper results. Continuing polling");
                    pollAfterDelay(url);
                }
            }
        });
    }

    /*
     * Sends an http Get to the captcha polling url. A 200 or 302 response is handed to
     * processHttpResponse, anything else is reported as a captcha failure.
     */
    private void pollCaptcha(String url)
    {
        // An empty URL fails at once with 17303; no request is sent and pollCount is not
        // incremented.
        if (TextUtil.isNullOrEmpty(url)) {
            ConnectionLog.e(ownerName, "Error!!! No captcha polling url");
            notifyCaptchaFailure(
                    17303);
            return;
        }

        ConnectionLog.i(ownerName, "Captcha polling url: ", url);
        //update the redirect count if the accumulator already tracks it
        AccumulatorGroup acGroup = getAccumulator();
        // The value is updated only when the accumulator already holds a non-empty
        // GISRedirectCount, so this method never adds that key itself.
        if(acGroup != null && !TextUtil.isNullOrEmpty(acGroup.getValue("GISRedirectCount"))) {
            super.updateValue("GISRedirectCount", String.valueOf(redirectCount));
        }

        HttpClientFactory httpClientFactory = new HttpClientFactory();

        HttpInterface httpIface =
        httpClientFactory.getApacheInstance(ConnectConfig.appName);

        final String markedURL = url;

        AsyncResponseHandler asyncResponseHandler = new AsyncResponseHandler() {
            @Override public void onError(HttpResponse2 errorResponse)
            {
                int errorCode = errorResponse.getResponseCode();

                ConnectionLog.e(ownerName, String.format(
                        "Captcha polling error: URL=%s HttpStatusCode=%d",
                        markedURL, errorCode));

                // record the error trace
                addErrorTrace(String.valueOf(errorResponse.getResponseCode()),
                        errorResponse.getThrowable().getMessage());

                // Response code -4 maps to 23420; every other error code maps to 17402.
                if(errorCode != -4)
                    notifyCaptchaFailure(17402);
                else
                    notifyCaptchaFailure(23420);

            }

            @Override public void onSuccess(HttpResponse2 successResponse)
            {
                int httpCode = successResponse.getResponseCode();
                ConnectionLog.i(ownerName, "HTTP code returned(captcha polling): " , httpCode);

                /*
                 * accept only 200 and 302 http codes. other codes use as captcha
                 * failure
                 */
                if(httpCode == 200 || httpCode == 302) {
                    processHttpResponse(successResponse);
                } else {
                    ConnectionLog.e(ownerName, String.format("GIS failure: HTTP code = %d",
                                httpCode));
                    // record the HTTP code and body as an error trace
                    addErrorTrace(String.valueOf(successResponse.getResponseCode()),
                            successResponse.getResponseBody());

                    // Codes 400 to 600 inclusive map to 17510; any other code that is not 200 or
                    // 302, such as 204 or 301, maps to 17001.
                    if(httpCode >= 400 && httpCode <= 600)
                        notifyCaptchaFailure(17510);
                    else
                        notifyCaptchaFailure(17001);
                }
            }
        };

        httpIface.sendHttpRequest(url, 0, null, asyncResponseHandler);

        // The count rises once sendHttpRequest returns, whatever the response turns out to be.
        pollCount++;

        ConnectionLog.i(ownerName, String.format(
                    "Captcha polling URL=%s PollCount=%d", url, pollCount));
    }

    /**
     * The attempt is counted before the probe runs, so a second call within the same minute polls
     * instead of probing again; the probe then resumes polling itself through pollAfterDelay.
     */
    protected void continuePolling(String url)
    {
        if (shouldCheckAmIOn()) {
            amIOnAttempts++;
            checkAmIOn(url);
        } else {
            pollCaptcha(url);
        }
    }

    /*
     * implemented by sub classes to handle a 200 or 302 captcha polling response
     */
    protected abstract void processHttpResponse(HttpResponse2 successResponse);

    protected final int getCaptchaPollCount()
    {
        return pollCount;
    }

    /**
     * Clears only pollCount; redirectCount, the AmIOn attempts and the start time keep their
     * values.
     */
    public void  resetCaptchaPollCounter()
    {
        pollCount = 0;
    }

    /**
     * Records the code with status "0", then posts CaptchaFailureEvt with this state's accumulator
     * attached.
     */
    protected void notifyCaptchaFailure(int fltMsgID)
    {
        addAuthenticationResult(fltMsgID, "0");
        StateMachineEvent evt =
                new CaptchaFailureEvt(fltMsgID);
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        reset();
        // The payload must be a GisPollData: another type throws ClassCastException, and a null
        // payload fails at getAmIOnEntry.
        GisPollData evtData = (GisPollData) super.getPayload();

        // amiOn
        amIOnEntry = evtData.getAmIOnEntry();
        startPolling(evtData);
    }

    /**
     * Overridable first step; the default starts polling at the payload's poll URL.
     */
    protected void startPolling(final GisPollData gisPollData) {
        continuePolling(gisPollData.getPollURL());
    }
}
