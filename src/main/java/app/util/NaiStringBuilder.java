/*
 * Builds a network access identifier by expanding %-sequences in a configured auth format with
 * values that callers set through the setters before calling naiString. The format is always
 * wrapped as %p…%s, so the provider prefix comes first and the provider suffix comes last. The
 * domain is kept only when the domain field is set and the config reports a configured domain. The
 * result is logged in masked form unless it still holds a placeholder.
 */
package app.util;

import app.profile.ConfigManager;

public class NaiStringBuilder {

    private static String TAG = "OM.NaiString";

    private String providerPrefix;
    private String uniqueSid;
    private String customerPrefix;
    private String userName;
    private String eccUserName;
    private String domain;
    private String providerSuffix;
    private String authFormat;
    private boolean networkUsidEnabled;
    private boolean iSEELEnabled;
    private boolean dynPasswordAuthEnabled;

    /**
     * Every string starts empty and iSEEL starts enabled, so a field that is never set adds
     * nothing to the output.
     */
    public NaiStringBuilder() {
        providerPrefix = "";
        uniqueSid = "";
        customerPrefix = "";
        userName = "";
        eccUserName = "";
        domain = "";
        providerSuffix = "";
        authFormat = "";
        networkUsidEnabled = false;
        iSEELEnabled = true;
        dynPasswordAuthEnabled = false;
    }

    public String naiString(ConfigManager config) {
        StringBuffer sb = new StringBuffer();
        // the format is wrapped in a provider prefix and a provider suffix sequence
        String format = "%p" + authFormat + "%s";
        boolean isDomainConfigured = CredentialUtil.isDomainConfigured(config);

        /*
         * A "%" is allowed to quote itself as "%%".
         */
        boolean last2wereNAI_First = false;
        Logger.d(TAG, "authFormat: " + format);
        for (int i = 0; i < format.length(); ++i) {
            char c = format.charAt(i);
            if (c == '%') {
                if (last2wereNAI_First == false) {
                    // drop it for now
                } else {
                    sb.append(c);
                }
            } else if (last2wereNAI_First == false) {
                sb.append(c);
            } else {
                // process a domain sequence
                if (c == 'p') {
                    sb.append(providerPrefix);
                    // The ECC user name takes priority over the unique SID, and each is followed
                    // by '/' only when it is used.
                    if (!dynPasswordAuthEnabled && iSEELEnabled
                            && !TextUtil.isNullOrEmpty(eccUserName)) {
                        sb.append(eccUserName);
                        sb.append('/');
                    } else if (networkUsidEnabled
                            && !TextUtil.isNullOrEmpty(uniqueSid)) {
                        sb.append(uniqueSid);
                        sb.append('/');
                    }
                } else if (c == 'a') {
                    sb.append(customerPrefix);
                } else if (c == 'u') {
                    sb.append(userName);
                } else if (c == 'd') {
                    // With no usable domain, the '@' written just before %d is removed, so the
                    // example above would give "c/bob".
                    if (!isDomainConfigured || TextUtil.isNullOrEmpty(domain)) {
                        // remove the trailing '@'
                        stripTrailingAt(sb);
                    } else {
                        sb.append(domain);
                    }
                } else if (c == 's') {
                    sb.append(providerSuffix);
                }
            }
            // After "%%" the flag goes back to false, so a following '%' starts a new sequence.
            last2wereNAI_First = (c == '%') && (last2wereNAI_First == false);
        }

        // The SID is logged only once it is non-empty and no longer holds the ##USID##
        // placeholder.
        if (!TextUtil.isNullOrEmpty(uniqueSid)
                && !uniqueSid.contains("##USID##")) {
            Logger.i(TAG, String.format("USID : %s", uniqueSid));
        }

        if (!sb.toString().contains("##USERNAME##")) {
            String naiObfustring = CoreUtil.obfuscateParam(sb.toString(),
                    userName, 2, true);
            Logger.i(TAG, String.format("NAI output : %s", naiObfustring));
        }
        return sb.toString();
    }

    /**
     * Checks the trimmed text for a trailing '@', but deletes the last character of the untrimmed
     * buffer.
     */
    private void stripTrailingAt(StringBuffer sb) {
        try {
            String s = sb.toString().trim();
            if (s.endsWith("@")) {
                sb.deleteCharAt(sb.length() - 1);
            }
        } catch (StringIndexOutOfBoundsException e) {
            Logger.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * The format may use %p, %a, %u, %d, %s and %%; naiString adds %p and %s around it itself.
     */
    public void setAuthFormat(String authFormat) {
        this.authFormat = authFormat;
    }

    public void setCustomerPrefix(String customerPrefix) {
        this.customerPrefix = customerPrefix;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDynPasswordAuthEnabled(boolean dynPasswordAuthEnabled) {
        this.dynPasswordAuthEnabled = dynPasswordAuthEnabled;
    }

    public void setEccUserName(String eccUserName) {
        this.eccUserName = eccUserName;
    }

    public void setNetworkUSIDEnabled(boolean enabled) {
        this.networkUsidEnabled = enabled;
    }

    public void setProviderPrefix(String providerPrefix) {
        this.providerPrefix = providerPrefix;
    }

    public void setProviderSuffix(String providerSuffix) {
        this.providerSuffix = providerSuffix;
    }

    public void setUniqueSID(String sid) {
        uniqueSid = sid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setiSEELEnabled(boolean enabled) {
        this.iSEELEnabled = enabled;
    }

    /**
     * Lists the format and the string fields except the ECC user name; none of the flags are
     * shown.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("authFormat= ");
        sb.append(authFormat);
        sb.append(" provPrefix=");
        sb.append(providerPrefix);
        sb.append(" usid=");
        sb.append(uniqueSid);
        sb.append(" custPrefix=");
        sb.append(customerPrefix);
        sb.append(" user=");
        sb.append(userName);
        sb.append(" domain=");
        sb.append(domain);
        sb.append(" provSuffix=");
        sb.append(providerSuffix);
        return sb.toString();
    }
}
