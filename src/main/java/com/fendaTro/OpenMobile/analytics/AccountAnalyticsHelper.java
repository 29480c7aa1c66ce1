/*
 * Turns account-related events into analytics: credential-change events become an event carrying a
 * custom-dimension string of change flags, authentication-check events set a credential-state
 * custom dimension, and username domain events send a fixed warning event. handleEvent is the
 * single entry point and picks the private sender by the event's runtime type, ignoring any other
 * type. One shared instance holds the tracker and the Android context, and the context is used
 * only to read the stored auth-check result.
 */
package com.fendaTro.OpenMobile.analytics;

import android.content.Context;

import app.analytics.ClientTracker;
import app.analytics.CustomDimension;
import app.analytics.TrackerCategory;
import app.analytics2.AnalyticsParams;
import app.profile.AccountChangeParams;
import app.profile.UserPref;
import app.util.Logger;

import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMDomainATUsernameEvent;
import com.sollevel.events.OMEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class for handling {@link OMAccountChangeEvent}, send the 
 * user intiated the account change and if the username and password 
 * have been modified. This would be sent as a custom diemension with the event.
 * 
 *
 */
public class AccountAnalyticsHelper {

	private Context context;
	private ClientTracker tracker;

	/**
	 * Created on the first getInstance call; later calls return this same object and ignore the
	 * context and tracker they pass.
	 */
	private static AccountAnalyticsHelper instance = null;

	private AccountAnalyticsHelper(Context ctx,ClientTracker tracker) {
		this.context = ctx;
		this.tracker = tracker;
	}

	private void sendAccountChange(OMAccountChangeEvent event) {
		AccountChangeParams params = event.getAccountChangeParams();
		// Without parameters there are no flags or source to report, so the event is logged and
		// dropped.
		if (params == null) {
			Logger.error("AccountAnalyticsHelper",
					"empty account change parameters received, will not send");
			return;
		}
		boolean usernameChanged = params.usernameChanged;
		boolean passwordChanged = params.passwordChanged;
		boolean autoTriggered = params.autoTriggered;

		String source = null;
		// Maps the source enum to a label; a source not listed here leaves the label null, and the
		// event is still sent with it.
		switch (params.source) {
		case DIALOG_PROMPT:
			source = "dialog";
			break;
		case SETTINGS:
			source = "settings";
			break;
		case NOTIFICATION:
			source = "notification";
			break;
		default:
			break;
		}
		String credendtialsChanged = "credendtialsChanged";

		// Prepare the custom params.
		Map<String, String> customParamsMap = new LinkedHashMap<String, String>();
		// The LinkedHashMap keeps insertion order, so flags are encoded as usr, pwd, atd; for
		// example, a change to the username only gives usr=1, pwd=0, atd=0.
		customParamsMap.put("usr",
				usernameChanged ? "1" : "0");
		customParamsMap.put("pwd",
				passwordChanged ? "1" : "0");
		customParamsMap.put("atd",
				autoTriggered ? "1" : "0");
		String customParams = AnalyticsParams.getCustomParam(customParamsMap);

		String category = TrackerCategory.ACCOUNT.toString().toLowerCase();
		Logger.debug(
				"AccountAnalyticsHelper",
				"sending Account change analytic event",
				"credendtialsChanged", " ", source);
		Logger.debug("AccountAnalyticsHelper","sending ACCOUNT_SETTINGS Custom diemntion ",customParams);
		// send the custom dimension in a event.
		tracker.sendCustomDimensionWithEvent(
				CustomDimension.Account_Params.index(),
				customParams,category,credendtialsChanged, source, 1);
	}

	private void sendAuthChecked(OMAuthCheckedEvent event) {

		 String credState = "";
		 boolean lateCredentialscheck = event.isLateCheck();
		 
		// Four outcomes: checked with stored result AUTHENTICATED gives Working, checked with any
		// other result gives NotWorking, unchecked and not late gives NotVerified, and unchecked
		// with a late check keeps the empty string, which is still sent.
		if (event.isCredentialsChecked()) {

			String result = UserPref.getInstance(context).getAuthCheckResult();
			boolean pass = result.equals("AUTHENTICATED");
			credState = (pass) ? "Working" : "NotWorking";
			
		} else {
			if(!lateCredentialscheck)
				credState="NotVerified";
		}

		Logger.debug(
				"AccountAnalyticsHelper",
				"sending AuthChecked CREDENTIAL_STATE analytic custom dimention received. state = ",
				credState);
		
		
		 // Send the credential state as custom dimension, no need to send over an
		 // event.
		 tracker.sendCustomDimension(
		 CustomDimension.Credential_State.index(), credState);

	}

	private void sendDomainWarning(OMDomainATUsernameEvent event) {
		Logger.debug(
				"AccountAnalyticsHelper",
				"@ in Username ");

		String category = TrackerCategory.ACCOUNT.toString().toLowerCase();
		Logger.debug(
				"AccountAnalyticsHelper",
				"sending analytic event  action:",
				"warning",
				" label:",
				"@inDomain");
		tracker.sendEvent(category,"warning", "@inDomain", 1);

	}

	public static AccountAnalyticsHelper getInstance(Context ctx,ClientTracker tracker) {
		if (instance == null) {
			instance = new AccountAnalyticsHelper(ctx,tracker);
		}

		return instance;
	}

	public void handleEvent(OMEvent event) {

		if (event instanceof OMAccountChangeEvent) {
			sendAccountChange((OMAccountChangeEvent) event);
		} else if (event instanceof OMAuthCheckedEvent) {
			sendAuthChecked((OMAuthCheckedEvent) event);
		} else if (event instanceof OMDomainATUsernameEvent) {
			sendDomainWarning((OMDomainATUsernameEvent) event);
		}  

	}
}
