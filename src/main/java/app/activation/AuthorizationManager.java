/*
 * Checks whether the user is authorized each time the client itself brings up a Wi-Fi connection,
 * by sending an HTTP request built from the profile ID and formatted NAI, then acts on the XML
 * reply. A connectivity subscriber created in the constructor feeds onConnectionEvent, which calls
 * doAuthorization on Wi-Fi ONLINE and resetAuthorization on Wi-Fi DISCONNECTED. A 200 reply is
 * parsed: a rejection may disconnect from an iPass network, while an authorization with action
 * switch registers for provision events and starts a profile switch through ProvisionManager. The
 * singleton keeps the last authorization state plus the provision state and result of a running
 * switch.
 */
package app.activation;

import android.content.Context;

import app.core.ResourceIds;
import app.activation.ProvisionManager.ProvisionResult;
import app.activation.ProvisionManager.ProvisionState;
import app.activation.ProvisionManager.ProvisionStatus;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.events3.AppEventHandler;
import app.connect.model.ActivationMethod;
import app.network.ConnectionManager;
import app.wifi.WifiNetwork;
import app.network2.NetworkService;
import app.profile.ApplicationPrefs;
import app.profile.AuthorizationResponseParser;
import app.profile.ConfigManager;
import app.util.ConnectConfig;
import app.util.CredentialUtil;
import app.util.Logger;
import app.util.TextUtil;

import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AuthorizationManager extends ProvisionCallbackBase {
	/**
	 * Pending from construction, then Rejected or Authorized once a reply parses, and
	 * AuthorizedSwitchProfile when the reply asks for a switch. resetAuthorization never changes
	 * it, so the last outcome stays readable through getAuthorizationResult.
	 */
	public enum AuthorizationState {
		Pending, Rejected, Authorized, AuthorizedSwitchProfile
	}

	private Context context;
	private AuthorizationState authorizationState;
	private ProvisionResult provisionResult;
	private ProvisionState provisionState;
	private static AuthorizationManager instance;

	/**
	 * Static, and overwritten by every call to the two-argument getInstance, even when that call
	 * passes null. Only handleRejection reads it.
	 */
	private static AppEventHandler listener;

	private AuthorizationManager(Context context)
	{
		provisionResult = ProvisionResult.NONE;
		provisionState = ProvisionState.NONE;
		authorizationState = AuthorizationState.Pending;
		Logger.info("OM.AuthorizationManager", String.format("Authorizationmanager instance %d", hashCode()));
		this.context = context;

		EventCenter.getInstance().subscribe(OMConnectivityEvent.class, new ConnectionEventSubscriber());
	}

	/**
	 * Returns false when the activated state is 0 or no credentials are set, and doAuthorization
	 * then waits for the next connection event.
	 */
	private boolean checkPrerequisites()
	{
		if (ApplicationPrefs.getInstance(context).getAppActivatedState() == 0)
		{
			Logger.error("OM.AuthorizationManager", "application not activated");
			return false;
		}

		if (!CredentialUtil.areCredentialsSet(context))
		{
			Logger.error("OM.AuthorizationManager", "account information missing");
			return false;
		}

		return true;
	}

	private class AuthorizationHttpListener implements HttpCallback {
		/**
		 * Each request gets a new listener and with it its own HttpInterface, which calls back
		 * into that listener when the reply arrives.
		 */
		HttpInterface httpClient = null;

		public AuthorizationHttpListener(String userAgent)
		{
			httpClient = new HttpInterface(this, userAgent);
		}

		public HttpInterface getHttpClient()
		{
			return httpClient;
		}

		@Override
		public void httpInterfaceCallback(HttpRequest response)
		{
			synchronized (this)
			{
				// Status and body come from httpClient. A 200 reply is parsed, a 403 returns with
				// no change, and 401, 404 and any other code clear the provision state and
				// registration.
				int code = httpClient.getStatusCode();

				switch (code)
				{
				case 200:
					{
						Logger.info("OM.AuthorizationManager", "processing authorization resposne stream");
						parseResponse(httpClient.getResponseData());
					}
					break;
				// not authorized
				case 401:
					{
						Logger.info("OM.AuthorizationManager", "not authorized");
						resetAuthorization();
					}
					break;
				// forbidden is left unhandled
				case 403:
					break;
				case 404:
					{
						Logger.info("OM.AuthorizationManager", "not found");
						resetAuthorization();
					}
					break;
				default:
					Logger.error("OM.AuthorizationManager", "http error code " + code);
					resetAuthorization();
					break;
				}
			}
		}

		public void sendHttpRequest(String url, int authFlags, String data)
		{
			httpClient.sendHttpRequest(url, authFlags, data);
		}
	}

	/**
	 * Ignores null and only logs an IOException, so it can run in a finally block without hiding
	 * the parse outcome.
	 */
	private void closeQuietly(InputStream stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				Logger.error("OM.AuthorizationManager", "IOException: ", e.getMessage());
			}
		}
	}

	/**
	 * Disconnects only when NetworkService reports an active network, passing the Rejected state
	 * along. Without an active network it only logs.
	 */
	private void disconnectNetwork()
	{
		ConnectionManager manager = ConnectionManager.getInstance(context);
		NetworkService service = NetworkService.getInstance(context);
		WifiNetwork network = service.getActiveNetwork();
		if (network != null)
		{
			Logger.info("OM.AuthorizationManager", "disconnecting from network " + network.ssid);
			manager.disconnect(ConnectionManager.SwitchAction.NONE, true, AuthorizationState.Rejected);
		}
		else
		{
			Logger.error("OM.AuthorizationManager", "network is null, will not call disconnect");
		}
	}

	private String getFormattedNai()
	{
		return CredentialUtil.getFormattedNai(context);
	}

	/**
	 * The state becomes Rejected on any network. Only on an iPass network is the listener told of
	 * deactivation and the network dropped. No reset happens here.
	 */
	private void handleRejection(AuthorizationResponseParser authorizationResponse)
	{
		String action = authorizationResponse.getAction();
		Logger.info("OM.AuthorizationManager", "authorization rejected with action ", action);

		setAuthorizationState(AuthorizationState.Rejected);

		ConnectionManager connMgr = ConnectionManager.getInstance(context);
		if (connMgr.isConnectedToiPassNetwork())
		{
			if (listener != null)
			{
				listener.handleDeactivated();
			}
			disconnectNetwork();
		}
	}

	/**
	 * The context from the first call is kept for the singleton's lifetime, and contexts from
	 * later calls are ignored.
	 */
	public static AuthorizationManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new AuthorizationManager(context);
		}
		return instance;
	}

	public static AuthorizationManager getInstance(Context context, AppEventHandler omListener)
	{
		if (instance == null)
		{
			instance = new AuthorizationManager(context);
		}
		listener = omListener;
		return instance;
	}

	/**
	 * Example: an empty action leaves Authorized. SWITCH in any case moves to
	 * AuthorizedSwitchProfile and starts the switch. Any other action, say keep, stays Authorized
	 * and clears the provision state.
	 */
	private void handleSuccess(AuthorizationResponseParser response)
	{
		Logger.info("OM.AuthorizationManager", "authorization success, checking for profile switch");

		setAuthorizationState(AuthorizationState.Authorized);

		String profileAction = response.getAction();

		if (TextUtil.isNullOrEmpty(profileAction))
		{
			Logger.info("OM.AuthorizationManager", "profile switch not required");
		}
		// check if profile id needs to be changed
		else if (profileAction.equalsIgnoreCase("switch"))
		{
			setAuthorizationState(AuthorizationState.AuthorizedSwitchProfile);
			startProfileSwitch(response.getProfileId(), response.getPin());
		}
		else
		{
			Logger.info("OM.AuthorizationManager", "profile switch not required - authorization complete");
			resetAuthorization();
		}
	}

	/**
	 * Only whether the PIN is empty is logged. Registering before switchProfile lets
	 * onProvisionCallback receive events the switch produces.
	 */
	private void startProfileSwitch(String profileId, String pin)
	{
		Logger.info("OM.AuthorizationManager", String.format("profile switch: new ProfileId=%s, Pin=%s", profileId,
				TextUtil.isNullOrEmpty(pin) ? "empty" : "not empty"));
		registerListener();
		switchProfile(profileId, pin);
	}

	/**
	 * Bytes use the platform default charset. A parse exception is logged and ends processing,
	 * leaving the authorization state unchanged.
	 */
	private void parseResponse(String s)
	{
		AuthorizationResponseParser authorizationResponse = new AuthorizationResponseParser();
		InputStream is = null;

		try
		{

			is = new ByteArrayInputStream(s.getBytes());
			authorizationResponse.readXML(is);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.error("OM.AuthorizationManager", "Error parsing authorizationResponse");
			return;
		}
		finally
		{
			closeQuietly(is);
		}
		Logger.info("OM.AuthorizationManager", authorizationResponse.toString());
		handleResponse(authorizationResponse);
	}

	private void handleResponse(AuthorizationResponseParser authorizationResponse)
	{
		if (authorizationResponse.isAuthorized())
		{
			handleSuccess(authorizationResponse);
		}
		else
		{
			handleRejection(authorizationResponse);
		}
	}

	private void registerListener()
	{
		eventBus.register(this);
		Logger.info("OM.AuthorizationManager", "registered ProvisionManager notifications");
	}

	/**
	 * Unregisters from provision events and returns the provision state and result to NONE.
	 * authorizationState keeps its value.
	 */
	private void resetAuthorization()
	{
		unregisterListener();
		provisionResult = ProvisionResult.NONE;
		provisionState = ProvisionState.NONE;
	}

	private void setAuthorizationState(AuthorizationState state)
	{

		authorizationState = state;

	}

	private void unregisterListener()
	{
		eventBus.unregister();
		Logger.info("OM.AuthorizationManager", "unregistered ProvisionManager notifications");
	}

	/**
	 * Returns without sending when prerequisites fail, the profile ID is null or URL encoding
	 * fails. URL and response logging are turned off for this request.
	 */
	protected void doAuthorization()
	{

		if (!checkPrerequisites())
		{
			Logger.error("OM.AuthorizationManager", "prerequisites not met. Will check user authorization on next connection.");
			return;
		}

		String formattedNAI = getFormattedNai();
		String profileId = ConfigManager.getInstance(context).getProfileID();

		if (profileId == null)
		{
			Logger.error("OM.AuthorizationManager", "profile id is null");
			return;
		}

		String authorizationUrl;

		try
		{
			authorizationUrl = getAuthorizationUrl(profileId, formattedNAI);
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error("OM.AuthorizationManager", "error formatting URL parameters");
			e.printStackTrace();
			return;
		}

		AuthorizationHttpListener httpListener = new AuthorizationHttpListener(ConnectConfig.appName);
		httpListener.getHttpClient().setLogResponseData(false);
		httpListener.getHttpClient().setLogUrl(false);
		httpListener.sendHttpRequest(authorizationUrl, 0, null);
	}

	public AuthorizationState getAuthorizationResult()
	{
		return authorizationState;
	}

	/**
	 * Both values are URL-encoded here. Example: profile ID 12 34 and NAI ab@cd give
	 * ?profileid=12+34&username=ab%40cd&targetplatform=Android&targetclass= plus the target_class
	 * string, appended to the configured base URL.
	 */
	protected String getAuthorizationUrl(String encodedProfileId, String encodedNai) throws UnsupportedEncodingException
	{
		String parameters = String.format("?profileid=%s&username=%s&targetplatform=Android&targetclass=%s",
				URLEncoder.encode(encodedProfileId, "UTF-8"), URLEncoder.encode(encodedNai, "UTF-8"),
				context.getString(ResourceIds.target_class));

		String baseAuthorizationUrl = ConfigManager.getInstance(context).getAuthorizationUrl();

		return baseAuthorizationUrl + parameters;
	}

	/**
	 * Only Wi-Fi events matter. ONLINE checks authorization only for a connection the client
	 * started, not an inherited one. DISCONNECTED clears the provision state, and other states are
	 * ignored.
	 */
	public void onConnectionEvent(OMConnectivityEvent ce)
	{
		switch (ce.getConnectionState())
		{
		case ONLINE:
			if (ce.getNetworkType().equals("wifi"))
			{
				if (ConnectionManager.getInstance(context).isClientInitiatedConnection())
				{
					doAuthorization();
				}
				else
				{
					Logger.debug("OM.AuthorizationManager", "Inherited connection - skipped user authorization check");
				}
			}

			break;
		case DISCONNECTED:
			if (ce.getNetworkType().equals("wifi"))
			{
				resetAuthorization();
			}
			break;
		default:
			break;
		}
	}

	// called when a activation request to switch profiles results in this
	// callback
	@Override
	public void onProvisionCallback(OMProvisionEvent pce)
	{
		// The fields are overwritten on each event. On PROVISION_COMPLETED, whatever the result,
		// resetAuthorization puts them back to NONE and unregisters, so they hold a value only
		// while a switch runs.
		provisionState = pce.getOperationState();
		provisionResult = pce.getResult();

		if (provisionState == ProvisionState.PROVISION_COMPLETED)
		{
			switch (provisionResult)
			{
			case SUCCESS:
				Logger.info("OM.AuthorizationManager", "profile replaced successfully");
				break;
			case SERVER_ERROR:
				Logger.info("OM.AuthorizationManager", "server error");
				break;
			case NO_INTERNET_CONNECTION:
				Logger.info("OM.AuthorizationManager", "no internet connection");
				break;
			case INVALID_PROFILEID:
			case INVALID_PROFILE_MODE:
			case INVALID_PIN:
				Logger.error("OM.AuthorizationManager", "error - invalid profileid/pin");
				break;
			default:
				Logger.error("OM.AuthorizationManager", "unknown error - ", provisionResult);
				break;
			}
			resetAuthorization();
		}
		else if (provisionState == ProvisionState.DOWNLOADED_RESOURCES)
		{
			Logger.info("OM.AuthorizationManager", "downloading profile");
		}
		super.onProvisionCallback(pce);
	}

	/**
	 * The profile comparison ignores case, so a current ABC against abc means no switch.
	 * STATUS_BUSY and STATUS_NOT_POSSIBLE reset at once, while IN_PROGRESS and other statuses keep
	 * the registration for onProvisionCallback. An exception is only logged, and the registration
	 * stays.
	 */
	protected void switchProfile(String profileId, String pin)
	{
		ConfigManager configMgr = ConfigManager.getInstance(context);

		if (configMgr.getProfileID().compareToIgnoreCase(profileId) == 0)
		{
			Logger.info("OM.AuthorizationManager", "not switching profile - current profile and configured profile are same");
			resetAuthorization();
			return;
		}

		try
		{
			ProvisionManager provisionManager = ProvisionManager.getInstance(context);
			ProvisionStatus provisionStatus = provisionManager.doProvision(profileId, pin, null, configMgr.isTestProfile(), null, false,
					ActivationMethod.NONE);

			if (provisionStatus == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS)
			{
				Logger.info("OM.AuthorizationManager", "provisioning in progress");
			}
			else if (provisionStatus == ProvisionStatus.STATUS_BUSY)
			{
				Logger.info("OM.AuthorizationManager", "a provisioning is already in progress");
				resetAuthorization();
			}
			else if (provisionStatus == ProvisionStatus.STATUS_NOT_POSSIBLE)
			{
				Logger.error("OM.AuthorizationManager", "provisioning failed - " + provisionStatus);
				resetAuthorization();
			}
			else
			{
				Logger.info("OM.AuthorizationManager", "provisioning status - " + provisionStatus);
			}
		}
		catch (Exception e)
		{
			Logger.error("OM.AuthorizationManager", "error downloading profile, will try on next connection");
			e.printStackTrace();
		}

	}

	/**
	 * Drops null events and forwards the rest to onConnectionEvent.
	 */
	private class ConnectionEventSubscriber extends OMEventReceiver<OMConnectivityEvent> {
		@Override
		public void onEvent(OMConnectivityEvent event)
		{
			if (event != null)
			{
				onConnectionEvent(event);
			}
		}
	}
}
