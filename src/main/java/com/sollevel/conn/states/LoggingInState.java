package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.Build;

import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorNode;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.foreground.AppVisibilityHelper;
import app.http2.HttpResponse2;
import app.connect.model.AuthMethod;
import app.connect.model.ConnectionState;
import app.connect.model.ConnectTrigger;
import app.network.AuthenticatorFactory;
import app.network.ConnectionManager;
import app.network.Credentials;
import app.network.NetworkTransportHelper;
import app.net.probe.AmIOnChecker;
import app.network.result.ConfigHttpResponse;
import app.network.result.LoginDataEvent;
import app.wifi.WifiNetwork;
import app.policy.PolicyManager;
import app.policy.TimeoutPolicy;
import app.profile.ConfigManager;
import app.profile.LogOffUrlStore;
import app.profile.UserPref;
import app.profile.WifiNetworkRecord;
import app.passpoint.policy.ProviderConfig;
import app.util.DeviceIdentifier;
import app.util.TextUtil;
import app.util.WebProbeInfo;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.NaiCredentialBuilder;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis.FhisLoginRequest;
import com.sollevel.auth.fhis.db.Fhis2DbHelper;
import com.sollevel.auth.fhis.db.WifiIdentity;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.fhis2.ConfigBundle;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt1.Flt1LoginRequest;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.flt2.Flt2Authenticator;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.GisAuthenticatorApi;
import com.sollevel.auth.gis.GisLoginRequest;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.auth.prp.PRPLookupRequest;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Connection state that logs in to the current network with its enabled
 * authentication records and reports the result as a login success or
 * login failed event. The response code of each attempt is stored in the
 * "Authentication" accumulator.
 */
public class LoggingInState extends AuthenticationState
{

    private List<Integer> errorCodes;
    private int            lastErrorCode;
    
    /**
     * Logging in state constructor
     * 
     * @param connectionManager
     */
    public LoggingInState(ConnectionManager connectionManager)
    {
        super("LoggingInState", connectionManager);
    }
    
    /**
     * Tells us whether there are any other auth methods to try or not
     * 
     * @param responseCode
     * @return
     */
    private boolean shouldFailOver(int responseCode)
    {
        LoginDataEvent payload = (LoginDataEvent) super.getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        AuthMethod method = wifiNetwork.getCurrentAuthRecord().getAuthMethod();
        boolean failover = true;

        switch (method)
        {
            case GIS:
            case GC:
            case CG:
            case FLT2:
            case FLT1:
            case FLT3:
            case PRP1:
                // handle errors reported by GIS style authentication method
                // separately
                if (canHandleGISError(responseCode))
                {
                    failover = false;
                }
                break;

            default:
                break;
        }

        return failover;
    }
    
    /**
     * This method will tell us whether an authenticator is able to process a login
     * request.
     * 
     * @param payload
     * @return
     */
    private boolean canProceedForLogin(LoginDataEvent payload)
    {
        ConnectionLog.i(ownerName, new Object[]{ "canProceedForLogin enter" });

        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        if (wifiNetwork.getCurrentAuthRecord() == null)
        {
            boolean credentialsFromAPI = isCredentialsFromApi(payload);
            // Status 0 together with error 23006 is also the code used when no auth records exist;
            // see startLogin.
            setConnectionStatus(Integer.parseInt("0"), 23006);

            sendLoginFailedEvent(wifiNetwork, AuthMethod.Other, payload.getConnectionMode(),
                    23006, 0, credentialsFromAPI);

            return false;
        }

        return true;
    }
    
    /**
     * Starts an AmIOn test after a failed login when it is forced or required by policy.
     *
     * @param ssid
     * @param errorCode
     * @param forcePoststsateCheck
     * @return true if the AmIOn test was started
     */
    private boolean tryAmIonTest(String ssid, int errorCode, boolean forcePoststsateCheck)
    { 

        // When the caller forces the check, the AmIOn test runs regardless of the policy for this
        // SSID and error code.
        boolean doAmion = forcePoststsateCheck || PolicyManager.getInstance().isAmIonRequired(ssid, errorCode);      
        ConnectionLog.i(ownerName, new Object[]{"AmIon required after Login failed = ", doAmion, ", ErrorCode = ", errorCode});
 
        // On Lollipop and later, the test is skipped when the active transport is not Wi-Fi, so a
        // mobile-data connection cannot make a failed Wi-Fi login look successful.
        if ( DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP ) {
            if (!isWifiNetwork() ) {
                ConnectionLog.i("Network is not wifi. Not doing AmIOn test");
                return false;
            }
        }
    
        if ( doAmion ) {
            // do am i on test when login fails
            runAmIonTest();
            return true;
        }
        
        return false;
    }
    
    /**
     * Prefixes the response code with 9 to build a success status code.
     * 
     * @param responseCode
     * @return
     */
    private int toSuccessCode(final int responseCode) {
        // The decimal digits of the response code are prefixed with 9, so 1234 becomes 91234.
        // Codes with nine or more digits overflow the int range and make parseInt throw, and a
        // negative code gives "9-5", which also throws.
        return Integer.parseInt("9" + String.valueOf(responseCode));
    }

    /**
     * Show roaming alert instead of logging in directly. Subscribes for the
     * login event and posts the pre login event after subscribing.
     * 
     * @param wn
     *            - wifinetwork to login
     */
    private void showRoamingAlert(final WifiNetwork wn)
    {
        // subscribe for event;
        EventCenter bus = EventCenter.getInstance();
        bus.subscribe(OMLoginEvent.class, new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                // The receiver unsubscribes itself first, so each roaming alert triggers at most
                // one login. It is subscribed before the pre-login event is posted, so a fast
                // reply cannot be missed.
                EventCenter.getInstance().unsubscribe(this);
                // The login runs through execute() on the state's own executor rather than on the
                // broadcast receiver's thread.
                execute(new Runnable()
                {
                    public void run()
                    {
                        LoginDataEvent payload = (LoginDataEvent) LoggingInState.this.getPayload();
                        ConfigHttpResponse resultData = payload.getAmIOnResult();
                        // The auth record is read from the network when the event arrives. It is
                        // not captured earlier, so the login uses whatever record is current at
                        // that point.
                        login(resultData.getHttpResponse(), resultData.getConfigResponse(),
                              payload.getConnectionMode(), wn.getCurrentAuthRecord());
                    }
                });
            }
        });
        // post event to show alert.
        bus.broadcastOnMainThread(new OMPreLoginEvent(wn, connectionManager.getConnectMode()));
    }
    
    private void failWithCode(int errorCode)
    {
        // fail without am i on test
        handleErrorCode(errorCode, false);
    }
    private void succeedWithDefault()
    {
        // default success code
        sendLoginSuccessEvent(18050);
    }
    
    /**
     * This method will deal with all error response codes
     * 
     * @param errorCode
     */
    private void handleErrorCode(int errorCode, boolean forcePoststsateCheck)
    {
        LoginDataEvent payload = (LoginDataEvent) super.getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();

        lastErrorCode = errorCode;
        if (!tryAmIonTest(wifiNetwork.getSSID(), errorCode, forcePoststsateCheck)) {
            // no amion test triggered, go to next step
            recordLoginFailure(errorCode);
        }
    }

    /**
     * This method will broadcast a NEED_NETWORK_TC_ACCEPT event to notify the UI that the
     * user needs to accept Terms and Conditions.
     * 
     * @param tcMsg
     */
    private void requestTcAccept(String tcMsg)
    {
        LoginDataEvent payload = (LoginDataEvent) super.getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();

        wifiNetwork.setTCMsg(tcMsg);
        super.broadcastConnectionEvent(ConnectionState.NEED_NETWORK_TC_ACCEPT,
                                       wifiNetwork,
                                       106,
                                       tcMsg);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isWifiNetwork() {
        NetworkTransportHelper nwHelper = NetworkTransportHelper.getInstance(appContext);
        boolean isWifi = false ;
        NetworkCapabilities nc = nwHelper.getNetworkCapabilities() ;
        if( nc != null){
            isWifi = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ;    
        }
        return isWifi;
    }

    private boolean isCredentialsFromApi(LoginDataEvent payload)
    {
        boolean isFromApi = false;
        Credentials credentials = payload.getCredentials();
        if ( credentials != null)
        {
            isFromApi = credentials.isCredentialsFromAPI();
        }

        return isFromApi;
    }
    
    /**
     * 
     * @param gisAuthNotification GIS Authentication notification
     */
    private void broadcastISeelAuth(GisAuthNotification gisAuthNotification)
    {
        LoginDataEvent payload = (LoginDataEvent) super.getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();

        if (wifiNetwork == null)
        {
            return;
        }
        
        NaiCredentialBuilder nwRecord = wifiNetwork.getCurrentAuthRecord();
        if (nwRecord != null && nwRecord.canDoISEELAuth(appContext))
        {
           
            broadcastISeelAuthEvent(gisAuthNotification.getNAIString(), gisAuthNotification.getPassword(), false);
        }
    }
    
    /**
     * This method will call the AM i On platform to detect the wireless
     * access's point state. The result will be sent via the
     * onTestAmIOnCallback() method in this class.
     */
    private void runAmIonTest()
    {
        AmIOnChecker amionChecker = new AmIOnChecker();
        amionChecker.registerCallback(new AmIonTestCallback());

        // The values 11 and 10 are passed to testConnection as its retry count and connection
        // timeout.
        int retries = 11;
        int connectionTimeout = 10;

        amionChecker.testConnection(appContext, retries, connectionTimeout);
    }
    
    /**
     * This will try the next enabled authentication record of the current network.
     *
     * @param responseCode int response code
     * @return boolean true if a login with the next record was started
     */
    private boolean tryNextAuthRecord(int responseCode)
    {
        LoginDataEvent payload = (LoginDataEvent) super.getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();

        boolean canFailOver = shouldFailOver(responseCode);
        if (canFailOver)
        {
            // skip the current record unless the error is 17100 or 17505
            if (responseCode != 17100
                    && responseCode != 17505)
            {
                wifiNetwork.skipCurrentNwRecord();
            }

            if (wifiNetwork.hasNextEnabledAuthRecord()) 
            {
                NaiCredentialBuilder authRecord = wifiNetwork.getNextEnabledAuthRecord();

                // Check if the authentication method is GIS style and if the
                // password is empty, then fail-over only if it's possible to
                // get the password via dynamic password
                boolean tryLogin = true;
                // This assumes the payload carries non-null credentials whose password is
                // non-null, because length() is called on it.
                String password = payload.getCredentials().getPassword();
                if (isGisFamilyMethod(authRecord.getAuthMethod())
                        && password.length() == 0
                        && !UserPref.getInstance(appContext).canDoDynamicPasswordAuth())
                {
                    tryLogin = false;
                    ConnectionLog.i(ownerName, new Object[]{"Cannot failover as password is not populated..., aborting..."});
                }

                if (tryLogin)
                {
                    // need to broadcast a new loggingin state change here
                    super.broadcastConnectionEvent(ConnectionState.LOGGING_IN, wifiNetwork);

                    // get a new session id for the next auth record
                    connectionManager.incrementSessionId(authRecord);

                    // The roaming alert defers the login until an OMLoginEvent arrives. The login
                    // is not started here directly, but true is still returned so the caller does
                    // not treat this as a final failure.
                    if (!wifiNetwork.isRoamingAlertShown() && PolicyManager.getInstance().isRoaming(wifiNetwork)) {
                        showRoamingAlert(wifiNetwork);
                    } else {
                        ConfigHttpResponse amion = payload.getAmIOnResult();
                        login(amion.getHttpResponse(), amion.getConfigResponse(), payload.getConnectionMode(), authRecord);
                    }

                    // return and don't tryLogin any further
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This method will cause a message to be written to the logs stating that the login is
     * complete.
     *
     * @param sessionId the associated session id
     */
    private void logLoginCompleted(String sessionId)
    {
        ConnectionLog.logDiagInfoEx(ownerName, "login completed for session ID: ", sessionId);
    }

    /**
     * This method will cause a message to be written to the logs stating that the login has started.
     *
     * @param sessionId the associated session id
     */
    private void logLoginStart(String sessionId)
    {
        ConnectionLog.logDiagInfoEx(ownerName, "login start with session ID: ", sessionId);
    }
    
    /**
     * This method will handle the processing that if the most recent tried
     * authentication method failed, then will try the next method.
     *
     * @param responseCode int response code
     */
    private void recordLoginFailure(int responseCode)
    {
        LoginDataEvent payload = (LoginDataEvent) super.getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();

        boolean success = false;

        // When there is no current auth record, canProceedForLogin has already posted a 23006
        // failure. In that case success stays false and the code is only added to errorCodes.
        if (canProceedForLogin(payload))
        {
            boolean failedOver = tryNextAuthRecord(responseCode);

            // if we have not failed over any authentication record, then we
            // need to unconditionally record this as a failed login
            success = !failedOver;
        }

        if (success)
        {
            boolean credentialsFromAPI = isCredentialsFromApi(payload);

            sendLoginFailedEvent(wifiNetwork,
                                 wifiNetwork.getCurrentAuthRecord().getAuthMethod(),
                                 payload.getConnectionMode(),
                                 responseCode,
                                 errorCodes,
                                 credentialsFromAPI);
        }
        else
        {
            // remember the response code
            errorCodes.add(responseCode);
        }
    }  
    
    private void startLogin(LoginDataEvent payload) {

        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        if ( wifiNetwork.hasNextEnabledAuthRecord()) {

            NaiCredentialBuilder authRecord = wifiNetwork.getNextEnabledAuthRecord();

            // enable the user probe only for user probe auth records
            if (authRecord != null && authRecord.isThemisUserProbe()) {
                // The user-probe flag is reset for every start, so an earlier record's flag is not
                // carried into this login.
                wifiNetwork.setUserProbeEnabled(true);
            } else {
                wifiNetwork.setUserProbeEnabled(false);
            }

            if (!wifiNetwork.isRoamingAlertShown() && PolicyManager.getInstance().isRoaming(wifiNetwork))
            {
                showRoamingAlert(wifiNetwork);
            }
            else
            {
                ConfigHttpResponse confighttpResoponse = payload.getAmIOnResult();
                login(confighttpResoponse.getHttpResponse(), confighttpResoponse.getConfigResponse(),
                        payload.getConnectionMode(), authRecord);
            }

        } else {
            ConnectionLog.i(ownerName, new Object[]{"Cannot login as there are no authentication records for authentication"});
            boolean credentialsFromAPI = isCredentialsFromApi(payload);
            // When there is no enabled record, the failure is posted immediately with 23006 and
            // the generic method Other.
            sendLoginFailedEvent((WifiNetwork) payload.getNetwork(),
                                 AuthMethod.Other,
                                 payload.getConnectionMode(),
                                 23006, 0,
                                 credentialsFromAPI);
        }

    }
    private boolean isGisFamilyMethod(AuthMethod authMethod)
    {
        if (authMethod == AuthMethod.GIS ||
                authMethod == AuthMethod.GC ||
                authMethod == AuthMethod.CG ||
                authMethod == AuthMethod.PRP1 ||
                authMethod == AuthMethod.FLT2 || 
                authMethod == AuthMethod.FLT1 ||
                authMethod == AuthMethod.FLT3)
        {
            return true;
        }
        return false;
    }
    
    private void storeLogOffUrl() 
    {
        LoginDataEvent payload = (LoginDataEvent)  LoggingInState.this.getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork)  payload.getNetwork();
        AuthMethod am = wifiNetwork.getCurrentAuthRecord().getAuthMethod();
        AuthController authenticator = AuthenticatorFactory.getAuthenticator(am, appContext);
        // Only GIS authenticators provide a logout URL. Other methods store nothing, and no
        // message is logged for them.
        if (authenticator instanceof GisAuthenticator) {
            String logOffUrl = ((GisAuthenticatorApi) authenticator).getLogOffURL();
            if (!TextUtil.isNullOrEmpty(logOffUrl))
            {
                // add to logoffstore
                LogOffUrlStore lfStore = new LogOffUrlStore();
                lfStore.load(appContext);
                lfStore.add(wifiNetwork.ssid, logOffUrl);
                ConnectionLog.i(ownerName, new Object[]{"stored logout url to the store successfully"});
            }
            else
            {
                ConnectionLog.e(ownerName, "logout URL is null/empty");
            }
        }
    }
    /**
     * At the end of each authentication attempt, we add the result of
     * the attempt into the authentication accumulator found within the
     * global accumulator.
     *
     * @param statusCode int
     */
    private void updateAuthAccumulator(int statusCode, String status)
    {
        try
        {
            if (super.getAccumulator() != null)
            {
                // Only the last entry of the "Authentication" group is updated, which assumes the
                // most recently built auth accumulator belongs to the attempt that just finished.
                // Any exception is logged and swallowed, so reporting the result still goes ahead.
                AccumulatorGroup authAccumulator = super.getAccumulator().getAccumulator("Authentication");

                if (authAccumulator != null)
                {
                    // the last entry in the authentication accumulator is the
                    // accumulator for the authentication method just tried
                    AccumulatorGroup nameValueLeafs = null;
                    List<AccumulatorNode> authMethodList = authAccumulator.getList();
                    if (authMethodList != null && authMethodList.size() > 0)
                    {
                        nameValueLeafs = (AccumulatorGroup) authMethodList.get(authMethodList.size() - 1);
                    }

                    if (nameValueLeafs != null)
                    {
                        nameValueLeafs.updateValue("connectionStatusCode", String.valueOf(statusCode));
                        nameValueLeafs.updateValue("connectionStatus", String.valueOf(status));
                    }
                }
            }
        }
        catch (Exception e)
        {
            ConnectionLog.e(ownerName, e.getMessage());
        }
    }
    
    /**
     * This method will get the list of web probe information objects stored within our state
     * machine event.
     *
     * @return the list of web probe information objects stored within our state machine event
     */
    private ArrayList<WebProbeInfo> getAmIOnList()
    {
        LoginDataEvent event = (LoginDataEvent)super.getPayload();
        return event.getAmIonList();
    }
    
    /**this effectively calls requestTcAccept
    *
    * @param msg - TC message text
    */
   private void onTcMessage(String msg)
   {
       ConnectionLog.i(ownerName, new Object []{"TC Message=",msg});
       requestTcAccept(msg);
   }
   
   /**
    * This method will add the authentication trace data to the diagnostics
    * accumulator data structure.
    *
    * @param wifiNetwork WifiNetwork
    */
   protected void addDiagnosticsAuthenticationTrace(WifiNetwork wifiNetwork)
   {
       // get the user agent from the first AmIOn test result
       ArrayList<WebProbeInfo> amIOnList = getAmIOnList();
       String userAgent = "";
       // The user agent stays empty when there is no AmIOn result. The list itself must be
       // non-null.
       if (amIOnList.size() > 0)
       {
           WebProbeInfo webProbe = amIOnList.get(0);
           userAgent = webProbe.getUserAgent();
       }

       AccumulatorGroup groupAccumulator = new AccumulatorGroup("AuthTrace");
       groupAccumulator.addLeafAccumulator(new LeafAccumulator("AuthMethod", wifiNetwork.getAuthMethod()));
       groupAccumulator.addLeafAccumulator(new LeafAccumulator("DirID", wifiNetwork.getDirID()));
       groupAccumulator.addLeafAccumulator(new LeafAccumulator("UserAgent", userAgent));

       super.addAccumulator(groupAccumulator);
   }
  
   protected boolean canHandleGISError(int responseCode)
    {
        boolean canHandleError = false;
        LoginDataEvent data = (LoginDataEvent) super.getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) data.getNetwork();
       
        // handle GIS-style authentication methods
        switch (responseCode)
        {
            case 17100:
            case 17505:
                // cannot login since the username/password is invalid
                ConnectionLog.i(ownerName, new Object[]{"auth failed due to invalid credentials"});
                break;
            
            case 17103:
            case 17105:
                // Check if it is false positive
                ConnectionLog.i(ownerName, new Object[] { "False postive network detected" });
                String falseNw_FullSSID = wifiNetwork.ssid;
                // The BSSID is lower-cased before the false-positive event is broadcast, and it
                // stays null when it is unknown.
                String falseNw_FullBSSID = (wifiNetwork.bssid != null) ? wifiNetwork.bssid.toLowerCase() : null;
                EventCenter.getInstance().broadcast(new OMFalsePositiveEvent(falseNw_FullSSID, falseNw_FullBSSID));
                // A false positive sets status 0 with the received code. canHandleError stays
                // false, so failover still happens.
                setConnectionStatus(Integer.parseInt("0"), responseCode);
                
                wifiNetwork.setFalsePostiveNetwork(true);

                // record that we will need to send user identity and user
                // choice of false positive
                wifiNetwork.setSendFalsePositiveRecord(true);

                // assign possible false positive codes
                setPossibleFalsePositiveCode(20100, 20101);
                break;
            
            default:
                    break;
        }

        return canHandleError;
    }
   
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    protected void login(final HttpResponse2 httpResponse, final String configResponse, final ConnectTrigger connectMode, final NaiCredentialBuilder authRecord)
    {
        final LoginDataEvent data = (LoginDataEvent) super.getPayload();
        final WifiNetwork wifiNetwork = (WifiNetwork)data.getNetwork();
        
        final ArrayList<WebProbeInfo> amIOnList = data.getAmIonList();
        wifiNetwork.setNetworkRecord(authRecord.getNwRecord());
        final AuthMethod authMethod = authRecord.getAuthMethod();

        final Credentials credentials = data.getCredentials();

        if (credentials != null)
        {
            //get the current session id (before we do any login)
            boolean credentialsFromAPI = credentials.isCredentialsFromAPI();
            // Credentials supplied through the API do not advance or refresh the session id; an
            // empty session id is used for them.
            String  curSessionId = !credentialsFromAPI ? connectionManager.updateSessionId(authRecord) : "";

            // get the user credentials for this network and network record
            HashMap<String, String> nameValueMap = new HashMap<String, String>();
            String publicKey = data.getISEELPublicKey();
            String keyVersion = data.getISEELKeyVersion();
            String pubKeyAlgo = data.getISEELAlgorithm();
            boolean authCredentialsPopulated = this.connectionManager.getAuthCreds(authRecord,
                                                                       curSessionId,
                                                                       credentials,
                                                                       nameValueMap,
                                                                       publicKey,
                                                                       keyVersion,
                                                                       pubKeyAlgo);
   
            // get the nai and password from the call
            final String nai = nameValueMap.get("NAI");
            // API credentials use their own password instead of the one that getAuthCreds put into
            // the map.
            final String password = !credentialsFromAPI ? nameValueMap.get("PASSWORD") : credentials.getPassword();
            
            // Missing credentials fail with 23007 only when the network requires a username and
            // password; otherwise login continues even without an NAI or password.
            if (wifiNetwork.requiresUsernamePassword() && (!authCredentialsPopulated || TextUtil.isNullOrEmpty(password) || TextUtil.isNullOrEmpty(nai)))
            {
                ConnectionLog.e(ownerName, "UserName or Password is empty, cannot proceed with authentication");
                setConnectionStatus(0, 23007);
                handleErrorCode(23007, false);
            }
            else
            {
                final String tempSessionId = curSessionId;  // final version for usage in closure
                // Asynchronous from here on. Callbacks from lower layers will take control of the flow.
                final AuthController authenticator = AuthenticatorFactory.getAuthenticator(authMethod, appContext);
                if (authenticator != null)
                {
                    AccumulatorGroup authAccumulator = super.buildAuthenticationAccumulator(authRecord, nai, tempSessionId);
                    // Passing FlowAccumulaor to authenticator
                    AccumulatorGroup connectionFlowAccumulator = super.buildLoginAccumulator(authRecord, tempSessionId);
                    // The flow accumulator is only attached when an auth accumulator also exists.
                    if (authAccumulator != null)
                    {
                        // Set the authentication accumulator for this
                        // particular authenticator
                        // prior to sending the message to authenticate.
                        authenticator.setAccumulator(authAccumulator);
                        authenticator.setConnectionFlowAccumulator(connectionFlowAccumulator);
                    }
                    
                    logLoginStart(tempSessionId);
                    
                    switch (authMethod)
                    {
                        case CG:
                        case GC:
                        // fall-through to GIS
                        case GIS:
                        case FLT2:
                        {
                            GisLoginRequest request = new GisLoginRequest(wifiNetwork.getSSID(), httpResponse, configResponse, nai, password, amIOnList);
                            request.setCaptchaRequestApi(data.getCaptchaRequestApi());
                            request.setCaptchaValidateApi(data.getCaptchaValidateApi());
                            boolean isDynamicPassword = !credentialsFromAPI &&
                                    (authRecord.getNwPasswordMode() == WifiNetworkRecord.PasswordMode.DynPwd);
                            authenticator.setUserCreds(nai, password, isDynamicPassword);
                            // Auth retry is turned off for GIS-style methods, so failover between
                            // records is handled by this state instead of being retried inside the
                            // authenticator.
                            authenticator.setAuthRetryEnabled(false);

                            authenticator.setSessionId(tempSessionId);

                            // Set this authentication attempt's HTTP timeout if a policy is set
                            TimeoutPolicy.Timeout timeout = PolicyManager.getInstance().getTimeout(wifiNetwork.ssid, TimeoutPolicy.TimeoutType.AUTH_POST_CRED);
                            String[] protocols = PolicyManager.getInstance().getTLSProtocols(wifiNetwork.ssid);
                            boolean allowedSecureSSL = ConfigManager.getInstance(appContext).allowedInSecureLogin(wifiNetwork.ssid);
                            // Without a timeout policy for this SSID, the authenticator keeps its
                            // own default timeout.
                            if (timeout != null) {
                                authenticator.setAuthTimeout(timeout.getDefaultTimeout());
                            }
                            authenticator.setTLSProtocols(protocols);
                            ConnectionLog.i(ownerName, new Object[]{"allowedInSecureLogin: ", allowedSecureSSL});
                            authenticator.setAllowedInSecureLogin(allowedSecureSSL);
                            
                            if (authenticator instanceof Flt2Authenticator) {
                                Flt2Authenticator fltAuth = (Flt2Authenticator)authenticator;
                                fltAuth.setForegroundInfo(
                                        AppVisibilityHelper.isCallerPresent(), 
                                        AppVisibilityHelper.isAppInForeground(), 
                                        data.getConnectionMode() ==  ConnectTrigger.USER_CONN);
                            }
                            authenticator.login(request);
                            ConnectionLog.i(ownerName, new Object[]{String.format("initiated login for network=%s with method: %s",
                                                                                  wifiNetwork.getSSID(),
                                                                                  authMethod)});
                            break;
                        }

                        case FLT1:
                        case FLT3:
                        {
                            ProviderConfig.ApiInfo activateDeviceApi = data.getInflightAuthApi();
                            // FLT1 and FLT3 need an activate-device URL. Without one, the login
                            // fails at once with 26003 and no AmIOn test.
                            if (activateDeviceApi != null && !TextUtil.isNullOrEmpty(activateDeviceApi.url)) {
                                Flt1LoginRequest request = new Flt1LoginRequest (data.getInflightAuthApi(), data.getInflightAuthCheckApi());
                                boolean isDynamicPassword = (authRecord.getNwPasswordMode() == WifiNetworkRecord.PasswordMode.DynPwd);
                                authenticator.setUserCreds(nai, password,isDynamicPassword);
                                authenticator.login(request);
                            } else {
                                ConnectionLog.e(ownerName, "flt1 activate device url not found");
                                handleErrorCode(26003, false);
                            }
                            break;
                        }
                        
                        case FHIS:
                        {
                            WifiIdentity identity = data.getFhisLoginData();
                            // If the payload has no FHIS identity, a blank one is created so that
                            // the SSID and BSSID can still be sent.
                            if (identity == null)
                            {
                                identity = new WifiIdentity();
                            }
                            identity.setSsid(wifiNetwork.getSSID());
                            identity.setBssid(wifiNetwork.getBSSID());
                            FhisLoginRequest request = new FhisLoginRequest(identity, amIOnList);

                            authenticator.login(request);
                            ConnectionLog.i(ownerName, new Object[]{String.format("initiated login for network=%s with method: %s",
                                                                                  wifiNetwork.getSSID(),
                                                                                  authMethod)});
                            break;
                        }
                        case FHIS2:
                        {
                            ConfigBundle bundle = new ConfigBundle(wifiNetwork.getSSID());
                            List<FHISConfig> configs = new LinkedList<FHISConfig>();
                            // When nwRecord is null, the bundle is sent with no configs and is not
                            // marked completed.
                            if (wifiNetwork.nwRecord != null) {
                                WifiNetworkRecord.Fhis2AuthConfig config = wifiNetwork.nwRecord.getFHIS2AuthConfig();
                                if (config != null) {
                                    // If we have IDs, build the configs from them
                                    if (config.getBlobIds().size() > 0) {
                                        List<FHISConfig> result = Fhis2DbHelper.getInstance(appContext).createConfigByID(config.getBlobIds());
                                        configs.addAll(result);
                                    } else if (config.useWildcard()) {
                                        // If we don't have IDs and we can use wildcard, build the configs from the SSID
                                        List<FHISConfig> result = Fhis2DbHelper.getInstance(appContext).createConfigBySSID(wifiNetwork.getSSID());
                                        configs.addAll(result);
                                    } else {
                                        // Cannot use Wildcard so something went wrong while building config
                                        ConnectionLog.e(ownerName, "Falling back to curation because of config error!!");
                                        // Marking the bundle completed with no configs makes the
                                        // authenticator finish without trying any FHIS
                                        // configuration.
                                        bundle.completed = true;
                                    }
                                } else {
                                    // There's no FHIS config in the network record to login
                                    bundle.completed = true;
                                }
                            }
                            bundle.configs.addAll(configs);
                            authenticator.login(bundle);
                            ConnectionLog.i(ownerName, new Object[]{
                                    String.format("Initiated login for network = %s with authMethod = %s", 
                                            wifiNetwork.getSSID(), authMethod)});
                            break;
                        }
                        case PRP1:
                        {
                            boolean isDynamicPassword = (authRecord.getNwPasswordMode() == WifiNetworkRecord.PasswordMode.DynPwd);
                                    authenticator.setUserCreds(nai, password, isDynamicPassword);

                            PRPLookupRequest request = new PRPLookupRequest (wifiNetwork.getSSID(), wifiNetwork.getCurrentAuthRecord().getNwRecord().getPRPAuthConfigs());
                            request.accumulator = data.getFlightInfoApi();
                            authenticator.login(request);
                            break;
                        }
                        case DS:
                        {
                            // Retry inside the Ixvirio authenticator is enabled only when this
                            // is the network's single auth record, because there is nothing else
                            // to fail over to.
                            boolean isSingleRecord = wifiNetwork.getAuthRecords().size() == 1? true: false;
                            
                            AuthResult request = new AuthResult(httpResponse, amIOnList);
                            authenticator.setAuthRetryEnabled(isSingleRecord);
                            authenticator.login(request);
                            ConnectionLog.i(ownerName, new Object[]{String.format("initiated login for network=%s with method: %s",
                                                                                  wifiNetwork.getSSID(),
                                                                                  authMethod)});
                            break;
                        }
                        default:
                        {
                            ConnectionLog.e(ownerName, String.format("invalid login call for Network=%s with method: %s",
                                                                     wifiNetwork.getSSID(),
                                                                     authMethod));
                            break;
                        }
                    }
                }
                else
                {
                    ConnectionLog.e(ownerName, "Authenticator is null!! AuthMethod = ", authMethod);
                }
            }
        }
        else
        {
            ConnectionLog.e(ownerName, "Creds are null!!");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCaptchaNotification(CaptchaNotification captchaNotification)
    {
        ConnectionLog.i(ownerName, new Object []{"got CaptchaNotification, capthca state: " + captchaNotification.getCaptchaState()});
        LoginDataEvent payload = (LoginDataEvent)super.getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        ConnectionState state = null;
        
        CaptchaNotification.CaptchaState captchaState = captchaNotification.getCaptchaState();
        switch (captchaState)
        {
            case DisplayCaptcha:
                state = ConnectionState.CAPTCHA_PENDING;
                String captchaUrl = captchaNotification.getCaptchaUrl();
                if (captchaUrl != null)
                {
                    wifiNetwork.setCaptchaURL(captchaUrl);
                }
                break;
            case CaptchaSuccess:
                state = ConnectionState.CAPTCHA_SUCCESS;
                break;
            case GatewayReject:
                state = ConnectionState.CAPTCHA_GATEWAY_REJECTED;
                break;
            case Timeout:
                state = ConnectionState.CAPTCHA_TIMEOUT;
                break;
            case CloseCaptchaLoginFail:
                state = ConnectionState.CAPTCHA_CLOSE_LOGIN_FAILED;
                break;
            default:
                state = ConnectionState.CAPTCHA_FAILED;
                break;
        }

        // broadcast the connection event
        super.broadcastConnectionEvent(state, wifiNetwork);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDSAuthNotification(DSAuthNotification message)
    {
        if (message == null)
        {
            ConnectionLog.e(ownerName, "received null Ixvirio auth notification during login");
            return;
        }

        int code = message.getResponseCode();
        ConnectionLog.i(ownerName, new Object[]{String.format("received Ixvirio code=%d", code)});

        // A 106 asks for terms and conditions and is not a final result, so the login is not
        // logged as completed for it.
        if (code != 106) logLoginCompleted(connectionManager.getCurrentSessionId());

        switch (code)
        {
            case 50:
            case 51:
            case 52:
            case 53:
                succeedWithDefault();
                break;
                
            // responseCode for TC accept
            case 106:
                onTcMessage(message.getTCMsg());
                break;
                
            case 151:
                // Ixvirio code 151 is reported as 18254. The other failures are mapped to the
                // 18xxx range and never force an AmIOn test.
                handleErrorCode(18254, false);
                break;

            case 18101:
                handleErrorCode(18101, false);
                break;

            case 100:
                failWithCode(18100);
                break;

            default:
                // any other code is a login failure
                failWithCode(18001);
                break;
        }
    }
   
    /**
     * The LoggingInState will call login() to start a login attempt.
     */
    @Override
    public void onEnter()
    {
        super.onEnter();

        // clear the errorCodes object.
        errorCodes = new ArrayList<Integer>();

        // cast the event to get the state payload
        LoginDataEvent payload = (LoginDataEvent) super.getPayload();
        // A null payload leaves the state without posting any event, and errorCodes has already
        // been reset by this point.
        if (payload == null)
        {
            ConnectionLog.e(ownerName, "received null LoginPayload, will not initiate login");
            return;
        }

        if (!canProceedForLogin(payload))
        {
            ConnectionLog.e(ownerName, "cannot proceed to login");
            return;
        }
        
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        // notify the UI that we are logging in
        super.broadcastConnectionEvent(ConnectionState.LOGGING_IN, wifiNetwork);

        // add the authentication method and user agent information for this
        // particular network to the diagnostics accumulator
        addDiagnosticsAuthenticationTrace(wifiNetwork);

        startLogin(payload);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFHIS2AuthNotification(FHIS2AuthNotification fhisAuthNotification)
    {
        if (fhisAuthNotification == null)
        {
            ConnectionLog.e(ownerName, "Received null FHIS2AuthNotification");
            return;
        }

        int responseCode = fhisAuthNotification.getResponseCode();
        boolean amIonSucceeded = fhisAuthNotification.isAmIonSucceeded();

        ConnectionLog.i(ownerName, new Object[]{
                String.format("Received %d FHIS2 responseCode", responseCode)});

        // Set status codes and send login result
        if (amIonSucceeded)
        {
            // map the responseCode to a success code
            int status = toSuccessCode(responseCode);

            // Before we broadcast the success event, we add some of the accumulator updates
            // from our authentication attempt into our global accumulator.
            updateAuthAccumulator(status, "1");

            sendLoginSuccessEvent(status);
        }
        else
        {
            // Without AmIOn success, only these FHIS2 codes count as success. Every other code
            // forces a post-failure AmIOn test.
            switch (responseCode)
            {
                case 27050:
                case 27051:
                case 27052:
                case 27056:
                    sendLoginSuccessEvent(responseCode);
                    break;

                default:
                    handleErrorCode(responseCode, true);
                    break;
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFHISAuthNotification(FHISAuthNotification fhisAuthNotification)
    {
        if (fhisAuthNotification == null)
        {
            ConnectionLog.e(ownerName, "received null FHIS auth notification during login");
            return;
        }

        int responseCode = fhisAuthNotification.getResponseCode();
        ConnectionLog.i(ownerName, new Object[]{String.format("received FHIS code=%d", responseCode)});

        // Set status codes and send login result
        switch (responseCode)
        {
            case 22000:
            case 22100:
            case 22200:
            case 22300:
                // Every FHIS success code is reported as 22000.
                sendLoginSuccessEvent(22000);
                break;

            default:
                handleErrorCode(responseCode, false);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFLT1AuthNotification(FLT1AuthNotification fltAuthNotification)
    {
        if (fltAuthNotification == null)
        {
            ConnectionLog.e(ownerName, "received null FLT1 auth notification");
            return;
        }

        int responseCode = fltAuthNotification.getResponseCode();
        ConnectionLog.i(ownerName, new Object[]{"received FLT1 code:", responseCode});

        // Set status codes and send login result
        switch (responseCode)
        {
            case 26000:
            case 26050:
                sendLoginSuccessEvent(responseCode);
                break;
            default:
                handleErrorCode(responseCode, false);
                break;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFLT2AuthNotification(FLT2AuthNotification fl2AuthNotification)
    {
        if (fl2AuthNotification == null)
        {
            ConnectionLog.e(ownerName, "Received null FLT2AuthNotification");
            return;
        }

        int responseCode = fl2AuthNotification.getResponseCode();
        ConnectionLog.i(ownerName, new Object[]{
                String.format("Received %d FLT2 responseCode", responseCode)});

        switch (responseCode)
        {
            case 17050:
                ConnectionLog.i(ownerName, new Object[]{String.format("RedirectionUrl = %s", fl2AuthNotification.getRedirectionUrl())});
                // same as GIS auth check.
                storeLogOffUrl();
                sendLoginSuccessEvent(responseCode);
                break;
            default:
                handleErrorCode(responseCode, fl2AuthNotification.performPostAuthAmIOn());
                break;
        }
    }

    /**
     * This method will handle the results of a GIS authentication.
     *
     * Response codes above 900000, 14407 and 17050 are treated as a login success.
     *
     * @param gisAuthNotification GisAuthNotification
     */
    @Override
    protected void onGisAuthNotification(GisAuthNotification gisAuthNotification)
    {
        if (gisAuthNotification == null)
        {
            ConnectionLog.e(ownerName, "received null gis auth notification during login");
            return;
        }

        int responseCode = gisAuthNotification.getResponseCode();
        ConnectionLog.i(ownerName, new Object[]{String.format("received GIS response code=%d", responseCode)});

        logLoginCompleted(connectionManager.getCurrentSessionId());

        // 900000 is the boundary for success codes produced by toSuccessCode from six-digit codes;
        // for example 17103 maps to 917103, which passes this check.
        if ((responseCode > 900000) || (responseCode == 14407) || (responseCode == 17050))
        {
            // After a successful GIS authentication, store the URL of the
            // logout page for this network.
            storeLogOffUrl();
            sendLoginSuccessEvent(responseCode);
        }
        else
        {
            // for 17100, broadcast the ISEEL auth of the current record
            if (responseCode == 17100) {
                broadcastISeelAuth(gisAuthNotification);
            }

            handleErrorCode(responseCode, gisAuthNotification.isPerformPostAuthAmIOn());
        }
    }


    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPRP1AuthNotification(PRPAuthNotification prpAuthNotification)
    {
        if (prpAuthNotification == null) 
        {
            ConnectionLog.e(ownerName, "Received null PRPAuthNotification");
            return;
        }
        
        int responseCode = prpAuthNotification.getResponseCode();
        ConnectionLog.i(ownerName, new Object[] { String.format("Received %d PRP1 responseCode", responseCode) });
        
        // Set status codes and send login result
        switch (responseCode)
        {
            case 28050:
            case 28051:
            case 28052:
                sendLoginSuccessEvent(responseCode);
                break;

            default:
                handleErrorCode(responseCode, true);
                break;
        }
    }

    /**
     * Called when this state is being exited.
     */
    @Override
    public void onExit()
    {
        super.onExit();
    }

    /**
     * This method will construct a login failed event and send it to our state machine.
     *
     * @param wifiNetwork WifiNetwork
     * @param authMethod AuthMethod
     * @param responseCode int
     */
    protected void sendLoginFailedEvent(WifiNetwork wifiNetwork,
                                        AuthMethod  authMethod,
                                        ConnectTrigger connectMode,
                                        int         responseCode,
                                        int         delay,
                                        boolean     isConnectFromAPI)
    {
        StateMachineEvent loginEvent = new LoginFailedEvent(responseCode,
                                                            authMethod,
                                                            connectMode,
                                                            wifiNetwork,
                                                            errorCodes,
                                                            isConnectFromAPI);

        loginEvent.setAccumulator(accumulator);
        // The delay is passed through to postEvent. Callers here pass 0, which posts the event
        // without a delay.
        super.postEvent(loginEvent, delay);
    }

    /**
     * 
     * @param wifiNetwork WifiNetwork
     * @param authMethod AuthMethod
     * @param responseCode int
     * @param failureCodes List<Integer>
     */
    protected void sendLoginFailedEvent(WifiNetwork wifiNetwork,
                                        AuthMethod  authMethod,
                                        ConnectTrigger connectMode,
                                        int         responseCode,
                                        List<Integer> failureCodes,
                                        boolean     isConnectFromAPI)
    {
        StateMachineEvent loginEvent = new LoginFailedEvent(responseCode,
                                                            authMethod,
                                                            connectMode,
                                                            wifiNetwork,
                                                            failureCodes,
                                                            isConnectFromAPI);

        loginEvent.setAccumulator(accumulator);
        super.postEvent(loginEvent);
    }

    /**
     * This method will send a login success event to our state machine.
     *
     * @param responseCode int
     */
    protected void sendLoginSuccessEvent(int responseCode)
    {
        LoginDataEvent  payload = (LoginDataEvent) super.getPayload();
        WifiNetwork     wifiNetwork = (WifiNetwork) payload.getNetwork();
        
        // mark the user probe success for user probe auth records
       NaiCredentialBuilder auth = wifiNetwork.getCurrentAuthRecord();
        // auth is checked for null here, but the event built next calls auth.getAuthMethod(), so a
        // current auth record is required.
        wifiNetwork.setUserProbSuccess(auth != null && auth.isThemisUserProbe());
        boolean isConnectFromAPI = isCredentialsFromApi(payload);
        StateMachineEvent loginEvent = new LoginSuccessEvent(responseCode,
                auth.getAuthMethod(),
                payload.getConnectionMode(),
                wifiNetwork,
                errorCodes,
                isConnectFromAPI);

        loginEvent.setAccumulator(accumulator);
        super.postEvent(loginEvent);
    }

    /**
     * This class is the return call back listener implementation for our Am i On test request.
     * After the amion detection is done we are advised of the result.
     */
    private class AmIonTestCallback implements AmIOnChecker.StatusListener
    {
        /**
         * This call back will be invoked once the AmIon test is complete.
         *
         * @param connStatus connection status of the test
         * @param urlId int
         */
        @Override
        public void onTestAmIOnCallback(final AmIOnChecker.ConnectionStatus connStatus, final int urlId)
        {
            // Results that arrive after this state is no longer active are dropped, so a late
            // AmIOn result cannot post a login event for a state the machine has left.
            if (isActive())
            {               
                if (connStatus == AmIOnChecker.ConnectionStatus.CONNECTED) 
                {
                    ConnectionLog.i(ownerName, new Object[] {"Post login fail connectivity amIon result: CONNECTED" });
                    // The failed login's error code becomes a success code when the AmIOn test
                    // shows connectivity, for example 17103 becomes 917103. This relies on
                    // lastErrorCode having been set by handleErrorCode before the test was
                    // started.
                    int status = toSuccessCode(lastErrorCode);
                    updateAuthAccumulator(status, "1");
                    sendLoginSuccessEvent(status);
                } 
                else 
                {
                    ConnectionLog.i(ownerName, new Object[] {"Post login fail connectivity amIon result: Not connected, proceeding with LoginFailure" });   
                    // A not-connected result goes through the normal failure path, which can still
                    // fail over to the next enabled auth record.
                    recordLoginFailure(lastErrorCode);
                }
            }
        }
    };

}
