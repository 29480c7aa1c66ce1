/*
 * Tracks the device's Wi-Fi link and drives connection attempts through the platform WifiManager.
 * connect, saveConfiguration and updatekey find, delete, add and enable saved WifiConfiguration
 * entries, and connect also arms an association timeout and sets connectPending. Three event-bus
 * receivers, subscribed by initialize, feed Wi-Fi, network and supplicant state into handlers that
 * update currentNetwork, linkState, supplicantState and the associated, timedOut and
 * connectPending flags. These handlers turn each transition into a WifiLinkEvent for the single
 * WifiLinkListener given at construction. From Q on, network and passpoint suggestions go through
 * WifiSuggestionManager, whose change callbacks are passed on to a SuggestionStateListener.
 */
package app.wifi;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.net.wifi.hotspot2.pps.Credential;
import android.net.wifi.hotspot2.pps.HomeSp;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.autoconnect.selector.NetworkConfigRemovalChecker;
import app.connect.model.LinkState;
import app.connect.model.SupplicantStatus;
import app.core.BoolFlags;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.Credentials;
import app.profile.WifiNetworkRecord;
import app.util.CoreUtil;
import app.util.DeviceIdentifier;
import app.util.TextUtil;

import com.sollevel.conn.wlan.data.WifiSuggestion;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements the suggestion change callback so that, once registered in the constructor on Q and
 * later, WifiSuggestionManager changes reach the registered SuggestionStateListener through
 * onSuggestionChangeState.
 */
public class WifiConnectionManager implements WifiSuggestionManager.SuggestionChangeListener {
    private static final String LOG_TAG = "OM.WifiManager";
    private static final String LOG_LOCK = "OM.WifiLockManager";
    /**
     * Acts as a marker for "no Wi-Fi state event seen yet": handleWifiStateChange compares
     * wifiState with it so the first event after construction only records the state and sends
     * neither a disconnect nor a scan.
     */
    private static final int WIFI_STATE_UNKNOWN = WifiManager.WIFI_STATE_UNKNOWN;
    /**
     * The only message code posted to timeoutHandler; cancelTimeout and armTimeout remove and post
     * it, and TimeoutHandler ignores any other code.
     */
    private static final int MSG_TIMEOUT = 2;
    /**
     * Default association timeout in milliseconds (30 s); armTimeout doubles it to 60000 ms for
     * directory 802.1x networks.
     */
    private static final long DEF_ASSOC_TIMEOUT = 30000L;
    /**
     * ADD_ENABLE and ADD_SAVE are bit flags combined into the ops argument of addConfiguration,
     * for example ADD_ENABLE | ADD_SAVE = 3 enables and then saves; 0 does neither.
     */
    private static final int ADD_ENABLE = 1;
    private static final int ADD_SAVE = 2;
    /**
     * Compared with the supplicant error code passed to handleSupplicantDisconnect to tell a
     * failed 802.1x authentication from other disconnects.
     */
    private static final int ERROR_AUTHENTICATING = 1;

    /**
     * Consulted by delete(WifiConfiguration, boolean) before removing a saved network; while it is
     * null every removal goes ahead without a check.
     */
    private NetworkConfigRemovalChecker configChecker;
    private Context context;
    private WifiManager wifiManager;
    /**
     * The network whose link is being tracked; replaced by connect and by updateConnectionInfo
     * when the SSID changes, and cleared on a reported disconnect. Every event is built from
     * currentNetwork.clone() rather than from this object.
     */
    private WifiNetwork currentNetwork;
    /**
     * Configuration of the last attempt started by connect; assigned there before
     * setHighestPriority, which writes its networkId and priority.
     */
    private WifiConfiguration activeConfig;
    private EventCenter eventBus;
    private WifiLinkListener linkListener;
    /**
     * Last link state accepted by handleNetworkState; reset to LINK_IDLE at the start of each
     * attempt. TimeoutHandler reads it to choose between an IP failure and an association failure.
     */
    private LinkState linkState = LinkState.LINK_IDLE;
    /**
     * Supplicant state from the previous supplicant event; it is stored only at the end of
     * onSupplicantStateChanged, so handleSupplicantDisconnect sees the state that came before
     * DISCONNECTED.
     */
    private SupplicantStatus supplicantState = SupplicantStatus.UNINITIALIZED;
    /**
     * Last adapter state handled by handleWifiStateChange, starting at the unknown marker.
     */
    private int wifiState = WIFI_STATE_UNKNOWN;
    /**
     * Created by initialize, so both stay null until it has run.
     */
    public WifiLockHolder fullLock, scanOnlyLock;

    private StateChangeListener stateChangeListener;
    private NetworkChangeListener networkChangeListener;
    private SupplicantListener supplicantListener;

    private WifiSuggestionManager suggestionManager;

    private SuggestionStateListener suggestionListener;

    /**
     * Built during field initialisation, so it binds to the Looper of the thread that constructs
     * this manager; that thread must have one or construction throws, and timeout messages are
     * handled on that thread.
     */
    private Handler timeoutHandler = new TimeoutHandler();
    /**
     * Read by isConnectedOrConnecting, which treats the 10 s after this time as still connecting;
     * 0 places that window long in the past.
     */
    private long connectStartTime = 0; // set if we start attempt to associate

    private boolean associated = false; // flag indicating successful association without a subsequent disconnect
    private boolean timedOut = false; // flag indicating a previous timeout while waiting for IP or association events
    private boolean connectPending = false; // flag indicating a connection attempt is in progress

    /**
     * The listener is fixed here and is the only receiver of link events; event subscriptions are
     * not made until initialize.
     */
    public WifiConnectionManager(Context context, WifiLinkListener linkListener) {
        ConnectionLog.info(LOG_TAG, String.format("constructor %d", hashCode()));
        this.context = context;
        this.linkListener = linkListener;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // An empty placeholder so handlers can read currentNetwork fields before any connect; its
        // empty SSID makes the SSID checks in the handlers skip events.
        currentNetwork = new WifiNetwork("", "", "", 0, 0.0, "");
        eventBus = EventCenter.getInstance();
        stateChangeListener = new StateChangeListener();
        networkChangeListener = new NetworkChangeListener();
        supplicantListener = new SupplicantListener();
        // The suggestion manager exists only from Q on; on earlier versions suggestionManager
        // stays null and most suggestion methods return -1 or false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            suggestionManager = WifiSuggestionManager.getInstance(context);
            suggestionManager.registerSuggestionChangeListener(this);
        }
    }

    /**
     * Handles network state changes received from {@link NetworkChangeListener}.
     */
    private void handleNetworkState(LinkState state, String bssid, NetworkInfo networkInfo) {
        // Called by NetworkChangeListener for each network-state event. It forwards the matching
        // WifiLinkEvent and then records the state for duplicate and IP-phase checks, except for
        // the early return below.
        ConnectionLog.info(LOG_TAG, "onNetworkStateChanged", " BSSID: ", bssid, " detailed state: ", state);

        // Connection info is refreshed only for non-disconnect states, so a disconnect never runs
        // updateConnectionInfo's SSID-change path, which would arm a timeout and report a new
        // connecting attempt.
        if (!isDisconnectState(state)) {
            updateConnectionInfo(bssid, networkInfo);
        }

        WifiLinkEvent linkEvent;
        switch (state) {
            case LINK_DISCONNECTING:
                linkEvent = new LinkDisconnectingEvent(currentNetwork.clone());
                notifyLinkEvent(linkEvent);
                break;
            case LINK_DISCONNECTED:
            case LINK_FAILED:
                // The pending association timer is dropped so TimeoutHandler does not also report
                // a failure for an attempt that has already ended.
                cancelTimeout();
                // we get disconnected before receiving ip address.
                if (linkState == LinkState.LINK_OBTAINING_IPADDR && !timedOut) {
                    // timedOut is checked on the line above because TimeoutHandler has already
                    // sent LinkIPFailedEvent when the timer fired first; this keeps a single IP
                    // failure per attempt.
                    ConnectionLog.error(LOG_TAG, "failed to obtain ip!");
                    linkEvent = new LinkIPFailedEvent(currentNetwork.clone());
                    notifyLinkEvent(linkEvent);
                }

                // A disconnect is reported only when an attempt was pending or association had
                // been reached. For 802.1x networks on Lollipop and later it is left to
                // handleSupplicantDisconnect, which reports it from the supplicant DISCONNECTED
                // state instead.
                if ((connectPending || associated) && !isLollipopAnd8021x(currentNetwork)) {
                    ConnectionLog.info(LOG_TAG, "disconnected from", currentNetwork.ssid, currentNetwork.bssid);
                    linkEvent = new LinkDisconnectedEvent(currentNetwork.clone());
                    notifyLinkEvent(linkEvent);
                    currentNetwork.clear();
                    connectPending = false;
                }

                // reset link state after DISCONNECTED or FAILED
                linkState = LinkState.LINK_IDLE;
                // Clearing associated makes isAssociated depend on WifiUtil alone until the next
                // CONNECTED state.
                associated = false;
                break;
            case LINK_CONNECTING:
                // The empty SSID of the placeholder means no attempt is tracked, so no connecting
                // event or pending flag is raised for it.
                if (!isEmptyString(currentNetwork.getSSID())) {
                    linkEvent = new LinkConnectingEvent(currentNetwork.clone());
                    notifyLinkEvent(linkEvent);
                    connectPending = true;
                }
                break;
            case LINK_CONNECTED:
                // connectPending is cleared before the duplicate check, so even a repeated
                // CONNECTED ends the pending attempt.
                connectPending = false;
                // don't pass on a duplicate CONNECTED event
                if (linkState == LinkState.LINK_CONNECTED) {
                    ConnectionLog.info(LOG_TAG, "ignoring duplicate CONNECTED state");
                    break;
                }
                // Marking association and cancelling the timer here stops TimeoutHandler from
                // reporting a failure after a successful connect.
                associated = true;
                cancelTimeout();
                linkEvent = new LinkConnectedEvent(currentNetwork.clone());
                notifyLinkEvent(linkEvent);
                break;
            case LINK_OBTAINING_IPADDR:
                ConnectionLog.info(LOG_TAG, "obtaining ip address");

                // As for LINK_CONNECTING, the IP phase is reported only while a network with an
                // SSID is tracked.
                if (!isEmptyString(currentNetwork.getSSID())) {
                    linkEvent = new ObtainIPAddrEvent(currentNetwork.clone());
                    notifyLinkEvent(linkEvent);
                }
                break;
            case LINK_AUTHENTICATING:
                linkEvent = new LinkAuthenticatingEvent(currentNetwork.clone());
                notifyLinkEvent(linkEvent);
                break;
            case LINK_SCANNING:
            case VERIFYING_POOR_LINK:
            case UNKNOWN:
                // Returning early keeps linkState at LINK_OBTAINING_IPADDR through these transient
                // states, so a later disconnect still reports LinkIPFailedEvent and a timeout
                // still reports an IP failure rather than an association failure.
                if (linkState == LinkState.LINK_OBTAINING_IPADDR) {
                    return;
                }
                break;
        }

        // Recorded last so the duplicate-CONNECTED check and the IP-phase checks above compare
        // against the previous state.
        linkState = state;
    }

    /**
     * Handles a supplicant DISCONNECTED state: reports an invalid key, a failed 802.1x
     * authentication or a disconnect from an 802.1x network.
     */
    private void handleSupplicantDisconnect(int reason) {
        // supplicantState still holds the state before this DISCONNECTED, because
        // onSupplicantStateChanged stores the new state only after calling here.
        ConnectionLog.info(LOG_TAG, "Last Supplicant state:", supplicantState);
        WifiNetworkRecord profileEntry = currentNetwork.nwRecord;
        // A network without a profile record counts as not 802.1x.
        boolean is8021x = profileEntry != null ? profileEntry.is8021X() : false;
        // A drop during FOUR_WAY_HANDSHAKE is reported as an invalid key only for networks with a
        // record that is not 802.1x; other networks return early and keep connectPending
        // unchanged.
        if (supplicantState == SupplicantStatus.FOUR_WAY_HANDSHAKE) {
            if (currentNetwork.nwRecord == null || is8021x) {
                return;
            }
            notifyLinkEvent(new WifiKeyInvalidEvent(currentNetwork.clone()));
            cancelTimeout();
        } else {
            // Reason code 1 on an 802.1x network is reported as a failed authentication, and the
            // timer is cancelled so no association failure follows.
            if (is8021x && reason == ERROR_AUTHENTICATING) {
                ConnectionLog.error(LOG_TAG, "8021x authentication failed");
                notifyLinkEvent(new LinkAuthenticationFailed(currentNetwork.clone()));
                cancelTimeout();
            } else {
                // Any other disconnect is reported here only for 802.1x networks on Lollipop and
                // later, which handleNetworkState leaves out; with no tracked SSID there is
                // nothing to report.
                if (!isLollipopAnd8021x(currentNetwork) || isEmptyString(currentNetwork.ssid)) {
                    return;
                }
                ConnectionLog.info(LOG_TAG, "disconnected from 8021x network - ", currentNetwork.ssid, currentNetwork.bssid);
                notifyLinkEvent(new LinkDisconnectedEvent(currentNetwork.clone()));
                currentNetwork.clear();
            }
        }
        // Reached only by the three reporting branches; every early return above leaves
        // connectPending as it was.
        connectPending = false;
    }

    /**
     * Called by StateChangeListener with the new state first. The event's previous state is only
     * logged; decisions use the wifiState field instead.
     */
    private void handleWifiStateChange(int newWifiState, int prevWifiState) {
        ConnectionLog.info(LOG_TAG, "Received Wi-Fi status changed from " + getHumanReadableWifiState(prevWifiState) + " to " + getHumanReadableWifiState(newWifiState));
        if (newWifiState == WifiManager.WIFI_STATE_DISABLED) {
            ConnectionLog.info(LOG_TAG, "WIFI disabled - sending LinkDisconnected");
            // When the adapter is turned off during tracking, listeners get a disconnect for the
            // current network; the first event after construction sends nothing.
            if (wifiState != WIFI_STATE_UNKNOWN) {
                WifiLinkEvent linkEvent = new LinkDisconnectedEvent(currentNetwork.clone());
                connectPending = false;
                notifyLinkEvent(linkEvent);
            }
            ConnectionLog.info(LOG_TAG, "WIFI disabled");
        } else if (newWifiState == WifiManager.WIFI_STATE_ENABLED) {
            // wifi enabled: initiate a wifi scan
            if (wifiState != WIFI_STATE_UNKNOWN) {
                // A scan is requested through WifiUtil only on P and later, and its result is only
                // logged.
                if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.P) {
                    boolean scanStatus = WifiUtil.getsInstance(context).startScan();
                    ConnectionLog.info(LOG_TAG, "startScan returned", scanStatus);
                }
            }
        }
        // Stored last so both checks above compare with the state seen before this event.
        wifiState = newWifiState;
    }

    /**
     * Removes the queued association timeout, doing nothing when none is queued; timedOut is left
     * unchanged.
     */
    private void cancelTimeout() {
        if (timeoutHandler.hasMessages(MSG_TIMEOUT)) {
            ConnectionLog.info(LOG_TAG, "remove timeout message");
            timeoutHandler.removeMessages(MSG_TIMEOUT);
        }
    }

    /**
     * Removes one saved configuration, consulting the removal checker, then saves. A null config
     * returns false without saving; the save is attempted even when removal failed, and true needs
     * both to succeed.
     */
    private boolean removeConfiguration(WifiConfiguration config) {
        boolean removed = false, saved = false;

        if (config != null) {
            ConnectionLog.info(LOG_TAG, String.format("removeNetworkConfig WiFiNetwork %s (%d)", config.SSID, config.networkId));
            removed = delete(config, false);
            ConnectionLog.info(LOG_TAG, String.format("removeNetworkConfig WiFiNetwork: removeNetwork returned %b %s (%d)", removed, config.SSID, config.networkId));

            saved = wifiManager.saveConfiguration();
            ConnectionLog.info(LOG_TAG, String.format("disconnect WiFiNetwork: saveConfiguration returned %b", saved));

        }
        return removed && saved;
    }

    /**
     * Called at the start of each new attempt by connect and updateConnectionInfo so that the
     * IP-phase and duplicate checks do not carry over.
     */
    private void resetLinkState() {
        // reset link state to IDLE
        linkState = LinkState.LINK_IDLE;
    }

    /**
     * Sends the event for the network exactly as passed; callers hand in a clone of
     * currentNetwork.
     */
    private void notifyAssociationFailed(WifiNetwork network) {
        WifiLinkEvent linkEvent = new LinkAssociationFailedEvent(network);
        notifyLinkEvent(linkEvent);
    }

    /**
     * Any earlier timer is replaced, so only one association timeout is queued at a time. timedOut
     * is cleared after posting so this attempt can report its own IP failure on disconnect.
     */
    private void armTimeout(WifiNetwork network) {
        // set timer to monitor if we fail to associate
        cancelTimeout();
        // For example, a directory profile that is 802.1x waits 60000 ms; a directory PSK network
        // or one without a record waits 30000 ms.
        long when = DEF_ASSOC_TIMEOUT;

        // directory 802.1x networks time out after 60 sec, others after 30 sec

        if (network.nwRecord != null &&
                network.nwRecord.getSource() == WifiNetworkRecord.ProfileSource.DIRECTORY &&
                network.nwRecord.is8021X()) {
            when = DEF_ASSOC_TIMEOUT * 2;
        } // else use the default.

        timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, when);
        timedOut = false;
    }

    private boolean setHighestPriority(WifiNetwork network) {
        List<WifiConfiguration> list = null;
        try {
            // A SecurityException leaves list null, and the method then returns true without
            // changing any priority.
            list = wifiManager.getConfiguredNetworks();
        } catch (SecurityException se) {
            ConnectionLog.error(LOG_TAG, "setHighestPriority: ", se.getMessage());
        }
        if (list != null) {
            int max = 0;

            // Take the priority of the first enabled config with the same SSID, plus one
            for (WifiConfiguration c : list) {
                if (c.status != WifiConfiguration.Status.DISABLED &&
                            c.priority >= 0) {
                    if (matchesSsid(c, network.getSSID())) {
                        max = c.priority + 1;
                        break;
                    }
                }
            }

            // A new configuration carrying only the network id and the chosen priority is passed
            // to updateNetwork. If no enabled entry with this SSID has a non-negative priority,
            // max stays 0.
            WifiConfiguration config = new WifiConfiguration();
            config.networkId = network.networkId;
            config.priority = max;

            int newNetworkId = wifiManager.updateNetwork(config);

            // activeConfig takes updateNetwork's result before it is checked, so on failure its
            // networkId becomes -1 while the network object keeps its own id.
            activeConfig.networkId = newNetworkId;
            activeConfig.priority = max;

            if (newNetworkId == -1) {
                ConnectionLog.error(LOG_TAG, String.format("FAILED TO UPDATE NETWORK ID %d TO WITH PRIORITY %d",
                        config.networkId, config.priority));
                network.networkId = config.networkId;
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a one-line log summary of a saved configuration.
     */
    private String describeConfig(WifiConfiguration w) {
        StringBuilder sb = new StringBuilder();
        sb.append("ID: ")
                .append(w.networkId)
                .append(" SSID: ")
                .append(w.SSID)
                .append(" BSSID: ")
                .append(w.BSSID)
                .append(" PRIO: ")
                .append(w.priority)
                .append(" STATUS: ");

        // status indexes the platform's Status.strings names when in range; larger values are
        // appended as the raw number.
        if (w.status < WifiConfiguration.Status.strings.length) {
            sb.append(WifiConfiguration.Status.strings[w.status]);
        } else {
            sb.append(w.status);
        }
        return sb.toString();
    }

    /**
     * Describes a WifiConfiguration for logging, masking the password, the user name and
     * the anonymous identity of 802.1x networks.
     *
     * @param config      the configuration to describe
     * @param accessPt    the network the configuration belongs to
     * @param credentials the credentials used for the network, may be null
     * @param plain       if true the password is not masked
     * @return the filtered description
     */
    private String wifiConfigToString2(final WifiConfiguration config,
                                             final WifiNetwork accessPt,
                                             final Credentials credentials,
                                             final boolean plain) {
        final StringBuilder builder = new StringBuilder();

        final String standardToString;

        // With either argument null a fixed text is returned and nothing is read from the
        // configuration.
        if (config != null && accessPt != null) {

            standardToString = config.toString();


            // Non-802.1x networks: return the standard output unchanged.
            if (accessPt.nwRecord != null && accessPt.nwRecord.is8021X() == false) {
                ConnectionLog.info(LOG_TAG, "wifiConfigToString(): Not an 802.1x network. "
                        + "Returning WifiConfiguration.toString() AS IS");
                return standardToString;
            }

            // A null credentials object or a null password both lead to an empty password, which
            // leaves the password text unmasked.
            String password = "";

            if (credentials != null) {
                password = credentials.getPassword();
            }
            if (password == null) {
                password = "";
            }

            // Mask of the password's length.
            for (int pwInd = 0; pwInd < password.length(); pwInd++) {
                // For example a four-character password becomes "****", so the log shows its
                // length but not its characters.
                builder.append('*');
            }

            // Get the String as is.
            String filteredString = standardToString;

            try {
                // The empty-password case is excluded because String.replace with an empty target
                // inserts the replacement between every character.
                if (!plain && password.length() > 0) {
                    ConnectionLog.info(LOG_TAG, "wifiConfigToString(): Modifying WifiConfiguration.toString() for 802.1x");
                    filteredString = filteredString.replace(password, builder.toString());
                }

                if (credentials != null && !TextUtil.isNullOrEmpty(credentials.getUsername())) {
                    // The user name is replaced by the form CoreUtil.getLogFilteredString returns
                    // with argument 2, wrapped by CoreUtil.addEncDelimiter.
                    String filteredUsername = CoreUtil.getLogFilteredString(credentials.getUsername(), 2);
                    filteredUsername = CoreUtil.addEncDelimiter(filteredUsername);
                    filteredString = filteredString.replace(credentials.getUsername(), filteredUsername);
                }

                // Replacing anonymous identities string with '*****' in eap string
                if (context.getResources().getBoolean(BoolFlags.production_build) && android.os.Build.VERSION.SDK_INT >= android.os
                        .Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    String aniString = config.enterpriseConfig.getAnonymousIdentity();
                    if(!TextUtil.isNullOrEmpty(aniString)) {
                        filteredString = filteredString.replace(aniString, "*****");
                    }
                }

            } catch (Exception exc) {
                // Because filteredString is rebuilt step by step, an exception here returns
                // whatever masking was done before it was thrown.
                ConnectionLog.error(LOG_TAG, exc.getMessage());
            }
            return filteredString;
        } else {
            return "config or accessPt is null";
        }
    }


    /**
     * Maps the five WifiManager adapter-state constants to their names for logs; any other value
     * gives a generic text.
     */
    public static String getHumanReadableWifiState(int state) {
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLED:
                return "WIFI_STATE_DISABLED";
            case WifiManager.WIFI_STATE_DISABLING:
                return "WIFI_STATE_DISABLING";
            case WifiManager.WIFI_STATE_ENABLED:
                return "WIFI_STATE_ENABLED";
            case WifiManager.WIFI_STATE_ENABLING:
                return "WIFI_STATE_ENABLING";
            case WifiManager.WIFI_STATE_UNKNOWN:
                return "WIFI_STATE_UNKNOWN";
            default:
                return "Some other state!";
        }

    }

    /**
     * Builds a configuration from the network and credentials, adds it, stores the new id in the
     * network and marks it configured, then enables and saves as ops asks. connect and
     * saveConfiguration pass 0; updatekey passes ADD_ENABLE.
     */
    private WifiConfiguration addConfiguration(WifiNetwork network, int ops, Credentials credentials) {
        WifiConfiguration config = new WifiConfiguration();
        network.updateWifiConfiguration(context, config, credentials);
        ConnectionLog.info(LOG_TAG, "addConfiguration:Updated Configuration " + wifiConfigToString2(config, network, credentials, false));
        int networkId = -1;
        try {
            // A SecurityException leaves networkId at -1, the same value addNetwork returns on
            // failure, so both cases return null below.
            networkId = wifiManager.addNetwork(config);
        } catch (SecurityException se) {
            ConnectionLog.error(LOG_TAG, "addNetwork : ", se.getMessage());
        }
        if (networkId == -1) {
            return null;
        }
        config.networkId = networkId;
        ConnectionLog.info(LOG_TAG, "addConfiguration:Network Id from addNetwork " + String.valueOf(config.networkId));
        network.setNetworkId(networkId);
        network.setConfigured(true);

        // When enabling or saving fails the method returns null, but the entry is already added
        // and the network already carries its id and configured flag.
        if ((ops & ADD_ENABLE) != 0) {
            if (!enableNetwork(network, false)) {
                return null;
            }
        }
        if ((ops & ADD_SAVE) != 0) {
            if (!saveConfig()) {
                return null;
            }
        }
        ConnectionLog.info(LOG_TAG, "addConfiguration:Returned config " + wifiConfigToString2(config, network, credentials, false));
        return config;
    }

    /**
     * Returns the suggestion manager's result code, or -1 when there is no manager or the version
     * is below R; savePasspointConfiguration treats 0 as success.
     */
    private int addPasspoints(List<PasspointConfiguration> passpoints) {
        if (suggestionManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return suggestionManager.addPasspointSuggestions(passpoints);
        return -1;
    }


    private void updateConnectionInfo(String bssid, NetworkInfo networkInfo) {
        // Reads the platform connection info and either starts tracking a new SSID or refreshes
        // BSSID and signal for the current one. Both the network and supplicant handlers call it
        // for any state that is not a disconnect.
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            ConnectionLog.error(LOG_TAG, "getConnectionInfo() is null!");
            return;
        }

        String wifiInfo = info.toString();

        ConnectionLog.info(LOG_TAG, "Current Connection Info: ",
                info.getMacAddress() != null ?
                        CoreUtil.obfuscateParam(wifiInfo, info.getMacAddress().toString(), 1, true) : wifiInfo);

        // A network id of -1 means no saved network is connected, so nothing is tracked or
        // changed.
        if (info.getNetworkId() != -1) {
            String ssid = TextUtil.null2Empty(info.getSSID());
            String bssids = TextUtil.null2Empty(info.getBSSID());

            // "<unknown ssid>" is the text the platform reports when the SSID is hidden from the
            // caller. The fallback to NetworkInfo extra info applies only once the supplicant has
            // completed and a NetworkInfo was passed; the supplicant path passes null.
            if (ssid.equals("<unknown ssid>") || ssid.isEmpty())  {
                ConnectionLog.info(LOG_TAG, "SSID is <unknown ssid> or empty.");

                // fall back on the NetworkInfo extra info once the supplicant has completed
                if (info.getSupplicantState() == SupplicantState.COMPLETED && networkInfo != null) {
                    ConnectionLog.info(LOG_TAG, "current ssid:", networkInfo.getExtraInfo());
                    ssid = TextUtil.null2Empty(networkInfo.getExtraInfo());
                    bssids = TextUtil.null2Empty(bssid);
                }
            }

            int signal = info.getRssi();

            String cleanSsid = ssid;

            // From API 17 the platform reports UTF-8 SSIDs in double quotes, so they are stripped
            // to compare with currentNetwork.ssid, which holds the bare name.
            if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // strip the quotes around the SSID
                cleanSsid = WifiNetwork.stripSsidQuotes(ssid);
            }

            // If the SSID is still unknown after the fallback, tracking is left untouched.
            if (cleanSsid == null || cleanSsid.length() <= 0 || cleanSsid.equals("<unknown ssid>")) {
                return;
            }

            // Any change of SSID, including the first one seen after a clear, is treated as a new
            // connecting attempt.
            if (!cleanSsid.equals(currentNetwork.ssid)) {
                ConnectionLog.info(LOG_TAG,
                        "connecting ssid changed,",
                        "Previous:", currentNetwork.ssid,
                        "Current:", cleanSsid);

                // The network tracked before is ended with a disconnect event before the new one
                // replaces it.
                if (!isEmptyString(currentNetwork.ssid)) {
                    WifiLinkEvent linkEvent = new LinkDisconnectedEvent(currentNetwork.clone());
                    connectPending = false;
                    notifyLinkEvent(linkEvent);
                    currentNetwork.clear();
                }

                // new network
                currentNetwork = new WifiNetwork(cleanSsid, "", buildEncryptionTags(), 0, 0.0, getSecurity());

                // A new WifiNetwork is built with the encryption tags and security type read from
                // the saved configuration of the current connection.
                currentNetwork.setBssid(bssids);
                currentNetwork.setSignal(signal);

                // Passpoint details come from the connection info on Q and later, and from the
                // saved configuration on M to P.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    currentNetwork.setPasspointOperatorFriendlyName(info.getPasspointProviderFriendlyName());
                    currentNetwork.setPasspointFQDN(info.getPasspointFqdn());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    WifiConfiguration wifiConfiguration = getWifiConfig(info.getNetworkId());
                    if (wifiConfiguration != null) {
                        currentNetwork.setPasspointOperatorFriendlyName(wifiConfiguration.providerFriendlyName);
                        currentNetwork.setPasspointFQDN(wifiConfiguration.FQDN);
                        currentNetwork.setIsPasspointNetwork(wifiConfiguration.isPasspoint());
                    }
                }
                // This path counts as a new attempt even when connect did not start it: the link
                // state is reset, the association timer armed and a connecting event sent.
                resetLinkState();
                // start association timer
                armTimeout(currentNetwork);

                WifiLinkEvent linkEvent = new LinkConnectingEvent(currentNetwork.clone());
                notifyLinkEvent(linkEvent);
                connectPending = true;
            } else {
                // same network: update access point and signal
                if (bssids != null && bssids.length() > 0 && !bssids.equals("00:00:00:00:00:00")) {
                    // An empty or all-zero BSSID is ignored, so the last valid access point is
                    // kept.
                    currentNetwork.setBssid(bssids);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Frequency exists from Lollipop on; only readings with a positive
                        // frequency and an RSSI above -127 are added to the hop list.
                        if(info.getFrequency() > 0 && info.getRssi() > -127) {
                            currentNetwork.addHopOnAccessPoint(bssids, info.getRssi(), info.getFrequency());
                        }
                    }
                }
                // The signal is updated even when the BSSID reading was unusable.
                currentNetwork.setSignal(signal);
            }
        }
    }

    /**
     * method will build WifiSuggestions object from Wifi networks.
     * WPA2 networks are suggested directly with their key and left out of the result.
     *
     * @param wifiNetworkList list of WifiNetworks.
     * @return set of WifiSuggestion objects.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Set<WifiSuggestion> buildSuggestions(Collection<WifiNetwork> wifiNetworkList) {

        // Only networks whose SSID passes WifiUtil.isValidSSID are used; each gets priority 2, or
        // 1 for a premium network.
        Set<WifiSuggestion> suggestions = new HashSet<WifiSuggestion>();

        for (WifiNetwork network : wifiNetworkList) {
            if (WifiUtil.isValidSSID(network.getSSID())) {

                int priority = 2;
                if (network.isPremiumNetwork()) {
                    priority -= 1;
                }

                // WPA2 networks are handed to the suggestion manager one by one with their key,
                // and that call's result is not checked.
                if(!TextUtil.isNullOrEmpty(network.getSecurity()) && network.getSecurity().equals("WPA2")) {
                    WifiSuggestion wpa2 = new WifiSuggestion(network.getSSID(),
                            network.getSecurity(),
                            System.currentTimeMillis(),
                            priority,
                            network.isPremiumNetwork(),
                            true, // enable suggestion
                            true, // enable auto join
                            network.isHidden(),
                            0L);
                    ConnectionLog.info(LOG_TAG, "Adding WPA2 suggestion network " + network.getSSID());
                    suggestionManager.addWifiSuggestionWPA2(wpa2, network.getWifiKey());
                } else {
                    suggestions.add(new WifiSuggestion(network.getSSID(),
                            network.getSecurity(),
                            System.currentTimeMillis(),
                            priority,
                            network.isPremiumNetwork(),
                            true, // enable suggestion
                            true, // enable auto join
                            network.isHidden(),
                            0L));
                }
            }
        }

        return suggestions;
    }

    /**
     * Used from M on by enableNetwork: the platform call runs on a new thread so the caller does
     * not wait, and its result is only logged.
     */
    private void enableNetworkAsync(final int networkId, final boolean disableOthers) {
        try {
            Runnable enableNetworkTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        ConnectionLog.info(LOG_TAG, "Calling enableNetwork");
                        wifiManager.enableNetwork(networkId, disableOthers);
                        ConnectionLog.info(LOG_TAG, "Network is enabled successfully!");
                    } catch (Exception exc) {
                        ConnectionLog.error(LOG_TAG, exc.getMessage());
                    }
                }
            };
            final Thread thread = new Thread(enableNetworkTask);
            thread.start();
            //Wait for 3 seconds. After that kill worker thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        // After 3000 ms a worker that is still running is interrupted.
                        if (thread.isAlive()) {
                            ConnectionLog.info(LOG_TAG, "Killing enableNetwork thread!");
                            thread.interrupt();
                        }
                    } catch (Exception exc) {
                        ConnectionLog.error(LOG_TAG, exc.getMessage());
                    }
                }
            }, 3000);

        } catch (Exception exc) {
            ConnectionLog.error(LOG_TAG, exc.getMessage());
        }
    }

    /**
     * Builds a scan-style capability string from the saved configuration of the current
     * connection. For example a WPA_PSK entry with the RSN protocol gives "[ESS][WPA2-PSK]"; with
     * no connection or no saved entry the result is "[ESS]".
     */
    private String buildEncryptionTags() {
        WifiInfo info = wifiManager.getConnectionInfo();
        StringBuffer sb = new StringBuffer("[ESS]");

        if (info == null || info.getNetworkId() == -1) {
            return sb.toString();
        } else {
            WifiConfiguration wconfig = getWifiConfig(info.getNetworkId());
            if (wconfig != null) {
                // figure out encryption
                if (wconfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                    sb.append(wconfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN) ?
                            "[WPA2-PSK]" : "[WPA-PSK]");
                }

                // The EAP and 802.1x tags test bits of allowedProtocols at the CCMP and TKIP
                // cipher indexes; when several key management bits are set, one tag is appended
                // for each.
                if (wconfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
                    sb.append(wconfig.allowedProtocols.get(WifiConfiguration.PairwiseCipher.CCMP)  ?
                            "[WPA-EAP-CCMP]"  : wconfig.allowedProtocols.get(WifiConfiguration.PairwiseCipher.TKIP)  ?
                            "[WPA-EAP-TKIP]" : "[WPA-EAP]");
                }

                if (wconfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                    sb.append(wconfig.allowedProtocols.get(WifiConfiguration.PairwiseCipher.CCMP)   ?
                            "[IEEE8021X-CCMP]" : wconfig.allowedProtocols.get(WifiConfiguration.PairwiseCipher.TKIP)   ?
                            "[IEEE8021X-TKIP]" : "[IEEE8021X]");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Method will acquire list of passpoints configurations.
     *
     * @return the saved passpoint configurations, or null if unavailable on this API level.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private List<PasspointConfiguration> getPasspointConfigs() {
        List<PasspointConfiguration> passpointConfigurations = null;
        int androidSdkVersion = DeviceIdentifier.getAndroidSdkVersion();
        // Saved passpoint configurations are read only on O to P; on any other version null is
        // returned, so getFQDN and isPasspointConfigurationExists find nothing.
        if (androidSdkVersion >= Build.VERSION_CODES.O && androidSdkVersion < Build.VERSION_CODES.Q) {
            try {
                passpointConfigurations = wifiManager.getPasspointConfigurations();
            } catch (UnsupportedOperationException e) {
                ConnectionLog.error(LOG_TAG, "UnsupportedOperationException:", e.getMessage());
            }
        }
        return passpointConfigurations;
    }

    /**
     * Returns null when there is no suggestion manager, so getSecurity falls through to "Open".
     */
    private WifiSuggestion getSuggestionData(String ssid) {
        if (suggestionManager != null) {
            return suggestionManager.getWifiSuggestionData(ssid);
        }
        return null;
    }


    /**
     * Supplicant states treated as not connected; onSupplicantStateChanged skips the connection
     * info refresh for them.
     */
    private boolean isDisconnectedState(SupplicantStatus supState) {
        switch (supState) {
            case DISCONNECTED:
            case INACTIVE:
            case DORMANT:
            case INTERFACE_DISABLED:
            case INVALID:
            case UNINITIALIZED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Link states after which handleNetworkState does not refresh connection info.
     */
    private boolean isDisconnectState(LinkState linkState) {
        switch (linkState) {
            case LINK_DISCONNECTING:
            case LINK_DISCONNECTED:
            case LINK_FAILED:
                return true;
            default:
                return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private boolean homeSpEquals(HomeSp lhs, HomeSp rhs) {
        if (lhs == rhs) {
            return true;
        } else if (lhs == null || rhs == null) {
            return false;
        }
        return lhs.equals(rhs);
    }

    private boolean isEmptyString(String value) {
        return TextUtil.isNullOrEmpty(value);
    }

    /**
     * Compares against the quoted form stored in WifiConfiguration.SSID, for example ssid Cafe
     * matches the stored value "\"Cafe\"".
     */
    private boolean matchesSsid(WifiConfiguration config, String ssid) {
        if (config == null || config.SSID == null) {
            ConnectionLog.error(LOG_TAG, "config/ssid is null");
            return false;
        }
        return config.SSID.equals("\"" + ssid + "\"");
    }

    /**
     * From M on the enable runs on a worker thread and true is returned without a result; below M
     * the platform's result is returned.
     */
    private boolean enableNetwork(WifiNetwork network, boolean disableOthers) {
        ConnectionLog.info(LOG_TAG, "NEtwork Id" + network.networkId);
        if (DeviceIdentifier.getAndroidSdkVersion() >= android.os.Build.VERSION_CODES.M) {
            enableNetworkAsync(network.networkId, disableOthers);
            return true;
        }
        boolean successful = wifiManager.enableNetwork(network.networkId, disableOthers);

        if (successful) {
            ConnectionLog.info(LOG_TAG, "Enabled Network Id = " + network.networkId);
        }
        return successful;
    }

    /**
     * Calls the platform save only on Q and later; on earlier versions it returns true without
     * saving.
     */
    private boolean saveConfig() {
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.Q) {
            return wifiManager.saveConfiguration();
        } else {
            return true;
        }
    }

    /**
     * A saved entry matches when both the quoted SSID and the securityTypeOf result agree, for
     * example key "WPA2" matches an RSN entry whose key management is not NONE, WPA_EAP or
     * IEEE8021X.
     */
    private boolean matchesSecurity(WifiConfiguration config, String ssid, String key) {
        String type = securityTypeOf(config);
        return matchesSsid(config, ssid) && key.equals(type);
    }

    /**
     * Events are delivered on the caller's thread to the single listener; with no listener they
     * are dropped.
     */
    private void notifyLinkEvent(WifiLinkEvent linkEvent) {
        if (linkEvent == null) {
            ConnectionLog.error(LOG_TAG, "error... received null WifiStateEvent");
            return;
        }

        if (linkListener != null) {
            linkListener.onWifiLinkNotification(linkEvent);
        }
    }

    /**
     * Method will add specified network suggestions to android.
     *
     * @param wifiNetwork    suggestion.
     * @param enterpriseConf for the suggestion.
     * @return code.
     */
    public int addNetworkSuggestions(WifiNetwork wifiNetwork, WifiEnterpriseConfig enterpriseConf) {

        // Adds one suggestion with priority 1 and auto-join off; without a manager, a null network
        // or an invalid SSID it returns -1.
        if (suggestionManager != null && wifiNetwork != null && wifiNetwork.isValidSSID()) {

            WifiSuggestion wifiSuggestion = new WifiSuggestion(wifiNetwork.getSSID(),
                    wifiNetwork.getSecurity(),
                    System.currentTimeMillis(),
                    1,
                    wifiNetwork.isPremiumNetwork(),
                    true,
                    false, // auto join disabled
                    wifiNetwork.isHidden(),
                    0L);

            return suggestionManager.addWifiSuggestion(wifiSuggestion, enterpriseConf);
        }
        return -1; // not supported
    }

    /**
     * Method will add list of Wifi suggestions to android devices.
     *
     * @param wifiNetworks list of WifiNetwork objects.
     * @return status.
     */
    public int addNetworkSuggestions(List<WifiNetwork> wifiNetworks) {
        // WPA2 networks are added inside buildSuggestions, so the returned code covers only the
        // set of the remaining networks.
        if (suggestionManager != null) {
            Set<WifiSuggestion> suggestions = buildSuggestions(wifiNetworks);
            return suggestionManager.addWifiSuggestions(suggestions);
        }
        return -1;
    }

    /**
     * Android dependent operation.
     * @param rssi      signal strength in dBm
     * @param numLevels number of signal levels
     * @return the signal level
     */
    public int calculateSignalLevel(int rssi, int numLevels) {
        // Delegates to the platform's static conversion from RSSI in dBm to a level between 0 and
        // numLevels - 1.
        return WifiManager.calculateSignalLevel(rssi, numLevels);
    }

    public boolean connect(WifiNetwork network, Credentials credentials) {
        ConnectionLog.logDiagInfoEx(LOG_TAG, "Association to " +network.toString()+" started");
        // Any earlier attempt's timer is cancelled first so it cannot report a failure against
        // this attempt.
        cancelTimeout();
        notifyLinkEvent(new LinkInitiatedEvent(network));
        // Tracking switches to a clone of the requested network, so updateConnectionInfo later
        // sees the same SSID and refreshes it rather than starting another attempt.
        currentNetwork = network.clone();
        // Starts the 10 s window in which isConnectedOrConnecting reports true.
        connectStartTime = System.currentTimeMillis();
        resetLinkState();

        WifiConfiguration config;

        // The last saved entry with this SSID and security type is used, as findConfiguration
        // searches from the end.
        config = findConfiguration(network.getSSID(), network.getSecurity());
        if (config != null) {
            ConnectionLog.verbose(LOG_TAG, " WiFiManager::connectToNetwork. Found configured network " + describeConfig(config));
        }

        WifiNetworkRecord profileEntry = network.nwRecord;

        // A broadcast directory network is deleted and recreated from the current profile.
        boolean deleted = false;
        if (profileEntry != null &&
                profileEntry.getSource() == WifiNetworkRecord.ProfileSource.DIRECTORY
                && profileEntry.getBroadcast()) {
            // Broadcast directory networks have every saved entry with their SSID removed so the
            // configuration is rebuilt from the current profile.
            deleted = delete(network, false);
            // Below M the configuration is rebuilt even if deletion failed; from M a failed
            // deletion keeps the found entry.
            if (deleted || DeviceIdentifier.getAndroidSdkVersion() < Build.VERSION_CODES.M) {
                // recreate the config if it was deleted or below API level M
                config = null;
            }
        }

        if (config == null) {
            // Without a key the listener is asked for one and true is returned with no timer armed
            // and connectPending unchanged.
            if (!isPskAvailable(network)) {
                notifyLinkEvent(new WifiKeyRequiredEvent(network));
                return true;
            }
            // ops 0 adds the entry without enabling or saving it; enabling follows below.
            config = addConfiguration(network, 0, credentials);
            if (config == null) {
                ConnectionLog.error(LOG_TAG, "WiFiManager::connectToNetwork. " +
                        "Config is still null, even after attempting to add configuration.");
                notifyAssociationFailed(currentNetwork.clone());
                return false;
            }
        } else {
            // An existing entry is reused by copying its id into the network.
            network.networkId = config.networkId;
        }

        // First enable with disableOthers false; from M this always returns true because the call
        // runs asynchronously.
        if (!enableNetwork(network, false)) {
            ConnectionLog.error(LOG_TAG, "WiFiManager::connectToNetwork. Could not enable network ID " +
                    network.networkId);
            notifyAssociationFailed(currentNetwork.clone());
            return false;
        }

        // activeConfig is set before setHighestPriority, which writes into it, and the timer is
        // armed only after the first enable went through.
        activeConfig = config;
        armTimeout(network);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Find the highest priority of all the configured networks
            // increment it, then set that to the current network immediately before enabling it
            setHighestPriority(network);
        }

        ConnectionLog.info(LOG_TAG, "Configuration got : " + describeConfig(config));
        // The save result is ignored.
        saveConfig();

        // The second enable passes disableOthers true, so the platform disables every other saved
        // network; a failure here is only logged and the attempt continues.
        if (!enableNetwork(network, true)) {
            ConnectionLog.error(LOG_TAG, "Could not enable network ID " + network.networkId);
        }

        ConnectionLog.info(LOG_TAG, " Enabled network " + network.networkId);

        // Marks the attempt pending so a later disconnect is reported to the listener.
        connectPending = true;
        return true;
    }

    public boolean delete(WifiConfiguration config, boolean ignore) {
        // ignore true skips the removal checker; otherwise the checker gets the unquoted SSID and
        // the BSSID and may veto the removal, which returns false.
        if (configChecker == null || ignore || configChecker.canRemoveNetworkConfig(WifiNetwork.stripSsidQuotes(config.SSID), config.BSSID)) {
            boolean success;
            try {
                // A NullPointerException from the removal is logged and returned as false.
                success = wifiManager.removeNetwork(config.networkId);
            } catch (NullPointerException npe) {
                ConnectionLog.error(LOG_TAG, "Exception : " + npe.getMessage());
                return false;
            }
            return success;
        }
        return false;
    }

    /**
     * Removes every configured network with the SSID of the given network and saves the configuration.
     *
     * @param network network whose SSID is removed
     * @param ignore  if true the removal checker is not consulted
     * @return true if the last removal and the save succeeded
     */
    public boolean delete(WifiNetwork network, boolean ignore) {
        boolean result = true;
        boolean removed = true;
        List<WifiConfiguration> list = getConfiguredAccessPt();

        // Every saved entry with this SSID is removed; with no match removed stays true, so the
        // result depends on the save alone.
        for (WifiConfiguration cfg : list) {
            if (matchesSsid(cfg, network.getSSID())) {
                ConnectionLog.info(LOG_TAG, "Found configured accessPt - " + cfg.SSID);
                removed = delete(cfg, ignore);
                if (removed) {
                    ConnectionLog.info(LOG_TAG, String.format("Removed network ID %d %s", cfg.networkId, cfg.SSID));
                } else {
                    ConnectionLog.error(LOG_TAG, String.format("FAILED TO REMOVE NETWORK ID %d %s", cfg.networkId, cfg.SSID));
                }
            }
        }

        // The save is attempted even when a removal failed.
        boolean saved = wifiManager.saveConfiguration();

        ConnectionLog.info(LOG_TAG, "Removed Config = " + removed + " ,Saved Config = " + saved);

        if (!saved || !removed) {
            result = false;
        }
        return result;
    }

    /**
     * @param network instance containing target network ssid to disable
     * @return true if network is disabled
     */
    public boolean disableNetwork(WifiNetwork network) {
        // Only the last saved entry with the same SSID and security type is disabled; false when
        // none exists.
        final WifiConfiguration config = findConfiguration(network.getSSID(), network.getSecurity());
        return config != null && wifiManager.disableNetwork(config.networkId);
    }

    public boolean disconnect() {
        synchronized (this) {
            // Only this method synchronizes on the instance; no other shown method takes the same
            // lock.
            return wifiManager.disconnect();
        }
    }

    public void enableWifiSuggestions(boolean enable) {
        // Must only be called from Q on, since suggestionManager is dereferenced directly and is
        // only assigned on Q and later.
        suggestionManager.enableWifiSuggestions(enable);
    }

    @Override
    protected void finalize()
            throws Throwable {
        super.finalize();
        // Logs the same hashCode as the constructor so creation and collection of an instance can
        // be paired in logs.
        ConnectionLog.info(LOG_TAG, String.format("finalize %d", hashCode()));
    }

    /**
     * Never returns null: any exception or a null platform list gives an empty list, so callers
     * iterate without checks.
     */
    public List<WifiConfiguration> getConfiguredAccessPt() {
        List<WifiConfiguration> configs = null;
        try {
            configs = wifiManager.getConfiguredNetworks();
        } catch (Exception ne) {
            ConnectionLog.error(LOG_TAG, "Exception:", ne.getMessage());
        }

        if (configs == null) {
            return new ArrayList<WifiConfiguration>();
        }
        return configs;
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public DhcpInfo getDhcpInfo() {
        return wifiManager.getDhcpInfo();
    }

    /**
     * Looks up the FQDN of a saved passpoint configuration by its HomeSp friendly name; empty
     * names and versions outside O to P return null.
     */
    public String getFQDN(String passpointName) {
        String fqdn = null;
        if (TextUtil.isNullOrEmpty(passpointName)) {
            ConnectionLog.error(LOG_TAG, "friendly name is empty");
            return null;
        }
        List<PasspointConfiguration> passPoints = getPasspointConfigs();
        if (passPoints == null) {
            ConnectionLog.info(LOG_TAG, "no saved configuration exists");
            return null;
        }
        boolean found = false;
        for (int i = 0; i < passPoints.size(); i++) {
            HomeSp hs = passPoints.get(i).getHomeSp();
            if (hs != null) {
                String providerFN = hs.getFriendlyName();
                if (providerFN != null) {
                    found = providerFN.equals(passpointName);
                }
            }
            if (found) {
                ConnectionLog.info(LOG_TAG, "found passpoint configuration created by app");
                return hs.getFqdn();
            }
        }

        return fqdn;
    }

    /**
     * Derives a security type name from the saved entry of the current connection, for example
     * WPA_PSK with RSN gives "WPA2". If no saved entry decides it, Q and later check the passpoint
     * FQDN and the suggestion data; otherwise "Open".
     */
    public String getSecurity() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null && info.getNetworkId() != -1) {
            WifiConfiguration wconfig = getWifiConfig(info.getNetworkId());
            if (wconfig != null) {
                // figure out encryption
                if (wconfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                    // Key management NONE with SHARED authentication counts as WEP, otherwise
                    // Open; securityTypeOf instead decides WEP by group ciphers.
                    return wconfig.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED) ?
                            "WEP" : "Open";
                } else if (wconfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                    // A WPA_PSK entry with neither RSN nor WPA protocol set falls through to the
                    // checks below.
                    if (wconfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
                        return "WPA2";
                    } else if (wconfig.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {
                        return "WPA";
                    }
                } else if (wconfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
                    return "EAP";
                } else if (wconfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                    return "8021X";
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // a connection with a passpoint FQDN is an EAP network
            if (!TextUtil.isNullOrEmpty(info.getPasspointFqdn())) {
                return "EAP";
            }

            WifiSuggestion wifiSuggestionData = getSuggestionData(WifiNetwork.stripSsidQuotes(info.getSSID()));
            if (wifiSuggestionData != null) {
                String securityType = wifiSuggestionData.getSecurityType();
                // Suggestion types other than EAP and WPA2 fall through to "Open".
                if (securityType.equals("EAP"))
                    return "EAP";
                if (securityType.equals("WPA2"))
                    return "WPA2";
            }
        }

        return "Open";
    }

    /**
     * Linear search of the saved networks by id; null when none matches or the list cannot be
     * read.
     */
    public WifiConfiguration getWifiConfig(int networkId) {
        List<WifiConfiguration> configs = null;
        try {
            configs = wifiManager.getConfiguredNetworks();
        } catch (SecurityException se) {
            ConnectionLog.error(LOG_TAG, "getWifiConfig: ", se.getMessage());
        }

        if (configs != null) {
            Iterator<WifiConfiguration> iter = configs.iterator();
            while (iter.hasNext()) {
                WifiConfiguration config = iter.next();
                if (config.networkId == networkId) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Must run before the lock holders are used and before any state event is processed; fresh
     * lock holders are created on each call.
     */
    public void initialize() {
        ConnectionLog.info(LOG_TAG, "initialize");
        fullLock = new WifiLockHolder(WifiManager.WIFI_MODE_FULL);
        scanOnlyLock = new WifiLockHolder(WifiManager.WIFI_MODE_SCAN_ONLY);
        eventBus.subscribe(OMWiFiStateChangeEvent.class, stateChangeListener);
        eventBus.subscribe(OMWiFiNetworkChangedEvent.class, networkChangeListener);
        eventBus.subscribe(OMWiFiSupplicantStateEvent.class, supplicantListener);
    }

    public boolean isAssociated() {
        // True when the link handler has seen CONNECTED since the last disconnect, or when
        // WifiUtil reports a connection.
        return associated || WifiUtil.getsInstance(context).isConnected();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isConnectedOrConnecting() {
        // A disabled adapter returns false even inside the connect window.
        if (!wifiManager.isWifiEnabled()) {
            return false;
        }

        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connManager != null) {

            NetworkInfo wifiNet = null;
            // from M on, look up the Wi-Fi network among all networks
            if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
                // From M the first network of type Wi-Fi among all networks is used; below M the
                // legacy lookup by type is used.
                Network[] nets = connManager.getAllNetworks();
                for (Network net : nets) {
                    NetworkInfo netInfo = connManager.getNetworkInfo(net);
                    if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        wifiNet = netInfo;
                        break;
                    }
                }
            } else {
                wifiNet = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }

            if (wifiNet != null) {
                connected = wifiNet.isConnectedOrConnecting();
            } else {
                connected = false;
            }
        }
        // treat a connect attempt started within the last 10 seconds as connecting
        return connected || (System.currentTimeMillis() - connectStartTime) < 10 * 1000;
    }

    /**
     * True only for a network with a record marked 802.1x on Lollipop or later; the link and
     * supplicant handlers split disconnect reporting on it.
     */
    public boolean isLollipopAnd8021x(WifiNetwork currentNetwork) {
        WifiNetworkRecord profileEntry = currentNetwork.nwRecord;
        boolean is8021x = profileEntry != null ? profileEntry.is8021X() : false;
        boolean isLollipopAndAbove = false;
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
            isLollipopAndAbove = true;
        return is8021x && isLollipopAndAbove;
    }

    /**
     * Tells whether a passpoint configuration like the given one is already saved, comparing
     * credential realm, user credential and HomeSp; the first match returns true.
     */
    public boolean isPasspointConfigurationExists(PasspointConfiguration config) {
        boolean isExists = false;
        boolean equal = false;
        if (config == null) {
            ConnectionLog.error("passpoint config doesn't exist");
            return false;
        }

        List<PasspointConfiguration> savedConfigurations = getPasspointConfigs();
        // Outside O to P no saved list is available, so false is returned.
        if (savedConfigurations == null) {
            ConnectionLog.info(LOG_TAG, "no saved configuration exists");
            return false;
        }

        for (int i = 0; i < savedConfigurations.size(); i++) {
            PasspointConfiguration pc = savedConfigurations.get(i);
            Credential sCred = pc.getCredential();
            Credential cCred = config.getCredential();
            // Saved entries without a credential, or a candidate without one, are skipped.
            if (sCred == null || cCred == null) continue;
            if (cCred.getRealm() != null) {
                String realm = sCred.getRealm();
                if (realm == null) {
                    equal = false;
                } else {
                    equal = realm.equals(cCred.getRealm());
                }
            }

            if (cCred.getUserCredential() != null) {
                Credential.UserCredential suc = sCred.getUserCredential();
                if (equal && suc != null) {
                    equal = suc.equals(cCred.getUserCredential());
                } else {
                    equal = false;
                }
            }


            if (equal && homeSpEquals(pc.getHomeSp(), config.getHomeSp())) {
                equal = true;
            } else {
                equal = false;
            }

            if (equal) {
                ConnectionLog.info(LOG_TAG, "found matching configuration");
                isExists = true;
                break;
            }
        }
        return isExists;
    }

    /**
     * A null network counts as having its key; a key is missing only when no saved entry exists
     * and the network requires a PSK without one defined.
     */
    public boolean isPskAvailable(WifiNetwork network) {
        if (network == null) {
            return true;
        }

        WifiConfiguration config = findConfiguration(network.getSSID(), network.getSecurity());
        if (config == null) {
            if (network.requiresPsk() && !network.pskDefined()) {
                ConnectionLog.info(LOG_TAG, network.ssid, "requires preshared key");
                return false;
            }
        } else {
            ConnectionLog.info(LOG_TAG, "Found configured network ", describeConfig(config));
        }
        return true;
    }

    /**
     * Method is used to verify that network is suggested by app.
     *
     * @param wifiNetwork WifiNetworks object
     * @return status of operation.
     */
    public boolean isSuggestedEAPNetwork(WifiNetwork wifiNetwork) {
        if (suggestionManager != null)
            return suggestionManager.isSuggestedEAPNetwork(wifiNetwork);
        return false;
    }

    /**
     * Searches from the end of the saved list, so of several entries matching SSID and security
     * type the last one is returned; null when none matches.
     */
    WifiConfiguration findConfiguration(String ssid, String key) {
        List<WifiConfiguration> existingConfigs = getConfiguredAccessPt();

        for (int i = existingConfigs.size() - 1; i >= 0; i--) {
            WifiConfiguration config = existingConfigs.get(i);
            if (matchesSecurity(config, ssid, key)) {
                return config;
            }
        }

        return null;
    }

    @Override
    public void onSuggestionChangeState(boolean isConnected) {
        if (suggestionListener != null) {
            suggestionListener.onSuggestionChangeState(isConnected);
        }
    }

    /**
     * Reached through SupplicantListener. It refreshes connection info unless the new state is a
     * disconnected one, sends connecting or authenticating events, and hands DISCONNECTED to
     * handleSupplicantDisconnect.
     */
    public void onSupplicantStateChanged(OMWiFiSupplicantStateEvent event) {

        int error = event.getErrorCode();
        // This local shadows the field, which still holds the previous state until the assignment
        // at the end.
        SupplicantStatus supplicantState = event.getSupplicantState();

        ConnectionLog.info(LOG_TAG, "onSupplicantStateChanged:", "SupplicantState:", supplicantState.toString(),
                "EXTRA_SUPPLICANT_ERROR=", error);

        if (!isDisconnectedState(supplicantState)) {
            // An empty BSSID and null NetworkInfo mean updateConnectionInfo cannot use the
            // extra-info SSID fallback from this path.
            updateConnectionInfo("", null);
        }

        WifiLinkEvent linkEvent;

        switch (supplicantState) {
            case ASSOCIATING:
                if (!TextUtil.isNullOrEmpty(currentNetwork.ssid)) {
                    linkEvent = new LinkConnectingEvent(currentNetwork.clone());
                    notifyLinkEvent(linkEvent);
                    connectPending = true;
                }
                break;
            // Unlike ASSOCIATING, AUTHENTICATING sends its event and sets connectPending even when
            // no SSID is tracked.
            case AUTHENTICATING:
                linkEvent = new LinkAuthenticatingEvent(currentNetwork.clone());
                notifyLinkEvent(linkEvent);
                connectPending = true;
                break;
            case DISCONNECTED:
                handleSupplicantDisconnect(error);
        }
        // Stored after handling so the next DISCONNECTED can tell whether it followed the four-way
        // handshake.
        this.supplicantState = supplicantState;
    }

    /**
     * Checks run in a fixed order: NONE gives WEP when WEP40 or WEP104 is allowed without CCMP,
     * else Open; then WPA_EAP, IEEE8021X, the RSN protocol and the WPA protocol. For example a PSK
     * entry with RSN returns "WPA2".
     */
    String securityTypeOf(WifiConfiguration config) {

        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {

            if (!config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP)
                    && (config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40)
                    || config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104))) {
                return "WEP";
            }

            else return "Open";
        }

        else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            return "EAP";
        }

        else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return "8021X";
        }

        else if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
            return "WPA2";
        }

        else if (config.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {
            return "WPA";
        }

        else {
            ConnectionLog.warn(LOG_TAG, "Unknown security type from WifiConfiguration, falling back on open.");
            return "Open";
        }
    }

    /**
     * Replaces any earlier listener; a single suggestion listener is kept.
     */
    public void registerSuggestionListener(SuggestionStateListener suggestionListener) {
        this.suggestionListener = suggestionListener;
    }

    public boolean removeActiveNetworkConfig() {
        boolean status = false;
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            try {
                // When no saved entry has the current network id, getWifiConfig returns null and
                // removeConfiguration returns false.
                status = removeConfiguration(getWifiConfig(info.getNetworkId()));
            } catch (Exception e) {
                ConnectionLog.error(LOG_TAG, e.getMessage());
                if (!(info instanceof WifiInfo) && info != null) {
                    ConnectionLog.error(LOG_TAG, info.toString());
                } else if (info == null)
                    ConnectionLog.error(LOG_TAG, "info Object is null");
            }
        } else {
            ConnectionLog.info(LOG_TAG, "disconnect: getConnectionInfo() returned null");
        }
        return status;
    }

    public int removeAllWifiSuggestions() {
        if (suggestionManager != null) {
            return suggestionManager.removeAllWifiSuggestions();
        }
        return -1;
    }

    /**
     * Delete the network if a configuration exists
     *
     * @param network network whose configuration is removed
     * @return true if the configuration was removed and saved
     */
    public boolean removeNetworkConfig(WifiNetwork network) {
        boolean status = false;
        // Only the last entry matching SSID and security type is removed, unlike
        // delete(WifiNetwork, boolean), which removes every entry with the SSID.
        WifiConfiguration config = findConfiguration(network.getSSID(), network.getSecurity());
        if (config != null) {
            status = removeConfiguration(config);
        } else {
            ConnectionLog.info(LOG_TAG, "no saved configuration found for ssid", network.ssid);
        }
        return status;
    }

    /**
     * On R and later all suggested passpoints are removed whatever the name; on O to P only the
     * configuration whose friendly name matches, found through getFQDN; other versions do nothing.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void removePasspointConfiguration(String passpointName) {
        int androidSdkVersion = DeviceIdentifier.getAndroidSdkVersion();
        try {
            if (androidSdkVersion >= Build.VERSION_CODES.R) {
                suggestionManager.removeAllSuggestionPasspoint();
            } else if (androidSdkVersion >= Build.VERSION_CODES.O && androidSdkVersion < Build.VERSION_CODES.Q) {
                String fqdn = getFQDN(passpointName);
                if (fqdn != null) {
                    wifiManager.removePasspointConfiguration(fqdn);
                }
            }
        } catch (UnsupportedOperationException e) {
            ConnectionLog.error(LOG_TAG, "removePasspointConfiguration:", e.getMessage());
        } catch (IllegalArgumentException e) {
            ConnectionLog.error(LOG_TAG, "removePasspointConfiguration: ", e.getMessage());
        }
    }

    public void removeSuggestionEAPNetworks() {
        if (suggestionManager != null) {
            suggestionManager.removeSuggestionEAPNetworks();
        }
    }

    /**
     * Rebuilds and enables the saved entry without starting a connect attempt: no timer, events
     * only for a missing key, no state changes.
     */
    public boolean saveConfiguration(WifiNetwork network, Credentials credentials) {
        WifiConfiguration config = findConfiguration(network.getSSID(), network.getSecurity());
        if (config != null) {
            ConnectionLog.verbose(LOG_TAG, "saveConfiguration. Found configured network " + describeConfig(config));
            // Every saved entry with this SSID is removed before re-adding, and that result is not
            // checked.
            delete(network, false);
        }
        // Verify the preshared key is available.
        if (!isPskAvailable(network)) {
            notifyLinkEvent(new WifiKeyRequiredEvent(network));
            // A missing key asks the listener for one and returns true without adding anything.
            return true;
        }

        // Create a configuration entry for this network.
        config = addConfiguration(network, 0, credentials);
        if (config == null) {
            ConnectionLog.error(LOG_TAG, "saveConfiguration. Config is still null, even after attempting to add configuration.");
            return false;
        }

        // Enable the network.
        if (!enableNetwork(network, false)) {
            ConnectionLog.error(LOG_TAG, "saveConfiguration. Could not enable network ID ", network.networkId);
            return false;
        }

        // Save Wifi configuration.
        saveConfig();
        return true;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean savePasspointConfiguration(
            PasspointEntry passpointConfiguration, Credentials credentials, String deviceTag) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and later the passpoint goes in as a suggestion; the result of
            // createPasspointConfiguration is not checked and success means code 0.
            PasspointConfiguration passpoint = new PasspointConfiguration();
            passpointConfiguration.createPasspointConfiguration(passpoint, credentials, deviceTag);
            List<PasspointConfiguration> passpoints = new ArrayList<>();
            passpoints.add(passpoint);
            return addPasspoints(passpoints) == 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PasspointConfiguration passpoint = new PasspointConfiguration();
            boolean created = passpointConfiguration.createPasspointConfiguration(passpoint, credentials, deviceTag);
            if (!created) {
                ConnectionLog.error(LOG_TAG, "failed to create passpoint configuration");
                return false;
            }

            // On Q no saved list is available, so the existence check reports false and the
            // configuration is always passed to addOrUpdatePasspointConfiguration.
            try {
                if (!isPasspointConfigurationExists(passpoint))
                    wifiManager.addOrUpdatePasspointConfiguration(passpoint);
                else
                    ConnectionLog.info(LOG_TAG, "passpoint config already saved");
            } catch (IllegalArgumentException e) {
                ConnectionLog.error(LOG_TAG, "addOrUpdatePasspointConfiguration :", e.getMessage());
                return false;
            } catch (UnsupportedOperationException ex) {
                ConnectionLog.error(LOG_TAG, "UnsupportedOperationException :", ex.getMessage());
                return false;
            }

            return true;
        }

        ConnectionLog.error(LOG_TAG, "passpoint not supported on this version");
        return false;
    }

    @Override
    public String toString() {
        // Builds a diagnostic dump of the adapter, link and supplicant states plus the platform
        // connection info.
        String info = "";
        WifiInfo wi = wifiManager.getConnectionInfo();

        if (wi == null) {
            ConnectionLog.error(LOG_TAG, "getConnectionInfo() is null!");
            info = "";
        } else {
            info = wi.toString();
        }

        return "### WiFiManager\n" +
                "wifiState=" + getHumanReadableWifiState(wifiState) + "\n" +
                "detailedState=" + linkState.toString() + "\n" +
                "supState=" + supplicantState.toString() + "\n" +
                info + "\n";

    }

    public void updateConnected(String ssid) {
        if (suggestionManager != null) {
            suggestionManager.updateConnected(ssid);
        }
    }

    /**
     * Writes the network's key into its saved entry, adding and enabling one when missing, then
     * saves and refreshes the network's id from a fresh lookup.
     */
    public boolean updatekey(WifiNetwork network) {

        WifiConfiguration config = findConfiguration(network.getSSID(), network.getSecurity());
        if (config == null) { // add the configuration since it is missing
            // Main config is missing, add a new one
            config = addConfiguration(network, ADD_ENABLE, null);
            if (config == null) { // something went wrong. guard against a null config
                ConnectionLog.error(LOG_TAG, "Could not save configuration, call to addConfiguration failed.");
                return false;
            }
        } else {
            // network.updateWifiKey edits the found entry, and updateNetwork returning -1 is
            // treated as failure.
            network.updateWifiKey(context, config);
            if (wifiManager.updateNetwork(config) == -1) {
                ConnectionLog.error(LOG_TAG, "Could not update configuration, call to WifiManager failed.");
                return false;
            }
        }

        if (!saveConfig()) { // tell wifimanager to save this configuration
            ConnectionLog.error(LOG_TAG, "Could not save configuration, call to WifiManager failed.");
            return false;
        }

        // If the lookup below finds nothing the network keeps -2.
        network.setNetworkId(-2); // needs to be anything, but -1
        config = findConfiguration(network.getSSID(), network.getSecurity());
        if (config != null) {
            network.setNetworkId(config.networkId);
        }
        return true;
    }

    /**
     * Receives every link event, synchronously on the thread that handled the state change or made
     * the call.
     */
    interface WifiLinkListener {
        public void onWifiLinkNotification(WifiLinkEvent event);
    }

    interface SuggestionStateListener {
        public void onSuggestionChangeState(boolean enable);
    }

    /**
     * Handler to back timeout messages for association time outs.
     */
    private class TimeoutHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // When the timer fires, an attempt still obtaining an address is reported as an IP
            // failure, any other as an association failure. timedOut then stops handleNetworkState
            // from reporting a second IP failure; linkState and connectPending are left unchanged.
            if (msg.what == MSG_TIMEOUT) {
                WifiLinkEvent linkEvent;

                if (linkState == LinkState.LINK_OBTAINING_IPADDR) {
                    ConnectionLog.error(LOG_TAG, "timeout, failed to obtain ip!");
                    linkEvent = new LinkIPFailedEvent(currentNetwork.clone());
                } else {
                    ConnectionLog.error(LOG_TAG, "timeout, failed to associate!");
                    linkEvent = new LinkAssociationFailedEvent(currentNetwork.clone());
                }
                notifyLinkEvent(linkEvent);
                timedOut = true;

            }
        }

    }

    /**
     * Holds a WifiLock of the given type.
     */
    public class WifiLockHolder {
        private WifiManager.WifiLock lock;

        public WifiLockHolder(int type) {
            // The lock is tagged with the lock log tag; a null result from the platform makes
            // acquire and release return false.
            lock = wifiManager.createWifiLock(type, LOG_LOCK);
        }

        /**
         * Try to acquire the lock held by this WifiLockHolder
         *
         * @return {@code true} if the lock is held, or {@code false} if this attempt failed
         */
        public boolean acquire() {
            boolean held = false;
            if (lock != null) {
                ConnectionLog.info(LOG_LOCK, "Lock :" + Integer.toHexString(System.identityHashCode(lock)) + " held " + lock.isHeld());
                // Platform Wi-Fi locks are reference counted by default, so acquiring only when
                // not held keeps repeated calls from stacking and needing several releases.
                if (!lock.isHeld()) {

                    ConnectionLog.info(LOG_LOCK, "Acquiring lock");
                    lock.acquire();
                }
                held = lock.isHeld();
            }
            ConnectionLog.info(LOG_LOCK, "Lock Acquired? " + held);
            return held;
        }

        /**
         * Try to release the lock held by this WifiLockHolder
         *
         * @return {@code true} if the lock was successfully released, or {@code false} if this attempt failed
         */
        public boolean release() {
            boolean released = false;
            if (lock != null) {
                ConnectionLog.info(LOG_LOCK, "Lock :" + Integer.toHexString(System.identityHashCode(lock)) + " held " + lock.isHeld());
                // Release is called only while held, and success is read back from isHeld
                // afterwards.
                if (lock.isHeld()) {
                    ConnectionLog.info(LOG_LOCK, "Releasing lock");
                    lock.release();
                }
                released = !lock.isHeld();
            }
            ConnectionLog.info(LOG_LOCK, "Lock Released? " + released);
            return released;
        }
    }

    private class StateChangeListener extends OMEventReceiver<OMWiFiStateChangeEvent> {

        @Override
        public void onEvent(OMWiFiStateChangeEvent stateChangeEvent) {
            // Null events are ignored; the current state is passed first to match
            // handleWifiStateChange's order.
            if (stateChangeEvent != null) {
                int previousWifiState = stateChangeEvent.getPreviousWiFiState();
                int currentWifiState = stateChangeEvent.getCurrentWiFiState();
                handleWifiStateChange(currentWifiState, previousWifiState);
            }
        }
    }

    private class NetworkChangeListener extends OMEventReceiver<OMWiFiNetworkChangedEvent> {

        @Override
        public void onEvent(OMWiFiNetworkChangedEvent networkChangeEvent) {
            if (networkChangeEvent != null) {
                // This local shadows the linkState field, which handleNetworkState updates itself.
                LinkState linkState = networkChangeEvent.getDetailedState();
                String bssid = networkChangeEvent.getBssid();
                NetworkInfo networkInfo = networkChangeEvent.getNetworkInfo();

                handleNetworkState(linkState, bssid, networkInfo);
            }
        }
    }

    private class SupplicantListener extends OMEventReceiver<OMWiFiSupplicantStateEvent> {

        @Override
        public void onEvent(OMWiFiSupplicantStateEvent supplicantEvent) {
            // Null events are ignored; others go to the same public handler that callers may also
            // invoke directly.
            if (supplicantEvent != null) {
                onSupplicantStateChanged(supplicantEvent);
            }
        }
    }

}
