package app.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import app.connect.model.AssignmentType;
import app.util.CoreUtil;
import app.util.HexCodec;
import app.util.Logger;
import app.util.SharedKeyCrypto;
import app.util.TextUtil;

import java.util.Locale;

/**
 * 
 * Holds the user preferences so it can be passed around easily within the MDS
 * Dialer
 * 
 */
public class UserPref {

	private static UserPref instance;
	private static Context appContext;
	private static SharedPreferences prefs;
	private boolean  vpnAppPermission;
	private CredentialStore credentialStore;

	
	/**
	 * The context is always replaced, even when the instance already exists. Later ConfigManager and
	 * ClientInfo lookups use the context from the most recent call. A null context before the
	 * first creation returns null.
	 */
	public static synchronized UserPref getInstance(Context context){
		appContext = context;
		if (context != null && instance == null) {
			instance = new UserPref();
		}
		return instance;
	}

	/**
	 * Field initializers run before this constructor body. minimumRankingThreshold therefore ends
	 * up with the stored value, not 0.
	 */
	private UserPref() {
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		credentialStore = CredentialStore.getInstance(appContext);

		debugging = prefs.getBoolean("debugging", false);
		// The result of this read is discarded, so the test_profile flag has no effect on this
		// object.
		prefs.getBoolean("test_profile", false);
		// One-time migration from the boolean "auto_connect" key to the tri-state int
		// "auto_connect_new". After this, every install has the int key, with NOT_SET meaning the
		// user never chose.
		if (!prefs.contains("auto_connect_new")) {
			Editor edit = prefs.edit();
			int value = AUTO_CONNECT_PREF_NOT_SET;
			if (prefs.contains("auto_connect")) {// old pref exists
				boolean autoConnect = prefs.getBoolean("auto_connect", false);
				value = autoConnect ? AUTO_CONNECT_PREF_ON
						: AUTO_CONNECT_PREF_OFF;
			}
			// NOT_SET (2) is stored explicitly, so a later startup skips this migration even if
			// the old key is still present.
			edit.putInt("auto_connect_new", value);
			edit.commit();
		}
		// These values are cached in fields once. A change written straight through getEditor() is
		// not seen by the matching getters until a new instance is made.
		minimumRankingThreshold = prefs.getInt("themis_min_threshold_ps", 0);
		vpnMode = prefs.getInt("vpn_mode", DEFAULT_VPN_MODE);
		vpnHostName = prefs.getString("vpn_location", "");
		vpnAppPermission = prefs.getBoolean("vpn_app_permission", false);
	}

	// preferences
	private boolean debugging;
	private int minimumRankingThreshold = 0;
	private int vpnMode;
	private String vpnHostName;
	public final static int AUTO_CONNECT_PREF_ON = 1;
	public final static int AUTO_CONNECT_PREF_OFF = 0;
	public final static int AUTO_CONNECT_PREF_NOT_SET = 2;

	public static final int DEFAULT_VPN_MODE = 1;

	public boolean allowAppToLaunchVpn() {
		return vpnAppPermission;
	}	
	
	public boolean areCredentialsChecked() {
		// The default is true, so a fresh install reads as already checked.
		return prefs.getBoolean("credentials_checked", true);
	}

    
    public boolean areCredentialsIncorrect() {
        return prefs.getBoolean("cred_verified", false);
    }
	
	/**
	 * Determines if the user wishes to remember the credentials
	 * 
	 */
	public boolean areCredentialsSaved() {
		return prefs.getBoolean("cred_state", true);
	}

	/**
	 * True only when the user has chosen on or off; the NOT_SET value counts as absent.
	 */
	public boolean autoConnectPrefExists() {
		return prefs.getInt("auto_connect_new", AUTO_CONNECT_PREF_NOT_SET) != AUTO_CONNECT_PREF_NOT_SET;
	}

	/**
	 * 
	 * Indicate whether we can do dynamic password based authentication.
	 * 
	 * <p>
	 * Return true if auto-assigned credentials are in effect AND there is an
	 * auth token and an ACA secret
	 * <p>
	 * Return False if either
	 * <ol>
	 * <li>Static credentials are in force; or a
	 * <li>Auto-assigned credentials are in force but auth token or ACA secret
	 * is empty
	 * </ol>
	 * 
	 * 
	 * 
	 * @return true if and only if auto-assigned creds and non-empty auth token
	 *         and ACA secret.
	 */
	public boolean canDoDynamicPasswordAuth() {
		// Requires an auto-assigned or ACA-migrated type, plus a non-empty auth token and ACA
		// secret from the credential store.
		boolean succ = isAutoAssignedCredentials();
		if (succ) {
			String authToken = getAcaUserAuthToken();
			String acaSecret = getAcaSecret();
			if (TextUtil.isNullOrEmpty(authToken)||TextUtil.isNullOrEmpty(acaSecret)){
				succ = false;
			}
		}
		return succ;
	}

	/**
	 * Removes the store domain
	 * 
	 */
	public void clearDomain() {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString("domain", "");
		prefEdit.commit();
	}

	/**
	 * Removes the stored password
	 * 
	 */
	public void clearPassword() {
		setPassword("");
	}

	/**
	 * Removes the Prefix
	 * 
	 */
	public void clearPrefix() {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString("prefix", "");
		prefEdit.commit();
	}

	/**
	 * Removes the profile data
	 * 
	 */
	public void clearPrefs() {
		// Clears every key in the default preferences, including the auto-connect and VPN values.
		// The cached fields keep their old values until a new instance is made.
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.clear();
		prefEdit.commit();
	}

	/**
	 * 
	 * Remove any user specific credential data.
	 * 
	 * <P>
	 * The legacy encrypted password and its encrypted key are removed.
	 * 
	 */
	public void clearUserCredData() {
		// Removes only the legacy encrypted password and its key. The credential store and the
		// "passwd" value are not touched.
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.remove("hashValue");
		prefEdit.remove("counterValue");
		prefEdit.commit();
	}


	/**
	 * Retrieves ACA secret from credential store.
	 * 
	 * @return The ACA secret
	 */
	public String getAcaSecret() {
		return credentialStore.getAcaSecret();
	}
	
	/**
	 * Retrieves ACA user auth token from credential store.
	 */
	public String getAcaUserAuthToken() {
		return credentialStore.getACAUserAuthToken();
        
    }

	/**
	 * Method to get stored activation email address
	 * 
	 * @return stored activation email address
	 */
	public String getActivationEmail() {
		return prefs.getString("ACTIVATION_EMAIL", "");
	}

	/**
	 * Retrieves the user's authentication check result
	 * 
	 */
	public String getAuthCheckResult() {
		return prefs.getString("auth_check_result", "");
	}

	/**
	 * Retrieves CLIENT ID timestamp associated with the device
	 * 
	 */
	public String getClientIDTimestamp() {
		// The string "null" is the marker for "no timestamp yet"; resetClientIDTimestamp writes it
		// on purpose. A real null is never stored under this key.
		String timeout = prefs.getString("timestamp", "null");
		if (timeout.equals("null")) {
			timeout = String.valueOf(System.currentTimeMillis()); //Start a new timestamp when none is stored
		}
		// The value is written back even when it was just read. The first call after a reset
		// therefore fixes the timestamp, and later calls return that same value.
		setClientIDTimestamp(timeout); //Persist the timestamp
		return timeout;
	}

	public AssignmentType getCredType() {
		AssignmentType type = AssignmentType.MANUAL_ASSIGNED;
		String assignment = prefs.getString("CRED_TYPE",
				null);
		// Null, empty or unknown values all mean MANUAL_ASSIGNED. "UserSelected" is compared with
		// case, while the other two names ignore case.
		if (!TextUtil.isNullOrEmpty(assignment)) {
			if (assignment
					.equalsIgnoreCase("AutoAssigned")) {
				type = AssignmentType.AUTO_ASSIGNED;
			} else if (assignment
					.equalsIgnoreCase("ACAMigrated")) {
				type = AssignmentType.ACA_MIGRATED;
			} else if (assignment
					.equals("UserSelected")) {
				type = AssignmentType.MANUAL_ASSIGNED;
			}
		}
		return type;
	}

	
	/**
	 * Retrieves the Credentials Verified Time
	 * @return long The time in ms since the Unix epoch
	 */
	 public long getCredVerifiedTime() {
	        return prefs.getLong("credentials_verified_time", 0);
	        
	    }
	 
   /**
	* Get the Remaining Number of Credential Verification Retry
	* 
	* 
	*/
	public int getCredentialsCheckRemainingRetry() {
		// The default is 3 retries left.
		return prefs.getInt("credentials_checked_remaining_retry",
				3);
	}

    /**
     * Gets the device ID in the format of username@realm.
     * 
     * @return the device ID
     */
    public String getDeviceIdentity() {
        AccountsConfigParser ap = ConfigManager.getInstance(appContext).getAccounts();
        // If the username is locked, the policy default replaces the stored username. The domain
        // is always the raw stored value, not the result of getDomain.
        if(ap.allowModifyUsername()) {
            return prefs.getString("username", "") + "@" + prefs.getString("domain", "");
        }else{
            return ap.usernameDefaultValue() + "@" + prefs.getString("domain", "");
        }
    }
	
	/**
	 * @return The Domain to be used.
	 */
	public String getDomain() {
	    AccountsConfigParser ap = ConfigManager.getInstance(appContext).getAccounts();
	    if(ap.showDomain()) {
	        String domain = prefs.getString("domain", "");
	        if(ap.allowModifyDomain()) {
	            // If the domain is editable but none is stored, the first listed domain is
	            // returned and the empty stored value is cleared. Later calls repeat this until a
	            // domain is saved.
	            if (ap.getDomainList().size()>=1 && TextUtil.isNullOrEmpty(domain)){
	                clearDomain();
	                return ap.getDomainList().get(0);
	            }
	            return domain;
	        }else{
	            // If the domain is locked, a stored domain is kept only if it matches a listed
	            // domain, ignoring case. With an empty list the stored value is returned as is.
	            // Otherwise it is cleared and the first listed domain is used.
	            if(ap.getDomainList().size()>1 ) {
	                boolean belongsToDomainList=false;
	                for(String aDomain : ap.getDomainList()) {
	                    if(domain.compareToIgnoreCase(aDomain) == 0) {
	                        belongsToDomainList=true;
	                        break;
	                    }
	                }
	                if (belongsToDomainList) {
	                    return domain;
	                }
	            }else if(ap.getDomainList().size()==1 ) {
	                if(domain.compareToIgnoreCase(ap.getDomainList().get(0)) == 0)  {
	                    return domain;
	                }
	            }else {
	                return domain;
	            }
	            
	            clearDomain();
	            return ap.getDomainList().get(0);
	        }
	    }else{
	        if (ap.getDomainList().size() == 0) {
	            return prefs.getString("domain", "");
	        }
	        return ap.getDomainList().get(0);
	    }
	}
	
	/**
	 * @return the stored domain as saved, without the account policy applied.
	 */
	public String getLoginNameToRemove() {
		return prefs.getString("domain", "");
	}

	/**
	 * Returns the SharedPreferences editor
	 * 
	 */
	public Editor getEditor() {
		return prefs.edit();
	}

	/**
	 * Method to get stored email address
	 * 
	 * @return stored email address
	 */
	public String getEmail() {
		return prefs.getString("email", "");
	}

	/**
	 * Retrieves the stored identity
	 * 
	 */
	public String getIpassIdentity() {
		return prefs.getString(UserPref.providerIdentityKey, "");
	}

	/**
	 * @return the stored launch time, or 0 if none is stored.
	 */
	public long getLaunchTime() {
		return prefs.getLong("launch_time", 0);
	}

	/**
	 * Returns the limit usage per plan.
	 * 
	 * @return MDS usage limit in usage units
	 */
    public float getMdsUsageLimit() {
		return readMdsUsageLimit();
	}

    /**
     * Returns the limit usage per plan in bytes unit.
     * 
     * @return MDS usage limit in bytes
     */
	public long getMdsUsageLimitBytes() {
	    // Limit times bytes per unit, truncated to a long. With the defaults this is 4 *
	    // 1073741824 = 4294967296, which is more than an int can hold, so the long is needed.
	    return (long)(getMdsUsageLimit() * getMdsUsageUnit());
	}

	/**
	 * Returns the start date for the billing period.
	 * 
	 * @return start day of the billing period
	 */
	public int getMdsUsageStartDate() {
		// The default is day 1 of the month.
		return prefs.getInt("usage_start_date", 1);
	}

	/**
	 * Returns the number of bytes in one usage unit.
	 * 
	 * @return bytes per usage unit
	 */
	public long getMdsUsageUnit() {
	    // The default unit is 1073741824 bytes (2^30), so the default limit of 4 reads as 4 * 2^30
	    // bytes.
	    return prefs.getLong("mds_usage_unit", 1073741824L);
	}

	public int getMinimumRankingThreshold() {
		return minimumRankingThreshold;
	}

	/**
	 * @return next notify time for scanning.
	 */
	public long getNextNotificationtime() {
		return prefs.getLong("next_scan_notify_time", 0);
	}

	public boolean getNotificationSnoozeState() {
		return prefs.getBoolean("scan_notify_snooze_state", false);
	}

	/**
	 * 
	 * @return The password associated with the user profile. Returns an empty
	 *         string if the password doesn't exist
	 */
	public String getPassword() {
		AccountsConfigParser ap = ConfigManager.getInstance(appContext).getAccounts();
		if (ap.allowModifyPassword()) {
			// The credential store takes priority. The "passwd" preference is read only when the
			// store returns null, not when it returns an empty string.
			String pwd = credentialStore.getPassword();
			if (pwd != null) {
				return pwd;
			}
			return prefs.getString("passwd", "");
		} else {
			// When the policy forbids editing the password, the policy default is returned and
			// nothing stored is read.
			return ap.passwordDefaultValue();
		}
	}

	/**
	 * @deprecated Reads the legacy encrypted password from the shared
	 *             preferences.
	 */
	@Deprecated
	public String getPasswordOld() {
	    AccountsConfigParser ap = ConfigManager.getInstance(appContext).getAccounts();
	    if (ap.allowModifyPassword()) {
	        String encryptedPassword = prefs.getString(
	                "counterValue", null);
	        String encryptedEncryptionKey = prefs.getString(
	                "hashValue", null);
	        
	        //There is already an encrypted password on the device
	        if (encryptedPassword != null && encryptedEncryptionKey != null) {
	            
	            //Decrypt the password
	            byte [] psk = HexCodec.decode(encryptedEncryptionKey);
	            // The key bytes at index 0 and 5 are exchanged before the key object is built, so
	            // the decoded key must be at least 6 bytes long. swapBytes changes the array in
	            // place.
	            swapBytes(psk);
	            SharedKeyCrypto sharedKey = new SharedKeyCrypto(psk);
	            
	            //Make sure the psk was valid before decrypting the password
	            if (sharedKey.getSecretKey() != null){
	                String decryptedPassword = sharedKey
	                        .decrypt(encryptedPassword);
	                // A failed decryption gives an empty string, not the "passwd" fallback.
	                return decryptedPassword != null ? decryptedPassword : "";
	            }
	        }    
	        return prefs.getString("passwd", "");
	    } else {
	        return ap.passwordDefaultValue();
	    }
	}
	
	/**
	 * 
	 * @return The Pin associated with the user profile. Returns an empty string
	 *         if the pin doesn't exist
	 */
	public String getPin() {
		return prefs.getString("pin", "");
	}

	/**
	 * @return The prefix to be used.
	 */
	public String getPrefix() {
		AccountsConfigParser ap = ConfigManager.getInstance(appContext).getAccounts();
		String prefix = prefs.getString("prefix", "");
		String defaultPrefix = ConfigManager.getInstance(appContext)
				.getCustomerAuthPrefix();
		// If the prefix is locked, any cached prefix is removed as a side effect of reading. The
		// customer default is always returned.
		if (!ap.allowModifyPrefix()) {
			// For control policy, if prefix is not allowed to modify, simply
			// return the default prefix. Also, if prefix is already cached,
			// remove it.
			if (!TextUtil.isNullOrEmpty(prefix)) {
				Logger.info(TAG, prefix + "prefix cleared");
				clearPrefix();
			}
			return defaultPrefix;
		} else {
			// Otherwise return the customer auth prefix, if no prefix set
			if (TextUtil.isNullOrEmpty(prefix)) {
				return defaultPrefix;
			}
			return prefix;
		}
	}

	/**
	 * Retrieves previous user's authentication check result
	 * 
	 */
	public String getPreviousAuthCheck() {
		return prefs.getString("previous_auth_check_result", "");
	}

	/**
	 * Retrieves previous user's Network Access Identifier (e-mail) used for
	 * authentication
	 * 
	 */
	public String getPreviousNAIForAuthCheck() {
		return prefs.getString("previous_auth_check_NAI", "");
	}

	/**
	 * @return the sequence number to be used for probe dialer.
	 */
	public long getProbeDialerCounter() {
		return prefs.getLong("probe_dialer_counter", 0);
	}

	/**
	 * 
	 * @return The profileID of the current profile
	 */
	public String getProfileID() {
		return prefs.getString("profile_id", "");
	}
	
	/**
	 * Retrieves the Real Identity
	 * 
	 */
	public String getRealIdentity() {
		return prefs.getString(UserPref.realIdentityKey, "");
	}

	/**
	 * 
	 * @return True if the user selects to save the password
	 */
	public boolean getRememberpwd() {
		AccountsConfigParser ap = ConfigManager.getInstance(appContext).getAccounts();
		// If the policy disallows cache editing, this returns false whatever "savepwd" holds.
		if (ap.allowEditCache()) {
			return  prefs.getBoolean("savepwd", false);
		} else {
			return false;
		}
	}

	/**
	 * Retrieves the Session identifier
	 * 
	 */
	public String getSessionIdentifierPrefix() {
		return prefs.getString(UserPref.sessionIdentifierPrefixKey, "");
	}

	/**
	 * Returns the unverified password from the credential store, or the
	 * temporary password from the shared preferences if the credential store
	 * has none.
	 * 
	 * @return unverified password.
	 */
	public String getUnverifiedPassword() {
		AccountsConfigParser ap = ConfigManager.getInstance(appContext).getAccounts();
		if (ap.allowModifyPassword()) {
			// A null from the store falls back to "temp_passwd". An empty string from the store is
			// returned as is.
			String unverifiedPassword = credentialStore
					.getUnverifiedPassword();
			if (unverifiedPassword != null) {
				return unverifiedPassword;
			} else {
				return prefs.getString("temp_passwd", "");
			}
		} else {
			return ap.passwordDefaultValue();
		}

	}

	
	
	public String getUnverifiedPrefix() {
		return prefs.getString("temp_prefix", "");
	}
	
    public String getUnverifiedUserName() {
		return prefs.getString("temp_username", "");
	}

    public String getUnverifieddomain() {
		return prefs.getString("temp_domain", "");
	}
	
	
	
	public String getUserName() {
		AccountsConfigParser ap = ConfigManager.getInstance(appContext).getAccounts();
		if (ap.allowModifyUsername()) {
			return prefs.getString("username", "");
		} else {
			return ap.usernameDefaultValue();
		}
	}

	public String getVpnHostName() {
		// An empty cached host falls back to the configured default host. That default is cached
		// in the field but not saved to preferences.
		if(TextUtil.isNullOrEmpty(vpnHostName)) {
			VpnConfig vpnConfig = ConfigManager.getInstance(appContext).getVpnConfig();
			if(vpnConfig != null) {
				vpnHostName = vpnConfig.getDefaultHostName();
			}
		}
		return vpnHostName;
	}

	public int getVpnMode() {
		return vpnMode;
	}

	/**
	 * Specifically check if credentials are auto-assigned or aca-migrated.
	 * 
	 * @return true if credentials are auto assigned or migrated from ACA.
	 */
	public boolean isAutoAssignedCredentials() {
		AssignmentType type = getCredType();
		return (type == AssignmentType.AUTO_ASSIGNED || type == AssignmentType.ACA_MIGRATED);
	}

	/**
	 * Method to check for autoconnect preference
	 * 
	 * @return true if autoconnect is on
	 */
	public boolean isAutoconnect() {
		// NOT_SET and OFF both read as false.
		return prefs.getInt("auto_connect_new", AUTO_CONNECT_PREF_NOT_SET) == AUTO_CONNECT_PREF_ON;
	}

	public boolean isDebugging() {
		return debugging;
	}

	/**
	 * @return true if hotspot offline data is on.
	 */
	public boolean isHotspotOfflineDataOn() {
		return prefs.getBoolean("hotspot_offline_data_on", false);
	}

	/**
	 * 
	 * @return true when the ISEEL keys have been set
	 */
	public boolean isISEELKeysValid() {
		return prefs.getBoolean("iseel_keys_valid", false);
	}

	/**
	 * @return True if MDS Usage warning is enabled. 
	 */
	public boolean isMdsUsageWarningEnabled() {
	    return prefs.getBoolean("mds_usage_warning", false);
	}
	
	/**
	 * 
	 * @return true when using blnwrk_a
	 */
	public boolean isUsingBlacklistDbA() {
		// The key contains a space and ".db"; stored data depends on this exact spelling.
		return prefs.getBoolean("using blnwrk_a.db", true);
	}

	/**
	 * 
	 * @return true when using wifi_a
	 */
	public boolean isUsingWifiA() {
		return prefs.getBoolean("using wifi_a.db", true);
	}

	/**
	 * 
	 * @return True if VPN is enabled
	 */
	public boolean isVpnEnabled() {
	    return prefs.getBoolean("vpn_pref", true);
	}

	/**
	 * Method to check for What's new Display during launch
	 * 
	 * @return true if Alert Dialog for What's display
	 */
	public boolean isWhatsNewDisplayed() {
		return prefs.getBoolean("whats_new_display_launch", false);
	}

	/**
	 * Method to remove a saved autoconnect preference
	 */
	public void removeAutoconnectPref() {
		// Writes NOT_SET instead of removing the key, so the constructor migration does not run
		// again.
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("auto_connect_new", AUTO_CONNECT_PREF_NOT_SET);
		edit.commit();
	}

	/**
	 * Marks time to recalculate client ID timeout
	 */
	public void resetClientIDTimestamp() {
		// Stores the "null" marker, so the next getClientIDTimestamp starts a new timestamp from
		// the current time.
		setClientIDTimestamp("null");
	}

	/**
	 * Save the preference for launching VPN from an App.
	 * 
	 */
	public void saveAllowAppToLaunchVpn(boolean allow) {
		// Updates the cached field first, so allowAppToLaunchVpn reflects the change without a
		// reload.
		this.vpnAppPermission = allow;
		Editor edit = getEditor();
		edit.putBoolean("vpn_app_permission", allow);
		edit.commit();
	}


	/**
	 * Saves the user's authentication check result
	 * 
	 */
	public void setAuthCheckResult(String result) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString("auth_check_result", result);
		prefEdit.commit();
	}

	/**
	 * Method for the Autoconnect user preference
	 * 
	 * @param autoconnect
	 *            true if autoconnect is to be turned on.
	 */
	public void setAutoconnect(boolean autoconnect) {
		final SharedPreferences.Editor prefEdit = getEditor();
		final int value = autoconnect ? AUTO_CONNECT_PREF_ON
				: AUTO_CONNECT_PREF_OFF;
		prefEdit.putInt("auto_connect_new", value);
		prefEdit.commit();
	}

	/** @see UserPref#getClientIDTimestamp() */
	public void setClientIDTimestamp(String timestamp) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString("timestamp", timestamp);
		prefEdit.commit();
	}

	
	/**
	 * Saves the Credentials Verified Time
	 * @param credVerTime The time in ms since the Unix epoch
	 */
	public void setCredVerifiedTime(long credVerTime) {
        final SharedPreferences.Editor prefEdit = getEditor();
        prefEdit.putLong("credentials_verified_time", credVerTime);
        prefEdit.commit();
    }
	
	/**
	 * Saves if the user wishes to remember the credentials
	 * 
	 */
	public void setCredentialSavedState(boolean state) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putBoolean("cred_state", state);
		prefEdit.commit();
	}

	/**
	 * Convenience method for saving all credentials after they have been
	 * verified correct.
	 * 
	 * 
	 * @param prefix
	 *            what is the prefix
	 * @param username
	 *            what is the username
	 * @param domain
	 *            what is the domain
	 * @param rememberPwd
	 *            true if the password is to be remembered
	 */
	public void setCredentials(String prefix, String username, String domain,
			boolean rememberPwd) {
		final SharedPreferences.Editor prefEdit = getEditor();
		// All four values are written in one commit, so readers see them change together.
		prefEdit.putString("prefix", prefix);
		prefEdit.putString("username", username);
		prefEdit.putString("domain", domain);
		prefEdit.putBoolean("savepwd", rememberPwd);
		prefEdit.commit();
	}
	
	/**
	 * 
	 * Method for setting the pref's credverified field
	 * 
	 * @param credentialsIncorrect
	 *            what is the input of credVerified
	 */
	public void setCredentialsAreIncorrect(boolean credentialsIncorrect) {
        final SharedPreferences.Editor prefEdit = getEditor();
        prefEdit.putBoolean("cred_verified", credentialsIncorrect);
        prefEdit.commit();
    }

	public void setCredentialsCheckRemainingRetry(int remainingRetry) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putInt("credentials_checked_remaining_retry",
				remainingRetry);
		prefEdit.commit();
	}

	/**
	 * 
	 * Setting the credentials check state
	 * 
	 * @param credChk
	 */
	public void setCredentialsCheckState(boolean credChk) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putBoolean("credentials_checked", credChk);
		prefEdit.commit();
	}

	/**
	 * Saves dynamic credential information.
	 * 
	 * 
	 * @param credType
	 * @param email
	 * @param acaSecret
	 *            Only relevant for ACA credentials. It is stored in the
	 *            credential store.
	 * @param authToken
	 *            Only relevant for ACA credentials
	 */
	public void setDynamicCredData(String credType, String email,
			String acaSecret, String authToken) {
		final SharedPreferences.Editor prefEdit = getEditor();
		// The type is stored as given; getCredType maps unknown strings to MANUAL_ASSIGNED.
		prefEdit.putString("CRED_TYPE", credType);
		prefEdit.putString("ACTIVATION_EMAIL", email);
		prefEdit.commit();
		
		// The secret and token are written only as a pair. If either one is empty, both stored
		// values are left unchanged, while the type and email above are still saved.
		if (!(TextUtil.isNullOrEmpty(acaSecret) || TextUtil
				.isNullOrEmpty(authToken))) {
			credentialStore.setACASecret(acaSecret);
			credentialStore.setACAUserAuthToken(authToken);

		}
	}

	
	/**
	 * Method to save email address
	 * 
	 * @param email
	 *            Email address
	 */
	public void setEmail(String email) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString("email", email);
		prefEdit.commit();
	}

	/**
	 * 
	 * Saves if the ISEEL keys have been set
	 * 
	 * @param iseel_keys_valid
	 *            true if the ISEEL keys are valid
	 */
	public void setISEELKeysValid(boolean iseel_keys_valid) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putBoolean("iseel_keys_valid", iseel_keys_valid);
		prefEdit.commit();
	}

	/**
	 * 
	 * Saves the identity
	 * 
	 * @param identity
	 */
	public void setIpassIdentity(String identity) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString(UserPref.providerIdentityKey, identity);
		prefEdit.commit();
	}

	/**
	 * Saves the current time as launch time if none is stored yet.
	 */
	public void setLaunchTime() {
		// Writes only once. A stored launch time of 0 is treated as unset.
		if (getLaunchTime() == 0) {
			final SharedPreferences.Editor prefEdit = getEditor();
			prefEdit.putLong("launch_time", System.currentTimeMillis());
			prefEdit.commit();
		}

	}

	public void setLogLevel(int logLevel) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putInt("log_level", logLevel);
		prefEdit.commit();
	}

	/**
	 * Saves the MDS usage limit per plan.
	 * 
	 * @param usageLimit
	 *            MDS Usage limit
	 */
	public void setMdsUsageLimit(Float usageLimit) {
	    // A null Float throws when it is unboxed.
	    final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putFloat("mds_usage_limit", usageLimit);
		prefEdit.commit();
	}
 
	/**
	 * Saves the MDs usage unit
	 * 
	 * @param multiplier
	 *            number of bytes in one usage unit
	 */
	public void setMdsUsageUnit(long multiplier) {
	    final SharedPreferences.Editor prefEdit = getEditor();
	    prefEdit.putLong("mds_usage_unit", multiplier);
	    prefEdit.commit();
	}

	/**
	 * Sets whether to display tray notifications when MDS usage reaches
	 * the usage limit or not
	 * 
	 * 
	 * @param warning
	 *            true if it's enabled.
	 */
	public void setMdsUsageWarningEnabled(boolean warning) {
	    final SharedPreferences.Editor prefEdit = getEditor();
	    prefEdit.putBoolean("mds_usage_warning", warning);
	    prefEdit.commit();
	}
	
	/**
	 * Save next notify time for scanning.
	 * 
	 * @param timeInMillis
	 */
	public void setNextNotificationtime(long timeInMillis) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putLong("next_scan_notify_time", timeInMillis);
		prefEdit.commit();
	}
	
	/**
	 * 
	 * Save the password in the credential store.
	 * 
	 * @param pwd
	 *            The password
	 * 
	 */
	public void setPassword(String pwd) {
		// When the policy forbids editing the password, this does nothing. clearPassword is then a
		// no-op too.
		AccountsConfigParser ap = ConfigManager.getInstance(appContext).getAccounts();
		if (ap.allowModifyPassword()) {
			credentialStore.setPassword(pwd);
		}
	}

	/**
	 * Method to save Pin
	 * 
	 * @param pin
	 *            Pin
	 * 
	 */
	public void setPin(String pin) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString("pin", pin);
		prefEdit.commit();
	}

	/**
	 * Used to store previous user's authentication check result
	 * 
	 */
	public void setPreviousAuthCheck(String authCheckResult) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString("previous_auth_check_result", authCheckResult);
		prefEdit.commit();
	}

	/**
	 * Used to store previous user's Network Access Identifier (e-mail) used for
	 * authentication
	 * 
	 */
	public void setPreviousNAIForAuthCheck(String authCheckNAI) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString("previous_auth_check_NAI", authCheckNAI);
		prefEdit.commit();
	}

	/**
	 * Set the probe dialer sequence number.
	 * 
	 * @param counter sequence number
	 */
	public void setProbeDialerCounter(long counter) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putLong("probe_dialer_counter", counter);
		prefEdit.commit();
	}

	/**
	 * Method to save profile ID
	 * 
	 * @param profileID
	 *            Profile ID
	 */
	public void setProfileID(String profileID) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString("profile_id", profileID);
		prefEdit.commit();
	}

	
	/**
	 * Saves the Real Identity
	 * 
	 * @param identity
	 */
	public void setRealIdentity(String identity) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString(UserPref.realIdentityKey, identity);
		prefEdit.commit();
	}

	

	/**
	 * Set preference indicating whether notifications from scanning MDS
	 * networks should be snoozed or not.
	 * 
	 * @param snooze
	 *            true to snooze notifications
	 */
	public void setScanNotificationSnoozeState(boolean snooze) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putBoolean("scan_notify_snooze_state", snooze);
		prefEdit.commit();
	}

	
	/**
	 * Saves the Session identifier
	 * 
	 * @param prfx
	 */
	public void setSessionIdentifierPrefix(String prfx) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString(UserPref.sessionIdentifierPrefixKey, prfx);
		prefEdit.commit();
	}

	/**
	 * Sets the current profile into the test mode
	 * 
	 * @param testProfile
	 */
	public void setTestProfileMode(boolean testProfile) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putBoolean("test_profile", testProfile);
		prefEdit.commit();
	}

	public void setUnverifiedCredentials(String prefix, String username,
			String domain, String password, boolean savepwd) {
		// put it in the confidential store with user input prefix username
		// domain
		// for auth state machine to verify
		setUnverifiedPassword(password);
		// put it in the sharedPreference, not security critical
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putString("temp_prefix", prefix);
		prefEdit.putString("temp_username", username);
		prefEdit.putString("temp_domain", domain);
		// This shares the "savepwd" key with setCredentials, so an unverified save already changes
		// getRememberpwd.
		prefEdit.putBoolean("savepwd", savepwd);
		prefEdit.commit();
	}

	/**
	 * 
	 * Save the temporary password.
	 * 
	 * @param pwd
	 */
	public void setUnverifiedPassword(String pwd) {
		AccountsConfigParser ap = ConfigManager.getInstance(appContext).getAccounts();
		// cache credential only when it is allowed
		if (ap.allowModifyPassword()) {
			credentialStore.setUnverifiedPassword(pwd);
		}
	}

	/**
	 * Saves the start date for the billing period.
	 * 
	 * @param date day of the month
	 */
	public void setUsageStartDate(int date) {
        final SharedPreferences.Editor prefEdit = getEditor();
        prefEdit.putInt("usage_start_date", date);
        prefEdit.commit();
	}

	/**
	 * 
	 * @param usingBnl
	 *            true when using blnwrk_a
	 */
	public void setUsingBlacklistDbA(boolean usingBnl) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putBoolean("using blnwrk_a.db", usingBnl);
		prefEdit.commit();
	}

	/**
	 * Save the VPN gateway preference
	 *
	 */
	public void setVpnHostName(String hostName) {
		// Stored in lower case using Locale.ENGLISH, so the result does not depend on the device
		// locale. A null hostName throws.
		vpnHostName = hostName.toLowerCase(Locale.ENGLISH);
		SharedPreferences.Editor edit = prefs.edit();
		// not in pref to prevent user change in setting panel
		edit.putString("vpn_location", vpnHostName);
		edit.commit();
	}

	public void setVpnMode(int mode) {
		// The field and the stored preference are updated together so the cached value stays in
		// step.
		vpnMode = mode;
		SharedPreferences.Editor edit = prefs.edit();
		//not in pref to prevent user change in setting panel
		edit.putInt("vpn_mode",vpnMode);
		edit.commit();
	}



	/**
	 * Method to change the status of whats new dialog's visibility pref during
	 * launch
	 * 
	 * @param whatsnewDisp
	 */
	public void setWhatsNewDisplayLaunchPreference(boolean whatsnewDisp) {
		final SharedPreferences.Editor prefEdit = getEditor();
		prefEdit.putBoolean("whats_new_display_launch", whatsnewDisp);
		prefEdit.commit();
	}

	/**
	 * Swaps the bytes at index 0 and index 5 of the data array
	 * 
	 * @param data
	 * @return swapped array
	 */
	private byte[] swapBytes(byte[] data) {

		byte temp = data[5];
		data[5] = data[0];
		data[0] = temp;
		return data;
	}
        
	/**
	 * Only reports whether the password and PIN are empty, never their values, and the username is
	 * passed through CoreUtil.getLogFilteredString first. Keep new fields masked the same way,
	 * since this text is meant for logs.
	 */
	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("### UserPref");
        sb.append('\n').append("getClientID=").append(ApplicationPrefs.getInstance(appContext).getClientID());
        sb.append('\n').append("getPrefix=").append(getPrefix());
        sb.append('\n').append("getUsername=").append(CoreUtil.getLogFilteredString(
        		                                      TextUtil.null2Empty(getUserName()), 
        		                                      2));
        sb.append('\n').append("getDomain=").append(getDomain());
        sb.append('\n').append("getPassword=").append(getPassword().length() > 0 ? "not empty" : "empty");        
        sb.append('\n').append("getRememberpwd=").append(getRememberpwd());
        sb.append('\n').append("getprofileID=").append(getProfileID());
        sb.append('\n').append("getPin=").append(TextUtil.isNullOrEmpty(getPin()) ? "empty" : "not empty");
        sb.append('\n');
        
        return sb.toString();
	}




	/** Stores session identifier prefix for all downstream requests. */
	static String sessionIdentifierPrefixKey = "SessionIdentifierPrefix";

	/** Stores the real identity key. */
	static String realIdentityKey = "realIdentity";

	/**
	 * Stores the latest identity key
	 */
	static String providerIdentityKey = "ipassIdentity";

	
	/** Log tag. */
	private static final String TAG = "OM.UserPref";
	

	/**
     * It is used in getMdsUsageLimit() to make this class backward compatible
     * with a limit stored as an int
     */
    private float readMdsUsageLimit() {
        // The default of 4 is used when the key is absent, or when it holds a value that is
        // neither a float nor an int.
        float usageLimit = 4;
        
        try {
            // The limit may have been stored as an int, and SharedPreferences.getFloat throws
            // ClassCastException on that. The int is then read and widened, so both stored forms
            // give the same number.
            usageLimit = prefs.getFloat("mds_usage_limit", 4);
        } catch (ClassCastException cce) {
            Logger.error(TAG, cce.getMessage());
            try {
                usageLimit = prefs.getInt("mds_usage_limit", 4);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        return usageLimit;
    }



}
