/*
 * Checks whether the iSEEL key configuration works by posting the user's NAI and password as an
 * XML authentication request to a configured verification URL, then storing in UserPref whether
 * the reply's response code counts as success. A single instance subscribes in initialize to
 * connection, account-change, iSEEL-auth and provision events. A successful provision loads the
 * key, URL and activation settings from ConfigManager and starts the first check. Failed
 * authentications cache the NAI and an AES-encrypted password in a private preference file and
 * flag a recheck. A later Wi-Fi connection replays that cache, and any CONNECTED event runs a
 * pending recheck. Checks run on named background threads, and each reply comes back through the
 * HttpCallback of its own request object, which parses it and may create a diagnostic record.
 */
package com.sollevel.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.connect.model.ConnectionState;
import app.connect.model.NetworkType;
import app.events2.EventCenter;
import app.events.OMEventReceiver;
import app.events.ProvisionEventReceiver;
import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.network.Credentials;
import app.profile.AccountChangeParams;
import app.profile.ApplicationPrefs;
import app.profile.WifiNetworkRecord;
import app.profile.ConfigManager;
import app.profile.ResponseCodeParser;
import app.profile.UserPref;
import app.activation.ProvisionManager.ProvisionResult;
import app.activation.ProvisionManager.ProvisionState;
import app.sqm.IseelDiagHelper;
import app.util.ConnectConfig;
import app.util.CounterEncoder;
import app.util.CredentialUtil;
import app.util.EncryptionUtil;
import app.util.CoreUtil;
import app.util.NamedThread;
import app.util.TextUtil;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Obtained through getInstance; initialize creates the NAI cache and registers the listeners, so
 * no check is triggered before it runs.
 */
public class IseelValidator {

    private static final String TAG = "OM.ISEELAccessHelper";

	/**
	 * Loaded from the profile on a successful provision; while false, canValidateIseel refuses,
	 * isISEELEnabled returns false and failed-authentication events are ignored.
	 */
	private boolean iseelSupported;

	private CachedNaiStore naiCache;

    private Context context;

    /**
     * Set when a check is blocked for lack of internet, when authentication fails, or when an
     * account-change or profile-update request gets a non-200 status; the next CONNECTED event
     * clears it and validates again.
     */
    private boolean recheckPending = false;

    private static IseelValidator instance;

    private String iseelVerificationUrl;

    private String iseelAlgorithm;

    private String iseelKeyVersion;

    private String iseelPublicKey;

	private boolean usidEnabled;

    /**
     * Zero blocks every check; it stays zero until a successful provision event copies the
     * activation state in.
     */
    private int appActivated = 0;

	/**
	 * When true, account-change checks use the unverified user name, password, domain and prefix
	 * instead of the saved ones.
	 */
	private boolean useUnverifiedCredentials;

    /**
     * Mirrors the last connection result: true on CONNECTED, false on DISCONNECTED or
     * CONNECTION_FAILED; it starts false, so no check runs before a connection is reported.
     */
    private boolean hasInternet = false;

    private ProvisionListener provisionListener = new ProvisionListener();

    /**
     * Replaces the context held since the constructor and builds a new cache over the same
     * preference file.
     */
    public void initialize(Context context) {
        this.context = context;
        naiCache = new CachedNaiStore();

        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class,
                new ConnectionListener());

        EventCenter.getInstance().subscribe(OMAccountChangeEvent.class,
                new AccountChangeListener());

        EventCenter.getInstance().subscribe(OMISEELAuthEvent.class,
                new AuthEventListener());
        provisionListener.registerForEvents();
        ConnectionLog.i(TAG, new Object[] { "Initialized ISEELAccessHelper" });
    }

	private IseelValidator(Context context) {
		this.context = context;
		ConnectionLog.i(TAG, new Object[] { String.format("ISEELAccessResponseHelper instance %d", this.hashCode()) });
	}

	/**
	 * Lazily creates the single instance under the class lock; the context passed on any later
	 * call is ignored.
	 */
	public static synchronized IseelValidator getInstance(Context context) {
		if (instance == null) {
			instance = new IseelValidator(context);
		}
		return instance;
	}

    /**
     * Both values sit inside CDATA sections after escaping, so characters such as < or & need no
     * entity encoding in the XML body.
     */
    private String buildAuthRequest(String naiString, String password) {
    	return "<authenticationRequest><credentials><nai><![CDATA["  + escapeCdata(naiString) + "]]></nai><password><![CDATA[" + escapeCdata(password) + "]]></password></credentials></authenticationRequest>";
    }

    // keeps a value from closing its CDATA section early
    private static String escapeCdata(String value) {
    	// Splits any ]]> across two CDATA sections so the text survives intact; e.g. a]]>b becomes
    	// a]]]]><![CDATA[>b, which a parser reads back as a]]>b. Null stays null, and the caller's
    	// concatenation then writes the text null.
    	return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Parses the response code, stores whether it is a success code and records a diagnostic entry
     * when needed; an exception is only logged, and if it happens during parsing the stored flag
     * keeps its old value.
     */
    private void processIseelResponse(String data, String naiString){
    	ResponseCodeParser parser = new ResponseCodeParser();
    	InputStream inputStream = null;

    	try{
			inputStream = new ByteArrayInputStream(data.getBytes());
			parser.readXML(inputStream);

			String respCode = parser.getResponseCode();
			ConnectionLog.i(TAG, new Object[] { String.format("iSEEL check result for nai:%s responseCode=%s", CoreUtil.getLogFilteredString(naiString, 2),respCode)});

			// Read before the new result is written so the invalid-to-valid transition can be
			// detected.
			boolean previouslyEnabled = UserPref.getInstance(context).isISEELKeysValid();
			boolean enabledNow = ResponseCodeChecker.isIseelSuccessCode(respCode);

			setIseelKeysValid(enabledNow);

			// A record is made on every failure and on a change from invalid to valid; e.g.
			// previous false, now true gives a record, while previous true, now true only logs.
			if(!enabledNow || (enabledNow && !previouslyEnabled)) {
				createDiagRecord(respCode, naiString);
			} else {
				ConnectionLog.i(TAG, new Object[] { String.format(
				"Not creating iSEEL diag record; previous Enabled=%s, current enable=%s", previouslyEnabled, enabledNow)});
			}
		} catch (Exception e) {
			ConnectionLog.e(TAG, "Error parsing iseel web response");
			ConnectionLog.e(TAG, String.format("Error: %s StackTrace: %s", e.getMessage(), e.getStackTrace()));
		} finally {
			closeQuietly(inputStream);
		}
    }

    /**
     * Checks whether the unverified domain or prefix field is populated.
     */
    private boolean hasUnverifiedCredentials() {
    	UserPref userPref = UserPref.getInstance(context);
    	String domain = userPref.getUnverifieddomain();
    	boolean isDomainPresent = true;

    	// Returns false only when the unverified domain is empty and the unverified prefix is both
    	// empty and carries no domain per CredentialUtil; any one of them being present gives
    	// true.
    	if (TextUtil.isNullOrEmpty(domain)
    			&& !CredentialUtil.isDomainPresent(userPref.getUnverifiedPrefix())
    			&& TextUtil.isNullOrEmpty(userPref.getUnverifiedPrefix())) {
    		ConnectionLog.i(TAG, new Object[] { "unverified domain/prefix field is also empty" });
    		isDomainPresent = false;
    	}

    	return isDomainPresent;
    }

	/**
	 * Re-sends a check for each cached NAI with its decrypted password. When prerequisites fail it
	 * returns before touching the cache, so the entries wait for a later connection.
	 */
	private void replayFailedNais() {
		if (!canValidateIseel()) {
			return;
		}

		// Locks the cache object, the same monitor CachedNaiStore uses internally, so no NAI can
		// be cached between reading the entries and clearing them.
		synchronized(naiCache) {
			try {
				HashMap<String, String> cachedNaiStrings = naiCache.getAllNais();
				if (cachedNaiStrings == null)
					return;

				int size = cachedNaiStrings.size();
				if (size == 0)
					return;

				ConnectionLog.i(TAG, new Object[] { String.format("rechecking failed nai strings. Cached NAI count: %d", size)});

				Iterator<String> iter = cachedNaiStrings.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					String pwd = cachedNaiStrings.get(key);
					ValidationType type = ValidationType.OnFailedAttempts;
					// Sent as OnFailedAttempts, so a non-200 reply to a replayed NAI does not set
					// recheckPending.
					sendIseelCheck(type, key, pwd);
				}
			} catch (Exception e) {
				ConnectionLog.e(TAG, "Error creating failed iseel diagnostic records");
				ConnectionLog.e(TAG, String.format("Error: %s StackTrace: %s", e.getMessage(), e.getStackTrace()));
			} finally {
				// Runs on every exit from the try, including a null or empty map and a send that
				// throws, so a cached NAI is replayed at most once.
				naiCache.clear();
			}
		}
	}

    private void setIseelKeysValid(boolean isValid) {
    	UserPref.getInstance(context).setISEELKeysValid(isValid);
    }

    /**
     * Picks saved or unverified credentials, has fetchAuthCreds build the iSEEL NAI and password,
     * and sends one check; errors are logged and never reach the calling thread.
     */
    private void validateIseel(ValidationType vType, String sessionId) {
		try {
			ConnectionLog.i(TAG, new Object[] { String.format("initiating iSEEL verification:%s", vType.toString()) });

			if (!canValidateIseel()) {
				ConnectionLog.i(TAG, new Object[] { "prerequisites not met. Will verify iSEEL later." });
				return;
			}

			UserPref userPref = UserPref.getInstance(context);

			String userName = userPref.getUserName();
			String password = userPref.getPassword();
			String domain = userPref.getDomain();

			String prefix = CredentialUtil.getPrefix(context);

			// Only account-change checks can switch to the unverified credentials; every other
			// type uses the saved ones.
			if (vType == ValidationType.OnAccountChange) {
				boolean checkUnverified = useUnverifiedCredentials;
				ConnectionLog.d(TAG, String.format("using %s credentials for iSEEL validation",checkUnverified ? "unverified" : "saved"));
				if (checkUnverified) {
					userName = userPref.getUnverifiedUserName();
					password = userPref.getUnverifiedPassword();
					domain = userPref.getUnverifieddomain();
					prefix = userPref.getUnverifiedPrefix();
				}
			}

			// Empty user name or password is replaced by fixed fallback values so a request can
			// still be built.
			userName = TextUtil.isNullOrEmpty(userName) ? "android_user" : userName;
			password = TextUtil.isNullOrEmpty(password) ? "android_password" : password;

			// Get the auth creds for iSEEL based on the type of authentication mode
			HashMap<String, String> credentials = new HashMap<String, String>();
			// The NAI and PASSWORD entries are read from the map that fetchAuthCreds was given; a
			// false return sends nothing.
			if (fetchAuthCreds(prefix, userName, password, domain, credentials, sessionId)) {
				String iseelNai = credentials.get("NAI");
				String usidedPassword = credentials.get("PASSWORD");
				sendIseelCheck(vType, iseelNai, usidedPassword);

			} else {
				ConnectionLog.e(TAG, "failed to get credentials for iSEEL validation");
			}

		} catch(Exception e) {
			ConnectionLog.e(TAG, "error initiating iSEEL verification");
			ConnectionLog.e(TAG, String.format("ErrorMessage: %s StackTrace: %s", e.getMessage(), e.getStackTrace()));
		} finally {
			ConnectionLog.i(TAG, new Object[] { String.format("iSEEL initiation completed:%s", vType.toString()) });
		}
	}

	/**
	 * Each call creates its own IseelRequest, so the NAI and validation type stay tied to that
	 * request's reply.
	 */
	private void sendIseelCheck(ValidationType vType, String naiString, String pwd) {

		if (TextUtil.isNullOrEmpty(naiString)) {
			ConnectionLog.e(TAG, "Will not check iseel validity, NAI string is empty");
			return;
		}

		String iseelURL = iseelVerificationUrl;
		// The URL stays unset until a successful provision copies it from ConfigManager.
		if (TextUtil.isNullOrEmpty(iseelURL)) {
			ConnectionLog.e(TAG, "iSEEL verification URL is missing/empty. Will not verify iSEEL configuration.");
			return;
		}

		String authRequest = buildAuthRequest(naiString, pwd);
		ConnectionLog.i(TAG, new Object[] {"checking iSEEL for nai: ", CoreUtil.getLogFilteredString(naiString, 2) });
		IseelRequest iseelRequest = new IseelRequest(ConnectConfig.appName);
		iseelRequest.setNaiString(naiString);
		iseelRequest.sendHttpRequest(vType, iseelURL, 1, authRequest);
	}

    /**
     * Tests the prerequisites in order and stops at the first failure. Only the no-internet case
     * sets recheckPending, so the other cases wait for a later provision, account change or
     * authentication failure.
     */
    private boolean canValidateIseel() {

    	if (appActivated == 0) {
    		ConnectionLog.i(TAG, new Object[] { "iSEEL validation not required: application not activated"});
    		return false;
    	}

    	if (!iseelSupported) {
    		ConnectionLog.i(TAG, new Object[] { "iSEEL validation not required: profile does not support ISEEL"});
    		return false;
    	}

    	// Passes when either the saved domain/prefix or the unverified credentials are set.
    	if (!CredentialUtil.isDomainOrPrefixSet(context) && !hasUnverifiedCredentials()) {
    		ConnectionLog.i(TAG, new Object[] { "no iSEEL validation now: domain/prefix field is empty"});
    		return false;
    	}

    	if (!hasInternet) {
    		ConnectionLog.i(TAG, new Object[] { "no iSEEL validation now: no internet"});
    		recheckPending = true;
    		return false;
    	}

		// Skipped whenever UserPref reports that dynamic password authentication is possible.
		if (UserPref.getInstance(context).canDoDynamicPasswordAuth()) {
			ConnectionLog.i(TAG, new Object[] {"no iSEEL validation : client can do dynamic password authentication"});
			return false;
		}

    	return true;
    }

	private void replayFailedNaisAsync() {
		// A separate named thread keeps the event callback from waiting on preference reads and
		// the replayed requests.
		new NamedThread(new Runnable() {
			@Override
			public void run() {
				replayFailedNais();
			}
		}, "iseel_replayFailedNAIs").start();
	}

    private void validateIseelAsync(final ValidationType vType, final String sessionId) {
    	// Runs on a separate named thread so the event handler returns at once.
    	new NamedThread(new Runnable() {
			@Override
			public void run() {
				validateIseel(vType, sessionId);
			}
    	}, "validate_iseel_key").start();
    }

    private void closeQuietly(InputStream is) {
    	try {
    		if (is != null)
    			is.close();
    	} catch (IOException e) {
    		// Close failures are only logged; the response has already been parsed by then.
    		ConnectionLog.e(TAG, "IOException: ", e.getMessage());
    	}
    }

    private void createDiagRecord(String respCode, String naiString) {
    	IseelDiagHelper.getInstance(context).createRecord(respCode, naiString);
    }

    /**
     * Fills in placeholders for missing inputs, e.g. an empty sessionId becomes 0000000000, then
     * lets an NaiCredentialBuilder in iSeel password mode write the NAI and password into the map
     * using the public key, key version and algorithm copied at provision time.
     */
    private boolean fetchAuthCreds(String prefix, String userName, String password, String domain, Map<String, String> credentials, String sessionId) {
		boolean validateCred = true;
		boolean cryptoEnabled	   = false;
    	String authFormat = CredentialUtil.getAuthFormat(context);
		String dialerCounter = getDialerCounter();
		String clientId = ApplicationPrefs.getInstance(context).getClientID();
		String sessionIdCheck = !TextUtil.isNullOrEmpty(sessionId)?sessionId:"0000000000";
		String clientIdCheck = !TextUtil.isNullOrEmpty(clientId)?clientId:"00000";
		String dialerCounterCheck = !TextUtil.isNullOrEmpty(dialerCounter)?dialerCounter:"000";
		credentials = credentials == null ? new HashMap<String, String>() : credentials;
		NaiCredentialBuilder naiCredentialBuilder = new NaiCredentialBuilder(validateCred, ConfigManager.getInstance(context).getProfileUSIDEnabled(), authFormat , WifiNetworkRecord.PasswordMode.iSeel);

		Credentials credential = new Credentials(prefix, userName, password, domain, cryptoEnabled);
		return naiCredentialBuilder.getAuthCreds(new AcaDynamicPasswordJni(), context, 
				ConfigManager.getInstance(context), UserPref.getInstance(context), sessionIdCheck, clientIdCheck,
				dialerCounterCheck, credential, true, credentials, iseelPublicKey, iseelKeyVersion, iseelAlgorithm);
			
    }

    private String getDialerCounter() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing dialerCounter preference is read as 0 before encoding with CounterEncoder.
		return CounterEncoder.getEncodedCounter(prefs.getLong("dialerCounter", 0), 3);

	}

    /**
     * True only when the profile supports iSEEL and the last stored check result is valid.
     */
    public boolean isISEELEnabled() {
        boolean keysVerified = UserPref.getInstance(context).isISEELKeysValid();
        return (iseelSupported && keysVerified);
    }

    /**
     * Does nothing when iSEEL is unsupported or authentication succeeded; on failure a background
     * thread flags a recheck and caches the NAI with its password, which keeps encryption and
     * preference writes off the caller's thread.
     */
    public void onAuthenticationEvent(final String naiString, final String password, boolean bSuccess){
        if (!iseelSupported)
        	return;

		if (!bSuccess){
			new NamedThread(new Runnable() {
				@Override
				public void run() {
					ConnectionLog.i(TAG, new Object[] { "authentication failed, will recheck iSEEL on next connection"});
					recheckPending = true;
					naiCache.cacheNai(naiString, password);
				}
			}, "iseel_cache_nai_string").start();
		}
    }

	private class AuthEventListener extends OMEventReceiver<OMISEELAuthEvent> {
        @Override
        public void onEvent(OMISEELAuthEvent event) {
            // Passes the event's NAI, password and success flag straight through.
            onAuthenticationEvent(event.getNaiString(), event.getPassword(), event.isSuccess());
        }
	}

	private class AccountChangeListener extends OMEventReceiver<OMAccountChangeEvent> {
        @Override
        public void onEvent(OMAccountChangeEvent event) {
            AccountChangeParams accChParams = event.getAccountChangeParams();
            if (accChParams != null) {
                // revalidate the iSEEL configuration if the user's
                // domain/prefix changed (from unverified credentials)
                if (accChParams.domainChanged || accChParams.prefixChanged) {
					ConnectionLog.i(TAG, new Object[] { "account changed (domain/prefix changed), validating iseel" });
					// The empty sessionId makes fetchAuthCreds fall back to its placeholder
					// session value.
					validateIseelAsync(ValidationType.OnAccountChange, "");
                }
            }
        }
	}

	private class ConnectionListener extends OMEventReceiver<OMConnectionResultEvent> {
		@Override
		public void onEvent(OMConnectionResultEvent event) {
			ConnectionState conState = event.getStatus();

			if (conState == ConnectionState.CONNECTED) {

				hasInternet = true;
				// Cached failed NAIs are replayed only over Wi-Fi; other network types leave them
				// cached.
				if (event.getNetworkType() == NetworkType.WIFI) {
					replayFailedNaisAsync();
				}

				if (recheckPending) {
					ConnectionLog.i(TAG, new Object[] { "previous iSEEL check didn't succeed, rechecking now"});
					// Cleared before the check starts; if it still cannot run for lack of
					// internet, canValidateIseel sets the flag again.
					recheckPending = false;
					// Passes the current session ID into the credential building for this check.
					validateIseelAsync(ValidationType.OnConnectionSuccess, event.getCurrentSessionId());
				}

			} else if (conState == ConnectionState.DISCONNECTED
                    || conState == ConnectionState.CONNECTION_FAILED) {

				hasInternet = false;
			}
		}
	}

	private class ProvisionListener implements ProvisionEventReceiver.ProvisionCallback {

        private ProvisionEventReceiver eventBus = new ProvisionEventReceiver();

        private void registerForEvents() {
            eventBus.register(this);
        }

        @Override
        public void onProvisionCallback(OMProvisionEvent event) {
		
			ProvisionState opState = event.getOperationState();
			ProvisionResult opResult = event.getResult();

			// Only a completed provision with a SUCCESS result reloads the settings; other states
			// and results are ignored.
			if (opState == ProvisionState.PROVISION_COMPLETED) {
                if (opResult == ProvisionResult.SUCCESS) {
                    ConnectionLog.i(TAG, new Object[] {"provision completed event received, will initiate iSEEL validation" });

                    // reset the iseel key check as false. iSEEL should succeed for this to be true.
                    setIseelKeysValid(false);

					// Settings are copied into fields here, so every later check uses the values
					// from the last successful provision rather than reading ConfigManager again.
					iseelPublicKey = ConfigManager.getInstance(context).getISEELPublicKey();
					iseelKeyVersion = ConfigManager.getInstance(context).getISEELKeyVersion();
					iseelAlgorithm = ConfigManager.getInstance(context).getISEELAlgorithm();
					iseelSupported = ConfigManager.getInstance(context).getProfileISEELSupported();
					iseelVerificationUrl = ConfigManager.getInstance(context).getISEELVerificationURL();
					usidEnabled = ConfigManager.getInstance(context).getProfileUSIDEnabled();
					useUnverifiedCredentials = ConfigManager.getInstance(context).isCheckCredEnabled();
					appActivated = ApplicationPrefs.getInstance(context).getAppActivatedState();

                    // Started only after the fields are set, so canValidateIseel sees the new
                    // activation and support values.
                    validateIseelAsync(ValidationType.OnProfileUpdate, "");
                }
            }
        }
    }

	private static class ResponseCodeChecker {

		private static final List<Integer> successCodes = new ArrayList<Integer>();
		static {
			successCodes.add(3);
			successCodes.add(4);
			successCodes.add(5);
			successCodes.add(6);
			successCodes.add(7);
		}

		/**
		 * Parses the trimmed code as an integer; 50 and 3 through 7 count as success. For example,
		 * " 5 " gives true and "8" gives false, while null, empty or "abc" gives false, the last
		 * after logging the parse error.
		 */
		static boolean isIseelSuccessCode(String responseCode) {
			boolean bSuccess = false;

			if (TextUtil.isNullOrEmpty(responseCode))
				return bSuccess;

			try {
				int respCode = Integer.valueOf(responseCode.trim());
				if (respCode == 50) {
					bSuccess = true;
				} else {
					bSuccess = successCodes.contains(respCode);
				}

			} catch (Exception e) {
				ConnectionLog.e(TAG, "exception while parsing iSEEL response code");
				ConnectionLog.e(TAG, e.getMessage());
			}

			return bSuccess;
		}
	}

	/**
	 * Tags each request so the reply handler can decide about rechecks. Default is only the
	 * IseelRequest starting value, before sendHttpRequest sets the real type.
	 */
	private enum ValidationType {
        Default,
        OnAccountChange,
        OnProfileUpdate,
        OnFailedAttempts,
        OnConnectionSuccess
    };

    /**
     * Stores failed NAIs as preference keys with encrypted passwords as values in
     * cached_nai_strings; the same file holds the encryption key under cache_string_instance,
     * which getAllNais skips.
     */
    private class CachedNaiStore {

    	SharedPreferences prefs = null;

		CachedNaiStore() {
	        prefs = context.getSharedPreferences("cached_nai_strings", Context.MODE_PRIVATE);
	    }

	    private String decrypt(String s){
    		return EncryptionUtil.decryptDataUsingAES(Base64.decode(getOrCreateKey(), Base64.DEFAULT), s);
	    }

	    private String encrypt(String s){
        	return EncryptionUtil.encryptDataUsingAES(getOrCreateKey(), s);
	    }

	    private String defaultKey() {
			// placeholder for the fallback key bytes
			byte[] defaultKey = new byte[16];
			return Base64.encodeToString(defaultKey, Base64.DEFAULT);
		}

	    /**
	     * Returns the stored key, generating one when it is absent, and writes it back on every
	     * call, even when it was already stored.
	     */
	    private String getOrCreateKey() {
        	String key = prefs.getString("cache_string_instance", null);
        	try {
    			if(TextUtil.isNullOrEmpty(key))
    				key = EncryptionUtil.getAESKey();
        	} catch(NoSuchAlgorithmException e) {
        		ConnectionLog.e(TAG, e.getMessage());
        		key = defaultKey();
        	} finally {
	        	Editor ed = prefs.edit();
	        	ed.putString("cache_string_instance", key);
	        	ed.commit();
    		}
        	return key;
	    }

	    /**
	     * Removes every entry including the stored key, so the next cacheNai generates a new one;
	     * the passwords encrypted under the old key are removed in the same commit.
	     */
	    public void clear() {
	    	synchronized(this) {
	    		Editor ed = prefs.edit();
	    		ed.clear();
	    		ed.commit();
	    	}
	    }

		/**
		 * Decrypts each value except the key entry. Any exception, such as a failed decrypt,
		 * discards all results and returns null, and replayFailedNais then sends nothing but still
		 * clears the cache.
		 */
		HashMap<String, String> getAllNais() {
			synchronized(this) {
				try {
					Map<String, ?> allEntries = prefs.getAll();
					if(allEntries == null)
						return null;

					HashMap<String, String> entries = new HashMap<String, String>();
					for(Map.Entry<String, ?> entry : allEntries.entrySet()) {

						if (entry.getKey().equals("cache_string_instance"))
							continue;

						String decrypted = decrypt((String)entry.getValue());
						entries.put(entry.getKey(), decrypted);
					}

					return entries;
				} catch (Exception e) {
					ConnectionLog.e(TAG, "exception while reading cached nai. Error: ", e.getMessage());
					return null;
				}
			}
		}

	    /**
	     * Uses the NAI as the preference key, so a repeated NAI overwrites its earlier password
	     * and the cache holds one entry per NAI.
	     */
	    void cacheNai(String naiString, String password ){
	    	synchronized(this) {
				String encryptedPwd = encrypt(password);
				Editor ed = prefs.edit();
				ed.putString(naiString,encryptedPwd);
				ed.commit();
	    	}
		}
	}

	/**
     *  Request to check the iSEEL keys on the AP.
     */
    private class IseelRequest implements HttpCallback {
        HttpInterface httpRequest = null;
        private String naiString;
        private ValidationType validationType = ValidationType.Default;

        public IseelRequest(String userAgent) {
            // Sends the body as XML and keeps response data out of the HTTP log, because the
            // replies concern user credentials.
            httpRequest = new HttpInterface(this,userAgent);
            httpRequest.setContentType("application/xml");
            httpRequest.setLogResponseData(false);
        }

		@Override
        public void httpInterfaceCallback(HttpRequest response) {
            synchronized(this){
	            int statusCode = httpRequest.getStatusCode();

				ConnectionLog.i(TAG, new Object[] { String.format("iSEEL check result: http status code:%d for nai:%s type:%s ",
						statusCode, CoreUtil.getLogFilteredString(naiString, 2), validationType.toString())});

	            if(statusCode != 200){ //Not success
	            	ConnectionLog.i(TAG, new Object[] {"failed to get response, resetting iSEEL enabled as false"});
	            	setIseelKeysValid(false);
	            	if (validationType == ValidationType.OnAccountChange ||
                            validationType == ValidationType.OnProfileUpdate) {
                        // recheck iSEEL on next connection
                        recheckPending = true;
                    }
	            }else {
	            	String responceStream = httpRequest.getResponseData();
	            	ConnectionLog.d(TAG, String.format("processing iSEEL resposne stream: %s", responceStream));
	            	processIseelResponse(responceStream, naiString);
	            }
            }
        }

        public void sendHttpRequest(ValidationType type, String url,
                int method, String httpReq) {

        	// Stored before sending so the callback can log the type and decide about rechecks.
        	validationType = type;
        	httpRequest.sendHttpRequest(url, method, httpReq);
        }

        public void setNaiString(String naiString) {
        	// Must be set before sendHttpRequest so the reply handler can log and record
        	// diagnostics against this NAI.
        	this.naiString = naiString;
        }
    }
}
