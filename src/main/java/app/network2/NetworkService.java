/*
 * Keeps an in-memory set of visible Wi-Fi networks in step with scan results, connection progress,
 * radio state, debug preferences, entitlement changes and Themis ranking responses. Listeners
 * subscribed on EventCenter mostly wrap each broadcast into a private Event subclass and post it
 * to this StateMachineThread's queue. onEvent then dispatches each event on the service thread to
 * a handler that mutates networkCollection, filteredNetworks and omNetworks, and the handler
 * rebroadcasts the result as an OMAvailableNetworksEvent built from a cloned collection. Several
 * of those handlers, getNetwork and fetchNetwork synchronize on the instance. Themis listeners and
 * themisCache exist only while not suspended: onSuspendState tears them down, and a successful
 * provisioning callback sets them up again.
 */
package app.network2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.activation.ProvisionManager;
import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events.OMEventReceiver;
import app.events.ProvisionEventReceiver;
import app.events2.EventCenter;
import app.net.mds.MdsNetwork;
import app.net.mds.MdsUtil;
import app.network.ConnectionManager;
import app.network.NetworkConnection;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.IpassNetworkCache;
import app.profile.WifiNetworkInfo;
import app.profile.WifiNetworkRecord;
import app.themis.AddressGroup;
import app.themis.ThemisApResponse;
import app.themis.ThemisHandler;
import app.usage3.RecentConnectionHelper;
import app.util.DeviceIdentifier;
import app.util.StateMachineThread;
import app.util.TextUtil;
import app.wifi.WifiConnectionManager;
import app.wifi.WifiNetwork;
import app.wifi.WifiScanInfo;
import app.wifi.WifiUtil;

import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.aca.OMAcaStateChangeEvent.AcaState;
import com.sollevel.entitlements.EntitlementStore;
import com.sollevel.events.EntitlementUpdateEvent;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMAvailableNetworksEvent.NetworkUpdateType;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMMinThemisRankingChangedEvent;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.OMPreferredNetworkEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMWiFiNetworkExclusiveChangeEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.jsonlog.network.NetworkLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// NetworkService keeps the Wi-Fi network collection up to date from scan results
// and connection events. It is a singleton class.
public final class NetworkService extends StateMachineThread
implements ProvisionEventReceiver.ProvisionCallback
{
    /**
     * Chosen on each RECEIVED_IP in updateNetworkStatus, just before addConnectionAttributes reads
     * it. It stays null until the first RECEIVED_IP.
     */
    private FrequencyProvider frequencyProvider;

    private Context context;
    /**
     * Guards initialize so the thread is started and the listeners are subscribed only once per
     * instance.
     */
    private boolean initialized;
    /**
     * Delivers provisioning results to onProvisionCallback once initialize registers this service
     * with it.
     */
    private ProvisionEventReceiver eventRegistrar;
    /**
     * The live list of shown networks, plus the active network info and the MDS network.
     * updateNetworkList replaces its whole network list on every non-empty scan.
     */
    private NetworkCollection networkCollection;
    /**
     * Sorts each merged network list before it is stored or rebroadcast.
     */
    private NetworkSorter assessmentCollection;
    /**
     * Networks that shouldFilterNetwork hides. An entry here makes updateNetworkList and
     * getNetwork skip loading that SSID/security pair. It is cleared on refresh, on full clears
     * and when a network's exclusive mode is turned off.
     */
    private NetworkList filteredNetworks;
    /**
     * Per-scan OMNetwork entries, including extra access points of repeated SSIDs. These entries
     * supply the BSSID lists, per-BSSID frequencies and Themis ranking status.
     */
    private OMNetworkCollection omNetworks;

    /**
     * When true, networks load their FHIS record instead of the directory record and cached Themis
     * response. It is read from preferences at construction and then updated by
     * PreferenceCheckedListener.
     */
    private boolean fhisDebugMode;
    /**
     * Armed when FHIS debug mode is switched off. getNetwork consumes it by clearing
     * IpassNetworkCache once and then resetting it.
     */
    private boolean clearCacheOnNextScan;
    /**
     * Used only to drop DS preference events that do not change the value.
     */
    private boolean dsDebugMode;
    /**
     * Set when the radio reports WIFI_STATE_DISABLED. onScanComplete drops scan results while it
     * is set, so stale scans cannot refill the list that was just cleared.
     */
    private boolean wifiDisabled = false;
    /**
     * True when the activation state is 3 at construction, or after onSuspendState. It blocks
     * Themis setup and is passed to WifiNetwork.loadDirectoryRecord.
     */
    private boolean suspended = false;
    /**
     * True once the Themis listeners are registered, so initialize and onProvisionCallback do not
     * subscribe them twice. onResumeState resets it so that the next successful provisioning can
     * register them again.
     */
    private boolean eventsSubscribed = false;

    // Listeners for Themis
    private PreferenceCheckedListener preferenceListener;
    /**
     * Kept in fields, unlike the listeners created in registerEventListeners. This lets
     * unregisterThemisListeners unsubscribe the same objects that registerThemisListeners
     * subscribed.
     */
    private AcaStateListener acaListener;
    private ThemisFindApListener themisFindApListener;
    private MinRankingChangedListener minRankingListener;
    private EntitlementUpdateListener entitlementListener;

    /**
     * Combined with OR on every scan, so once any scanned network is preferred it stays true.
     */
    private boolean anyPreferred;

    /**
     * Null before Themis setup and after onSuspendState. Every use in this class null-checks it,
     * so Themis work quietly does nothing while it is null.
     */
    private ThemisHandler themisCache;

    /**
     * Created lazily by the synchronized getInstance.
     */
    private static NetworkService instance;

    // Private constructor - use getInstance().
    private NetworkService(Context context)
    {
        super("OM.NetworkService");
        // Switches off the base class's logging of queued events, since scans and RSSI changes
        // arrive often.
        super.setEventLoggingEnabled(false);

        this.context = context;

        initialized = false;
        networkCollection = new NetworkCollection();
        assessmentCollection = new NetworkSorter();
        filteredNetworks = new NetworkList();
        omNetworks = new OMNetworkCollection();

        // Read once here; later changes arrive through PreferenceCheckedListener.
        fhisDebugMode = ApplicationPrefs.getInstance(context).isFhisDebugModeON();
        dsDebugMode = ApplicationPrefs.getInstance(context).isDSDebugModeON();

        // Built before initialize runs, so registerThemisListeners subscribes non-null objects.
        preferenceListener = new PreferenceCheckedListener();
        acaListener = new AcaStateListener();
        themisFindApListener = new ThemisFindApListener();
        minRankingListener = new MinRankingChangedListener();
        entitlementListener = new EntitlementUpdateListener();

        // Activation state 3: application is suspended
        if(ApplicationPrefs.getInstance(context).getAppActivatedState() == 3)
        {
            // Must be set before initialize, which skips Themis setup when suspended.
            suspended = true;
        }

        // Called last, because it starts the thread and subscribes listeners that may post events
        // touching every field set above.
        initialize();
    }

    // Connection progress event queued on the NetworkService event queue.
    private class ConnectionProgressEvent extends Event
    {
        /**
         * Filled from OMConnectionEvent and copied unchanged into OMConnectionProgressEvent by
         * broadcastConnectionProgress. The two constructors take the fields in the same order.
         */
        private final ConnectionState   connectionStatus;
        private final NetworkConnection network;
        private final ConnectTrigger    connectionMode;
        private final int               statusCode;
        private final AccumulatorGroup  accumulator;
        private final String            currentSessionId;
        private final String            baseSessionId;
        private final Object            extras;

        public ConnectionProgressEvent(ConnectionState status, NetworkConnection network,
                                       ConnectTrigger mode, int statusCode, AccumulatorGroup accumulator,
                                       String currentSessionId, String baseSessionId, Object extras)
        {
            // The name is only a label; onEvent dispatches by instanceof.
            super("ConnectionEvent");

            this.connectionStatus = status;
            this.network = network;
            this.connectionMode = mode;
            this.statusCode = statusCode;
            this.accumulator = accumulator;
            this.currentSessionId = currentSessionId;
            this.baseSessionId = baseSessionId;
            this.extras = extras;
        }
    }

    /**
     * Carries one RSSI value from the broadcaster thread to onWifiRssiChange.
     */
    private class WifiRssiEvent extends Event
    {
        private final int rssi;

        public WifiRssiEvent(int rssi)
        {
            super("WiFiRssiChangeEvent");

            this.rssi = rssi;
        }

        public int getRssi()
        {
            return rssi;
        }
    }

    /**
     * Holds the raw WifiManager radio state that onWifiRadioState compares with
     * WIFI_STATE_DISABLED.
     */
    private class WifiRadioEvent extends Event
    {
        private final int radioState;

        public WifiRadioEvent(int radioState)
        {
            super("WiFiRadioEvent");

            this.radioState = radioState;
        }

        public int getRadioState()
        {
            return radioState;
        }
    }

    /**
     * Holds the scan list as broadcast; updateNetworkList handles a null or empty list.
     */
    private class ScanCompleteEvent extends Event
    {
        private final List<ScanResult> scannedNetworks;

        public ScanCompleteEvent(List<ScanResult> scannedNetworks)
        {
            super("ScanCompleteEvent");

            this.scannedNetworks = scannedNetworks;
        }

        public List<ScanResult> getScannedNetworks()
        {
            return scannedNetworks;
        }
    }

    /**
     * Has no payload because PreferenceCheckedListener stores the new dsDebugMode before posting
     * this event.
     */
    private class DsDebugModeEvent extends Event
    {
        public DsDebugModeEvent()
        {
            super("DSDebugModeChangeEvent");
        }
    }

    /**
     * Has no payload; fhisDebugMode is already updated when this event is posted.
     */
    private class FhisDebugModeEvent extends Event
    {
        public FhisDebugModeEvent()
        {
            super("FhisDebugModeChangeEvent");
        }
    }

    /**
     * Marker event that moves entitlement handling onto the service thread.
     */
    private class EntitlementUpdatedEvent extends Event
    {
        public EntitlementUpdatedEvent()
        {
            super("Entitlement update event");
        }
    }

    /**
     * Carries the requested address groups, the response list and the response code.
     * onThemisScanListResponse treats code 200 as success. The field defaults are replaced by the
     * constructor.
     */
    private class ThemisScanListEvent extends Event
    {
        ArrayList<ThemisApResponse> scanListResponse = new ArrayList<ThemisApResponse>();
        ArrayList<AddressGroup> networkRequestList = new ArrayList<AddressGroup>();
        int responseCode = -1;

        public ThemisScanListEvent(ArrayList<AddressGroup> networkRequestList,
                                   ArrayList<ThemisApResponse> scanListResponse, int responseCode)
        {
            super("ThemisScanListResponseEvent");
            this.networkRequestList = networkRequestList;
            this.scanListResponse = scanListResponse;
            this.responseCode = responseCode;
        }

        public ArrayList<AddressGroup> getNetworkRequestList()
        {
            return networkRequestList;
        }

        public int getResponseCode()
        {
            return responseCode;
        }

        public ArrayList<ThemisApResponse> getScanListResponse()
        {
            return scanListResponse;
        }
    }

    /**
     * This listens to all of the Wi-Fi network connection progress broadcast
     * messages and queues them for processing. The connection progress is
     * rebroadcast once it has been processed.
     */
    private class ConnectionListener extends OMEventReceiver<OMConnectionEvent>
    {

        public ConnectionListener()
        {
        }

        /**
         * Runs on the broadcaster's thread and only copies fields and posts them. The collection
         * is therefore changed on the service thread, in queue order with scans.
         */
        public void onEvent(OMConnectionEvent event)
        {
            ConnectionProgressEvent omEvent = new ConnectionProgressEvent(event.getStatus(),
                    event.getNetwork(),
                    event.getConnectionMode(),
                    event.getStatusCode(),
                    event.getAccumulator(),
                    event.getCurrentSessionId(),
                    event.getBaseSessionId(),
                    event.getExtras());
            postEvent(omEvent);   // Send the event on the NetworkService
            // event queue for processing (asynchronous w.r.t. this thread).
        }
    }

    /**
     * This listens to all of the Wi-Fi scan results and queues them for processing.
     */
    private class ScanResultListener extends OMEventReceiver<OMWiFiScanResultEvent>
    {

        public ScanResultListener()
        {
        }

        /**
         * The scan list is passed on by reference, not copied.
         */
        public void onEvent(OMWiFiScanResultEvent event)
        {
            List<ScanResult> scanResults = event.getNetworkScanList();
            ScanCompleteEvent omEvent = new ScanCompleteEvent(scanResults);
            postEvent(omEvent);   // Send the event on the NetworkService event
            // queue for processing (asynchronous w.r.t. this
            // thread).
        }
    }

    /**
     * This listens to all of the Wi-Fi RSSI change values and queues them for
     * processing.
     */
    private class WifiRssiListener extends OMEventReceiver<OMWiFiRssiEvent>
    {

        public WifiRssiListener()
        {
        }

        public void onEvent(OMWiFiRssiEvent event)
        {
            WifiRssiEvent omEvent = new WifiRssiEvent(event.getRssi());
            postEvent(omEvent);		// Send the event on the NetworkService event queue.
        }
    }


    /**
     * This listens to all of the Wi-Fi state change values.  This is used
     * to clear all networks when Wi-Fi is disabled.
     */
    private class WifiStateListener extends OMEventReceiver<OMWiFiStateChangeEvent>
    {

        public WifiStateListener()
        {
        }

        /**
         * Every radio state is posted, not just disabled, because any other state clears
         * wifiDisabled.
         */
        public void onEvent(OMWiFiStateChangeEvent event)
        {
            WifiRadioEvent omEvent = new WifiRadioEvent(event.getCurrentWiFiState());
            postEvent(omEvent);		// Send the event on the NetworkService event queue.
        }
    }

    /**
     * Handles FHIS and DS debug mode preference changes.
     */
    private class PreferenceCheckedListener extends OMEventReceiver<OMPreferenceCheckedEvent>
    {

        public PreferenceCheckedListener()
        {

        }

        /**
         * The FHIS branch posts a refresh on every event, even if the value did not change. The DS
         * branch posts only when the value actually flips.
         */
        public void onEvent(OMPreferenceCheckedEvent event)
        {
            if(event.getPreferenceType().equals(OMPreferenceCheckedEvent.PreferenceType.FHIS_DEBUG_MODE))
            {
                fhisDebugMode = event.isEnabled();
                // Turning FHIS debug off arms a one-time cache clear for the next network
                // getNetwork creates.
                if(!fhisDebugMode)
                    clearCacheOnNextScan = true;

                FhisDebugModeEvent fhisEvent = new FhisDebugModeEvent();
                postEvent(fhisEvent);		// Send the event on the NetworkService event queue.
            }
            else if (event.getPreferenceType().equals
                    (OMPreferenceCheckedEvent.PreferenceType.DS_DEBUG_MODE))
            {
                boolean value = event.isEnabled();

                if (dsDebugMode == value)
                {
                    return;
                }

                dsDebugMode = value;
                DsDebugModeEvent dsEvent = new DsDebugModeEvent();   // DS debug mode enabled/disabled.
                postEvent(dsEvent);   // Send the event on the network service event queue.
            }
        }
    }

    private class ThemisFindApListener extends OMEventReceiver<OMThemisFindAPResponseEvent>
    {
        public ThemisFindApListener()
        {

        }

        /**
         * Null events are ignored; a response is applied later on the service thread by
         * onThemisScanListResponse.
         */
        public void onEvent(OMThemisFindAPResponseEvent event)
        {
            if (event != null)
            {
                NetworkLog.info("OM.NetworkService", "OMThemisFindAPResponseEvent received ");
                ThemisScanListEvent tsEvent = new ThemisScanListEvent(event.getNetworkRequestList(),
                        event.getScanListResponse(), event.getResponseCode());
                postEvent(tsEvent);
            }
        }
    }

    private class MinRankingChangedListener extends OMEventReceiver<OMMinThemisRankingChangedEvent>
    {
        public MinRankingChangedListener()
        {

        }

        /**
         * Refreshes directly on the broadcaster's thread instead of posting to the queue.
         * refreshNetworks takes the instance monitor itself.
         */
        public void onEvent(OMMinThemisRankingChangedEvent event)
        {
            NetworkLog.info("OM.NetworkService", "received minimum ranking changed event, updating networks.");
            new NetworkRefresher().refreshNetworks();
        }
    }

    private class AcaStateListener extends OMEventReceiver<OMAcaStateChangeEvent>
    {
        public AcaStateListener()
        {

        }

        /**
         * Only the three listed ACA states trigger work. The cache is cleared before the refresh,
         * which reloads directory records for every network found in the last scan.
         */
        public void onEvent(OMAcaStateChangeEvent event)
        {
            if (event != null)
            {
                AcaState acaState = event.getAcaState();
                if (acaState == AcaState.aca_success
                        || acaState == AcaState.reverted_to_manual_assigned
                        || acaState == AcaState.aca_reissue_success)
                {

                    NetworkLog.info("OM.NetworkService", "received OMAcaStateChangeEvent AcaStateType = ",
                            acaState, " , update networks");
                    IpassNetworkCache.getInstance(context).clearCache();
                    new NetworkRefresher().refreshNetworks();
                }
            }
        }
    }

    /**
     * Rebuilds the whole network state from the platform's most recent scan results, so that
     * changed profiles, entitlements or debug modes apply to every network.
     */
    private class NetworkRefresher {
        /**
         * Replaces the active entry with the freshly loaded instance of the same network. It looks
         * first in the collection by SSID, then in the filtered list by SSID and security, and
         * otherwise keeps the old object. The old connection status is copied across, so the
         * active network keeps its state through a refresh.
         */
        private void updateActiveNetwork(ActiveNetworkInfo activeNetworkInfo)
        {
            WifiNetwork newActiveNetwork;
            WifiNetwork oldActiveNetwork = activeNetworkInfo.getNetwork();
            newActiveNetwork = networkCollection.getNetwork(oldActiveNetwork.ssid);

            if (newActiveNetwork == null)
            {
                NetworkLog.info("OM.NetworkService",
                        "network not found in scanned collection, looking in filtered list");

                newActiveNetwork = filteredNetworks.getNetwork
                        (oldActiveNetwork.ssid, oldActiveNetwork.security);
            }

            if (newActiveNetwork == null)
            {
                NetworkLog.error("OM.NetworkService",
                        "network not found in filtered collection, will use older active network");

                newActiveNetwork = oldActiveNetwork;
            }

            newActiveNetwork.setConnectionStatus(oldActiveNetwork.getConnectionStatus());
            activeNetworkInfo.setNetwork(newActiveNetwork);

            NetworkLog.info("OM.NetworkService",
                    "updated active network information with new configuration");
        }

        void refreshNetworks()
        {
            NetworkLog.info("OM.NetworkService", "updating networks after profile/DB/Entitlement update");

            // Uses the same monitor as the synchronized blocks in getNetwork, fetchNetwork and
            // onScanComplete, so readers never see the half-cleared state.
            synchronized (NetworkService.this)
            {
                // Clearing first leaves the snapshot inside updateNetworkList empty. Every scanned
                // network is then treated as new and reloaded through loadScannedNetwork, and
                // previously filtered networks are filtered again from scratch.
                networkCollection.clearNetworks();
                filteredNetworks.clear();
                omNetworks.clearOMNetworks();

                WifiUtil wUtil = WifiUtil.getsInstance(context);
                // Reuses WifiUtil's last scan result instead of waiting for a new scan.
                List<ScanResult> list = wUtil.getScanResult();
                updateNetworkList(list);

                // Read after the rebuild, so updateActiveNetwork can find the new instance in the
                // freshly filled collection.
                ActiveNetworkInfo activeNetworkInfo = networkCollection.getActiveNetworkInfo();

                if (activeNetworkInfo != null)
                    updateActiveNetwork(activeNetworkInfo);

                // Every refresh reports ProvisionCompleted, whether it was triggered by
                // provisioning, ACA, minimum ranking, entitlement or a debug mode change.
                broadcastNetworkUpdate(OMAvailableNetworksEvent.NetworkUpdateType.ProvisionCompleted);
            }

            NetworkLog.info("OM.NetworkService", "networks updated after profile/DB update");
        }
    }

    /**
     * Ignores the network argument and reports the frequency of the current connection. It returns
     * -1 when ConnectionManager has no connection info, and addConnectionAttributes then skips the
     * frequency entry.
     */
    private class WifiFrequencyFromInfo implements FrequencyProvider
    {
        @Override
        public double getFrequency(WifiNetwork network)
        {
            ConnectionManager cm = ConnectionManager.getInstance(context);

            WifiScanInfo scanInfo = cm.getWifiConnectionInfo();

            return scanInfo != null ? scanInfo.getFrequency() : -1;
        }
    }

    /**
     * Looks up the frequency that the last scan recorded in omNetworks for this SSID and BSSID;
     * used below Lollipop.
     */
    private class FrequencyFromNetworkValue implements FrequencyProvider
    {
        @Override
        public double getFrequency(WifiNetwork network)
        {
            return getFrequencyValue(network.getSSID(), network.getBSSID());
        }
    }

    private class NetworkExclusiveListener
    extends OMEventReceiver<OMWiFiNetworkExclusiveChangeEvent>
    {

        @Override
        public void onEvent(OMWiFiNetworkExclusiveChangeEvent event)
        {
            // Runs on the broadcaster's thread. An SSID not in the collection only skips the flag
            // update; the scan request below is still sent.
            if (event == null)
                return;

            String ssid = event.getSsid();
            boolean isExclusive = event.isExclusiveOn();

            NetworkLog.debug("OM.NetworkService", "exclusive ssid: ",
                    ssid, ", isExclusiveOn: ", isExclusive);

            WifiNetwork network = networkCollection.getNetworkCaseInsensitive(ssid);

            if (network != null)
                network.setExclusive(isExclusive);

            // shouldFilterNetwork hides exclusive 802.1X networks. Clearing the filtered list when
            // exclusive mode goes off lets the next scan evaluate those networks again.
            if (!isExclusive)
                filteredNetworks.clear();

            // Requests an active scan so the list reflects the new exclusive setting without
            // waiting for a periodic scan.
            EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));
        }
    }

    private interface FrequencyProvider
    {
        /**
         * Lets updateNetworkStatus choose, per platform version, where the connected network's
         * frequency comes from.
         */
        double getFrequency(WifiNetwork network);
    }

    private class PreferredNetworkListener extends OMEventReceiver<OMPreferredNetworkEvent>
    {
        public PreferredNetworkListener()
        {

        }

        @Override
        public void onEvent(OMPreferredNetworkEvent event)
        {
            // Matches the SSID ignoring case and only sets the flag. Nothing is rebroadcast here,
            // so subscribers see the change on the next network update.
            if (event != null)
            {
                String ssid = event.getSsid();
                boolean isPreferred = event.isPreferred();

                NetworkLog.debug("OM.NetworkService", "ssid:", ssid, ", isPreferred:", isPreferred);

                WifiNetwork network = networkCollection.getNetworkCaseInsensitive(ssid);
                if (network != null)
                {
                    network.setPreferred(isPreferred);
                }
            }
        }
    }

    private class RecentHistoryListener extends OMEventReceiver<OMRecentConnectionHistoryEvent>
    {
        public RecentHistoryListener()
        {

        }

        @Override
        public void onEvent(OMRecentConnectionHistoryEvent event)
        {
            if (event != null)
            {
                NetworkLog.info("OM.NetworkService", "received recent history event");
                // Uses the SSID-only lookup, unlike the case-insensitive lookup of the preferred
                // and exclusive listeners.
                WifiNetwork network = networkCollection.getNetwork(event.getConnectionRecord().getSsid());
                if (network != null)
                {
                    // Status codes of a successful login
                    switch (event.getConnectionRecord().getConnectionStatusCode())
                    {
                        case 18050:
                        case 17050:
                        case 22000:
                        case 26050:
                        case 27050:
                        case 27051:
                        case 27056:
                            network.OnLoginSuccess();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the status on the omNetworks entry keyed by SSID, not on the WifiNetwork object itself.
     */
    public void setThemisRankingStatus(String ssid, int status) {
        omNetworks.setThemisRankingStatus(ssid, status);
    }

    /**
     * Applies a successful Themis answer to each collection network whose SSID matches a response
     * name, ignoring case. A temp-blacklisted or not-yet-loaded network first reloads its
     * directory record. The ranking status is set to 2 while the response and cache are applied
     * and to 50 afterwards. If recent history blacklists the network, it loads the personal record
     * and its own status becomes 100. Any exception ends the loop for the remaining networks and
     * is only logged.
     */
    private void recharacterizeNetworks(Context context, ArrayList<ThemisApResponse> themisApResponses) {
        NetworkLog.info("OM.NetworkService", "recharacterize networks on themis response");
        try {
            for (WifiNetwork network : networkCollection.getAllNetworks()) {

                // Checked per network so that nothing is applied while Themis is torn down.
                if (network == null || themisCache == null) {
                    continue;
                }
                ThemisApResponse themisApResponse = findThemisResponse(themisApResponses, network.ssid);
                if (themisApResponse != null) {
                    if (network.isTempBlacklisted() || !network.isDirectoryInformationLoaded()) {
                        loadDirectoryRecord(network);
                    }
                    setThemisRankingStatus(network.ssid, 2);
                    network.setThemisMinSignalLevel(themisApResponse.maxSegmentSize);
                    network.setThemisNetworksResponse(context, themisApResponse);
                    themisCache.updateCache(network, themisApResponse);
                    setThemisRankingStatus(network.ssid, 50);
                    NetworkLog.verbose("OM.NetworkService", "updateNetworksFromThemisSuccesResponse : Setting themis ranking status = ", network.getThemisRankingStatus());
                    if (isBlackListed(this.context, network)) {
                        loadPersonalDirectoryRecord(network);
                        network.setThemisRankingStatus(100);
                    }
                }
            }
        } catch (Exception e) {
            NetworkLog.error("OM.NetworkService", "Exception:", e.getMessage());

        }
    }

    /**
     * Returns the first non-null response whose name equals the SSID ignoring case, or null when
     * none matches. An exception while iterating is logged and also yields null.
     */
    private ThemisApResponse findThemisResponse(ArrayList<ThemisApResponse> themisApResponses, String ssid) {
        try {
            for (ThemisApResponse themisApResponse : themisApResponses) {
                if (themisApResponse != null && themisApResponse.name.compareToIgnoreCase(ssid) == 0) {
                    return themisApResponse;
                }
            }
        } catch (Exception e) {
            NetworkLog.error("OM.NetworkService", "Exception:", e.getMessage());
        }
        return null;
    }

    private class EntitlementUpdateListener extends OMEventReceiver<EntitlementUpdateEvent>
    {
        @Override
        public void onEvent(EntitlementUpdateEvent event)
        {
            if (event == null)
                return;

            EntitlementUpdatedEvent eventUpdated = new EntitlementUpdatedEvent();
            postEvent(eventUpdated);
        }
    }

    /**
     * Disconnects only when the active network exists, was identified by this app, has a current
     * auth record whose method EntitlementStore does not entitle, and was not inherited. Every
     * other case returns without touching the connection.
     */
    private void disconnectUnentitledActiveNetwork()
    {
        WifiNetwork activeNetwork = getActiveNetwork();
        if (((activeNetwork == null) ||
                (activeNetwork.getCurrentAuthRecord() == null)) ||
                (activeNetwork.isIpassIdentifiedNetwork() == false))
        {
            return;

        }
        else if (EntitlementStore.getInstance(context).isAuthMethodEntitled
                (activeNetwork.getCurrentAuthRecord().getAuthMethod()) == true)
        {
            NetworkLog.info("OM.NetworkService", "Active network is entitled.");
            return;
        }
        else if (isConnectionInherited(activeNetwork) == true)
        {
            NetworkLog.info("OM.NetworkService", "Not disconnecting as connection is inherited");
            return;
        }

        // The arguments are passed to ConnectionManager as they stand; the disconnect uses the
        // SUSPEND switch action.
        ConnectionManager.getInstance(context).disconnect(ConnectionManager.SwitchAction.SUSPEND, true, 50);
    }

    /**
     * Called only after getActiveNetwork returned a network, which means the active network info
     * read here is non-null. The network must be CONNECTED and the last status code must be one of
     * the two listed values.
     */
    private boolean isConnectionInherited(WifiNetwork network)
    {
        ActiveNetworkInfo networkInfo = networkCollection.getActiveNetworkInfo();
        int statusCode = networkInfo.getStatusCode();

        // Connected, with a status code that marks the connection as inherited.
        return network.getConnectionStatus() == ConnectionState.CONNECTED &&
               (statusCode == 14407 || statusCode == 27408);
    }

    /**
     * Returns true for null, for a network whose CM policy says do-not-show, and for an 802.1X
     * record that either did not come from the directory or is exclusive. Example: a DIRECTORY
     * 802.1X network is shown until it becomes exclusive, and then it is filtered.
     */
    private boolean shouldFilterNetwork(WifiNetwork network)
    {
        if (network == null)
            return true;

        if (network.getCmPolicy() != null && network.getCmPolicy().getDoNoShow())
            return true;

        WifiNetworkRecord nwRecord = network.nwRecord;

        if (nwRecord != null && nwRecord.is8021X()
                && (nwRecord.getSource() != WifiNetworkRecord.ProfileSource.DIRECTORY || network.isExclusive()))
        {
            NetworkLog.debug("OM.NetworkService", String.format("Filtered network: %s(%s-%s)",
                    network.ssid, network.security, network.bssid));

            return true;
        }

        return false;
    }

    /**
     * Compares each group's label with the given string ignoring case. The only caller passes an
     * SSID. A null list throws inside the loop, is logged and returns false.
     */
    private boolean containsThemisRequest(ArrayList<AddressGroup> networkRequestList, String bss)
    {
        try
        {
            for (AddressGroup addrgroup : networkRequestList)
            {
                if (addrgroup != null && addrgroup.label.compareToIgnoreCase(bss) == 0)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            NetworkLog.error("OM.NetworkService", "Exception:", e.getMessage());
        }

        return false;
    }

    /**
     * Handles a failed or unusable Themis reply, but only for networks that were part of the
     * request. A network with no stored Themis response gets status 100, and one that already has
     * a response gets 50. A blacklisted network loads its personal record and its own status
     * becomes 100.
     */
    public void updateNetworksFromThemisFailedResponse(ArrayList<AddressGroup> networkRequestList)
    {
        NetworkLog.info("OM.NetworkService", "set networks on failed themis response");
        try
        {
            for (WifiNetwork network : networkCollection.getAllNetworks())
            {
                if (network == null || !containsThemisRequest(networkRequestList, network.ssid))
                {
                    continue;
                }
                if(!network.isDirectoryInformationLoaded())
                    loadDirectoryRecord(network);
                if (network.hasEmptyThemisNetworksResponse())
                {
                    setThemisRankingStatus(network.ssid, 100);
                }
                else
                {
                    setThemisRankingStatus(network.ssid, 50);
                }
                NetworkLog.verbose("OM.NetworkService", "updateNetworksFromThemisFailedResponse : Setting themis ranking status = ", network.getThemisRankingStatus());
                if (isBlackListed(this.context, network))
                {
                    loadPersonalDirectoryRecord(network);
                    network.setThemisRankingStatus(100);
                }
            }


        }
        catch (Exception e)
        {
            NetworkLog.error("OM.NetworkService", "Exception:", e.getMessage());
        }
    }

    /**
     * Returns the collection's live object, not a copy.
     */
    public ActiveNetworkInfo getActiveNetworkInfo()
    {
        return networkCollection.getActiveNetworkInfo();
    }

    // getNetworkCollection returns a clone of the network collection.
    public NetworkCollection getNetworkCollection()
    {
        return networkCollection.clone();   // returning a clone
    }


    /**
     * Returns the live collection that the service thread mutates, unlike getNetworkCollection.
     */
    public NetworkCollection getNetworkCollectionOriginal()
    {
        return networkCollection;
    }

    // initialize starts the NetworkService state machine and sets the initialized
    // flag value to true.
    private void initialize()
    {
        if (!initialized)
        {
            // The queue thread is started before any listener is subscribed, so posted events have
            // a consumer.
            super.start();
            // The same setup block appears in onProvisionCallback; eventsSubscribed keeps it from
            // running twice.
            if (!eventsSubscribed && !suspended)
            {
                themisCache = new ThemisHandler(context);
                registerThemisListeners();
                eventsSubscribed = true;
            }

            registerEventListeners();
            initialized = true;
            eventRegistrar = new ProvisionEventReceiver();
            eventRegistrar.register(this);
        }
    }

    /**
     * These seven listeners are created inline and are not kept in fields, so they stay subscribed
     * through suspend, unlike the Themis set.
     */
    private void registerEventListeners()
    {
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMWiFiScanResultEvent.class, new ScanResultListener());   // Scan result listener
        eventCenter.subscribe(OMConnectionEvent.class, new ConnectionListener());     // Connection status listener
        eventCenter.subscribe(OMPreferredNetworkEvent.class, new PreferredNetworkListener());
        eventCenter.subscribe(OMRecentConnectionHistoryEvent.class, new RecentHistoryListener());
        eventCenter.subscribe(OMWiFiRssiEvent.class, new WifiRssiListener());
        eventCenter.subscribe(OMWiFiStateChangeEvent.class, new WifiStateListener());
        eventCenter.subscribe(OMWiFiNetworkExclusiveChangeEvent.class, new NetworkExclusiveListener());
        NetworkLog.info("OM.NetworkService", "registered for events - success");
    }

    private void registerThemisListeners () {
        EventCenter eventCenter = EventCenter.getInstance();

        eventCenter.subscribe(OMPreferenceCheckedEvent.class, preferenceListener);
        eventCenter.subscribe(OMAcaStateChangeEvent.class, acaListener);
        eventCenter.subscribe(OMThemisFindAPResponseEvent.class, themisFindApListener);
        eventCenter.subscribe(OMMinThemisRankingChangedEvent.class, minRankingListener);
        eventCenter.subscribe(EntitlementUpdateEvent.class, entitlementListener);
    }

    private void unregisterThemisListeners()
    {
        EventCenter eventCenter = EventCenter.getInstance();

        eventCenter.unsubscribe(preferenceListener);
        eventCenter.unsubscribe(acaListener);
        eventCenter.unsubscribe(themisFindApListener);
        eventCenter.unsubscribe(minRankingListener);
        eventCenter.unsubscribe(entitlementListener);
    }

    /**
     * Delivers connection progress on the main thread, whereas network list updates use a plain
     * broadcast.
     */
    private void broadcastConnectionProgress(ConnectionProgressEvent progress)
    {
        OMConnectionProgressEvent event = new OMConnectionProgressEvent(progress.connectionStatus,
                progress.network,
                progress.connectionMode,
                progress.statusCode,
                progress.accumulator,
                progress.currentSessionId,
                progress.baseSessionId,
                progress.extras );

        EventCenter.getInstance().broadcastOnMainThread(event);
    }

    /**
     * The event carries the clone from getNetworkCollection, not the live collection.
     */
    private void broadcastNetworkUpdate(NetworkUpdateType updateType)
    {
        OMAvailableNetworksEvent event = new OMAvailableNetworksEvent(getNetworkCollection(), updateType);
        EventCenter.getInstance().broadcast(event);
    }

    private void updateNetworkStatus(ConnectionProgressEvent ev)
    {
        // The caller has already checked that the event's network is a WifiNetwork, so this cast
        // holds.
        WifiNetwork activeNetwork = (WifiNetwork) ev.network;
        NetworkLog.debug("OM.NetworkService", String.format("Network=%s Status=%s",
                activeNetwork.ssid,
                ev.connectionStatus.toString()));

        ConnectionState connectionState = ev.connectionStatus;

        // The active network is recorded for every state first. A DISCONNECTED status then clears
        // it straight away, so a disconnect leaves no active network.
        networkCollection.setActiveNetwork(ev.connectionMode, (WifiNetwork) ev.network, connectionState, ev.statusCode, ev.extras);
        AccumulatorGroup accumulator = ev.accumulator;

        if (connectionState == ConnectionState.DISCONNECTED)
            networkCollection.clearActiveNetwork();
        else if (connectionState == ConnectionState.RECEIVED_IP)
        {
            // Below Lollipop the frequency comes from scan data in omNetworks; otherwise it comes
            // from the live connection info.
            frequencyProvider = DeviceIdentifier.getAndroidSdkVersion() < Build.VERSION_CODES.LOLLIPOP ?
                    new FrequencyFromNetworkValue() :
                    new WifiFrequencyFromInfo();

            addConnectionAttributes(activeNetwork, accumulator);

            // When RECEIVED_IP arrives and MDS is not connected, any stored MDS network is
            // dropped.
            if (!MdsUtil.isMdsConnected(context))
                networkCollection.clearMdsNetwork();
        }
    }

    /**
     * Adds link speed and frequency as leaf entries on the event's accumulator. Example: a link
     * speed of 72 gives "72Mbps", and no connection info gives just "Mbps". A frequency of 2437.0
     * gives "2437.0MHz", because a double is concatenated. The frequency entry is skipped only for
     * exactly -1.
     */
    private void addConnectionAttributes(WifiNetwork network, AccumulatorGroup accumulatorGroup)
    {
        WifiScanInfo scanInfo = ConnectionManager.getInstance(context).getWifiConnectionInfo();
        String linkSpeedValue = scanInfo != null ? String.valueOf(scanInfo.getLinkSpeed()) : "";

        LeafAccumulator leaf = new LeafAccumulator("linkSpeed", linkSpeedValue + "Mbps");
        accumulatorGroup.addLeafAccumulator(leaf);

        double frequency = frequencyProvider.getFrequency(network);

        if (frequency != -1)
        {
            LeafAccumulator freq = new LeafAccumulator("frequency", frequency + "MHz");
            accumulatorGroup.addLeafAccumulator(freq);
        }
    }

    private void onThemisScanListResponse(ThemisScanListEvent themisScanListEvent)
    {
        if (themisScanListEvent != null)
        {
            // Code 200 with an empty collection goes to the failure path. That path loops over the
            // empty collection and changes nothing.
            if (themisScanListEvent.getResponseCode() == 200 && networkCollection.size() > 0)
            {
                NetworkLog.debug("OM.NetworkService", "onThemisScanListResponse for networks Success");
                recharacterizeNetworks(context, themisScanListEvent.getScanListResponse());
            }
            else
            {
                updateNetworksFromThemisFailedResponse(themisScanListEvent.getNetworkRequestList());
            }

            // Sorts and rebroadcasts only when there are networks, so an empty collection produces
            // no AssessmentUpdate.
            if (networkCollection.size() > 0)
            {
                ArrayList<WifiNetwork> networks = networkCollection.getAllNetworks();

                // Sort the list and broadcast the sorted network list
                assessmentCollection.sort(networks);

                broadcastNetworkUpdate(NetworkUpdateType.AssessmentUpdate);
            }
        }
    }

    /**
     * Also refreshes the CM policy, which shouldFilterNetwork reads, so it must run before any
     * filter check.
     */
    private void loadDirectoryRecord(WifiNetwork network)
    {
        if (network == null)
            return;

        NetworkLog.info("OM.NetworkService", "loadDirectoryRecord for Network=", network.ssid);
        network.loadDirectoryRecord(context, suspended);
        network.setCmPolicy(ConfigManager.getInstance(context).getCMPolicy(network.ssid));
    }

    private void loadPersonalDirectoryRecord(WifiNetwork network)
    {
        if (network == null)
            return;

        NetworkLog.info("OM.NetworkService", "loadPersonalDirectoryRecord for Network=", network.ssid);
        network.loadPersonalDirectoryRecord(context);
    }

    /**
     * A scanned network is loaded as getNetwork loads one it creates: the FHIS record in FHIS
     * debug mode, else the directory record and the cached Themis answer. A network that its
     * recent history blacklists is then treated as a personal network.
     */
    private void loadScannedNetwork(WifiNetwork network)
    {
        // Unlike getNetwork, this path does not consume clearCacheOnNextScan.
        if (fhisDebugMode)
            loadFhisRecord(network);
        else
        {
            loadDirectoryRecord(network);
            updateThemisResponseFromCache(network);
        }

        if (isBlackListed(context, network))
        {
            loadPersonalDirectoryRecord(network);
            network.setThemisRankingStatus(100);
        }
    }

    /**
     * Used instead of the directory record while FHIS debug mode is on.
     */
    private void loadFhisRecord(WifiNetwork network)
    {
        if (network == null)
            return;

        NetworkLog.info("OM.NetworkService", "loadFhisRecord for Network=", network.ssid);
        network.initFhisNetworkFields(context);
    }

    /**
     * Rebuilds the collection from one scan. A null or empty list is handled by
     * clearOrRemoveNetworks, without replacing the collection. Otherwise the first entry of each
     * SSID becomes the network: it is reused from the previous collection when the SSID and
     * security match, or else created, loaded and filtered. Later entries with the same SSID
     * become extra access points. The sorted result then replaces the collection, omNetworks is
     * rebuilt and ScanCompleted is broadcast.
     */
    private void updateNetworkList(List<ScanResult> results)
    {
        NetworkLog.debug("OM.NetworkService", "updating network list - start");
        NetworkLog.incrementCounter();

        // The network collection is updated only in the case of non-empty list.
        if (results == null || results.size() == 0)
        {
            NetworkLog.verbose("OM.NetworkService", "received empty scan list");

            // We have an empty list. Removing stale networks except for the current network
            clearOrRemoveNetworks();

            broadcastNetworkUpdate(NetworkUpdateType.ScanCompleted);
            return;
        }

        HashMap<String, WifiNetwork> newNetworkMap = new HashMap<String, WifiNetwork>();
        HashMap<String, WifiNetwork> oldNetworkMap = new HashMap<String, WifiNetwork>();

        ArrayList<OMNetwork> newOMNetworks = new ArrayList<OMNetwork>();
        ArrayList<OMNetwork> oldOMNetworks = new ArrayList<OMNetwork>();
        ArrayList<WifiNetwork> filteredScanList = new ArrayList<WifiNetwork>();

        List<String> listSsids = new ArrayList<String>();

        // Taken before the loop because the live collection is replaced at the end. Reusing the
        // old objects keeps their loaded records and flags without reloading them.
        NetworkCollection prevCollection = networkCollection.snapshot();
        WifiNetwork wifiNetwork;

        for (ScanResult scanResult : results)  // Filtering duplicates and empty networks
        {
            if (TextUtil.isNullOrEmpty(scanResult.SSID))
                continue;

            wifiNetwork = new WifiNetwork();
            wifiNetwork.updateFromScanResult(context, scanResult);

            // Duplicates are keyed by SSID alone, so a second entry with the same SSID but
            // different security counts as another access point of the first.
            if (!listSsids.contains(scanResult.SSID))
            {
                // The SSID is recorded before the filter checks below. Later access points of a
                // filtered SSID therefore go to the duplicate branch, find no map entry, and only
                // reach filteredScanList.
                listSsids.add(scanResult.SSID);
                // Process the networks to see if there are any new networks compared to the
                // previous list of networks stored in NetworkCollection.

                WifiNetwork previousNetwork = prevCollection.getNetwork(wifiNetwork.ssid,
                        wifiNetwork.security);

                if (previousNetwork == null)
                {
                    // A network seen for the first time takes its directory record, and one that
                    // its policy hides goes to the filtered list instead of the collection.
                    if (filteredNetworks.getNetwork(wifiNetwork.ssid, wifiNetwork.security) != null)
                        continue;

                    loadScannedNetwork(wifiNetwork);
                    if (shouldFilterNetwork(wifiNetwork))
                    {
                        filteredNetworks.add(wifiNetwork);
                        continue;
                    }

                    // New network!  Add to the collection as part of the official network list.
                    newNetworkMap.put(wifiNetwork.getSSID(), wifiNetwork);
                    wifiNetwork.addAccessPoint(wifiNetwork.bssid,
                            wifiNetwork.signalLevel, wifiNetwork.frequency);
                    newOMNetworks.add(new OMNetwork(wifiNetwork));

                    anyPreferred = anyPreferred || wifiNetwork.isPreferred();
                }
                else
                {
                    // Existing network!  Update the device-specific values.
                    previousNetwork.setSignal(scanResult.level);		// Current signal strength
                    previousNetwork.setFrequency(scanResult.frequency);
                    previousNetwork.setBssid(scanResult.BSSID);
                    wifiNetwork = previousNetwork;
                    wifiNetwork.addAccessPoint(wifiNetwork.bssid,
                            wifiNetwork.signalLevel, wifiNetwork.frequency);
                    oldNetworkMap.put(wifiNetwork.getSSID(), wifiNetwork);
                    oldOMNetworks.add(new OMNetwork(wifiNetwork));

                    anyPreferred = anyPreferred || wifiNetwork.isPreferred();
                }

                // With 4 levels, WifiManager returns 0 to 3.
                int signalLevel = calculateSignalLevel(wifiNetwork.signalLevel, 4);

                wifiNetwork.setUISignalLevel(signalLevel);
            }
            else
            {
                // An SSID is in at most one of the two maps, because only its first occurrence is
                // placed, and that goes into exactly one.
                WifiNetwork existingNetwork = newNetworkMap.containsKey(wifiNetwork.getSSID()) ?
                        newNetworkMap.get(wifiNetwork.getSSID()) :
                        oldNetworkMap.get(wifiNetwork.getSSID());

                if (existingNetwork != null)
                    existingNetwork.addAccessPoint(wifiNetwork.bssid, wifiNetwork.signalLevel,
                            wifiNetwork.frequency);

                // omNetworks still holds the previous scan's entries here, because it is rebuilt
                // only after the loop.
                WifiNetwork network = omNetworks.getWiFiNetwork(wifiNetwork.ssid,
                        wifiNetwork.bssid);

                if (network != null)
                {
                    network.setSignal(scanResult.level);
                    network.setFrequency(scanResult.frequency);
                    wifiNetwork = network;
                }

                filteredScanList.add(wifiNetwork);
            }
        }

        // The merged list contains only SSIDs seen in this scan, so networks that are no longer
        // visible drop out when the collection is replaced.
        ArrayList<WifiNetwork> totalNetworks = getNewTotalNetworks(newNetworkMap, oldNetworkMap);

        // All of the updated and new networks are in the new list.
        assessmentCollection.sort(totalNetworks);

        // Replace the networks of the collection.
        networkCollection.clearNetworks();
        networkCollection.addNetworks(totalNetworks);

        // Rebuilt from this scan's first occurrences plus the extra access points, which feed
        // getAssociatedBSSIDs and getFrequencyValue.
        omNetworks.clearOMNetworks();
        omNetworks.addOMNetworks(oldOMNetworks);
        omNetworks.addOMNetworks(newOMNetworks);
        omNetworks.addWifiNetworks(filteredScanList);

        NetworkLog.info("OM.NetworkService", "Received", networkCollection.toString());

        // Themis post-processing runs only while Themis is set up.
        if (themisCache != null)
        {
            themisCache.postProcessNetworks(omNetworks.getAllOMNetworks());
        }

        broadcastNetworkUpdate(NetworkUpdateType.ScanCompleted);
    }

    private ArrayList<WifiNetwork> getNewTotalNetworks(
            HashMap<String, WifiNetwork> newNetworkMap,
            HashMap<String, WifiNetwork> oldNetworkMap)
    {
        // Old networks are added before new ones, but the caller sorts the list anyway.
        final ArrayList<WifiNetwork> totalNetworks = new ArrayList<>();
        totalNetworks.addAll(oldNetworkMap.values());
        totalNetworks.addAll(newNetworkMap.values());

        return totalNetworks;
    }

    /**
     * Wipes everything, including the active network. Used when the radio is disabled and for
     * empty scans below Android M.
     */
    private void clearNetworks()
    {
        networkCollection.clearActiveNetwork();
        networkCollection.clearNetworks();
        omNetworks.clearOMNetworks();
        filteredNetworks.clear();
    }

    private void clearOrRemoveNetworks() {
        // On M and above, an empty scan keeps only the active network in all three structures;
        // below M everything is cleared.
        if (DeviceIdentifier.getAndroidSdkVersion() >= android.os.Build.VERSION_CODES.M)
        {
            WifiNetwork activeNetwork = getActiveNetwork();

            networkCollection.retainOnly(activeNetwork);
            omNetworks.retainOMNetwork(activeNetwork);
            filteredNetworks.clearExcept(activeNetwork);
        }
        else
        {
            clearNetworks();
        }
    }

    /**
     * Returns a clone of the stored network for this SSID and security. If none is stored, it
     * creates one, loads it like a scanned network and adds it to the collection or the filtered
     * list. If the pair is already filtered, it returns a clone of an unloaded new network and
     * stores nothing.
     */
    public WifiNetwork getNetwork(String ssid, String security)
    {
        WifiNetwork wifiNetwork = null;
        synchronized (this)
        {
            wifiNetwork = networkCollection.getNetwork(ssid, security);

            if (wifiNetwork == null)
            {
                NetworkLog.info("OM.NetworkService", "Creating ", ssid);
                wifiNetwork = new WifiNetwork(ssid, "", "", 0, 0.0, security);

                if (filteredNetworks.getNetwork(ssid, security) == null)
                {
                    if (fhisDebugMode)
                        loadFhisRecord(wifiNetwork);
                    else
                    {
                        // Consumes the one-time cache clear armed when FHIS debug mode was turned
                        // off.
                        if (clearCacheOnNextScan)
                        {
                            NetworkLog.info("OM.NetworkService", "Clearing networks cache - Fhis debug mode event OFF");
                            IpassNetworkCache.getInstance(context).clearCache();
                            clearCacheOnNextScan = false;
                        }

                        loadDirectoryRecord(wifiNetwork);
                        updateThemisResponseFromCache(wifiNetwork);
                    }

                    if (!shouldFilterNetwork(wifiNetwork))
                        networkCollection.addNetwork(wifiNetwork);
                    else
                    {
                        filteredNetworks.add(wifiNetwork);
                        NetworkLog.info("OM.NetworkService", "***Filtered network:", wifiNetwork.ssid);
                    }

                    // Re-reads the stored entry so the clone is made from what the collection now
                    // holds for this key. For a filtered network it falls back to the local
                    // object.
                    WifiNetwork storedNetwork = networkCollection.getNetwork(ssid, security);

                    if (storedNetwork != null)
                        wifiNetwork = storedNetwork;
                }
            }
            // The caller gets a clone rather than the object the collection holds.
            return wifiNetwork.clone();
        }
    }

    /**
     * Does nothing while themisCache is null.
     */
    public void updateThemisResponseFromCache(WifiNetwork wifiNetwork) {
        if (themisCache != null) {
            themisCache.updateThemisResponseFromCache(wifiNetwork);
        }
    }

    /**
     * Does nothing while themisCache is null.
     */
    public void deleteAllCachedData()
    {
        if (themisCache != null)
        {
            NetworkLog.info("OM.NetworkService", "Deleting Themis cached data");
            themisCache.deleteAllCachedData();
        }
    }

    /**
     * Works like getNetwork but never creates a network. When the collection has no match, it
     * falls back to the active network if its SSID and security match exactly, case-sensitively.
     * It returns null when neither matches, and any exception is logged and also yields null.
     */
    public WifiNetwork fetchNetwork(String ssid, String security)
    {
        synchronized (this)
        {
            try
            {
                WifiNetwork network = networkCollection.getNetwork(ssid, security);

                if (network == null)
                {
                    WifiNetwork activeNetwork = getActiveNetwork();

                    if (activeNetwork != null && ssid.compareTo(activeNetwork.ssid) == 0
                            && security.compareTo(activeNetwork.security) == 0)
                    {
                        return activeNetwork.clone();
                    }
                }
                else
                    return network.clone();
            }
            catch (Exception e)
            {
                NetworkLog.error("OM.NetworkService", "error while fetching network: ", e.getMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * Decides from recent client history for the SSID and its BSSIDs in omNetworks. GIS and DS
     * networks fetch history with argument 1 and are blacklisted if any record has one of the four
     * listed codes. FHIS2 fetches with argument 8 and checks five other codes. Every other access
     * type returns false.
     */
    public boolean isBlackListed(Context context, WifiNetwork wifiNetwork)
    {
        List<String> bssids = getAssociatedBSSIDs(wifiNetwork.ssid);
        if (wifiNetwork.getAccessType() == AuthMethod.GIS ||
                wifiNetwork.getAccessType() == AuthMethod.DS) {

            List<WifiNetworkInfo> records = RecentConnectionHelper.getInstance(context).
                    getClientHistory(wifiNetwork.getSSID(), bssids,
                            1, false);

            for (WifiNetworkInfo record : records) {
                int status = record.getConnectionStatusCode();
                if (status == 17103
                        || status == 17105
                        || status == 17300
                        || status == 18100)
                {
                    return true;
                }
            }

            return false;
        } else if (wifiNetwork.getAccessType() == AuthMethod.FHIS2)
        {
            boolean isSuspended = false;

            List<WifiNetworkInfo> records = RecentConnectionHelper.getInstance(context).
                    getClientHistory(wifiNetwork.getSSID(), bssids, 8, false);

            for (WifiNetworkInfo record : records)
            {
                // Any single matching record makes the result true; the loop still visits the rest
                // without changing it.
                switch (record.getConnectionStatusCode())
                {
                    case 27100:
                    case 27101:
                    case 27012:
                    case 27013:
                    case 27014:
                    {
                        isSuspended = true;
                    }
                    break;
                    default:
                        break;
                }
            }

            return isSuspended;
        }

        return false;
    }


    // onEvent processes the NetworkService event queue on a single thread and
    // dispatches each queued event to its handler.
    @Override
    protected void onEvent(Event event)
    {
        // Event types not listed here are ignored.
        if (event instanceof ScanCompleteEvent)
        {
            onScanComplete((ScanCompleteEvent) event);
        }
        else if (event instanceof WifiRadioEvent)
        {
            onWifiRadioState((WifiRadioEvent) event);
        }
        else if (event instanceof WifiRssiEvent)
        {
            onWifiRssiChange((WifiRssiEvent) event);
        }
        else if (event instanceof ConnectionProgressEvent)
        {
            onConnectionProgress((ConnectionProgressEvent) event);
        }
        else if (event instanceof FhisDebugModeEvent)
        {
            onFhisDebugModeChange((FhisDebugModeEvent) event);
        }
        else if (event instanceof ThemisScanListEvent)
        {
            onThemisScanListResponse((ThemisScanListEvent) event);
        }
        else if (event instanceof DsDebugModeEvent)
        {
            onDsDebugModeChange((DsDebugModeEvent) event);
        }
        else if (event instanceof EntitlementUpdatedEvent)
        {
            onEntitlementUpdate((EntitlementUpdatedEvent) event);
        }
    }

    private void onEntitlementUpdate(EntitlementUpdatedEvent entitlementUpdatedEvent)
    {
        // Runs before the refresh, so entitlement is judged on the active network's record as it
        // stood before reloading.
        disconnectUnentitledActiveNetwork();
        new NetworkRefresher().refreshNetworks();
    }

    private void onScanComplete(ScanCompleteEvent scanCompleteEvent)
    {
        synchronized (this)
        {
            // Checked under the monitor, so a radio-disabled clear and a late scan do not
            // interleave.
            if (wifiDisabled) // Ignore scan event in the case Wi-Fi is disabled.
                return;

            updateNetworkList(scanCompleteEvent.getScannedNetworks());
        }
    }

    private void onWifiRadioState(WifiRadioEvent event)
    {
        int radioState = event.getRadioState();

        NetworkLog.info("OM.NetworkService", String.format("Wi-Fi status changed: %s",
                WifiConnectionManager.getHumanReadableWifiState(radioState)));

        // Any state other than disabled, such as enabling, clears wifiDisabled so that the next
        // scan is processed.
        if (radioState == WifiManager.WIFI_STATE_DISABLED)
        {
            NetworkLog.info("OM.NetworkService", "WIFI disabled - removing all networks from list");
            clearNetworks();

            wifiDisabled = true;
            // Rebroadcast as ScanCompleted so subscribers see the now-empty list.
            broadcastNetworkUpdate(NetworkUpdateType.ScanCompleted);
        }
        else
            wifiDisabled = false;
    }

    private void onWifiRssiChange(WifiRssiEvent event)
    {
        // Hands the raw RSSI to the collection.
        networkCollection.setNetworkRank(event.getRssi());
    }

    private void onConnectionProgress(ConnectionProgressEvent event)
    {
        if (event == null)
        {
            NetworkLog.error("OM.NetworkService", "encountered null connection progress event argument");
            return;
        }

        synchronized (this)
        {
            NetworkConnection network = event.network;

            if (network instanceof WifiNetwork)
            {
                updateNetworkStatus(event);

                // A walled connection reruns Themis post-processing over the current OMNetworks.
                if (event.connectionStatus == ConnectionState.CONNECTED_WALLED)
                {
                    if (themisCache != null)
                    {
                        themisCache.postProcessNetworks(omNetworks.getAllOMNetworks());
                    }
                }
            }
            else if (network instanceof MdsNetwork)
            {
                // The MDS network is stored on CONNECTED only while themisCache exists, but it is
                // cleared on DISCONNECTED regardless.
                if (event.connectionStatus == ConnectionState.DISCONNECTED)
                {
                    networkCollection.clearMdsNetwork();
                    NetworkLog.info("OM.NetworkService", "DISCONNECTED - removed MDS network");
                }
                else
                {
                    if (event.connectionStatus == ConnectionState.CONNECTED)
                    {
                        if (themisCache != null)
                        {
                            MdsNetwork mdsNetwork = (MdsNetwork) network;
                            networkCollection.setMdsNetwork(mdsNetwork);
                            NetworkLog.info("OM.NetworkService", "CONNECTED - added MDS network");
                            themisCache.postProcessNetworks(omNetworks.getAllOMNetworks());
                        }
                    }
                }
            }

            // Both broadcasts go out for every non-null event, even when the network is neither a
            // WifiNetwork nor an MdsNetwork.
            broadcastConnectionProgress(event);
            broadcastNetworkUpdate(NetworkUpdateType.ConnectionStatusUpdate);
        }
    }

    private void onFhisDebugModeChange(FhisDebugModeEvent event)
    {
        // refreshNetworks synchronizes on the same monitor again; Java monitors are reentrant, so
        // the nested lock is allowed.
        synchronized (this)
        {
            NetworkRefresher refresher = new NetworkRefresher();
            refresher.refreshNetworks();
        }
    }

    private void onDsDebugModeChange(DsDebugModeEvent event)
    {
        synchronized (this)
        {
            NetworkRefresher refresher = new NetworkRefresher();
            refresher.refreshNetworks();
        }
    }

    /**
     * Example: with numLevels 4 the result is in the range 0 to 3.
     */
    public int calculateSignalLevel(int rssi, int numLevels)
    {
        return WifiManager.calculateSignalLevel(rssi, numLevels);
    }

    public WifiNetwork getActiveNetwork()
    {
        ActiveNetworkInfo networkInfo = networkCollection.getActiveNetworkInfo();
        if (networkInfo != null)
        {
            WifiNetwork activeNetwork = networkInfo.getNetwork();
            // On Android P and later the platform reports "<unknown ssid>" without location
            // permission. An empty or placeholder SSID is then filled in from the live connection
            // info and the network is reassessed. This updates the stored active network in place.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activeNetwork != null &&
                (TextUtil.isNullOrEmpty(activeNetwork.getSSID()) || activeNetwork.getSSID().equals("<unknown ssid>")))
            {
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED)
                {
                    ConnectionManager connectionManager = ConnectionManager.getInstance(this.context);
                    WifiScanInfo wifiScanInfo = connectionManager.getWifiConnectionInfo();
                    if (wifiScanInfo != null)
                    {
                        String bssid = wifiScanInfo.getBssid();
                        String ssid = wifiScanInfo.getSSID();
                        activeNetwork.setBssid(bssid);
                        // The connection SSID is stored without its surrounding quotes, so it
                        // compares with the unquoted SSIDs from scan results.
                        activeNetwork.setSsid(WifiNetwork.stripSsidQuotes(ssid));
                        activeNetwork.setPasspointFQDN(wifiScanInfo.getPasspointFqdn());
                        activeNetwork.setPasspointOperatorFriendlyName(wifiScanInfo.getFriendlyName());

                        connectionManager.assessNetwork(activeNetwork);
                    }
                }
                else
                    activeNetwork.setSsid("<unknown ssid>");
            }
            // Re-read from the info object after any in-place fix-up above.
            return networkInfo.getNetwork();
        }

        return null;
    }

    public MdsNetwork getMdsNetwork()
    {
        return networkCollection.getMdsNetwork();
    }

    public OMNetwork getOMNetwork(String ssid)
    {
        return this.omNetworks.getOMNetwork(ssid);
    }

    /**
     * Feeds the BSSID list that isBlackListed uses to query history.
     */
    public List<String> getAssociatedBSSIDs(String ssid)
    {
        return this.omNetworks.getAssociatedBSSIDs(ssid);
    }

    public double getFrequencyValue(String ssid, String bssid)
    {
        return this.omNetworks.getFrequencyValue(ssid, bssid);
    }

    /**
     * Only resets the flags; the Themis listeners and cache come back on the next successful
     * provisioning callback.
     */
    public synchronized void onResumeState()
    {
        eventsSubscribed = false;
        suspended = false;

        NetworkLog.debug("OM.NetworkService", "Resumed NetworkService");
    }

    public synchronized void onSuspendState()
    {
        if (themisCache != null)
        {
            // Setting themisCache to null makes every null-checked Themis path do nothing until
            // provisioning creates a new handler.
            themisCache.uninitialize();
            themisCache = null;
        }

        unregisterThemisListeners();
        suspended = true;

        NetworkLog.debug("OM.NetworkService", "Suspend NetworkService");
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        ProvisionManager.ProvisionState operationState = event.getOperationState();
        ProvisionManager.ProvisionResult result = event.getResult();

        // Only a completed and successful provisioning triggers work.
        if (operationState == ProvisionManager.ProvisionState.PROVISION_COMPLETED &&
                result == ProvisionManager.ProvisionResult.SUCCESS)
        {
            NetworkLog.info("OM.NetworkService",
                    "provision completed event received, will update network collection");

            // The refresh runs before themisCache is created here, so on first provisioning it
            // loads networks without a cached Themis response.
            new NetworkRefresher().refreshNetworks();

            if (!eventsSubscribed && !suspended)
            {
                themisCache = new ThemisHandler(context);
                registerThemisListeners();
                eventsSubscribed = true;
            }
        }
    }

    // getInstance enables the NetworkService to be referenced/accessed
    // when the service needs to be started.
    public synchronized static NetworkService getInstance(Context context)
    {
        if (instance == null)
            instance = new NetworkService(context);

        return instance;
    }
}
