/*
 * Runs the connectivity (am-i-on) probe for a newly joined Wi-Fi network and turns its outcome
 * into the next state-machine event. On entry it reads the probe URL list, timeout and retry
 * policy from the payload and policy manager, then sends an asynchronous HTTP request through a
 * per-request callback. The callback records each response, drops any that arrive after the state
 * is no longer current, and routes the rest. A 200 response with the expected text posts a
 * connected event, with an error code that may be overridden from the stored login history. Other
 * outcomes lead to a retry, a walled-garden or pre-auth event, or a failure event once attempts
 * run out. All this shares the mutable probe state kept in the fields below, which onEnter resets
 * each time.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.Network;
import android.os.Build;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectivityStage;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.http2.ResponseCallback;
import app.http2.IpassHttpClient.IpassHttpClientBuilder;
import app.net.state.QoeInfo;
import app.network.ConnectionManager;
import app.network.NetworkTransportHelper;
import app.network.result.ConfigHttpResponse;
import app.network.result.PortalUrlEvent;
import app.policy.GlobalRedirectPolicy;
import app.policy.PolicyManager;
import app.policy.TimeoutPolicy.Timeout;
import app.policy.TimeoutPolicy.TimeoutType;
import app.profile.ApplicationPrefs;
import app.util.ConnectConfig;
import app.util.CoreUtil;
import app.util.TextUtil;
import app.util.WebProbeInfo;
import app.wifi.WifiNetwork;

import com.sollevel.conn.database.ConnectionDatabase;
import com.sollevel.conn.database.entity.AmIonHistoryRecord;
import com.sollevel.conn.database.dao.AmIonHistoryDao;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.locationservice.LocationUtil;
import com.sollevel.statemachine.StateMachineEvent;

import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;

/*
 * This state initiates the am-i-on tests and handles responses. The entry state for am-i-on test is this. 
 * When the responses are received from the am-i-on test a connected, walled garden, pre-auth
 * or failure event is posted.
 * */
public class AmIOnTestState extends ConnectionState
{
	/**
	 * Sets whether the HTTP client follows redirects; the attempt trace records its negation as
	 * "manualRedirect".
	 */
	private Boolean autoRedirectEnabled = Boolean.FALSE;
	/**
	 * One-based number of the current attempt; onEnter sets it to 1 and retryAmIOn increments it
	 * before each retry and before the final comparison with maxAttempts.
	 */
	private int attemptCount;
	/**
	 * Upper bound on attemptCount that only applies once retryIterator is null or exhausted; 3
	 * unless the timeout policy supplies a value.
	 */
	private int maxAttempts;
	/**
	 * Index into amIOnUrls of the entry last used; advanced before each use, so it wraps around
	 * the list.
	 */
	private int urlIndex;
	/**
	 * Probe entries from the payload; startNextUrlTest posts a failure when this list is empty.
	 */
	private List<WebProbeInfo> amIOnUrls;
	/**
	 * Per-retry timeouts from the policy, consumed one per retry before the maxAttempts check is
	 * reached; null when no policy exists.
	 */
	private Iterator<Integer> retryIterator;
	/**
	 * Entry whose URL was last requested; the callbacks read its expected response text and user
	 * agent.
	 */
	private WebProbeInfo currentAmIOnEntry;
	/**
	 * AM_I_ON timeout policy for the current SSID, or null when none is configured.
	 */
	private Timeout timeoutConfig;
	/**
	 * Trace for the request in flight, replaced by sendTestRequest on each send and filled in when
	 * the result arrives.
	 */
	private AccumulatorGroup amIOnTrace;

	
	/**
	 * Receives the outcome of one probe request; sendTestRequest creates a new instance per
	 * request, and it uses the outer state's fields when handling that outcome.
	 */
	private class AmIOnResponseCallback implements ResponseCallback
	{
		@Override
		public void onResponse(HttpResponse2 response)
		{
			// Add event to trace
	        recordResponse(response);
	        
	        // isSuccess decides between body handling and failure handling; a success can still
	        // carry a status code of zero or less, which handleHttpResponse retries.
	        if(response.isSuccess())
	        	handleHttpResponse(response);
	        else
	        	onFailure(response);
		}
		
		private void onFailure(HttpResponse2 response)
		{
			// A late failure from an earlier request must not trigger retries or events after the
			// state machine has moved on.
			if (!isCurrentState())
			{
				ConnectionLog.error(ownerName, "Will not process response as this is not the current state");
				return;
			}
			
			Throwable th = response.getThrowable();
			// Guards against a failure with no throwable, so the log message is empty rather than
			// null.
			String message = (th != null) ? th.getMessage() : ""; 
			ConnectionLog.error(ownerName, "TestAmIOnCallback : onFailure - ", message);
			
			// SocketTimeoutException can occur on slow network and we need an option to retry
			// if device is connected to WiFi network with low speed collection, then we can retry.
			if (isTimeoutException(th))
			{
				// Below method also has retry logic.
				onAmIOnTimeout();
			}
			else
			{
				// Record an error code for the failed attempt
				recordResult(-1, "", response.getURL());
				
				// This will retry if not exceeded allowable failure count
				retryAmIOn(false);
			}
		}
		
		/**
		 * Treats a throwable as a timeout if it is a SocketTimeoutException or its lower-cased
		 * message contains any common timeout wording; for example "Read timed out" matches "timed
		 * out", and a null throwable or message yields false.
		 */
		private boolean isTimeoutException(Throwable t)
		{
			if (t == null) return false;
			if(t instanceof SocketTimeoutException) return true;
			if(t.getMessage() == null) return false;
			String message = t.getMessage().toLowerCase();
			return (message.contains("timed out") || 
					message.contains("time out") ||
					message.contains("timedout") ||
					message.contains("timeout"));
		}
		
		// Adds the result of the test request to the am-i-on trace
		private void recordResult(int responseCode, String responseData, String url)
		{
			// Proxy use is always logged as false here, and the response time is taken when the
			// result is recorded rather than when it arrived.
			recordTestAttempt(url, currentAmIOnEntry.getUserAgent(), responseData, responseCode, false,
					!autoRedirectEnabled, System.currentTimeMillis(), amIOnTrace);
		}
		
		/*
		 * Handles the HTTP response from am-i-on test. A status code of 200 is checked for the configured
		 * response data, other status codes lead to a retry or to the auth / walled garden handling.
		 */
		private void handleHttpResponse(HttpResponse2 response)
		{			
			// Read before the state check so that even ignored late responses have their code and
			// body logged.
			int responseCode = response.getResponseCode();
			String responseBody = response.getResponseBody();
			
			// Ignore responses that arrive after this state was left
			if (!isCurrentState())
			{
				ConnectionLog.info(ownerName, "ignoring delayed AmIOn test responses");
				ConnectionLog.info(ownerName, "HttpStatusCode: ", responseCode);
				ConnectionLog.info(ownerName, "ResponseData: ", responseBody);
			}
			else
			{
				// Record the result in the am-i-on trace
				ConnectionLog.info(ownerName, String.format("AmIOn test returned Http status code: %d", responseCode));	
				recordResult(responseCode, responseBody, response.getURL());
				
				/*
		         *	- log status code, response data, and test url (build a loggable string and add to accumulator)
		         *  - post an event to cause the next test, or terminal state
		         */
				PortalUrlEvent event = (PortalUrlEvent)getPayload();
		        // The payload is assumed to be a PortalUrlEvent holding a WifiNetwork; both casts
		        // fail if it is not.
		        WifiNetwork wifiNetwork = (WifiNetwork) event.getNetwork();
		        AuthMethod authMethod = wifiNetwork.getAccessType();
		        
		        String responseData = null;
		        if (currentAmIOnEntry != null)
		            responseData = currentAmIOnEntry.getResponse();
		        
		        // Client location feeds the vicinity match against stored login history; it may be
		        // null, which changes the override outcome.
		        Location clientLocn = connectionManager.getLocation();
		        
		        // The login history DAO is fetched on every handled response; computeLoginOverride
		        // also purges expired rows through it.
		        AmIonHistoryDao dao = ConnectionDatabase.getInstance(appContext).getDb().getLoginHistoryDao();
		        // Computed before the status check, but it only yields data for a positive code
		        // with the expected body, so non-200 responses get null.
		        LoginOverrideData overrideData = computeLoginOverride(wifiNetwork, response, dao, responseData, clientLocn, event.getNonPortalVicinity());
		        
		        // Only a 200 can mean connected; handleResponseBody still checks the body for the
		        // configured text.
		        if (responseCode == 200)
		        {
		            // Check for various conditions.
		            handleResponseBody(response, overrideData);
		        }
		        else
		        {
		            // Without a status code the test is retried, except for FLT networks
		            if (responseCode <= 0 && !authMethod.equals(AuthMethod.FLT1) && !authMethod.equals(AuthMethod.FLT3)) // preauth will handle retry for FLT networks
		            {
		                // Reached for a code of zero or less on non-FLT networks; the retry counts
		                // toward maxAttempts and ends in a failure event once exhausted.
		                ConnectionLog.error(ownerName, "amion failed, http status code: " + responseCode);
		                retryAmIOn(false);
		            }
		            else // Check if Auth is available or not
		            {
		                // Covers any positive non-200 code such as a redirect, and FLT1/FLT3
		                // networks whatever their code, which go straight to the walled-garden or
		                // pre-auth decision.
		                checkAuthOrWalledGarden(response);
		            }
		        }
			}
		}

		/*********
		 * Build the HTTP2 request and send
		 ********/
		private void sendRequest(String reqURL, String reqUA, int aTimeout)
		{
			// Each request builds its own client, bound to the transport network's sockets and
			// using the same value for the connect and read timeouts.
			IpassHttpClientBuilder builder = HttpClientFactory.getIpassHttpClientBuilder();
			// A null factory is passed when no transport network is available.
			builder.setSocketFactory(createSocketFactory());
			builder.setConnectionTimeout(aTimeout);
			builder.setReadTimeout(aTimeout);
			// With redirects off, a portal redirect comes back as a non-200 code and leads to
			// checkAuthOrWalledGarden.
			builder.setFollowRedirects(autoRedirectEnabled);
			// Closes the connection pool, so a retry does not reuse a connection from the earlier
			// attempt.
			builder.setCloseConnectionPool(true);

			// Create HTTP client with unsafe SSL configuration to send requests
			builder.createUnsafeIpassHttpClient().getAsync(reqURL, reqUA, this);
		}
	}
	
	/**
	 * The name passed to the superclass is the one isCurrentState-related log messages refer to as
	 * TestAmIOnState.
	 */
	public AmIOnTestState(ConnectionManager aMgr)
	{
		super("TestAmIOnState", aMgr);
	}
	
	/////////////
	// private methods 
	/////////////
	
	private void recordResponse(HttpResponse2 response)
	{
		// Builds a per-response group with URL, status code and CDATA-wrapped body so that markup
		// in the body does not break the trace.
		AccumulatorGroup connTrace = new AccumulatorGroup("amion");
        
        connTrace.addLeafAccumulator(new LeafAccumulator("requestURL", response.getURL()));
        connTrace.addLeafAccumulator(new LeafAccumulator("httpResponseCode", response.getResponseCode()));
        connTrace.addLeafAccumulator(new LeafAccumulator("response", TextUtil.encloseWithinCData(response.getResponseBody())));     	                
        
        // Appended only when the state's accumulator already has a "connectionFlow" group;
        // otherwise the response is not traced here.
        AccumulatorGroup connFlow = getAccumulator().getAccumulator("connectionFlow");
        if (connFlow != null) connFlow.addAccumulator(connTrace);
	}
	
	 /****
     * Delete expired entries from the login history database 
     * @param aDao
     */
    private void purgeExpiredLogins(AmIonHistoryDao aDao)
    {
        // Entries are deleted relative to the current wall-clock time, so history read right after
        // this excludes expired logins.
        long now = System.currentTimeMillis();
        aDao.deleteExpiredEntries(now);
    }

	/*
	 * Records the attempt of the am-i-on test in the given trace and adds the trace
	 * to the accumulator of this state.
	 */
	private void recordTestAttempt(String sentRequestURL, String userAgent,
			                       String responseData, int responseCode, boolean bProxyUsed, boolean bManualRedirect,
			                       long millis, AccumulatorGroup amIOnTrace)
	{		
		// A null trace is skipped silently, so nothing is attached if no request created one.
		if (amIOnTrace != null)
		{
			amIOnTrace.addLeafAccumulator(new LeafAccumulator("URL", sentRequestURL));
			amIOnTrace.addLeafAccumulator(new LeafAccumulator("UserAgent", userAgent));
			amIOnTrace.addLeafAccumulator(new LeafAccumulator("ResponseData", responseData));
			amIOnTrace.addLeafAccumulator(new LeafAccumulator("StatusCode", String.valueOf(responseCode)));	
			amIOnTrace.addLeafAccumulator(new LeafAccumulator("ProxyUsed", String.valueOf(bProxyUsed)));	
			// Holds the negation of autoRedirectEnabled as passed by recordResult.
			amIOnTrace.addLeafAccumulator(new LeafAccumulator("manualRedirect", String.valueOf(bManualRedirect)));
			amIOnTrace.addLeafAccumulator(new LeafAccumulator("traceEndMillis", String.valueOf(millis)));
			// Adds the trace to this state's accumulator, which is handed to every event this
			// state posts.
			super.addAccumulator(amIOnTrace);
		}
	}
    
	/**
	 * Default override code used when login history shows a failure but no location is known;
	 * access types not listed return -1, which handleResponseBody treats as no override.
	 */
	private int getDefaultErrorCode(WifiNetwork wifiNetwork)
    {
    	int errorCode = -1;
    	switch (wifiNetwork.getAccessType())
    	{
    		case GIS:
    		case GC:
    		case CG:
    		case FLT2:
    			errorCode = 17408;
    			break;
			case FLT1:
			case FLT3:
    			errorCode = 26408;
    			break;
    		case DS:
    			errorCode = 18408;
    			break;
    		case FHIS2:
    			errorCode = 27408;
    			break;
    	}
	    	
	    return errorCode;
    }
    
    /**
     * Maps a history record's error code to the override code reported on connection; for example
     * DS with 18100 gives 18052, GIS with 900123 gives 17408, and any unmatched pair gives -1.
     */
    private int resolveErrorCode(WifiNetwork wifiNetwork, int errCode)
    {
		int result = -1;
		
		switch (wifiNetwork.getAccessType())
		{
			// For GIS, GC, CG and FLT2, codes 17050 and 14407 and any code of 900000 or more map
			// to 17408.
			case GIS:
			case GC:
			case CG:
			case FLT2:
				if ((errCode == 17050) || (errCode == 14407) || (errCode >= 900000))
					result = 17408;
				break;
			case FLT1:
			case FLT3:
				if ((errCode == 26050) || (errCode == 26000) || (errCode >= 900000))
					result = 26408;
				break;
			// DS has no 900000-and-above rule, unlike the other groups.
			case DS:
				if (errCode == 18050)
					result = 18408;
				else
					if (errCode == 18100 || errCode == 18052)
						result = 18052;
				break;
			// FHIS2 has two outcomes, 27408 for the listed failure codes or 900000 and above, and
			// 27052 for the second listed set.
			case FHIS2:
				if ((errCode == 27050) || (errCode == 27051) || (errCode == 27056) || (errCode >= 900000))
					result = 27408;
				else
					if (errCode == 27052 || errCode == 27100 || errCode == 27101 || errCode == 27515)
						result = 27052;
				break;
		}
		
		return result;
	}
    
    /**
     * Result of the login-history lookup: the error code to report, where -1 means none, and the
     * demeterFlag passed to QoeInfo as its inherit source.
     */
    static class LoginOverrideData
    {
        /**
         * Stays -1 only if resolveErrorCode or getDefaultErrorCode produced -1;
         * computeLoginOverride otherwise starts from 14407.
         */
        int overrideErrorCode = -1; 
        /**
         * 0 with no usable history, 1 when neither location is known, 2 for a Themis-location
         * match and 3 for a client-location match.
         */
        int demeterFlag = 0;
        
        LoginOverrideData(int errCode, int demFlag)
        {
            overrideErrorCode = errCode;
            demeterFlag = demFlag;
        }
        
        @Override
        public String toString()
        {
            return "LoginOverrideData{" +
                    ", mOverrideErrorCode=" + overrideErrorCode +
                    ", mDemeterFlag=" + demeterFlag +
                    '}';
        }
    }
    
    /**
     * Network.getSocketFactory exists from API 21, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SocketFactory createSocketFactory()
	{
		NetworkTransportHelper helper = NetworkTransportHelper.getInstance(appContext);
		Network transportNetwork = helper.getTransportNetwork();
		return (transportNetwork != null ? transportNetwork.getSocketFactory() : null);
	}
	
	/**
	 * Two retry phases: while the policy iterator has values, each value is the next timeout
	 * whatever maxAttempts is; after that, fixed 20 retries continue until attemptCount passes
	 * maxAttempts. With no policy and maxAttempts 3, failures raise the count to 2 and 3, so both
	 * retry, and the third failure raises it to 4 and posts the failure event.
	 */
	private void retryAmIOn(boolean bTimedOut) 
	{
		// bTimedOut is only forwarded to the failure event; it does not change how many retries
		// happen.
		if (retryIterator != null && retryIterator.hasNext())
		{
			// startRetry raises values below 20 to 20, so a small policy value does not shorten
			// the timeout.
			int timeout = retryIterator.next();
			ConnectionLog.info(ownerName, "Unable to contact sniff server, retrying");
			attemptCount++;
			startRetry(timeout);
		}
		else
		{
			attemptCount++;
			if (attemptCount <= maxAttempts)
			{
				ConnectionLog.info(ownerName, "unable to contact sniff server, retrying");
				startRetry(20);
			}
			else // max attempts reached
			{
				ConnectionLog.info(ownerName, "am-i-on max attempts exceeded, internet test failed");
				// This is the only place that ends the probe after repeated failures, marking the
				// event as timed out when the last failure was a timeout.
				postAmIOnFailure(bTimedOut);
			}
		}
	}
	
	
	/**
	 * True only for a 200 whose body contains the expected text, with both strings non-empty; an
	 * empty expected string never matches.
	 */
	private boolean responseContainsExpected(int responseCode, String responseData, String expectedResponse)
	{
	    boolean bSuccess = false;
	    
	    if (responseCode == 200 && !TextUtil.isNullOrEmpty(responseData) && !TextUtil.isNullOrEmpty(expectedResponse))
	    {
	        bSuccess = responseData.contains(expectedResponse);
	    }
	    
	    return bSuccess;
	}
	
	/**
	 * Identity check against the manager's current state; used to drop callbacks and sends that
	 * happen after a transition.
	 */
	private boolean isCurrentState()
	{
		return (connectionManager.getCurrentState() == this);
	}
		
	/**
	 * Linear scan of the SSIDs saved as EAP networks in app prefs, compared exactly against the
	 * network's ssid field.
	 */
	private boolean isEapNetwork(Context context, WifiNetwork wifiNetwork) 
	{
		boolean isEapNetwork = false;
		for (String ssid : ApplicationPrefs.getInstance(context).getEAPNetworks())
		{
			if (ssid.equals(wifiNetwork.ssid))
			{
				isEapNetwork = true;
				break;
			}
		}
		return isEapNetwork;
	}
	
	/**
	 * True when the Passpoint operator friendly name equals this app's product name; a null
	 * friendly name never matches.
	 */
	private boolean matchesProviderName(Context context, WifiNetwork wifiNetwork) 
	{
		String providerName = CoreUtil.getProductName(context);
		String friendlyName = wifiNetwork.getPasspointOperatorFriendlyName();
		boolean matchesProviderName = false;
		if (friendlyName != null && friendlyName.equals(providerName))
		{
			matchesProviderName = true;
			ConnectionLog.info(ownerName, "provider friendly name match");
		}
		return matchesProviderName;
	}
	
	
	/**
	 * Failure codes that, when found in history with no location match and no known locations,
	 * make computeLoginOverride fall back to getDefaultErrorCode.
	 */
	private boolean isFailureErrorCode(AmIonHistoryRecord record)
	{
		return (record.getErrorCode() == 18050 || 
				record.getErrorCode() == 17050 || 
				record.getErrorCode() == 26050 ||
				record.getErrorCode() == 27050 ||
				record.getErrorCode() == 27051 ||
				record.getErrorCode() == 27056);
	}
	
	/**
	 * Called only from a timeout failure; the attempt number logged is the one that just timed
	 * out.
	 */
	private void onAmIOnTimeout()
	{
		ConnectionLog.info(ownerName, "AmIOn timeout for attempt=", attemptCount);	
		PortalUrlEvent event = (PortalUrlEvent)getPayload();
		WifiNetwork wifiNetwork = (WifiNetwork) event.getNetwork();
		AuthMethod authMethod = wifiNetwork.getAccessType();
		
		// FLT1 does not retry on a timeout and moves straight to the auth decision with a null
		// response, so PreAuthEvent then gets a null HTTP response.
		if(authMethod == AuthMethod.FLT1)
		{
			// Need to call checkAuthOrWalledGarden only when it is FLT1 
			ConnectionLog.info(ownerName, "posting auth for", authMethod);
			checkAuthOrWalledGarden(null);
		}
		else
		{
		    // Retry will handle the failure notification
		    retryAmIOn(true);
		}
	}
	
	/*
	 * If the am-i-on test fails to connect to the sniffer server repeatedly then the connection handler raises
	 * this event. 
	 */
	private void postAmIOnFailure(boolean bTimedOut)
	{
		// Reads the connection mode and network from the payload so the failure event describes
		// the same connection attempt.
		PortalUrlEvent event = (PortalUrlEvent)super.getPayload();
		ConnectTrigger connectionMode = event.getConnectionMode();
		WifiNetwork wifiNetwork = (WifiNetwork) event.getNetwork();
		
		// evaluate is told false before failure, walled-garden and pre-auth events, and true only
		// in the connected path.
		connectionManager.evaluate(false);		
		AmIOnFailureEvent failureEvent = new AmIOnFailureEvent(bTimedOut, connectionMode, wifiNetwork); 
		failureEvent.setAccumulator(accumulator);
		failureEvent.setIsTimedOut(bTimedOut);
		super.postEvent(failureEvent);
	}

	/**
	 * Decides between a walled-garden event and a pre-auth event; response is null when coming
	 * from the FLT1 timeout path.
	 */
	private void checkAuthOrWalledGarden(HttpResponse2 response)
	{
		PortalUrlEvent event = (PortalUrlEvent)super.getPayload();
		ConnectTrigger connectionMode = event.getConnectionMode();
		WifiNetwork wifiNetwork = (WifiNetwork) event.getNetwork();
		
		// check for manual connection
		boolean requiresAuth = wifiNetwork.supportsAuthentication();
		// Auto-connect only matters for OS-triggered connections; other triggers go to pre-auth
		// whenever the network supports authentication.
		boolean autoConnect = connectionManager.isAutoConnecEnabled();
		connectionManager.evaluate(false);
		
		// Walled garden when no auth is supported, or when the OS made the connection and
		// auto-connect is off, so the app does not log in by itself.
		if (!requiresAuth || (connectionMode == ConnectTrigger.OS_CONN && !autoConnect))
		{
			ConnectionLog.info(ownerName, "Posting walled garden, Auth required: ", 
					requiresAuth, " AutoConnect: ", autoConnect, " ConnectionMode : ", connectionMode);
			WalledGardenEvent wgEvent = new WalledGardenEvent(connectionMode, wifiNetwork);	
			wgEvent.setAccumulator(accumulator);
			// Got am-i-on failed behind captive portal event.
			wgEvent.setBehindCaptivePortal(true);	
			// Posted with the state's shared accumulator so the trace travels with the event.
			super.postEvent(wgEvent);
		}
		else
		{
			// All remaining cases reach this, including authenticating networks on non-OS triggers
			// regardless of auto-connect.
			postPreAuthEvent(response);
		}
	}

	/**
	 * Turns a 200 response into either a connected event or the auth decision; overrideData comes
	 * from computeLoginOverride and may be null.
	 */
	private void handleResponseBody(HttpResponse2 response, LoginOverrideData overrideData)
	{
		String responseData = response.getResponseBody();
		// A null body or no current entry cannot be matched, so both go to the auth decision
		// instead of a retry.
		if ((responseData != null) && (currentAmIOnEntry != null))
		{
			// A plain substring test against the entry's expected text, so the body may contain
			// other content around it.
			if (responseData.contains(currentAmIOnEntry.getResponse()))
			{
				ConnectionLog.info(ownerName, "found configured response data, AmIOn is true");
				PortalUrlEvent event = (PortalUrlEvent)super.getPayload();
				ConnectTrigger connectionMode = event.getConnectionMode();
				WifiNetwork wifiNetwork = (WifiNetwork) event.getNetwork(); 
				AuthMethod authMethod = wifiNetwork.getAccessType();
				int overrideErrCode = -1;
				// Without a usable history override, the code is chosen from the network: 21050
				// for EAP-style matches, else 14407 for identified networks or OS/uninitialized
				// triggers, else 23000.
				if ((overrideData == null) || (overrideData.overrideErrorCode == -1))
				{
					// Any one of the three tests (suggested EAP, provider name match, or an
					// EAP-capable network in the saved EAP list) gives 21050.
					boolean isSuggestedEap = connectionManager.isSuggestedEAPNetwork(wifiNetwork);
					if (isSuggestedEap || 
							matchesProviderName(appContext, wifiNetwork) ||
							(wifiNetwork.supportsEap() && isEapNetwork(appContext, wifiNetwork)) )
					{
						// Checked before 14407, so an identified network that is also a suggested
						// EAP network gets 21050.
						overrideErrCode = 21050;
					}
					else if ( wifiNetwork.isIpassIdentifiedNetwork() ||
							connectionMode == ConnectTrigger.OS_CONN || 
							connectionMode == ConnectTrigger.UNINITIALIZED)
					{
						// Also the value computeLoginOverride starts from, so it is reported both
						// with and without history.
						overrideErrCode = 14407;
					}
					else 
					{
						// Reached only for unidentified networks connected through a trigger other
						// than OS_CONN or UNINITIALIZED.
						overrideErrCode = 23000;
					}
				}
				else
					overrideErrCode = overrideData.overrideErrorCode;
				
				// The inherit source is the history demeterFlag when available, else 0.
				QoeInfo qoeInfo = new QoeInfo();
                if (overrideData != null)
                    qoeInfo.setInheritSource(overrideData.demeterFlag);
                else
                    qoeInfo.setInheritSource(0);
                
                // Reported as true before the connected event is posted, the only true evaluation
                // in this state.
                connectionManager.evaluate(true);
				StateMachineEvent wifiConnEvent = new WifiConnectedEvent(overrideErrCode, connectionMode, 
						                              authMethod, wifiNetwork, ConnectivityStage.AM_I_ON,
						                              qoeInfo);
				wifiConnEvent.setAccumulator(accumulator);
				super.postEvent(wifiConnEvent);
			}
			else 
			{
				ConnectionLog.error(ownerName, "response data does not contain configured response data, AmIOn is false"); 
				checkAuthOrWalledGarden(response);
			}
        }
		else
		{
			ConnectionLog.error(ownerName, "failed to determine connectivity as AmIOn config is missing/invalid");
			checkAuthOrWalledGarden(response);
		}
	}
	
	/**
	 * Posts a network access suspended event with the configured am-i-on URLs.
	 */
	private void postNetworkSuspended()
	{
		// Carries the full URL list rather than the current entry, so the event can restart the
		// probe later.
		ConnectionLog.info(ownerName, "posting network suspended event");
		PortalUrlEvent event = (PortalUrlEvent)super.getPayload();
		List<WebProbeInfo> amIOnUrls = event.getAmIOnUrlList();
		ConnectTrigger connectionMode = event.getConnectionMode();
		WifiNetwork wifiNetwork = (WifiNetwork) event.getNetwork();
		StateMachineEvent nsEvent = new NetworkAccessSuspendedEvent( amIOnUrls, connectionMode, wifiNetwork);
		nsEvent.setAccumulator(accumulator);
		super.postEvent(nsEvent); 
	}
	
	/**
	 * Common retry entry: raises the timeout to at least 20, then either sends to a fixed URL for
	 * one SSID or moves on to the next configured URL.
	 */
	private void startRetry(int timeout)
	{
		// A 0 or negative timeout from the policy iterator is raised to 20 as well.
		if (timeout < 20)
			timeout = 20;

		// A null payload or network leaves ssid null, so the normal URL rotation is used.
		String ssid = null;
		PortalUrlEvent event = (PortalUrlEvent)getPayload();
		if (event != null)
		{
			WifiNetwork wifiNetwork = (WifiNetwork) event.getNetwork();
			if (wifiNetwork != null)
			{
				ssid = wifiNetwork.getSSID();
			}
		}
		
		// The "Bezeq Free" network is retried against its own portal URL
		if (!TextUtil.isNullOrEmpty(ssid) && ssid.equals("Bezeq Free"))
		{
			String bezeqUrl = "https://pwcaptive.bezeq.co.il/";
			ConnectionLog.info(ownerName, "retry amion for", ssid, "using", bezeqUrl);
			// This path does not change currentAmIOnEntry, so the result is checked against the
			// expected text of the last configured entry.
			sendTestRequest(bezeqUrl, ConnectConfig.appName, timeout);
		}
		else
		{
			// runAmIOnTest checks for doze first, so a retry during doze posts a suspended event
			// instead of a request.
			runAmIOnTest(timeout);
		}
	}

	/*
	 * Posts a pre-auth event for the current network.
	 */
	private void postPreAuthEvent(HttpResponse2 response)
	{
		// Requires currentAmIOnEntry to be set, which holds once any request has been sent through
		// startNextUrlTest.
		PortalUrlEvent event = (PortalUrlEvent)super.getPayload();
		WifiNetwork wifiNetwork = (WifiNetwork) event.getNetwork(); 
		ConnectTrigger connectionMode = event.getConnectionMode();		
		ConnectionLog.info(ownerName, "Raising PreAuthEvent for Network=", wifiNetwork);
		// The pre-auth event gets the probe URL, the expected text and the raw response, which may
		// be null.
		StateMachineEvent preAuthEvent = new PreAuthEvent(wifiNetwork, 
				connectionMode, 
				new ConfigHttpResponse(currentAmIOnEntry.getUrl(), currentAmIOnEntry.getResponse(), response));
		preAuthEvent.setAccumulator(accumulator);
		super.postEvent(preAuthEvent);
	}		
	
	/*
	 * Stores the network, connection mode and session details of the connection.
	 * This method is invoked only when the payload is a retry.
	 */
	private void saveConnectionInfo(PortalUrlEvent event)
	{
	    // Stores the network, trigger, state accumulator and current session id with the
	    // accumulator helper before a retried probe starts.
	    ConnectionAccumulatorHelper.getInstance(appContext).setConnectionInfo((WifiNetwork)event.getNetwork(), event.getConnectionMode(), appContext, getAccumulator(), connectionManager.getCurrentSessionId());
	}
	
	/******
	 * Starts the next am-i-on test, or posts a network suspended event while the device is dozing.
	 */
	private void runAmIOnTest(int oto)
	{			
		// While the device dozes no request is sent; the suspended event ends this attempt without
		// counting a retry.
		if (super.isDeviceDozing())
		{
			postNetworkSuspended();
		}
		else
		{
			ConnectionLog.info(ownerName, String.format("starting AmIOn test: AmIOn test no:%d, timeout: %d seconds", attemptCount, oto));
			startNextUrlTest(oto);
		}
	}
	
	/**
	 * Records the send time so the trace spans from request to traceEndMillis written with the
	 * result.
	 */
	private void addTraceStartMillis(AccumulatorGroup amIOnTrace, long millis) 
	{	
		amIOnTrace.addLeafAccumulator(new LeafAccumulator("traceStartMillis", String.valueOf(millis)));
	}
	
	/*
	 * Send am-i-on test to the url configured in the "AmIOnTestState" setting
	 * and wait for a response within the configured timeout period. The test
	 * should be resent a configured number of times before giving up.
	 */
	private void startNextUrlTest(int aTimeout)
	{
		// An empty list skips the request and reports failure at once, not as a timeout.
		if (amIOnUrls.size() > 0)
		{
			// Advances before reading, so with urlIndex 0 and three entries the first probe uses
			// index 1, then 2, then 0; a single entry always uses index 0.
			urlIndex = ((urlIndex + 1) % amIOnUrls.size());
			currentAmIOnEntry = amIOnUrls.get(urlIndex);
			ConnectionLog.info(ownerName, String.format("starting connectivity test url: %s", currentAmIOnEntry.getUrl()));
		}
		else {
		    ConnectionLog.error(ownerName, "AmIOn entry configured is empty/null");
		    postAmIOnFailure(false);
		    return;
		}
		
		sendTestRequest(currentAmIOnEntry.getUrl(), currentAmIOnEntry.getUserAgent(), aTimeout);
	}
	
	// Check if current state is TestAmIOnState before sending http requests.
    private void sendTestRequest(String testUrl,String UserAgent,int timeout)
    {  
        if (!isCurrentState())
        {
            ConnectionLog.info(ownerName, "Not doing Am_I_On. As current state is not TestAmIOnState");
            return;
        }
        else
        {
            // The callback is created fresh per request, so results from older requests are only
            // separated by the isCurrentState checks.
            new AmIOnResponseCallback().sendRequest(testUrl, UserAgent, timeout);
            
            // The trace is replaced after the asynchronous send is issued, and any earlier trace
            // is no longer referenced by this state.
            amIOnTrace = new AccumulatorGroup("AmIOnTrace");
		    addTraceStartMillis(amIOnTrace, System.currentTimeMillis());
        }
    }
    
    /**
     * Looks up stored login history for the network and, when the probe succeeded, decides an
     * override error code and a location-match flag; returns null when the code is 0 or less, the
     * access type is not listed, or the body lacks the expected text.
     */
    LoginOverrideData computeLoginOverride(WifiNetwork wifiNetwork, HttpResponse2 response, AmIonHistoryDao dao, 
			String respData, Location clientLocn, double dVic)
    {
        LoginOverrideData overrideData = null;
        // A code of zero or less means no HTTP response was received, so history is not consulted.
        int responseCode = response.getResponseCode();
        
        if (responseCode > 0)
        {
            AmIonHistoryRecord matchRec = null;
            
            AuthMethod authMethod = wifiNetwork.getAccessType();
            boolean bFound = false;
            boolean bFailFound = false;
            // Overrides are only done for these access types, which keep a login history in the database.
            if (authMethod == AuthMethod.DS || 
                    authMethod == AuthMethod.GIS ||
                    authMethod == AuthMethod.GC || 
                    authMethod == AuthMethod.CG ||            
                    authMethod == AuthMethod.FLT2 ||
                    authMethod == AuthMethod.FLT1 ||
                    authMethod == AuthMethod.FHIS2 ||
                    authMethod == AuthMethod.FLT3)
            {
                // Expired rows are purged before reading, so they never influence the override.
                purgeExpiredLogins(dao);
                // History is keyed by SSID and the access procedure derived from the access type.
                List<AmIonHistoryRecord> loginHistory = dao.getLoginHistory(wifiNetwork.getSSID(), NetworkUtil.getAccessProcedure(authMethod));
                // Same success test as handleResponseBody, so an override is only built for
                // responses that will be reported as connected.
                if (responseContainsExpected(response.getResponseCode(), response.getResponseBody(), respData))
                {
                    // Used unchanged when history is empty or no record matches and no fallback
                    // applies.
                    int overrideErrCode = 14407;
                    int demeterFlag;
                    
                    // We must have a "known state" list of records before applying overrides
                    if (loginHistory != null && loginHistory.size() > 0)
                    {
                        ConnectionLog.info(ownerName, "isConnected = true, loginHistory = ", loginHistory);
                        ConnectionLog.info(ownerName, "clientLocation = ", clientLocn, " themisLoc = ", wifiNetwork.getThemisLocation());
                        // 1 when neither the client nor the Themis location is known, else 0
                        demeterFlag = (clientLocn == null && wifiNetwork.getThemisLocation() == null) ? 1 : 0;
                        // Stops at the first record near either location; bFailFound only reflects
                        // records checked up to that point.
                        for (AmIonHistoryRecord rec : loginHistory)
                        {
                            // This check indicates that a failure was recorded for the network.
                            if (!bFailFound)
                            {
                                bFailFound = isFailureErrorCode(rec);
                            }                
                            // The client location is tried before the Themis location for each
                            // record, so a client match on a record wins over a Themis match on
                            // the same record.
                            if (LocationUtil.isWithinVicinity(clientLocn, rec.getClocHash(), dVic, 74000.0))
                            {
                                // Record found near the position of the client device
                                demeterFlag = 3;
                                matchRec = rec;
                                bFound = true;
                                break;
                            }
                            else if (LocationUtil.isWithinVicinity(wifiNetwork.getThemisLocation(), rec.getKlocHash(), dVic, 74000.0))
                            {
                                // Record found near the Themis location
                                demeterFlag = 2;
                                matchRec = rec;
                                bFound = true;
                                break;
                            }
                        }
                        
                        if (bFound)
                        {
                            // The matched record's code is mapped by access type and may come back
                            // -1, in which case handleResponseBody picks its own code.
                            overrideErrCode = resolveErrorCode(wifiNetwork, matchRec.getErrorCode());
                        }
                        else if ((clientLocn == null) && (wifiNetwork.getThemisLocation() == null) && bFailFound)
                        {
                            // No location is known, but the history shows a failure for this network.
                            overrideErrCode = getDefaultErrorCode(wifiNetwork);
                        }
                    }
                    else
                    {
                        // No history means no location comparison, so the flag is 0 whatever
                        // locations are known.
                        demeterFlag = 0;
                    }
                    
                    // Only created inside the success branch, so callers get null in every other
                    // case.
                    overrideData = new LoginOverrideData(overrideErrCode, demeterFlag);
                    ConnectionLog.info(ownerName, "LoginOverride = ", overrideData);
                }
            }
        }
        
        return overrideData;
    }
    
    /*
     * Extract the AmIOn configured test URLs and sends. If the 
     * AmI On test passes then transitions to the WiFi Connected state or the 
     * WiFi captive portal state depending on the AmIOn test response.
     */
    @Override
    public void onEnter()
    {
       // The superclass entry runs first; this state then records timing and starts the probe.
       super.onEnter();
       
       PortalUrlEvent event = (PortalUrlEvent)getPayload();
       
       // With no payload the state stays entered but sends nothing, so only a later event moves it
       // on.
       if (event == null)
       {
           ConnectionLog.error(ownerName, "received null payload in TestAmIOnState");
           return;
       }

       // Only a retried payload saves its connection details again here.
       if (event.isRetry())
       {
           saveConnectionInfo(event);
       }
       
       // Paired with AmIOnEndMillis in onExit to bound the whole probe in the trace.
       super.addLeafAccumulator(new LeafAccumulator("AmIOnStartMillis", Long.toString(System.currentTimeMillis())));
       WifiNetwork wifiNetwork = (WifiNetwork)event.getNetwork();
       // Broadcasts the checking-connectivity status for this network before any request is sent.
       broadcastConnectionEvent(app.connect.model.ConnectionState.CHECKING_CONNECTVITY, wifiNetwork);
       
       // get the details of the am-i-on test
       int timeout = 20; // this needs to be a min of 20 seconds. Default to 20 seconds
       // These fields are reset on every entry so a re-entered state does not carry counts or an
       // iterator from an earlier run.
       maxAttempts = 3;
       // Starting at 0 means the first probe goes to index 1 when there are several entries.
       urlIndex = 0; // incremented before each use
       attemptCount = 1;
       // Cleared so the default path uses maxAttempts alone unless a policy is found below.
       retryIterator = null;
       amIOnUrls = event.getAmIOnUrlList();
       
       long startNano = System.nanoTime(); // nano version
       
       // Looked up per SSID, so each network can have its own timeout and retry plan.
       timeoutConfig = PolicyManager.getInstance().getTimeout(wifiNetwork.ssid, TimeoutType.AM_I_ON);
       if(timeoutConfig != null)
       {
    	   // only use the configured timeout when it is at least 20 seconds
    	   int to = timeoutConfig.getDefaultTimeout();
    	   if(to >= 20)
    	   {
               timeout = to;
    	   }
           // Replaces the default of 3 with the policy value.
           maxAttempts = timeoutConfig.getRetryAttempts();
           // The policy iterator governs early retries before maxAttempts is checked, see
           // retryAmIOn.
           retryIterator = timeoutConfig.getRetryAttemptsIterator();
       }
       
       // Redirect following is also per-SSID policy; it decides whether a portal redirect is seen
       // as a non-200 code.
       autoRedirectEnabled = PolicyManager.getInstance().isAutoRedirectEnabled(wifiNetwork.ssid, GlobalRedirectPolicy.RedirectType.AM_I_ON);
       ConnectionLog.info(ownerName, "AutoRedirectEnabled = ", autoRedirectEnabled);
       // Starts attempt 1, or posts a suspended event if the device is dozing.
       runAmIOnTest(timeout);
   }
    
 /*
  * On exit record the end time of the am-i-on test.
  */
 @Override
 public void onExit()
 {
     // The end time is written after the superclass exit, on every exit whatever the outcome.
     super.onExit();
     super.addLeafAccumulator(new LeafAccumulator("AmIOnEndMillis", Long.toString(System.currentTimeMillis())));
 } 
}
