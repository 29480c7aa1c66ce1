/*
 * Keeps application-wide settings in the default SharedPreferences behind one lazily created
 * instance, plus separate preference files for log counters, the referrer token, the old JSON
 * exclusive list and Base64-encoded SSID lists. A few values (activation state, simulation flags,
 * pending aid record, WiFi suggestion flag) are loaded into fields by the constructor, and their
 * setters update the field and commit together; most other values are read straight from
 * preferences on each call. Client id retrieval starts in getClientID, which posts GET_CLIENT_ID
 * to ClientIdHandler on the main looper; the handler calls requestClientId, whose listener posts
 * RECEIVE_CLIENT_ID back, where the id is persisted and announced. The static clientIdState stops
 * a second request while one is running or after one has succeeded.
 */
package app.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

import app.core.BoolFlags;
import app.core.ResourceIds;
import app.events2.EventCenter;
import app.themis.ThemisKey;
import app.util.DeviceIdentifier;
import app.util.HexCodec;
import app.util.Logger;
import app.util.SharedKeyCrypto;
import app.util.TextUtil;

/**
 * This class stores and initializes generic application preferences.
 */
public class ApplicationPrefs
{
	// State of the client id retrieval; used to prevent firing off multiple client id
	// retrieval requests at the same time.
	public enum DialerIdState
	{
		/**
		 * INIT lets requestClientId proceed; RETRIEVING_CLIENT_ID and RECEIVED_CLIENT_ID both make
		 * it return early, so once RECEIVED_CLIENT_ID is reached no further request starts unless
		 * the listener's setState moves the state back to INIT.
		 */
		INIT, RETRIEVING_CLIENT_ID, RECEIVED_CLIENT_ID;
	}

	/**
	 * Static, so it is shared by every caller in the process; requestClientId checks and updates
	 * it inside synchronized(this), and the retriever listener reads and writes it through
	 * getState and setState.
	 */
	private static DialerIdState clientIdState = DialerIdState.INIT;

	// posts client id retrieval work and results to the main looper
	private static ClientIdHandler clientIdHandler = null;

	/**
	 * Context from the first getInstance call, kept for the singleton's lifetime and used for
	 * resources, system services and the secondary preference files.
	 */
	private Context context = null;
	/**
	 * Default SharedPreferences of the package; most keys of this class live here, while log
	 * counters, SSID lists and the referrer token use their own named files.
	 */
	private final SharedPreferences prefs;
	private static ApplicationPrefs instance = null;
	/**
	 * Loaded from SimulateEclair in the constructor and rewritten by simulate; isPreFroyo returns
	 * it.
	 */
	private boolean simulateEclair;
	/**
	 * Loaded from SimulateWifiOnly; when true, isWiFiOnly reports WiFi-only even on a device with
	 * a phone radio.
	 */
	private boolean simulateWifiOnly;
	/**
	 * Read once from client_activated in the constructor; this class only reads it afterwards.
	 */
	private boolean clientActivated;
	/**
	 * Read once from app_data_version in the constructor; later changes to that key are not
	 * reflected here.
	 */
	private int appDataVersion;
	/**
	 * Cached copy of activated_state holding one of the ACTIVATED_STATE_* values 0 to 3;
	 * setActivatedState updates the field and the key together, so getAppActivatedState does not
	 * need to read preferences.
	 */
	private int activatedState;
	/**
	 * Defaults to true when wifi_suggestion_approved was never written.
	 */
	private boolean wifiSuggestionApproved;
	/**
	 * Becomes true the first time isWiFiOnly sees PHONE_TYPE_NONE; nothing in this class sets it
	 * back to false.
	 */
	private boolean noTelephony;
	/**
	 * Mirrors AD_RECORD_POST_STATUS; null means no record is pending.
	 */
	private String pendingAidRecord = null;
	/**
	 * The constructor does not read these three flags from preferences; each starts false and
	 * changes only through its setter, which also persists it.
	 */
	private boolean fhisDebugSetting;
	private boolean fhisDebugMode;
	private boolean dsDebugMode;

	/**
	 * Maps an activated state to its log name by array index: 2 gives ACTIVATED_COMPLETE, while -1
	 * or 4 fall outside the array and give "?".
	 */
	public static String getAppActivatedStateString(int activatedState)
	{
		String[] states =
		{ "NOT_ACTIVATED", "ACTIVATED_DEFAULT", "ACTIVATED_COMPLETE", "ACTIVATED_SUSPENDED" };
		if (activatedState >= 0 && activatedState < states.length)
			return states[activatedState];
		else
			return "?";
	}

	/**
	 * Creates the instance on the first call only; the Context passed on any later call is not
	 * used.
	 */
	public static ApplicationPrefs getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ApplicationPrefs(context);
		}
		return instance;
	}

	/**
	 * Adds key=value, prefixed with & unless the builder is still empty. Example: an empty builder
	 * plus lang and en_US gives lang=en_US, and a following targetclass and x gives
	 * lang=en_US&targetclass=x. Values are inserted exactly as passed.
	 */
	private void appendParam(StringBuilder stringBuilder, String key, String value)
	{
		String param = String.format("%s=%s", key, value);
		if (stringBuilder.length() != 0)
		{
			param = "&" + param;
		}
		stringBuilder.append(param);
	}

	/**
	 * Requests the Dialer ID from the backend. The request itself is asynchronous; the result is posted
	 * to the ClientIdHandler instance.
	 */
	private void requestClientId()
	{
		// Locks the singleton so two concurrent callers cannot both see INIT and both start a
		// request; the state check and the move to RETRIEVING_CLIENT_ID sit in the same block.
		synchronized (this)
		{
			if (clientIdState == DialerIdState.RETRIEVING_CLIENT_ID || clientIdState == DialerIdState.RECEIVED_CLIENT_ID)
			{
				Logger.info("OM.ApplicationPrefs", new Object[] { "state: " + clientIdState.toString() });
				return; // already retrieving or retrieved, so no need to repeat.
			}

			// The state stays INIT when the URL is empty, so a later call can retry.
			String dialerIdUrl = ConfigManager.getInstance(context).getDialerIdUrl();
			if (!TextUtil.isNullOrEmpty(dialerIdUrl))
			{
				// Set before the request starts, so any later call returns early until the
				// listener changes the state again.
				clientIdState = DialerIdState.RETRIEVING_CLIENT_ID;
				// add in params
				StringBuilder params = new StringBuilder();
				// Each parameter comes from the locale, string resources, the secured device id,
				// ConfigManager, Build or UserPref; together they form the query string appended
				// to the URL below.
				appendParam(params, "lang", Locale.getDefault().toString());
				appendParam(params, "targetclass", context.getString(ResourceIds.target_class));
				appendParam(params, "targetplatform", "Android");
				appendParam(params, "prodname", context.getString(ResourceIds.entity_name));
				appendParam(params, "prodversion", context.getString(ResourceIds.ipass_internal_version_number));
				appendParam(params, "guid", DeviceIdentifier.getSecuredDeviceId(context));
				appendParam(params, "profile", ConfigManager.getInstance(context).getProfileID());
				appendParam(params, "customer", ConfigManager.getInstance(context).getCompanyID());
				appendParam(params, "manufacturer", TextUtil.XmlEscape(Build.MANUFACTURER));
				appendParam(params, "model", TextUtil.XmlEscape(Build.MODEL));
				appendParam(params, "emailaddress", UserPref.getInstance(context).getActivationEmail());

				// The retriever is built from the base URL, a content type and a resource string,
				// while the full URL with the query is handed to getDialerId separately.
				DialerIdRetriever dialerIdRetriever = new DialerIdRetriever(dialerIdUrl, "application/text", context.getResources()
						.getString(ResourceIds.aca_key_value));
				// Example: a base URL U and params lang=en_US&targetclass=x give
				// U?lang=en_US&targetclass=x.
				String dialerIdResourceURL = dialerIdUrl + "?" + params.toString();

				// The listener is the retriever's only way back into this class: it can read and
				// set the shared clientIdState and hands any received id to
				// handleReceivedDialerId.
				dialerIdRetriever.getDialerId(dialerIdResourceURL, 0, new DialerIdRetriever.DialerIdListener()
				{

					@Override
					public DialerIdState getState()
					{
						return clientIdState;
					}

					@Override
					public void handleReceivedDialerId(String dialerId)
					{
						// Wraps the id in a RECEIVE_CLIENT_ID message under DIALER_DATA_KEY, so
						// storing and announcing it happen on the main looper rather than on the
						// thread that delivers the callback.
						Message msg = new Message();
						msg.what = ClientIdHandler.RECEIVE_CLIENT_ID;
						Bundle data = new Bundle();
						data.putString(ClientIdHandler.DIALER_DATA_KEY, dialerId);
						msg.setData(data);
						getClientIdHandler(context).postMessage(msg);
					}

					@Override
					public void setState(DialerIdState state)
					{
						// Whatever state the retriever sets here decides whether the next
						// requestClientId call proceeds; only INIT lets it through.
						clientIdState = state;
					}
				});
			}
			else
			{
				Logger.error("OM.ApplicationPrefs", "invalid dialer id URL");
			}
		}
	}

	/**
	 * Lazy instantiation of the client id handler instance
	 */
	private ClientIdHandler getClientIdHandler(Context context)
	{
		// One wrapper per process because the field is static; the Context given on that first
		// creation becomes ClientIdHandler's static appContext.
		if (null == clientIdHandler)
		{
			clientIdHandler = new ClientIdHandler(context);
		}

		return clientIdHandler;
	}

	/**
	 * private Constructor. Initializes the instance of the shared preferences at the default Android package level.
	 *
	 * @param context
	 *            -- the application context
	 */
	private ApplicationPrefs(Context context)
	{
		this.context = context;
		// Opens the default preferences file once; the cached fields below are loaded from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		simulateEclair = prefs.getBoolean("SimulateEclair", false);
		simulateWifiOnly = prefs.getBoolean("SimulateWifiOnly", false);

		clientActivated = prefs.getBoolean("client_activated", false);
		boolean configUpdated = prefs.getBoolean("config_updated", false);
		appDataVersion = prefs.getInt("app_data_version", 0);
		// A missing activated_state reads as ACTIVATED_STATE_NONE (0), so a fresh install starts
		// not activated.
		activatedState = prefs.getInt("activated_state", ACTIVATED_STATE_NONE);
		String uuid = prefs.getString("notification_uuid", null);
		pendingAidRecord = prefs.getString("AD_RECORD_POST_STATUS", null);
		String activationMode = prefs.getString("activation_mode", null);
		// WiFi suggestion approval reads as true until saveWifiSuggestionState stores something
		// else.
		wifiSuggestionApproved = prefs.getBoolean(WIFI_SUGGESTION_APPROVED, true);
	}

	/*
	 * Change the activation state of the app.
	 */
	public void setActivatedState(int newState)
	{
		// Logs the readable name, then updates the cached field and activated_state together;
		// commit writes synchronously, so the new state is on disk when this returns.
		Logger.info("OM.ApplicationPrefs", new Object[] { "setActivatedState=" + getAppActivatedStateString(newState) });
		activatedState = newState;
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("activated_state", newState);
		editor.commit();
	}

	/**
	 * Returns the client id to use for the current activation state, requesting the Dialer ID if needed.
	 */
	public String getClientID()
	{
		// DEF_DIALER_ID comes back when no dialerId is stored.
		String clientID = prefs.getString("dialerId", DEF_DIALER_ID);
		int activaedState = getAppActivatedState();

		// The first branch runs when a stored id is non-default and valid, or when the state is
		// anything but ACTIVATED_STATE_COMPLETE. Inside it, state 1 returns the secured device id,
		// state 0 returns NON_ACTIVATED_ID, and states 2 and 3 return the stored id. The else
		// branches therefore run only for state 2 with a default or invalid stored id; for example
		// state 2 with "00000" stored reaches them and still returns "00000".
		if ((!isDefaultClientId() && DialerIdRetriever.isValidDialerId(clientID))
				|| activaedState != ApplicationPrefs.ACTIVATED_STATE_COMPLETE)
		{
			if (activaedState == ApplicationPrefs.ACTIVATED_STATE_DEFAULT)
			{
				clientID = DeviceIdentifier.getSecuredDeviceId(context);
			}
			else if (activaedState == ApplicationPrefs.ACTIVATED_STATE_NONE)
			{
				clientID = ApplicationPrefs.NON_ACTIVATED_ID;
			}
		}
		else if (UserPref.getInstance(context).isAutoAssignedCredentials())
		{
			Logger.info("Client has ACA creds, but client is retrieving dialer id- sending re-issue request");
			EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
		}
		else
		{
			// requestClientId runs from the handler; just send the msg, no further processing.
			getClientIdHandler(context).postWhat(ClientIdHandler.GET_CLIENT_ID);

			Logger.info("OM.ApplicationPrefs", new Object[] { "Getting dialer id from server." });
		}

		// The value read at entry is returned unless a branch replaced it; a posted request does
		// not change it, since the id arrives later through the handler.
		return clientID;
	}

	/**
	 * Static so the handler can store a received id without an instance; it writes the same
	 * default file and key that getClientID and getValidClientId read.
	 */
	public static void setClientID(Context context, String clientID)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("dialerId", clientID);
		edit.commit();
	}

	/*
	 * Returns the simulated pre-Froyo (Eclair) flag.
	 */
	public boolean isPreFroyo()
	{
		return (simulateEclair);
	}

	/**
	 * Save off a pending aid record.
	 */
	public void savePendingAidRecord(String record)
	{
		// Field and AD_RECORD_POST_STATUS change together, and the constructor reloads the key
		// after a restart.
		pendingAidRecord = record;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AD_RECORD_POST_STATUS", record);
		editor.commit();
	}

	/**
	 * Clear off a pending aid record.
	 */
	public void clearAidRecord()
	{
		pendingAidRecord = null;
		SharedPreferences.Editor editor = prefs.edit();
		// Removes the key rather than storing null, so the constructor's null default applies next
		// time.
		editor.remove("AD_RECORD_POST_STATUS");
		editor.commit();
	}

	/**
	 * Does this application package have the default bundle deployed?
	 *
	 * @return true if the default bundle is deployed
	 */
	public boolean isDefaultBundle()
	{
		// Read from a boolean resource in the package, not from preferences, so clearPrefs and
		// clearSdkPrefs do not change it.
		boolean hasDefaultBundle = context.getResources().getBoolean(BoolFlags.default_bundle);

		return hasDefaultBundle;
	}

	public boolean allowThemisProbe()
	{
		// Also a package resource flag, unaffected by any preference writes here.
		return context.getResources().getBoolean(BoolFlags.allow_themis_probe);
	}

	/**
	 * Display all settings in an easily readable format for debugging purposes.
	 *
	 * @return activated state, guid and default bundle flag
	 */
	@Override
	public String toString()
	{
		// The secured device id is computed on each call, so the debug string always carries the
		// current value.
		String state = getAppActivatedStateString(getAppActivatedState());
		String guid = DeviceIdentifier.getSecuredDeviceId(context);
		String defaultBundle = Boolean.toString(isDefaultBundle());

		StringBuilder display = new StringBuilder();
		display.append("### ApplicationPrefs\n");
		display.append(String.format("ActivatedState=%s Guid=%s DefaultBundle=%s\n", state, guid, defaultBundle));

		return display.toString();
	}

	/**
	 * Returns true if current device is WiFi only, false if device is CDMA/GSM phone.
	 */
	public boolean isWiFiOnly()
	{
		// getPhoneType returns PHONE_TYPE_NONE on devices without a phone radio.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Once noTelephony is true it stays true for this instance, even if a later check would
		// report a phone type.
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			noTelephony = true;

		// Simulation mode overrides a phone that is reporting it connectivity
		return (noTelephony || simulateWifiOnly);
	}

	/**
	 * Increments and persists the 802.1x certificate suffix.
	 */
	public long getSuffix()
	{
		// Reads, increments and commits: the first call after install or clearSdkPrefs returns 1,
		// the next returns 2, so each call hands out a new value.
		SharedPreferences.Editor editor = prefs.edit();
		long suffix = prefs.getLong("8021x_cert_suffix", 0);
		suffix++;
		editor.putLong("8021x_cert_suffix", suffix);
		editor.commit();

		return suffix;
	}

	/**
	 * Retrieves the activated state of the client.
	 *
	 * @return one of the activated states (e.g ACTIVATED_STATE_DEFAULT)
	 */
	public int getAppActivatedState()
	{
		return activatedState;
	}

	/**
	 * Retrieves the app's activated flag.
	 *
	 * @return true if the client has been activated
	 */
	public boolean isClientActivated()
	{
		return clientActivated;
	}

	public boolean isSuspended()
	{
		// Compares the cached field, so it reflects setActivatedState at once.
		return getAppActivatedState() == ApplicationPrefs.ACTIVATED_STATE_SUSPENDED;
	}

	public String getDeviceId()
	{
		// Null when GUID has never been set; setDeviceId stores it and clearSdkPrefs removes it.
		return prefs.getString("GUID", null);
	}

	public void setDeviceId(String deviceId)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("GUID", deviceId);
		editor.commit();
	}

	public void clearPrefs()
	{
		SharedPreferences.Editor editor = prefs.edit();
		// Empties the whole default preferences file in one commit; cached fields such as
		// activatedState and simulateWifiOnly keep their old values until changed through their
		// setters.
		editor.clear();
		editor.commit();
	}

	public boolean isAccountSettingsEnabled()
	{
		// True when the key was never written, so account settings are shown by default.
		return prefs.getBoolean("show_account_settings", true);
	}

	public void enableAccountSettings(boolean bShow)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("show_account_settings", bShow);
		editor.commit();
	}

	/**
	 * @return The application data version read at startup.
	 */
	@Deprecated
	public int getAppDataVersionCode()
	{
		// Returns the value captured by the constructor, not a fresh read of app_data_version.
		return appDataVersion;
	}

	/**
	 * Returns the cellular received byte counter.
	 */
	public long getCellRxCounter()
	{
		// 0 when never set, likewise for the transmit counter and the demeter upload time below.
		return prefs.getLong("cellular_rx", 0);
	}

	/**
	 * Returns the cellular transmitted byte counter.
	 */
	public long getCellTxCounter()
	{
		return prefs.getLong("cellular_tx", 0);
	}

	/**
	 * Returns when the last demeter processing occurred.
	 */
	public long getLastDemeterUploadTime()
	{
		return prefs.getLong("last_demeter_upload", 0);
	}

	/**
	 * Set the Receive Counter
	 *
	 * @param rxCounter
	 *            Counter value to be set
	 */
	public void setCellRxCounter(long rxCounter)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("cellular_rx", rxCounter);
		editor.commit();
	}

	/**
	 * Set the Transmit Counter
	 *
	 * @param txCounter
	 *            Counter value to be set
	 */
	public void setCellTxCounter(long txCounter)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("cellular_tx", txCounter);
		editor.commit();
	}

	/**
	 * Set time stamp of last demeter processing; only persisted in the suspended state.
	 *
	 * @param uploadTime
	 *            Uploading time value to be set
	 */
	public void setLastDemeterUploadTime(long uploadTime)
	{
		// Writes only in ACTIVATED_STATE_SUSPENDED; in any other state the call has no effect and
		// getLastDemeterUploadTime keeps its previous value.
		if (activatedState == ApplicationPrefs.ACTIVATED_STATE_SUSPENDED)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("last_demeter_upload", uploadTime);
			editor.commit();
		}
	}

	/**
	 * Returns the number of bssids stored for the given error code.
	 */
	public int getUniqueBssidCount(int key)
	{
		// The stored JSON has the shape {"errorCode":{"<code>":["CC_bssid",...]},"retryCount":n};
		// this counts the array for the given code. Example: with
		// {"errorCode":{"7":["US_a","US_b"]}}, key 7 gives 2 and key 8 gives 0.
		String uniqueBssids = prefs.getString(ApplicationPrefs.ERROR_CODE_BSSID, "");
		if (!TextUtil.isNullOrEmpty(uniqueBssids))
		{
			JsonParser parser = new JsonParser();
			// Gson's getAsJsonObject returns null when errorCode is absent, which the next check
			// handles; a record holding only retryCount therefore gives 0.
			JsonObject currentObject = parser.parse(uniqueBssids).getAsJsonObject().getAsJsonObject(ApplicationPrefs.ERROR_CODE_TITLE);
			String strKey = String.valueOf(key);
			if (currentObject != null && currentObject.size() > 0 && currentObject.has(strKey))
			{
				JsonArray bssidList = currentObject.getAsJsonArray(strKey);
				return bssidList.size();
			}
		}

		return 0;
	}

	/**
	 * Use this method to set the errorcode and the bssid.
	 */
	public void setErrorCodeWithBssid(int key, String countryCode, String bssid)
	{
		// Entries are stored as countryCode_bssid. The duplicate test compares only the second
		// underscore-separated field with bssid, so an existing US_aa:bb blocks adding FR and
		// aa:bb.
		String valueToStore = countryCode + "_" + bssid;
		String strKey = String.valueOf(key);
		String uniqueBssids = prefs.getString(ApplicationPrefs.ERROR_CODE_BSSID, "");
		JsonObject newRecord = new JsonObject();
		JsonArray bssidAry = null;
		JsonObject currentObject = null;

		if (!TextUtil.isNullOrEmpty(uniqueBssids))
		{
			JsonParser parser = new JsonParser();
			// Parses the whole existing record so sibling members such as retryCount survive when
			// it is written back.
			newRecord = parser.parse(uniqueBssids).getAsJsonObject();
			currentObject = newRecord.getAsJsonObject(ApplicationPrefs.ERROR_CODE_TITLE);
			if (currentObject != null)
			{
				if (currentObject.has(strKey))
				{
					JsonArray bssids = currentObject.getAsJsonArray(strKey);
					boolean bssidPresent = false;
					if (bssids.size() > 0)
					{
						for (JsonElement bssid1 : bssids)
						{
							String tempStr = bssid1.getAsString();
							String[] coun_bs = tempStr.split("_");
							if (coun_bs[1].equals(bssid))
							{
								bssidPresent = true;
								break;
							}
						}
						if (!bssidPresent)
						{
							bssids.add(valueToStore);
							currentObject.add(strKey, bssids);
						}
					}
				}
				else
				{
					// First bssid for this code starts a new one-element array under it.
					bssidAry = new JsonArray();
					bssidAry.add(valueToStore);
					currentObject.add(strKey, bssidAry);
				}
				newRecord.add(ApplicationPrefs.ERROR_CODE_TITLE, currentObject);
			}
			else
			{
				// A stored record without errorCode, for example one holding only retryCount,
				// gains a new errorCode object with this code.
				bssidAry = new JsonArray();
				bssidAry.add(valueToStore);
				currentObject = new JsonObject();
				currentObject.add(strKey, bssidAry);
				newRecord.add(ApplicationPrefs.ERROR_CODE_TITLE, currentObject);
			}
		}
		else
		{
			// Nothing stored yet: builds {"errorCode":{"<key>":["CC_bssid"]}} from scratch.
			bssidAry = new JsonArray();
			bssidAry.add(valueToStore);
			currentObject = new JsonObject();
			currentObject.add(strKey, bssidAry);
			newRecord.add(ApplicationPrefs.ERROR_CODE_TITLE, currentObject);
		}

		// The whole record is rewritten as one JSON string on each call.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ApplicationPrefs.ERROR_CODE_BSSID, newRecord.toString());
		editor.commit();
	}

	/**
	 * Returns the stored client id if it is set and valid, otherwise null.
	 */
	public String getValidClientId()
	{

		String clientId = prefs.getString("dialerId", DEF_DIALER_ID);

		// Null unless a non-default value that passes isValidDialerId is stored; unlike
		// getClientID this never posts a request or substitutes another id.
		if (!clientId.equals(DEF_DIALER_ID) && DialerIdRetriever.isValidDialerId(clientId))
		{
			return clientId;
		}
		else
		{
			Logger.info("OM.ApplicationPrefs", new Object[] { "client id not available" });
		}
		return null;
	}

	public void clearUniqueBssidList()
	{
		SharedPreferences.Editor editor = prefs.edit();
		// Removes the whole shared record, so the ACA reissue retry count held in the same JSON
		// reads 0 afterwards as well.
		editor.remove(ApplicationPrefs.ERROR_CODE_BSSID);
		editor.commit();
	}

	/**
	 * Use this method to check if default client id obtained
	 */
	public boolean isDefaultClientId()
	{
		boolean bDefaultID;
		String clientID = prefs.getString("dialerId", DEF_DIALER_ID);
		// True both when dialerId was never stored and when "00000" was stored explicitly; that
		// case is also logged.
		bDefaultID = clientID.equals(DEF_DIALER_ID);
		if (bDefaultID)
		{
			Logger.info("OM.ApplicationPrefs", new Object[] { "client id not available" });
		}

		return bDefaultID;
	}

	public void setDeviceStatus(int status)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("device_status", status);
		editor.commit();
	}

	public int getDeviceStatus()
	{
		// 0 when never set.
		return prefs.getInt("device_status", 0);
	}

	/**
	 * Last Profile update time
	 */
	public String getLastProfileUpdate()
	{
		String lastProfileUpdate = "";
		// A lastupdate of 0 means never updated and gives an empty string.
		if (0 != getLastUpdate())
		{
			Date getdate = new Date(getLastUpdate());
			// Formats in GMT as month/day/year with a 24-hour clock; for example a lastupdate of
			// 86400000 ms gives 01/02/1970 00:00:00.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			TimeZone tz = TimeZone.getTimeZone("GMT");
			sdf.setTimeZone(tz);
			getdate.toGMTString();
			lastProfileUpdate = sdf.format(getdate);
		}
		return lastProfileUpdate;
	}

	public String getProfileUpdate()
	{
		String lastProfileUpdate = "";
		if (0 != getLastUpdate())
		{
			Date getdate = new Date(getLastUpdate());
			// Uses the device's default time zone with a numeric offset; for example 86400000 ms
			// in a UTC zone gives 1970-01-02 00:00:00.000+0000.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
			lastProfileUpdate = sdf.format(getdate);
		}
		return lastProfileUpdate;
	}

	public boolean getWarned(int threshold)
	{
		// Each threshold has its own key from getUsageCapWarnedKey, for example 80 uses
		// UsageCapWarned80; a threshold never warned reads false.
		return prefs.getBoolean(getUsageCapWarnedKey(threshold), false);
	}

	public void setWarned(int threshold, boolean value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUsageCapWarnedKey(threshold), value);
		editor.commit();
	}

	public int getClientBaseVersion()
	{
		return prefs.getInt("client_base_version", 0);
	}

	public void setClientBaseVersion(int versionCode)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("client_base_version", versionCode);
		editor.commit();
	}

	public int getSDKBaseVersion()
	{
		return prefs.getInt("sdk_base_version", 0);
	}

	public void setSDKBaseVersion(int versionCode)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sdk_base_version", versionCode);
		editor.commit();
	}

	public long getThemisLastCallTime(String key)
	{
		// The caller supplies the key; clearSdkPrefs removes only the four Themis DNS and REST
		// timing keys by name, so any other key passed here is not cleared there.
		return prefs.getLong(key, 0);
	}

	public void setThemisLastCallTime(String key, long value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public long getThemisProbeCacheTs()
	{
		// 0 when no probe cache timestamp was stored.
		return prefs.getLong("THEMIS_PROBE_CACHE_TS", 0);
	}

	public void setThemisProbeCacheTs(long value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("THEMIS_PROBE_CACHE_TS", value);
		editor.commit();
	}

	public long getThemisTtml(String key)
	{
		return prefs.getLong(key, 0);
	}

	public void setThemisTtml(String key, long value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * @return The installed package's version code, or 0 if it cannot be read.
	 */
	public int getVersionCode()
	{
		int appVersion = 0;
		try
		{
			// Asks PackageManager for this package's own info; any exception is logged and the
			// method returns 0.
			appVersion = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionCode;
		}
		catch (Exception e)
		{
			Logger.error("OM.ApplicationPrefs", "Exception: " + e.getMessage());
		}
		Logger.info("OM.ApplicationPrefs", new Object[] { "Application Data Version:" + appVersion });
		return appVersion;
	}

	/**
	 * Store the current application version code.
	 */
	public void storeCurrentAppVersionCode()
	{
		SharedPreferences.Editor editor = prefs.edit();
		// getStoredAppVersionCode reads back the value written here, or 0 before the first store.
		int currentAppVersion = getVersionCode();
		editor.putInt("AppVersionCode", currentAppVersion);
		editor.commit();
	}

	/**
	 * Set the active preference profile's preference profile id;
	 */
	public void setActivePreferenceProfileIdID(String profileId)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("preference_profile_id", profileId);
		editor.commit();
	}

	/**
	 * Get the active preference profile's preference profile id;
	 */
	public String getActivePreferenceProfileIdID()
	{
		// Null when no profile id was stored.
		return prefs.getString("preference_profile_id", null);
	}

	public long getLastUpdate()
	{
		return prefs.getLong("lastupdate", 0);
	}

	public void setLastUpdate(long lastUpdate)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lastupdate", lastUpdate);
		editor.commit();
	}

	public long getJsonLogDncs()
	{
		return prefs.getLong("json_log_dncs", 0);
	}

	public void setJsonLogDncs(long dnc)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("json_log_dncs", dnc);
		editor.commit();
	}

	public void addActivationLogCounter(int count)
	{
		// Log counters live in a separate log_pref file, so clearPrefs does not touch them. A
		// count of exactly 9999 is stored as 0 and any other value as given; for example 9998
		// stays 9998 and 9999 becomes 0.
		final String LOG_PREF = "log_pref";
		SharedPreferences prefs = context.getSharedPreferences(LOG_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (count == 9999)
			editor.putInt("activation", 0);
		else
			editor.putInt("activation", count);
		editor.commit();
	}

	public void addCncLogCounter(int count)
	{
		// Same 9999-to-0 rule as addActivationLogCounter, applied to the cnc key.
		final String LOG_PREF = "log_pref";
		SharedPreferences prefs = context.getSharedPreferences(LOG_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (count == 9999)
			editor.putInt("cnc", 0);
		else
			editor.putInt("cnc", count);
		editor.commit();
	}

	public void addConnectionLogCounter(int count)
	{
		// Same 9999-to-0 rule, applied to the connection key.
		final String LOG_PREF = "log_pref";
		SharedPreferences prefs = context.getSharedPreferences(LOG_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (count == 9999)
			editor.putInt("connection", 0);
		else
			editor.putInt("connection", count);
		editor.commit();
	}

	public void addNetworkLogCounter(int count)
	{
		// Same 9999-to-0 rule, applied to the networkCharecterization key spelled exactly as the
		// getter reads it.
		final String LOG_PREF = "log_pref";
		SharedPreferences prefs = context.getSharedPreferences(LOG_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (count == 9999)
			editor.putInt("networkCharecterization", 0);
		else
			editor.putInt("networkCharecterization", count);
		editor.commit();
	}

	public int getActivationLogCounter()
	{
		// Each counter getter reopens log_pref and returns 0 when its key is missing.
		final String LOG_PREF = "log_pref";
		SharedPreferences prefs = context.getSharedPreferences(LOG_PREF, Context.MODE_PRIVATE);
		int count = 0;
		count = prefs.getInt("activation", 0);
		return count;
	}

	public int getCncLogCounter()
	{
		final String LOG_PREF = "log_pref";
		SharedPreferences prefs = context.getSharedPreferences(LOG_PREF, Context.MODE_PRIVATE);
		int count = 0;
		count = prefs.getInt("cnc", 0);
		return count;
	}

	public int getConnectionLogCounter()
	{
		final String LOG_PREF = "log_pref";
		SharedPreferences prefs = context.getSharedPreferences(LOG_PREF, Context.MODE_PRIVATE);
		int count = 0;
		count = prefs.getInt("connection", 0);
		return count;
	}

	public int getNetworkLogCounter()
	{
		final String LOG_PREF = "log_pref";
		SharedPreferences prefs = context.getSharedPreferences(LOG_PREF, Context.MODE_PRIVATE);
		int count = 0;
		count = prefs.getInt("networkCharecterization", 0);
		return count;
	}

	public void clearJsonLogPrefStore()
	{
		final String LOG_PREF = "log_pref";
		SharedPreferences prefs = context.getSharedPreferences(LOG_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Removes cnc, connection and networkCharecterization; the activation counter in the same
		// file is left in place.
		editor.remove("cnc");
		editor.remove("connection");
		editor.remove("networkCharecterization");
		editor.commit();
	}

	/**
	 * Is this the first time the app has been launched
	 */
	public boolean isFirstLaunch()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// FirstLaunchDone defaults to false, so this is true until setFirstLaunchDone runs, and
		// true again after clearFirstLaunchFlag or clearSdkPrefs.
		boolean bIsFirstlaunch = settings.getBoolean("FirstLaunchDone", false);
		if (!bIsFirstlaunch)
			return true;
		else
			return false;
	}

	public void setFirstLaunchDone()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("FirstLaunchDone", true);
		editor.commit();
	}

	public void clearFirstLaunchFlag()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("FirstLaunchDone");
		editor.commit();
	}

	/**
	 * Set the simulated WiFi-only and Eclair flags.
	 */
	public void simulate(boolean wifiOnly, boolean eclair)
	{
		// Updates both cached flags and both keys in one commit, so isWiFiOnly and isPreFroyo
		// reflect the change at once.
		simulateWifiOnly = wifiOnly;
		simulateEclair = eclair;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("SimulateWifiOnly", wifiOnly);
		editor.putBoolean("SimulateEclair", eclair);
		editor.commit();
	}

	public int getStoredAppVersionCode()
	{
		return prefs.getInt("AppVersionCode", 0);
	}

	/**
	 * Get the session limit timeout
	 */
	public long getSessionLimitTimeout()
	{
		// 0 when no timeout was stored.
		return prefs.getLong("session_limit_timeout", 0);
	}

	/**
	 * Set the session limit timeout
	 *
	 * @param timeout
	 */
	public void setSessionLimitTimeout(long timeout)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("session_limit_timeout", timeout);
		editor.commit();
	}

	/**
	 * Persist whether the WiFi suggestion was approved.
	 */
	public void saveWifiSuggestionState(boolean ok)
	{
		// Field and key change together, and the constructor reloads the key after a restart.
		wifiSuggestionApproved = ok;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(WIFI_SUGGESTION_APPROVED, ok);
		editor.commit();
	}

	/**
	 * Returns the activated state saved before suspension.
	 */
	public int getPreSuspensionState()
	{
		// Falls back to ACTIVATED_STATE_DEFAULT (1) when nothing was saved, so restoring without a
		// prior save yields default activation.
		return prefs.getInt("pre_suspension_state", ACTIVATED_STATE_DEFAULT);
	}

	/**
	 * Save off the current state before suspension.
	 */
	public void savePreSuspensionState()
	{
		SharedPreferences.Editor editor = prefs.edit();
		// Snapshots the cached activatedState, so it must run before setActivatedState moves to
		// suspended; called afterwards it would save 3.
		editor.putInt("pre_suspension_state", activatedState);
		editor.commit();
	}

	/**
	 * Restore the state saved off when our device was suspended.
	 */
	public void restorePreSuspensionState()
	{
		// Goes through setActivatedState so the field, the key and the log line stay in step.
		setActivatedState(getPreSuspensionState());
	}

	public boolean getIsWifiSuggestionApproved()
	{
		return wifiSuggestionApproved;
	}

	private String getUsageCapWarnedKey(int threshold)
	{
		// The threshold is formatted as a decimal number; for example 80 gives UsageCapWarned80.
		return String.format("UsageCapWarned%d", threshold);
	}

	/**
	 * Get the ACA reissue retry count.
	 */
	public int getAcaReissueRetryCount()
	{
		// Reads retryCount from the same JSON record that holds the error-code bssids; 0 when the
		// record or the member is missing.
		String uniqueBssids = prefs.getString(ApplicationPrefs.ERROR_CODE_BSSID, "");
		if (!TextUtil.isNullOrEmpty(uniqueBssids))
		{
			JsonParser parser = new JsonParser();
			JsonObject obj = parser.parse(uniqueBssids).getAsJsonObject();
			if (obj.get(RETRY_COUNT) != null)
			{
				return obj.get(RETRY_COUNT).getAsInt();
			}
		}

		return 0;
	}

	/**
	 * Increment the ACA reissue retry count.
	 */
	public void setAcaReissueRetryCount()
	{
		// Increments rather than sets: a missing count becomes 1 and a stored 2 becomes 3; parsing
		// the existing record keeps the errorCode member intact when it is written back.
		String uniqueBssids = prefs.getString(ApplicationPrefs.ERROR_CODE_BSSID, "");
		JsonObject newRecord = new JsonObject();
		if (!TextUtil.isNullOrEmpty(uniqueBssids))
		{
			JsonParser parser = new JsonParser();
			newRecord = parser.parse(uniqueBssids).getAsJsonObject();
			if (newRecord.get(RETRY_COUNT) != null)
			{
				int count = newRecord.get(RETRY_COUNT).getAsInt();
				count++;
				newRecord.addProperty(RETRY_COUNT, count);
			}
			else
			{
				newRecord.addProperty(RETRY_COUNT, 1);
			}
		}
		else
		{
			newRecord.addProperty(RETRY_COUNT, 1);
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ApplicationPrefs.ERROR_CODE_BSSID, newRecord.toString());
		editor.commit();
	}

	public long getACAReissueAttemptTS()
	{
		// 0 when no reissue attempt time is stored; clearSdkPrefs removes this key.
		return prefs.getLong("aca_reissue_attempt_ts", 0);
	}

	/**
	 * Remove the SDK preferences.
	 */
	public void clearSdkPrefs()
	{
		// Removes a fixed list of keys from the default preferences in a single commit, then
		// clears UserPref data and the Themis key. Keys not listed, such as sdk_key,
		// airline_hello_response, wifi_suggestion_approved, AD_RECORD_POST_STATUS and the
		// UsageCapWarned keys, survive, and the log, SSID and referrer files are untouched. Cached
		// fields of this instance are not reset.
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove("SimulateEclair");
		editor.remove("SimulateWifiOnly");
		editor.remove("client_activated");
		editor.remove("config_updated");
		editor.remove("app_data_version");
		editor.remove("activated_state");
		editor.remove("notification_uuid");
		editor.remove("show_account_settings");
		editor.remove("aca_migration_attempt_ts");
		editor.remove("preference_profile_id");
		editor.remove("cfc_regcheck_ts");
		editor.remove("client_base_version");
		editor.remove("dialerId");
		editor.remove("GUID");
		editor.remove("performing_silent_provision");
		editor.remove("hsf_google_api_key");
		editor.remove("json_log_dncs");
		editor.remove("last_bundle_extracted");
		editor.remove("last_demeter_upload");
		editor.remove("last_onnet_sent_cal");
		editor.remove("last_successful_act_token");
		editor.remove("lastupdate");
		editor.remove("notification_uuid");
		editor.remove("onnet_success_counter");
		editor.remove("onnet_failure_counter");
		editor.remove("onnet_success_mac_addrs");
		editor.remove("onnet_failure_mac_addrs");
		editor.remove("sdk_base_version");
		editor.remove("AppVersionCode");
		editor.remove("8021x_cert_suffix");
		editor.remove("THEMIS_PROBE_CACHE_TS");
		editor.remove("show_account_settings");
		editor.remove("last_db_maintenance_ts");
		editor.remove("FirstLaunchDone");
		editor.remove("wifi_ip_reporting");
		editor.remove("pre_suspension_state");
		editor.remove("dialer_data_key");
		editor.remove("fhis_debug_setting");
		editor.remove("fhis_debug_mode");
		editor.remove("ds_debug_mode");
		editor.remove("dialerCounter");
		editor.remove("old_logs_deleted");
		editor.remove("ACAMigrated");
		editor.remove("AutoAssigned");
		editor.remove("UserSelected");
		editor.remove("CRED_TYPE");
		editor.remove("cred_verified");
		editor.remove("prefix");
		editor.remove("passwd");
		editor.remove("ACTIVATION_EMAIL");
		editor.remove("username");
		editor.remove("temp_prefix");
		editor.remove("temp_username");
		editor.remove("temp_passwd");
		editor.remove("temp_domain");
		editor.remove("cred_state");
		editor.remove("savepwd");
		editor.remove("auto_connect");
		editor.remove("auto_connect_new");
		editor.remove("timestamp");
		editor.remove("usage_start_date");
		editor.remove("mds_usage_warning");
		editor.remove("mds_usage_limit");
		editor.remove("mds_usage_unit");
		editor.remove("report_interval");
		editor.remove("pin");
		editor.remove("email");
		editor.remove("profile_id");
		editor.remove("scan_notify_enable_state");
		editor.remove("scan_notify_snooze_state");
		editor.remove("next_scan_notify_time");
		editor.remove("white_list_db");
		editor.remove("hotspot_distance_unit");
		editor.remove("hotspot_offline_data_on");
		editor.remove("hsf_site_type_filter");
		editor.remove("last_search_hsf_preview_time");
		editor.remove("offline_download_status");
		editor.remove("offline_regions_status");
		editor.remove("offline_update_retry_hours");
		editor.remove("whats_new_display_launch");
		editor.remove("registration_id");
		editor.remove("settings_language");
		editor.remove("auth_check_result");
		editor.remove("previous_auth_check_result");
		editor.remove("previous_auth_check_NAI");
		editor.remove("vpn_pref");
		editor.remove("themis_min_threshold_ps");
		editor.remove("credentials_checked");
		editor.remove("internet_detection");
		editor.remove("app_version");
		editor.remove("using wifi_a.db");
		editor.remove("debugging");
		editor.remove("log_level");
		editor.remove("null");
		editor.remove("test_profile");
		editor.remove("launch_time");
		editor.remove("using blnwrk_a.db");
		editor.remove("using false_networks_a.db");
		editor.remove("using hotspot_a.db");
		editor.remove("appVersion");
		editor.remove("iseel_keys_valid");
		editor.remove("credentials_checked_remaining_retry");
		editor.remove("credentials_verified_time");
		editor.remove("probe_dialer_counter");
		editor.remove("vpn_app_permission");
		editor.remove("vpn_mode");
		editor.remove("vpn_location");
		editor.remove("ThemisDnsAPQueryLastCallTime");
		editor.remove("ThemisDnsAPQueryTtml");
		editor.remove("ThemisRestAPQueryLastCallTime");
		editor.remove("ThemisRestAPQueryTtml");
		editor.remove("errorcode_bssid");
		editor.remove("device_status");
		editor.remove("aca_reissue_attempt_ts");
		editor.remove(UserPref.sessionIdentifierPrefixKey);
		editor.remove(UserPref.realIdentityKey);
		editor.remove(UserPref.providerIdentityKey);
		editor.remove("activation_mode");
		editor.commit();
		// These follow the commit above, and deleteThemisKey commits its own separate edit.
		UserPref.getInstance(context).clearUserCredData();
		UserPref.getInstance(context).clearDomain();
		UserPref.getInstance(context).clearPassword();
		deleteThemisKey();
	}

	public void setSDKKey(String sdkKey)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("sdk_key", sdkKey);
		editor.commit();
	}

	public String getSDKKey()
	{
		// Empty string when unset; clearSdkPrefs does not remove this key.
		return prefs.getString("sdk_key", "");
	}

	/**
	 * Persist the Hsf Google api key
	 */
	public void setHSFGoogleAPIKey(String key)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("hsf_google_api_key", key);
		editor.commit();
	}

	/**
	 * Reset the referrer activation token to the not-found value.
	 */
	public void cleanReferrerToken()
	{
		// Writes the NotFound marker rather than removing the key, matching what getReferrerToken
		// returns for a missing key. MODE_MULTI_PROCESS asks Android to reload the file on open so
		// writes from other processes are seen.
		SharedPreferences preferences = context.getSharedPreferences(REFERRER_ACT_TOKEN_PREF, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(REFERRER_ACT_TOKEN, REFERRER_ACT_NOTFOUND);
		editor.commit();
	}

	/**
	 * Persist the airline hello response as JSON.
	 */
	public void saveAirlineHelloResponse(String helloResponse)
	{
		// A null response is only logged; nothing is stored.
		if (null != helloResponse)
		{
			Logger.info("OM.ApplicationPrefs", new Object[] { "hello response:", helloResponse });
			Gson gson = new Gson();
			// Gson serialises a String as a quoted JSON string literal, so hello is stored as
			// "hello" with its quotes and escapes, and readers have to parse it back as JSON.
			String response = gson.toJson(helloResponse);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("airline_hello_response", response);
			editor.commit();
		}
		else
		{
			Logger.error("OM.ApplicationPrefs", "hello response is null");
		}
	}

	/**
	 * Retrieves the ACA migration attempt timestamp.
	 */
	public long getACAMigrationAttemptTS()
	{
		// 0 when no migration attempt was saved.
		return prefs.getLong("aca_migration_attempt_ts", 0);
	}

	/**
	 * Persist an ACA migration attempt timestamp.
	 *
	 * @param currentTimeInMilliseconds
	 *            ACA migration attempt timestamp in ms; ignored unless positive
	 */
	public void saveACAMigrationAttemptTS(long currentTimeInMilliseconds)
	{
		if (currentTimeInMilliseconds > 0)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("aca_migration_attempt_ts", currentTimeInMilliseconds);
			editor.commit();
		}
	}

	public void setActivationMode(String activation_mode)
	{
		// Chained edit and commit; clearSdkPrefs removes this key.
		prefs.edit().putString("activation_mode", activation_mode).commit();
	}

	public void clearPreferredNetworksPref()
	{
		// Clears every key in preferred_pref, the same file that PREF_PREFERRED_NETWORKS names.
		final String PREF_PREFERRED_NETWORKS = "preferred_pref";
		SharedPreferences prefs = context.getSharedPreferences(PREF_PREFERRED_NETWORKS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Append an SSID to the preferred networks, unless already present.
	 */
	public void appendPreferredNetwork(String ssid)
	{
		// Null or empty ssid is ignored. The list is one string of Base64-encoded SSIDs joined by
		// colons; Base64 output never contains a colon, so the separator cannot appear inside an
		// entry.
		if (!TextUtil.isNullOrEmpty(ssid))
		{
			Logger.info("OM.ApplicationPrefs", new Object[] { "appendPreferredNetwork(" + ssid + ")" });
			SharedPreferences prefs = context.getSharedPreferences(PREF_PREFERRED_NETWORKS, Context.MODE_PRIVATE);
			String strExistNetworks = prefs.getString(PREF_NETWORKS_KEY, "");
			String strNetworks = new String(strExistNetworks);
			try
			{
				// Scans every stored entry and returns without writing when one matches ignoring
				// case, so Home and HOME count as the same SSID.
				StringTokenizer st = new StringTokenizer(strNetworks, PREF_NETS_SEPERATOR);

				while (true == st.hasMoreTokens())
				{
					byte[] decode = Base64.decode(st.nextToken(), Base64.DEFAULT);
					String decodeSsid = new String(decode, "UTF-8");
					Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
					if (decodeSsid.compareToIgnoreCase(ssid) == 0)
					{
						Logger.info("OM.ApplicationPrefs", new Object[] { "ssid already in list..return" });
						return;
					}
				}

				// Example: a stored string A plus a new SSID gives A:B, where B is the new SSID's
				// Base64; with an empty store the result is just B.
				byte[] send = ssid.getBytes("UTF-8");
				String encodedId = Base64.encodeToString(send, Base64.DEFAULT);

				if (0 < strNetworks.length())
				{
					strNetworks += PREF_NETS_SEPERATOR;
				}
				strNetworks += encodedId;

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(PREF_NETWORKS_KEY, strNetworks);
				editor.commit();
			}
			catch (UnsupportedEncodingException e)
			{
				// Java always supports UTF-8, so this catch only satisfies the checked exception
				// of getBytes and new String.
				Logger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
			}
		}
	}

	public void deletePreferredNetwork(String ssid)
	{
		// Rebuilds the string from every entry that does not match ssid ignoring case, keeping
		// their original encoded tokens; all matching entries drop out, and the result is
		// committed even when nothing matched.
		Logger.info("OM.ApplicationPrefs", new Object[] { "deletePreferredNetwork(" + ssid + ")" });
		SharedPreferences prefs = context.getSharedPreferences(PREF_PREFERRED_NETWORKS, Context.MODE_PRIVATE);
		String strExistNetworks = prefs.getString(PREF_NETWORKS_KEY, "");
		String strNetworks = new String();
		try
		{
			StringTokenizer st = new StringTokenizer(strExistNetworks, PREF_NETS_SEPERATOR);
			String encoded = null;

			while (true == st.hasMoreTokens())
			{
				encoded = st.nextToken();
				byte[] decode = Base64.decode(encoded, Base64.DEFAULT);
				String decodeSsid = new String(decode, "UTF-8");
				Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
				if (decodeSsid.compareToIgnoreCase(ssid) != 0)
				{
					if (0 < strNetworks.length())
					{
						strNetworks += PREF_NETS_SEPERATOR;
					}
					strNetworks += encoded;
				}
				else
					Logger.info("OM.ApplicationPrefs", new Object[] { "delete:", ssid });
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREF_NETWORKS_KEY, strNetworks);
			editor.commit();
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
		}
	}

	/**
	 * Retrieve the decoded preferred networks.
	 */
	public List<String> getPreferredNetworks()
	{
		Logger.info("OM.ApplicationPrefs", new Object[] { "getPreferredNetworks()" });
		List<String> networks = new ArrayList<String>();
		SharedPreferences prefs = context.getSharedPreferences(PREF_PREFERRED_NETWORKS, Context.MODE_PRIVATE);
		String strExistNetworks = prefs.getString(PREF_NETWORKS_KEY, "");
		try
		{
			// More than one token decodes each in turn; a single entry has no separator, so the
			// whole string is decoded directly; an empty store returns an empty list.
			StringTokenizer st = new StringTokenizer(strExistNetworks, PREF_NETS_SEPERATOR);
			if (st.countTokens() > 1)
			{
				while (true == st.hasMoreTokens())
				{
					byte[] decode = Base64.decode(st.nextToken(), Base64.DEFAULT);
					String decodeSsid = new String(decode, "UTF-8");
					networks.add(decodeSsid);
					Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
				}
			}
			else if (!TextUtil.isNullOrEmpty(strExistNetworks))
			{
				byte[] decode = Base64.decode(strExistNetworks, Base64.DEFAULT);
				String decodeSsid = new String(decode, "UTF-8");
				networks.add(decodeSsid);
				Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
			}

			Logger.info("OM.ApplicationPrefs", new Object[] { "getPreferredNetworks: ", networks.toString() });
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
		}

		return networks;
	}

	/**
	 * Append an SSID to the exclusive networks, unless already present.
	 */
	public void appendExclusiveNetworkEx(String ssid)
	{
		// Same format and case-insensitive duplicate rule as appendPreferredNetwork, stored under
		// exclusiveNetworksEx in the exclusivesPrefEx file.
		if (!TextUtil.isNullOrEmpty(ssid))
		{
			Logger.info("OM.ApplicationPrefs", new Object[] { "appendExclusiveNetworkEx(" + ssid + ")" });
			SharedPreferences prefs = context.getSharedPreferences(PREF_EXCLUSIVE_NETEX, Context.MODE_PRIVATE);
			String strExistNetworks = prefs.getString(PREF_NETWORKSEX_KEY, "");
			String strNetworks = new String(strExistNetworks);
			try
			{
				StringTokenizer st = new StringTokenizer(strNetworks, PREF_NETS_SEPERATOR);

				while (true == st.hasMoreTokens())
				{
					byte[] decode = Base64.decode(st.nextToken(), Base64.DEFAULT);
					String decodeSsid = new String(decode, "UTF-8");
					Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
					if (decodeSsid.compareToIgnoreCase(ssid) == 0)
					{
						Logger.info("OM.ApplicationPrefs", new Object[] { "ssid already in list..return" });
						return;
					}
				}

				byte[] send = ssid.getBytes("UTF-8");
				String encodedId = Base64.encodeToString(send, Base64.DEFAULT);

				if (0 < strNetworks.length())
				{
					strNetworks += PREF_NETS_SEPERATOR;
				}
				strNetworks += encodedId;

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(PREF_NETWORKSEX_KEY, strNetworks);
				editor.commit();
			}
			catch (UnsupportedEncodingException e)
			{
				Logger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
			}
		}
	}

	/**
	 * Remove an SSID from the exclusive networks.
	 */
	public void deleteExclusiveNetworksEx(String ssid)
	{
		// Same rebuild as deletePreferredNetwork, applied to the exclusive list.
		Logger.info("OM.ApplicationPrefs", new Object[] { "deleteExclusiveNetworksEx(" + ssid + ")" });
		SharedPreferences prefs = context.getSharedPreferences(PREF_EXCLUSIVE_NETEX, Context.MODE_PRIVATE);
		String strExistNetworks = prefs.getString(PREF_NETWORKSEX_KEY, "");
		String strNetworks = new String();
		try
		{
			StringTokenizer st = new StringTokenizer(strExistNetworks, PREF_NETS_SEPERATOR);
			String encoded = null;

			while (true == st.hasMoreTokens())
			{
				encoded = st.nextToken();
				byte[] decode = Base64.decode(encoded, Base64.DEFAULT);
				String decodeSsid = new String(decode, "UTF-8");
				Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
				if (decodeSsid.compareToIgnoreCase(ssid) != 0)
				{
					if (0 < strNetworks.length())
					{
						strNetworks += PREF_NETS_SEPERATOR;
					}
					strNetworks += encoded;
				}
				else
					Logger.info("OM.ApplicationPrefs", new Object[] { "delete:", ssid });
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREF_NETWORKSEX_KEY, strNetworks);
			editor.commit();
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
		}
	}

	/**
	 * Retrieve the decoded exclusive networks.
	 */
	public List<String> retrieveExclusiveNetworksEx()
	{
		Logger.info("OM.ApplicationPrefs", new Object[] { "retriveExclusiveNetworksEx()" });
		List<String> networks = new ArrayList<String>();
		SharedPreferences prefs = context.getSharedPreferences(PREF_EXCLUSIVE_NETEX, Context.MODE_PRIVATE);
		String strExistNetworks = prefs.getString(PREF_NETWORKSEX_KEY, "");
		try
		{
			// Same decode rules as getPreferredNetworks, applied to the exclusive list.
			StringTokenizer st = new StringTokenizer(strExistNetworks, PREF_NETS_SEPERATOR);
			if (st.countTokens() > 1)
			{
				while (true == st.hasMoreTokens())
				{
					byte[] decode = Base64.decode(st.nextToken(), Base64.DEFAULT);
					String decodeSsid = new String(decode, "UTF-8");
					networks.add(decodeSsid);
					Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
				}
			}
			else if (!TextUtil.isNullOrEmpty(strExistNetworks))
			{
				byte[] decode = Base64.decode(strExistNetworks, Base64.DEFAULT);
				String decodeSsid = new String(decode, "UTF-8");
				networks.add(decodeSsid);
				Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
			}

			Logger.info("OM.ApplicationPrefs", new Object[] { "retriveExclusiveNetworksEx: ", networks.toString() });
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
		}

		return networks;
	}

	/**
	 * Append an SSID to the EAP networks, unless already present (case sensitive).
	 */
	public void appendEAPNetwork(String ssid)
	{
		// The duplicate check uses compareTo, so Home and HOME are kept as two entries, unlike the
		// preferred and exclusive lists.
		if (!TextUtil.isNullOrEmpty(ssid))
		{
			Logger.info("OM.ApplicationPrefs", new Object[] { "appendEAPNetwork(" + ssid + ")" });
			SharedPreferences prefs = context.getSharedPreferences("eap_networks_pref", Context.MODE_PRIVATE);
			String strExistNetworks = prefs.getString("eap_networks", "");
			String strNetworks = new String(strExistNetworks);
			try
			{
				StringTokenizer st = new StringTokenizer(strNetworks, PREF_NETS_SEPERATOR);

				while (true == st.hasMoreTokens())
				{
					byte[] decode = Base64.decode(st.nextToken(), Base64.DEFAULT);
					String decodeSsid = new String(decode, "UTF-8");
					Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
					if (decodeSsid.compareTo(ssid) == 0)
					{
						Logger.info("OM.ApplicationPrefs", new Object[] { "ssid already in list..return" });
						return;
					}
				}

				byte[] send = ssid.getBytes("UTF-8");
				String encodedId = Base64.encodeToString(send, Base64.DEFAULT);

				if (0 < strNetworks.length())
				{
					strNetworks += PREF_NETS_SEPERATOR;
				}
				strNetworks += encodedId;

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("eap_networks", strNetworks);
				editor.commit();
			}
			catch (UnsupportedEncodingException e)
			{
				Logger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
			}
		}
	}

	/**
	 * Retrieve the EAP networks to apply.
	 */
	public List<String> getEAPNetworks()
	{
		Logger.info("OM.ApplicationPrefs", new Object[] { "getEAPNetworks()" });
		List<String> networks = new ArrayList<String>();
		SharedPreferences prefs = context.getSharedPreferences("eap_networks_pref", Context.MODE_PRIVATE);
		String strExistNetworks = prefs.getString("eap_networks", "");
		try
		{
			// Same decode rules as getPreferredNetworks, applied to eap_networks.
			StringTokenizer st = new StringTokenizer(strExistNetworks, PREF_NETS_SEPERATOR);
			if (st.countTokens() > 1)
			{
				while (true == st.hasMoreTokens())
				{
					byte[] decode = Base64.decode(st.nextToken(), Base64.DEFAULT);
					String decodeSsid = new String(decode, "UTF-8");
					networks.add(decodeSsid);
					Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
				}
			}
			else if (!TextUtil.isNullOrEmpty(strExistNetworks))
			{
				byte[] decode = Base64.decode(strExistNetworks, Base64.DEFAULT);
				String decodeSsid = new String(decode, "UTF-8");
				networks.add(decodeSsid);
				Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
			}

			Logger.info("OM.ApplicationPrefs", new Object[] { "getEAPNetworks: ", networks.toString() });
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
		}

		return networks;
	}

	/**
	 * Returns if WiFi IP reporting is enabled. true by default.
	 */
	public boolean reportWiFiIP()
	{
		return prefs.getBoolean("wifi_ip_reporting", true);
	}

	/**
	 * Save the referrer token for activation.
	 */
	public void saveReferrerToken(String tokenValue)
	{
		// Uses MODE_MULTI_PROCESS like the other referrer methods; the debug line reads the value
		// back after the commit.
		SharedPreferences settings = context.getSharedPreferences(REFERRER_ACT_TOKEN_PREF, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(REFERRER_ACT_TOKEN, tokenValue);
		editor.commit();
		Logger.debug("OM.ApplicationPrefs", new Object[] { "referrer token is ", settings.getString(REFERRER_ACT_TOKEN, REFERRER_ACT_NOTFOUND) });
	}

	/**
	 * Get Referrer Token for activation
	 */
	public String getReferrerToken()
	{
		SharedPreferences settings = context.getSharedPreferences(REFERRER_ACT_TOKEN_PREF, Context.MODE_MULTI_PROCESS);
		return settings.getString(REFERRER_ACT_TOKEN, REFERRER_ACT_NOTFOUND);
	}

	/**
	 * Retrieve the old exclusive networks list stored as a JSON array.
	 */
	@Deprecated
	public List<String> retriveExclusiveNetworks()
	{
		Logger.info("OM.ApplicationPrefs", new Object[] { "retriveExclusiveNetworks()" });
		List<String> exclusiveList = new ArrayList<String>();
		// Old format: a JSON array of plain strings in exclusivesPref, defaulting to [] so an
		// empty store parses to an empty list.
		final String PREF_EXCLUSIVE_NET = "exclusivesPref";
		final String PREF_EXCNETWORKS_KEY = "exclusiveNetworks";
		SharedPreferences prefs = context.getSharedPreferences(PREF_EXCLUSIVE_NET, Context.MODE_PRIVATE);
		String exNetStr = prefs.getString(PREF_EXCNETWORKS_KEY, "[]");
		try
		{
			JSONArray arr = new JSONArray(exNetStr);
			for (int i = 0; i < arr.length(); i++)
			{
				exclusiveList.add(arr.getString(i));
			}
		}
		catch (JSONException e)
		{
			// A parse error is logged and the list as built so far is returned.
			Logger.error("OM.ApplicationPrefs", "retriveExclusiveNetwork exception to parse");
		}
		Logger.info("OM.ApplicationPrefs", new Object[] { "exclusivelist: " + exclusiveList.toString() });
		return exclusiveList;
	}

	public boolean isDSDebugModeON()
	{
		// Cached flag only; see the note on the field about its starting value.
		return dsDebugMode;
	}

	public void setDSDebugMode(boolean bSet)
	{
		dsDebugMode = bSet;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ds_debug_mode", bSet);
		editor.commit();
	}

	public boolean isFhisDebugModeON()
	{
		return fhisDebugMode;
	}

	public void setFhisDebugModeON(boolean bSet)
	{
		fhisDebugMode = bSet;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("fhis_debug_mode", bSet);
		editor.commit();
	}

	public void showFhisDebugSetting(boolean bSet)
	{
		fhisDebugSetting = bSet;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("fhis_debug_setting", bSet);
		editor.commit();
	}

	public boolean showFhisDebugSettings()
	{
		return fhisDebugSetting;
	}

	// swaps bytes 0 and 5 in place
	private static byte[] swapKeyBytes(byte[] key)
	{
		// Needs at least six bytes. The swap is its own inverse: [a,b,c,d,e,f] becomes
		// [f,b,c,d,e,a], and a second swap restores it, which is how getThemisKey turns the stored
		// entropy string back into the key used by setThemisKey.
		byte tmpByte;
		tmpByte = key[5];
		key[5] = key[0];
		key[0] = tmpByte;

		return key;
	}

	public ThemisKey getThemisKey()
	{
		// Same default preferences file as prefs, opened again by name.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String savedKey = settings.getString("themis_key", null);
		String savedEntropyKey = settings.getString("themis_entropy_string", null);
		String savedTuid = settings.getString("themis_uuid", null);

		// All three values present means the encrypted form: the entropy string is hex-decoded and
		// swapped back before it keys the decryption, and the decrypted bytes are re-encoded as
		// hex to form the returned key.
		if (savedKey != null && savedEntropyKey != null && savedTuid != null
				&& savedEntropyKey != null) {
			byte[] rawBytes = HexCodec.decode(savedEntropyKey);
			swapKeyBytes(rawBytes);

			SharedKeyCrypto crypto = new SharedKeyCrypto(rawBytes);

			// When the crypto object yields no secret key or decryption returns null, control
			// falls through to the final return null.
			if (crypto.getSecretKey() == null) {
			} else {
				byte[] encrypted = HexCodec.decode(savedKey);
				byte[] decrypted = crypto.decrypt(encrypted);
				if (decrypted == null) {
				} else {
					savedKey = HexCodec.encode(decrypted);
					return new ThemisKey(savedKey, savedTuid);
				}
			}
		} else if (savedKey != null && savedTuid != null) {
			return new ThemisKey(savedKey, savedTuid);
		}

		return null;
	}

	public void setThemisKey(ThemisKey themisKey)
	{
		// A null key leaves the stored values unchanged.
		if (themisKey == null) return;

		SharedPreferences settings = prefs;
		String entropyKeyHex = settings.getString("themis_entropy_string", null);
		// Uses the stored entropy string as key material when present, otherwise a fresh
		// SharedKeyCrypto; the key's hex text is decoded to bytes before encryption.
		SharedKeyCrypto crypto = (entropyKeyHex == null) ? new SharedKeyCrypto() : new SharedKeyCrypto(HexCodec.decode(entropyKeyHex));
		byte[] encrypted = null;
		if (crypto.getSecretKey() == null) {
		} else {
			encrypted = crypto.encrypt(HexCodec.decode(themisKey.get_key()));
		}
		final SharedPreferences.Editor editor = settings.edit();
		// On success the secret key is stored with bytes 0 and 5 swapped, the swap getThemisKey
		// undoes, together with the hex ciphertext.
		if (encrypted != null) {
			String encryptedValue = HexCodec.encode(encrypted);
			byte[] secretKey = crypto.getSecretKey();
			swapKeyBytes(secretKey);
			editor.putString("themis_entropy_string", HexCodec.encode(secretKey));
			editor.putString("themis_key", encryptedValue);
		} else {
			// When encryption fails the key text is stored as given, so getThemisKey can return it
			// through its branch for a missing entropy string.
			Logger.error("OM.ApplicationPrefs", "failed to generate encryption key");
			editor.putString("themis_key", themisKey.get_key());
		}
		// The uuid is stored as given in both cases, and all writes land in one commit.
		editor.putString("themis_uuid", themisKey.get_uuid());
		editor.commit();

	}

	public void deleteThemisKey()
	{
		// Removes all three values together so getThemisKey returns null afterwards.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("themis_entropy_string");
		editor.remove("themis_key");
		editor.remove("themis_uuid");
		editor.commit();
	}

	public boolean getDoingSilentProvision()
	{
		// False when the flag was never set.
		return prefs.getBoolean("performing_silent_provision", false);
	}

	/**
	 * Set a flag indicating a silent provision process is in progress or complete.
	 */
	public void setDoingSilentProvision(boolean bDone)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("performing_silent_provision", bDone);
		editor.commit();
	}

	public void cleanExclusiveNetworkEx()
	{
		Logger.info("OM.ApplicationPrefs", new Object[] { "cleanExclusiveNetworkEx()" });
		// These local names carry the same values as the class constants; the exclusiveNetworksEx
		// entry is overwritten with the literal text [].
		final String PREF_EXCLUSIVE_NETEX = "exclusivesPrefEx";
		final String PREF_NETWORKSEX_KEY = "exclusiveNetworksEx";
		SharedPreferences prefs = context.getSharedPreferences(PREF_EXCLUSIVE_NETEX, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_NETWORKSEX_KEY, "[]");
		editor.commit();
	}

	public String getLastBundleExtracted()
	{
		// Empty string when no bundle was recorded.
		return prefs.getString("last_bundle_extracted", "");
	}

	/**
	 * Set the last bundle extracted.
	 */
	public void setLastBundleExtracted(String appDataVersion)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("last_bundle_extracted", appDataVersion);
		editor.commit();
		Logger.info("OM.ApplicationPrefs", new Object[] { "setLastBundleExtracted: " + appDataVersion });
	}

	/**
	 * Remove the EAP SSID.
	 *
	 * @param ssid
	 *            SSID to remove
	 */
	public void deleteEAPNetwork(String ssid)
	{
		Logger.info("OM.ApplicationPrefs", new Object[] { "deleteEAPNetwork(" + ssid + ")" });
		SharedPreferences prefs = context.getSharedPreferences("eap_networks_pref", Context.MODE_PRIVATE);
		String strExistNetworks = prefs.getString("eap_networks", "");
		String strNetworks = new String();
		try
		{
			StringTokenizer st = new StringTokenizer(strExistNetworks, PREF_NETS_SEPERATOR);
			String encoded = null;

			while (true == st.hasMoreTokens())
			{
				encoded = st.nextToken();
				byte[] decode = Base64.decode(encoded, Base64.DEFAULT);
				String decodeSsid = new String(decode, "UTF-8");
				Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
				// Case-sensitive match, consistent with appendEAPNetwork; other entries keep their
				// original tokens.
				if (decodeSsid.compareTo(ssid) != 0)
				{
					if (0 < strNetworks.length())
					{
						strNetworks += PREF_NETS_SEPERATOR;
					}
					strNetworks += encoded;
				}
				else
					Logger.info("OM.ApplicationPrefs", new Object[] { "delete:", ssid });
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("eap_networks", strNetworks);
			editor.commit();
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
		}
	}

	/**
	 * Clean the old exclusive network list store.
	 */
	@Deprecated
	public void cleanExclusiveNetwork()
	{
		Logger.info("OM.ApplicationPrefs", new Object[] { "cleanExclusiveNetwork()" });
		final String PREF_EXCLUSIVE_NET = "exclusivesPref";
		final String PREF_EXCNETWORKS_KEY = "exclusiveNetworks";
		SharedPreferences prefs = context.getSharedPreferences(PREF_EXCLUSIVE_NET, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Sets the old JSON list to an empty array, which retriveExclusiveNetworks parses to an
		// empty list.
		editor.putString(PREF_EXCNETWORKS_KEY, "[]");
		editor.commit();
	}

	/**
	 * Search the exclusive networks for the ssid (case insensitive).
	 */
	public boolean foundInExclusivesPrefEx(String ssid)
	{
		boolean found = false;

		SharedPreferences prefs = context.getSharedPreferences(PREF_EXCLUSIVE_NETEX, Context.MODE_PRIVATE);
		String strExistNetworks = prefs.getString(PREF_NETWORKSEX_KEY, "");
		try
		{
			// Stops at the first case-insensitive match; an empty store yields no tokens and
			// returns false.
			StringTokenizer st = new StringTokenizer(strExistNetworks, PREF_NETS_SEPERATOR);
			while (true == st.hasMoreTokens())
			{
				byte[] decode = Base64.decode(st.nextToken(), Base64.DEFAULT);
				String decodeSsid = new String(decode, "UTF-8");
				Logger.debug("OM.ApplicationPrefs", new Object[] { "decodeSsid:", decodeSsid });
				if (decodeSsid.compareToIgnoreCase(ssid)==0)
				{
					found = true;
					break;
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error("OM.ApplicationPrefs", "foundInExclusivesPrefEx: ", e.getMessage());
		}

		return found;
	}

	/**
	 * Move the old exclusive networks list into the new store, then clean the old one.
	 */
	public void migrateExcludeNetworksList()
	{
		// de-serialize the old
		List<String> exlusivesList = retriveExclusiveNetworks();
		// retriveExclusiveNetworks always returns a list, so the size decides; each old entry goes
		// through appendExclusiveNetworkEx, which skips empty names and case-insensitive
		// duplicates.
		if (exlusivesList != null && exlusivesList.size() > 0)
		{
			for (String exclusive : exlusivesList)
			{
				appendExclusiveNetworkEx(exclusive);
			}

			Logger.info("OM.ApplicationPrefs", new Object[] { "migrateExcludeNetworksList: migrated ", exlusivesList.size(), " records" });
		}

		// clean up the old whatever it was
		cleanExclusiveNetwork();
	}

	public String getLastOnNetSentCal()
	{
		// "new" when never set.
		return prefs.getString("last_onnet_sent_cal", "new");
	}

	public void setLastOnNetSentCal(String sentCal)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("last_onnet_sent_cal", sentCal);
		editor.commit();
	}

	public String getLastSuccessfulActivationToken()
	{
		return prefs.getString("last_successful_act_token", "");
	}

	public void setLastSuccessfulActivationToken(String token)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("last_successful_act_token", token);
		editor.commit();
	}

	public int getOnNetCounter(boolean success)
	{
		// The flag picks the success or failure key; both read 0 when unset.
		String key = success ? "onnet_success_counter" : "onnet_failure_counter";
		return prefs.getInt(key, 0);
	}

	public void setOnNetCounter(boolean success, int count)
	{
		String key = success ? "onnet_success_counter" : "onnet_failure_counter";
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, count);
		editor.commit();
	}

	public String getOnNetMacAddrs(boolean success)
	{
		String key = success ? "onnet_success_mac_addrs" : "onnet_failure_mac_addrs";
		// The flag picks the key; an empty string when unset.
		return prefs.getString(key, "");
	}

	public void setOnNetMacAddrs(boolean success, String macAddrs)
	{
		String key = success ? "onnet_success_mac_addrs" : "onnet_failure_mac_addrs";
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, macAddrs);
		editor.commit();
	}

	public void removeOnNetMacAddrs(boolean success)
	{
		String key = success ? "onnet_success_mac_addrs" : "onnet_failure_mac_addrs";
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Returns true if the last db maintenance is more than a day old. Records the current time if none was stored.
	 */
	public boolean isDbMaintenanceRequired()
	{
		// The first call stores the current time and returns false; later calls return true once
		// more than 86400000 ms, one day, have passed. Example: stored time T checked at T plus 25
		// hours gives true, at T plus 23 hours gives false.
		long lastMaintenance = prefs.getLong("last_db_maintenance_ts", 0);
		if (lastMaintenance == 0)
		{
			setLastDbMaintenanceTs();
		}
		return lastMaintenance > 0 && System.currentTimeMillis() - lastMaintenance > 86400000L;
	}

	public void setLastDbMaintenanceTs()
	{
		SharedPreferences.Editor editor = prefs.edit();
		// Storing now restarts the one-day window that isDbMaintenanceRequired checks.
		editor.putLong("last_db_maintenance_ts", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Default read for dialerId; getClientID, getValidClientId and isDefaultClientId treat it as
	 * no client id stored.
	 */
	private static final String DEF_DIALER_ID = "00000";
	/**
	 * Returned by getClientID while the state is ACTIVATED_STATE_NONE.
	 */
	private static final String NON_ACTIVATED_ID = "00001";

	/**
	 * Member names inside the JSON record kept under ERROR_CODE_BSSID; the bssid map and the retry
	 * count share that one record.
	 */
	private static final String ERROR_CODE_TITLE = "errorCode";
	/**
	 * Preference key for that JSON; the same literal appears in clearSdkPrefs' removal list.
	 */
	private static final String ERROR_CODE_BSSID = "errorcode_bssid";
	private static final String RETRY_COUNT = "retryCount";

	private static final String WIFI_SUGGESTION_APPROVED = "wifi_suggestion_approved";

	private static final String PREF_EXCLUSIVE_NETEX = "exclusivesPrefEx";
	private static final String PREF_NETWORKSEX_KEY = "exclusiveNetworksEx";

	private static final String PREF_NETWORKS_KEY = "preferred_networks";
	/**
	 * Joins Base64 tokens in the preferred, exclusive and EAP lists.
	 */
	private static final String PREF_NETS_SEPERATOR = ":";
	private static final String PREF_PREFERRED_NETWORKS = "preferred_pref";

	/**
	 * The file name and the key inside it are the same string.
	 */
	private static final String REFERRER_ACT_TOKEN_PREF = "referrer_activation_token";
	private static final String REFERRER_ACT_TOKEN = "referrer_activation_token";
	/**
	 * Returned by getReferrerToken when no token is stored and written by cleanReferrerToken.
	 */
	private static final String REFERRER_ACT_NOTFOUND = "NotFound";

	/**
	 * Values 0 to 3 double as indices into the names in getAppActivatedStateString.
	 */
	private static final int ACTIVATED_STATE_NONE = 0;
	private static final int ACTIVATED_STATE_DEFAULT = 1;
	private static final int ACTIVATED_STATE_COMPLETE = 2;
	private static final int ACTIVATED_STATE_SUSPENDED = 3;
	/**
	 * Public aliases give other classes the same values while the ACTIVATED_STATE_* names stay
	 * private.
	 */
	public static final int STATE_NOT_ACTIVATED = ACTIVATED_STATE_NONE;
	public static final int STATE_ACTIVATED_DEFAULT = ACTIVATED_STATE_DEFAULT;
	public static final int STATE_ACTIVATED_COMPLETE = ACTIVATED_STATE_COMPLETE;
	public static final int STATE_ACTIVATED_SUSPENDED = ACTIVATED_STATE_SUSPENDED;

	/**
	 * Runs client id retrieval and handles the received client id on the main looper.
	 */
	private static class ClientIdHandler
	{
		/**
		 * Static and overwritten by each constructor call; getClientIdHandler creates only one
		 * instance, so it holds the Context of the ApplicationPrefs singleton.
		 */
		private static Context appContext;

		/**
		 * Message codes: GET_CLIENT_ID starts a request, RECEIVE_CLIENT_ID carries a result.
		 */
		private static final int GET_CLIENT_ID = 1;
		private static final int RECEIVE_CLIENT_ID = 2;

		/**
		 * Bundle key for the received id; the same text appears in clearSdkPrefs' removal list.
		 */
		private static final String DIALER_DATA_KEY = "dialer_data_key";

		/**
		 * One static Handler on the main looper, created when the class is initialised; both
		 * message kinds run on the main thread, so requestClientId runs there too.
		 */
		static Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case GET_CLIENT_ID:
					// getInstance returns the existing singleton, so the stored context only
					// matters if none exists yet.
					getInstance(appContext).requestClientId();
					break;
				case RECEIVE_CLIENT_ID:
					Bundle dataBundle = msg.getData();
					String dialerData = dataBundle.getString(DIALER_DATA_KEY);
					// An empty or missing id is ignored: nothing is stored or announced.
					if (!TextUtil.isNullOrEmpty(dialerData))
					{
						// The id is stored before the local broadcast and the EventCenter event,
						// so their receivers can read it back through getClientID.
						setClientID(appContext, dialerData);
						Intent intentID = new Intent();
						intentID.setAction("com.fendaTro.OpenMobile.ClientIDReceived");
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentID);
						Logger.info("OM.ApplicationPrefs", new Object[] { String.format("Retrieved dialer ID [%s]", dialerData) });
						EventCenter.getInstance().broadcast(new OMClientIDReceivedEvent(dialerData));
					}
					break;
				}

				// Also runs for codes the switch does not handle.
				super.handleMessage(msg);
			}
		};

		public ClientIdHandler(Context context)
		{
			// Replaces the static context for the whole class, not just this instance.
			appContext = context;
		}

		/**
		 * Post the 'what' for this message.
		 *
		 * @param whatToPerform
		 */
		void postWhat(int whatToPerform)
		{
			// Queues a message with only what set; GET_CLIENT_ID needs no data.
			handler.sendEmptyMessage(whatToPerform);
		}

		/**
		 * Post the given message to the handler.
		 *
		 * @param msg
		 *            -- the message to send.
		 */
		void postMessage(Message msg)
		{
			// Used for RECEIVE_CLIENT_ID, whose id travels in the message Bundle.
			handler.sendMessage(msg);
		}

	}

}
