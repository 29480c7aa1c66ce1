/*
 * Models one Wi-Fi network profile entry: SSID, prefix and suffix, auth and security settings,
 * priority and source, plus optional EAP, FHIS2 and PRP auth settings held in nested classes.
 * Setters fill the record from profile text, turning strings into flags and arrays, and the
 * getters and display helpers read it back. clone rebuilds the nested auth objects but shares the
 * strings and the prefix and suffix arrays. The class is Serializable, so records can be written
 * with standard Java serialization.
 */
package app.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.passpoint.nai.CredentialNaiIdentity;
import app.passpoint.nai.RawNaiIdentity;
import app.util.Logger;
import app.util.NumberParser;
import app.util.TextUtil;

public class WifiNetworkRecord implements Serializable {

    /**
     * Chosen by setPasswordMode; Static is the default.
     */
    public enum PasswordMode {
        Static, iSeel, DynPwd
    }

    public enum ProfileSource {
        UNKNOWN, DIRECTORY, THEMIS
    }
    
    /**
     * EAP settings for one network. Server names and trusted CAs arrive as single pipe-separated
     * strings, and the constructor keeps both the original string and the split array.
     */
    public static class EapConfig {		
        private String account;
        private String protocol;
        private String authenticationMethod;
        private String concatenatedServerNames;
        private String concatenatedTrustedCAs;
        private String caFileName;
        private RawNaiIdentity innerTunnelFormat;
        private CredentialNaiIdentity outerTunnelFormat;
        private boolean validateServerCertificate;
        private String[] serverNameList;
        private String[] trustedCAList;

        public EapConfig(String account, String protocol, String authenticationMethod,
                RawNaiIdentity innerTunnelFormat, CredentialNaiIdentity outerTunnelFormat,
                String concatenatedServerNames, String concatenatedTrustedCAs,
                String caFileName, boolean validateServerCertificate) {
            this.account = account;
            this.protocol = protocol;
            this.caFileName = caFileName;
            this.authenticationMethod = authenticationMethod;
            this.concatenatedServerNames = concatenatedServerNames;
            this.concatenatedTrustedCAs = concatenatedTrustedCAs;
            this.innerTunnelFormat = innerTunnelFormat;
            this.outerTunnelFormat = outerTunnelFormat;
            this.validateServerCertificate = validateServerCertificate;
            
            // A null or blank string leaves the list null, not empty: "a|b" gives [a, b] and "  "
            // gives null. split takes a regex, so the pipe must be escaped.
            if (concatenatedServerNames != null && concatenatedServerNames.trim().length() > 0) {
                serverNameList = concatenatedServerNames.split("\\|");
            }
            
            if (concatenatedTrustedCAs != null && concatenatedTrustedCAs.trim().length() > 0) {
                trustedCAList = concatenatedTrustedCAs.split("\\|");
            }
        }
        
        public String getAccount() {
            return account;
        }
        
        public String getAuthenticationMethod() {
            return authenticationMethod;
        }
        
        @Deprecated
        public String getCaFileName() {
            return caFileName;
        }

        public String getConcatenatedServerNames() {
            return concatenatedServerNames;
        }

        public String getConcatenatedTrustedCAs() {
            return concatenatedTrustedCAs;
        }

        public RawNaiIdentity getInnerTunnelFormat() {
            return innerTunnelFormat;
        }

        public boolean getIsValidateServerCertificate() {
            return validateServerCertificate;
        }

        public CredentialNaiIdentity getOuterTunnelFormat() {
            return outerTunnelFormat;
        }

        public String getProtocol() {
            return protocol;
        }

        /**
         * Returns the internal array, not a copy; it is null when no names were given.
         */
        public String[] getServerNameList() {
            return serverNameList;
        }

        public String[] getTrustedCAList() {
            return trustedCAList;
        }

        public void setValidateServerCertificate(boolean validate) {
            this.validateServerCertificate = validate;
        }

        /**
         * Always prints the protocol. The CA file and account print only when non-empty, and the
         * server names and trusted CAs print only when certificate validation is on.
         */
        public String toString() {
            StringBuffer buff = new StringBuffer();
            
            buff.append("\n   Protocol             = ");
            buff.append(protocol);
            
            if (!TextUtil.isNullOrEmpty(caFileName)) {
                buff.append("\n   CA certificate       = ");
                buff.append(caFileName);
            }
            
            if (!TextUtil.isNullOrEmpty(account)) {
                buff.append("\n   Account       =");
                buff.append(account);
            }
            
            if (validateServerCertificate) {
                if (concatenatedServerNames != null) {
                    buff.append("\n   Server Names     = ");
                    buff.append(concatenatedServerNames);
                }
                
                if (concatenatedTrustedCAs != null) {
                    buff.append("\n   Trusted CA       = ");
                    buff.append(concatenatedTrustedCAs);
                }
            }

            return buff.toString();
        }
    }
    
    public static class Fhis2AuthConfig {
        /**
         * A set, so adding the same id twice keeps one entry. getBlobIds returns the ids in
         * HashSet iteration order, not insertion order.
         */
        private final Set<Long> blobIds = new HashSet<Long>();
        private boolean useWildcard = false;

        public void addBlobId(long id) {
            blobIds.add(id);
        }
        
        /**
         * The copy gets its own set holding the same ids, so adding ids to it leaves this config
         * unchanged.
         */
        public Fhis2AuthConfig clone() {
            Fhis2AuthConfig result = new Fhis2AuthConfig();
            result.blobIds.addAll(blobIds);
            result.useWildcard = useWildcard;
            
            return result;
        }
        
        /**
         * Returns a fresh list on each call; editing it does not change the stored ids.
         */
        public List<Long> getBlobIds() {
            return new ArrayList<Long>(blobIds);
        }

        public void setUseWildcard(boolean useWildcard) {
            this.useWildcard = useWildcard;
        }

        public boolean useWildcard() {
            return useWildcard;
        }
    }
    
    /**
     * Settings for one PRP auth entry. All fields are final and set once in the constructor.
     */
    public static class PrpAuthConfig {
        private final String blob;
        private final String uidType;
        private final String uid;
        private final boolean wildcard;
        
        public PrpAuthConfig(String blob, String uidType, String uid, boolean wildcard) {
            this.blob = blob;
            this.uidType = uidType;
            this.uid = uid;
            this.wildcard = wildcard;
        }
        
        /**
         * The copy shares the same strings, which is enough because neither object can change.
         */
        public PrpAuthConfig clone() {
            return new PrpAuthConfig(this.blob, this.uidType, this.uid, this.wildcard);
        }
        
        public String getBlob() {
            return blob;
        }
        
        public String getUid() {
            return uid;
        }
        
        public String getUidType() {
            return uidType;
        }
        
        public boolean isWildcard() {
            return wildcard;
        }
    }

    /**
     * Starts true; clone copies it and toString prints it as IsEnabled.
     */
    private boolean enabled = true;
    private String ssid;
    private String prefix;
    private String suffix;

    private String authMethod;

    private String oldAuthMethod;

    private String accessProcedure;
    private boolean iseelEnabled;

    private String altAuthMethod;

    private String securityMode;

    private String securityKey;

    private String commonRateSelector;
    private ProfileSource source;
    private EapConfig eapConfig;
    private int priority;
    /**
     * Epoch milliseconds set by updateAccessTime, both at construction and on later calls. clone
     * copies this value instead of keeping the time of the copy's creation.
     */
    private long lastAccessTime;
    private PasswordMode passwordMode = PasswordMode.Static;
    private boolean broadcast = true;
    /**
     * Null until setFHIS2AuthConfig is called; clone copies it only when present.
     */
    private Fhis2AuthConfig fhis2AuthConfig;
    private String directoryId;
    
    /**
     * Never null: it starts as an empty list and grows through addPRPAuthConfig.
     */
    private List<PrpAuthConfig> prpAuthConfigs = new ArrayList<WifiNetworkRecord.PrpAuthConfig>();

    private boolean gatewayReturnedUrlFlag = false;

    private String localContentUrl = "";

    private String[] supportedPrefixList;

    private String[] supportedSuffixList;

    private boolean enableInSSIDHelpUrls;

    /**
     * public default constructor
     */
    public WifiNetworkRecord() {
        updateAccessTime();
    }

    /**
     * The supported prefix and suffix lists start null and iseelEnabled starts false. eapConfig
     * and fhis2AuthConfig stay null, the PRP list stays empty and passwordMode stays Static.
     */
    public WifiNetworkRecord(String ssid, String prefix, String suffix, String authMethod,
            String altAuthMethod, String securityMode, String securityKey, ProfileSource source,
            int priority, String directoryId, String localContentUrl, String accessProcedure) {
        updateAccessTime();

        this.ssid = ssid;
        this.prefix = prefix;
        this.suffix = suffix;
        this.authMethod = authMethod;
        this.altAuthMethod = altAuthMethod;
        this.securityMode = securityMode;
        this.securityKey = securityKey;
        this.source = source;
        this.priority = priority;
        this.directoryId = directoryId;
        this.localContentUrl = localContentUrl;

        this.supportedPrefixList = null;
        this.supportedSuffixList = null;

        this.iseelEnabled = false;

        this.accessProcedure = accessProcedure;
    }

    /**
     * Sorts a copy so the caller's array keeps its order; null or empty gives "[]". Example:
     * {"b","a"} gives "[a, b]".
     */
    private String toSortedString(String[] arr) {
        String retval = "[]";

        if (arr != null && arr.length > 0) {
            String[] temp = Arrays.copyOf(arr, arr.length);
            Arrays.sort(temp);
            retval = Arrays.toString(temp);
        }

        return retval;
    }

    /**
     * Starts from the default constructor, then copies each field. The FHIS2 and PRP configs are
     * cloned and a new EapConfig is built, so the nested auth objects of the copy are separate
     * from this record's. The prefix and suffix arrays are shared, and the copied lastAccessTime
     * replaces the time set by the default constructor.
     */
    @Override
    protected WifiNetworkRecord clone() {
        WifiNetworkRecord the_clone = new WifiNetworkRecord();

        the_clone.ssid = ssid;
        the_clone.prefix = prefix;
        the_clone.suffix = suffix;
        the_clone.securityMode = securityMode;
        the_clone.securityKey = securityKey;
        the_clone.authMethod = authMethod;
        the_clone.oldAuthMethod = oldAuthMethod;
        the_clone.accessProcedure = accessProcedure;
        the_clone.iseelEnabled = iseelEnabled;
        the_clone.altAuthMethod = altAuthMethod;
        the_clone.lastAccessTime = lastAccessTime;
        the_clone.priority = priority;
        the_clone.source = source;
        the_clone.passwordMode = passwordMode;
        the_clone.broadcast = broadcast;
        the_clone.directoryId = directoryId;

        if (fhis2AuthConfig != null) {
            the_clone.fhis2AuthConfig = fhis2AuthConfig.clone();
        } else {
            the_clone.fhis2AuthConfig = null;
        }

        for (WifiNetworkRecord.PrpAuthConfig pac : prpAuthConfigs) {
            the_clone.prpAuthConfigs.add(pac.clone());
        }

        if (eapConfig != null) {
            the_clone.eapConfig = new EapConfig(eapConfig.account, eapConfig.protocol,
                                                authMethod, eapConfig.innerTunnelFormat,
                                                eapConfig.outerTunnelFormat,
                                                eapConfig.concatenatedServerNames,
                                                eapConfig.concatenatedTrustedCAs,
                                                eapConfig.caFileName,
                                                eapConfig.validateServerCertificate);
        } else {
            the_clone.eapConfig = null;
        }

        the_clone.gatewayReturnedUrlFlag = gatewayReturnedUrlFlag;
        the_clone.localContentUrl = localContentUrl;
        the_clone.supportedPrefixList = supportedPrefixList;
        the_clone.supportedSuffixList = supportedSuffixList;
        the_clone.commonRateSelector = commonRateSelector;
        the_clone.enabled = enabled;

        return the_clone;

    }

    public String getAccessProcedure() {
        return accessProcedure;
    }

    public String getAltAuthMethod() {
        return altAuthMethod;
    }

    /**
     * @return the prefix, suffix, auth method, security mode, security key
     *         and password mode, separated by colons.
     */
    public String getAuthInfo() {
        // Example: prefix "p", suffix "s", auth "a", mode "m", key "k" and Static give
        // "p:s:a:m:k:Static". A null field prints as "null".
        return String.format("%s:%s:%s:%s:%s:%s", prefix,
                suffix, authMethod, securityMode, securityKey, passwordMode.toString());
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public boolean getBroadcast() {
        return this.broadcast;
    }

    public String getCommonRateSelector() {
        return commonRateSelector;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    /*
     * always return reference
     */
    public EapConfig getEapConfig() {
        return eapConfig;
    }

    public Fhis2AuthConfig getFHIS2AuthConfig() {
        return fhis2AuthConfig;
    }
    

    public boolean getGatewayReturnedURLFlag() {
        return gatewayReturnedUrlFlag;
    }

    public String getLocalContentURL() {
        return localContentUrl;
    }

    public String getOldAuthMethod() {
        return oldAuthMethod;
    }

    /**
     * Returns a new list holding the same config objects; adding to it or removing from it leaves
     * the record's list unchanged.
     */
    public List<PrpAuthConfig> getPRPAuthConfigs() {
        return new ArrayList<WifiNetworkRecord.PrpAuthConfig>(prpAuthConfigs);
    }

    public PasswordMode getPasswordMode() {
        return passwordMode;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getPriority() {
        return priority;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public String getSecurityMode() {
        return securityMode;
    }

    /**
     * @return A sorted copy of the prefix list, formatted for display.
     */
    public String getSortedPrefixListStrRepresentation() {
        return toSortedString(supportedPrefixList);
    }

    /**
     * @return A sorted copy of the suffix list, formatted for display.
     */
    public String getSortedSuffixListStrRepresentation() {
        return toSortedString(supportedSuffixList);
    }

    public ProfileSource getSource() {
        return source;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Returns the internal array, so a caller's changes show in this record and in any clone that
     * shares the array.
     */
    public String[] getSupportedPrefixList() {
        return supportedPrefixList;
    }

    public String[] getSupportedSuffixList() {
        return supportedSuffixList;
    }

    /**
     * return true if the numeric security mode has any of the 0x0CCC bits set
     */
    public boolean is8021X() {
        // Example: mode "2048" (0x800) shares bit 0x800 with 0x0CCC, so the result is true, while
        // "1" gives false. Null or non-numeric text makes Integer.valueOf throw
        // NumberFormatException, which leaves the result false.
        boolean retval = false;

        try {
            int secMode = Integer.valueOf(securityMode).intValue();

            if ((secMode & 0x0CCC) > 0) {
                retval = true;
            }
        } catch (NumberFormatException e) {
            // do nothing, retval is false
        }

        return retval;
    }

    public boolean isISEELEnabled() {
        return iseelEnabled;
    }

    /**
     * True only for the three protocol names below, compared ignoring case. False when there is no
     * EapConfig or its protocol is null.
     */
    public boolean isSupportedEapProtocol() {
        EapConfig e = getEapConfig();

        if (e != null) {
            String p = e.getProtocol();

            if (p != null) {
                if ((p.compareToIgnoreCase("PEAP-MSCHAPV2") == 0)
                        || (p.compareToIgnoreCase("TTLS-MSCHAPV2") == 0)
                        || (p.compareToIgnoreCase("TTLS-PAP") == 0)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setAccessProcedure(String ap) {
        this.accessProcedure = ap;
    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    /**
     * A null or empty string, or "true" in any case, enables broadcast.
     */
    public void setBroadcast(String broadcast) {
        // Any other text, such as "false" or "yes", turns broadcast off.
        this.broadcast = (TextUtil.isNullOrEmpty(broadcast) ? true
                : broadcast.equalsIgnoreCase("true") ? true : false);
    }

    public void setCommonRateSelector(String commonRateSelector) {
        this.commonRateSelector = commonRateSelector;
    }

    public void setDirectoryId(String du) {
        this.directoryId = du;
    }

    public void setEapConfig(EapConfig e) {
        eapConfig = e;
    }

    public void setFHIS2AuthConfig(Fhis2AuthConfig authCfg) {
        this.fhis2AuthConfig = authCfg;
    }

    public void addPRPAuthConfig(PrpAuthConfig config) {
        prpAuthConfigs.add(config);
    }

    public void setGatewayReturnedURLFlag(String t) {
        Logger.debug("SMC.ProviderNwRecord", "gateway returned url bool is set to " + t);
        // Expects a non-null argument. Only "true", in any case, sets the flag; any other text
        // clears it.
        this.gatewayReturnedUrlFlag = t.equalsIgnoreCase("TRUE");
    }

    /**
     * Only turns the flag on, never off. Nothing changes when the config does not support ISEEL or
     * the number isn't 1, so an earlier true stays true. Example: " 1 " trims to "1" and enables
     * it. The argument must not be null.
     */
    public void setISEELEnabled(ConfigManager configMgr, String strEnabled) {
        if (configMgr.getProfileISEELSupported()) {
            strEnabled = strEnabled.trim();

            if (!TextUtil.isNullOrEmpty(strEnabled)) {
                int enabled = NumberParser.getInteger(strEnabled);

                if (1 == enabled) {
                    iseelEnabled = true;
                }
            }
        }
    }

    public void setLocalContentURL(String urlstring) {
        this.localContentUrl = urlstring;
    }

    /**
     * Call this after setISEELEnabled, because it reads iseelEnabled. Dynamic-password support
     * wins, then ISEEL, and Static otherwise.
     */
    public void setPasswordMode(UserPref userPref) {
        passwordMode = PasswordMode.Static;

        if (userPref.canDoDynamicPasswordAuth()) {
            passwordMode = PasswordMode.DynPwd;
        } else if (iseelEnabled) {
            passwordMode = PasswordMode.iSeel;
        }
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    public void setSecurityMode(String securityMode) {
        this.securityMode = securityMode;
    }

    public void setSource(ProfileSource source) {
        this.source = source;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Splits the comma-separated argument into an array; a blank argument
     * clears the list to null.
     * 
     * @param supportedPrefixList
     */
    public void setSupportedPrefixList(String supportedPrefixList) {
        // Example: "a,b" gives [a, b]. Pieces are not trimmed, so "a, b" keeps the leading space
        // in " b". The argument must not be null.
        if (supportedPrefixList.trim().length() > 0) {
            this.supportedPrefixList = supportedPrefixList.split(",");
        } else {
            this.supportedPrefixList = null;
        }
    }

    /**
     * Splits the comma-separated argument into an array; a blank argument
     * clears the list to null.
     * 
     * @param supportedSuffixList
     */
    public void setSupportedSuffixList(String supportedSuffixList) {
        // Splits the same way as the prefix list: "x,y" gives [x, y], and a null argument throws.
        if (supportedSuffixList.trim().length() > 0) {
            this.supportedSuffixList = supportedSuffixList.split(",");
        } else {
            this.supportedSuffixList = null;
        }
    }

    /**
     * @return a string with the relevant settings.
     */
    @Override
    public String toString() {
        // The prefix and suffix lists print sorted, so the same entries in a different order
        // produce the same text.
        StringBuffer strb = new StringBuffer();

        strb.append("\nWifiNetworkRecord [");
        strb.append("\n   Prefix               = ");
        strb.append(prefix);

        strb.append("\n   Suffix               = ");
        strb.append(suffix);

        strb.append("\n   Security             = ");
        strb.append(securityMode);

        strb.append("\n   AuthMethod           = ");
        strb.append(authMethod);

        strb.append("\n   OldAuthMethod        = ");
        strb.append(oldAuthMethod);

        strb.append("\n   AccessProcedure      = ");
        strb.append(accessProcedure);

        strb.append("\n   AltAuthMethod        = ");
        strb.append(altAuthMethod);

        strb.append("\n   SecurityKey          = ");
        strb.append(securityKey);

        strb.append("\n   IsEnabled            = ");
        strb.append(enabled);

        strb.append("\n   SupportedPrefixList  = ");
        strb.append(getSortedPrefixListStrRepresentation());

        strb.append("\n   SupportedSuffixList  = ");
        strb.append(getSortedSuffixListStrRepresentation());

        strb.append("\n   ISEELEnabled         = ");
        strb.append(iseelEnabled);

        strb.append("\n   PasswordMode         = ");
        strb.append(passwordMode.toString());

        // A null or non-numeric securityMode skips the EAP details. EAP details print only for
        // mode 0x0800 (2048).
        if (eapConfig != null && NumberParser.getInteger(securityMode) == 0x0800) {
            strb.append(eapConfig.toString());
        }

        strb.append("\n]");

        return strb.toString();
    }

    /**
     * Reset the lastAccessTime.
     */
    public void updateAccessTime() {
        // Wall-clock milliseconds, so the value can jump if the device clock is changed.
        lastAccessTime = System.currentTimeMillis();
    }

}
