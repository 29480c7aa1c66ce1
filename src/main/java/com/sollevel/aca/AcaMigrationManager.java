/*
 * Drives a one-request-at-a-time exchange with a credential server that moves the user from their
 * existing credentials to server-assigned ones, and can restore the originals. A singleton
 * subscribes to provisioning, connection, email-address and reissue events, then posts start
 * events to a small idle/in-progress state machine. The in-progress state builds a JSON body from
 * device data, configuration and UserPref and posts it over HTTP, using the AcaRequestType ordinal
 * as the request id. The HTTP callback branches on status and the response's "result" field: it
 * stores credentials, records the exchange, updates the persisted UI state, deactivates, or
 * schedules a retry. It then posts a done event that returns the machine to idle. The request,
 * retryCount and lastSendEmailResponse fields carry state between sending and handling.
 */
package com.sollevel.aca;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.core.ResourceIds;
import app.activation.ProvisionManager;
import app.events2.EventCenter;
import app.events3.AppEventHandler;
import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.connect.model.AssignmentType;
import app.connect.model.AuthMethod;
import app.connect.model.NetworkType;
import app.network.ConnectionManager;
import app.wifi.WifiNetwork;
import app.profile.AccountsConfigParser;
import app.profile.AcaPreferences;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.events.OMEventReceiver;
import app.sqm.SqmRecordHelper;
import app.util.ConnectConfig;
import app.util.CoreUtil;
import app.util.DeviceIdentifier;
import app.util.EncryptionUtil;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.sollevel.events.OMAcaMigrationResponseEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcaMigrationManager {

	/**
	 * Used as the log tag and also passed as the state machine's tag.
	 */
	private static final String TAG = "OM.AcaMigrationManager";
	/**
	 * Pattern for the GMT timestamps written into both the recorded request and the recorded
	 * response, with milliseconds and a zone offset.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
	/**
	 * Together with AUTO_ASSIGNED, the only "credtype" values handleSuccessResponse applies; both
	 * are compared case-insensitively.
	 */
	private final static String ACA_MIGRATED = "ACAMigrated";
	/**
	 * Code passed to ActivationLog.collectLog whenever a response needs logs gathered.
	 */
	private static final String ACA_MIGRATION_CODE = "ACA_MIGRATION";
	private static final String AUTO_ASSIGNED = "AutoAssigned";

	/**
	 * 3 * 60 * 1000 = 180000 ms, the delay before re-posting an AcaCredRequest after an
	 * "AuthorizedRetryLater" result.
	 */
	private static final int RETRY_TIME = 3 * 60 * 1000;
	/**
	 * With retryCount starting at 0, at most three delayed retries are posted; the next
	 * "AuthorizedRetryLater" resets the count and stops retrying.
	 */
	private static final int MAX_RETRY_COUNT = 3;

	// JSON parameters
	private static final String PREFIX = "prefix";
	/**
	 * These keys are shared by the outgoing request bodies and by the parsing of the response's
	 * "credentials" object, so renaming one changes both.
	 */
	private static final String USERNAME = "username";
	private static final String DOMAIN = "domain";
	private static final String PASSWORD = "password";
	private static final String TARGET_CLASS = "targetclass";
	private static final String TARGET_PLATFORM = "targetplatform";
	private static final String PROD_NAME = "prodname";
	private static final String PROD_VERSION = "prodversion";
	private static final String LANG = "lang";
	private static final String GUID = "guid";
	private static final String PROFILE = "profile";
	private static final String CUSTOMER = "customer";
	private static final String MANUFACTURER = "manufacturer";
	private static final String MODEL = "model";
	private static final String DIALER_ID = "dialerid";
	private static final String EMAIL_ADDRESS = "emailaddress";
	
	/**
	 * Created once by getInstance; appContext is static and set only by the constructor, so later
	 * getInstance calls ignore their context argument.
	 */
	private static AcaMigrationManager instance;
	private static Context appContext;
	private AppEventHandler callback;
	AcaRequestStateMachine stateMachine;
	private AcaProvisionListener provisionListener;
	private AcaReissueEventListener reissueListener;
	private ConnectionProgressListener connectionListener;
    private AcaEmailAddressListener emailAddressListener;
	/**
	 * Counts only "AuthorizedRetryLater" retries; every other result resets it to 0.
	 */
	private int retryCount = 0;
	/**
	 * Replaced each time a request body is built, then reused for the recording event and for
	 * every OMAcaStateChangeEvent, so those events describe the most recently built exchange. It
	 * is null until the first body is built.
	 */
	AcaExchange request;
	/**
	 * Updated only for SendEmail and RsUserRetry responses; see notifyAcaSendEmailResponse.
	 */
	private AcaSendEmailResponse lastSendEmailResponse =  null;

	/**
	 * Persisted in AcaPreferences as an ordinal, and launchAcaUI turns it back into a constant
	 * with values()[n]. Reordering or inserting constants therefore changes the meaning of
	 * already-saved values.
	 */
	public enum AcaUiState  {
      NONE,
      EMAIL_VERIFICATION_START, 
      EMAIL_VERIFIED, 
      ENTER_ACTIVATION_CODE, 
      ACTIVATION_CODE_ENTERED, 
      SUCCEEDED, 
      DEACTIVATED, 
      RS_USER_TRY_AFTER_AUTH_SUCCESS
	};
	
	/**
	 * Outcome reported to listeners and the UI for email-submission and RsUserRetry requests; INIT
	 * marks the start of email verification.
	 */
	public enum AcaSendEmailResponse  {
		INIT,
		HTTPINTERFACE_ERRORS,
	    INVALID_EMAIL_COMPANY_NOT_FOUND, 
	    VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND,
	    EMAIL_SENT,
	    RS_USER_RETRY_FAILED
	};
	
	/**
	 * The state machine is created and started before any listener is subscribed, so a listener
	 * that fires at once can already post to it.
	 */
	private AcaMigrationManager(Context context) {
		AcaMigrationManager.appContext = context;
		stateMachine = new AcaRequestStateMachine(appContext, "OM.AcaMigrationStateMachine", TAG);
		subscribeConnectionEvents();
		subscribeReissueEvents();
		subscribeEmailAddressEvents();
		subscribeProvisionEvents();
		SqmRecordHelper.registerAcaMigrationListener(appContext);
	}

	

	/**
	 * Synchronized so concurrent first calls cannot build two managers, each with its own state
	 * machine and subscriptions.
	 */
	public static synchronized AcaMigrationManager getInstance(Context ctx) {
		if (instance == null) {
		    instance = new AcaMigrationManager(ctx);
		}
		return instance;
	}

	/**
	 * Picks at most one request. A first migration takes priority. A reissue is considered only
	 * when checkReissue is true, which is the CONNECTED path and not the provisioning path. Each
	 * kind is gated by its own attempt timestamp through isDayElapsed. Example: a stored migration
	 * timestamp of 0 always passes the gate.
	 */
	private synchronized void startAcaRequestIfNeeded(boolean checkReissue) {
		AcaRequestType requestType;
		// check for first time migration or re-migration
		if (shouldStartAcaMigration()
				&& isDayElapsed(ApplicationPrefs.getInstance(appContext).getACAMigrationAttemptTS())) {
			requestType = AcaRequestType.AcaCredRequest;
		} else if (checkReissue && isReissueNeeded()
				&& isDayElapsed(ApplicationPrefs.getInstance(appContext).getACAReissueAttemptTS())) {
			requestType = AcaRequestType.AcaCredReissueRequest;
		} else {
			// Reached when neither request is due. Credentials marked ACA_MIGRATED are reverted if
			// the accounts configuration no longer enables the feature.
			final ConfigManager configManager = ConfigManager.getInstance(appContext);
			boolean isACAEnabledInAccounts = configManager.isACAEnaledInAccounts();
			AssignmentType credType = UserPref.getInstance(appContext).getCredType();
			// Unlike shouldStartAcaMigration, this checks only ACA_MIGRATED, so AUTO_ASSIGNED
			// credentials are not reverted here.
			boolean isACAMigrated = credType == AssignmentType.ACA_MIGRATED;

		    if (!isACAEnabledInAccounts && isACAMigrated) {
				ActivationLog.info(TAG, "ACA is disabled in accounts, and ACAMigrated credentials are available..");
	            // restore previous non-migrated credentials..
		        restoreNonAcaCredentials(configManager);
		    }
		    return;
		}
		// The transition table defines AcaRequestStartEvent only from the idle state.
		postAcaRequestStart(requestType);
	}

	/**
	 * Called at the end of handleServerResponse only for results that leave callbackNotification
	 * true; it dereferences callback directly.
	 */
	private void handleCallbackNotifications() {
		callback.handleNotifications();
		return;
	}

	// register AppEventHandler callback
	public void registerCallback(AppEventHandler cb) {
		callback = cb;
		return;
	}

	/**
	 * Unsubscribing the previous listener first means a repeated call replaces the subscription
	 * instead of adding a second receiver; the three methods below follow the same pattern.
	 */
	void subscribeReissueEvents() {
		if (reissueListener != null) {
		    EventCenter.getInstance().unsubscribe(reissueListener);
		}
		reissueListener = new AcaReissueEventListener();
		EventCenter.getInstance().subscribe(OMRequestAcaReissueEvent.class, reissueListener);
		return;
	}

	void subscribeConnectionEvents() {
		if (connectionListener != null) {
		    EventCenter.getInstance().unsubscribe(connectionListener);
		}
		connectionListener = new ConnectionProgressListener();
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionListener);
		return;
	}

	void subscribeEmailAddressEvents() {
        if (emailAddressListener != null) {
            EventCenter.getInstance().unsubscribe(emailAddressListener);
        }
        emailAddressListener = new AcaEmailAddressListener();
        EventCenter.getInstance().subscribe(OMAcaEmailAddressProvidedEvent.class, emailAddressListener);
    }

    private void subscribeProvisionEvents() {
        if (provisionListener != null) {
            EventCenter.getInstance().unsubscribe(provisionListener);
        }
        provisionListener = new AcaProvisionListener();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);
    }
    
	/**
	 * Moves the machine from in-progress back to idle. It is posted after each HTTP callback and
	 * when the in-progress state times out.
	 */
	public void sendAcaRequestDoneEvent() {
		AcaRequestDoneEvent event = new AcaRequestDoneEvent();
		stateMachine.postEvent(event);
		return;
	}

	/**
	 * emailAddress may be null, as the LOGIN_SUCCESS path passes null for an AcaCredRequest.
	 */
	public void sendAcaRequestStartEvent(AcaRequestType requestType, String emailAddress) {
		AcaRequestStartEvent event = new AcaRequestStartEvent(requestType, emailAddress);
		stateMachine.postEvent(event);
		return;
	}

	/**
	 * delayedTime is in milliseconds as RETRY_TIME is; the payload carries no email address.
	 */
	public void sendStartAcaRequestDelayedEvent(AcaRequestType requestType, int delayedTime) {
		AcaRequestStartEvent event = new AcaRequestStartEvent(requestType);
		stateMachine.postEvent(event, delayedTime);
		return;
	}

	/**
	 * Fills the response half of the current exchange and broadcasts it. The credential string is
	 * built only when acaResponseCode equals "Success" exactly (case-sensitive), and error paths
	 * pass an empty code, so they record no credential.
	 */
	private void sendRecordingEvent(String httpResponseCode, String error, String acaResponseCode, String json) {
		String cred = "";
		if (acaResponseCode.equals("Success")) {
			cred = buildCredentialsFromJson(json);
		}
		// Writes into the request field, so a request body must have been built before any
		// response is recorded.
		setRecordingFields(request.response, httpResponseCode, error, acaResponseCode, cred);
	
		OMAcaMigrationRecordingEvent event = new OMAcaMigrationRecordingEvent(request);
		EventCenter.getInstance().broadcast(event);
		return;
	}

	/**
	 * The callback supplies the intent handed to deactivation; when there is no callback,
	 * deactivation still runs with a null intent.
	 */
	private void onUserSuspendedInActivated() {
	    Intent uninstallIntent = null;
        if (callback != null) {
            uninstallIntent = callback.handleUserSuspendedInActivated();
        } else {
            ActivationLog.error(TAG, "handleUserSuspendedInActivated : Callback is null!");
        }
        deactivateForAca(uninstallIntent, OMAcaStateChangeEvent.AcaState.aca_user_suspended_deactivated);
	}

	private void onUserSuspendedInDeactivated() {
	    if (callback != null) {
	        callback.handleUserSuspendedInDeactivated();
	    } else {
            ActivationLog.error(TAG, "handleUserSuspendedInDeactivated : Callback is null!");
        }
	}

	// check if at least one day has passed since the aca attempt
	private boolean isDayElapsed(long lastAcaCheckTS) {
		long currentTS = System.currentTimeMillis();
		ActivationLog.info(TAG, "Current timestamp:", String.valueOf(currentTS), " Last check timestamp:", String.valueOf(lastAcaCheckTS));
		if (currentTS - lastAcaCheckTS >= 86400000L) {
			if (lastAcaCheckTS > 0) {
				ActivationLog.info(TAG, "24 hrs have elapsed");
			}
			return true;
		 } else {
			ActivationLog.info(TAG, "24 hrs have not elapsed");
		 }
		 return false;
	}

	/**
	 * True when the identity (username or domain) or the dynamic data (auth token or secret) is
	 * missing; any one missing value triggers a reissue.
	 */
	private boolean isAcaCredEmpty() {
		UserPref userPref = UserPref.getInstance(appContext);
		String username = userPref.getUserName();
		String domain = userPref.getDomain();
		if (TextUtil.isNullOrEmpty(username) || TextUtil.isNullOrEmpty(domain)) {
		    return true;
		}
		String authToken = userPref.getAcaUserAuthToken();
		String secret = userPref.getAcaSecret();
		if (TextUtil.isNullOrEmpty(authToken) || TextUtil.isNullOrEmpty(secret)) {
				ActivationLog.info(TAG, "isACACredEmpty: dynamic password param/s missing, re-issue required..");
				return true;		
		}						
		return false;
	}

	/**
	 * True only when the accounts configuration enables the feature and the stored credential type
	 * is neither ACA_MIGRATED nor AUTO_ASSIGNED.
	 */
	private boolean shouldStartAcaMigration() {
		boolean isACAEnabledInAccounts = ConfigManager.getInstance(appContext).isACAEnaledInAccounts();
		AssignmentType credType = UserPref.getInstance(appContext).getCredType();
		boolean isACAMigrated = (credType == AssignmentType.ACA_MIGRATED) || (credType == AssignmentType.AUTO_ASSIGNED);
		
		if (isACAEnabledInAccounts) {
			if (!isACAMigrated) {
				ActivationLog.info(TAG, "ACA is enabled in accounts, but ACA credentials are not available..initiating ACA migration process");
				return true;
			} else {
				ActivationLog.info(TAG, "Already migrated to ACA");
			}
		}
		return false;
	}

    /**
     * Both the operation state and the result must match; a completed but failed provision does
     * not count.
     */
    private boolean isProvisionSuccess(ProvisionManager.ProvisionState state, ProvisionManager.ProvisionResult result) {
        if (state == ProvisionManager.ProvisionState.PROVISION_COMPLETED && result == ProvisionManager.ProvisionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * Fills the recorded copy of the request. The password itself is not stored; only its presence
     * is kept, as the text "true" or "false". The timestamp is taken when the body is built, not
     * when it is sent.
     */
    private void setRequestFields(AcaExchange.AcaRequest req, String lang, String targetPlatform, String targetClass, 
            String prodName, String prodVersion, String guid, String manufacturer, 
            String model, String username, boolean passwordPresent, String profile, 
            String customer, String emailAddress, String dialerId, String sessionIdPrefix, AcaRequestType reqType) {
        
        req.setLang(lang);
        req.setTargetplatform(targetPlatform);
        req.setTargetclass(targetClass);
        req.setProductname(prodName);
        req.setProductversion(prodVersion);
        req.setGuid(guid);
        req.setManufacturer(manufacturer);
        req.setModel(model);
        req.setUsername(username);
        req.setPasswordpresent(String.valueOf(passwordPresent));
        req.setProfileid(profile);
        req.setCustomerid(customer);
        req.setTimestamp(TimeUtil.getGMTTimeStamp(TIME_FORMAT));
        req.setEmailaddress(emailAddress);
        req.setRequestType(reqType);
        req.setDialerid(dialerId);
        req.setSessionIdentifierPrefix(sessionIdPrefix);
    }

    /**
     * The username argument receives the full credential string built by buildCredentialsFromJson,
     * or "" when none was built.
     */
    private void setRecordingFields(AcaExchange.AcaResponse response, String httpResponseCode, String error, 
            String acaMigrationResponse, String username) {
        
        response.setHttpResponseCode(httpResponseCode);
        response.setError(error);
        response.setAcaMigarationResponseCode(acaMigrationResponse);
        response.setUsername(username);
        response.setTimestamp(TimeUtil.getGMTTimeStamp(TIME_FORMAT));
    }

    /**
     * The order matters. The dynamic data is cleared first so the credentials no longer read as
     * server-assigned. Account settings are re-enabled and accounts rebuilt. The saved non-server
     * credentials are then applied. AcaPreferences is cleared last because the values restored
     * here are read from it.
     */
    private void restoreNonAcaCredentials(ConfigManager configManager) {
        ActivationLog.info(TAG, "Restoring non-aca creds");
        UserPref userPref = UserPref.getInstance(appContext);
        
        //clear existing creds first
        userPref.setDynamicCredData("", "", "", "");
        
        // Re enable accounts, which may have been disabled when ACA migration occurred
        ApplicationPrefs.getInstance(appContext).enableAccountSettings(true);
        // re-create app accounts..
        configManager.createAccounts();
        // Read after createAccounts so allowEditCache reflects the rebuilt accounts.
        AccountsConfigParser accounts = configManager.getAccounts();
        userPref.setCredentials(AcaPreferences.getNonAcaPrefix(appContext),
                AcaPreferences.getNonAcaUserName(appContext),
                AcaPreferences.getNonAcaDomain(appContext),
                accounts.allowEditCache());
        // restore non aca password
        String password = AcaPreferences.getNonAcaPwd(appContext);
        // A missing saved password becomes "", so the restored password is never null.
        password = password != null ? password : "";
        userPref.setPassword(password);
        AcaPreferences.clearPref(appContext);
        // Carries whatever exchange was last built in this process, possibly none.
        EventCenter.getInstance().broadcast(new OMAcaStateChangeEvent(OMAcaStateChangeEvent.AcaState.reverted_to_manual_assigned, request, AssignmentType.MANUAL_ASSIGNED));
    }
	
	/**
	 * requestType is the HTTP request id, i.e. the AcaRequestType ordinal of the request that
	 * produced this response. Each field is optional. Missing fields become "", except password,
	 * which stays null so the stored password is left unchanged.
	 */
	private synchronized void handleSuccessResponse(String json, int requestType) {
		try {
			String prefix = "";
			String username = "";
			String domain = "";
			String password = null;
			String credtype = "";
			String activationemail = "";
			String secret = "";
			String authToken = "";
			String sessionIdentifierPrefix = "";
			JSONObject jsonObject = new JSONObject(json);
			// Without a "credentials" object every value stays empty; credtype is then empty and
			// the warning branch below applies nothing.
			if (!jsonObject.isNull("credentials")) {
				JSONObject prov = jsonObject.getJSONObject("credentials");
				// get prefix
				if (!prov.isNull(PREFIX)) {
					prefix = prov.getString(PREFIX);
				} else {
					ActivationLog.info(TAG, "handleSuccessResponse: prefix value is null");
				}
	
				// get username
				if (!prov.isNull(USERNAME)) {
					username = prov.getString(USERNAME);
				} else {
					ActivationLog.info(TAG, "handleSuccessResponse: username value is null");
				}
	
				// get domain
				if (!prov.isNull(DOMAIN)) {
					domain = prov.getString(DOMAIN);
				} else {
					ActivationLog.info(TAG, "handleSuccessResponse: domain value is null");
				}
	
				// get password
				if (!prov.isNull(PASSWORD)) {
					password = prov.getString(PASSWORD);
				} else {
					ActivationLog.info(TAG, "handleSuccessResponse: password value is null");
					password = null;
				}
	
				// get credtype
				if (!prov.isNull("credtype")) {
					credtype = prov.getString("credtype");
				} else {
					ActivationLog.info(TAG, "handleSuccessResponse: credtype value is null");
				}
	
				// get activationemail
				if (!prov.isNull("activationemail")) {
					activationemail = prov.getString("activationemail");
				} else {
					ActivationLog.info(TAG, "handleSuccessResponse: activationemail value is null");
				}
	
				// get secret
				if (!prov.isNull("secret")) {
					secret = prov.getString("secret");
				} else {
					ActivationLog.info(TAG, "handleSuccessResponse: secret value is null");
				}
	
				// get authToken
				if (!prov.isNull("authtoken")) {
					authToken = prov.getString("authtoken");
				} else {
					ActivationLog.info(TAG, "handleSuccessResponse: authtoken value is null");
				}

				// get sessionIdentifierPrefix
				if (!prov.isNull("sessionIdentifierPrefix")) {
					sessionIdentifierPrefix = prov.getString("sessionIdentifierPrefix");
				} else {
					ActivationLog.info(TAG, "handleSuccessResponse: sessionIdentifierPrefix value is null");
				}
			}
			String dialerId = "";
			// dialerId is read from the top level of the response, not from inside "credentials".
			if (!jsonObject.isNull("dialerId")) {
				dialerId = jsonObject.getString("dialerId");
			} else {
				ActivationLog.info(TAG, "handleSuccessResponse: dialerId value is null");
			}
	
			// only "ACAMigrated" and "AutoAssigned" credentials are applied,
			// other credential types are ignored
			if (!TextUtil.isNullOrEmpty(credtype)
					&& (credtype.equalsIgnoreCase(ACA_MIGRATED) || credtype
							.equalsIgnoreCase(AUTO_ASSIGNED))) {

				// The current credentials are saved as non-server credentials before
				// setCredentials overwrites them; reversing the order would save the new ones. A
				// reissue skips this, so the originally saved credentials survive reissues.
				if (AcaRequestType.AcaCredRequest.ordinal() == requestType || AcaRequestType.RsUserRetry.ordinal() == requestType) {
					ActivationLog.info(TAG, "aca migration request succeeded..");
					// Store non-aca credentials
					storeNonAcaCredentials();
					AcaPreferences.setAcaUIState(appContext, AcaUiState.SUCCEEDED.ordinal());
					notifyAcaSucceeded();
				}  
				ActivationLog.infoFiltered(2, TAG, "Received aca creds- prefix:", prefix, " username:",
						CoreUtil.addEncDelimiter(username), " domain:", domain);

				UserPref userPref = UserPref.getInstance(appContext);
				userPref.setSessionIdentifierPrefix(sessionIdentifierPrefix);
				userPref.setCredentials(prefix, username, domain, true);
				// A null password means the response had none, so the stored password is kept.
				if (password != null) {
					userPref.setPassword(password);
				}
				// For a reissue, credtype is replaced by the type UserPref reports after
				// setCredentials. If that is neither known type, the server's value is kept.
				boolean isReissue = AcaRequestType.AcaCredReissueRequest.ordinal() == requestType;
				// need to get the updated credentials type after the set credentials call 
				// if it is acacredreissue request 
				if (isReissue) {
					AssignmentType assignType = userPref.getCredType();
					if (assignType == AssignmentType.ACA_MIGRATED) {
						credtype = ACA_MIGRATED;
					} else if (assignType == AssignmentType.AUTO_ASSIGNED) {
						credtype = AUTO_ASSIGNED;
					}
				}
				// Stores the values that isAcaCredEmpty checks, so after this a reissue is no
				// longer needed for missing data.
				userPref.setDynamicCredData(credtype, activationemail, secret, authToken);
				// disable account settings and re-create app accounts
				ApplicationPrefs.getInstance(appContext).enableAccountSettings(false);
				ConfigManager configMgr = ConfigManager.getInstance(appContext);
				configMgr.createAccounts();
				ActivationLog.info(TAG, "Migrated to or received AutoAssigned credentials.");
	
				saveDialerId(dialerId);

				if (isReissue) {
					ActivationLog.info(TAG, "aca cred reissue request succeeded..");
					EventCenter.getInstance().broadcast(new OMAcaStateChangeEvent(
							OMAcaStateChangeEvent.AcaState.aca_reissue_success,
							request, AssignmentType.ACA_MIGRATED));
					// Resetting the check result means isCredentialsRejected stops returning true
					// for the credentials just replaced.
					if (ConfigManager.getInstance(appContext).isCheckCredEnabled()) {
                        userPref.setAuthCheckResult("UNRESOLVED");
                    }
				} 
			} else {
				ActivationLog.warn(TAG, "Invalid credentials type: ", credtype);
			}
		} catch (Exception e) {
			ActivationLog.error(TAG, e.getMessage());
		}
		return;
	}

	/**
	 * The stored client id is replaced only by a non-empty value that is not "-1" and differs from
	 * the current one. Example: "-1" or the same id leaves it unchanged.
	 */
	private void saveDialerId(String dialerId) {
		String oldId = ApplicationPrefs.getInstance(appContext).getClientID();
		if (!TextUtil.isNullOrEmpty(dialerId)) {
			if (!dialerId.equals("-1") && !dialerId.equals(oldId)) {
				ApplicationPrefs.setClientID(appContext, dialerId);
				ActivationLog.info(TAG, "DialerId=", dialerId, " saved during aca migration success");
			}
		}
		return;
	}
	
	private boolean isCredentialsRejected() {
		String authCheckResult = UserPref.getInstance(appContext).getAuthCheckResult();
		// Exact, case-sensitive comparison with "REJECTED".
		if (authCheckResult.equals("REJECTED")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Applies only to auto-assigned credentials. A reissue is needed when any credential part is
	 * missing or the credential check rejected them.
	 */
	private boolean isReissueNeeded() {
	    if (!UserPref.getInstance(appContext).isAutoAssignedCredentials()) {
	        // if assignment type is not auto-assigned, reissue is not required..
	        return false;
	    }
	    if (isAcaCredEmpty()) {
	        ActivationLog.info(TAG, "aca:isACACredEmpty() returned true, need to start reissue request");
	        return true;
	    }
	    if (isCredentialsRejected()) {
	        ActivationLog.info(TAG, "aca:CredentailsCheck rejected the creds, need to start reissue request");
	        return true;
	    }
	    
	    return false;
	}

    
	/**
	 * Broadcasts unconditionally; unlike notifyAcaSendEmailResponse it does not update
	 * lastSendEmailResponse.
	 */
	private void sendAcaSendEmailResponseEvent(AcaSendEmailResponse acaEmailResponse) {
		OMAcaMigrationResponseEvent event = new OMAcaMigrationResponseEvent(acaEmailResponse);
		EventCenter.getInstance().broadcast(event);
		ActivationLog.debug(TAG, "sendAcaSendEmailResponseEvent:", event.getAcaMigrationResponse().name());
	}
	
	/**
	 * Maps the HTTP layer's code into the recorded status and error. -3 gives ("", "timeout"), -1
	 * gives ("", "connectionerror"), and any other code, e.g. 500, gives ("500", ""). The UI is
	 * told HTTPINTERFACE_ERRORS only for email and RsUserRetry requests.
	 */
	private void handleHttpError(int resultCode, String httpResponse, int httpRequestId) {
		ActivationLog.error(TAG, "http error code " + resultCode);
		ActivationLog.info(TAG, "Response: ", httpResponse);
		notifyAcaSendEmailResponse(httpRequestId, AcaSendEmailResponse.HTTPINTERFACE_ERRORS);
		
		String statusCode = null;
		String error = null;
		if (resultCode == -3) {
			error = "timeout";
			statusCode = "";
		} else if (resultCode == -1) {
			error = "connectionerror";
			statusCode = "";
		} else {
			statusCode = String.valueOf(resultCode);
			error = "";
		}

		sendRecordingEvent(statusCode, error, "", "");
		return;
	}
	
	// http all response will call this function
	private void handleServerResponse(String json, int httpRequestId) {
		String result = null;
		try {
			result = parseResultCode(json);
			sendRecordingEvent(String.valueOf(200), "", result, json);
			boolean callbackNotification = true;
			ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
			// based on response code, send different messages to UI to inform user.
			ActivationLog.info(TAG, "server response result", result);
			if (result.equalsIgnoreCase("Success")) {
				retryCount = 0;
				// Resetting the attempt timestamp to 0 lets the next CONNECTED event start a
				// request at once; results that store the current time instead delay it by 24
				// hours.
				prefs.saveACAMigrationAttemptTS(0L);
				handleSuccessResponse(json, httpRequestId);
			} else if (result.equalsIgnoreCase("emailRequired")) {
				retryCount = 0;
				prefs.saveACAMigrationAttemptTS(0L);
				// The domain list is saved and handleEmailVerificationStart runs before the UI
				// state is set. That method checks whether the state is already
				// EMAIL_VERIFICATION_START, so a repeated response skips the profile save and log
				// collection.
				ArrayList<String> domainList = parseDomainList(json);
				AcaPreferences.setAcaDomainList(appContext, domainList);
				handleEmailVerificationStart(domainList);
				AcaPreferences.setAcaUIState(appContext, AcaUiState.EMAIL_VERIFICATION_START.ordinal());
				notifyAcaSendEmailResponse(httpRequestId, AcaSendEmailResponse.INIT);
				// The intent is built from the stored list just saved, then passed to
				// deactivation.
				Intent intent = createEmailRequiredIntent(AcaPreferences.getAcaDomainList(appContext));
				deactivateForAca(intent, OMAcaStateChangeEvent.AcaState.aca_deactivated);
                callbackNotification = true;
			} else if (result.equalsIgnoreCase("InvalidEmail_CompanyNotFound")) {
				retryCount = 0;
				prefs.saveACAMigrationAttemptTS(0L);
				notifyAcaSendEmailResponse(httpRequestId, AcaSendEmailResponse.INVALID_EMAIL_COMPANY_NOT_FOUND);
				ActivationLog.collectLog(ACA_MIGRATION_CODE);
			} else if (result.equalsIgnoreCase("ValidEmail_FavoriteProfileNotFound")) {
				ActivationLog.info(TAG, "valid email address but favorite profile not found");
				notifyAcaSendEmailResponse(httpRequestId, AcaSendEmailResponse.VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND);
				ActivationLog.collectLog(ACA_MIGRATION_CODE);
			} else if (result.equalsIgnoreCase("EmailSent")) {
				retryCount = 0;
				prefs.saveACAMigrationAttemptTS(0L);
				AcaPreferences.setAcaUIState(appContext, AcaUiState.EMAIL_VERIFIED.ordinal());
				notifyAcaSendEmailResponse(httpRequestId, AcaSendEmailResponse.EMAIL_SENT);
				Intent intent = createEmailVerifiedIntent(AcaPreferences.getAcaDomainList(appContext));
				deactivateForAca(intent, OMAcaStateChangeEvent.AcaState.aca_deactivated);
                callbackNotification = true;
			} else if (result.equalsIgnoreCase("Deactivate_UserSuspended")) {
				retryCount = 0;
				prefs.saveACAMigrationAttemptTS(0L);
				AcaPreferences.setAcaUIState(appContext, AcaUiState.DEACTIVATED.ordinal());
				EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(null, "activation",
                        "ACA_DEACTIVATE_USER_SUSPENDED"));
				// A non-zero activated state is treated as activated here; the listeners below
				// require the value 2 instead.
				if (prefs.getAppActivatedState() != 0) {
				    onUserSuspendedInActivated();
				} else {
				    onUserSuspendedInDeactivated();
				}
			} else if (result.equalsIgnoreCase("ServiceNotEnabled") || result.equalsIgnoreCase("ServerError")) {
				retryCount = 0;
				ActivationLog.info(TAG, "Received ", result, ", will retry after 24 hours"); 
				prefs.saveACAMigrationAttemptTS(System.currentTimeMillis());
				callbackNotification = false;
			} else if (result.equalsIgnoreCase("AuthorizedRetryLater")) {
				prefs.saveACAMigrationAttemptTS(System.currentTimeMillis());
				ConnectionManager connMgr = ConnectionManager.getInstance(appContext);
				boolean isConnected = connMgr.isWifiConnected()	|| connMgr.isMdsConnected();
				if (retryCount < MAX_RETRY_COUNT && isConnected) {
					sendStartAcaRequestDelayedEvent(AcaRequestType.AcaCredRequest, RETRY_TIME);
					retryCount++;
					ActivationLog.info(TAG, "Received ", result, "retrying re-attempt #", retryCount);
				} else {
					retryCount = 0;
					ActivationLog.info(TAG, "Received ", result, "reached maximum number of re-tries, isConnected=", isConnected);
				}
				callbackNotification = false;
			} else if (result.equalsIgnoreCase("NoAction")) {
				retryCount = 0;
				ActivationLog.info(TAG, "Received NoAction, nothing to do..");
				callbackNotification = false;
			} else if (result.equalsIgnoreCase("RS_AuthorizationFailed_Retry")) {
				retryCount = 0;
				handleRoamServerUserRetry(httpRequestId);
			} else {
				retryCount = 0;
				prefs.saveACAMigrationAttemptTS(0L);
				ActivationLog.info(TAG, "unknown response code", result);
			}
				
			// False only for the retry-later, service-not-enabled/server-error and no-action
			// results.
			if (callbackNotification) {
				handleCallbackNotifications();
			}
		} catch (Exception e) {
			ActivationLog.error(TAG, e.getMessage());
		}
		return;
	}

	/**
	 * If the failing request was itself an RsUserRetry, the user is told it failed. If the UI
	 * state already shows the retry mode, nothing more happens. Otherwise the state is set and the
	 * callback is told. While that state holds, ConnectionProgressListener waits for a matching
	 * login before asking again.
	 */
	private void handleRoamServerUserRetry(int httpRequestId) {
		ActivationLog.info(TAG, "handleRoamServerUser");
		if (httpRequestId == AcaRequestType.RsUserRetry.ordinal()) {
			ActivationLog.collectLog(ACA_MIGRATION_CODE);
			sendAcaSendEmailResponseEvent(AcaSendEmailResponse.RS_USER_RETRY_FAILED);
			return;
		}
		if (AcaPreferences.getAcaUIState(appContext) == AcaUiState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal()) {
			return;
		}
		ActivationLog.collectLog(ACA_MIGRATION_CODE);
		AcaPreferences.setAcaUIState(appContext, AcaUiState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal());
		if (callback != null) {
			callback.handleRoamServerUser();
		} else {
			ActivationLog.error(TAG, "getAcaEmaVerifiedScreenIntent : Callback is null!");
		}
	}

	/**
	 * Broadcasts the success event before invoking the app callback.
	 */
	private void notifyAcaSucceeded() {
		// send Event to Module users
		EventCenter.getInstance().broadcast(new OMAcaStateChangeEvent(OMAcaStateChangeEvent.AcaState.aca_success, request, AssignmentType.ACA_MIGRATED));
		if (callback != null) {
			callback.handleAcaSucceeded();
		} else {
			ActivationLog.error(TAG, "handleAcaSucceeded : Callback is null!");
		}
	}

	/**
	 * Saves the current profile id into AcaPreferences, where buildEmailRequestBody later reads
	 * it. This happens only on the first entry into email verification.
	 */
	private void handleEmailVerificationStart(ArrayList<String> domainList) {
		if (AcaUiState.EMAIL_VERIFICATION_START.ordinal() == AcaPreferences.getAcaUIState(appContext)) {
			ActivationLog.info(TAG, "Already set EMAIL_VERIFICATION_START, not launching AcaEmailVerificationStartActivity..");
		} else {
			String profile = ConfigManager.getInstance(appContext).getProfileID();
			AcaPreferences.setProfileId(appContext, profile);

            ActivationLog.collectLog(ACA_MIGRATION_CODE);
		}
		return;
	}

	/**
	 * This and the next three helpers only forward to the callback, logging instead when none is
	 * registered.
	 */
	private void showEmailVerificationStartScreen(ArrayList<String> domainList) {
		if (callback != null) {
		    callback.launchEmailVerificationStartActivity(domainList);
		} else {
			ActivationLog.error(TAG, "launchEmailVerificationStartActivity : Callback is null!");
		}
	}

    private void showEmailVerifiedScreen(ArrayList<String> domainList) {
        if (callback != null) {
            callback.launchAcaEmailVerifiedActivity(domainList);
        } else {
            ActivationLog.error(TAG, "launchAcaEmailVerifiedActivity : Callback is null!");
        }
    }

    private void showAcaDeactivatedScreen() {
       if (callback != null) {
           callback.launchAcaDeactivatedActivity();
       } else {
           ActivationLog.error(TAG, "launchAcaDeactivatedActivity : Callback is null!");
       }
    }

    private void showAcaSucceededScreen() {
       if (callback != null) {
           callback.launchAcaSucceededActivity();
       } else {
           ActivationLog.error(TAG, "launchAcaSucceededActivity : Callback is null!");
       }
   }


	/**
	 * Returns null without a callback; deactivateForAca passes the null on.
	 */
	private Intent createEmailVerifiedIntent(ArrayList<String> domainList) {
		Intent intent = null;
		if (callback != null) {
			intent = callback.makeAcaEmaVerifiedScreenIntent(domainList);
		} else {
			ActivationLog.error(TAG, "getAcaEmaVerifiedScreenIntent : Callback is null!");
		}
		return intent;
	}


	private Intent createEmailRequiredIntent(ArrayList<String> domainList) {
		Intent intent = null;
		if (callback != null) {
			intent = callback.makeAcaEmailRequiredIntent(domainList);
		} else {
			ActivationLog.error(TAG, "makeAcaEmailRequiredIntent : Callback is null!");
		}
		return intent;
	}

	// extract cred information from json and build cred
	private String buildCredentialsFromJson(String json) {
		String username = "";
		String domain = "";
		String prefix = "";
		String cred = "";
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.isNull("credentials")) {
				ActivationLog.info(TAG, "null credentials");
				return cred;
			}
			JSONObject prov = jsonObject.getJSONObject("credentials");
			if (!prov.isNull(PREFIX)) {
				prefix = prov.getString(PREFIX);
			} else {
				ActivationLog.info(TAG, "handleSuccessResponse: prefix value is null");
			}

			if (!prov.isNull(USERNAME)) {
				username = prov.getString(USERNAME);
			} else {
				ActivationLog.info(TAG, "handleSuccessResponse: username value is null");
			}

			if (!prov.isNull(DOMAIN)) {
				domain = prov.getString(DOMAIN);
			} else {
				ActivationLog.info(TAG, "handleSuccessResponse: domain value is null");
			}
		} catch (Exception e) {
			ActivationLog.error(TAG, e.getMessage());
		}

        String temp = null;
        if (!TextUtil.isNullOrEmpty(username)) {
            temp = String.format("%s%s@%s", prefix, username, domain);
    	}
		if (temp != null) {
        	cred = temp;
		}
        if (cred.endsWith("@")) {
            StringBuffer sb = new StringBuffer(cred);
            sb.deleteCharAt(sb.length() - 1);
            cred = sb.toString();  
        }
		ActivationLog.info(TAG, "Cred from JSON response :", CoreUtil.addEncDelimiter(CoreUtil.obfuscateParam(cred, username, 2, false)));
        return cred;
	}

	/**
	 * Expects "emaildetails" with a "domainlist" array. On a JSON error it returns the entries
	 * added so far, possibly none.
	 */
	private ArrayList<String> parseDomainList(String json) {
		ArrayList<String> domainList = new ArrayList<String>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject emaildetails = jsonObject.getJSONObject("emaildetails");
			JSONArray jsonArray = emaildetails.getJSONArray("domainlist");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				domainList.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {
			ActivationLog.error(TAG, "getDomainList", e.getMessage());
		}

		return domainList;
	}

	/**
	 * Saves the current prefix, username, domain and password so restoreNonAcaCredentials can put
	 * them back.
	 */
	private void storeNonAcaCredentials() {
		ActivationLog.info(TAG, "Storing non-aca credentials..");
		UserPref userPref = UserPref.getInstance(appContext);
		AcaPreferences.saveNonAcaCredentials(appContext, userPref.getPrefix(), userPref.getUserName(), userPref.getDomain(), userPref.getPassword());
	}
	
	/**
	 * Returns "" when the response cannot be parsed or has no "result".
	 */
	private String parseResultCode(String json) {
		String result = "";
		try {
			JSONObject jsonObject = new JSONObject(json);
			result = (String) jsonObject.get("result");
		} catch (JSONException e) {
			ActivationLog.error(TAG, e.getMessage());
		}
		return result;
	}

	/**
	 * Uses the same prefix+username@domain format as buildCredentialsFromJson, taken from the
	 * stored credentials; it is "" when there is no username.
	 */
	private String buildUserNai() {
		UserPref userPref = UserPref.getInstance(appContext);
		String prefix = userPref.getPrefix();
		String userName = userPref.getUserName();
		String domain = userPref.getDomain();
		String userNai = "";

		if (!TextUtil.isNullOrEmpty(userName)) {
			userNai = String.format("%s%s@%s", prefix, userName, domain);
		}
		if (userNai.endsWith("@")) {
            StringBuffer sb = new StringBuffer(userNai);
            sb.deleteCharAt(sb.length() - 1);
            userNai = sb.toString();
    	}
        ActivationLog.info(TAG, "userNAI: ", CoreUtil.obfuscateParam(userNai, userName, 2, true));
		return userNai;
	}

	/**
	 * Builds both the recorded exchange, which replaces the request field, and the JSON body that
	 * is sent. Email address and session prefix are included only for reissue requests; the dialer
	 * id always comes from ApplicationPrefs.
	 */
	private String buildRequestBody(AcaRequestType reqType) {
		final String deviceClass = appContext.getString(ResourceIds.target_class);
		final String product = appContext.getString(ResourceIds.entity_name);
		final String prodVersion = appContext.getString(ResourceIds.ipass_internal_version_number);
		final String lang = Locale.getDefault().toString();
		final String guid = DeviceIdentifier.getSecuredDeviceId(appContext);

		// Manufacturer and model are passed through XmlEscape before they are both recorded and
		// sent.
		String manufacturer = Build.MANUFACTURER;
		manufacturer = TextUtil.XmlEscape(manufacturer);
		String model = Build.MODEL;
		model = TextUtil.XmlEscape(model);
		ActivationLog.info(TAG, "manufacturer:", manufacturer, "model:", model);

		ConfigManager configManager = ConfigManager.getInstance(appContext);
		String profile = configManager.getProfileID();
		String customer = configManager.getCompanyID();

		String userNai = buildUserNai();

		UserPref userPref = UserPref.getInstance(appContext);
		String password = userPref.getPassword();
		String dialerId = ApplicationPrefs.getInstance(appContext).getClientID();
		String emailAddress = ""; 
		String sessionIdentifierPrefix = ""; 
		// For other request types these stay "", so buildPostData leaves out the matching keys.
		if (reqType == AcaRequestType.AcaCredReissueRequest) {
			// send email and session prefix only in case of aca reissue request
			emailAddress = userPref.getActivationEmail();
			sessionIdentifierPrefix = UserPref.getInstance(appContext).getSessionIdentifierPrefix();
		}
		request = new AcaExchange();
		setRequestFields(request.request, lang, "Android", deviceClass, product,
				prodVersion, guid, manufacturer, model, userNai, !TextUtil.isNullOrEmpty(password),
				profile, customer, emailAddress, dialerId, sessionIdentifierPrefix, reqType);
		return buildPostData(lang, "Android", deviceClass, product, prodVersion, guid, 
				manufacturer, model, userNai, password, profile, customer, emailAddress,
				dialerId, sessionIdentifierPrefix);
	}
	
	/**
	 * Sends the entered email with device and product fields. The profile comes from the id saved
	 * when email verification started, not from the current configuration. The stored password is
	 * read only to record whether one exists.
	 */
	private String buildEmailRequestBody(String enteredEmailId) {
		String publickey = EncryptionUtil.getPublicKey();
		final String deviceClass = appContext.getString(ResourceIds.target_class);
		final String product = appContext.getString(ResourceIds.entity_name);
		final String prodVersion = appContext.getString(ResourceIds.ipass_internal_version_number);
		final String lang = Locale.getDefault().toString();
		final String guid = DeviceIdentifier.getSecuredDeviceId(appContext);

		String manufacturer = Build.MANUFACTURER;
		manufacturer = TextUtil.XmlEscape(manufacturer);
		String model = Build.MODEL;
		model = TextUtil.XmlEscape(model);
		ActivationLog.info(TAG, "manufacturer:", manufacturer, "model:", model);
		
		ConfigManager configManager = ConfigManager.getInstance(appContext);
		String profile = AcaPreferences.getProfileId(appContext);
		String customer = configManager.getCompanyID();

		String userNai = buildUserNai();

		UserPref userPref = UserPref.getInstance(appContext);
		String password = userPref.getPassword();
		String emailAddress = enteredEmailId;

		String dialerId = "";
		String sessionIdentifierPrefix = ""; 
		
		request = new AcaExchange();
		setRequestFields(request.request, lang, "Android", deviceClass, product,
				prodVersion, guid, manufacturer, model, userNai, !TextUtil.isNullOrEmpty(password),
				profile, customer, emailAddress, dialerId, sessionIdentifierPrefix, AcaRequestType.SendEmail);
		return buildEmailIdPostData(lang, "Android", deviceClass, product, 
				prodVersion, publickey, guid, manufacturer, model, emailAddress, profile);
	}

	/**
	 * Dialer id, email address and session prefix are added only when non-empty. With org.json,
	 * putting a null value removes the key, so a null password is simply absent. On a
	 * JSONException the result is "".
	 */
	private static String buildPostData(String lang, String targetPlatform, String targetClass,
			String prodName, String prodVersion,String guid, String manufacturer, 
			String model, String username, String password, String profile, 
			String customer, String emailAddress, String dialerId, String sessionIdentifierPrefix) {
		JSONObject json = new JSONObject(); 
		String postData = "";
		try {
			json.put(USERNAME, username);
			json.put(PASSWORD, password);
			json.put(TARGET_CLASS, targetClass);
			json.put(TARGET_PLATFORM, targetPlatform);
			json.put(PROD_NAME, prodName);
			json.put(PROD_VERSION, prodVersion);
			json.put(LANG, lang);
			json.put(GUID, guid);
			json.put(PROFILE, profile);
			json.put(CUSTOMER, customer);
			json.put(MANUFACTURER, manufacturer);
			json.put(MODEL, model);
			if (!TextUtil.isNullOrEmpty(dialerId)) {
				json.put(DIALER_ID, dialerId);
			}
			if (!TextUtil.isNullOrEmpty(emailAddress)) {
				json.put(EMAIL_ADDRESS, emailAddress);
			}
			if (!TextUtil.isNullOrEmpty(sessionIdentifierPrefix)) {
				json.put("sessionIdentifierPrefix", sessionIdentifierPrefix);
			}
			postData = json.toString();
		} catch (JSONException e) {
			ActivationLog.error(TAG, "getPostData: ", e.getMessage());
		}
		return postData;
	}
	
	/**
	 * Sends only device, product, profile and email fields; no username, password or customer id
	 * is put into this body.
	 */
	private static String buildEmailIdPostData(String lang, String targetPlatform, String targetClass,
			String prodName, String prodVersion, String pubkey, String guid, String manufacturer, 
			String model, String emailAddress, String profile) {
		JSONObject json = new JSONObject(); 
		String postData = "";
		try {
			json.put(TARGET_CLASS, targetClass);
			json.put(TARGET_PLATFORM, targetPlatform);
			json.put("prodname", prodName);
			json.put(PROD_VERSION, prodVersion);
			json.put(PROFILE, profile);
			json.put(LANG, lang);
			json.put(GUID, guid);
			json.put(MANUFACTURER, manufacturer);
			json.put(MODEL, model);
			json.put(EMAIL_ADDRESS, emailAddress);
			postData = json.toString();
		} catch (JSONException e) {
			ActivationLog.error(TAG, "getEmailIdPostData: ", e.getMessage());
		}
		return postData;
	}
	
	/**
	 * When the app counts as activated, it broadcasts the given state, saves a non-zero client
	 * base version and marks the deactivated flag, then asks ProvisionManager to deactivate with
	 * the intent. Otherwise it shows the email-verified screen, whatever state was passed.
	 */
	private void deactivateForAca(Intent uninstallIntent, OMAcaStateChangeEvent.AcaState state) {
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
		if (prefs.getAppActivatedState() != 0) {
		    EventCenter.getInstance().broadcast(new OMAcaStateChangeEvent(state, request,AssignmentType.ACA_MIGRATED));
			int clientBaseVer = prefs.getClientBaseVersion();
			if (clientBaseVer != 0)  {
				AcaPreferences.saveClientBaseVersion(appContext, clientBaseVer);
				AcaPreferences.setAcaDeactivated(appContext, true);
				ActivationLog.info(TAG, "Setting aca deactivated true, clientBaseVersion: ", clientBaseVer);
				AcaPreferences.setAcaDeactivationStateAndVersion(appContext, true, clientBaseVer);
			}
			ProvisionManager.getInstance(appContext).deactivate(false, true, uninstallIntent);	
		} else {
		    showEmailVerifiedScreen(AcaPreferences.getAcaDomainList(appContext));
			ActivationLog.info(TAG, "Client is already deactivated");
		}
	}
	
	/**
	 * Re-shows the screen for the persisted UI state and returns the state shown. While
	 * configuration or provisioning is in progress, the two code-entry states return
	 * ACTIVATION_CODE_ENTERED without a screen. States without a case return NONE.
	 */
	public AcaUiState launchAcaUI() {
		AcaUiState uiState = AcaUiState.NONE;
		boolean activationInProgress = false;
		ProvisionManager.ProvisionStatus status = ProvisionManager.getInstance(appContext).getLastProvisionStatus();
		
		if (status == ProvisionManager.ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS
				|| status == ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS) {
			activationInProgress = true;
		}
		
		// The stored integer must be a valid ordinal of AcaUiState for this lookup.
		AcaUiState state = AcaUiState.values()[AcaPreferences.getAcaUIState(appContext)];
		ArrayList<String> domainList = AcaPreferences.getAcaDomainList(appContext);
		switch(state) {
		  case EMAIL_VERIFICATION_START:
			  showEmailVerificationStartScreen(domainList);
			  uiState = AcaUiState.EMAIL_VERIFICATION_START;
			  break;
		     case EMAIL_VERIFIED:
		    	 if (activationInProgress) {
		    		 ActivationLog.info(TAG, "Activation is in progress..");
		    		 uiState = AcaUiState.ACTIVATION_CODE_ENTERED;
		    		 break;
		    	 }
		         showEmailVerifiedScreen(domainList);
		         uiState = AcaUiState.EMAIL_VERIFIED;
                break;
		     case ENTER_ACTIVATION_CODE:
		    	 if (activationInProgress) {
		    		 ActivationLog.info(TAG, "Activation is in progress..");
		    		 uiState = AcaUiState.ACTIVATION_CODE_ENTERED;
		    		 break;
		    	 }
		    	 uiState =  AcaUiState.ENTER_ACTIVATION_CODE;
		         break;
		     case DEACTIVATED: 
		    	 showAcaDeactivatedScreen();
		    	 uiState = AcaUiState.DEACTIVATED;
		    	 break;
		     case SUCCEEDED:
		    	 showAcaSucceededScreen();
		    	 uiState = AcaUiState.SUCCEEDED;
		    	 break;
		     default:
		    	 break;
		}
		
		ActivationLog.info(TAG, "launchAcaUI: returning:", uiState);
		return uiState;
	}
	
	/**
	 * Two working states: idle, and in-progress, which sends one request on entry. The transition
	 * table allows start only from idle and done only from in-progress. The exit state has no
	 * transitions into it.
	 */
	private class AcaRequestStateMachine extends StateMachine {
		@Override
		public String getOwnerName() {
			return null;
		}

		// State
		AcaIdleState idleState;
		AcaExitState exitState;
		AcaRequestInProgressState requestInProgressState;

		// States
		class AcaIdleState extends com.sollevel.statemachine.State {
			public AcaIdleState(StateMachine sm) {
				super("IdleState", sm);
			}

			@Override
			public void onEnter() {
				super.onEnter();
				ActivationLog.info(TAG, "IdleState.onEnter()");

			}
		}

		class AcaExitState extends com.sollevel.statemachine.State {
			public AcaExitState(StateMachine sm) {
				super("ExitState", sm);
			}
		}

		class AcaRequestInProgressState extends com.sollevel.statemachine.State {
			public AcaRequestInProgressState(StateMachine sm) {
				super("AcaRequestInProgressState", sm);
			}

			@Override
			public void onEnter() {
				super.onEnter();
				ActivationLog.info(TAG, "AcaRequestInProgressState.onEnter()");
				Payload payload = getPayload();
				// A state entered without an AcaRequestPayload sends nothing.
				if (payload != null && payload instanceof AcaRequestPayload) {
					AcaRequestPayload requestPayload = (AcaRequestPayload) payload;

					ActivationLog.incrementCounter();
					switch (requestPayload.getRequestType()) {
					case AcaCredRequest:
					case RsUserRetry:
						AcaRequestType acaRequestType = requestPayload.getRequestType();
						ActivationLog.info(TAG, "aca: Sending ACARequestType = ", acaRequestType);
						sendAcaRequest(acaRequestType);
						break;
					case SendEmail:
						String emailAddress = requestPayload.getEmailAddress();
						ActivationLog.infoFiltered(2, TAG, "aca: Sending email request with EmailId: ", emailAddress);
						sendEmailRequest(emailAddress);
						break;
					case AcaCredReissueRequest:
						ActivationLog.info(TAG, "aca: Sending aca cred reissue request..");
						sendReissueRequest();
						break;
					default:
						ActivationLog.info(TAG, "Unkown request type");
					}
				}
			}

			/**
			 * Uses the reissue URL. The ordinal passed as the user action id is returned as the
			 * request id in httpInterfaceCallback, which is how the response is tied to its
			 * request type.
			 */
			private void sendReissueRequest() {
				try {
					String data = buildRequestBody(AcaRequestType.AcaCredReissueRequest);
					String requestUrl = ConfigManager.getInstance(appContext).getAcaReissueURL();
					AcaHttpRequest request = new AcaHttpRequest(
							ConnectConfig.appName, appContext);
					request.sendHttpRequest(requestUrl,
							1,
							AcaRequestType.AcaCredReissueRequest.ordinal(), data);
				} catch (Exception e) {
					ActivationLog.error(TAG, e.getMessage());
				}
			}

			/**
			 * Sends to the migration URL with the SendEmail ordinal as its id.
			 */
			private void sendEmailRequest(String emailAddress) {
				String data = buildEmailRequestBody(emailAddress);
				String requestUrl = ConfigManager.getInstance(appContext)
						.getACAMigrationURL();
				AcaHttpRequest request = new AcaHttpRequest(
						ConnectConfig.appName, appContext);
				request.sendHttpRequest(requestUrl,
						1,
						AcaRequestType.SendEmail.ordinal(), data);
			}

			/**
			 * The URL is read before the body is built; both steps sit inside the catch, so a
			 * failure is logged and no request is sent.
			 */
			private void sendAcaRequest(AcaRequestType acaRequestType) {
				try {
					String requestUrl = ConfigManager.getInstance(appContext)
							.getACAMigrationURL();
					String data = buildRequestBody(acaRequestType);
					AcaHttpRequest request = new AcaHttpRequest(
							ConnectConfig.appName, appContext);
					request.sendHttpRequest(requestUrl,
							1,
							acaRequestType.ordinal(), data);
				} catch (Exception e) {
					ActivationLog.error(TAG, e.getMessage());
				}
			}

			@Override
			public void onExit() {
				super.onExit();
			}

			/**
			 * Posting done here returns the machine to idle when no HTTP callback has arrived.
			 */
			@Override
			public void onTimeout() {
				super.onTimeout();
				sendAcaRequestDoneEvent();
				return;
			}
		}

		/**
		 * The machine is started inside its own constructor, so the manager can post to it as soon
		 * as construction returns.
		 */
		public AcaRequestStateMachine(Context cxt,
				String stateMachineThreadName, String stateMachineTag) {
			super(cxt, stateMachineThreadName, stateMachineTag);
			this.start();
			return;
		}

		@Override
		protected void createStates() {
			idleState = new AcaIdleState(this);
			exitState = new AcaExitState(this);
			requestInProgressState = new AcaRequestInProgressState(this);

		}

		// Override onEvent to dynamically allow/disallow transitions
		@Override
		protected boolean onEvent(StateMachineEvent event) {
			Class<?> eventClass = event.getClass();

			if (eventClass.equals(AcaRequestStartEvent.class)) {
				return isStartEvent();
			} else if (eventClass.equals(AcaRequestDoneEvent.class)) {
				return isDoneEvent();
			}

			return false;
		}

		@Override
		public com.sollevel.statemachine.State getFinalState() {
			return exitState;
		}

		@Override
		public com.sollevel.statemachine.State getInitialState() {
			return idleState;
		}

		private boolean isDoneEvent() {
			return true;
		}

		private boolean isStartEvent() {
			return true;
		}

		@Override
		protected void initializeTransitionTable() {
			// State Name currentState newState
			addTransition(AcaRequestStartEvent.class, idleState, requestInProgressState);
			addTransition(AcaRequestDoneEvent.class, requestInProgressState, idleState);

			// time out the in-progress state if no response arrives
			setStateTimeout(requestInProgressState, 1 * 60);

		}
	}

	/**
	 * Carries no payload; it only drives in-progress back to idle.
	 */
	class AcaRequestDoneEvent extends StateMachineEvent {
	    public AcaRequestDoneEvent() {
	        super("AcaRequestDoneEvent");
	    }
	}

	/**
	 * The one-argument form leaves the payload's email address as "".
	 */
	class AcaRequestStartEvent extends StateMachineEvent {
	    public AcaRequestStartEvent(AcaRequestType reqType) {
	        super("AcaRequestStartEvent");
	        payload = new AcaRequestPayload(reqType);
	    }

	    public AcaRequestStartEvent(AcaRequestType reqType, String emailAddress) {
	        super("AcaRequestStartEvent");
	        payload = new AcaRequestPayload(reqType, emailAddress);
	    }
	}

	/**
	 * Read by AcaRequestInProgressState.onEnter to choose which request to send.
	 */
	class AcaRequestPayload extends Payload {
	    private AcaRequestType requestType;
	    private String emailAddress = "";

	    public AcaRequestPayload(AcaRequestType reqType) {
	        requestType = reqType;
	    }

	    public AcaRequestPayload(AcaRequestType reqType,String email) {
	        requestType = reqType;
	        emailAddress = email;
	    }

	    public String getEmailAddress() {
	        return emailAddress;
	    }

        public AcaRequestType getRequestType() {
	        return requestType;
	    }
	}

	/**
	 * Wraps one HTTP exchange. A new instance is made for each request, with the key header read
	 * from resources, a JSON content type, and logging of post and response data turned off.
	 */
	private class AcaHttpRequest implements HttpCallback {

		private final String headerName = "X-OM-ACA-Key";
		private final String headerValue;

		HttpInterface httpRequest = null;

		public AcaHttpRequest(String userAgent, Context cxt) {
			headerValue = cxt.getResources().getString(ResourceIds.aca_key_value);
		    httpRequest = new HttpInterface(this, userAgent);
			httpRequest.setHeader(headerName, headerValue);
			httpRequest.setContentType("application/json");
			httpRequest.setLogResponseData(false);
			httpRequest.setLogPostData(false);
		}

		@Override
		public void httpInterfaceCallback(HttpRequest response) {
			int httpResponse = httpRequest.getStatusCode();
			int httpRequestId = response.getRequestId();
			if (httpResponse != 200) {
				// for aca cred reissue - check retry counts 
				if (httpRequestId == AcaRequestType.AcaCredReissueRequest.ordinal()) {
					ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
					int numRetries = prefs.getAcaReissueRetryCount();
					if (numRetries < 3) {
						prefs.setAcaReissueRetryCount();
					} else {
						prefs.clearUniqueBssidList();
					}
				}
				String responseData = httpRequest.getResponseData();
				handleHttpError(httpResponse, responseData, httpRequestId);
			} else {
				ActivationLog.info(TAG, "processing ACA migration response stream");
				String json = httpRequest.getResponseData();
				handleServerResponse(json, httpRequestId);
			}
			sendAcaRequestDoneEvent();
			return;
		}

		/**
		 * requestData is the URL. Note the argument order: the body goes before the user action id
		 * in the HttpInterface call.
		 */
		public void sendHttpRequest(String requestData, int requestType,
				int userActionId, String data) {
			ActivationLog.info(TAG, "aca: sending request to requestUrl=", requestData);
			httpRequest.sendHttpRequest(requestData, requestType, data,
					userActionId);
		}
	}
	
	// get last aca notification to User
	public AcaSendEmailResponse getLastAcaSendEmailResponse() {
		return lastSendEmailResponse;
	}

	// if Request is RS_Retry or aca migration (send email request), notify aca
	// migration response to user
	private void notifyAcaSendEmailResponse(int httpRequestId, AcaSendEmailResponse acaEmailResponse) {
		if (httpRequestId == AcaRequestType.SendEmail.ordinal() || httpRequestId == AcaRequestType.RsUserRetry.ordinal()) {
			ActivationLog.info(TAG, "lastAcaSendEmailResponse=", acaEmailResponse);
			lastSendEmailResponse = acaEmailResponse;
			sendAcaSendEmailResponseEvent(acaEmailResponse);
		}
	}

	/**
	 * On a successful provision that is not a start-up one, the UI state is reset to NONE. If the
	 * app state is 2, the migration check runs without considering a reissue.
	 */
	private class AcaProvisionListener extends OMEventReceiver<OMProvisionEvent> {
        @Override
        public void onEvent(OMProvisionEvent event) {
            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);
            boolean activated = (2 == appPrefs.getAppActivatedState());
            if (!event.isStartUp() && isProvisionSuccess(event.getOperationState(), event.getResult())) {
                AcaPreferences.setAcaUIState(appContext, AcaUiState.NONE.ordinal());
                ActivationLog.info(TAG, "Received provision completed with success..");
                if (activated) {
                    startAcaRequestIfNeeded(false);
                }
            }
        }
    }

    /**
     * Forwards the entered address as a SendEmail start event.
     */
    private class AcaEmailAddressListener extends OMEventReceiver<OMAcaEmailAddressProvidedEvent> {
        @Override
        public void onEvent(OMAcaEmailAddressProvidedEvent evt) {
            String emailAddress = evt.getEmailAddress();
            sendAcaRequestStartEvent(AcaRequestType.SendEmail, emailAddress);
        }

    }

    /**
     * Sends a reissue whenever the device is online, bypassing the 24-hour gate that
     * startAcaRequestIfNeeded applies.
     */
    private class AcaReissueEventListener extends OMEventReceiver<OMRequestAcaReissueEvent> {
        @Override
        public void onEvent(OMRequestAcaReissueEvent evt) {
            ActivationLog.info(TAG, "received aca cred reissue required");
            ConnectionManager connMgr = ConnectionManager.getInstance(appContext);
            if (connMgr.isOnline()) {
                ActivationLog.info(TAG, "Client is online sending re-issue request");
                postAcaRequestStart(AcaRequestType.AcaCredReissueRequest);
            } else {
                ActivationLog.info(TAG, "Client is offline not sending re-issue request");
            }
            return;
        }

    }

    /**
     * Posts an immediate start event without an email address.
     */
    private void postAcaRequestStart(AcaRequestType requestType) {
        AcaRequestStartEvent event = new AcaRequestStartEvent(requestType);
        stateMachine.postEvent(event);
    }

    /**
     * On CONNECTED with the app state 2 and no retry mode pending, runs the full check including
     * reissue. On LOGIN_SUCCESS while in retry mode, a Wi-Fi login whose access type is GIS
     * triggers an AcaCredRequest.
     */
    private class ConnectionProgressListener extends OMEventReceiver<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent evt) {
            if(evt == null) {
                return;
            }
            boolean inRsUserTry = false; 
            
            if(AcaPreferences.getAcaUIState(appContext) == AcaUiState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal()) {
                inRsUserTry = true;
            }
            switch (evt.getStatus()) {
                case CONNECTED:
                    boolean activated = (2 == ApplicationPrefs.getInstance(appContext).getAppActivatedState());
                    if (activated && !inRsUserTry) {
                        startAcaRequestIfNeeded(true);
                    }
                    break;
                case LOGIN_SUCCESS:
                    if (inRsUserTry) {
                        NetworkType type = evt.getNetworkType();
                        if (type.equals(NetworkType.WIFI)) {
                            ActivationLog.debug(TAG, "logged in successfully");
                            // The cast relies on the preceding check that the network type is
                            // WIFI.
                            WifiNetwork wifi = (WifiNetwork) evt.getNetwork();
                            if (wifi.getAccessType().equals(AuthMethod.GIS)) {
                                sendAcaRequestStartEvent(AcaRequestType.AcaCredRequest, null);
                            }
                        }
                    }
                    break;
                    default:
                    	break;
            } // switch
        }
    }
}
