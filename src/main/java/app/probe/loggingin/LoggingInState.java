/*
 * Probe state that logs in to the network under test with the auth method carried in the payload,
 * then ends the probe by posting a DisassociateEvent. onEnter builds an "Authentication"
 * diagnostics group, hands its per-method child to the authenticator, and starts the
 * method-specific login. The authenticator reports back through the overridden notification
 * handlers. These either disassociate at once or, for selected response codes, first run an
 * am-i-on HTTP check on a background thread. The sessionId set in onEnter goes into every
 * DisassociateEvent, so events posted before onEnter runs carry the empty initial id.
 */
package app.probe.loggingin;

import app.connect.model.AuthMethod;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorNode;
import app.diagnostic.LeafAccumulator;
import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http2.HttpResponse2;
import app.network.AuthenticatorFactory;
import app.network.result.ConfigHttpResponse;
import app.profile.ConfigManager;
import app.profile.WifiNetworkRecord;
import app.themis.ThemisUtils;
import themis.probe.ThemisProbeSM;
import themis.probe.payload.AmIOnPayload;
import app.util.Logger;
import app.util.NamedThread;
import app.util.TextUtil;
import app.util.WebProbeInfo;
import app.wifi.WifiNetwork;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis.FhisLoginRequest;
import com.sollevel.auth.fhis.db.Fhis2DbHelper;
import com.sollevel.auth.fhis.db.WifiIdentity;
import com.sollevel.auth.fhis2.ConfigBundle;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisLoginRequest;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.DisassociateEvent;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LoggingInState extends AuthenticatorState implements HttpCallback {	
	/**
	 * Empty until onEnter assigns a fresh id; the same id is written to the diagnostics group and
	 * sent with the DisassociateEvent.
	 */
	private String sessionId = "";
	/**
	 * Same object given to the superclass, kept so the worker thread can ask whether the probe was
	 * aborted.
	 */
	private ThemisProbeSM probeController;
	/**
	 * Set by the post-auth check to the first configured am-i-on entry, which supplies the URL,
	 * user agent and expected response fragment.
	 */
	private WebProbeInfo amIOnEntry;

	public LoggingInState(ThemisProbeSM control)
	{
		super("LoggingInState: ", control);
		probeController = control;
	}

	/**
	 * Runs on its own thread because the post-auth check makes a blocking HTTP request of up to 20
	 * seconds. Disassociation still happens if the check throws, since that failure is only logged
	 * and the abort state alone decides authSucceeded.
	 */
	private void sendProbeResult(final int code, final boolean performPostAuthAmIOnCheck)
	{

		// Both steps run in sequence on the one thread, so disassociation waits until the check's
		// request has finished.
		new NamedThread( new Runnable() {
			@Override
			public void run()
			{
				try {
					if(performPostAuthAmIOnCheck)
						runPostAuthAmIOnCheck(code);
				} catch (Exception e) {
					Logger.error(ownerName, stateName, e.getMessage());
				}
				try {
					//check if probe has been aborted
					if( probeController != null && probeController.isThemisProbeAborted())
					{
						Logger.info(ownerName, stateName, "probe is aborted");
						disassociateProbe(false);
					}
					else
					{
						Logger.info(ownerName, stateName, "probe is not aborted");
						disassociateProbe(true);
					}
				} catch (Exception e) {
					Logger.error(ownerName, stateName, e.getMessage());
				}
			}
		}).start();
	}

	private void runPostAuthAmIOnCheck(int responseCode)
	{
		List<WebProbeInfo> amionList = ConfigManager.getInstance(appContext).getAmIOnList();
		// Only the first entry of the list is used for the check.
		if (amionList.size() > 0) amIOnEntry = amionList.get(0);
		Logger.info(ownerName, stateName, "starting post-auth am-i-on check");

		// The status and body are read straight after sendHttpRequest returns, not through
		// httpInterfaceCallback, which does nothing.
		HttpInterface http = new HttpInterface(this, amIOnEntry.getUserAgent());
		http.setAllowHtmlRedirect(true);
		http.sendHttpRequest(amIOnEntry.getUrl(), 0, "", true, 20);

		boolean amIOn = false;
		// Success needs both HTTP 200 and a body containing the expected fragment; a 200 page
		// without the fragment counts as a failure.
		if( (http.getStatusCode() == HttpURLConnection.HTTP_OK) )
		{
			String responseData = http.getResponseData();
			if( !TextUtil.isNullOrEmpty(responseData) && responseData.contains(amIOnEntry.getResponse()))
			{
				amIOn = true;
				Logger.info(ownerName, stateName, "post auth success am-i-on check succeeded");
			}
		}
		// A failure only rewrites connectionStatusCode in the per-method diagnostics groups; it
		// does not change the DisassociateEvent posted afterwards.
		if( amIOn == false )
		{
			Logger.info(ownerName, stateName, "post auth success am-i-on failed");
			setConnectionStatusCode(super.getAccumulator(), 25001);
		}         	
	}

	private void disassociateProbe(boolean authSucceeded)
	{
		// The probing network and auth method from the payload identify the association to drop.
		AmIOnPayload payload = (AmIOnPayload)super.getPayload();
		StateMachineEvent evt = new DisassociateEvent(payload.getProbingNetwork(),payload.getAuthMethod(), sessionId, authSucceeded);
		// The diagnostics group travels with the event, so the values recorded during login reach
		// whoever handles the disassociation.
		evt.setAccumulator(super.getAccumulator());
		super.postEvent(evt);
	}

	/**
	 * Returns a fixed directory id per auth method, which is recorded as the directoryId leaf;
	 * other methods log and yield an empty string.
	 */
	private String getDirectoryId(AuthMethod authMethod) {
		switch (authMethod) {
		case DS:
			return "-109";
		case GIS:
			return "-108";
		case FHIS:
			return "-111";
		case FHIS2:
			return "FH.2";
		default:
			Logger.info(ownerName, stateName, "Unknown auth method : ", authMethod );
			return "";
		}
	}

	//--Ixvirio
	@Override
	protected void onDSAuthNotification(DSAuthNotification notification)
	{
		// A null notification returns without posting anything, so no disassociation is posted
		// from this call.
		if(notification == null)
		{
			Logger.error(ownerName, stateName, "received null Ixvirio auth notification during login");
			return;
		}

		int responseCode = notification.getResponseCode();
		Logger.info(ownerName, stateName, String.format("received Ixvirio code=%d",responseCode));
		// For example, code 51 runs the check and then disassociates, while code 10 disassociates
		// without a check.
		sendProbeResult(responseCode, isLoginRetryCode(responseCode));
	}

	// Ixvirio codes after which the post-auth am-i-on check is run
	private boolean isLoginRetryCode(int responseCode)
	{
		switch(responseCode)
		{
		case 50:
		case 51:
		case 52:
		case 53:
			return true;

		default:
			return false;
		}
	}

	//
	//-----FHIS------
	@Override
	protected void onFHISAuthNotification(FHISAuthNotification notification)
	{
		if(notification != null)
			Logger.info(ownerName, stateName, String.format("FHIS Auth result : StatusCode - %s",notification.getResponseCode()));
		// FHIS disassociates at once on the calling thread with authSucceeded true for any
		// response code, without consulting the abort state or running a check.
		disassociateProbe(true);
	}

	//-------GIS------
	@Override
	protected void onGisAuthNotification (GisAuthNotification notification)
	{
		if( notification != null )
			Logger.info(ownerName, stateName, String.format("GIS Auth result : StatusCode - %s",notification.getResponseCode()));

		// Only response code 17050 triggers the post-auth check for GIS.
		boolean performPostAuthAmIOnCheck = (17050 == notification.getResponseCode()) ? true : false;
		sendProbeResult(notification.getResponseCode(), performPostAuthAmIOnCheck);
	}

	//
	//------FHIS2----------
	@Override
	protected void onFHIS2AuthNotification (FHIS2AuthNotification notification)
	{
		boolean performPostAuthAmIOnCheck = false;
		int responseCode = notification.getResponseCode();
		// The listed cases fall through to a single assignment; any other code, such as 27053,
		// leaves the check off.
		switch( responseCode )
		{
		case 27050:
		case 27051:
		case 27052:
		case 27056:
			performPostAuthAmIOnCheck = true; 
		}	
		sendProbeResult(notification.getResponseCode(), performPostAuthAmIOnCheck);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		//Step 1: send auth request
		AmIOnPayload payload = (AmIOnPayload)super.getPayload();
		WifiNetwork network = payload.getProbingNetwork();
		AuthMethod authMethod = payload.getAuthMethod();
		HttpResponse2 httpResponse = payload.getAmIOnResponse();
		// Stored in the field so the later DisassociateEvent carries the same id as the
		// diagnostics.
		sessionId = ThemisUtils.getIncrementedSessionId(appContext);
		// The session id is embedded between a fixed prefix and suffix, giving each probe login a
		// distinct identity.
		String naiString = String.format("VENDOR/%s/probe@vendor.example", sessionId);
		AuthController authenticator = AuthenticatorFactory.getAuthenticator(authMethod, appContext);

		// Without an authenticator the probe ends as failed before any diagnostics are added.
		if (null == authenticator)
		{
			Logger.error(ownerName, "Invalid authenticator for authMethod = ", authMethod);    		
			disassociateProbe(false);
			return;
		}
		AccumulatorGroup accumulatorGrp = super.getAccumulator();
		// Runs before login so the authenticator already holds its diagnostics group when the
		// login starts.
		addAuthAccumulator(accumulatorGrp, authMethod, naiString, sessionId, authenticator);
		ArrayList<WebProbeInfo> amionList = ConfigManager.getInstance(appContext).getAmIOnList();
		ConfigHttpResponse amionResult = payload.getAmIOnResult();
		String pwd = "dummypwd";
		// DS and GIS turn off auth retries, so each probe makes one attempt; DS logs in from the
		// stored am-i-on response, while GIS also sets the generated credentials.
		switch (authMethod)
		{
		case DS:
			AuthResult authResult = new AuthResult(httpResponse, amionList);
			authenticator.setAuthRetryEnabled(false);
			authenticator.login(authResult);
			Logger.info(ownerName, stateName, String.format("initiated themis probe login for network=%s with method: %s", network.getSSID(), authMethod));
			break;
		case GIS: 
			GisLoginRequest gisRequest = new GisLoginRequest( network.getSSID(),payload.getAmIOnResponse(), amionResult.getConfigResponse(), naiString, pwd, amionList);
			authenticator.setUserCreds(naiString, pwd, false);
			authenticator.setAuthRetryEnabled(false);
			authenticator.login(gisRequest);
			Logger.info(ownerName, stateName, String.format("initiated themis probe login for network=%s with method: %s", network.getSSID(), authMethod));
			break;
		case FHIS:
			// Only the FHIS branch catches exceptions from building or sending the request, and it
			// ends the probe as failed.
			try
			{
				WifiIdentity wifiInfo = new WifiIdentity();
				wifiInfo.setSsid(network.getSSID());
				wifiInfo.setBssid(network.getBSSID());
				authenticator.login(new FhisLoginRequest(wifiInfo, amionList));
				Logger.info(ownerName, stateName, String.format("initiated themis probe login for network=%s with method: %s", network.getSSID(), authMethod));
			}
			catch(Exception e)
			{
				Logger.error(ownerName, stateName, e.getMessage());   
				disassociateProbe(false);
			}			
			break;
		case FHIS2:
			// Configs chosen by blob ids take precedence over a wildcard SSID lookup; with
			// neither, or with no FHIS2 auth config, the bundle is marked completed with no
			// configs.
			ConfigBundle configBundle = new ConfigBundle(network.getSSID());
			List<FHISConfig> fhisConfigs = new LinkedList<FHISConfig>();
			WifiNetworkRecord nwRecord = network.nwRecord;
			// When nwRecord is null neither branch runs, so the bundle is sent with no configs and
			// completed left unchanged.
			if( nwRecord != null )
			{
				WifiNetworkRecord.Fhis2AuthConfig fhis2AuthConfig = nwRecord.getFHIS2AuthConfig();
				if(fhis2AuthConfig != null)
				{
					if(fhis2AuthConfig.getBlobIds().size() > 0)
					{
						List<FHISConfig> configs = Fhis2DbHelper.getInstance(appContext).createConfigByID(
								fhis2AuthConfig.getBlobIds());
						fhisConfigs.addAll(configs);
					}
					else if(fhis2AuthConfig.useWildcard())
					{
						List<FHISConfig> configs = Fhis2DbHelper.getInstance(appContext).createConfigBySSID(
								network.getSSID());                   			
						fhisConfigs.addAll(configs);
					}
					else
						configBundle.completed = true;
				}
				else
					configBundle.completed = true;
			}
			configBundle.configs.addAll(fhisConfigs);
			authenticator.login(configBundle);
			Logger.info(ownerName, String.format("Initiated probe for network = %s with authMethod = %s", network.getSSID(), authMethod));
			break;
		// Unsupported methods end the probe as failed without a login, though their diagnostics
		// group has already been added.
		default:
			Logger.info(ownerName, stateName, String.format("Will not initiate login for %s.. Disassociating", authMethod));
			disassociateProbe(false);
			break;
		}
	}

	private void addAuthAccumulator(AccumulatorGroup accumulatorGrp, AuthMethod authMethod, String naiString, String sessionId, AuthController authenticator)
	{
		// An existing Authentication group is reused; a new one is created only if none is found.
		AccumulatorGroup authAccumulatorGrp = accumulatorGrp.getAccumulator("Authentication");
		if (null == authAccumulatorGrp)
			authAccumulatorGrp = new AccumulatorGroup("Authentication");

		String authMethodStr = authMethod.toString();
		// Creates a per-method child group; for GIS it would be named "GIS" and hold the start
		// time, NAI, directory id, session id, access procedure and method leaves.
		AccumulatorGroup tempAccumulatorGrp = new AccumulatorGroup(authMethodStr);
		authAccumulatorGrp.addAccumulator(tempAccumulatorGrp);
		accumulatorGrp.addAccumulator(authAccumulatorGrp);

		//Add other accumulators
		long startTime = System.currentTimeMillis();
		LeafAccumulator startTimeAcc = new LeafAccumulator("loginStartTimeMillis", Long.toString(startTime));
		tempAccumulatorGrp.addLeafAccumulator(startTimeAcc);

		tempAccumulatorGrp.addLeafAccumulator(new LeafAccumulator("NAIString", naiString));

		String directoryId = getDirectoryId(authMethod);
		tempAccumulatorGrp.addLeafAccumulator(new LeafAccumulator("directoryId", directoryId));
		tempAccumulatorGrp.addLeafAccumulator(new LeafAccumulator("sessionId", sessionId));

		String accessProcedure =  NetworkUtil.getAccessProcedure(authMethod);    	
		tempAccumulatorGrp.addLeafAccumulator(new LeafAccumulator("accessProcedure", accessProcedure)); 
		tempAccumulatorGrp.addLeafAccumulator(new LeafAccumulator("authMethod", authMethod.toString()));

		// The authenticator writes its own entries into this same per-method group.
		authenticator.setAccumulator(tempAccumulatorGrp);
	}

	/**
	 * Writes the code into every group directly under Authentication and skips any other node
	 * types; without an Authentication group nothing changes.
	 */
	private void setConnectionStatusCode(AccumulatorGroup accumulatorGrp, int code)
	{
		AccumulatorGroup authAccumulatorGrp = accumulatorGrp.getAccumulator("Authentication");

		if(authAccumulatorGrp == null)
			return;

		List<AccumulatorNode> accList = authAccumulatorGrp.getList();

		for(AccumulatorNode accNode : accList)
		{
			if(accNode instanceof AccumulatorGroup)
				((AccumulatorGroup) accNode).updateValue("connectionStatusCode", String.valueOf(code));
		}
	}

	@Override
	public void onExit()
	{
		super.onExit();    	
	}

	@Override
	public void httpInterfaceCallback(app.http.HttpRequest httpResponse)
	{
		//do nothing
	}

	/**
	 * Captcha notifications neither advance nor end the probe.
	 */
	@Override
	protected void onCaptchaNotification(CaptchaNotification notification)
	{
		//ignore
	}


}
