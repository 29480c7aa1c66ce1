/*
 * Holds an identity format whose placeholder words have been rewritten into short percent codes.
 * It passes that format, together with per-connection values, to NaiStringBuilder to produce the
 * final identity string. Subclass constructors set naiFormat through normalizeToNaiFormat and
 * getNaiString reads it, so an instance whose format was never set hands null to the builder.
 */
package app.passpoint.nai;

import app.util.NaiStringBuilder;
import app.profile.ConfigManager;

import com.sollevel.jsonlog.connection.ConnectionLog;

public class NaiIdentity {
	
    private static String USERNAME_PATTERN = "Username|username";
    private static String PREFIX_PATTERN = "<Prefix>|<prefix>";
    private static String PROVIDER_PLACEHOLDER = "%p";
    private static String DOMAIN_PATTERN = "Domain|domain";

    /**
     * Set by a subclass constructor to the normalized format, or to "" when the given format was
     * null.
     */
    protected String naiFormat;
    private String formatKey = "Format";

    /**
     * A nullable value reaches the builder only when it is non-null, so a null leaves the
     * builder's own default in place. The three boolean flags are set on every call.
     */
    public String getNaiString(ConfigManager configMgr, boolean iSEELEnabled, boolean dynPasswordAuthEnabled,
                               String uniqueSID, String customerPrefix, String userName,
                               String domain, String eccUserName,String providerPrefix,String providerSuffix,boolean networkUsidEnabled ) {
        NaiStringBuilder builder = new NaiStringBuilder();
        builder.setAuthFormat(naiFormat);
        if(customerPrefix != null) {
            builder.setCustomerPrefix(customerPrefix);
        }

        if(userName != null) {
            builder.setUserName(userName);
        }
        if(domain != null) {
            builder.setDomain(domain);
        }
        
        if(providerPrefix != null) {
        	builder.setProviderPrefix(providerPrefix);
        }
        
        if(providerSuffix != null) {
        	builder.setProviderSuffix(providerSuffix);
        }

        if(eccUserName != null) {
            builder.setEccUserName(eccUserName);
        }
        builder.setNetworkUSIDEnabled(networkUsidEnabled);

        if (uniqueSID != null) {
            builder.setUniqueSID(uniqueSID);
        }

        if (customerPrefix != null) {
            builder.setCustomerPrefix(customerPrefix);
        }

        builder.setiSEELEnabled(iSEELEnabled);

        builder.setDynPasswordAuthEnabled(dynPasswordAuthEnabled);
        return builder.naiString(configMgr);
    }

    public String getValue() {
        return naiFormat;
    }
    
    /**
     * Example: "Username@Domain" becomes "%u@%d", and "<prefix>Username" becomes "%a%u". The
     * replacements are regular expressions that match anywhere and cover only the two listed
     * capitalizations, so "USERNAME" stays as it is and "subdomain" becomes "sub%d".
     */
    protected String normalizeToNaiFormat(String original) {

        // A null format is logged and turned into an empty format rather than raising an
        // exception.
        if(original == null) {
        	ConnectionLog.error(formatKey, "format is null");
            return "";
        }
        String normalized = original.replaceAll(USERNAME_PATTERN, "%u");
        normalized = normalized.replaceAll(PREFIX_PATTERN, "%a");
        normalized = normalized.replaceAll(PROVIDER_PLACEHOLDER, "%p");
        normalized = normalized.replaceAll(DOMAIN_PATTERN, "%d");
        return normalized;
    }

}
