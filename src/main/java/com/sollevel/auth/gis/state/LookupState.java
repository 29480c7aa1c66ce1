/*
 * Runs a login lookup against a start URL and posts one outcome event to the state machine. On
 * entry the state either processes a response already held in the payload or sends an asynchronous
 * HTTP request. Each 200 or 302 response goes to processHttpResponse, which parses GIS tags. A
 * parsed message either posts an AuthenticateEvt or follows a proxy's next URL. Meta-refresh and
 * 302 redirects loop back into continueLookup until a redirect limit is hit, and most failures end
 * in notifyLookupFailure with a numeric code. The fields hold per-visit state across these
 * asynchronous callbacks, and the three protected 503 hooks do nothing here until a subclass
 * overrides them.
 */
package com.sollevel.auth.gis.state;

import java.net.HttpURLConnection;

import app.http2.AsyncResponseHandler;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.profile.ConfigManager;
import app.util.ConnectConfig;
import app.util.CoreUtil;
import app.util.TextUtil;

import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.parser.GISMessage;
import com.sollevel.auth.gis.parser.GisUtil;
import com.sollevel.auth.gis.payload.GisLoginPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class LookupState extends GisState
{
    // Retry limit; lowered to 2 when a retry falls back to the AmIOn url.
    protected static int retryLimit = 5;

	// state attributes
	protected String lastUrl;
	/**
	 * Counts meta-refresh and 302 hops in this visit; the hop that raises it to 7 fails the lookup
	 * with 17502.
	 */
	protected int redirectCount;
    /**
     * Next URL taken from the last proxy message; pickRetryUrl retries it when a 503 comes from
     * that same URL.
     */
    protected String proxyUrl;
    private String amIOnUrl;
    /**
     * Copied from the payload in startLookup and handed both to every HTTP client this state
     * creates and to the AuthenticateEvt.
     */
    private String [] tlsProtocols;

	public LookupState(StateMachine stateMachine)
	{
		this("LookupState: ", stateMachine);
	}

	public LookupState(String stateName, StateMachine stateMachine)
	{
		super(stateName, stateMachine);
	}

	@Override
	public void onEnter()
	{
		// Resets the per-visit fields before any request is made, because a state object can be
		// entered again. The config value stored in amIOnUrl lasts only until startLookup replaces
		// it with the held response URL or the payload's start URL.
		super.onEnter();
		// initialize values
		this.redirectCount = 0;
		this.lastUrl =  "";
		// use the AmIOn url from the configuration
		this.amIOnUrl = ConfigManager.getInstance(appContext).getAmIOnUrl();
		this.proxyUrl = "";
        
        GisLoginPayload payload = (GisLoginPayload)getPayload();
		startLookup(payload);
	}

	private void startLookup(GisLoginPayload payload)
	{
        // When the payload already carries a response, no request is sent and that response is
        // processed directly. lastUrl stays empty in that case, so the first redirect is resolved
        // against an empty last URL.
        HttpResponse2 response = payload.getHttpResponseData();
        this.tlsProtocols = payload.getTLSProtocols();
        if (response != null)
        {
            this.amIOnUrl = response.getURL();
            handleLookupResponse(response);
        }
        else
        {
            this.amIOnUrl = payload.getStartUrl();
		    continueLookup(amIOnUrl);
        }
    }

	/**
	 * Tells whether this state retries after a 503 error.
	 */
	protected boolean canHandle503Errors()
    {
        // Hook for subclasses; while this returns false, handleServiceUnavailable never takes over
        // a response.
        return false;
    }

	protected void continueLookup(final String url)
	{
		// Each hop logs the URL, overwrites the GISRedirectCount leaf with the current count and
		// adds a LookupURL leaf, so the accumulator keeps one LookupURL entry per hop.
		ConnectionLog.i(ownerName, new Object[]{stateName, String.format("lookup URL: %s", url)});
		// Update the extra info key in our tracking mechanism
		super.getAccumulator().updateLeafAccumulator(new LeafAccumulator("GISRedirectCount",
				String.valueOf(redirectCount)));
		super.addLeafAccumulator(new LeafAccumulator("LookupURL", url));
		HttpClientFactory factory = new HttpClientFactory();
		// 200 and 302 responses are parsed; any other status is first offered to the 503 hooks and
		// otherwise fails with 17402.
		AsyncResponseHandler gisResponseHandler = new AsyncResponseHandler() {
			@Override
			public void onSuccess(HttpResponse2 response)
			{
				int status = response.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_MOVED_TEMP)
				{
					handleLookupResponse(response);
				}
                else if (!handleServiceUnavailable(response))
				{
                	handleHttpFailure(response);
				}
			}

			@Override
			public void onError(HttpResponse2 response)
			{
				int status = response.getResponseCode();
				ConnectionLog.e(ownerName, stateName, String.format("Http error. Code = %d", status));
				addGisResponseDataToLoginInfoAccumulator("lookup", response);
                addErrorTrace(String.valueOf(status), response.getThrowable().getMessage());
				// -4 means no internet connection
				int errorCode = (status == -4) ? 23420 : 17402;
				notifyLookupFailure(errorCode);
			}
		};
		// lastUrl is recorded once the request is sent; the handlers later use it as the base for
		// redirects and as a 503 retry target.
		factory.getApacheInstance(ConnectConfig.appName, tlsProtocols).sendHttpRequest(url, 0, null, gisResponseHandler);
		lastUrl = url;
	}

    private void handleHttpFailure(HttpResponse2 response)
    {
        // Logs and traces the status, records the response data and fails with the generic code
        // 17402.
        int responseCode = response.getResponseCode();
        ConnectionLog.e(ownerName, stateName, String.format("GIS failure: HTTP code = %d", responseCode));
        addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
        addGisResponseDataToLoginInfoAccumulator("lookup", response);
        notifyLookupFailure(17402);
    } // handleHttpFailure

	private void handleLookupResponse(HttpResponse2 response)
	{
        // Response data is recorded before parsing, so it is kept even when parsing leads to a
        // failure event.
        addGisResponseDataToLoginInfoAccumulator("lookup", response);
		processHttpResponse(response);
	} // handleLookupResponse

	private boolean handleServiceUnavailable(HttpResponse2 response)
	{
        // Returns true only when a subclass both accepts 503 handling and recognises the response;
        // callers then stop and leave the retry to handle503Retry.
        if (canHandle503Errors() && responseContains503(response))
        {
            ConnectionLog.i(ownerName, new Object[]{stateName, "Handling 503 error for response : ", response.getResponseBody()});
            String retryUrl = pickRetryUrl(response);
            handle503Retry(response, retryUrl);
            return true;
        }
        else
        {
            ConnectionLog.i(ownerName, new Object[]{stateName, "Will not handle 503"});
            return false;
        }
	}

    /**
     * Tells whether the response holds a 503 error.
     * @param response
     */
    protected boolean responseContains503(HttpResponse2 response)
    {
        // Hook for subclasses; the base class never reports a 503.
        return false;
    }

	/**
	 * Called when a response holds a 503 error that this state handles.
	 * @param response
     * @param retryUrl
     */
	protected void handle503Retry(HttpResponse2 response, String retryUrl)
	{
		ConnectionLog.e(ownerName, "Should never come here. Something is wrong!!");
	}

    /**
     * Picks the url to retry after a 503 error.
     */
    private String pickRetryUrl(HttpResponse2 response)
    {
        String retryUrl;
        // onEnter sets proxyUrl to an empty string, so this branch matches only after
        // followProxyUrl has stored a URL. For example, if a 503 comes from a proxy URL, that URL
        // is retried; otherwise a non-empty lastUrl is retried.
        if (proxyUrl != null && response.getURL().equals(proxyUrl))
        {
            // retry the next url sent by the proxy
            retryUrl = proxyUrl;
        }
        else if (!TextUtil.isNullOrEmpty(lastUrl))
        {
            retryUrl = lastUrl;
        }
        else
        {
            // else fall back to the AmIOn url and lower the retry limit
            retryUrl = amIOnUrl;
            // Only reached when lastUrl is empty, as when the first response came from the
            // payload; the lowered limit then applies to all instances because the field is
            // static.
            retryLimit = 2;
        }
        return retryUrl;
    }

	protected void handleLookupFailed(HttpResponse2 response, int errorCode)
	{
		// Logs and traces the status, records the response data and posts a failure with the
		// caller's error code.
		ConnectionLog.e(ownerName, stateName, String.format("GIS failure: HTTP code = %d",
				response.getResponseCode()));
		addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
		addGisResponseDataToLoginInfoAccumulator("lookup", response);
		notifyLookupFailure(errorCode);
	}

	protected void handleNoGisTags(HttpResponse2 response)
    {
		// Only the 200 meta-refresh and 302 redirect paths fill urlToUse and reach continueLookup
		// at the end; every other path returns after posting an event or handing off to the 503
		// hook.
		String urlToUse = null;
        int status = response.getResponseCode();
		// check for redirects
		if (status == HttpURLConnection.HTTP_OK)
		{
            String body = response.getResponseBody();
            String amIOnJson = ((GisLoginPayload) super.getPayload()).getAmIOnResponse();
            // If the page contains the stored AmIOn response, the device is treated as already
            // logged in, and an AuthSuccessEvt with code 14407 is posted instead of a further
            // lookup.
            if (!TextUtil.isNullOrEmpty(amIOnJson) && body != null && body.contains(amIOnJson))
            {
                ConnectionLog.logDiagInfoEx(ownerName, stateName, "GIS already logged in");
                StateMachineEvent authSucceeded = new AuthSuccessEvt(null, 14407, null);
                authSucceeded.setAccumulator(accumulator);
                super.postEvent(authSucceeded);
                return;
            }

			GisUtil gisUtil = new GisUtil(ownerName);
			urlToUse = gisUtil.getMetaRefreshURL(body, lastUrl);
			if (!TextUtil.isNullOrEmpty(urlToUse))
			{
				// Counted only after a meta-refresh URL is found. With redirectCount at 6, this
				// hop makes it 7, which exceeds 6 and fails with 17502.
				if (++redirectCount > 6)
				{
					ConnectionLog.logDiagInfoEx(ownerName, stateName, "GIS failure, redirect count exceeded!!!");
					notifyLookupFailure(17502);
					return;
				}
				// log the redirect
				ConnectionLog.i(ownerName, new Object[]{stateName, "got metarefresh URL: " + urlToUse});
			}
			else
			{
				// An empty body fails with 17508 before the 503 hook is tried, so an empty
				// 503-like page is never retried here.
				if (TextUtil.isNullOrEmpty(response.getResponseBody()))
				{
					ConnectionLog.logDiagInfoEx(ownerName, stateName, "Error: Empty page.");
					notifyLookupFailure(17508);
					return;
				}
				if (handleServiceUnavailable(response))
				{
					return;
				}
				// No redirect and no GIS tags.
				ConnectionLog.logDiagInfoEx(ownerName, stateName, "Error: no gis tags found");
				notifyLookupFailure(17103);
				return;
			}
		}
		else if (status == HttpURLConnection.HTTP_MOVED_TEMP)
		{
	        // Unlike the 200 branch, a 302 counts as a hop before its Location is resolved, so
	        // even a 302 without a usable Location uses up one hop.
	        if (++redirectCount > 6)
	        {
	        	// possible loop
	        	ConnectionLog.logDiagInfoEx(ownerName, stateName, "GIS failure, redirect count exceeded!!!");
	        	notifyLookupFailure(17502);
	        	return;
	        }
	        GisUtil gisUtil = new GisUtil(ownerName);
	        urlToUse = gisUtil.getRedirectURL(response, lastUrl);
			if (!TextUtil.isNullOrEmpty(urlToUse))
			{
                ConnectionLog.i(ownerName, new Object[]{stateName, "got redirect URL: " + urlToUse});
			}
			else 
			{
                // With no Location, the response is offered to the 503 hook; if the hook declines,
                // the lookup fails with 17302, and either way this branch ends here.
                if (!handleServiceUnavailable(response))
				{
                	ConnectionLog.logDiagInfoEx(ownerName, stateName, "Error: 302 Location header not found");
					notifyLookupFailure(17302);
				}
				return;
			}
		}
		else if (status == HttpURLConnection.HTTP_UNAVAILABLE)
		{
			// This branch only runs for a response held in the payload, because continueLookup
			// sends live 503 responses to the 503 hook directly.
			if (handleServiceUnavailable(response))
			{
				return;
			}
			handleUnhandledStatus(response, status);
			return;
		}
		else
		{
			handleUnhandledStatus(response, status);
			return;
		}

		// continue with the next url
		continueLookup(urlToUse);
	}

    private void handleUnhandledStatus(HttpResponse2 response, int status)
    {
        int errCode;
        // -4 means no internet connection
        if (status == -4)
        {
            // -4 is the code for no internet connection, as in onError; every other unhandled
            // status maps to 17402.
            errCode = 23420;
        }
        else
        {
            errCode = 17402;
        }
        ConnectionLog.logDiagInfoEx(ownerName, stateName,String.format("unhandled Http status code: %d", status));
        super.addErrorTrace(String.valueOf(status), response.getResponseBody());
        notifyLookupFailure(errCode);
    }

    private void handleGisMessage(GISMessage gisMessage, HttpResponse2 response)
	{
        // The whole parsed message is recorded before dispatch, so it is kept whatever the outcome
        // is.
        super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisMessage.toString()));
        int messageType = gisMessage.getMessageType();
        int responseCode = gisMessage.getResponseCode();

        ConnectionLog.i(ownerName, new Object[]{stateName, String.format("message type:%s, responseCode %s", messageType, responseCode )});
        switch (messageType)
        {
            // initial redirect
            case 100:
            {
                switch (responseCode)
                {
                    case 105:
                    {
                        ConnectionLog.logDiagInfoEx(ownerName, stateName, String.format("message type: INITIAL_REDIRECT, response code: %d", responseCode));
                        notifyLookupFailure(17105);
                        return;
                    }
                    // Code 0 on an initial redirect is the only path in this class that posts an
                    // AuthenticateEvt.
                    case 0:
                    {
                        processFinalResponse(gisMessage, response);
                        return;
                    }
                    case 255:
                    {
                        ConnectionLog.logDiagInfoEx(ownerName, stateName, String.format("message type: INITIAL_REDIRECT, response code: %d", responseCode));
                        break;
                    }
                    default:
                    {
                        ConnectionLog.logDiagInfoEx(ownerName, stateName, String.format("unhandled GIS response code during INITIAL_REDIRECT: %d", responseCode));
                        notifyLookupFailure(17001);
                        return;
                    }
                }
                break;
            }
            // proxy detected
            case 110:
            {
                switch (responseCode)
                {
                    case 200:
                    {
                        ConnectionLog.logDiagInfoEx(ownerName, stateName, String.format("message type: PROXY_DETECTED, response code: %d", responseCode));
                        followProxyUrl(gisMessage);
                        return;
                    }
                    case 255:
                    {
                        ConnectionLog.logDiagInfoEx(ownerName, stateName, String.format("message type: PROXY_DETECTED, response code: %d", responseCode));
                        break;
                    }
                    default:
                    {
                        ConnectionLog.logDiagInfoEx(ownerName, stateName, String.format("unhandled GIS response code for message PROXY_DETECTED: %d", responseCode));
                        notifyLookupFailure(17001);
                        return;
                    }
                }
                break;
            }
            default:
            {
                ConnectionLog.logDiagInfoEx(ownerName, stateName, String.format("unhandled message type: %s", messageType));
                notifyLookupFailure(17001);
                return;
            }
        }
        // Only the two 255 response-code cases break out of the switch to reach this line; every
        // other case has already returned.
        notifyLookupFailure(17255);
	}

    // Follows the next url sent by the proxy; falls back to the last url when it is empty.
    private void followProxyUrl(GISMessage gisMessage)
	{
		// The message's delay is applied through the parent class before the next URL is followed.
		super.handleDelay(gisMessage.getDelay());
        String nextUrl = gisMessage.getNextURL();
        ConnectionLog.logDiagInfoEx(ownerName, stateName, "processing next url from proxy: ",
                TextUtil.isNullOrEmpty(nextUrl) ? "empty next url" : nextUrl);
        if (TextUtil.isNullOrEmpty(nextUrl))
		{
			// resume with the last url
			nextUrl = lastUrl;
		}

        AccumulatorGroup accGrp = new AccumulatorGroup("AuthLoginURLTrace");
        accGrp.addLeafAccumulator(new LeafAccumulator("URL", nextUrl));
        super.addAccumulator(accGrp);

		// Stored so that pickRetryUrl can recognise a later 503 from this URL and retry it.
		this.proxyUrl = nextUrl;
        ConnectionLog.i(ownerName, new Object[]{String.format("Proxy URL = %s", nextUrl)});
		continueLookup(nextUrl);
	}

	/**
	 * Parses the GIS tags of the response, or follows its redirect when there are none.
	 * @param response
	 */
	protected void processHttpResponse(HttpResponse2 response)
	{
		String pageToParse = response.getResponseBody();
        ConnectionLog.i(ownerName, new Object[]{stateName,
                "AP/Gateway response: ",
                CoreUtil.getLogFilteredString(pageToParse, 1)});

		GisUtil gisUtil = new GisUtil(ownerName);
        // A null result means no GIS tags were found, and the response is then treated as a
        // redirect or error page.
        GISMessage gisMessage = gisUtil.getGISInfo(pageToParse);

        if (gisMessage != null) // found GIS tags
		{
			// process GIS tags
			ConnectionLog.i(ownerName, new Object[]{stateName, String.format("Parsed info: %s", gisMessage.toString())});
			handleGisMessage(gisMessage, response);
		}
		else // no GIS tags found
		{
            // The URL and page are traced before handleNoGisTags, so they are kept even on the
            // already-logged-in path.
            addAuthDiscoveryTrace(response.getURL(), pageToParse);
            handleNoGisTags(response);
		}
	}

    protected void processFinalResponse(GISMessage gisMessage, HttpResponse2 response)
    {
        super.addLeafAccumulator(new LeafAccumulator("loginUrl", gisMessage.getLoginURL()));
        super.addLeafAccumulator(new LeafAccumulator("locationId", gisMessage.getAccessLocation()));
        super.addLeafAccumulator(new LeafAccumulator("locationDescription", gisMessage.getLocationName()));
        
        GisLoginPayload payload = (GisLoginPayload)getPayload();
        // The event carries amIOnUrl as set in startLookup, the message's login and abort URLs,
        // the TLS protocols and the payload's getAllowedInSecureLogin value.
        StateMachineEvent evt = new AuthenticateEvt(this.amIOnUrl, gisMessage.getLoginURL(), gisMessage.getAbortLoginURL(),
                this.tlsProtocols, payload.getAllowedInSecureLogin());
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }

	protected void notifyLookupFailure(int errorCode)
	{
		// The result is recorded in the accumulator before the failure event is posted, so the
		// event carries it.
		addAuthenticationResult(errorCode, "0");
		StateMachineEvent failedEvent = new LookupFailedEvt(errorCode);
		failedEvent.setAccumulator(accumulator);
		super.postEvent(failedEvent);
	}
}
