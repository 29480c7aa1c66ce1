/*
 * Runs one stored HTTP action as soon as the state is entered. It reads the action id and FHIS
 * data from the ActionPayload, looks up that action's URL, method and response regex, and sends a
 * GET. The response arrives on an asynchronous callback that holds the state weakly. A 200 reply
 * whose body is empty or matches the regex posts TestAmIOnReqEvt with -1; anything else posts
 * AuthenticationFailedEvt with an error code, and non-200 replies also add an error trace. Both
 * events carry the state's accumulator.
 */
package com.sollevel.auth.fhis.state;

import app.util.ConnectConfig;
import app.util.TextUtil;
import app.http2.AsyncResponseHandler;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;

import com.sollevel.auth.fhis.db.FhisAction;
import com.sollevel.auth.fhis.db.FhisData;
import com.sollevel.auth.fhis.db.FhisDataBase;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.payload.ActionPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;

import java.lang.ref.WeakReference;

public class FhisAuthenticateState extends FhisBaseState
{

	public FhisAuthenticateState(StateMachine fhisSession)
	{
		super("FHISAuthenticateState: ", fhisSession);

	}

	/**
	 * Use HTTP client to send request
	 * @param urlString retrieved authentication URL
	 * @param method HTTP request method
	 * @param expectedString expected string
	 */
	private void sendAuthRequest(String urlString, int method,
			String expectedString)
	{
        HttpClientFactory apacheFactory = new HttpClientFactory();
        // The method is passed as 0 with a null request body; startAuthentication only calls this
        // for GET.
        apacheFactory.getApacheInstance(ConnectConfig.appName).sendHttpRequest(urlString, method, null, new AuthenticateCallback(this, expectedString) );
	}

    private static class AuthenticateCallback  extends AsyncResponseHandler
    {
        /**
         * A weak reference does not keep the state reachable; when get() returns null the
         * callbacks only log and post nothing.
         */
        private final WeakReference<FhisAuthenticateState> responseState;
        private final String expectedString;

        AuthenticateCallback(FhisAuthenticateState fhisAuthenticateState, String expectedString)
        {
            responseState = new WeakReference<>(fhisAuthenticateState);
            this.expectedString = expectedString;
        }

        private String extractBody(HttpResponse2 response )
        {
            if ( response != null )
            {
                return response.getResponseBody();
            }
            return null;
        }

        @Override
        public void onError(HttpResponse2 response)
        {
            ConnectionLog.error("FHISAuthenticateState: ", String.format("ResponseCode = %d",response.getResponseCode()));
            ConnectionLog.info("FHISAuthenticateState: ", String.format("ResponseBody: %s", extractBody(response)));
            FhisAuthenticateState fhisAuthState = responseState.get();
            if (fhisAuthState != null)
            {
                int errorCode;

                fhisAuthState.addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
                // Every onError call that still reaches the state maps to 17001, whatever the
                // response code.
                errorCode = 17001;
                fhisAuthState.postAuthenticationFailed(errorCode);
            }
        }

        @Override
        public void onSuccess(HttpResponse2 response)
        {
            int responseCode = response.getResponseCode();
            ConnectionLog.info("FHISAuthenticateState: ", String.format("ResponseCode = %d",responseCode));

            String responseString = extractBody(response);
            ConnectionLog.info("FHISAuthenticateState: ", String.format("ResponseBody: %s", responseString));

            FhisAuthenticateState fhisAuthState = responseState.get();
            if (fhisAuthState != null)
            {
                int errorCode;

                // Only an exact 200 has its body checked; 204, for example, goes to the else
                // branch and becomes 17001.
                if (responseCode == 200)
                {
                    if (TextUtil.isNullOrEmpty(responseString))
                    {
                        ConnectionLog.error("FHISAuthenticateState: ", "Response is empty!");
                        // An empty 200 body is not a failure here: it posts the amIOn request with
                        // -1, the same as a regex match.
                        fhisAuthState.postAmIOnRequest(-1);
                        return;
                    }

                    // foundRegexMatch returns false for an empty regex, so an action without a
                    // response regex always ends in 22500.
                    if (fhisAuthState.foundRegexMatch(responseString, expectedString))
                    {
                        fhisAuthState.postAmIOnRequest(-1);
                        return;
                    }
                    else
                    {
                        ConnectionLog.error("FHISAuthenticateState: ", "Response does not contain expected data");
                        errorCode = 22500;
                    }
                }
                else
                {
                    fhisAuthState.addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());

                    // The range is inclusive: 404 and 600 give 17510, while 302 or 601 give 17001;
                    // all non-200 codes get an error trace first.
                    if ((responseCode >= 400) && (responseCode <= 600))
                    {
                        errorCode = 17510;
                    }
                    else
                    {
                        errorCode = 17001;
                    }
                }
                // Reached only on failure paths, since both success cases return early.
                fhisAuthState.postAuthenticationFailed(errorCode);
            }

        }
    }


	/**
	 * Post amIOn_request event
	 */
	private void postAmIOnRequest(int errorCode)
	{
		TestAmIOnReqEvt amIOn_re= new TestAmIOnReqEvt(errorCode);
		// The event carries this state's accumulator, so the diagnostics gathered here go along
		// with it.
		amIOn_re.setAccumulator(super.getAccumulator());
		super.postEvent(amIOn_re);
	}


	/**
	 * Post authentication_failed event
	 * @param errorCode sqm error code
	 */
	private void postAuthenticationFailed(int errorCode)
	{
		AuthenticationFailedEvt authFailedEvt = new AuthenticationFailedEvt(errorCode);
		authFailedEvt.setAccumulator(super.getAccumulator());
		super.postEvent(authFailedEvt);
	}

	/**
	 * Send the HTTP request of the FHIS action named in the payload.
	 * Only the GET method is supported.
	 */
	private void startAuthentication()
	{
        ActionPayload actionPayload = (ActionPayload) getPayload();
        FhisDataBase fhisData = actionPayload.getFhisData();
        // Only FhisData can resolve actions by id; null or any other FhisDataBase subtype fails
        // with 22501 before any request is sent.
        if(fhisData==null || !(fhisData instanceof FhisData) )
        {
            ConnectionLog.error(ownerName, "Wrong type of FHIS data. Cannot support V2");
            postAuthenticationFailed(22501);
            return;
        }

        String authBlobId = actionPayload.getActionId();
        // The action id picks one FhisAction, whose URL, method and regex drive the request below.
        FhisAction fhisAction = ((FhisData)fhisData).getFhisAction(authBlobId);
        String url = fhisAction.getAction();
        String method = fhisAction.getMethod();
        String regex = fhisAction.getResponseRegex();

		// The comparison ignores case, so "GET" and "get" both take this branch.
		if (method.equalsIgnoreCase("get"))
		{
			sendAuthRequest(url, 0, regex);
		}
		else
		{
			/* only the GET method is supported */
			ConnectionLog.error(ownerName, stateName, String.format("%s currently not supported! Failing Auth", method));
            // Any other method, such as POST, fails with the same 22501 used for unsupported FHIS
            // data.
            postAuthenticationFailed(22501);
		}
	}

	@Override
	public void onEnter()
	{
		// Base entry handling runs first; the request is then sent at once on entering.
		super.onEnter();
		startAuthentication();
	}
}
