/*
 * Resolves the prefix, user name, password and domain used to connect, taking each from a supplied
 * credential profile when one is given and otherwise from stored user preferences. getCredentials
 * gathers the four values into one Credentials object, and its last flag records whether they came
 * from the profile. Reading the password with useOnce set can erase the stored password, so a
 * caller needing it twice should read it once.
 */
package app.network;

import android.content.Context;

import app.profile.ConfigManager;
import app.profile.UserPref;
import app.util.TextUtil;


/*
    This class helps abstract the credentials retrieval logic. There are two possible sources of credentials:

    1) User preferences - credentials are obtained from UserPref class
    2) the network's SMC credential (app.credentials.Credentials) - passed in to the constructor

 */
class CredentialsProvider {

    private app.credentials.Credentials profile = null;
    private UserPref settings;
    private Context context;

    CredentialsProvider(Context context) {
        this.context = context;
        this.settings = UserPref.getInstance(context);
        this.profile = null;
    }

    CredentialsProvider(Context context, app.credentials.Credentials profile) {
        this.context = context;
        // settings stays null here; every getter takes the profile branch whenever profile is
        // non-null, so the preference store is not opened.
        this.settings = null;
        this.profile = profile;
    }

    String getDomain() {
        if (profile != null) {
            return profile.getDomain();
        } else {
            return settings.getDomain();
        }
    }

    String getPassword(boolean useOnce) {
        String pwd;
        if (profile != null) {
            pwd = profile.getPassword();
        } else {
            pwd = settings.getPassword();
            if (useOnce == true) {
                // The password is already held in pwd, so this caller still gets it; only later
                // reads find it cleared, and only when the user chose not to remember it.
                if (settings.getRememberpwd() == false) {
                    settings.clearPassword();
                }
            }
        }
        return pwd;
    }

    String getPrefix() {
        String prefix;
        if (profile != null) {
            prefix = profile.getPrefix();
        } else {
            prefix = settings.getPrefix();
            // A null or empty stored prefix falls back to the customer auth prefix from the app
            // configuration.
            if (TextUtil.isNullOrEmpty(prefix))
                prefix = ConfigManager.getInstance(context).getCustomerAuthPrefix();
        }
        return prefix;
    }

    String getUserName() {
        String username;
        if (profile != null) {
            username = profile.getUserName();
        } else {
            username = settings.getUserName();
        }
        return username;
    }

    public Credentials getCredentials(boolean useOnce) {
        if (profile != null) {
            // getPassword runs here, so building credentials with useOnce set can clear the stored
            // password as a side effect.
            return new Credentials(getPrefix(), getUserName(), getPassword(useOnce), getDomain(), true);
        } else {
            return new Credentials(getPrefix(), getUserName(), getPassword(useOnce), getDomain(), false);
        }
    }

    public boolean isAutoConnectEnabled() {
        return ConfigManager.getInstance(context).isAutoConnect();
    }
}
