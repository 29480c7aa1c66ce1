/*
 * Models one Wi-Fi network through its life in the app: scan data fills the platform fields, and a
 * lookup (loadDirectoryRecord, loadPersonalDirectoryRecord, initFhisNetworkFields or
 * setPasspointConfig) fills nwRecords, nwRecord and authRecords. updateWifiConfiguration then
 * turns that state into a platform WifiConfiguration. A login attempt walks the enabled auth
 * records with resetAuthRecordIteration, getNextEnabledAuthRecord and skipCurrentNwRecord; each
 * step moves nwRecord to the record behind the current auth record, so getAuthMethod,
 * getAccessType and getDirID follow it. Themis answers and login outcomes are kept as flags beside
 * it, and copy and clone duplicate the state while sharing the record lists.
 */
package app.wifi;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import app.connect.model.AuthMethod;
import app.connect.model.NetworkType;
import app.network.Credentials;
import app.network.NetworkConnection;
import app.profile.CMPolicyParser;
import app.profile.IpassNetworkCache;
import app.profile.WifiNetworkRecord;
import app.profile.WifiNetworkRecordList;
import app.themis.NetworkResponseEntry;
import app.themis.ThemisApResponse;
import app.util.TextUtil;

import com.sollevel.auth.AuthRecordBuilder;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.NaiCredentialBuilder;
import com.sollevel.conn.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A Wi-Fi network: what the platform reports of it (SSID, BSSID, capabilities, signal, frequency)
 * and what the directory knows of it (its network records and the auth records built from them).
 * Security is kept in the platform form ("Open", "WEP", "WPA", "WPA2", "EAP", "8021X"); the
 * directory stores it as a bit map, converted by ipass2AndroidWifiEncryption and
 * android2ipassWifiEncryption.
 */
public class WifiNetwork extends NetworkConnection implements Cloneable {

    // Directory security bit map: one group of bits per platform security type. The 802.1X
    // groups (0x0CCC) are those WifiNetworkRecord.is8021X tests.
    private static final int IPASS_OPEN = 0x0001;
    private static final int IPASS_WEP = 0x0002;
    private static final int IPASS_8021X = 0x000C;
    private static final int IPASS_WPA = 0x0030;
    private static final int IPASS_WPA2 = 0x0300;
    private static final int IPASS_EAP = 0x0CC0;

    /** Ranking status before Themis was asked, and the status of a blacklisted network. */
    private static final int THEMIS_STATUS_UNKNOWN = -1;
    /**
     * A status of 100 alone makes isThemisStatusKnown true, even when no Themis answer was stored.
     */
    private static final int THEMIS_STATUS_BLACKLISTED = 100;

    /**
     * The constructors and setBssid keep these public fields non-null; updateWifiConfiguration
     * switches on security, so a null security there throws NullPointerException.
     */
    public String ssid = "";
    public String bssid = "";
    /** The BSSID without its ':' separators. */
    public String bssidStripped = "";
    public String security = "";
    public String capabilities = "";
    public int signalLevel;
    public int frequency;
    public boolean hidden;
    public int networkId = -1;
    /** The network record in use: the directory's, or a placeholder for an unknown network. */
    public WifiNetworkRecord nwRecord;

    /**
     * Every record the last lookup returned; getBestNwRecord picks from it, and copy shares the
     * same list object.
     */
    private WifiNetworkRecordList nwRecords;
    /**
     * Auth records built from nwRecords or taken from a Passpoint entry; null when the lookup
     * found nothing.
     */
    private AuthRecordList authRecords;
    /**
     * Index in authRecords of the record being tried; -1 means the iteration has not started, so
     * the next search begins at 0.
     */
    private int currentRecordIndex = -1;
    /**
     * Set by every applyRecords call; only clear, which copies a fresh network, sets it back to
     * false.
     */
    private boolean directoryInformationLoaded;
    /**
     * True after loadPersonalDirectoryRecord, false again after loadDirectoryRecord or
     * OnLoginSuccess.
     */
    private boolean tempBlacklisted;
    /**
     * Stored by applyPolicyAuthMethod and written into every auth record by initNetworkFields;
     * getAuthMethod returns it only while policyAuthApplied is true.
     */
    private String policyAuthMethod;
    private boolean policyAuthApplied;
    private CMPolicyParser.NetworkPolicy cmPolicy;

    /**
     * Access points seen for this network; hopOnAccessPoints holds those moved to while connected,
     * and copy and clone give each network its own lists.
     */
    private ArrayList<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
    private ArrayList<AccessPoint> hopOnAccessPoints = new ArrayList<AccessPoint>();
    private int uiSignalLevel;
    /**
     * The Wi-Fi key: the record's security key, unless setPassword already stored one, which
     * applyRecords then keeps.
     */
    private String wifiKey;
    private boolean configured;
    private boolean preferred;
    private boolean exclusive;
    private app.credentials.Credentials smcCredential;
    private String eapInnerIdentity;
    private String eapOuterIdentity;

    private String passpointFQDN = "";
    private String passpointOperatorFriendlyName = "";
    private boolean passpointNetwork;
    private PasspointEntry passpointConfig;

    private int themisRankingStatus = THEMIS_STATUS_UNKNOWN;
    private ArrayList<NetworkResponseEntry> themisNetworksResponse;
    private Location themisLocation;
    private int themisMinSignalLevel;
    private boolean userProbeEnabled;
    private boolean userProbeSuccess;

    private boolean roamingAlertShown;
    private boolean falsePositiveNetwork;
    private boolean sendFalsePositiveRecord;
    private boolean blackListedInPreAuth;
    private boolean managedQoE = true;
    private int noConnectReason = -1;
    private String captchaUrl;
    private String redirectionUrl;
    private String tcMsg;

    /**
     * One access point (BSSID) of the network, with the signal and frequency it was seen at.
     */
    public static class AccessPoint {
        private final String bssid;
        private final int signalLevel;
        private final int frequency;

        public AccessPoint(String bssid, int signalLevel, int frequency) {
            this.bssid = bssid;
            this.signalLevel = signalLevel;
            this.frequency = frequency;
        }

        public String getBssid() {
            return bssid;
        }

        public int getSignalLevel() {
            return signalLevel;
        }

        public int getFrequency() {
            return frequency;
        }
    }

    public WifiNetwork() {
        super(NetworkType.WIFI);
    }

    public WifiNetwork(String ssid, String bssid, String capabilities, int signal, double frequency,
                       String security) {
        this();
        this.ssid = ssid != null ? ssid : "";
        // setBssid also fills bssidStripped, so the two are set together.
        setBssid(bssid);
        this.capabilities = capabilities != null ? capabilities : "";
        this.signalLevel = signal;
        // A fractional frequency is truncated, e.g. 2412.7 becomes 2412.
        this.frequency = (int) frequency;
        this.security = security != null ? security : "";
    }

    /**
     * A network from a directory record. The security may be given in either form. Its auth
     * records are built by loadDirectoryRecord.
     */
    public WifiNetwork(String ssid, boolean broadcast, String security, WifiNetworkRecord record) {
        this();
        this.ssid = ssid != null ? ssid : "";
        this.hidden = !broadcast;
        // A bit map such as "768" becomes "WPA2"; a name such as "WPA2" passes through unchanged.
        this.security = ipass2AndroidWifiEncryption(security);
        this.nwRecord = record;
        if (record != null) {
            // Only this one record is listed and authRecords stays null, so supportsAuthentication
            // is false and directoryInformationLoaded stays false until applyRecords runs.
            nwRecords = new WifiNetworkRecordList();
            nwRecords.add(record);
            wifiKey = record.getSecurityKey();
        }
    }

    // ----- static helpers -----

    /**
     * Removes the double quotes the platform puts around an SSID; null gives "".
     */
    public static String stripSsidQuotes(String ssid) {
        if (ssid == null) {
            return "";
        }
        // The length check leaves a lone quote character as it is; a quoted Cafe gives Cafe, and a
        // pair of quotes alone gives an empty SSID.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static boolean isValidSSID(String ssid) {
        return WifiUtil.isValidSSID(ssid);
    }

    public static String stripBssid(String bssid) {
        return TextUtil.stripBssid(bssid);
    }

    /**
     * Platform security type of a scan result's capabilities, e.g. "[WPA2-PSK-CCMP][ESS]" gives
     * "WPA2".
     */
    public static String getSecurityFromCapabilities(String capabilities) {
        if (capabilities == null) {
            return "Open";
        }
        // The order of tests decides mixed capabilities: EAP wins over everything, and
        // "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]" gives WPA2 because WPA2-PSK is tested before
        // WPA-PSK. Anything without a known marker, empty text included, is Open.
        if (capabilities.contains("EAP")) {
            return "EAP";
        }
        if (capabilities.contains("IEEE8021X")) {
            return "8021X";
        }
        if (capabilities.contains("WPA2-PSK") || capabilities.contains("RSN-PSK")
                || capabilities.contains("SAE")) {
            return "WPA2";
        }
        if (capabilities.contains("WPA-PSK")) {
            return "WPA";
        }
        if (capabilities.contains("WEP")) {
            return "WEP";
        }
        return "Open";
    }

    /**
     * Platform security type to the directory's bit map, e.g. "WPA2" gives "768". Unknown types
     * give "0", which matches no directory entry.
     */
    public static String android2ipassWifiEncryption(String security) {
        // Bits stay 0 for null, so null gives "0".
        int bits = 0;
        if (security != null) {
            switch (security) {
                case "Open": bits = IPASS_OPEN; break;
                case "WEP": bits = IPASS_WEP; break;
                case "WPA": bits = IPASS_WPA; break;
                case "WPA2": bits = IPASS_WPA2; break;
                case "EAP": bits = IPASS_EAP; break;
                case "8021X": bits = IPASS_8021X; break;
                // A numeric value is returned untrimmed, exactly as given; digits too large for an
                // int, such as "99999999999", fail isNumber and give "0".
                default:
                    // already a bit map
                    return TextUtil.isNullOrEmpty(security) || !isNumber(security) ? "0" : security;
            }
        }
        // Example: "EAP" gives 0x0CC0, returned as "3264".
        return String.valueOf(bits);
    }

    /**
     * Directory bit map to the platform security type, e.g. "2048" gives "EAP". A value that is
     * not a number is taken as a platform type already and returned as it is.
     */
    public static String ipass2AndroidWifiEncryption(String security) {
        if (security == null) {
            return "";
        }
        if (!isNumber(security)) {
            return security;
        }
        // Trimming matches isNumber, so " 12 " parses as 12, which is 0x000C, and gives 8021X.
        int bits = Integer.parseInt(security.trim());
        // The groups share no bits and are tested from EAP down to WEP, so every value
        // android2ipassWifiEncryption produces maps back to its own name. A mixed map such as 770
        // (0x0302) gives WPA2, the first group it hits, and 0 or 1 gives Open.
        if ((bits & IPASS_EAP) != 0) {
            return "EAP";
        } else if ((bits & IPASS_8021X) != 0) {
            return "8021X";
        } else if ((bits & IPASS_WPA2) != 0) {
            return "WPA2";
        } else if ((bits & IPASS_WPA) != 0) {
            return "WPA";
        } else if ((bits & IPASS_WEP) != 0) {
            return "WEP";
        }
        return "Open";
    }

    /**
     * s must be non-null, and both callers check that first. Any sign and digits Integer.parseInt
     * accepts after trimming count as a number; digits out of int range do not.
     */
    private static boolean isNumber(String s) {
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ----- platform data -----

    public void updateFromScanResult(Context context, ScanResult scanResult) {
        // Only the platform fields change: nwRecord and the auth records stay as they were, so a
        // network whose SSID changes needs a new lookup.
        ssid = stripSsidQuotes(scanResult.SSID);
        setBssid(scanResult.BSSID);
        capabilities = scanResult.capabilities != null ? scanResult.capabilities : "";
        // Security is derived again from capabilities on every update, overwriting whatever a
        // directory constructor set; null capabilities become empty text and so give Open.
        security = getSecurityFromCapabilities(capabilities);
        signalLevel = scanResult.level;
        frequency = scanResult.frequency;
        // isPasspointNetwork and operatorFriendlyName need API level 23; on older devices the
        // Passpoint fields keep their earlier values, and a null operator name also leaves the old
        // one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            passpointNetwork = scanResult.isPasspointNetwork();
            if (scanResult.operatorFriendlyName != null) {
                passpointOperatorFriendlyName = scanResult.operatorFriendlyName.toString();
            }
        }
    }

    /**
     * Fills a new configuration for this network: SSID, key management for its security, its key
     * or, for EAP, the enterprise settings made from the record and the credentials.
     */
    public void updateWifiConfiguration(Context context, WifiConfiguration config, Credentials credentials) {
        // The platform expects the SSID wrapped in double quotes, the reverse of stripSsidQuotes.
        config.SSID = "\"" + ssid + "\"";
        config.hiddenSSID = hidden;
        // Clearing first keeps any key-management bit from an earlier use of the same
        // configuration out of the result.
        config.allowedKeyManagement.clear();
        switch (security) {
            // WEP allows both open and shared-key authentication and both WEP group ciphers, so
            // either key length works.
            case "WEP":
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                break;
            // WPA and WPA2 both use a pre-shared key and differ only in the protocol bit: WPA for
            // WPA, RSN for WPA2.
            case "WPA":
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                break;
            case "WPA2":
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                break;
            case "EAP":
            case "8021X":
                // The enterprise settings are read from nwRecord's EAP configuration, so a
                // directory lookup has to run before this call for them to be filled.
                config.allowedKeyManagement.set("EAP".equals(security)
                        ? WifiConfiguration.KeyMgmt.WPA_EAP : WifiConfiguration.KeyMgmt.IEEE8021X);
                WifiEnterpriseConfig enterpriseConfig = getEnterpriseConfig(credentials);
                if (enterpriseConfig != null) {
                    config.enterpriseConfig = enterpriseConfig;
                }
                break;
            // Open, empty text and any unknown name all end here as a network with no key
            // management.
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        // Runs last and writes a key only for WEP, WPA and WPA2, so EAP and open configurations
        // get no key.
        updateWifiKey(context, config);
    }

    /**
     * Puts this network's key into the configuration, quoted as the platform wants it; a network
     * without a key leaves the configuration as it is.
     */
    public void updateWifiKey(Context context, WifiConfiguration config) {
        if (!pskDefined()) {
            return;
        }
        if ("WEP".equals(security)) {
            // hexadecimal WEP keys of 10, 26 or 58 digits stay unquoted
            boolean hex = wifiKey.matches("[0-9A-Fa-f]+")
                    && (wifiKey.length() == 10 || wifiKey.length() == 26 || wifiKey.length() == 58);
            config.wepKeys[0] = hex ? wifiKey : "\"" + wifiKey + "\"";
            // Slot 0 is the only slot written, so the transmit index points at it.
            config.wepTxKeyIndex = 0;
        } else if ("WPA".equals(security) || "WPA2".equals(security)) {
            // a 64-digit hexadecimal key is a raw PSK and stays unquoted
            boolean raw = wifiKey.length() == 64 && wifiKey.matches("[0-9A-Fa-f]+");
            config.preSharedKey = raw ? wifiKey : "\"" + wifiKey + "\"";
        }
    }

    /**
     * Enterprise settings from the record's EAP configuration: method, inner method, the
     * identities set on the network (else the user name) and the password of the credentials.
     */
    public WifiEnterpriseConfig getEnterpriseConfig(Credentials credentials) {
        WifiEnterpriseConfig config = new WifiEnterpriseConfig();
        // With no record or no EAP configuration, the result is PEAP with no inner method, plus
        // whatever identity and password are at hand.
        WifiNetworkRecord.EapConfig eapConfig = nwRecord != null ? nwRecord.getEapConfig() : null;

        String protocol = eapConfig != null ? eapConfig.getProtocol() : null;
        // "TTLS-PAP" gives TTLS then PAP; "PEAP-MSCHAPV2" gives PEAP then MSCHAPV2. A protocol
        // with no dash, or with more than one, sets no inner method.
        config.setEapMethod(eapMethodOf(protocol));
        if (protocol != null) {
            String[] parts = protocol.split("-");
            if (parts.length == 2) {
                config.setPhase2Method(phase2MethodOf(parts[1]));
            }
        }

        // An identity set with setEapInnerIdenity wins over the credentials' user name; with
        // neither, no identity is set.
        String identity = eapInnerIdentity;
        if (TextUtil.isNullOrEmpty(identity) && credentials != null) {
            identity = credentials.getUsername();
        }
        if (identity != null) {
            config.setIdentity(identity);
        }
        if (!TextUtil.isNullOrEmpty(eapOuterIdentity)) {
            config.setAnonymousIdentity(eapOuterIdentity);
        }
        if (credentials != null && credentials.getPassword() != null) {
            config.setPassword(credentials.getPassword());
        }
        if (eapConfig != null && eapConfig.getServerNameList() != null
                && eapConfig.getServerNameList().length > 0) {
            // Only the first server name is used, as the domain suffix the server certificate must
            // match.
            config.setDomainSuffixMatch(eapConfig.getServerNameList()[0]);
        }
        return config;
    }

    private static int eapMethodOf(String protocol) {
        if (protocol != null) {
            String p = protocol.toUpperCase();
            // TTLS is tested before TLS because TTLS contains TLS; a null or unmatched protocol
            // such as PEAP-MSCHAPV2 falls back to PEAP.
            if (p.contains("TTLS")) {
                return WifiEnterpriseConfig.Eap.TTLS;
            } else if (p.contains("TLS")) {
                return WifiEnterpriseConfig.Eap.TLS;
            } else if (p.contains("SIM")) {
                return WifiEnterpriseConfig.Eap.SIM;
            } else if (p.contains("AKA")) {
                return WifiEnterpriseConfig.Eap.AKA;
            } else if (p.contains("PWD")) {
                return WifiEnterpriseConfig.Eap.PWD;
            }
        }
        return WifiEnterpriseConfig.Eap.PEAP;
    }

    private static int phase2MethodOf(String inner) {
        // inner is never null because it comes from a split part; an unknown name, such as TLS
        // from "EAP-TLS", gives NONE.
        switch (inner.toUpperCase()) {
            case "PAP": return WifiEnterpriseConfig.Phase2.PAP;
            case "MSCHAP": return WifiEnterpriseConfig.Phase2.MSCHAP;
            case "GTC": return WifiEnterpriseConfig.Phase2.GTC;
            case "MSCHAPV2": return WifiEnterpriseConfig.Phase2.MSCHAPV2;
            default: return WifiEnterpriseConfig.Phase2.NONE;
        }
    }

    // ----- directory and auth records -----

    /**
     * Loads the directory's records for this SSID and security and builds the auth records from
     * them. A suspended account, or an SSID the directory does not know, gets the unknown record.
     */
    public void loadDirectoryRecord(Context context, boolean suspended) {
        IpassNetworkCache cache = IpassNetworkCache.getInstance(context);
        // A suspended account looks up the unknown record with the bit-map form of security, and
        // the other path uses the platform form; both end in applyRecords, which replaces every
        // record and restarts the iteration.
        WifiNetworkRecordList records = suspended
                ? cache.getUnknownNetworkRecord(ssid, android2ipassWifiEncryption(security))
                : cache.getNetworkRecord(ssid, security);
        applyRecords(context, records);
        // Cleared after the records are applied, which undoes loadPersonalDirectoryRecord.
        tempBlacklisted = false;
    }

    /**
     * Treats the network as the user's own: the unknown record and no auth records, until the
     * directory record is loaded again.
     */
    public void loadPersonalDirectoryRecord(Context context) {
        applyRecords(context, IpassNetworkCache.getInstance(context)
                .getUnknownNetworkRecord(ssid, android2ipassWifiEncryption(security)));
        // loadDirectoryRecord and OnLoginSuccess clear this again.
        tempBlacklisted = true;
    }

    /**
     * The FHIS debug mode: the network is taken as an FHIS network whatever the directory says.
     */
    public void initFhisNetworkFields(Context context) {
        WifiNetworkRecordList records = new WifiNetworkRecordList();
        // The record's source is DIRECTORY, so applyRecords builds real auth records from it, and
        // isDirectoryNetwork and isAutoConnectable become true.
        records.add(new WifiNetworkRecord(ssid, "", "", "FHIS", "", android2ipassWifiEncryption(security),
                "", WifiNetworkRecord.ProfileSource.DIRECTORY, 0, "", "", "FHIS"));
        applyRecords(context, records);
    }

    private void applyRecords(Context context, WifiNetworkRecordList records) {
        // Shared end of every lookup. nwRecords must be set before getBestNwRecord, which reads
        // it. A null or empty list clears nwRecord and authRecords, so the network counts as
        // unidentified.
        nwRecords = records;
        exclusive = records != null && records.isExclusive();
        if (records == null || records.isEmpty()) {
            nwRecord = null;
            authRecords = null;
        } else {
            nwRecord = getBestNwRecord();
            // A key already stored, for example by setPassword, is kept over the record's key.
            if (TextUtil.isNullOrEmpty(wifiKey)) {
                wifiKey = nwRecord.getSecurityKey();
            }
            // An unknown-source record gets an AuthRecordList made from null and the exclusive
            // flag instead of records built by AuthRecordBuilder.
            authRecords = nwRecord.getSource() == WifiNetworkRecord.ProfileSource.UNKNOWN
                    ? new AuthRecordList(null, exclusive)
                    : AuthRecordBuilder.getInstance().buildAuthRecords(context, records);
        }
        // Any earlier iteration and any applied policy are dropped, so setPolicyAuthApplied must
        // be called again before getAuthMethod returns the policy's method.
        currentRecordIndex = -1;
        policyAuthApplied = false;
        directoryInformationLoaded = true;
        // Runs last, so nwRecord can move from the best record to the record of the first enabled
        // auth record.
        initNetworkFields();
    }

    /**
     * Takes the network record of the first enabled auth record, and the policy's auth method if
     * one was applied; the iteration stays before the first record, so getNextEnabledAuthRecord
     * starts with it.
     */
    public void initNetworkFields() {
        currentRecordIndex = -1;
        if (authRecords != null) {
            // Only the first enabled record counts: if the first record is disabled and the second
            // enabled, nwRecord becomes the second's record.
            for (int i = 0; i < authRecords.size(); i++) {
                NaiCredentialBuilder r = authRecords.get(i);
                if (r != null && r.isEnabled()) {
                    if (r.getNwRecord() != null) {
                        nwRecord = r.getNwRecord();
                    }
                    break;
                }
            }
            // On every call the policy method is written into every record getAllRecords returns,
            // enabled or not; with no policy stored, the records keep their own methods.
            if (!TextUtil.isNullOrEmpty(policyAuthMethod)) {
                AuthMethod method = NetworkUtil.getAccessType(policyAuthMethod);
                for (NaiCredentialBuilder r : authRecords.getAllRecords()) {
                    r.setAuthMethod(method);
                }
            }
        }
    }

    public void applyPolicyAuthMethod(String method) {
        policyAuthMethod = method;
    }

    public void setPolicyAuthApplied(boolean applied) {
        policyAuthApplied = applied;
    }

    /** The record of the highest priority (lowest number) among those loaded. */
    public WifiNetworkRecord getBestNwRecord() {
        WifiNetworkRecord best = null;
        if (nwRecords != null) {
            for (WifiNetworkRecord r : nwRecords) {
                // The strict less-than keeps the first of equal priorities, so priorities 3, 1, 1
                // pick the second record.
                if (best == null || r.getPriority() < best.getPriority()) {
                    best = r;
                }
            }
        }
        // With no list, or an empty one, the current nwRecord is returned unchanged.
        return best != null ? best : nwRecord;
    }

    public void setNetworkRecord(WifiNetworkRecord record) {
        nwRecord = record;
    }

    public AuthRecordList getAuthRecords() {
        return authRecords;
    }

    public NaiCredentialBuilder getCurrentAuthRecord() {
        if (authRecords == null || authRecords.size() == 0) {
            return null;
        }
        // Before the first getNextEnabledAuthRecord the index is -1, and the first record is
        // returned whether enabled or not.
        return authRecords.get(currentRecordIndex >= 0 ? currentRecordIndex : 0);
    }

    public boolean hasNextEnabledAuthRecord() {
        return nextEnabledIndex() >= 0;
    }

    /** Moves to the next enabled auth record and returns it, or null when none is left. */
    public NaiCredentialBuilder getNextEnabledAuthRecord() {
        int next = nextEnabledIndex();
        if (next < 0) {
            return null;
        }
        // The index and nwRecord move together, so getAuthMethod, getDirID and getAccessType
        // describe the record now being tried.
        currentRecordIndex = next;
        NaiCredentialBuilder r = authRecords.get(next);
        if (r.getNwRecord() != null) {
            nwRecord = r.getNwRecord();
        }
        return r;
    }

    private int nextEnabledIndex() {
        if (authRecords != null) {
            // Searches forward from just after the current index and never wraps: with records
            // enabled, disabled, enabled, successive getNextEnabledAuthRecord calls give 0, then
            // 2, then -1. It does not move the index, so hasNextEnabledAuthRecord can call it any
            // number of times.
            for (int i = currentRecordIndex + 1; i < authRecords.size(); i++) {
                NaiCredentialBuilder r = authRecords.get(i);
                if (r != null && r.isEnabled()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Disables the current auth record, so that it is not tried again in this attempt. */
    public void skipCurrentNwRecord() {
        NaiCredentialBuilder r = getCurrentAuthRecord();
        if (r != null) {
            // The index does not move; the next getNextEnabledAuthRecord still searches after it,
            // and resetAuthRecordIteration enables the record again.
            r.setEnabled(false);
        }
    }

    /** Starts a new connection attempt: every auth record is enabled again, from the first. */
    public void resetAuthRecordIteration() {
        if (authRecords != null) {
            authRecords.enableAllRecords();
        }
        currentRecordIndex = -1;
        // initNetworkFields restores nwRecord from the first enabled record and writes any policy
        // method in again.
        initNetworkFields();
    }

    public void disableThemisProbeAuthRecords(boolean skipFHISProbe) {
        if (authRecords != null) {
            authRecords.skipThemisProbeRecords("auto connect", skipFHISProbe);
        }
    }

    public boolean isDirectoryInformationLoaded() {
        return directoryInformationLoaded;
    }

    public boolean isTempBlacklisted() {
        return tempBlacklisted;
    }

    /** True when a directory or Themis record identifies the network. */
    public boolean isIpassIdentifiedNetwork() {
        return nwRecord != null && nwRecord.getSource() != WifiNetworkRecord.ProfileSource.UNKNOWN;
    }

    public boolean isDirectoryNetwork() {
        return nwRecord != null && nwRecord.getSource() == WifiNetworkRecord.ProfileSource.DIRECTORY;
    }

    public boolean isAutoConnectable() {
        return isDirectoryNetwork();
    }

    /** True when the app can log into this network: it is identified and has auth records. */
    public boolean supportsAuthentication() {
        return isIpassIdentifiedNetwork() && authRecords != null && authRecords.size() > 0;
    }

    public String getDirID() {
        // Gives an empty string, not null, when there is no record.
        return nwRecord != null ? nwRecord.getDirectoryId() : "";
    }

    /** The record's auth method, or the policy's once one was applied. */
    public String getAuthMethod() {
        // The policy wins only when setPolicyAuthApplied(true) was called and a non-empty method
        // was stored.
        if (policyAuthApplied && !TextUtil.isNullOrEmpty(policyAuthMethod)) {
            return policyAuthMethod;
        }
        return nwRecord != null ? nwRecord.getAuthMethod() : null;
    }

    /** The access type of the current auth record; Other for a network the app does not log into. */
    public AuthMethod getAccessType() {
        NaiCredentialBuilder r = getCurrentAuthRecord();
        // The current auth record's own method comes first, and after initNetworkFields that is
        // the policy's method when one was given; otherwise getAuthMethod's text is converted.
        if (r != null && r.getAuthMethod() != null) {
            return r.getAuthMethod();
        }
        return NetworkUtil.getAccessType(getAuthMethod());
    }

    public boolean isPremiumNetwork() {
        return AuthMethod.getPremiumAuthMethods().contains(getAccessType());
    }

    public boolean requiresUsernamePassword() {
        AuthMethod m = getAccessType();
        // Other, Unknown and CUSTOM need no user name and password here; every other access type
        // does, on a network with auth records.
        return supportsAuthentication() && m != AuthMethod.Other && m != AuthMethod.Unknown
                && m != AuthMethod.CUSTOM;
    }

    public CMPolicyParser.NetworkPolicy getCmPolicy() {
        return cmPolicy;
    }

    public void setCmPolicy(CMPolicyParser.NetworkPolicy policy) {
        cmPolicy = policy;
    }

    // ----- security -----

    public String getSecurity() {
        return security;
    }

    public boolean hasSecurity() {
        // Empty security counts as open.
        return !TextUtil.isNullOrEmpty(security) && !"Open".equals(security);
    }

    public boolean requiresPsk() {
        return "WEP".equals(security) || "WPA".equals(security) || "WPA2".equals(security);
    }

    public boolean pskDefined() {
        return !TextUtil.isNullOrEmpty(wifiKey);
    }

    public boolean supportsEap() {
        // Also true when the record says 802.1X, whatever the platform security.
        return "EAP".equals(security) || "8021X".equals(security)
                || (nwRecord != null && nwRecord.is8021X());
    }

    public String getWifiKey() {
        return wifiKey;
    }

    /** Sets the network's key (WEP or WPA passphrase) that the user typed. */
    public void setPassword(String key) {
        wifiKey = key;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        // Security is not derived again here; only updateFromScanResult does that.
        this.capabilities = capabilities;
    }

    public app.credentials.Credentials getSMCCredential() {
        return smcCredential;
    }

    public void setSMCCredential(app.credentials.Credentials credential) {
        smcCredential = credential;
    }

    public void setEapInnerIdenity(String identity) {
        eapInnerIdentity = identity;
    }

    public void setEapOuterIdenity(String identity) {
        eapOuterIdentity = identity;
    }

    // ----- identity, signal, access points -----

    public String getSSID() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public boolean ssidDefined() {
        return !TextUtil.isNullOrEmpty(ssid);
    }

    public boolean isValidSSID() {
        return WifiUtil.isValidSSID(ssid);
    }

    public boolean isSsidSame(WifiNetwork other) {
        // The comparison is case-sensitive and ignores the BSSID, so two access points of one SSID
        // match.
        return other != null && ssid != null && ssid.equals(other.ssid);
    }

    public String getDisplayName() {
        // A known Passpoint operator name replaces the SSID.
        return !TextUtil.isNullOrEmpty(passpointOperatorFriendlyName) ? passpointOperatorFriendlyName : ssid;
    }

    public String getBSSID() {
        return bssid;
    }

    public void setBssid(String bssid) {
        // null is stored as an empty string, and bssidStripped is recomputed on every call.
        this.bssid = bssid != null ? bssid : "";
        this.bssidStripped = stripBssid(this.bssid);
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignal(int signal) {
        signalLevel = signal;
    }

    /** The signal bucket, 0 to 3, shown by the UI. */
    public int getUISignalLevel() {
        return uiSignalLevel;
    }

    public void setUISignalLevel(int level) {
        uiSignalLevel = level;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    /** True for a configuration the app added itself, which it removes again. */
    public boolean removeConfig() {
        return configured;
    }

    public void addAccessPoint(String bssid, int signal, int frequency) {
        accessPoints.add(new AccessPoint(bssid, signal, frequency));
    }

    public void addAccessPoints(List<AccessPoint> aps) {
        // The same AccessPoint objects are added; their fields are final, so they cannot change
        // under either list.
        accessPoints.addAll(aps);
    }

    public ArrayList<AccessPoint> getAccessPointList() {
        // Returns the live list, so changes made by the caller show up in this network.
        return accessPoints;
    }

    public void clearAccessPoints() {
        accessPoints.clear();
    }

    /** Records an access point the device moved to while connected to this network. */
    public void addHopOnAccessPoint(String bssid, int signal, int frequency) {
        addHopOnAccessPoint(new AccessPoint(bssid, signal, frequency));
    }

    public void addHopOnAccessPoint(AccessPoint ap) {
        hopOnAccessPoints.add(ap);
    }

    public ArrayList<AccessPoint> getHopOnAccessPointList() {
        return hopOnAccessPoints;
    }

    public void clearHopOnAccessPoints() {
        hopOnAccessPoints.clear();
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        // Also written into authRecords so the two agree; a later applyRecords overwrites it with
        // the record list's own flag.
        this.exclusive = exclusive;
        if (authRecords != null) {
            authRecords.setExclusive(exclusive);
        }
    }

    // ----- Passpoint -----

    public String getPasspointFQDN() {
        return passpointFQDN;
    }

    public void setPasspointFQDN(String fqdn) {
        passpointFQDN = fqdn != null ? fqdn : "";
    }

    public String getPasspointOperatorFriendlyName() {
        return passpointOperatorFriendlyName;
    }

    public void setPasspointOperatorFriendlyName(String name) {
        passpointOperatorFriendlyName = name != null ? name : "";
    }

    public void setIsPasspointNetwork(boolean passpoint) {
        passpointNetwork = passpoint;
    }

    /** Takes the Passpoint entry's record and auth records for this network. */
    public void setPasspointConfig(PasspointEntry entry) {
        passpointConfig = entry;
        if (entry != null) {
            passpointNetwork = true;
            // The entry's record replaces nwRecord only when present, and its auth records replace
            // the current ones only when non-empty, so an empty entry leaves the directory's
            // records in place. initNetworkFields then restarts the iteration and may move
            // nwRecord to the first enabled record's.
            if (entry.getNwRec() != null) {
                nwRecord = entry.getNwRec();
            }
            if (entry.authRecords != null && entry.authRecords.size() > 0) {
                authRecords = entry.authRecords;
                initNetworkFields();
            }
        }
    }

    // ----- Themis -----

    public int getThemisRankingStatus() {
        return themisRankingStatus;
    }

    public void setThemisRankingStatus(int status) {
        themisRankingStatus = status;
    }

    /** Known once Themis answered for the network, or the network was ruled out. */
    public boolean isThemisStatusKnown() {
        return themisNetworksResponse != null || themisRankingStatus == THEMIS_STATUS_BLACKLISTED;
    }

    public ArrayList<NetworkResponseEntry> getThemisNetworksResponse() {
        return themisNetworksResponse;
    }

    public boolean hasEmptyThemisNetworksResponse() {
        // null means no answer was stored; an empty list means Themis answered with no entries.
        return themisNetworksResponse != null && themisNetworksResponse.isEmpty();
    }

    /** Best predicted success of the Themis entries; -1 without any. */
    public int getBestThemisPredictedSuccess() {
        int best = -1;
        if (themisNetworksResponse != null) {
            for (NetworkResponseEntry e : themisNetworksResponse) {
                // Entries predicting 40 and 75 give 75; an empty answer gives -1, the same as no
                // answer.
                best = Math.max(best, e.predictedSuccess);
            }
        }
        return best;
    }

    /** Predicted success of the Themis entry for the current access type, else the best one. */
    public int getThemisDerivedConfidence() {
        if (themisNetworksResponse != null) {
            AuthMethod access = getAccessType();
            for (NetworkResponseEntry e : themisNetworksResponse) {
                // The first entry whose type converts to the current access type decides, and
                // entries without a type are skipped; with no match the best prediction is used.
                if (e.type != null && NetworkUtil.getAccessType(e.type) == access) {
                    return e.predictedSuccess;
                }
            }
        }
        return getBestThemisPredictedSuccess();
    }

    /** A network the directory lists but Themis predicts no login success for. */
    public boolean isThemisFalsePositiveNetwork() {
        return isIpassIdentifiedNetwork() && themisNetworksResponse != null
                && getBestThemisPredictedSuccess() == 0;
    }

    public void setThemisMinSignalLevel(int level) {
        themisMinSignalLevel = level;
    }

    public Location getThemisLocation() {
        return themisLocation;
    }

    /**
     * Takes Themis's answer for this network: its auth-method entries, its minimum signal level
     * and, when the answer has one, its location.
     */
    public void setThemisNetworksResponse(Context context, ThemisApResponse response) {
        // The entries go into a new list, so later changes to the response's list do not reach
        // this network.
        themisNetworksResponse = new ArrayList<NetworkResponseEntry>(response.getThemisNetworksResponse());
        themisMinSignalLevel = response.maxSegmentSize;
        // A location is made only when both coordinates differ from -181.0; otherwise any earlier
        // themisLocation stays.
        if (response.getLatitude() != -181.0 && response.getLongitude() != -181.0) {
            themisLocation = new Location("themis");
            themisLocation.setLatitude(response.getLatitude());
            themisLocation.setLongitude(response.getLongitude());
        }
    }

    public boolean isUserProbeEnabled() {
        return userProbeEnabled;
    }

    public void setUserProbeEnabled(boolean enabled) {
        userProbeEnabled = enabled;
    }

    public void setUserProbSuccess(boolean success) {
        userProbeSuccess = success;
    }

    // ----- login state -----

    public void OnLoginSuccess() {
        // A successful login clears these three marks; Themis data, the roaming alert and
        // noConnectReason stay.
        falsePositiveNetwork = false;
        blackListedInPreAuth = false;
        tempBlacklisted = false;
    }

    public boolean isRoamingAlertShown() {
        return roamingAlertShown;
    }

    public void setRoamingAlertShown(boolean shown) {
        roamingAlertShown = shown;
    }

    public boolean isFalsePostiveNetwork() {
        return falsePositiveNetwork;
    }

    public void setFalsePostiveNetwork(boolean falsePositive) {
        falsePositiveNetwork = falsePositive;
    }

    public boolean getSendFalsePositiveRecord() {
        return sendFalsePositiveRecord;
    }

    public void setSendFalsePositiveRecord(boolean send) {
        sendFalsePositiveRecord = send;
    }

    public boolean isBlackListedInPreAuth() {
        return blackListedInPreAuth;
    }

    public void setBlackListedInPreAuth(boolean blackListed) {
        blackListedInPreAuth = blackListed;
    }

    public boolean getManagedQoEFlag() {
        return managedQoE;
    }

    public void setManagedQoEFlag(boolean managed) {
        managedQoE = managed;
    }

    public int getNoConnectReason() {
        return noConnectReason;
    }

    public void setNoConnectReason(int reason) {
        noConnectReason = reason;
    }

    public String getCaptchaURL() {
        return captchaUrl;
    }

    public void setCaptchaURL(String url) {
        captchaUrl = url;
    }

    public void setRedirectionUrl(String url) {
        redirectionUrl = url;
    }

    public void setTCMsg(String msg) {
        tcMsg = msg;
    }

    // ----- copies -----

    /** Empties the network, as after a disconnect. */
    public void clear() {
        // Copying a new network puts every field copy handles back to its initial value, e.g.
        // managedQoE to true, networkId to -1, and connectionStatus to what a new
        // NetworkConnection holds.
        copy(new WifiNetwork());
    }

    /** Takes every value of the other network. */
    public void copy(WifiNetwork other) {
        // Copying from null or from itself changes nothing.
        if (other == null || other == this) {
            return;
        }
        ssid = other.ssid;
        bssid = other.bssid;
        bssidStripped = other.bssidStripped;
        security = other.security;
        capabilities = other.capabilities;
        signalLevel = other.signalLevel;
        frequency = other.frequency;
        hidden = other.hidden;
        networkId = other.networkId;
        // Record lists, auth records, the Themis answer, policy and credential objects are shared
        // with other, so disabling an auth record through one network affects both.
        nwRecord = other.nwRecord;
        nwRecords = other.nwRecords;
        authRecords = other.authRecords;
        currentRecordIndex = other.currentRecordIndex;
        directoryInformationLoaded = other.directoryInformationLoaded;
        tempBlacklisted = other.tempBlacklisted;
        policyAuthMethod = other.policyAuthMethod;
        policyAuthApplied = other.policyAuthApplied;
        cmPolicy = other.cmPolicy;
        // The access-point lists are new lists, so adding to one network's list leaves the other's
        // unchanged.
        accessPoints = new ArrayList<AccessPoint>(other.accessPoints);
        hopOnAccessPoints = new ArrayList<AccessPoint>(other.hopOnAccessPoints);
        uiSignalLevel = other.uiSignalLevel;
        wifiKey = other.wifiKey;
        configured = other.configured;
        preferred = other.preferred;
        exclusive = other.exclusive;
        smcCredential = other.smcCredential;
        eapInnerIdentity = other.eapInnerIdentity;
        eapOuterIdentity = other.eapOuterIdentity;
        passpointFQDN = other.passpointFQDN;
        passpointOperatorFriendlyName = other.passpointOperatorFriendlyName;
        passpointNetwork = other.passpointNetwork;
        passpointConfig = other.passpointConfig;
        themisRankingStatus = other.themisRankingStatus;
        themisNetworksResponse = other.themisNetworksResponse;
        themisLocation = other.themisLocation;
        themisMinSignalLevel = other.themisMinSignalLevel;
        userProbeEnabled = other.userProbeEnabled;
        userProbeSuccess = other.userProbeSuccess;
        roamingAlertShown = other.roamingAlertShown;
        falsePositiveNetwork = other.falsePositiveNetwork;
        sendFalsePositiveRecord = other.sendFalsePositiveRecord;
        blackListedInPreAuth = other.blackListedInPreAuth;
        managedQoE = other.managedQoE;
        noConnectReason = other.noConnectReason;
        captchaUrl = other.captchaUrl;
        redirectionUrl = other.redirectionUrl;
        tcMsg = other.tcMsg;
        // connectionStatus comes from NetworkConnection and is copied as well.
        connectionStatus = other.connectionStatus;
    }

    @Override
    public WifiNetwork clone() {
        try {
            // super.clone copies every field as it is, sharing the record lists and the Themis
            // answer; only the access-point lists are made anew.
            WifiNetwork c = (WifiNetwork) super.clone();
            c.accessPoints = new ArrayList<AccessPoint>(accessPoints);
            c.hopOnAccessPoints = new ArrayList<AccessPoint>(hopOnAccessPoints);
            return c;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public String getLogString() {
        // Includes getAccessType, which reads the current auth record, but never the Wi-Fi key.
        return String.format("ssid=%s bssid=%s security=%s capabilities=%s signal=%d frequency=%d access=%s",
                ssid, bssid, security, capabilities, signalLevel, frequency, getAccessType());
    }

    @Override
    public String toString() {
        // Only the SSID, without quotes or BSSID.
        return ssid;
    }
}
