/*
 * Checks and formats the user's stored network login credentials. hasAllCredentials is the shared
 * rule behind both areCredentialsSet overloads: one reads UserPref and the other reads a
 * Credentials object, and both consult the accounts configuration from ConfigManager.
 * getFormattedNai and getUnverifiedNai build the same kind of identity string through
 * NaiStringBuilder, from verified and unverified UserPref values respectively. A static
 * credentialsChanged flag is set by callers and read back through hasCredentialsChanged.
 */
package app.util;

import android.content.Context;

import app.network.Credentials;
import app.profile.AccountsConfigParser;
import app.profile.ConfigManager;
import app.profile.UserPref;

public class CredentialUtil {

    /**
     * Static, so it is shared by all callers, and it starts false in every new process.
     */
    private static boolean credentialsChanged = false;

    public static void setCredChangedForBanner(boolean value) {
        credentialsChanged = value;
    }

    /**
     * Has AllCredentials
     *
     * @param context { Context }
     * @param mUserName { UserName String }
     * @param mPassword { Password String }
     * @param mDomain { Domain String }
     * @param mPrefix { Prefix String }
     * @return true : if set of accessor is valid {@boolean}
     */
     private static boolean hasAllCredentials(Context context, String mUserName,
            String mPassword, String mDomain, String mPrefix) {
        ConfigManager cfgMgr = ConfigManager.getInstance(context);
        AccountsConfigParser accts = cfgMgr.getAccounts();

        boolean usernamePresent = !TextUtil.isNullOrEmpty(mUserName);
        boolean passwordPresent = !TextUtil.isNullOrEmpty(mPassword);
        boolean domainPresent = !TextUtil.isNullOrEmpty(mDomain);
        boolean prefixPresent = !TextUtil.isNullOrEmpty(mPrefix);

        // The username is searched for a domain part only when the accounts configuration has no
        // domain configured. Otherwise domainInUsername stays false, and only the domain or prefix
        // field can satisfy the last test.
        boolean domainInUsername = false;
        if (!accts.isDomainConfigured()) {
            domainInUsername = isDomainPresent(mUserName);
        }

        // Requires a username and a password, plus at least one of: a domain inside the username,
        // a domain field, or a prefix field. Example: a username with text after '@', a password,
        // and no domain or prefix gives true when no domain is configured. With a domain
        // configured, the same input gives false.
        boolean credentialsSet = !TextUtil.isNullOrEmpty(mUserName) && usernamePresent
                && passwordPresent
                && (domainInUsername || domainPresent || prefixPresent);

        return credentialsSet;
    }

    public static boolean areCredentialsSet(Context context) {
        // Reads the verified username, password, domain and prefix from UserPref.
        UserPref cs = UserPref.getInstance(context);
        boolean credentialsSet = hasAllCredentials(context, cs.getUserName(), cs
                .getPassword(), cs.getDomain(), cs.getPrefix());
        return credentialsSet;

    }

    /**
     * Accessor to check the set of credentials are valid
     *
     * @param context { Context }
     * @param credentials { Credentials }
     * @return true : if set of accessor is valid {@boolean}
     */
    public static boolean areCredentialsSet(Context context, Credentials credentials) {
        // A null Credentials object counts as not set rather than throwing.
        if (credentials == null) {
            return false;
        }
        boolean credentialsSet = hasAllCredentials(context, credentials.getUsername(),
                credentials.getPassword(), credentials.getDomain(),
                credentials.getCustomerPrefix());
        return credentialsSet;
    }

    public static String getAuthFormat(Context context) {
        ConfigManager cfgMgr = ConfigManager.getInstance(context);
        AccountsConfigParser accts = cfgMgr.getAccounts();
        return accts.getAuthFormat();
    }

    /**
     * Assemble the network access identity string from the stored prefix, username and domain.
     *
     * The result is empty when no username is stored. A trailing '@' is removed from the result.
     *
     * @param c { Context }
     * @return outRegex { String }
     */
    public static String getFormattedNai(Context c) {
        UserPref cs = UserPref.getInstance(c);
        ConfigManager cfgMgr = ConfigManager.getInstance(c);
        AccountsConfigParser accts = cfgMgr.getAccounts();
        String outRegex = "";

        NaiStringBuilder sb = new NaiStringBuilder();

        sb.setAuthFormat(accts.getAuthFormat());

        // Each builder setter is called only for a non-null, non-empty stored value, so the
        // builder sees only values that are actually present.
        if (!TextUtil.isNullOrEmpty(cs.getPrefix())) {
            sb.setCustomerPrefix(cs.getPrefix());
        }

        String finalUsername = cs.getUserName();
        if (!TextUtil.isNullOrEmpty(finalUsername)) {
            sb.setUserName(cs.getUserName());
        }

        if (!TextUtil.isNullOrEmpty(cs.getDomain())) {
            sb.setDomain(cs.getDomain());
        }

        // Without a username no string is built and the result stays empty, even if a prefix or
        // domain is stored.
        if (!TextUtil.isNullOrEmpty(finalUsername)) {
            outRegex = sb.naiString(ConfigManager.getInstance(c));
        }
        // Only one trailing '@' is removed, so a result of 'name@@' would become 'name@'.
        if (outRegex.endsWith("@")) {
            StringBuffer sbuff = new StringBuffer(outRegex);
            sbuff.deleteCharAt(sbuff.length() - 1);
            outRegex = sbuff.toString();
        }
        return outRegex;
    }

    public static String getPrefix(Context c) {
        UserPref cs = UserPref.getInstance(c);
        String prefix = cs.getPrefix();
        // Falls back to the configured customer auth prefix when the user has no prefix stored.
        return TextUtil.isNullOrEmpty(prefix) ? ConfigManager.getInstance(c)
                .getCustomerAuthPrefix() : prefix;
    }

    /**
     * Same assembly as getFormattedNai, but it reads the unverified prefix, username and domain
     * from UserPref.
     */
    public static String getUnverifiedNai(Context c) {
        UserPref cs = UserPref.getInstance(c);
        ConfigManager cfgMgr = ConfigManager.getInstance(c);
        AccountsConfigParser accts = cfgMgr.getAccounts();
        String outRegex = "";

        NaiStringBuilder sb = new NaiStringBuilder();

        sb.setAuthFormat(accts.getAuthFormat());

        if (!TextUtil.isNullOrEmpty(cs.getUnverifiedPrefix())) {
            sb.setCustomerPrefix(cs.getUnverifiedPrefix());
        }

        String finalUsername = cs.getUnverifiedUserName();
        if (!TextUtil.isNullOrEmpty(finalUsername)) {
            sb.setUserName(cs.getUnverifiedUserName());
        }

        if (!TextUtil.isNullOrEmpty(cs.getUnverifieddomain())) {
            sb.setDomain(cs.getUnverifieddomain());
        }

        if (!TextUtil.isNullOrEmpty(finalUsername)) {
            outRegex = sb.naiString(ConfigManager.getInstance(c));
        }

        if (outRegex.endsWith("@")) {
            StringBuffer sbuff = new StringBuffer(outRegex);
            sbuff.deleteCharAt(sbuff.length() - 1);
            outRegex = sbuff.toString();
        }
        return outRegex;
    }

    /**
     * Has CredentialsChanged
     * 
     * @return credentialsChanged { boolean }
     */
    public static boolean hasCredentialsChanged() {
        return credentialsChanged;
    }

    /**
     * Is Domain Configured
     * 
     * @param cfg { ConfigManager }
     * @return true : if the accounts configuration has a domain configured {@boolean}
     */
    public static boolean isDomainConfigured(ConfigManager cfg) {
        return cfg.getAccounts().isDomainConfigured();
    }

    /**
     * Check if Domain or Prefix is set
     * 
     * @param c { Context }
     * @return true : {@boolean}
     */
    public static boolean isDomainOrPrefixSet(Context c) {

        UserPref cs = UserPref.getInstance(c);
        // True if a domain is stored, or if the effective prefix is non-empty. The effective
        // prefix is the stored one or, failing that, the configured fallback.
        return (!TextUtil.isNullOrEmpty(cs.getDomain())) || isDomainPresent(getPrefix(c))
                || !TextUtil.isNullOrEmpty(getPrefix(c));
    }

    /**
     * Check if a domain follows an '@' in the given string
     * 
     * @param znai { String }
     * @return true : if the part after the first '@' is non - empty {@boolean}
     */
    public static boolean isDomainPresent(String znai) {

        // split drops trailing empty strings. 'name@' yields one element and gives false;
        // 'name@dom' and '@dom' yield two and give true. The argument must be non-null.
        String[] regexResult = znai.split("@");
        if (regexResult != null && regexResult.length > 1 && regexResult[1].length() > 0)
            return true;
        else
            return false;
    }

}
