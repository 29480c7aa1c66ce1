/*
 * Copies the fields of a parsed activation response into the user and application preferences.
 * Credentials and identities are always written. The password is written only when present.
 * Dynamic credential data, disabled account settings and newly created accounts apply only to the
 * AutoAssigned credential type. The client ID is set only when a dialer ID is present, and the DS
 * registration flag follows the response's DS status and code.
 */
package app.activation;

import android.content.Context;

import app.profile.ActivationResponseParser;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.util.Logger;
import app.util.TextUtil;

import com.sollevel.auth.ixvirio.DSRegistrar;

public class ActivationDataWriter
{
	private Context context;

	public ActivationDataWriter(Context context)
	{
		this.context = context;
	}

	/**
	 * saves the activation Response into the preference file
	 */
	public void save(ActivationResponseParser response)
	{
		// A null response leaves every preference untouched.
		if (response == null)
		{
			return;
		}
		UserPref userPref = UserPref.getInstance(context);

		String password = response.getPassword();
		String username = response.getUsername();
		String prefix = response.getPrefix();
		String domain = response.getDomain();
		String credType = response.getCredType();
		String activationEmail = response.getActivationEmail();
		String secret = response.getSecret();
		String authToken = response.getAuthToken();

		userPref.setCredentials(prefix, username, domain, true);
		userPref.setSessionIdentifierPrefix(response.getSessionIdentifierPrefix());
		userPref.setRealIdentity(response.getRealIdentity());
		userPref.setIpassIdentity(response.getIpassIdentity());

		// A null password keeps the stored one, while an empty string would overwrite it.
		if (password != null)
		{
			userPref.setPassword(password);
		}

		// The emptiness test keeps equalsIgnoreCase off a null credType, and the match ignores
		// case, so autoassigned qualifies too.
		if (!TextUtil.isNullOrEmpty(credType) && credType.equalsIgnoreCase("AutoAssigned"))
		{
			userPref.setDynamicCredData(credType, activationEmail, secret, authToken);
			// disable account settings
			ApplicationPrefs.getInstance(context).enableAccountSettings(false);
			ConfigManager configManager = ConfigManager.getInstance(context);
			configManager.createAccounts();
			Logger.info("ActivationDataWriter", "Received AutoAssigned credentials, (CFC enabled client)");
		}

		String dialerId = response.getDialerId();
		if (!TextUtil.isNullOrEmpty(dialerId))
		{
			ApplicationPrefs.setClientID(context, dialerId);
		}
		
		String dsResponseCode = response.getDSResponseCode();
		String dsResponseMsg = response.getDSResponseMsg();
		String dsResponseStatus = response.getDSResponseStatus();
		
		Logger.info("ActivationDataWriter", "dsRegisterResponse: Status=", dsResponseStatus, " Msg=", dsResponseMsg, " ,Code=", dsResponseCode);
		
		// A missing code or status clears the DS registered flag. With both present, only status
		// OK and code 0 (any case) set it, and any other pair, such as OK with 5, leaves the flag
		// as it was.
		if (TextUtil.isNullOrEmpty(dsResponseCode) || TextUtil.isNullOrEmpty(dsResponseStatus))
		{
			DSRegistrar manager = new DSRegistrar(context);
			manager.setDSRegistered(false);
		}
		else
		{
			// OK and 0 signify that the registration was successful
			if ((dsResponseStatus.compareToIgnoreCase("OK") == 0) && (dsResponseCode.compareToIgnoreCase("0") == 0))
			{
				DSRegistrar manager = new DSRegistrar(context);
				manager.setDSRegistered(true);
			}
		}
	}
}
