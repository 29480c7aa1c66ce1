/*
 * Runs one event-loop thread that turns SDK events about connection progress, scan results, radio
 * state, signal strength and speed tests into listener callbacks, each posted to that listener's
 * own Handler or to the main looper. Subscriber classes receive EventCenter events and postEvent
 * them; onEvent sends each to a handler, and updateConnectionState keeps the shared connection
 * fields that getConnectionState later reads. A successful provisioning callback builds the
 * monitoring objects, deploys EAP, Passpoint and non-broadcast profiles through the suggestion
 * manager, and subscribes to account events that remove those profiles again. Suspend and resume
 * switch this work off and on, while the public methods pass connect, disconnect, key and list
 * requests to the suggestion manager and preferences, and several of them refuse on Q and later.
 */
package app.autoconnect.selector;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import app.activation.ProvisionManager;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.core.BoolFlags;
import app.core.ResourceIds;
import app.diagnostic.AccumulatorGroup;
import app.events.OMEventReceiver;
import app.events.ProvisionEventReceiver;
import app.events2.EventCenter;
import app.net.mds.MdsNetwork;
import app.net.mds.MdsUtil;
import app.net.state.QoeInfo;
import app.network.Credentials;
import app.network.NetworkConnection;
import app.network2.ActiveNetworkInfo;
import app.network2.NetworkCollection;
import app.network2.NetworkService;
import app.permission.PermissionManager;
import app.profile.AccountChangeParams;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.speedtest.SpeedTestResult;
import app.speedtest.SpeedTestStats;
import app.usage3.WifiNetworkHelper;
import app.util.CoreUtil;
import app.util.CredentialUtil;
import app.util.DeviceIdentifier;
import app.util.Logger;
import app.util.StateMachineThread;
import app.util.TextUtil;
import app.wifi.PasspointEntry;
import app.wifi.WifiScanInfo;
import com.fendatro.smartconnect.controller.SmcController;
import com.sollevel.auth.NaiCredentialBuilder;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.conn.sdk.ConnectPolicy;
import com.sollevel.conn.sdk.NotificationFactory;
import com.sollevel.events.OMAcaSuspendedEvent;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMManualNetworkChangeEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMPreferredNetworkEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.OMWiFiNetworkExclusiveChangeEvent;
import com.sollevel.events.UserActionOnCaptivePortalEvent;
import com.sollevel.events.wifi.ACADeviceRegistrationChangedEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.osplugin.locationservice.LocationUtil;
import sdk.usage.tracking.PreferenceProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Manages Wifi connectivity: maintains connection state, initiates and drops connections and
 * translates app events into SDK listener callbacks (events are processed on the Connection
 * manager thread).
 */

public class ConnectionManager extends StateMachineThread
        implements WifiConnectionManager, NetworkStateProvider,
        ProvisionEventReceiver.ProvisionCallback , app.network.ConnectionManager.SuggestionChangeListener {

    /**
     * Receives only connected or disconnected transitions: updateConnectionState calls it when the
     * stored state code is a connected or disconnected code, passing a copy of the current
     * network.
     */
    public interface ConnectionListener {
        public void onConnection(boolean connected, Network2 network);
    }

    /**
     * Receives each mapped state code along with the mapped error code, the connection mode code,
     * the QoE action code (0 unless the extras object is a QoeInfo) and the raw extras object.
     */
    public interface ConnectionStatusListener {
        public void onConnectionStatusChanged(int connectionState, int connectionStatusCode,
                                              Network2 network, int mode, int qoeAction, Object extras);
    }

    public interface NetworksAvailableCallback {
        public boolean onNetworksAvailable(ArrayList<WifiNetwork> networks);
    }

    /**
     * Receives a clone of the scan snapshot and the update type, which
     * WifiStateMapper.scanEventToCode turns into a code.
     */
    public interface NetworksListener {

        public void onNetworksAvailable(NetworkState networkState, int networksUpdateEvent);
    }

    /**
     * Receives the level that the suggestion manager derives from each RSSI report, not the raw
     * RSSI.
     */
    public interface SignalLevelListener {

        public void onSignalLevelChanged(int signalLevel);
    }

    /**
     * Both overloads receive speed test outcomes; which one runs depends on whether
     * notifyConnectionQuality or notifyConnectionQualityStats delivers the result.
     */
    public interface ConnectionQualityListener {

        public void onConnectionQualityUpdate(SpeedTestResult result);

        public void onConnectionQualityUpdate(SpeedTestStats result);
    }

    /**
     * Receives the radio state value held in wifiRadioState at the moment the posted callback
     * runs.
     */
    public interface WifiStateListener {

        public void onWiFiRadioStateChanged(int wifiState);
    }

    /**
     * getInstance creates this single instance lazily; the Context passed on the first call is the
     * one kept for the life of the object.
     */
    private static ConnectionManager instance = null;
    private final static String TAG = "SMCConnectionManager";
    private Context context = null;
    private Handler mainHandler = null;
    private NetworkState networkList = null;
    /**
     * The three connection fields start at -1 and keep that value until updateConnectionState
     * receives a status that maps to a code other than -1; getConnectionState reports them as they
     * stand.
     */
    private int connectionState = -1;
    private int connectionErrorCode = -1;
    private int connectionMode = -1;
    private Object connectionExtras = null;
    /**
     * Stays at -1 until the first radio state event is handled on the manager thread.
     */
    private int wifiRadioState = -1;
    /**
     * Wrapper of the last network seen by updateConnectionState or getActiveNetwork, cleared when
     * a DISCONNECTED status is handled; the shown readers hand out copies of it rather than the
     * field itself.
     */
    private Network2 currentNetwork = null;
    private ConnectionProgressSubscriber connectionProgressSubscriber = null;
    private AvailableNetworksSubscriber availableNetworksSubscriber = null;
    private WifiStateSubscriber wifiStateSubscriber = null;
    private RssiEventSubscriber rssiSubscriber = null;
    private app.network.ConnectionManager suggestionManager = null;
    private NetworkService wifiNetworkManager = null;
    private NetworkProcessor qualityMonitor = null;
    private SmcController smartConnectController = null;
    /**
     * Null until a successful provisioning callback that arrives while not suspended, and null
     * again after onSuspendState; SpeedTestSubscriber checks for null, while
     * initiateConnectionChecked expects it to be set.
     */
    private EnvironmentMonitor qoeManager = null;
    /**
     * Guards the ACA-related subscriptions, so repeated provisioning callbacks register each of
     * those subscriber classes only once.
     */
    private boolean acaEventsSubscribed = false;
    private ProvisionEventReceiver eventRegistry = null;
    /**
     * Each listener map pairs a listener with the Handler its callbacks are posted to, where a
     * null Handler means the main looper. LinkedHashMap keeps registration order, so callbacks are
     * posted in that order, and each read and write below locks the map itself.
     */
    private final LinkedHashMap<ConnectionListener, Handler> connectionListeners =
            new LinkedHashMap<ConnectionListener, Handler>();
    private final LinkedHashMap<ConnectionStatusListener, Handler> connectionStatusListeners =
            new LinkedHashMap<ConnectionStatusListener, Handler>();
    private final LinkedHashMap<NetworksListener, Handler> networksListeners =
            new LinkedHashMap<NetworksListener, Handler>();
    private final LinkedHashMap<WifiStateListener, Handler> wifiStateListeners =
            new LinkedHashMap<WifiStateListener, Handler>();
    private final LinkedHashMap<SignalLevelListener, Handler> signalLevelListeners =
            new LinkedHashMap<SignalLevelListener, Handler>();
    private final LinkedHashMap<ConnectionQualityListener, Handler> qualityListeners =
            new LinkedHashMap<ConnectionQualityListener, Handler>();
    /**
     * True while the SDK is suspended. It starts true when the stored activation state is 3, and
     * onProvisionCallback uses it to choose between deploying and removing profiles.
     */
    private boolean suspended = false;
    /**
     * Last trigger of an initiation that went ahead: USER_CONN after connect, or the caller's mode
     * after initiateConnectionChecked.
     */
    private ConnectTrigger initiationMode = ConnectTrigger.UNINITIALIZED; // internal use only

    /**
     * Starts the event thread first, then wires up the collaborators; subscribeEvents runs last,
     * after every field the queued events reach has been assigned. When the activation state is 3
     * the manager starts suspended, so the first successful provisioning callback removes profiles
     * instead of deploying them, unless onResumeState runs before it.
     */
    private ConnectionManager(Context context) {
        super("SMCConnectionManager");
        super.start();
        setEventLoggingEnabled(false);
        this.context = context;
        mainHandler = new Handler(this.context.getMainLooper());
        networkList = new NetworkState();
        suggestionManager = app.network.ConnectionManager.getInstance(context);
        // This registration is what makes onSuggestionChangeState receive suggestion approval
        // changes.
        suggestionManager.registerSuggestionChangedListener(this);
        wifiNetworkManager = NetworkService.getInstance(context);
        connectionProgressSubscriber = new ConnectionProgressSubscriber();
        availableNetworksSubscriber = new AvailableNetworksSubscriber();
        wifiStateSubscriber = new WifiStateSubscriber();
        rssiSubscriber = new RssiEventSubscriber();
        int activationState = ApplicationPrefs.getInstance(context).getAppActivatedState();
        if(activationState == 3) {
            this.suspended = true;
        }
        this.qualityMonitor = new NetworkProcessor(context, this);
        eventRegistry = new ProvisionEventReceiver();
        // Registers this object so that provisioning outcomes arrive in onProvisionCallback.
        eventRegistry.register(this);
        // The speed test subscriber is registered here, apart from subscribeEvents, because it
        // handles results directly in its onEvent instead of posting them to this thread.
        EventCenter.getInstance().subscribe(OMSpeedTestCompleteEvent.class, new SpeedTestSubscriber());
        subscribeEvents();
    }

    /**
     * Runs on the manager thread and always asks for status listener notification, unlike
     * refreshActiveNetwork, which passes false.
     */
    private void handleConnectionEvent(ConnectionEvent event) {
        updateConnectionState(event.network,
                event.status,
                event.mode,
                event.statusCode,
                event.extras,
                true);
    }

    /**
     * Converts the raw RSSI to a level once, then posts that same level to each signal listener.
     */
    private void handleRssiChanged(RssiChangedEvent event) {
        final int rssi = event.rssi;
        final int signalLevel = suggestionManager.getSignalLevel(rssi);

        // The map lock is held only while posting. The callbacks run later on each Handler's
        // thread, so a listener removed after this loop can still receive the update already
        // queued for it.
        synchronized (signalLevelListeners) {
            for (final SignalLevelListener listener : signalLevelListeners.keySet()) {
                Handler handler = signalLevelListeners.get(listener);
                if (handler == null) {
                    handler = mainHandler;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSignalLevelChanged(signalLevel);
                    }
                });
            }
        }
    }

    /**
     * Deploys EAP profiles first, then Passpoint profiles, and only when hasValidCredentials
     * passes; on failure nothing is removed, only logged.
     */
    private void applyCredentialNetworks(){
        if (hasValidCredentials()) {
            saveEapNetworks();
            savePasspointNetworks();
        } else {
            Logger.info(TAG, "Non-aca user and credential are not verified");
        }
    }
    /**
     * Stores the new radio state before notifying. The posted callbacks read wifiRadioState when
     * they run, so each one reports the value current at that moment rather than a value captured
     * here.
     */
    private void handleWifiStateChanged(WifiStateChangedEvent event) {
        wifiRadioState = event.wifiState;

        Logger.info(TAG, String.format("Wifi State Change update : CurrentWifiState = %s",
                WifiStateMapper.wifiStateName(wifiRadioState)));

        synchronized (wifiStateListeners) {
            for (final WifiStateListener listener : wifiStateListeners.keySet()) {
                Handler handler = wifiStateListeners.get(listener);
                if (handler == null) {
                    handler = mainHandler;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onWiFiRadioStateChanged(wifiRadioState);
                    }
                });
            }
        }
    }

    /**
     * Posts the connected flag and network copy to every connection listener; a null network is
     * logged as an empty string and still delivered as null.
     */
    private void notifyConnection(final boolean connected, final Network2 network) {
        Logger.info(TAG,
                String.format("Connection Available = %s, Network = %s",
                        connected,
                        network == null ? "" : network.toString()));

        synchronized (connectionListeners) {
            for (final ConnectionListener listener : connectionListeners.keySet()) {
                Handler handler = connectionListeners.get(listener);
                if (handler == null) {
                    handler = mainHandler;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnection(connected, network);
                    }
                });
            }
        }

    }

    /**
     * The arguments are final values captured by the runnables, so listeners get the values as
     * they were at this call even if the fields change before the callback runs.
     */
    private void notifyConnectionStatus(final int connectionState,
                                        final int connectionStatusCode,
                                        final Network2 network,
                                        final int mode,
                                        final int qoeAction,
                                        final Object extras) {
        Logger.info(TAG, "Connection status update : ConnectionState = ", connectionState,
                " ConnectionStatusCode = ", connectionStatusCode, " CurrentNetwork = ",
                network == null ? "" : network.toString(), " ConnectionMode = ", mode);

        synchronized (connectionStatusListeners) {
            for (final ConnectionStatusListener listener : connectionStatusListeners.keySet()) {
                Handler handler = connectionStatusListeners.get(listener);
                if (handler == null) {
                    handler = mainHandler;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionStatusChanged(connectionState, connectionStatusCode,
                                network, mode, qoeAction, extras);
                    }
                });
            }
        }
    }

    /**
     * The networkList parameter hides the field of the same name; the only caller passes a clone,
     * so listeners do not share the snapshot that handleAvailableNetworks rebuilds.
     */
    private void notifyNetworksAvailable(final NetworkState networkList,
                                         final int networkUpdatedEvent) {
        synchronized (networksListeners) {
            for (final NetworksListener listener : networksListeners.keySet()) {
                Handler handler = networksListeners.get(listener);
                if (handler == null) {
                    handler = mainHandler;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNetworksAvailable(networkList, networkUpdatedEvent);
                    }
                });
            }
        }
    }

    /**
     * Each of these four subscribers only wraps its event and posts it to this thread, so the
     * actual handling happens in onEvent on the manager thread.
     */
    private void subscribeEvents() {
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMConnectionProgressEvent.class, connectionProgressSubscriber);
        eventCenter.subscribe(OMAvailableNetworksEvent.class, availableNetworksSubscriber);
        eventCenter.subscribe(OMWiFiStateChangeEvent.class, wifiStateSubscriber);
        eventCenter.subscribe(OMWiFiRssiEvent.class, rssiSubscriber);
    }

    /**
     * On Q and later the suggestion manager drops the EAP suggestions in one call. Below Q the
     * method walks the SSIDs that saveEapNetworks stored, deletes each through a network built
     * from the SSID alone, and drops the stored SSID only when the delete succeeds, so failed
     * entries stay listed for a later attempt.
     */
    private void removeEapNetworks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            suggestionManager.removeSuggestionEAPNetworks();
        } else {
            List<String> eapNetworks = ApplicationPrefs.getInstance(context).getEAPNetworks();
            for (String networkSsid : eapNetworks) {
                app.wifi.WifiNetwork wifiNetwork = new app.wifi.WifiNetwork(networkSsid, true, "2048", null);
                if (suggestionManager.delete(wifiNetwork, true)) {
                    ApplicationPrefs.getInstance(context).deleteEAPNetwork(networkSsid);
                }
            }
        }
    }

    /**
     * Compares the SSIDs recorded in preferences with the current EAP entries from
     * WifiNetworkHelper. A stored SSID keeps its profile only when it still appears there and
     * isIpassIdentifiedNetwork is true; otherwise its profile is deleted and, if the delete works,
     * the SSID leaves preferences. For example, stored [A, B] where only A is present and
     * identified keeps A and deletes B.
     */
    private void syncEapNetworks(){
        List<String> eapNetworks = ApplicationPrefs.getInstance(context).getEAPNetworks();

        HashMap<String, app.wifi.WifiNetwork> currentEapList = WifiNetworkHelper.getInstance(context).getEAPNetworks();

        for (String networkSsid : eapNetworks) {
            // When the helper returns null, every stored SSID goes to the delete branch.
            if(currentEapList != null && currentEapList.containsKey(networkSsid)){
                app.wifi.WifiNetwork wifiNetwork = currentEapList.get(networkSsid);
                // set CM policy
                wifiNetwork.loadDirectoryRecord(context, false);
                wifiNetwork.setCmPolicy(ConfigManager.getInstance(context).getCMPolicy(wifiNetwork.ssid));

                if(!wifiNetwork.isIpassIdentifiedNetwork()){
                    // delete only if it's not an ipass identified network
                    if ( suggestionManager.delete(wifiNetwork, true)) {
                        ApplicationPrefs.getInstance(context).deleteEAPNetwork(wifiNetwork.ssid);
                    }
                }
            } else {
                app.wifi.WifiNetwork wifiNetwork = new app.wifi.WifiNetwork(networkSsid, true, "2048", null);
                if (suggestionManager.delete(wifiNetwork, true)) {
                    ApplicationPrefs.getInstance(context).deleteEAPNetwork(networkSsid);
                }
            }
        }
    }

    /**
     * Removes the Passpoint configuration stored under the product name, the same name
     * savePasspointNetworks uses when saving.
     */
    private void removePasspointProfile() {
        String profileName = CoreUtil.getProductName(context);
        suggestionManager.removePasspointConfiguration(profileName);
    }

    /**
     * Deploys EAP profiles for the helper's entries that pass each filter in turn: not already
     * suggested, hidden when the device is below O, auto-connect allowed by both the entry and its
     * directory, and isIpassIdentifiedNetwork true. One EAP session id serves the whole loop, and
     * only successfully saved SSIDs are appended to preferences, the list that removeEapNetworks
     * walks below Q.
     */
    private void saveEapNetworks() {
        Logger.info(TAG, "called saveEAPNetworks");
        //fetch eap networks from database
        HashMap<String, app.wifi.WifiNetwork> eapNetworks = WifiNetworkHelper.getInstance(context).getEAPNetworks();
        // Null or empty input returns before any session id is requested.
        if (eapNetworks == null || eapNetworks.isEmpty()) return;

        String sessionId = suggestionManager.getEAPSessionID();
        for (Map.Entry<String, app.wifi.WifiNetwork> entry : eapNetworks.entrySet()) {
            //policy
            app.wifi.WifiNetwork eapWifiNetwork = entry.getValue();
            // This check comes before the directory record is loaded, so entries already deployed
            // skip that work.
            if (suggestionManager.isSuggestedEAPNetwork(eapWifiNetwork)) {
                //already deployed
                continue;
            }
            // set CM policy
            eapWifiNetwork.loadDirectoryRecord(context, false);
            eapWifiNetwork.setCmPolicy(ConfigManager.getInstance(context).getCMPolicy(eapWifiNetwork.ssid));
            if ((DeviceIdentifier.getAndroidSdkVersion() < Build.VERSION_CODES.O)
                    && !eapWifiNetwork.hidden) {
                Logger.info(TAG, "Device is running lower version and network is broadcast network", eapWifiNetwork.getSSID());
                // broadcast networks are not supported on lower versions of devices
                continue;
            }

            // Both must allow auto-connect; isNetworkAutoConnect returns true when the directory
            // defines no setting of its own.
            if (!eapWifiNetwork.isAutoConnectable() || !isNetworkAutoConnect(eapWifiNetwork)) {
                Logger.info(TAG, "Auto connect is not enabled for network  ", eapWifiNetwork.getSSID());
                continue;
            }

            // do not deploy profiles to non-ipass-identified networks
            if (!eapWifiNetwork.isIpassIdentifiedNetwork()) {
                Logger.info(TAG, "Auto connect is not enabled for network  ", eapWifiNetwork.getSSID());
                continue;
            }

            // Starts from the suggestion manager's credentials for this entry;
            // prepareEapCredentials may replace them and also writes the identities onto the
            // entry.
            Credentials credentials = suggestionManager.getCredentials(eapWifiNetwork);
            //prepare credentials
            credentials = prepareEapCredentials(eapWifiNetwork, credentials, sessionId);
            //save credentials
            if (suggestionManager.saveNetwork(eapWifiNetwork, credentials)) {
                //deployed successfully
                ApplicationPrefs.getInstance(context).appendEAPNetwork(eapWifiNetwork.getSSID());
            }

        }

    }

    /**
     * creates wifi configuration for non-broadcast network
     */
    private void saveNonBroadcastNetworks() {
        // Each summary's security value is converted to the Android encryption name before the
        // network is looked up. The save result is not checked, and no preference record is kept
        // for these networks.
        List<WifiNetworkHelper.NetworkSummary> nbNetworksSummary = WifiNetworkHelper.getInstance(context).getNonBroadcastNetworks();
        if (nbNetworksSummary != null) {
            for (int i = 0; i < nbNetworksSummary.size(); i++) {
                WifiNetworkHelper.NetworkSummary entry = nbNetworksSummary.get(i);
                String encryptionType = app.wifi.WifiNetwork.ipass2AndroidWifiEncryption(entry.getSecurity());
                app.wifi.WifiNetwork wifiNetwork = wifiNetworkManager.getNetwork(entry.getSSID(), encryptionType);
                suggestionManager.saveNetwork(wifiNetwork);

            }
        }
    }

    /**
     * save Passpoint profiles on the android configuration
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void savePasspointNetworks() {

        // Passpoint credentials can't be applied on lower versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.info(TAG, "passpoint credentials can't be applied on this version");
            return;
        }

        // After the version guard, one product name and one EAP session id are used for all
        // entries.
        List<PasspointEntry> passpointEntries = WifiNetworkHelper.getInstance(context).getPasspointEntries();
        if (passpointEntries == null || passpointEntries.isEmpty()) {
            Logger.info(TAG, "passpoint entries list is empty");
            return;
        }

        String profileName = CoreUtil.getProductName(context);
        String sessionId = suggestionManager.getEAPSessionID();

        for (PasspointEntry passpointEntry : passpointEntries) {
            // The directory record is loaded before the auto-connect checks, which read the
            // entry's directory settings.
            passpointEntry.loadPasspointDirectoryRecord(context);
            if (!isPasspointAutoConnect(passpointEntry) || !passpointEntry.isAutoConnectable()) {
                Logger.info(TAG, "autoconnect is not enabled for passpoint networks");
                continue;
            }
            //get and prepare credentials
            Credentials credentials = preparePasspointCredentials(passpointEntry, suggestionManager.getCredentials(), sessionId);

            Logger.info(TAG, "creating profile for ", passpointEntry.toString());
            // create profile on android passpoint configuration database
            if (suggestionManager.savePasspointNetwork(passpointEntry, credentials, profileName)) {
                Logger.info(TAG, "passpoint profile is deployed for", passpointEntry.toString());
                //profile deployed successfully
            }
        }
    }

    /**
     * prepare credentials for eap networks
     *
     * @param eapWifiNetwork
     * @param credentials
     * @param sessionId
     */
    private Credentials prepareEapCredentials(app.wifi.WifiNetwork
                                                      eapWifiNetwork, Credentials credentials, String sessionId) {
        // getAuthCreds is expected to fill authCreds under NAI, PASSWORD and OUTER_NAI; a key it
        // leaves out reads as null below, and that null is set on the network as it is.
        NaiCredentialBuilder builder = eapWifiNetwork.getCurrentAuthRecord();
        String algorithm = suggestionManager.getISEELAlgorithm();
        String key_version = suggestionManager.getISEELKeyVersion();
        String publicKey = suggestionManager.getISEELPublicKey();

        // Get the credential for this auth record
        HashMap<String, String> authCreds = new HashMap<String, String>();
        suggestionManager.getAuthCreds(builder, sessionId, credentials, authCreds, publicKey, key_version, algorithm);
        String nai = authCreds.get("NAI");
        String password = authCreds.get("PASSWORD");
        String outerNai = authCreds.get("OUTER_NAI");
        // Set nai as the inner identity.
        String eapInnerIdentity = nai;
        // create a new credentials object, mark as not from API.
        if (!credentials.isCredentialsFromAPI()) {
            // Only credentials not from the API are rebuilt, keeping prefix, username and domain
            // and taking the password from authCreds; API credentials are returned unchanged and
            // the derived password is not used.
            credentials = new Credentials(credentials.getCustomerPrefix(),
                    credentials.getUsername(),
                    password,
                    credentials.getDomain(),
                    false); // credentialsFromAPI
        } else {
            Logger.info(TAG, "credentials assigned from API, not creating new one");
        }
        // update profile values to profile
        eapWifiNetwork.setEapInnerIdenity(eapInnerIdentity);
        // The identities are written onto the network object as a side effect, before the caller
        // saves it with the returned credentials.
        eapWifiNetwork.setEapOuterIdenity(outerNai);
        return credentials;
    }

    /**
     * prepare credentials for passpoint networks
     *
     * @param passpointEntry
     * @param credentials
     * @param sessionId
     * @return
     */
    private Credentials preparePasspointCredentials(PasspointEntry passpointEntry, Credentials
            credentials, String sessionId) {
        // Uses the same derivation as prepareEapCredentials, but only the inner identity is set on
        // the entry and no outer identity is read.
        NaiCredentialBuilder builder = passpointEntry.getCurrentAuthRecord();
        String algorithm = suggestionManager.getISEELAlgorithm();
        String key_version = suggestionManager.getISEELKeyVersion();
        String publicKey = suggestionManager.getISEELPublicKey();

        // Get the credential for this auth record
        HashMap<String, String> authCreds = new HashMap<String, String>();
        suggestionManager.getAuthCreds(builder, sessionId, credentials, authCreds, publicKey, key_version, algorithm);
        String nai = authCreds.get("NAI");
        String password = authCreds.get("PASSWORD");
        // Set nai as the inner identity.
        String eapInnerIdentity = nai;
        // create a new credentials object, mark as not from API.
        if (!credentials.isCredentialsFromAPI()) {
            credentials = new Credentials(credentials.getCustomerPrefix(),
                    credentials.getUsername(),
                    password,
                    credentials.getDomain(),
                    false); // credentialsFromAPI
        } else {
            Logger.info(TAG, "credentials assigned from API, not creating new one");
        }
        // Update the passpointEntry with the Inner Identity.
        passpointEntry.setEapInnerIdenity(eapInnerIdentity);
        return credentials;
    }

    /**
     * Rebuilds the connection fields from the current system state without calling status
     * listeners. Wi-Fi activity takes precedence. Mobile data counts only when Wi-Fi is not
     * active, and is reported as CONNECTED with an UNINITIALIZED trigger, status code -1 and no
     * extras. When there is neither, the fields keep their earlier values.
     */
    private void refreshActiveNetwork() {
        if (suggestionManager.isWifiActive()) {
            //need to initialize connection status
            ActiveNetworkInfo networkInfo = NetworkService.getInstance(context).getActiveNetworkInfo();
            // Both the info and its network must exist, because the status is read from the
            // network itself.
            if (networkInfo != null && networkInfo.getNetwork() != null) {
                updateConnectionState(
                        networkInfo.getNetwork(),
                        networkInfo.getNetwork().getConnectionStatus(),
                        networkInfo.getConnectionMode(),
                        networkInfo.getStatusCode(),
                        networkInfo.getExtras(),
                        false);
            }
        } else if (MdsUtil.isMdsConnected(context)) {
            MdsNetwork networkInfo = NetworkService.getInstance(context).getMdsNetwork();
            if (networkInfo != null) {
                updateConnectionState(
                        networkInfo,
                        ConnectionState.CONNECTED,
                        ConnectTrigger.UNINITIALIZED,
                        -1,
                        null,
                        false);
            }
        }
    }

    /**
     * Synchronized on the manager, the same lock the synchronized public methods use, so
     * getConnectionState does not read the connection fields in the middle of an update. A null
     * network leaves every field untouched.
     */
    private synchronized void updateConnectionState(NetworkConnection network,
                                                    ConnectionState status,
                                                    ConnectTrigger mode,
                                                    int statusCode,
                                                    Object extras,
                                                    boolean notify) {
        if (network == null) {
            Logger.error(TAG, "Network is null!");
            return;
        }

        // MDS networks become MobileNetwork wrappers and Wi-Fi networks WifiNetwork wrappers; any
        // other type leaves currentNetwork as it was.
        if (network instanceof MdsNetwork) {
            currentNetwork = new MobileNetwork((MdsNetwork) network);
        } else if (network instanceof app.wifi.WifiNetwork) {
            currentNetwork = new WifiNetwork((app.wifi.WifiNetwork) network);
            WifiNetwork activeNetwork = (WifiNetwork) currentNetwork;
            // From P on, the SSID can arrive empty or as the placeholder. With fine location
            // granted, SSID and BSSID are read from the connection info, written to both the
            // wrapper and the source network, and the source is assessed again. Without that
            // permission, an empty SSID is normalised to the placeholder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (TextUtil.isNullOrEmpty(activeNetwork.getSsid()) ||
                        activeNetwork.getSsid().equals("<unknown ssid>")) {
                    // ssid is hidden without location permission, read it from the connection info
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        app.network.ConnectionManager sdkNetworkManager = app.network.ConnectionManager.getInstance(context);
                        WifiScanInfo scanNetwork = sdkNetworkManager.getWifiConnectionInfo();
                        if(scanNetwork != null) {
                            String bssid = scanNetwork.getBssid();
                            String ssid = scanNetwork.getSSID();
                            activeNetwork.setBssid(bssid);
                            activeNetwork.setSsid(app.wifi.WifiNetwork.stripSsidQuotes(ssid));
                            ((app.wifi.WifiNetwork) network).setSsid(app.wifi.WifiNetwork.stripSsidQuotes(ssid));
                            ((app.wifi.WifiNetwork) network).setBssid(bssid);
                            sdkNetworkManager.assessNetwork((app.wifi.WifiNetwork) network);
                        }
                    } else {
                        activeNetwork.setSsid("<unknown ssid>");
                    }
                }
            }
        }

        // A status with no mapping yields -1. Mode and extras are still stored, but state and
        // error code keep their earlier values, and the connected/disconnected check below then
        // uses the earlier state.
        int code = WifiStateMapper.connectionStateToCode(status);
        connectionMode = WifiStateMapper.connectionTypeToCode(mode);
        connectionExtras = extras;
        // Listeners get this copy, so later changes to currentNetwork do not reach what they hold.
        Network2 network2 = cloneNetworkState(currentNetwork);

        if (code != -1) {
            connectionErrorCode = WifiStateMapper.mapErrorCode(code, statusCode, extras);
            connectionState = code;

            // 111: associated
            if (code == 111 && network2 instanceof WifiNetwork) {
                ((WifiNetwork) network2).setDelay(System.currentTimeMillis());
            }

            // Stays 0 unless the extras object is a QoeInfo, in which case its action code is
            // passed on.
            int qoeActionCode = 0;
            if ((connectionExtras != null) && (connectionExtras instanceof QoeInfo))
                qoeActionCode = ((QoeInfo) connectionExtras).getQoeActionCode();

            // Only status listeners depend on notify. The connected/disconnected notification
            // below fires whenever the stored state is one of those codes, including calls from
            // refreshActiveNetwork.
            if (notify)
                notifyConnectionStatus(
                        connectionState,
                        connectionErrorCode,
                        network2,
                        connectionMode,
                        qoeActionCode,
                        connectionExtras);
        }
        if (WifiStateMapper.isConnectedCode(connectionState)
                || WifiStateMapper.isDisconnectedCode(connectionState)) {
            notifyConnection(WifiStateMapper.isConnectedCode(connectionState), network2);
        }

        // Cleared after the notifications, which already hold their own copy of the network.
        if (status == ConnectionState.DISCONNECTED) {
            currentNetwork = null;
        }
    }

    /**
     * Created on the first call; later calls ignore their context argument and return the same
     * object.
     */
    public static ConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionManager(context);
        }
        return instance;
    }

    /**
     * Returns null for null input and for any type other than the two wrapper classes.
     */
    private Network2 cloneNetworkState(final Network2 state) {
        Network2 clone = null;
        if (state != null) {
            if (state instanceof WifiNetwork) {
                clone = ((WifiNetwork) state).copy();
            } else if (state instanceof MobileNetwork) {
                clone = ((MobileNetwork) state).copy();
            }

        }
        return clone;
    }

    /**
     * check if valid credentials are available
     *
     * @return
     */
    private boolean hasValidCredentials() {
        // The checks run in a fixed order and the first decisive one wins: no stored credentials
        // fails, auto-assigned credentials pass, a non-empty auth check result passes only when it
        // equals AUTHENTICATED, and with no result the check-credentials setting decides. For
        // example, credentials that are set but not auto-assigned, with result FAILED, return
        // false even when check-credentials is enabled.
        if (!CredentialUtil.areCredentialsSet(context)) {
            //no credentials
            Logger.info(TAG, "credentials empty");
            return false;
        }
        UserPref userPref = UserPref.getInstance(context);
        //assigned credentials
        if (userPref.isAutoAssignedCredentials()) {
            Logger.info(TAG, "auto assigned credentials");
            return true;
        }
        String authCheckResult = userPref.getAuthCheckResult();
        if (!TextUtil.isNullOrEmpty(authCheckResult)) {
            //get auth check result
            if (!authCheckResult.equals("AUTHENTICATED")) {
                Logger.info(TAG, "non-aca credentials unresolved");
                return false;
            }
            Logger.info(TAG, "non-aca credentials authenticated");
            //auth result is authenticated
            return true;
        }
        //auth result is null
        // na aca web wizard, user did not perform any action in aca check page, proceed only if
        // check credentials is enabled
        if (ConfigManager.getInstance(context).isCheckCredEnabled()) {
            Logger.info(TAG, "web wizard non-aca activation, check credentials enabled");
            return true;
        }
        return false;
    }

    /**
     * Static pass-through to ConnectPolicy that needs no manager instance.
     */
    @TargetApi(Build.VERSION_CODES.R)
    public static void setForegroundLoginNotificationEnabled(Context context, boolean enable) {
        ConnectPolicy.setForegroundLoginNotificationEnabled(context, enable);
    }

    /**
     * Check if autoconnect is enabled for the particular directory
     *
     * @param entry
     * @return true if Autoconnect is enabled for the network
     */
    private boolean isPasspointAutoConnect(PasspointEntry entry) {
        // A directory-level setting overrides the default of true, but only when the directory
        // defines one.
        if (ConfigManager.getInstance(context).isDirAutoConnectDefined(entry)) {
            return ConfigManager.getInstance(context).isAutoConnectEnabledinDir(entry.getDirID());
        }
        return true;
    }

    /**
     * Check if autoconnect is enabled for the particular directory
     *
     * @param wifiNetwork
     * @return true if Autoconnect is enabled for the network
     */
    boolean isNetworkAutoConnect(app.wifi.WifiNetwork wifiNetwork) {
        // Same rule as isPasspointAutoConnect, applied to a Wi-Fi network's directory.
        if (ConfigManager.getInstance(context).isDirAutoConnectDefined(wifiNetwork)) {
            return ConfigManager.getInstance(context).isAutoConnectEnabledinDir(wifiNetwork.getDirID());
        }
        return true;
    }

    /**
     * Broadcasts the single change, then the whole list read again from preferences, so callers
     * must update preferences before calling.
     */
    private void notifyExcludedNetworksChange(String ssid, boolean added){
        Logger.debug(TAG, "notifyExcludeNetworksChange" );
        EventCenter.getInstance().broadcast(new OMWiFiNetworkExclusiveChangeEvent(ssid, added));
        // broadcast excluded list event(app)
        List<String> exclusiveNetworks = ApplicationPrefs.getInstance(context).retrieveExclusiveNetworksEx();
        OMManualNetworkChangeEvent excludedEvent = new OMManualNetworkChangeEvent(exclusiveNetworks);
        EventCenter.getInstance().broadcast(excludedEvent);
    }

    /**
     * The same two-step broadcast for preferred networks; the full list reflects whatever the
     * caller has already stored.
     */
    private void notifyPreferredNetworksChange(String ssid, boolean added){
        Logger.debug(TAG, "notifyPreferredNetworksChange" );
        EventCenter.getInstance().broadcast(new OMPreferredNetworkEvent(ssid, added));
        // broadcast preferred list event(app)
        List<String> preferred_networks = ApplicationPrefs.getInstance(context).getPreferredNetworks();
        OMPreferredNetworksEvent preferredEvent = new OMPreferredNetworksEvent(preferred_networks);
        EventCenter.getInstance().broadcast(preferredEvent);
    }

    /**
     * Keeps only the current state; the previous state passed to the constructor is dropped.
     */
    private class WifiStateChangedEvent extends Event {

        final int wifiState;

        WifiStateChangedEvent(int previousWifiState, int currentWifiState) {
            super("WiFiStateChangedEvent");
            this.wifiState = currentWifiState;
        }
    }

    /**
     * Carries the raw RSSI across to the manager thread.
     */
    private class RssiChangedEvent extends Event {

        final int rssi;

        RssiChangedEvent(int rssi) {
            super("RssiChangedEvent");
            this.rssi = rssi;
        }
    }

    /**
     * Copies the progress event's fields so they can be handled on the manager thread; the
     * accumulator argument is accepted but not stored.
     */
    private class ConnectionEvent extends Event {

        final ConnectionState status;
        final NetworkConnection network;
        final ConnectTrigger mode;
        final int statusCode;
        final Object extras;

        ConnectionEvent(ConnectionState status,
                        NetworkConnection network,
                        ConnectTrigger mode,
                        int statusCode,
                        AccumulatorGroup accumulator, Object extras) {
            super("ConnectionEvent");
            this.status = status;
            this.network = network;
            this.mode = mode;
            this.statusCode = statusCode;
            this.extras = extras;
        }
    }

    /**
     * Carries the update type and the subscriber's cloned network collection.
     */
    private class AvailableNetworksEvent extends Event {

        final OMAvailableNetworksEvent.NetworkUpdateType updateType;
        final NetworkCollection availableNetworks;

        AvailableNetworksEvent(OMAvailableNetworksEvent.NetworkUpdateType updateType,
                               NetworkCollection availableNetworks) {
            super("AvailableNetworksEvent");
            this.updateType = updateType;
            this.availableNetworks = availableNetworks;
        }
    }

    /**
     * event to signal auto connect configuration changed
     */
    private class AutoConnectEvent extends Event{
        /**
         * Defaults to false; handleAutoConnectChange stores it in user preferences and, from Q on,
         * applies it to Wi-Fi suggestions.
         */
        boolean autoConnect;
        protected AutoConnectEvent() {
            super((String) null);
        }
    }
    /**
     * Handles results inside the EventCenter callback instead of posting to the manager thread,
     * and ignores every status code except 1. A successful test also goes to qoeManager when the
     * active network is mobile and the monitor exists; quality listeners get the result in either
     * case.
     */
    private class SpeedTestSubscriber extends OMEventReceiver<OMSpeedTestCompleteEvent> {

        @Override
        public void onEvent(final OMSpeedTestCompleteEvent event) {
            if (event != null && event.getStatusCode() == 1) {

                // getActiveNetwork also updates currentNetwork as a side effect.
                Network2 activeNetwork = getActiveNetwork();

                if (activeNetwork != null
                        && (activeNetwork instanceof MobileNetwork)
                        && (qoeManager != null)) {
                    qoeManager.onSpeedTestComplete(event, (MobileNetwork) activeNetwork);
                }

                Logger.info(TAG, "Received successful test completed posting Connection Quality Result");
                // Post event.
                if (event.getTestMode() == PreferenceProfile.SpeedTestMode.LATENCY_ONLY) {
                    notifyConnectionQuality(event.getSMCSpeedTestStats());
                } else {
                    notifyConnectionQualityStats(event.getSMCSpeedTestStats());
                }
            }
        }
    }

    /**
     * Passes radio state changes on to the manager thread.
     */
    private class WifiStateSubscriber extends OMEventReceiver<OMWiFiStateChangeEvent> {

        @Override
        public void onEvent(OMWiFiStateChangeEvent event) {
            WifiStateChangedEvent stateEvent = new WifiStateChangedEvent(
                    event.getPreviousWiFiState(),
                    event.getCurrentWiFiState());
            postEvent(stateEvent);
        }
    }

    private class AvailableNetworksSubscriber extends OMEventReceiver<OMAvailableNetworksEvent> {

        @Override
        public void onEvent(OMAvailableNetworksEvent event) {
            // The collection is cloned before posting, so the queued event holds its own
            // collection rather than the broadcaster's.
            NetworkCollection networks = event.getNetworkList().clone();
            AvailableNetworksEvent networksEvent = new AvailableNetworksEvent(
                    event.getUpdateType(),
                    networks);
            postEvent(networksEvent);
        }
    }

    private class RssiEventSubscriber extends OMEventReceiver<OMWiFiRssiEvent> {

        @Override
        public void onEvent(OMWiFiRssiEvent event) {
            // RSSI reports take the same path to the manager thread.
            RssiChangedEvent rssiEvent = new RssiChangedEvent(event.getRssi());
            postEvent(rssiEvent);
        }
    }

    private class ConnectionProgressSubscriber extends OMEventReceiver<OMConnectionProgressEvent> {

        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            // The progress event's fields are copied into a ConnectionEvent, which
            // handleConnectionEvent handles later.
            ConnectionEvent connectionEvent =
                    new ConnectionEvent(
                            event.getStatus(),
                            event.getNetwork(),
                            event.getConnectionMode(),
                            event.getStatusCode(),
                            event.getAccumulator(), event.getExtras());
            postEvent(connectionEvent);
        }
    }

    /**
     * A result that is unchecked or invalid removes both EAP and Passpoint profiles. A checked,
     * valid result deploys them only when auto-connect is on and hasValidCredentials agrees;
     * otherwise nothing changes.
     */
    private class AuthCheckedSubscriber extends OMEventReceiver<OMAuthCheckedEvent> {
        @Override
        public void onEvent(final OMAuthCheckedEvent event) {
            // Check and verify credentials before adding eap/passpoint networks
            if (event.isCredentialsChecked() && event.isValidCredential()) {
                if (isAutoConnectEnabled() && hasValidCredentials()) {
                    saveEapNetworks();
                    savePasspointNetworks();
                } else {
                    Logger.info(TAG, "Non-aca user and credential are not verified");
                }
            } else {
                Logger.info(TAG, "Credentials are not valid removing network profiles");
                removeEapNetworks();
                removePasspointProfile();
            }
        }
    }

    /**
     * Only changes to domain, prefix or username remove the profiles; a null params object or
     * other kinds of change leave them in place.
     */
    private class AccountChangeSubscriber extends OMEventReceiver<OMAccountChangeEvent> {

        @Override
        public void onEvent(final OMAccountChangeEvent event) {
            AccountChangeParams accChangeParams = event.getAccountChangeParams();
            if (accChangeParams != null && (accChangeParams.domainChanged ||
                    accChangeParams.prefixChanged || accChangeParams.usernameChanged)) {
                Logger.info(TAG, "account changed (domain/prefix changed), remove the networks profile");
                removeEapNetworks();
                removePasspointProfile();
            }
        }
    }

    /**
     * Removes the added eap profiles when an ACA reissue is requested
     */
    private class AcaReissueSubscriber extends OMEventReceiver<OMRequestAcaReissueEvent> {

        @Override
        public void onEvent(final OMRequestAcaReissueEvent event) {
            // Only EAP profiles are removed here and Passpoint profiles are left as they are;
            // AcaStateSubscriber saves Passpoint profiles again after a successful reissue.
            Logger.info(TAG, "Received Aca reissue Event, removing the networks profile");
            removeEapNetworks();
        }
    }

    /**
     * Removes the added eap and passpoint profiles when ACA is suspended
     */
    private class AcaSuspendedSubscriber extends OMEventReceiver<OMAcaSuspendedEvent> {

        @Override
        public void onEvent(final OMAcaSuspendedEvent event) {
            // Both kinds of profile are removed, without touching the monitors or the suspended
            // flag as onSuspendState does.
            Logger.info(TAG, "Received Aca Suspended Event, removing the networks profile");
            removeEapNetworks();
            removePasspointProfile();
        }
    }

    /**
     * Reacts only to aca_reissue_success; other states and null events are ignored, and only
     * Passpoint profiles are saved again, not EAP ones.
     */
    private class AcaStateSubscriber extends OMEventReceiver<OMAcaStateChangeEvent> {

        @Override
        public void onEvent(final OMAcaStateChangeEvent event) {
            if (event != null) {
                OMAcaStateChangeEvent.AcaState acaState = event.getAcaState();

                if (acaState == OMAcaStateChangeEvent.AcaState.aca_reissue_success) {
                    Logger.info(TAG, "received  AcaStateType = ", acaState);
                    //Deploy passpoint profiles with new user cert
                    savePasspointNetworks();
                }
            }
        }
    }

    /**
     * Subscribes to ACA Device Registration status change event(onEvent will be called when the device status is UNREGISTERED/SUSPENDED),
     * remove the added eap and passpoint profiles
     */
    private class DeviceRegistrationSubscriber extends OMEventReceiver<ACADeviceRegistrationChangedEvent> {

        @Override
        public void onEvent(final ACADeviceRegistrationChangedEvent event) {
            // 2: unregistered, 3: suspended
            if (event != null &&
                    (event.getDeviceStatus() == 2
                            || event.getDeviceStatus() == 3)) {
                // Both kinds of profile are removed, just as for ACA suspension.
                Logger.info(TAG, "ACADeviceRegistrationChangedEvent received with UNREGISTERED/SUSPENDED, removing network profile");
                removeEapNetworks();
                removePasspointProfile();
            }
        }
    }

    /**
     * Takes the manager's monitor, so it cannot interleave with the synchronized public methods.
     * The preference is saved on every version, but suggestion toggling and profile deployment
     * happen only from Q on, and applyCredentialNetworks runs even when autoConnect is false,
     * leaving the decision to its credential check.
     */
    private void handleAutoConnectChange(AutoConnectEvent event) {
        synchronized (ConnectionManager.this) {
            UserPref.getInstance(context).setAutoconnect(event.autoConnect);
            if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.Q) {
                suggestionManager.enableWifiSuggestion(event.autoConnect);
                applyCredentialNetworks();
            }
        }
    }

    /**
     * Rebuilds the shared scan snapshot from scratch on the manager thread: reset, then the active
     * Wi-Fi network, then the cold networks, then any location error code, and finally a clone
     * goes out to listeners.
     */
    private void handleAvailableNetworks(AvailableNetworksEvent event) {
        networkList.reset();

        // The active entry is set even when no active Wi-Fi network exists, in which case it is
        // set to null.
        Network2 activeNw = null;
        ActiveNetworkInfo activeNwInfo = event.availableNetworks.getActiveNetworkInfo();
        if (activeNwInfo != null) {
            app.wifi.WifiNetwork activeWifiNetwork = activeNwInfo.getNetwork();
            if (activeWifiNetwork != null) {
                activeNw = new WifiNetwork(activeWifiNetwork);
            }
        }
        networkList.setActiveNetwork(activeNw);

        ArrayList<app.wifi.WifiNetwork> coldNetworks = event.availableNetworks.getColdNetworks();
        ArrayList<WifiNetwork> cold = new ArrayList<WifiNetwork>();
        if (coldNetworks != null) {
            for (app.wifi.WifiNetwork network : coldNetworks) {
                // Null entries in the cold list are skipped rather than wrapped.
                if (network == null) {
                    continue;
                }
                cold.add(new WifiNetwork(network));
            }
        }
        networkList.setNetworkList(cold);
        // The error code is set only from M on and only for a missing condition. The permission
        // check comes first, so a missing permission reports 1 even when every provider is also
        // off.
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
            // 1: no location permission, 2: location provider disabled
            if (!PermissionManager.getInstance(context).hasLocationPermission()) {
                networkList.setErrorCode(1);
            } else if (!LocationUtil.isAnyProviderEnabled(context)) {
                networkList.setErrorCode(2);
            }
        }
        // Listeners get a clone, so the next rebuild of networkList cannot change what they hold.
        notifyNetworksAvailable(
                networkList.clone(),
                WifiStateMapper.scanEventToCode(event.updateType));
    }

    /**
     * Used by SpeedTestSubscriber and updateLatencyStats; each quality listener gets the result on
     * its own Handler, or on the main looper when none was given.
     */
    void notifyConnectionQuality(final SpeedTestResult result) {

        synchronized (qualityListeners) {
            for (final ConnectionQualityListener listener : qualityListeners.keySet()) {
                Handler qualityHandler = qualityListeners.get(listener);
                // initialize quality handler to main handler
                if (qualityHandler == null) {
                    qualityHandler = mainHandler;
                }
                qualityHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onConnectionQualityUpdate(result);
                    }
                });
            }
        }
    }

    /**
     * Same dispatch as notifyConnectionQuality, for SpeedTestStats results, used by
     * SpeedTestSubscriber and updateSpeedTestStats.
     */
    void notifyConnectionQualityStats(final SpeedTestStats result) {

        synchronized (qualityListeners) {
            for (final ConnectionQualityListener listener : qualityListeners.keySet()) {
                Handler qualityHandler = qualityListeners.get(listener);
                // initialize quality handler to main handler
                if (qualityHandler == null) { qualityHandler = mainHandler; }
                qualityHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onConnectionQualityUpdate(result);
                    }
                });
            }
        }
    }

    /**
     * Results arriving through this override reach quality listeners on the same path as
     * latency-only speed test results.
     */
    @Override
    public void updateLatencyStats(SpeedTestResult stats) {
        notifyConnectionQuality(stats);
    }

    /**
     * Results arriving through this override reach quality listeners on the same path as full
     * speed test results.
     */
    @Override
    public void updateSpeedTestStats(SpeedTestStats stats) {
        notifyConnectionQualityStats(stats);
    }

    /**
     * Notify the reason why no connection made.
     */
    void notifyNoConnectReason(int reason) {
        // Broadcasts the quality monitor's current network list with the given reason; callers
        // pass -1 when an initiation goes ahead, and 3 or 14 when one is refused.
        Logger.info(TAG, String.format("NoConnectReasonConstant status %d", reason));
        OMNetworksProcessedEvent networksProcessedEvent = new OMNetworksProcessedEvent(qualityMonitor.getNetworkList(), reason);
        EventCenter.getInstance().broadcast(networksProcessedEvent);
    }

    /**
     * Hands the list straight to the suggestion manager, with no filtering here.
     */
    public void addNetworkSuggestions(List<app.wifi.WifiNetwork> suggestions) {
        suggestionManager.addNetworkSuggestions(suggestions);
    }

    /**
     * @param ssid: add the network ssid to preferred networks
     */
    @Override
    public void addPreferredNetwork(final String ssid) {
        // save to shared pref
        ApplicationPrefs.getInstance(context).appendPreferredNetwork(ssid);
        // Preferences are updated first, so the list that notifyPreferredNetworksChange broadcasts
        // already includes the new SSID.
        notifyPreferredNetworksChange(ssid, true);
    }

    @Override
    public boolean canRetryConnection() {
        return suggestionManager.canRetryConnection();
    }

    /*
     * Attempts to make this device connect to the specified network.
     */
    @Override
    public synchronized boolean connect(final WifiNetwork network) {

        // Holds the result of initiateConnection, which is returned as it is.
        boolean disconnect = false;

        // user triggered connection is only allowed below Q
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.Q) {
            Logger.warn(TAG, "User trigger connection not allowed on :", DeviceIdentifier.getAndroidSdkVersion());
            return false;
        }

        if (network == null) {
            Logger.error(TAG, "Cannot connect to null network!");
            return false;
        }

        Logger.info(TAG, "Connect called for " + network.toString());
        // The request is rebuilt from SSID and security through the network service, and a
        // credential supplied by the caller then replaces whatever that lookup produced.
        app.wifi.WifiNetwork toConnect = wifiNetworkManager.getNetwork(network.getSsid(), network.getSecurity());

        if (network.getCredential() != null) {
            toConnect.setSMCCredential(network.getCredential());
        }

        // Recorded before the attempt so that getInitiationMode reports a user-triggered
        // connection; reason -1 is then broadcast, as for any initiation that goes ahead.
        initiationMode = ConnectTrigger.USER_CONN;
        notifyNoConnectReason(-1);

        // Auto-connect on the quality monitor is suspended before the user-triggered attempt
        // starts.
        if (qualityMonitor != null) {
            qualityMonitor.suspendAutoConnect(true);
        }
        // The network being connected is marked as not QoE-managed.
        toConnect.setManagedQoEFlag(false);
        disconnect = suggestionManager.initiateConnection(ConnectTrigger.USER_CONN,
                    toConnect);

        return disconnect;
    }

    /**
     * Refuses on Q and later, for a null network, and for an empty SSID or security, returning
     * false in each case; otherwise it returns the delete result.
     */
    @Override
    public synchronized boolean deleteNetworkKey(WifiNetwork network) {

        // not supported on Q and above
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.Q) {
            return false;
        }

        if (network == null) {
            Logger.error(TAG, "Cannot delete null network!");
            return false;
        }

        Logger.info(TAG, String.format("Delete network key called for : Ssid = %s , Security = %s",
                network.getSsid(), network.getSecurity()));

        if (TextUtil.isNullOrEmpty(network.getSsid())
                || TextUtil.isNullOrEmpty(network.getSecurity())) {
            return false;
        }

        app.wifi.WifiNetwork toDelete =
                wifiNetworkManager.getNetwork(network.getSsid(), network.getSecurity());
        boolean success = suggestionManager.delete(toDelete, true);

        Logger.info(TAG, "Delete network key returned " + success);
        return success;
    }

    /**
     * Always returns true. Auto-connect is suspended first, then the suggestion manager is asked
     * to disable with disableConnection false and submode 1.
     */
    @Override
    public synchronized boolean disconnect() {
        Logger.info(TAG, "Disconnect called");
        qualityMonitor.suspendAutoConnect(true);
        suggestionManager.disconnect(app.network.ConnectionManager.SwitchAction.DISABLE, false, Integer.valueOf(1));
        return true;
    }

    /**
     * The network is used only for the null check and the log. Auto-connect is suspended only when
     * disableConnection is false, and the suggestion manager always gets SUSPEND.
     */
    public synchronized boolean disconnect(final WifiNetwork network, boolean disableConnection, Object submode) {
        if (network == null) {
            Logger.error(TAG, "Cannot disconnect from null network!");
            return false;
        }

        if(!disableConnection) {
            qualityMonitor.suspendAutoConnect(true);
        }

        Logger.info(TAG, "Disconnect called form internal " + network.toString());
        app.network.ConnectionManager.SwitchAction switchAction = app.network.ConnectionManager.SwitchAction.SUSPEND;

        suggestionManager.disconnect(switchAction, disableConnection, submode);
        return true;
    }

    /**
     * Same as the previous overload but with no network argument, so it has no refusal path and
     * always returns true.
     */
    public synchronized boolean disconnect(boolean disableConnection , Object submode) {
        Logger.info(TAG, "Disconnect called");
        if(!disableConnection)
            qualityMonitor.suspendAutoConnect(true);
        app.network.ConnectionManager.SwitchAction switchAction = app.network.ConnectionManager.SwitchAction.SUSPEND;
        suggestionManager.disconnect(switchAction, disableConnection, submode);
        return true;
    }


    /**
     * @param ssid: exclude particular network ssid(at any point of time)
     */
    @Override
    public void excludeNetwork(String ssid) {
        // Preferences are written first and then broadcast, so the broadcast list already contains
        // the SSID.
        ApplicationPrefs.getInstance(context).appendExclusiveNetworkEx(ssid);
        notifyExcludedNetworksChange(ssid, true);

        // delete the already added EAP network profile while adding to ExclusiveNetworksList on runtime
        HashMap<String, app.wifi.WifiNetwork> eapNetworks = WifiNetworkHelper.getInstance(context).getEAPNetworks();

        // An SSID known as EAP is deleted as an EAP profile and, on success, dropped from the
        // stored EAP list. Any other SSID gets a delete attempt as an open network, whose result
        // is ignored.
        if ((eapNetworks != null) && (eapNetworks.containsKey(ssid))) {
            app.wifi.WifiNetwork wifiNetwork = new app.wifi.WifiNetwork(ssid, true, "2048", null);
            if (suggestionManager.delete(wifiNetwork, true)) {
                ApplicationPrefs.getInstance(context).deleteEAPNetwork(ssid);
            }
        } else {
            app.wifi.WifiNetwork wifiNetwork = new app.wifi.WifiNetwork(ssid, true, "Open", null);
            suggestionManager.delete(wifiNetwork, true);
        }
    }

    /**
     * Overwrites currentNetwork, with Wi-Fi taking precedence over MDS. When neither exists,
     * currentNetwork keeps its earlier value and a copy of that is returned, or null if there is
     * none.
     */
    public Network2 getActiveNetwork() {
        Network2 activeNetwork = null;
        app.wifi.WifiNetwork activeWifiNetwork = wifiNetworkManager.getActiveNetwork();
        if (activeWifiNetwork != null) {
            currentNetwork = new WifiNetwork(activeWifiNetwork);
            activeNetwork = (WifiNetwork) currentNetwork;
        } else {
            MdsNetwork mds = wifiNetworkManager.getMdsNetwork();
            if (mds != null) {
                currentNetwork = new MobileNetwork(mds);
                activeNetwork = (MobileNetwork) currentNetwork;
            }
        }

        if (currentNetwork != null) {
            activeNetwork = currentNetwork.copy();
        } else {
            activeNetwork = null;
        }

        return activeNetwork;
    }

    /**
     * Refreshes from the system first, which updates the fields without firing status callbacks,
     * then captures them along with a copy of the network.
     */
    @Override
    public synchronized ConnectionStatus getConnectionState() {
        refreshActiveNetwork();
        Network2 activeNetwork = null;
        if (currentNetwork != null) {
            activeNetwork = currentNetwork.copy();
        }
        ConnectionStatus status = new ConnectionStatus(
                activeNetwork,
                connectionState,
                connectionMode,
                connectionErrorCode,
                connectionExtras);
        Logger.debug(
                TAG,
                String.format(
                        "Current Connection state : ActiveNetwork = %s , ConnectionState = %s, "
                                + "ErrorCode = %s",
                        status.getActiveNetwork() == null ? "" : status.getActiveNetwork(),
                        connectionState, connectionErrorCode));


        return status;
    }

    @Override
    public List<String> getExcludedNetworks() {
        return ApplicationPrefs.getInstance(context).retrieveExclusiveNetworksEx();
    }

    /**
     * Returns a clone, so callers cannot change the snapshot that handleAvailableNetworks
     * maintains.
     */
    @Override
    public synchronized NetworkState getNetworks() {
        return networkList.clone();
    }

    /**
     * getter to fetch preferred networks list from pref store. last updated list is the final one
     *
     * @return list of ssid's
     */
    @Override
    public List<String> getPreferredNetworks() {
        return ApplicationPrefs.getInstance(context).getPreferredNetworks();
    }

    /**
     * Works only below Q; from Q on it returns false without any lookup.
     */
    @Override
    public boolean hasSavedWifiConfigurations(String ssid, String security) {
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.Q) {
            return false;
        }
        return suggestionManager.findWifiConfiguration(ssid, security) != null;
    }

    /**
     * Reads the configuration value, not the user preference that handleAutoConnectChange writes.
     */
    @Override
    public boolean isAutoConnectEnabled() {
        return ConfigManager.getInstance(context).isAutoConnect();
    }

    /**
     * Refuses while qoeManager reports the active interface in use, marking the network and
     * broadcasting reason 3; otherwise it records the trigger, broadcasts -1 and returns the
     * suggestion manager's result. qoeManager must exist, which holds only after a successful
     * provisioning callback while not suspended.
     */
    synchronized boolean initiateConnectionChecked(ConnectTrigger mode, app.wifi.WifiNetwork network) {
        // Do not pick any other networks if active interface is in use
        if (!qoeManager.checkActiveInterfaceFreeOrNot()) {
            // active interface in use, can not initiate auto-connect to wifi
            Logger.info(TAG, "Active interface in use, will not auto-connect now");
            network.setNoConnectReason(3);
            // Notify the reason why no connection happened
            notifyNoConnectReason(3);
            return false;
        }
        initiationMode = mode;
        notifyNoConnectReason(-1);
        Logger.info(TAG, String.format("InitiateConnection to network "
                + "%s", network.getSSID()));

        return suggestionManager.initiateConnection(mode, network);
    }

    /**
     * Initiate a connection if there is no active connections are there and no other
     * pending connection in progress
     * @param mode
     * @param network
     * @return
     */
    synchronized boolean tryInitiateConnection( ConnectTrigger mode, app.wifi.WifiNetwork network) {
        // never attempt to initiate a connection while connected
        if (isConnected()) {
            Logger.debug(TAG, "Already connected, connection to this network can't be initiated");
            notifyNoConnectReason(14);
            return false;
        }

        // A pending connection refuses with reason -1, not the 14 sent when already connected;
        // isConnecting is true while Wi-Fi is active or in the pre-connect phase.
        if (isConnecting()) {
            // connection in process, can't initiate
            Logger.debug(TAG, "In connecting phase, connection to this network can't be initiated");
            notifyNoConnectReason(-1);
            return false;
        }

        // Reached only when the device is neither connected nor connecting, and the checked path
        // below can still refuse.
        return initiateConnectionChecked(mode, network);
    }

    // Handle connection
    @Override
    protected void onEvent(Event event) {
        // Runs on the manager thread for each posted event; event types not listed here are
        // ignored.
        if (event instanceof ConnectionEvent) {
            handleConnectionEvent((ConnectionEvent) event);
        } else if (event instanceof AvailableNetworksEvent) {
            handleAvailableNetworks((AvailableNetworksEvent) event);
        } else if (event instanceof WifiStateChangedEvent) {
            handleWifiStateChanged((WifiStateChangedEvent) event);
        } else if (event instanceof RssiChangedEvent) {
            handleRssiChanged((RssiChangedEvent) event);
        } else if(event instanceof AutoConnectEvent){
            handleAutoConnectChange((AutoConnectEvent)event);
        }
    }

    /**
     * Acts only on a completed, successful provisioning. A completion that is not at startup first
     * removes all suggestions and, if suggestions are not approved, posts the denied notification.
     * The suspended flag then decides between building the runtime and deploying profiles, or
     * removing every profile and suggestion.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent omProvisionEvent) {
        ProvisionManager.ProvisionState provisionState = omProvisionEvent.getOperationState();
        ProvisionManager.ProvisionResult provisionResult = omProvisionEvent.getResult();
        if (provisionState == ProvisionManager.ProvisionState.PROVISION_COMPLETED) {
            if (provisionResult == ProvisionManager.ProvisionResult.SUCCESS) {
                //remove existing android network configuration
                if (!omProvisionEvent.isStartUp()) {
                    // On profile updates, all network configs should be removed
                    Logger.info(TAG, "removed all WiFi suggestions on profile update");
                    suggestionManager.removeAllWifiSuggestions();

                    // The approval state read here is the one onSuggestionChangeState saves. A
                    // fixed notification id means a repeat replaces the earlier notification
                    // instead of adding a new one, and the factory records that it was shown.
                    if (!ApplicationPrefs.getInstance(context).getIsWifiSuggestionApproved()) {
                        NotificationFactory notificationFactory = NotificationFactory.getInstance();
                        NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        String appName = CoreUtil.getProductName(context);
                        String message = String.format(context.getString(ResourceIds.suggestion_denied_message), new Object[]{
                                appName
                        });
                        Notification notification = NotificationFactory.getInstance().getSuggestionNotification(
                                context, context.getString(ResourceIds.suggestion_denied_title), message);
                        notificationManager.notify(202, notification);
                        notificationFactory.setEnableSuggestionNotificationShown(context, true);
                    }
                }

                // suggestion manager should enable suggestions only when resumed state.
                if (!suspended) {

                    // Non-broadcast networks are saved only when this resource flag is true.
                    if (context.getResources().getBoolean(BoolFlags.save_nb_networks)) {
                        // Enable Non-Broadcast SSIDs.
                        saveNonBroadcastNetworks();
                    }

                    // Check and verify credentials before adding eap/passpoint networks
                    applyCredentialNetworks();

                    //fix networks deployed through older profiles
                    syncEapNetworks();
                    // create all resources required for connection management
                    smartConnectController = SmcController.getInstance(context, this);
                    // create resource for network monitoring
                    if (qoeManager != null) {
                        // The earlier monitor's listeners are removed before a new monitor
                        // replaces it, so repeated callbacks do not leave old monitors listening.
                        qoeManager.unregisterListeners();
                    }
                    qoeManager = new EnvironmentMonitor(context, this);
                    // connection monitor
                    qualityMonitor.start();
                    // The new monitor is registered as both the QoE handler and the connection
                    // switch handler.
                    suggestionManager.registerQoEHandler(qoeManager);
                    suggestionManager.registerConnectionSwitchHandler(qoeManager);
                    //start listening to ACA events
                    if (!acaEventsSubscribed) {
                        // Set before subscribing, so later provisioning callbacks skip this block
                        // and no subscriber is added twice.
                        acaEventsSubscribed = true;

                        // Remove ipass eap networks when aca access is suspended.
                        EventCenter.getInstance().subscribe(OMAcaSuspendedEvent.class, new AcaSuspendedSubscriber());

                        // Remove ipass eap networks when aca credentials reissue is requested.
                        EventCenter.getInstance().subscribe(OMRequestAcaReissueEvent.class, new AcaReissueSubscriber());

                        //Remove eap networks upon account change
                        EventCenter.getInstance().subscribe(OMAccountChangeEvent.class, new AccountChangeSubscriber());

                        //Add/Remove eap networks upon valid/invalid auth credentials
                        EventCenter.getInstance().subscribe(OMAuthCheckedEvent.class, new AuthCheckedSubscriber());

                        //Remove eap networks on ACA Device Registration change to Unregistered or Suspended
                        EventCenter.getInstance().subscribe(ACADeviceRegistrationChangedEvent.class, new DeviceRegistrationSubscriber());

                        //Subscribe for ACA reissue result-for a new client cert
                        EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class, new AcaStateSubscriber());
                    }

                    // Refreshes the connection fields last, once the runtime objects exist,
                    // without calling status listeners.
                    refreshActiveNetwork();
                } else {
                    // While suspended, profiles and suggestions are removed even though
                    // provisioning succeeded.
                    removeEapNetworks();
                    removePasspointProfile();
                    // remove all WiFi suggestions on suspended state.
                    suggestionManager.removeAllWifiSuggestions();
                }
            }
        }
    }

    /**
     * Clears the suspended flag and resumes the collaborators. It neither deploys profiles nor
     * creates qoeManager; that happens on the next successful provisioning callback.
     */
    public void onResumeState() {
        this.suspended = false;
        suggestionManager.onResumeState();
        wifiNetworkManager.onResumeState();

        if (smartConnectController != null) {
            smartConnectController.onResumeState();
        }
    }

    /**
     * WIFI suggestion enabled/disabled event(suggestions are always disabled when user removed WiFi suggestion),
     * used to deploy profiles.
     *
     * @param enabled
     */
    @Override
    public void onSuggestionChangeState(boolean enabled) {
        // Approval deploys credential networks only when not suspended. The state is saved in
        // every case, and onProvisionCallback reads that saved value before posting the denied
        // notification.
        Logger.info(TAG, "onSuggestionChangeState:", enabled);

        if(enabled) {
            //Enable approved
            if(!suspended){
                //Check and verify credentials before adding eap/passpoint networks
                applyCredentialNetworks();
            }
        }

        //Save the status of Wifi suggestion approval in shared pref
        ApplicationPrefs.getInstance(context).saveWifiSuggestionState(enabled);
    }

    /**
     * suspend the smcsdk. removes the prior existing network configurations and
     * de register all listeners used
     */
    public void onSuspendState() {
        // The flag makes repeated calls do nothing until onResumeState clears it. The monitor is
        // stopped and qoeManager dropped, so neither keeps reacting to network changes while
        // suspended.
        if (suspended == false) {
            suspended = true;
            // Remove subscribers to avoid network changes if any
            qualityMonitor.stop();
            suggestionManager.onSuspendState();
            wifiNetworkManager.onSuspendState();

            if (smartConnectController != null) {
                smartConnectController.onSuspendState();
            }

            // remove qos resources
            if (qoeManager != null) {
                qoeManager.unregisterListeners();
                qoeManager = null;
            }

            // remove eap networks, passpoint profile
            removeEapNetworks();
            removePasspointProfile();
        }
    }

    /**
     * Package-visible read of the trigger of the last initiation that went ahead.
     */
    ConnectTrigger getInitiationMode() {
        return initiationMode;
    }

    /**
     * Connecting covers both an active Wi-Fi session and the pre-connect phase, so
     * tryInitiateConnection refuses in either case.
     */
    boolean isConnecting() {
        return suggestionManager.isWifiActive() ||
                suggestionManager.isPreConnectPhase();
    }

    /**
     * Registers with a null Handler, so the callbacks go to the main looper.
     */
    @Override
    public synchronized void registerConnectionListener(ConnectionListener inlistener) {
        registerConnectionListener(inlistener, null);
    }

    /**
     * Null listeners are ignored. Registering an existing listener again replaces its Handler but
     * keeps its place in the order, because LinkedHashMap keeps the first insertion order for a
     * key put again.
     */
    public synchronized void registerConnectionListener(
            ConnectionListener listener,
            Handler handler) {
        if (listener != null) {
            synchronized (connectionListeners) {
                connectionListeners.put(listener, handler);
            }
        }
    }

    /**
     * Registers with a null Handler, so status callbacks go to the main looper; the same holds for
     * the other single-argument register methods below.
     */
    @Override
    public void registerConnectionStatusListener(ConnectionStatusListener listener) {
        registerConnectionStatusListener(listener, null);
    }

    public void registerConnectionStatusListener(
            ConnectionStatusListener listener,
            Handler handler) {
        if (listener != null) {
            synchronized (connectionStatusListeners) {
                connectionStatusListeners.put(listener, handler);
            }
        }
    }

    @Override
    public void registerNetworksListener(NetworksListener listener) {
        registerNetworksListener(listener, null);
    }

    public void registerNetworksListener(NetworksListener listener, Handler handler) {
        if (listener != null) {
            synchronized (networksListeners) {
                networksListeners.put(listener, handler);
            }
        }
    }

    @Override
    public void registerSignalLevelListener(SignalLevelListener listener) {
        registerSignalLevelListener(listener, null);
    }

    public void registerSignalLevelListener(SignalLevelListener listener, Handler handler) {
        if (listener != null) {
            synchronized (signalLevelListeners) {
                signalLevelListeners.put(listener, handler);
            }
        }
    }

    @Override
    public void registerWifiStateListener(WifiStateListener listener) {
        registerWifiStateListener(listener, null);
    }

    public void registerWifiStateListener(WifiStateListener listener, Handler handler) {
        if (listener != null) {
            synchronized (wifiStateListeners) {
                wifiStateListeners.put(listener, handler);
            }
        }
    }

    /**
     * Removes from the status listener map, not from connectionListeners;
     * unregisterConnectionListener handles that map.
     */
    @Override
    public void removeConnectionListener(ConnectionStatusListener removeListener) {
        if (removeListener != null) {
            synchronized (connectionStatusListeners) {
                connectionStatusListeners.remove(removeListener);
            }
        }
    }

    /**
     * Preferences are updated before the broadcast, so the full list already lacks the SSID; EAP
     * profiles deleted by excludeNetwork are not restored here.
     */
    @Override
    public void removeNetworkFromExcluded(String ssid) {
        ApplicationPrefs.getInstance(context).deleteExclusiveNetworksEx(ssid);
        notifyExcludedNetworksChange(ssid, false);
    }

    @Override
    public void removeNetworksListener(NetworksListener listener) {
        if (listener != null) {
            synchronized (networksListeners) {
                networksListeners.remove(listener);
            }
        }
    }

    /**
     * @param ssid: remove network from the list(preferred wifi only)
     */
    @Override
    public void removePreferredNetwork(final String ssid) {
        // delete from list
        ApplicationPrefs.getInstance(context).deletePreferredNetwork(ssid);
        // The SSID is deleted from preferences first, so the broadcast list no longer contains it.
        notifyPreferredNetworksChange(ssid, false);
    }

    @Override
    public void removeSignalLevelListener(SignalLevelListener listener) {
        if (listener != null) {
            synchronized (signalLevelListeners) {
                signalLevelListeners.remove(listener);
            }
        }
    }

    @Override
    public void removeWifiStateListener(WifiStateListener listener) {
        if (listener != null) {
            synchronized (wifiStateListeners) {
                wifiStateListeners.remove(listener);
            }
        }
    }

    /* Resets the polling time for walled garden and/or non-compliant networks. */
    @Override
    public synchronized void resetCaptchaPollingTime() {
        app.network.ConnectionManager.getInstance(context).resetPollTime();
    }

    /* Attempts to make the device retry connection to the current network. */
    @Override
    public synchronized boolean retryConnection(int mode) {
        // Returns false without trying unless canRetryConnection holds;
        // WifiStateMapper.connectionTypeFromCode maps the integer mode back to a trigger.
        boolean success = false;
        Logger.info(TAG, "called retryConnection, connectionMode=", mode);

        // Case where user has clicked retry connection on captive portal walled garden dialog.
        if (suggestionManager.canRetryConnection()) {
            success = suggestionManager.retryConnection(WifiStateMapper.connectionTypeFromCode(mode));
        } else {
            Logger.info(
                    TAG,
                    "Cannot retry connection. Retry connection will only work if "
                            + "network is in an Associated state or behind a Walled garden");
        }
        return success;
    }

    /**
     * Enable the dataplan (captive login) for this network
     */
    @Override
    public void setTncAccepted(boolean enableDataplan) {
        Logger.info(TAG, "User has accepted T&C : ", enableDataplan);
        // Declining disconnects with DISABLE, disableConnection true and no submode; accepting
        // records acceptance of the terms through the suggestion manager.
        if (enableDataplan) {
            suggestionManager.setNetworkTCAcceptance();
        } else {
            suggestionManager.disconnect(app.network.ConnectionManager.SwitchAction.DISABLE,
                    true, null);
        }
    }

    @Override
    public synchronized void startScanForNetworks() {
        Logger.info(TAG, "Network scan initiated!");
        // The active network lookup runs before the scan request, and its result is not used here.
        NetworkService.getInstance(context).getActiveNetwork();
        EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));
    }

    /**
     * Always returns true, whatever the suggestion manager does with the request.
     */
    public synchronized boolean switchNetwork(app.network.ConnectionManager.SwitchAction action, Object extras) {
        Logger.info(TAG, "Switch from current network called");
        suggestionManager.switchNetwork(action, extras);

        return true;
    }

    @Override
    public synchronized void testConnectivity() {
        suggestionManager.testConnectivity();
    }

    /**
     * LinkedHashMap.remove with a null key finds nothing here, because the register methods never
     * insert null listeners.
     */
    @Override
    public synchronized void unregisterConnectionListener(ConnectionListener removeListener) {
        synchronized (connectionListeners) {
            connectionListeners.remove(removeListener);
        }
    }

    /*
     * Mainly used to update invalid credentials for connecting Hotspot
     * 2.0/EAP/Passpoint security networks
     */
    @Override
    public synchronized boolean updateNetworkKey(WifiNetwork network) {
        // not supported on Q and above
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.Q) {
            return false;
        }

        // Refuses on Q and later, for a null network, and for an empty SSID or security; otherwise
        // the looked-up network gets the caller's key as its password, and the suggestion
        // manager's result is returned.
        boolean success = false;

        if (network == null) {
            Logger.error(TAG, "Cannot update null network!");
            return false;
        }

        Logger.info(TAG, String.format("Update network key called for : Ssid = %s , Security = %s",
                network.getSsid(), network.getSecurity()));

        if (TextUtil.isNullOrEmpty(network.getSsid())
                || TextUtil.isNullOrEmpty(network.getSecurity())) {
            return false;
        }

        // Construct the network from what was passed in.
        app.wifi.WifiNetwork toUpdate =
                wifiNetworkManager.getNetwork(network.getSsid(), network.getSecurity());
        toUpdate.setPassword(network.getWifiKey());
        success = suggestionManager.updateNetworkKey(toUpdate);

        Logger.info(TAG, "Update network returned " + success);

        return success;
    }

    @Override
    public void userActionForCaptiveLoginReceived() {
        // Only broadcasts the event; no state in this class changes.
        EventCenter.getInstance().broadcast(new UserActionOnCaptivePortalEvent());
    }

    /**
     * Connected here means the suggestion manager reports Wi-Fi connected; mobile data is not
     * considered.
     */
    boolean isConnected() {
        return suggestionManager.isWifiConnected();
    }
}
