/*
 * The constructor copies each value from the source network, turning its AuthMethod into an
 * access-procedure code and deriving the probe flag and confidence. clone copies every field into
 * a new object made through the no-argument constructor, so a copy handed elsewhere, as
 * NetworkProcessor does before auto-connect, is not affected by later setter calls on the
 * original. The Credentials object is shared between copies by reference, not duplicated. The
 * capabilities and dirId getters never return null. The package-private setters let this package
 * adjust ssid, bssid and delay, while the Wi-Fi key can be set from anywhere.
 */
package app.autoconnect.selector;

import app.connect.model.AuthMethod;
import app.credentials.Credentials;
import com.sollevel.conn.util.NetworkUtil;

/**
 * Snapshot of a Wi-Fi network for the UI, taken from an app.wifi.WifiNetwork: its identity,
 * security, directory data, signal bucket and what the app can do on it. Later changes to the
 * source network do not reach the snapshot.
 */
public class WifiNetwork extends Network2 {
    private String ssid;
    private String bssid;
    private String security;
    private String capabilities;
    private String dirId;
    private String accessType;
    private String wifiKey;
    private String captchaUrl;
    private Credentials credential;
    private boolean ipassNetwork;
    private boolean requiresAuthentication;
    private boolean requiresCredentials;
    private boolean supportsPsk;
    private boolean supportsEap;
    private boolean autoConnectable;
    private boolean fhis2Probe;
    private int uiSignalLevel;
    private int confidence;
    /**
     * Time stamp in ms set when the network reaches the associated state, 0 before.
     */
    private long delay;

    /**
     * Used by clone(), which fills the fields itself.
     */
    WifiNetwork() {
        super("wifi");
    }

    WifiNetwork(app.wifi.WifiNetwork network) {
        super("wifi");
        this.ssid = network.getSSID();
        this.bssid = network.getBSSID();
        this.security = network.getSecurity();
        this.capabilities = network.getCapabilities();
        this.dirId = network.getDirID();
        AuthMethod method = network.getAccessType();
        // With no AuthMethod, the access type becomes an empty string rather than null.
        this.accessType = method != null ? NetworkUtil.getAccessProcedure(method) : "";
        this.wifiKey = network.getWifiKey();
        this.captchaUrl = network.getCaptchaURL();
        this.credential = network.getSMCCredential();
        this.ipassNetwork = network.isIpassIdentifiedNetwork();
        this.requiresAuthentication = network.supportsAuthentication();
        this.requiresCredentials = network.requiresUsernamePassword();
        this.supportsPsk = network.requiresPsk();
        this.supportsEap = network.supportsEap();
        this.autoConnectable = network.isAutoConnectable();
        // True only when the method is FHIS2 and the source network has user probing enabled; any
        // other method gives false.
        this.fhis2Probe = method == AuthMethod.FHIS2 && network.isUserProbeEnabled();
        this.uiSignalLevel = network.getUISignalLevel();
        // Directory networks are known for sure; others get the confidence Themis predicts.
        this.confidence = network.isDirectoryNetwork() ? 5 : network.getThemisDerivedConfidence();
    }

    @Override
    public synchronized WifiNetwork clone() {
        // The no-argument constructor leaves every field at its default, and the lines below fill
        // each one, delay included; a field added to the class must also be copied here.
        WifiNetwork wn = new WifiNetwork();
        wn.ssid = ssid;
        wn.bssid = bssid;
        wn.security = security;
        wn.capabilities = capabilities;
        wn.dirId = dirId;
        wn.accessType = accessType;
        wn.wifiKey = wifiKey;
        wn.captchaUrl = captchaUrl;
        wn.credential = credential;
        wn.ipassNetwork = ipassNetwork;
        wn.requiresAuthentication = requiresAuthentication;
        wn.requiresCredentials = requiresCredentials;
        wn.supportsPsk = supportsPsk;
        wn.supportsEap = supportsEap;
        wn.autoConnectable = autoConnectable;
        wn.fhis2Probe = fhis2Probe;
        wn.uiSignalLevel = uiSignalLevel;
        wn.confidence = confidence;
        wn.delay = delay;
        return wn;
    }

    /**
     * Access procedure code of the network, e.g. "GI" or "FH.2"; empty for an unknown one.
     */
    public String getAccessType() {
        return accessType;
    }

    /**
     * The captcha page that the network's login asks the user to solve, null before one.
     */
    public String getCaptchaUrl() {
        return captchaUrl;
    }

    public String getCapabilities() {
        // A null capability string is returned as an empty one, so callers can search it without a
        // null check.
        return capabilities != null ? capabilities : "";
    }

    /**
     * 5 for a directory network, else the Themis predicted success (-1 when unknown).
     */
    public int getConfidence() {
        return confidence;
    }

    public Credentials getCredential() {
        return credential;
    }

    public String getDirId() {
        // A missing directory id is returned as an empty string.
        return dirId != null ? dirId : "";
    }

    public String getSecurity() {
        return security;
    }

    public String getSsid() {
        return ssid;
    }

    public int getUiSignalLevel() {
        return uiSignalLevel;
    }

    public String getWifiKey() {
        return wifiKey;
    }

    public boolean isAutoConnectable() {
        return autoConnectable;
    }

    /**
     * True when the connection is an FHIS2 login that Themis asked to probe.
     */
    public boolean isFhis2Probe() {
        return fhis2Probe;
    }

    /**
     * True for a network that the directory or Themis identifies.
     */
    public boolean isIpassNetwork() {
        return ipassNetwork;
    }

    /**
     * True when the app logs into the network itself.
     */
    public boolean requiresAuthentication() {
        return requiresAuthentication;
    }

    /**
     * True when that login needs the user's username and password.
     */
    public boolean requiresCredentials() {
        return requiresCredentials;
    }

    void setBssid(String bssid) {
        this.bssid = bssid;
    }

    void setDelay(long delay) {
        // Set by this package, per the field's doc when the network reaches the associated state;
        // clone carries it over.
        this.delay = delay;
    }

    void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Unlike the other setters this one is public, so code outside the package can change the key
     * on a snapshot or on a clone of one.
     */
    public void setWifiKey(String wifiKey) {
        this.wifiKey = wifiKey;
    }

    public boolean supportsEap() {
        return supportsEap;
    }

    public boolean supportsPsk() {
        return supportsPsk;
    }

    String toCompactString() {
        // For example, ssid "Cafe" with security "WPA" gives "Cafe(WPA,i)" when ipassNetwork is
        // true and "Cafe(WPA)" otherwise.
        return String.format("%s(%s%s)", ssid, security, ipassNetwork ? ",i" : "");
    }

    @Override
    public String toString() {
        // Prints identity, security and access type only; wifiKey and the credential are left out
        // of the text.
        return String.format("ssid=%s bssid=%s security=%s access=%s", ssid, bssid, security, accessType);
    }
}
