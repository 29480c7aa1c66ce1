/*
 * Reads partner roaming rules from an XML policy file and decides whether a Wi-Fi network counts
 * as roaming, then shows an alert that holds back the connect or login. initialize builds the rule
 * map (SSID prefix to rule) through AlertConfigParser callbacks and stores the alert handler. Each
 * pre-connect or pre-login event calls isRoaming, which looks up a rule by the network's auth
 * method and checks its exclusions. handleRoamingAlert then shows the rule's alert. While that
 * alert is up, activeRule and a RoamingEvent listener are kept together, and any RoamingEvent
 * dismisses the alert and clears both.
 */
package app.policy;

import android.content.Context;

import app.events3.AlertCallback;
import app.events3.AppEventHandler;
import app.connect.model.ConnectTrigger;
import app.events2.EventCenter;
import app.events2.EventManager;
import app.events2.RoamingEvent;
import app.events2.TypedEventListener;
import app.profile.AlertConfigParser;
import app.profile.ConfigManager;
import app.profile.FileNameWithExtension;
import app.profile.XmlParserBase;
import app.util.FormatUtils;
import app.util.Logger;
import app.util.TextUtil;
import app.wifi.WifiNetwork;

import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class PartnerCMPolicy {
    /**************************************
     * Nested class, enums
     **************************************/
    class ExcludedNetwork {
            private String authMethod;
            private String ssid;

            /**
             * The bssid is stored in the authMethod field after conversion through
             * FormatUtils.convertToOMFormat. compareTo compares against that converted value, so
             * both sides must be built through this constructor.
             */
            public ExcludedNetwork(String ssid, String bssid) {
                this.ssid = ssid;
                this.authMethod = FormatUtils.convertToOMFormat(bssid);
            }

            /**
             * Matches when the SSIDs are equal ignoring case. If this side's stored value is null
             * or empty, it matches any other value. Otherwise both values must be equal ignoring
             * case. For example, an exclusion for "CafeNet" with no bssid matches CafeNet on any
             * access point.
             */
            public boolean compareTo(ExcludedNetwork other) {
                if (ssid.compareToIgnoreCase(other.ssid) == 0) {
                    if (TextUtil.isNullOrEmpty(this.authMethod)) {
                        return true;
                    }
                    String otherAuthMethod = other.authMethod;
                    if (otherAuthMethod != null && this.authMethod.compareToIgnoreCase(otherAuthMethod) == 0) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String toString() {
                if (this.authMethod == null) {
                    return this.ssid;
                }
                return this.ssid + " <" + this.authMethod + ">";
            }
        }

    class NetworkRule {
            private String alertText = null;
            private List<ExcludedNetwork> exclusions = null;
            private String ssidPrefix = null;

            NetworkRule(String ssidPrefix, String alertTxt) {
                this.ssidPrefix = ssidPrefix;
                this.alertText = alertTxt;
                this.exclusions = new LinkedList();
            }

            void addExclusion(ExcludedNetwork network) {
                this.exclusions.add(network);
            }

            /**
             * The receiver of compareTo is each stored exclusion and the argument is built from
             * the live network. So an exclusion that has no bssid covers every BSSID of its SSID,
             * but not the other way round. The first match returns true.
             */
            boolean isExcluded(NetworkRule networkRule, WifiNetwork wifiNetwork) {
                ExcludedNetwork excludedNetwork = new ExcludedNetwork(wifiNetwork.ssid, wifiNetwork.bssid);
                for (ExcludedNetwork excludedNetwork2 : this.exclusions) {
                    if (excludedNetwork2.compareTo(excludedNetwork)) {
                        Logger.info(PartnerCMPolicy.TAG, new Object[]{"Network " + excludedNetwork.toString() + "is excluded from roaming alerts..."});
                        return true;
                    }
                }
                return false;
            }
        }

    public interface RoamingCallback {
        void proceedConnect(WifiNetwork wifiNetwork, ConnectTrigger connectTrigger);
    }

    // Rule whose alert is currently shown.
    private NetworkRule activeRule;
    private boolean alertsEnabled;
    private AppEventHandler alertHandler;
    private TypedEventListener<RoamingEvent> eventListener;
    /**
     * Keyed by SSID prefix. A later addAlert with the same prefix replaces the earlier rule and
     * drops its exclusions.
     */
    private Map<String, NetworkRule> rules = null;
    private static final String TAG = "g";
    private static final FileNameWithExtension policyFile = new FileNameWithExtension("PartnerCMPolicy", "XML");


    /**************************************
     * Private methods
     **************************************/
    private void refreshListener() {
        // Any listener from an earlier alert is detached before the new one is attached, so at
        // most one listener from this object stays attached.
        EventManager.getInstance().detachListener(this.eventListener);
        this.eventListener = new TypedEventListener<RoamingEvent>(RoamingEvent.class) {
            @Override
            public void onEvent(RoamingEvent event) { PartnerCMPolicy.this.clearActiveRule(); }
        };
        EventManager.getInstance().attachListener(this.eventListener);
    }

    private void closeStream(FileInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.error(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Dismisses the shown alert by its text and detaches the listener. It does nothing when no
     * alert is active, which makes repeated calls harmless.
     */
    private void clearActiveRule() {
        NetworkRule networkRule = activeRule;
        if (networkRule == null) {
            return;
        }

        AppEventHandler appEventHandler = alertHandler;
        if (appEventHandler != null) {
            appEventHandler.dismissAlert(networkRule.alertText);
        }
        activeRule = null;
        EventManager.getInstance().detachListener(eventListener);
        eventListener = null;
    }

    /**
     * Returns the first rule whose SSID prefix starts the given auth method, or null for a null or
     * empty value or when nothing matches. HashMap iteration order is unspecified, so when two
     * prefixes both match, which one wins is not defined.
     */
    private NetworkRule findRule(String authMethod) {
        NetworkRule retRule = null;

        if (authMethod != null && authMethod.length() > 0) {
            for (NetworkRule rule : rules.values()) {
                if (authMethod.startsWith(rule.ssidPrefix)) {
                    retRule = rule;
                    break;
                }
            }
        }
        return retRule;
    }

    /**
     * Returns true only if the file exists and parsing threw nothing. Exceptions are logged and
     * swallowed, and rules added before a failure stay in the map.
     */
    private boolean loadFile(File file) {
        boolean retVal = false;

        if (file.exists()) {
            try {
                parseFile(file);
                retVal = true;
            } catch (Exception e) {
                Logger.error(TAG, "Exception occured while loading file...");
                e.printStackTrace();
            }
        }
        return retVal;
    }

    private void parseFile(File file) throws IOException, XmlPullParserException {
        FileInputStream in = null;
        XmlParserBase parser = new AlertConfigParser(new AlertConfigParser.AlertListener() {
            @Override
            public void addAlert(String ssidPrefix, String alertText) {
                NetworkRule networkRule = new NetworkRule(ssidPrefix, alertText);
                rules.put(ssidPrefix, networkRule);
            }

            @Override
            public void enableAlerts(boolean enabled) {
                alertsEnabled = enabled;
            }

            @Override
            public void exludeNetwork(String ssidPrefix, String ssid, String bssid) {
                NetworkRule networkRule = rules.get(ssidPrefix);
                if (networkRule != null) {
                    networkRule.addExclusion(new ExcludedNetwork(ssid, bssid));
                }
            }
        });
        try {
            try {
                in = new FileInputStream(file);
                parser.readXML(in);
            } catch (Exception e) {
                // The inner catch rethrows unchanged; the finally still closes the stream on both
                // success and failure.
                throw e;
            }
        } finally {
            closeStream(in);
        }
    }

    /**
     * Returns true only when the alert handler actually showed the alert. The callers call this
     * only after isRoaming found a rule, so networkRule is expected to be non-null here.
     */
    private boolean handleRoamingAlert(WifiNetwork wifiNetwork, ConnectTrigger trigger, RoamingCallback callback) {
        NetworkRule networkRule = findRule(wifiNetwork.getAuthMethod());

        // Define listener to be called if the user clicks the alert...
        AlertCallback alertCallback = new AlertCallback() {
            @Override
            public void onAccept() {
                // Proceed to login.
                callback.proceedConnect(wifiNetwork, trigger);
            }

            @Override
            public void onDefault() {
                // Broadcast event to ignore the connection; getInstance is static, so the null receiver is never dereferenced.
                OMIgnoreConnectEvent omIgnoreConnectEvent = new OMIgnoreConnectEvent(wifiNetwork);
                ((EventCenter) null).getInstance().broadcast(omIgnoreConnectEvent);
            }
        };

        // Dismissing any previous alert first keeps at most one alert from this object on screen,
        // and this must happen before activeRule is replaced.
        clearActiveRule();

        boolean bShowAlert = false;

        if (alertHandler != null) {
            bShowAlert = alertHandler.showAlert(networkRule.alertText, alertCallback);
        }

        // State is recorded only for an alert that was shown, so a refused or absent handler
        // leaves no listener attached and no active rule.
        if (bShowAlert) {
            refreshListener();
            activeRule = networkRule;
            wifiNetwork.setRoamingAlertShown(true);
        }
        return bShowAlert;
    }


    /**************************************
     * Public methods
     **************************************/
    public boolean isRoaming(WifiNetwork wifiNetwork) {
        boolean bIsRoaming = false;
        // Exclusive networks are never treated as roaming. Otherwise a network is roaming when a
        // rule matches its auth method and none of that rule's exclusions match it.
        if (!wifiNetwork.isExclusive()) {
            NetworkRule rule = findRule(wifiNetwork.getAuthMethod());

            if (rule != null && !rule.isExcluded(rule, wifiNetwork)) {
                bIsRoaming = true;
            }
        }
        return bIsRoaming;
    }

    /**
     * Returns true when the connect should go ahead now, and false when an alert was shown. In
     * that case accepting the alert calls roamingCallback.proceedConnect with the same network and
     * trigger.
     */
    public boolean processPreconnectEvent(OMPreConnectEvent preConnectEvent, RoamingCallback roamingCallback) {
        boolean bSkipConnect = false;

        WifiNetwork wifiNetwork = preConnectEvent.getWifiNetwork();
        ConnectTrigger trigger = preConnectEvent.getConnectionMode();

        // Reset the flag before deciding whether an alert is shown for this network.
        wifiNetwork.setRoamingAlertShown(false);

        if (isRoaming(wifiNetwork))
            bSkipConnect = handleRoamingAlert(wifiNetwork, trigger, roamingCallback);

        return !bSkipConnect;
    }

    /**
     * Returns true when an alert was shown, holding back the login. Accepting it then broadcasts
     * OMLoginEvent.
     */
    public boolean processPreloginEvent(OMPreLoginEvent preLoginEvent) {
        boolean bSkipLogin = false;

        WifiNetwork wifiNetwork = preLoginEvent.getWifiNetwork();

        if (isRoaming(wifiNetwork)) {
            bSkipLogin = handleRoamingAlert(wifiNetwork, preLoginEvent.getConnectionMode(), new RoamingCallback() {
                @Override
                public void proceedConnect(WifiNetwork wifiNetwork, ConnectTrigger trigger) {
                    OMLoginEvent omLoginEvent = new OMLoginEvent(wifiNetwork);
                    EventCenter.getInstance().broadcast(omLoginEvent);
                }
            });
        }

        return bSkipLogin;
    }

    /**
     * The rules map is created before the lookup, so isRoaming works even when no policy file is
     * found; it then returns false for every network. The handler is assigned after loading; if it
     * is null, no alert is ever shown.
     */
    void initialize(Context context, AppEventHandler handler) {
        ConfigManager configManager = ConfigManager.getInstance(context);

        this.rules = new HashMap();
        // These locations are handed to findConfigFile in this order, and it returns the single
        // file to load.
        ConfigManager.ConfigLocation[] locations = {
                ConfigManager.ConfigLocation.AppProfile_PartnerConfig,
                ConfigManager.ConfigLocation.AppProfile,
                ConfigManager.ConfigLocation.AppBundle_PartnerConfig,
        };

        File file = configManager.findConfigFile(locations, policyFile);
        if (file != null) {
            loadFile(file);
            Logger.info(TAG, new Object[]{"Loading from path = " + file.getPath()});
        } else {
            Logger.info(TAG, new Object[]{"File not found fileName = " + policyFile});
        }
        this.alertHandler = handler;
    }
}
