package com.sollevel.auth.gis.state;

import app.diagnostic.LeafAccumulator;
import app.http.HttpInterface;
import app.http2.AsyncResponseHandler;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.TextUtil;
import app.util.ConnectConfig;
import app.util.CoreUtil;
import app.util.ElapsedTimer;

import com.sollevel.auth.captcha2.payload.GcCaptchaSuccessPayload;
import com.sollevel.auth.flt2.payload.Flt2LoginPayload;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.parser.GISMessage;
import com.sollevel.auth.gis.parser.GisUtil;
import com.sollevel.auth.gis.payload.GisAuthenticatePayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * State to initiate authentication with GIS.
 *
 */
public class AuthenticateState extends GisState
{
	/**
	 * Allows at most one quick retry per authentication: the first credential rejection qualifies
	 * only when it arrives within 3 seconds of the login request being sent.
	 */
	private class AuthRetryLimiter
	{
		ElapsedTimer timer = new ElapsedTimer();
		int attempts;
		private boolean enabled = true;

		/**
		 * Determine whether we should do a quick retry on login errors
		 * @return true if quick retry enabled; false otherwise
		 */
		boolean isQuickRetry() 
		{
			// The first call counts as the single attempt even when too slow, so every later call
			// returns false until reset().
			boolean quickRetry = false; 
			if (enabled && attempts < 1)
			{
				// Stopping here measures from startTimer() to the rejection, e.g. sent at t=0 and
				// rejected at t=2.5s gives a quick retry, at t=3.5s it does not.
				timer.stop();
				attempts++;
				if (attempts == 1 && timer.getElapsedTimeSecs() <= 3) 
				{
					quickRetry = true;
				}
			}
			return quickRetry;
		}


		void startTimer() 
		{ 
			// After the one retry the timer is not restarted, which keeps the measurement tied to
			// the first attempt.
			if (attempts >= 1)
				return;
			timer.start(); 
		}

		void setEnabled(boolean en) 
		{ 
			enabled = en; 
		}

		/**
		 * Called from reset() on every entry to the state, so each new authentication gets a fresh
		 * retry allowance and timer.
		 */
		public void reset()
		{
			attempts = 0;
			timer = null;
			timer = new ElapsedTimer();
		}
	}

	public AuthenticateState(StateMachine parent)
	{
		this("AuthenticateState: ", parent);
	}

	/**
	 * The constructor
	 */
	public AuthenticateState(String name, StateMachine parent)
	{
		super(name, parent);
	}

	/**
	 * Constructs POST data needed for the GIS login
	 *
	 * @return postData
	 */
	private String buildPostData(String originatingServer, String username, String password)
	{
		StringBuilder postData = new StringBuilder();

		// An empty or null password or username yields an empty post body; the request is still
		// sent with it.
		if(password == null || password.length() == 0)
		{
			ConnectionLog.error(ownerName, stateName, "Password is empty!!");
		}
		else if (username == null || username.length() == 0)
		{
			ConnectionLog.error(ownerName, stateName, "Username is empty!!");
		}
		else
		{
			// The username is trimmed before encoding but the password is not, so spaces in the
			// password are kept.
			String encodedName = URLEncoder.encode(username.trim());
			String encodedPwd = URLEncoder.encode(password);

			postData.append("Password=");
			postData.append(encodedPwd);
			postData.append("&FNAME=0");
			postData.append("&button=Login");

			postData.append("&OriginatingServer=");
			postData.append(URLEncoder.encode(originatingServer));

			postData.append("&UserName=");
			postData.append(encodedName);

			String data = postData.toString();
			//mask out the password from postdata and log
			data = data.replace(encodedPwd, password.length() > 10 ? "****":"***");

			logPostData(username, encodedName, data);
		}

		return postData.toString();
	}

	/**
	 * Sends a POST request to GIS using Apache with the user's credentials.
	 */
	private void sendLoginRequest(String originatingServer, String loginURL, String username, String password, boolean dynLogin)
	{
		addLeafAccumulator(new LeafAccumulator("LoginURL", loginURL));

		String postData = buildPostData(originatingServer, username, password);
		// Post data is logged only for dynamic-password logins by beta customers; the password is
		// masked first.
		if (dynLogin && ConfigManager.getInstance(appContext).isBetaCustomer()) //log the postdata only for dynamic password logins (and customer is beta)
		{
			// the password is masked before logging
			String loggedPostData = postData.isEmpty() ? postData : postData.replace(URLEncoder.encode(password), "***");
			ConnectionLog.info(ownerName, stateName, "Login PostData: ", loggedPostData);
		}

		HttpClientFactory factory = new HttpClientFactory();
		HttpInterface apacheInstance = factory.getApacheInstance(ConnectConfig.appName, tlsProtocols);
		// Zero timeouts leave the request unbounded, so the state timer is what ends a stuck
		// login.
		apacheInstance.setConnectTimeout(0);
		apacheInstance.setReadTimeout(0);
		// 1 = POST
		apacheInstance.sendHttpRequest(loginURL, 1, postData, new AsyncResponseHandler()
		{

			@Override
			public void onSuccess(HttpResponse2 response)
			{
				int rc = response.getResponseCode();
				ConnectionLog.info(ownerName, stateName, "HTTP code returned(post user data): ", rc);
				addGisResponseDataToLoginInfoAccumulator("auth", response);
				// Only 200 and 302 bodies are parsed; every other status counts as a gateway
				// failure.
				if (rc == HttpURLConnection.HTTP_OK || rc == HttpURLConnection.HTTP_MOVED_TEMP)
				{
					processHttpResponse(response);
				}
				else //unknown HTTP code
				{
					ConnectionLog.error(ownerName, stateName, String.format("GIS failure: HTTP code = %d", rc));
					addErrorTrace(String.valueOf(response.getResponseCode()),response.getResponseBody());
					handleAuthFailure(17507);
				}
			}

			@Override
			public void onError(HttpResponse2 response)
			{
				int rc = response.getResponseCode();
				ConnectionLog.error(ownerName, stateName, String.format("Http error. Code = %d", rc));
				addGisResponseDataToLoginInfoAccumulator("auth", response);
				addErrorTrace(String.valueOf(rc),response.getThrowable().getMessage());
				switch (rc)
				{
				case -4:
					// Code -4 reports immediately and bypasses any deferral to the state timeout.
					notifyAuthFailure(23420, false);
					break;
				case -3:
					handleAuthFailure(17506);
					break;
				default:
					handleAuthFailure(17507);
				}
			}

		});
	}


	/**
	 * Logs a message to define the end of this auth attempt, in the diags log
	 * @param message the description of this event
	 */
	private void logLoginEnd(String message)
	{
		ConnectionLog.logDiagInfoEx(ownerName, stateName, message);
		ConnectionLog.logDiagInfoEx(ownerName, stateName, "***************************** LOGIN END *****************************\n");
	}

	private void handleAuthNotification(GISMessage gisMessage)
	{
		String msg = "processing auth notification";
		ConnectionLog.info(ownerName, stateName, msg);
		dispatchResponseCode(gisMessage);
	}


	private void handleAuthPending(GISMessage gisMessage)
	{
		int sleepVal = gisMessage.getDelay();

		//Check if delay>0.If so perform thread sleep.
		if(sleepVal > 0)
		{
			ConnectionLog.info(ownerName, stateName, "auth pending sleep value:", sleepVal);
			// Delay from the gateway is in seconds, e.g. 5 becomes 5000 ms. This blocks the
			// calling thread.
			long sleepMilliseconds = sleepVal * 1000;
			try
			{
				Thread.sleep(sleepMilliseconds);
			}
			catch(InterruptedException ie)
			{
				ConnectionLog.logDiagInfoEx(ownerName, stateName, "processAuthResponse Auth pending sleep interrupted");
			}
		}

		String msg;
		// Auth is pending.
		//If LoginResultsURL present in response use that to continue polling else use loginResultsUrl
		// from Captcha poll
		if(gisMessage.getLoginResultsURL() != null)
		{
			msg = "processAuthResponse: Auth poll reply";
			ConnectionLog.logDiagInfoEx(ownerName, stateName, msg);
			loginResultsUrl = gisMessage.getLoginResultsURL();
		}
		else if(loginResultsUrl != null)
		{
			msg = "processAuthResponse: LoginResultsURL is null using URL from first Captcha poll for GIS Authentication result.";
			ConnectionLog.logDiagInfoEx(ownerName, stateName, msg);
			//use the url received when captcha suceeded
		}
		else
		{
			msg = "processAuthResponse: LoginResultsURL not found";				
			ConnectionLog.logDiagInfoEx(ownerName, stateName, msg);
			ConnectionLog.info(ownerName, stateName, "Waiting for state timeout");
			// With no URL to poll, the failure code is held until onTimeout reports it.
			waitingForStateTimeout = true;
			savedErrorCode = 17301;
			return;
		}

		continuePolling(loginResultsUrl);

	}

	private void handlePollingResponse(GISMessage gisMessage)
	{
		String msg = "processing auth polling";
		ConnectionLog.info(ownerName, stateName, msg);
		dispatchResponseCode(gisMessage);
	}

	private void dispatchResponseCode(GISMessage gisMessage)
	{
		int responseCode = gisMessage.getResponseCode();

		switch (responseCode)
		{
		case 0:	
			// This is an unexpected response code
			logLoginEnd("GIS login failed. Unexpected responseCode:0");
			handleAuthFailure(17304);
			break;

		case 50:
			logLoginEnd("Login Success");
			notifyAuthSuccess(gisMessage);
			break;

		case 100:	//Login failed.wrong username or password
			logLoginEnd("GIS Login Failed. Error Desc: Invalid credentials.");
			
			//retry once if the credentials were rejected within 3 seconds
			if (retryLimiter.isQuickRetry())
			{
				String quickRetryMsg = "authentication failed within 3 seconds, retrying..";
				ConnectionLog.info(ownerName, stateName, quickRetryMsg);
				addLeafAccumulator(new LeafAccumulator("DiagMessage",
						"authentication failed within 3 seconds, retrying authentication"));
				startAuthentication();
			}
			else
			{
				boolean dynlogin = false;
				
				// Whether the password was dynamic decides which failure code is reported, and it
				// depends on which payload type started the login.
				if (getPayload() instanceof GisAuthenticatePayload)
					dynlogin = ((GisAuthenticatePayload) getPayload()).hasDynPassword();
				else if (getPayload() instanceof GcCaptchaSuccessPayload)
					dynlogin = ((GcCaptchaSuccessPayload) getPayload()).hasDynPassword();
				else if (getPayload() instanceof Flt2LoginPayload)
				    dynlogin = ((Flt2LoginPayload) getPayload()).hasDynPassword();
				notifyAuthFailure(dynlogin ? 17505 : 17100, true);
			}

			break;

		case 102: //login failed.Dialer authentication server error
			logLoginEnd("GIS login failed. Error Code: 102. Error Desc: Authentication server error/timeout.");
			handleAuthFailure(17102);
			break;

		case 105: //login failed.Dialer authentication server disabled
			logLoginEnd("GIS login failed. Error Code: 105. Error Desc: Network Administrator Error: No authentication server enabled.");
			handleAuthFailure(17105);
			break;

		case 255: //gis gateway error
			logLoginEnd("gis gateway error");
			handleAuthFailure(17255);
			break;

		case 201: //authentication needs more information or auth pending.
			handleAuthPending(gisMessage);
			break;

		default:
			ConnectionLog.logDiagInfoEx(ownerName, stateName, "unknown response code", responseCode);
			handleAuthFailure(17001);
			break;
		}
	}

	private void handleUnexpectedMessage(GISMessage gisMessage)
	{
		String msg = String.format("Unexpected GIS messageType:%d responseCode:%d after posting credentials", gisMessage.getMessageType(), gisMessage.getResponseCode());
		ConnectionLog.info(ownerName, stateName, msg);

		//added diag message so that we can tell what happened
		addLeafAccumulator(new LeafAccumulator("DiagMessage", msg));

		//treat it as if messageType was 140
		dispatchResponseCode(gisMessage);
	}

	/**
	 * Adds post data to the accumulator, with the encoded username replaced by the plain one.
	 * @param username the plain text username
	 * @param encodedUsername the encoded username
	 * @param unEncodedPostData the postdata with the password masked
	 */
	private void logPostData(String username, String encodedUsername, String unEncodedPostData)
	{
		try
		{
			// Both strings are quoted so that regex characters in the username are matched and
			// inserted literally.
			String filteredPostData = unEncodedPostData.replaceAll(java.util.regex.Pattern.quote(encodedUsername), java.util.regex.Matcher.quoteReplacement(username));
			addLeafAccumulator(new LeafAccumulator("PostData", filteredPostData));
		}
		catch (Exception e)
		{
			ConnectionLog.error(ownerName, stateName, e.getMessage());
		}
	}

	private void startAuthentication()
	{
		int errcode = -1;
		String loginUrl;
		// Only a GisAuthenticatePayload can start a login; any other payload fails with 17001.
		if (getPayload() != null && getPayload() instanceof GisAuthenticatePayload) 
		{
			GisAuthenticatePayload authPayload = (GisAuthenticatePayload)getPayload();
			// A dynamic password needs a valid client id.
			if (!authPayload.hasDynPassword() || ApplicationPrefs.getInstance(appContext).getValidClientId() != null)
			{
				if (TextUtil.isNullOrEmpty(authPayload.getLoginURL()))
				{
					ConnectionLog.logDiagInfoEx(ownerName, stateName, "LoginUrl is null/empty, so aborting login attempt");
					addLeafAccumulator(new LeafAccumulator("LoginURL", "empty"));
					errcode = 17300;
				}
				else
				{
					loginUrl = authPayload.getLoginURL().trim();
					tlsProtocols = authPayload.getTLSProtocols();
					//ensure protocol is https, unless http is allowed for this login
					boolean hasHTTPS = loginUrl.toLowerCase(Locale.US).startsWith("https://");
					boolean allowedHttp = authPayload.getAllowedInSecureLogin();
					// Credentials go only over https unless the payload explicitly allows http.
					if (hasHTTPS || allowedHttp) 
					{
						String username = authPayload.getUsername();
						String password = authPayload.getPassword();
						String origSrvr = authPayload.getOriginatingServer();

						retryLimiter.setEnabled(authPayload.getAuthRetry());
						ConnectionLog.info(ownerName, stateName, "Logging in with NAI = ", CoreUtil.obfuscateUsername(username, 2, true, appContext));
						// Set before the request so that any failure during this attempt is
						// deferred until the state timer fires.
						waitingForStateTimeout = true;
						sendLoginRequest(origSrvr, loginUrl, username, password, authPayload.hasDynPassword());
						// The timer starts after the asynchronous send returns; this is the start
						// point for the 3-second quick-retry window.
						retryLimiter.startTimer();
						return;
					}
					ConnectionLog.logDiagInfoEx(ownerName, stateName, "Non-https protocol being used, aborting login attempt");
					errcode = 17503;
				}
			} 
			else
			{
				ConnectionLog.error(ownerName, stateName, "Network can do dynamic password, but client has invalid dialer id");
				errcode = 23011;
			}
		}
		else
		{	 		
			ConnectionLog.error(ownerName, stateName, "GIS failure, unexpected information during authentication.");
			errcode = 17001;
		}
		
		handleAuthFailure(errcode);
	}

	private AuthRetryLimiter retryLimiter = new AuthRetryLimiter();
	private int redirectCount;
	
	private boolean exited;

	/**
	 * login results url from a previous auth poll; used when the latest poll results do not have a results URL
	 */
	protected String loginResultsUrl;

	/** The TLS protocols that can be used for HTTP/S connections */
	private String [] tlsProtocols;
	
	/** Wait for state timer to expire to return the errorcode */
	private boolean waitingForStateTimeout = false;

	/** Saved error code  */
	private int savedErrorCode = -1;

	/**
	 * Performs polling for continued authentication.
	 */
	protected void continuePolling(String loginResultsURL)
	{
		if (TextUtil.isNullOrEmpty(loginResultsURL))
		{
			ConnectionLog.error(ownerName, stateName, "Error!!! No polling url.");
			handleAuthFailure(17301);
			return;
		}
		ConnectionLog.info(ownerName, stateName, "Polling url: ", loginResultsURL);
		postHttpRequest(loginResultsURL, ConnectConfig.appName);
	}

	/**
	 * Called when authentication fails. Delay events until the state timer can notify us
	 * @param errCode
	 */
	protected void handleAuthFailure(int errCode)
	{
		if (waitingForStateTimeout)
		{
			ConnectionLog.info(ownerName, stateName, "Will wait for state timeout. Saving ", errCode, " and waiting for timeout");
			// A later failure overwrites an earlier saved code, so onTimeout reports the most
			// recent one.
			savedErrorCode = errCode;
		}
		else
		{
			notifyAuthFailure(errCode, false);
		}
	}

	/**
	 * Authentication failure. 
	 * @param errCode the reason for the failure
	 */
	protected void notifyAuthFailure(int errCode, boolean postAmIOn)
	{
		ConnectionLog.info(ownerName, stateName, "Notifying authFailure with ", errCode);
		// "0" records a failure here and "1" a success in notifyAuthSuccess.
		addAuthenticationResult(errCode, "0");
		AuthFailureEvt evt = new AuthFailureEvt(errCode);
		evt.setPerformPostAuthAmIOn(postAmIOn);
		evt.setAccumulator(accumulator);
		postEvent(evt);
	}

	/**
	 * Authentication succeeded. Send application the logoff url.
	 * @param gisMessage
	 */
	protected void notifyAuthSuccess(GISMessage gisMessage)
	{
		String logoffURL = gisMessage.getLogoffURL();
		String accessURL = gisMessage.getRedirectionURL();
		addAuthenticationResult(17050, "1");
		StateMachineEvent evt = new AuthSuccessEvt(logoffURL, 17050, accessURL);
		evt.setAccumulator(accumulator);
		postEvent(evt);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		// State must be cleared before the new attempt, because a retry or re-entry reuses this
		// object.
		reset();
		startAuthentication();
	}

	@Override
    public void onExit()
	{
		super.onExit();
		exited = true;
	}

	/* if error was stored earlier, notify that, else use a timeout errcode
	 */
	@Override
    public void onTimeout()
	{
		super.onTimeout();

		ConnectionLog.error(ownerName, stateName, "GIS authentication timeout occurred!");

		ConnectionLog.info(ownerName, stateName, "Waiting for timeout after Auth error = ", waitingForStateTimeout, ", ErrorCode = ", savedErrorCode);
		int errCode = 17504;
		// Falls back to the timeout code 17504 unless a failure was saved while waiting.
		if (waitingForStateTimeout && savedErrorCode != -1)
			errCode = savedErrorCode;
		notifyAuthFailure(errCode, waitingForStateTimeout);
		// Marks the state finished so that pending poll handlers stop scheduling further polls.
		exited = true;
	}

	
	/**
	 * Sends a GET request to GIS using Apache.
	 * Note: Depending on the type of processing, it can be invoked from
	 * Authentication or Authentication polling.
	 *
	 * @param urlString
	 * @param appName
	 */
	protected void postHttpRequest(String urlString, String appName)
	{
		ConnectionLog.info(ownerName, stateName, String.format("Performing HTTP request to %s", urlString));
		HttpClientFactory factory = new HttpClientFactory();
		HttpInterface apacheInstance = factory.getApacheInstance(appName, tlsProtocols);
		// 0 = GET
		apacheInstance.sendHttpRequest(urlString, 0, null,
				new AsyncResponseHandler()
				{

					@Override
					public void onSuccess(HttpResponse2 response)
					{
						int responseCode = response.getResponseCode();
						ConnectionLog.info(ownerName, stateName, "HTTP code returned(continue auth polling): ", responseCode);
						addGisResponseDataToLoginInfoAccumulator("authpoll", response);
						if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
						{
							processHttpResponse(response);
						}
						else
						{
							ConnectionLog.error(ownerName, stateName, String.format("GIS failure: HTTP code = %d", responseCode));
							addErrorTrace(String.valueOf(response.getResponseCode()),response.getResponseBody());		
							// Negative codes from onSuccess are treated as fatal, while positive
							// non-200/302 codes poll again after a delay.
							if (responseCode < 0)
							{
								handleAuthFailure(17001);
							}
							else if (!exited)
							{
								// The wait comes before the next poll, so one non-success status
								// cannot cause rapid back-to-back requests.
								handleDelay(4,4);
								// when delay is done, continuepolling happens
								ConnectionLog.info(ownerName, stateName, "continuing polling");
								// Polls the same URL again, not loginResultsUrl, unlike the error
								// path below.
								continuePolling(urlString);
							}
						}
					}

					@Override
					public void onError(HttpResponse2 response)
					{
						int rc = response.getResponseCode();

						ConnectionLog.error(ownerName, stateName, String.format("Http error. Code = %d", rc));
						addGisResponseDataToLoginInfoAccumulator("authpoll", response);
						addErrorTrace(String.valueOf(rc),response.getThrowable().getMessage());		
						switch (rc)
						{
						case -4:
							handleAuthFailure(23420);
							break;

						case -3:
						case -2:
						case -1:
							// we continue polling with the login results url
							if (!exited)
							{
								handleDelay(4,4);
								ConnectionLog.info(ownerName, stateName, "Continuing polling");
								// Transport errors -1 to -3 go back to the saved results URL
								// instead of the URL that failed.
								continuePolling(loginResultsUrl);
							}
							break;

						default:
								handleAuthFailure(17001);
								break;
						}
					}

				});
	}

	/**
	 * Process GIS data present in the GIS payload
	 * @param gisInfo
	 */
	protected void processGISInfo(GISMessage gisInfo)
	{
		addLeafAccumulator(new LeafAccumulator("GISMessage", gisInfo.toString()));
		ConnectionLog.info(ownerName, stateName, "received: ", gisInfo.toString());
		int messageType = gisInfo.getMessageType();
		int responseCode = gisInfo.getResponseCode();
		ConnectionLog.info(ownerName, stateName, String.format("got GIS response code: %d", responseCode));
		boolean handled = false;
		switch (messageType)	
		{
		case 100:
			//unexpected message type after posting credentials
			handleUnexpectedMessage(gisInfo);
			handled = true;
			break;

		case 120:
			//notification message
			handleAuthNotification(gisInfo);
			handled = true;
			break;

		case 140:
			//polling message
			handlePollingResponse(gisInfo);
			handled = true;
			break;

		default:
			break;
		}

		if (!handled) {
			String msg = String.format("Unknown GIS messageType:%d responseCode:%d", messageType, responseCode);
			addErrorTrace("GIS Error",msg);		
			logLoginEnd(String.format("GIS login failed, unhandled messageType:%d responseCode:%d", messageType, responseCode));
			handleAuthFailure(17001);
		}
	}

	/**
	 * Process HTTP response. If GIS data is contained in the response process it. Otherwise process
	 * redirect
	 * @param response
	 */
	protected void processHttpResponse(HttpResponse2 response)
	{
		String body = response.getResponseBody();
		ConnectionLog.info(ownerName, stateName, "AP/Gateway response: ", CoreUtil.getLogFilteredString(body, 1));
		GisUtil gisUtil = new GisUtil(ownerName);
		//parse for GIS data
		GISMessage gisInfo = gisUtil.getGISInfo(body);

		if (gisInfo != null)
			processGISInfo(gisInfo);
		else
		{
			// no GIS data.
			//check for redirection/metarefresh
			addLoginPollTrace(response, body, redirectCount);
			// The count is never cleared between polls, so a 7th response without GIS data fails
			// the whole attempt.
			if (++redirectCount > 6)
			{
				// no use continuing
				ConnectionLog.logDiagInfo(ownerName, stateName, "GIS failure, redirect count exceeded after posting user data!!!");
				handleAuthFailure(17502);
			}
			else
			{
				//GIS protocol error
				ConnectionLog.error(ownerName, "GIS protocol error. GIS tags not found after posting credentials, will look for redirect/metarefresh");
				String url = gisUtil.getRedirectURL(response);
				if (!TextUtil.isNullOrEmpty(url))
				{
					ConnectionLog.info(ownerName, stateName, "got redirect URL: " + url);
					// url to be hit again
					continuePolling(url);
				}
				else
				{
					ConnectionLog.info(ownerName, stateName, "Protocol error, no redirect/metarefresh URL found after posting user data");
					handleAuthFailure(17001);
				}
			}
		}
	}


	/**
	 * Reset state variables before authenticating. 
	 *
	 */
	protected void reset()
	{
		retryLimiter.reset();
		redirectCount = 0;
		// Cleared to "" rather than null; handleAuthPending treats it as present, and
		// continuePolling then fails with 17301.
		loginResultsUrl = "";
		waitingForStateTimeout = false;
		savedErrorCode = -1;
		exited = false;
	}
}
