/*
 * Runs a background check of the user's account credentials against a configured URL and reports
 * the outcome. initialize wires the singleton to connection-status, alarm, verify-account,
 * ACA-state and provisioning events; connection, alarm and verify-account events can start
 * validate, which re-arms a one-week wakeup alarm and posts the username, password and product
 * details as JSON. The HTTP callback turns the response into a message code (1 authenticated, 2
 * rejected, 3 request error) for a Handler, which updates UserPref flags, the retry count and
 * saved credentials, then shows a dialog or status-bar notification and broadcasts an
 * OMAuthCheckedEvent. State is shared through the static context and alarm intent plus UserPref,
 * so initialize must run before any other call.
 */
package com.fendaTro.OpenMobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.net.HttpURLConnection;

import app.activation.ProvisionManager;
import app.autoconnect.selector.ConnectionManager;
import app.autoconnect.selector.Network2;
import app.autoconnect.selector.WifiNetwork;
import app.events.OMEventReceiver;
import app.events.ProvisionEventReceiver;
import app.events2.EventCenter;
import app.events2.EventManager;
import app.events2.StatusEvent;
import app.foreground.AppVisibilityHelper;
import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.util.ConnectConfig;
import app.util.CredentialUtil;
import app.util.Logger;

import com.fendaTro.OpenMobile.Ui.AccountActivity;
import com.fendaTro.OpenMobile.Ui.NotificationReceiver;
import com.fendaTro.OpenMobile.Ui.notifications.ContentItem;
import com.fendaTro.OpenMobile.Ui.notifications.DismissListener;
import com.fendaTro.OpenMobile.Ui.notifications.LabelMessage;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationCategory;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationKey;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationType;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notifications.Response2;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.support.PendingIntentFlags;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.events.OMAlarmReceivedEvent;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMVerifyAccountEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that is also the provisioning callback; its listeners are inner classes that reach the
 * outer instance's fields and the static context.
 */
public class CredentialsValidator implements ProvisionEventReceiver.ProvisionCallback {

	private static final String LOG_TAG = "OM.CredentialsValidator";
	/**
	 * Set once by initialize; every listener and helper reads it, so none of them can work before
	 * initialize has run.
	 */
	private static Context context;
	/**
	 * Last alarm PendingIntent built by scheduleAlarm; cancelAlarm does nothing while this is
	 * still null.
	 */
	private static PendingIntent alarmIntent;
	private static CredentialsValidator instance;
	private App app;
	private ProvisionEventReceiver dispatcher;
	private AuthCheckHandler handler;
	/**
	 * Time the last request was sent by validate, persisted in UserPref and reloaded by
	 * initialize; read by isAllowCredCheckIntervalElapsed.
	 */
	private long credVerifiedTime;
	/**
	 * Held in memory only and starts at 0, so the first connect after start always finds a recheck
	 * due.
	 */
	private long credCheckedTime;
	private ConnectionStatusListener connectionListener;
	private AlarmListener alarmListener;
    private VerifyAccountListener verifyListener;
	
	/**
	 * Creates the instance lazily without locking; it cannot be used until initialize has been
	 * called on it.
	 */
	public static final CredentialsValidator getInstance() {
		if (instance == null) {
			instance = new CredentialsValidator();
		}
		return instance;
	}
	
    /**
     * Reacts to connection progress: a validating GI Wi-Fi network clears the incorrect flag, and
     * a completed connection re-arms the weekly alarm and may start a check.
     */
    private class ConnectionStatusListener implements ConnectionManager.ConnectionStatusListener {
        @Override
        public void onConnectionStatusChanged(int cxStatus, int cxStatusType,
                Network2 network, int serviceType, int connectTime, Object obj) {
            // if disabled, return
            if (!ConfigManager.getInstance(context).isCheckCredEnabled()) {
                // With the feature switched off, the alarm, verify and connection listeners are
                // detached so no further checks start; a successful provisioning with the feature
                // on attaches them again.
                unregisterConnectionListener();
                EventCenter.getInstance().unsubscribe(alarmListener);
                EventCenter.getInstance().unsubscribe(verifyListener);
                return;
            }
            switch (cxStatus) {
            case 122: // validating
	            	if ( 
	            		network instanceof WifiNetwork  && 
	            		((WifiNetwork)network).getAccessType().equals("GI")
	            	) 
	            	{
            			// A GI Wi-Fi login is under way with the stored credentials, so they are
            			// marked as not incorrect and as already checked.
            			UserPref.getInstance(context).setCredentialsAreIncorrect(false);
            			UserPref.getInstance(context).setCredentialsCheckState(true);
	            	}
            		
            	    break;
            case 111: // connected
                if (!ConfigManager.getInstance(context).isCheckCredEnabled()) {
                    return;
                }
                // Dynamic password clients skip both the alarm and the check.
                if (UserPref.getInstance(context).canDoDynamicPasswordAuth()) {
                    // client can do dynamic password auth, no check needed
                    return;
                }
                // Every connect pushes the pending alarm a full week out.
                scheduleAlarm();
                // Checks are throttled to one per 30 minutes of connects, and the timestamp moves
                // even when validate is skipped because credentials are already checked; e.g.
                // connects at 0, 20 and 40 minutes are evaluated only at 0 and 40.
                if (isRecheckDue()) {
                    if( ! UserPref.getInstance(context).areCredentialsChecked() ) {
	                    validate();
                    }
                    setCredCheckedTime(System.currentTimeMillis());
                }
                break;
            default:
                break;
            }
        }
    }
	
	/**
	 * Cancels the weekly check alarm if scheduleAlarm has built one; used when dynamic password
	 * auth succeeds or the reject retries run out.
	 */
	private void cancelAlarm() {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmIntent != null) {
			Logger.d(LOG_TAG, "cancel an alarm");
			mgr.cancel(alarmIntent);
		}
	}
	
	/**
	 * Stops periodic checks once ACA gives the client dynamic passwords, and restarts them when
	 * the client reverts to manually assigned credentials.
	 */
	private class AcaStateListener extends OMEventReceiver<OMAcaStateChangeEvent> {

        @Override
        public void onEvent(OMAcaStateChangeEvent event) {

            if (event != null) {
                if (ConfigManager.getInstance(context).isCheckCredEnabled()) {
                Logger.i("OM.CredentialsValidator", "ACAStateChangeReceiver: auth check is enabled");
                OMAcaStateChangeEvent.AcaState aca = event.getAcaState();
                Logger.i("OM.CredentialsValidator","received OMAcaStateChangeEvent AcaStateType = ",aca);

                if(UserPref.getInstance(context).canDoDynamicPasswordAuth()
                        && (aca == OMAcaStateChangeEvent.AcaState.aca_success
                        || aca == OMAcaStateChangeEvent.AcaState.aca_reissue_success)) {
                        Logger.i("OM.CredentialsValidator", "Client can do dynamic password canceling auth check Alarm ");

                        // unregister auth check/validation alarm
                        cancelAlarm();
                } else if(aca == OMAcaStateChangeEvent.AcaState.reverted_to_manual_assigned) {

                    scheduleAlarm();
                    Logger.i("OM.CredentialsValidator", "Reverted aca credentials, scheduling auth check alarm");
                }
            }
          }
        }
    }

	/**
	 * Request code 0 and the same action give an equivalent PendingIntent on every call, so the
	 * cancel removes the earlier alarm and at most one stays pending; ELAPSED_REALTIME_WAKEUP
	 * counts time asleep and wakes the device when it fires.
	 */
	private void scheduleAlarm() {
		// replace any pending auth check alarm with a new one, one week from now
		Logger.d(LOG_TAG, "scheduling an alarm");
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.setAction("com.fendaTro.OpenMobile.Util.validating");
		alarmIntent = PendingIntent.getBroadcast(
				context, 0, intent, PendingIntentFlags.getPendingFlags(0));

		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(alarmIntent);
		// 604800000 ms is 7 × 24 × 60 × 60 × 1000.
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				SystemClock.elapsedRealtime() + 604800000L, 
				alarmIntent);
	}
	
	/**
	 * Serializes the request body under fixed key names; if a put throws, the error is logged and
	 * the fields added so far are still returned.
	 */
	private String buildRequestJson(String targetClass, String targetPlatform, String prodName, String prodVersion, String name, String password) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("username", name);
			jsonObj.put("password", password);
			jsonObj.put("targetclass", targetClass);
			jsonObj.put("targetplatform", targetPlatform);
			jsonObj.put("prodname", prodName);
			jsonObj.put("prodversion", prodVersion);
		} catch (org.json.JSONException e) {
			Logger.e(LOG_TAG, e.getMessage());
		}
		return jsonObj.toString();
	}
	
	/**
	 * The context must be the App object, since it is cast to App. The Handler is created here
	 * with no Looper argument, so it binds to the calling thread's Looper and auth results are
	 * handled on that thread.
	 */
	public void initialize(Context context) {
		Logger.i(LOG_TAG, "initializing CredentialsValidator");
		CredentialsValidator.context = context;
		app = (App) context;
		dispatcher = new ProvisionEventReceiver();
		handler = new AuthCheckHandler();
		
		// Restores the last request time so the 10-minute interval holds across restarts.
		credVerifiedTime = UserPref.getInstance(CredentialsValidator.context).getCredVerifiedTime();
		
		dispatcher.register(this);
		
		alarmListener = new AlarmListener();
		connectionListener = new ConnectionStatusListener();
		verifyListener = new VerifyAccountListener();
		
		// Each helper removes its listener before adding it, so calling both initialize and
		// onProvisionCallback does not create duplicates.
		subscribeAlarmListener();
		registerConnectionListener();
		subscribeVerifyListener();
		// This listener is not kept in a field, so the disable paths, which unsubscribe by field,
		// leave it subscribed.
		EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class, new AcaStateListener());
	}
	
    /*
     * check time since last credcheck is > 10 minutes
     */
	public boolean isAllowCredCheckIntervalElapsed() {
        // 10 minutes is 600000 ms; e.g. a request sent 9 minutes ago gives false and one sent 11
        // minutes ago gives true.
        if ((System.currentTimeMillis() - credVerifiedTime) > 10 * 60 * 1000) {
            return true;
        }
        else {
            return false;
        }
	}
	
	// callback for provisioning events
	@Override
	public void onProvisionCallback(OMProvisionEvent event) {
		ProvisionManager.ProvisionState opState = event.getOperationState();
		ProvisionManager.ProvisionResult result = event.getResult();
		
		// Only a completed provisioning with SUCCESS re-reads the config flag and switches the
		// listeners on or off; other states and results are ignored.
		if (opState == ProvisionManager.ProvisionState.PROVISION_COMPLETED) {
			switch (result) {
			case SUCCESS:
				// enable or disable the listeners as necessary
				if (ConfigManager.getInstance(context).isCheckCredEnabled()) {
                    Logger.i(LOG_TAG, "credentials check function is enabled");
					subscribeAlarmListener();
					registerConnectionListener();
					subscribeVerifyListener();
				} else {
					EventCenter.getInstance().unsubscribe(alarmListener);
					unregisterConnectionListener();
					EventCenter.getInstance().unsubscribe(verifyListener);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Unregisters first so the same listener is never registered twice.
	 */
	private void registerConnectionListener() {
		unregisterConnectionListener();
		ConnectionUtil2.registerConnectionProgressListener(connectionListener);
	}
	
	/**
	 * Promotes the pending credentials from the accounts screen to the saved ones, together with
	 * the stored remember-password flag.
	 */
	public void saveCredentials() {
		UserPref instance = UserPref.getInstance(context);
		String unverifiedPrefix = instance.getUnverifiedPrefix();
		String unverifiedUserName = instance.getUnverifiedUserName();
		String unverifieddomain = instance.getUnverifieddomain();
		String unverifiedPassword = instance.getUnverifiedPassword();
		boolean unverifiedRememberPassword = instance.getRememberpwd();
		
		saveCredentials(unverifiedPrefix,
						unverifiedUserName,
						unverifieddomain, 
						unverifiedPassword,
						unverifiedRememberPassword);
	}
	
	/**
	 * Sets the saved flag before storing the values, then dispatches a StatusEvent with code 4.
	 */
	public void saveCredentials(String prefix, String userName, String domain, String password, boolean rememberPassword) {		
		UserPref.getInstance(context).setCredentialSavedState(true);
		UserPref.getInstance(context).setCredentials(prefix, userName, domain ,rememberPassword);   		
   		UserPref.getInstance(context).setPassword(password);
   		//notify UI to update
       	EventManager.getInstance().dispatchEvent(new StatusEvent(), 4);	
	}
	
	/**
	 * Called by the connection listener to restart the 30-minute throttle.
	 */
	public void setCredCheckedTime(long time) {
		this.credCheckedTime = time;
	}

	// true when the last credential check was more than 30 minutes ago
	private boolean isRecheckDue() {
		// 30 minutes is 1800000 ms.
		return (System.currentTimeMillis() - credCheckedTime) > 30*60*1000;
	}
	
	/**
	 * Does nothing for dynamic-password clients; otherwise it picks saved or unverified
	 * credentials and POSTs them as JSON. The outcome arrives later in
	 * HttpCredentialsRequest.httpInterfaceCallback, not as a return value.
	 */
	public void validate(){
	    if (UserPref.getInstance(context).canDoDynamicPasswordAuth()) { 
	        Logger.i(LOG_TAG, "no credential check validation required: client can do dynamic password authentication");
	    } else {	
		    Logger.i(LOG_TAG, "checking user credentials");
		    // set the next alarm before doing this check so a recheck is guaranteed
		    scheduleAlarm();
		    String userName;
		    String password;
 
		    // VerifyAccountListener clears the saved flag before calling here, so a check started
		    // from the accounts screen sends the unverified NAI and password.
		    if (UserPref.getInstance(context).areCredentialsSaved()) {
	    		userName = CredentialUtil.getFormattedNai(context);
	    		password = UserPref.getInstance(context).getPassword();
	    	} else {
	    		userName = CredentialUtil.getUnverifiedNai(context);
	    		password = UserPref.getInstance(context).getUnverifiedPassword();
	    	}
		    
		    // A new request object is made per check, so each callback reports on its own request.
		    HttpCredentialsRequest httpCredentialsRequest = new HttpCredentialsRequest(ConnectConfig.appName);
		    String url = ConfigManager.getInstance(context).getCredentialsCheckURL();
			String targetClass = context.getString(R.string.target_class);
			String targetPlatform = "Android";
			String prodName = context.getString(R.string.entity_name);
			String prodVersion = context.getString(R.string.ipass_internal_version_number);
			String requestJson = buildRequestJson(targetClass, targetPlatform, prodName, prodVersion, userName, password);
			httpCredentialsRequest.getHttpRequest().setContentType("application/json");
		    httpCredentialsRequest.setHeader("X-OM-ACA-Key", "<ACA_KEY_PLACEHOLDER>");
		    // 1 = POST
		    httpCredentialsRequest.sendRequest(url, 1, requestJson);
		    
		    // Records when the request was sent, not when it completed, so the 10-minute interval
		    // counts from here.
		    credVerifiedTime = System.currentTimeMillis();
		    UserPref.getInstance(context).setCredVerifiedTime(credVerifiedTime);
	    }
	}
	
	/**
	 * Wraps one HttpInterface with itself as the callback and turns the HTTP result into a handler
	 * message.
	 */
	private class HttpCredentialsRequest implements HttpCallback {
		HttpInterface httpRequest = null;
		
		HttpCredentialsRequest(String name) {
			httpRequest = new HttpInterface(this, name);
		}
		
		/**
		 * Returns the JSON status field, or an empty string when the body is null, is not JSON or
		 * lacks status; the caller then treats the empty string as a rejection.
		 */
		private String parseStatus(String data) {
			String status = "";
			
			if (data != null) {
				try {
					JSONObject jsonObj = new JSONObject(data);
					status = jsonObj.getString("status");
				} catch (JSONException e) {
					Logger.e(LOG_TAG, e.getMessage());
				}
			} else {
				Logger.e("ServiceHandler", "Couldn't get any data from the url");
			}
			
			return status;
		}
		
		HttpInterface getHttpRequest() {
			return httpRequest;
		}
		
		void sendRequest(String url, int method, String requestJson) {
			httpRequest.sendHttpRequest(url, method, requestJson);;
		}
		
		void setHeader(String key, String value) {
		    httpRequest.setHeader(key, value);
		}
		
		@Override
		public void httpInterfaceCallback(HttpRequest result) {
			Message msg = null;
			int statusCode = -1;  
		
			statusCode = httpRequest.getStatusCode();
			Logger.i(LOG_TAG,"Status code :", statusCode);
			
			// message codes: 1 = authenticated, 2 = rejected, 3 = request error
			if(statusCode == 200) {
				Logger.i(LOG_TAG, "Successfully sent credentials for auth check and result is ", httpRequest.getResponseData());
				String responseMessage = parseStatus(httpRequest.getResponseData());
				if (responseMessage.equals("AUTHENTICATED")) {					
			    	msg = Message.obtain(handler, 1,
			    			new AuthCheckResult(statusCode, responseMessage));
				} else {
					msg = Message.obtain(handler, 2,
	    				new AuthCheckResult(statusCode, responseMessage));
				}
			} else {
				Logger.e(LOG_TAG, "Failed to send credentials, " , httpRequest.getStatusCode());
				msg = Message.obtain(handler, 3,
						new AuthCheckResult(statusCode, ""));
			}
			
			// Hands the result to AuthCheckHandler, so it is processed on the thread that owns the
			// handler's Looper.
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Carries the HTTP status and the parsed status text from the callback to the handler.
	 */
	private class AuthCheckResult {
		int responseCode;
		String message;
		
		AuthCheckResult(int code, String msg) {
			responseCode = code;
			message = msg;
		}
	}
	
	/**
	 * Applies auth results to UserPref and the UI; prefs is fetched at construction, which relies
	 * on initialize having set context first.
	 */
	private class AuthCheckHandler extends Handler {
		private UserPref prefs = UserPref.getInstance(CredentialsValidator.context);
		
		@Override
		public void handleMessage(Message msg) {
			String message = null;
			int responseCode = -1;
			
			// Any other object leaves message null and responseCode at -1.
			if (msg.obj instanceof AuthCheckResult) {
				AuthCheckResult result = (AuthCheckResult) msg.obj;
				
				responseCode = result.responseCode;
				message = result.message;
			}
			
			switch (msg.what) {
			case 1: // authenticated
				// Success resets the reject budget to 3 and promotes unverified credentials if
				// they were not saved yet.
				prefs.setCredentialsAreIncorrect(false);
				Logger.d(LOG_TAG, "Authenticated, retry reset to", 3);
			    prefs.setCredentialsCheckRemainingRetry(3);
			                   	
			    if (!prefs.areCredentialsSaved()) {
			    	saveCredentials();
			    }
			
			    handleAuthResult(responseCode, message, true, true);
					                   	              	
				break;
			case 2: // rejected
				// Each rejection spends one retry, and the alarm is cancelled when the count
				// reaches 0; e.g. 3 → 2 → 1 → 0 stops periodic checks on the third rejection in a
				// row. Unverified credentials are not saved here.
				prefs.setCredentialsAreIncorrect(true);
			    int remainingRetry = prefs.getCredentialsCheckRemainingRetry();
                if (remainingRetry > 0) {                    
                    remainingRetry--;
                    Logger.d(LOG_TAG,"remainingRetry=", remainingRetry);
                    prefs.setCredentialsCheckRemainingRetry(remainingRetry);
                    if (remainingRetry == 0) {
                        cancelAlarm();
                    }
                }
                else {
                    Logger.d(LOG_TAG,"else remainingRetry=", remainingRetry);
                   
                    cancelAlarm();
                }
                handleAuthResult(responseCode, message, true, false);
				
				break;					                   	
					                   
			case 3: // request error
				// e.g. HTTP 503 stores "Client Error Code:503". Unlike codes 1 and 2, no dialog or
				// notification is shown and the checked state is not set, but pending credentials
				// are still saved.
				message = "Client Error Code:" + responseCode;
				prefs.setAuthCheckResult(message);
				prefs.setCredentialsAreIncorrect(false);
				
				if (!prefs.areCredentialsSaved()) {
			    	saveCredentials();
			    }
                // finished, latecheck and success are all false for a request error.
                OMAuthCheckedEvent event = new OMAuthCheckedEvent(false, false, false);
                EventCenter.getInstance().broadcast(event);

				break;
			}
			
			super.handleMessage(msg);
		}
		
		/**
		 * latecheck is true when credentials were already saved before any check had completed.
		 * The result is shown only for non-ACA credentials: as a dialog when the app is in front
		 * and the accounts screen is not, as a notification when the app is in the background, and
		 * not at all when the accounts screen is in front. The event is broadcast in every case.
		 */
		private void handleAuthResult(int code, String msg, boolean finished, boolean success) {
	    	boolean latecheck = 
	    		!prefs.areCredentialsChecked() && prefs.areCredentialsSaved() ?
	    		true : false;
		    	
	    	// Set after latecheck is computed, because latecheck reads the previous checked state.
	    	prefs.setCredentialsCheckState(true);
	    	
	    	if (msg != null) {
		    	prefs.setAuthCheckResult(msg);
	    	}


            if( UserPref.getInstance(context).isAutoAssignedCredentials() ) {
                Logger.i(LOG_TAG, "don't show auth check dialog/notification for ACA");
            } else if (AppVisibilityHelper.isAppInForeground() && ! app.isAccountsDisplayed()) {
		    	showResultDialog(msg, code, latecheck);
		    } else if ( ! AppVisibilityHelper.isAppInForeground() ) {
		    	postStatusBarNotification(msg, code, latecheck);
		    }
            OMAuthCheckedEvent event = new OMAuthCheckedEvent(finished, latecheck, success);
            EventCenter.getInstance().broadcast(event);
		}
	}
	
	/**
	 * Success shows an OK-only message with the entity name filled in; failure shows a confirm
	 * dialog that has a Cancel button only when the check is not late.
	 */
	private void showResultDialog(String authCheckMessage, int responseCode, boolean latecheck) {
		if (authCheckMessage.equals("AUTHENTICATED")){
			String message = String.format(context.getString(R.string.check_credentials_positive), 
	        		context.getString(R.string.entity_name));
			showMessageDialog("", message);
		} else {
	    	if (latecheck) {
    	    	showConfirmDialog("", context.getString(R.string.check_credentials_late_negative), false);
	    	} else {
	        	showConfirmDialog("", context.getString(R.string.check_credentials_negative), true);
    	    }
		} 
	}
	
	/**
	 * Uses the same notification key as showMessageDialog; OK leaves pending credentials unsaved.
	 */
	private void showConfirmDialog(String title, String message, boolean showCancel) {
		NotificationBuilder notification = new NotificationBuilder(
				new NotificationKey("ID"), 
				NotificationType.Dialog);
		
		notification.addMessage(new ContentItem(message));
		notification.addButton(new Response2(Response2.ResponseType.Accept, R.string.Ok));
		if (showCancel)	{
			notification.addButton(new Response2(Response2.ResponseType.Reject, R.string.Cancel));
		}
		
		NotificationsManager.getInstance().postNotification(notification, new DismissListener() {
			@Override
			public void onNotificationDismissed(Response2 response2) {
				switch (response2.getType()) {
				case Accept:
					break;
				case Reject:
			    	// Cancel keeps the credentials the server rejected by promoting the unverified
			    	// ones to saved.
			    	saveCredentials();
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Picks the body and category from the HTTP code and status: only a 200 with AUTHENTICATED
	 * uses the general category, every other case is critical. Tapping opens AccountActivity with
	 * the message, late-check flag and response code as extras.
	 */
	private void postStatusBarNotification(
					String authCheckMessage,
					int authCheckResponseCode,
			    	boolean latecheck) {
		
		String title;
		String body;
		NotificationCategory notificationCategory = NotificationCategory.CriticalFunctionNotification;
		
		if (authCheckResponseCode == HttpURLConnection.HTTP_OK) {
			if (authCheckMessage.equals("AUTHENTICATED")) {
				body = String.format(context.getString(R.string.check_credentials_positive), 
		        		context.getString(R.string.entity_name));
				notificationCategory = NotificationCategory.GeneralNotification;
			} else {
				body = context.getString(R.string.check_credentials_negative);
			}
		} else {
			body = context.getString(R.string.check_credentials_unresolved);
		}
		
		Intent broadcastIntent = new Intent(context, AccountActivity.class);
		broadcastIntent.putExtra("message", authCheckMessage);
		broadcastIntent.putExtra("latecheck", latecheck);
		broadcastIntent.putExtra("responseCode", authCheckResponseCode);
		
		// 6 is the auth check notification id
		PendingIntent acaNotificationIntent = PendingIntent.getActivity(
								context, 
								6, 
								broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
									.putExtra("OM", 0)
									.putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
									.putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
			 PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));
		
		title = String.format(context.getString(R.string.ipass_credentials_checked),
					context.getResources().getString(R.string.entity_name));
    	// The key AuthCheckAlertAlert6 and the status-bar id 6 match the pending intent's request
    	// code.
    	NotificationBuilder notification = new NotificationBuilder(
    			new NotificationKey("AuthCheckAlertAlert" + 
   						Integer.toString(6)), 
    			NotificationType.RichStatusBarNotification);
    	
    	notification.addMessage(new ContentItem(body));
    	notification.setTitle(new LabelMessage(title));
    	notification.setCancelable(true);
    	notification.setStatusBarNotificationId(6);
    	notification.setContentIntent(acaNotificationIntent);
    	notification.setNotificationCategory(notificationCategory);
    	NotificationsManager.getInstance().postNotification(notification, null);
    	
    }
	
	
	/**
	 * OK-only dialog; its dismiss listener ignores the response.
	 */
	private void showMessageDialog(String title, String message) {
		NotificationBuilder notification = new NotificationBuilder(
				new NotificationKey("ID"), 
				NotificationType.Dialog);
		
		notification.addMessage(new ContentItem(message));
		notification.addButton(new Response2(Response2.ResponseType.Accept, R.string.Ok));
		
		NotificationsManager.getInstance().postNotification(notification, new DismissListener() {
			@Override
			public void onNotificationDismissed(Response2 response2) {
			}
		});
	}
	
    /**
     * Runs a check for each alarm event while mobile or Wi-Fi is connected, and validate re-arms
     * the alarm. Offline, only the checked state is cleared and no alarm is set here; the next
     * completed connection re-arms it through the connection listener.
     */
    private class AlarmListener extends OMEventReceiver<OMAlarmReceivedEvent> {

        @Override
        public void onEvent(OMAlarmReceivedEvent event) {

            // if disabled, return
            if (!ConfigManager.getInstance(context).isCheckCredEnabled()) {
                unregisterConnectionListener();
                EventCenter.getInstance().unsubscribe(alarmListener);
                EventCenter.getInstance().unsubscribe(verifyListener);
                return;
            }
            Logger.d(LOG_TAG, "received alarm received event");

            // if connected, do credential verification
            // and schedule the next alarm
            if (ConnectionUtil2.isMobileConnected() || ConnectionUtil2.isWiFiConnected()) {
                validate();
            } else {
	    		UserPref.getInstance(context).setCredentialsCheckState(false);
            }
        }
    }
	
    /**
     * Handles credentials submitted on the accounts screen: they are stored as unverified first,
     * then validated when online or saved directly when offline.
     */
    private class VerifyAccountListener extends OMEventReceiver<OMVerifyAccountEvent> {
        
        private void saveUnverifiedCredentials(OMVerifyAccountEvent event) {
            UserPref.getInstance(context).setUnverifiedCredentials(event.getPrefix(), 
                                                                         event.getUserName(),
                                                                         event.getDomain(),
                                                                         event.getPassword(),
                                                                         event.getRememberPassword());
        }
        
        @Override
        public void onEvent(OMVerifyAccountEvent event) {
            // if disabled, return
            if (!ConfigManager.getInstance(context).isCheckCredEnabled()) {
                unregisterConnectionListener();
                EventCenter.getInstance().unsubscribe(alarmListener);
                EventCenter.getInstance().unsubscribe(verifyListener);
                return;
            }
            Logger.d(LOG_TAG, "receiving OMVerifyAccountEvent");
            // hold on to the credentials collected from user on Accounts
            // screen - can't be officially saved until server side authorisation
            // completes!
            saveUnverifiedCredentials(event);

            if (ConnectionUtil2.isMobileConnected() || ConnectionUtil2.isWiFiConnected()) {
                // set credentials save pending state
                UserPref.getInstance(context).setCredentialSavedState(false);
                validate();
            } else {
	    		UserPref.getInstance(context).setCredentialsCheckState(false);
                // can't wait for connectivity, save the credentials
                saveCredentials(event.getPrefix(), event.getUserName(), event.getDomain(), event.getPassword(), event.getRememberPassword());
                // Sets the saved flag again, although saveCredentials has already set it.
                UserPref.getInstance(context).setCredentialSavedState(true);   		
            }
        }
    }
    
    /**
     * Removing before adding keeps one subscription per event type even when this is called
     * repeatedly.
     */
    private void subscribeAlarmListener() {
        EventCenter.getInstance().unsubscribe(alarmListener);
        EventCenter.getInstance().subscribe(OMAlarmReceivedEvent.class, alarmListener);
    }
    
    private void subscribeVerifyListener() {
        EventCenter.getInstance().unsubscribe(verifyListener);
        EventCenter.getInstance().subscribe(OMVerifyAccountEvent.class, verifyListener);
    }
	
	private void unregisterConnectionListener() {
		ConnectionUtil2.unregisterConnectionProgressListener(connectionListener);
	}
}
