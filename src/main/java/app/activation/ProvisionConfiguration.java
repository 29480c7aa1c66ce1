/*
 * Holds optional credential and autoconnect overrides and applies them to the user preferences
 * after checking them against the profile's account rules. applyTo checks the username and
 * password first, fills each null field from the stored preferences, and then checks the resulting
 * domain and prefix. Only when every check passes does it write the password and credentials. It
 * returns the first failing ProvisionResult, or SUCCESS. A null field means no override, while an
 * empty string is an override that the domain and prefix checks skip.
 */
package app.activation;

import app.activation.ProvisionManager.ProvisionResult;
import app.profile.AccountsConfigParser;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.util.Logger;

public class ProvisionConfiguration {
	String prefix = null;
	String username = null;
	String domain = null;
	String password = null;
	boolean autoConnect;
	boolean autoConnectEnabled;

	public ProvisionConfiguration(String p, String u, String d, String pass, boolean ac, boolean acEnabled) {
		prefix = p;
		username = u;
		domain = d;
		password = pass;
		autoConnect = ac;
		autoConnectEnabled = acEnabled;
	}

	/**
	 * Applies only when domain editing is off and the domain is non-empty. The parameter shadows
	 * the field, and hasDomain tests the field, so a domain filled in from preferences always
	 * passes. Example: allowed list alpha, beta with override gamma fails.
	 */
	private boolean checkDomain(ConfigManager configMgr, String domain) {
		AccountsConfigParser ac = configMgr.getAccounts();

		boolean match = false;

		if (ac.allowModifyDomain() == false)
		{
			// do this only if domain is getting sent in the request
			if (domain.length() > 0)
			{
				if (ac.getDomainList().size() > 1)
				{

					for (String dom : ac.getDomainList())
					{

						// check if domain sent is in the domain list
						if (dom.compareToIgnoreCase(domain) == 0)
						{
							match = true;
						}
					}

					// if it did not match the list and domain is already set
					if (hasDomain() && match == false)
					{
						Logger.error("OM.Configuration", "INCOMPATIBLE_DOMAIN - domain specified is not allowed");
						return false;
					}
				}
				else if (hasDomain() && ac.getDomainList().get(0).compareToIgnoreCase(domain) != 0)
				{
					Logger.error("OM.Configuration", "INCOMPATIBLE_PREFIX - domain specified is not allowed");
					return false;
				}
			}
		}

		return true;
	}

	private boolean hasDomain() {
		return domain != null;
	}

	private boolean hasPassword() {
		return password != null;
	}

	private boolean hasPrefix() {
		return prefix != null;
	}

	private boolean hasUsername() {
		return username != null;
	}

	/**
	 * Only non-empty passwords are checked. Example: 65 characters fails and 64 passes. Any
	 * non-empty password fails when the profile forbids editing the cache.
	 */
	private boolean checkPassword(ConfigManager configMgr) {
		if (hasPassword() && password.length() > 0)
		{
			if (password.length() > 64)
			{
				Logger.error("OM.Configuration", String.format("INCOMPATIBLE_PASSWORD - specified password is >= %d characters",
						64));
				return false;
			}

			AccountsConfigParser ac = configMgr.getAccounts();
			if (!ac.allowEditCache())
			{
				Logger.error("OM.Configuration", String.format("INCOMPATIBLE_PASSWORD - not allowed to save"));
				return false;
			}
		}

		return true;
	}

	/**
	 * Like checkDomain: the profile's prefix is compared ignoring case, and the check fails only
	 * when an override prefix was given.
	 */
	private boolean checkPrefix(ConfigManager configMgr, String prefix) {
		AccountsConfigParser ac = configMgr.getAccounts();

		// if the profile does not allow changing prefix, check if prefix that
		// is being sent in provisionFile is equal to the prefix stored
		// However do this only if prefix is being sent in the request
		if (!ac.allowModifyPrefix() && prefix.length() > 0)
		{
			if (hasPrefix() && ac.getPrefix().compareToIgnoreCase(prefix) != 0)
			{
				Logger.error("OM.Configuration", "INCOMPATIBLE_PREFIX - prefix specified is not allowed");
				return false;
			}
		}

		return true;
	}

	/**
	 * Example: 101 characters fails, 100 passes, and a null username passes.
	 */
	private boolean checkUsername() {
		if (hasUsername() && username.length() > 100)
		{
			Logger.error("OM.Configuration", String.format("INCOMPATIBLE_USERNAME - username is >= %d characters",
					100));
			return false;
		}

		return true;
	}

	/**
	 * apply a set of user-specified overrides on the given configuration
	 */
	ProvisionResult applyTo(ConfigManager configMgr, UserPref userPref) {

		if (!checkUsername())
		{
			return ProvisionResult.INCOMPATIBLE_USERNAME;
		}

		if (!checkPassword(configMgr))
		{
			return ProvisionResult.INCOMPATIBLE_PASSWORD;
		}

		AccountsConfigParser ac = configMgr.getAccounts();

		String cacheUsername = hasUsername() ? username : userPref.getUserName();

		// Without a password override, the stored password is kept only when the cache is
		// editable. Otherwise an empty string is written.
		String cachePassword = hasPassword() ? password : ac.allowEditCache() ? userPref.getPassword() : "";

		String cachePrefix = hasPrefix() ? prefix : userPref.getPrefix();

		String cacheDomain = hasDomain() ? domain : userPref.getDomain();

		if (!checkDomain(configMgr, cacheDomain))
		{
			return ProvisionResult.INCOMPATIBLE_DOMAIN;
		}

		if (!checkPrefix(configMgr, cachePrefix))
		{
			return ProvisionResult.INCOMPATIBLE_PREFIX;
		}

		userPref.setPassword(cachePassword);
		userPref.setCredentials(cachePrefix, cacheUsername, cacheDomain, ac.allowEditCache());

		// Written only when requested and when the profile shows the autoconnect option.
		if (autoConnect && configMgr.showAutoConnect())
		{
			userPref.setAutoconnect(autoConnectEnabled);
		}

		return ProvisionResult.SUCCESS;
	}

	/**
	 * An autoconnect request counts as an override even when every credential field is null.
	 */
	boolean hasOverrides() {
		return prefix != null || username != null || domain != null || password != null || autoConnect;
	}

	/**
	 * The password prints as * or null. Autoconnect prints as the enabled flag, or empty when not
	 * requested.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return sb.append(String.format("username=%s domain=%s password=%s autoconnect=%s", username, domain, password == null ? "null" : "*",
				autoConnect ? autoConnectEnabled : "")).toString();
	}
}
