/*
 * Subscribes to network-list and Wi-Fi-state events between start and stop. Each list update is
 * stored; then, if the processor is started, auto-connect is on and the user has not suspended it,
 * selectNetwork picks a candidate and a clone of it goes to ConnectionManager with trigger
 * AUTO_CONN. All shared fields are guarded by the instance lock, but the connection request itself
 * is made outside it. Wi-Fi turning off clears a user's suspension, as does calling start again.
 */
package app.autoconnect.selector;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.connect.model.ConnectTrigger;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network2.NetworkCollection;
import app.profile.ApplicationPrefs;
import app.util.Logger;
import app.wifi.WifiNetwork;

import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

import java.util.List;

/**
 * Auto-connect selection: each network list update is kept, and while auto-connect is on and not
 * paused the best network the app may join by itself is handed to the connection manager.
 * Networks come ranked from the network service; a preferred network is taken before the others.
 */
class NetworkProcessor {

    private static final String TAG = "SMCNetworkProcessor";

    private final Context context;
    private final ConnectionManager connectionManager;
    /**
     * The subscriber objects are kept as fields so that stop can unsubscribe exactly the instances
     * that start subscribed.
     */
    private final NetworksSubscriber networksSubscriber = new NetworksSubscriber();
    private final WifiStateSubscriber wifiStateSubscriber = new WifiStateSubscriber();
    /**
     * Stored on every update, even when not started or when auto-connect is off.
     */
    private NetworkCollection networkList;
    private boolean started;
    /**
     * Set when the user connects or disconnects by hand, so that auto-connect does not undo the
     * choice; cleared again when Wi-Fi is switched off or the processor is started again.
     */
    private boolean autoConnectSuspended;

    NetworkProcessor(Context context, ConnectionManager connectionManager) {
        this.context = context;
        this.connectionManager = connectionManager;
    }

    /**
     * start always clears the suspension, even when already started, while the started flag keeps
     * repeated starts from subscribing twice.
     */
    synchronized void start() {
        autoConnectSuspended = false;
        if (!started) {
            started = true;
            EventCenter.getInstance().subscribe(OMAvailableNetworksEvent.class, networksSubscriber);
            EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, wifiStateSubscriber);
        }
    }

    /**
     * stop keeps the last network list, so getNetworkList still returns it afterwards.
     */
    synchronized void stop() {
        if (started) {
            started = false;
            EventCenter.getInstance().unsubscribe(networksSubscriber);
            EventCenter.getInstance().unsubscribe(wifiStateSubscriber);
        }
    }

    /**
     * The networks of the last update, or null before the first one.
     */
    synchronized NetworkCollection getNetworkList() {
        return networkList;
    }

    synchronized void suspendAutoConnect(boolean suspend) {
        Logger.info(TAG, "auto-connect suspended: ", suspend);
        autoConnectSuspended = suspend;
    }

    /**
     * Keeps the list and, when auto-connect may run, tries the best candidate.
     */
    void processNetworks(NetworkCollection networks) {
        WifiNetwork candidate;
        // The list is stored and the checks made under the lock, so a concurrent stop or
        // suspendAutoConnect either applies fully before this update or not at all.
        synchronized (this) {
            // Stored before the started check, so the list reflects the latest event even when no
            // connection attempt follows.
            networkList = networks;
            if (!started || networks == null) {
                return;
            }
            if (!connectionManager.isAutoConnectEnabled()) {
                Logger.debug(TAG, "auto-connect is off");
                return;
            }
            if (autoConnectSuspended) {
                Logger.debug(TAG, "auto-connect is suspended");
                return;
            }
            candidate = selectNetwork(networks.getAllNetworks());
        }
        if (candidate == null) {
            Logger.debug(TAG, "no network to auto-connect to");
            return;
        }
        Logger.info(TAG, "auto-connect candidate ", candidate.getSSID());
        // The clone gives the connection manager its own field-by-field copy, made outside the
        // lock so that ConnectionManager is not called while this lock is held.
        connectionManager.tryInitiateConnection(ConnectTrigger.AUTO_CONN, candidate.clone());
    }

    /**
     * The first preferred candidate in rank order, else the first candidate.
     */
    private WifiNetwork selectNetwork(List<WifiNetwork> networks) {
        // The preferred and excluded lists are read from prefs again on each selection, so changes
        // to them apply from the next network update.
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
        List<String> preferred = prefs.getPreferredNetworks();
        List<String> excluded = prefs.retrieveExclusiveNetworksEx();
        WifiNetwork best = null;
        // For example, with ranked candidates [A, B, C] where only B is preferred, B is returned;
        // with none preferred, A is returned. Non-candidates are skipped whatever their rank.
        for (WifiNetwork network : networks) {
            if (!isCandidate(network, excluded)) {
                continue;
            }
            if (preferred != null && preferred.contains(network.getSSID())) {
                return network;
            }
            if (best == null) {
                best = network;
            }
        }
        return best;
    }

    /**
     * A directory network with auto-connect allowed, not excluded by the user.
     */
    private boolean isCandidate(WifiNetwork network, List<String> excluded) {
        // A null entry, a network that does not allow auto-connect, or one flagged isExclusive is
        // rejected before any list lookup.
        if (network == null || !network.isAutoConnectable() || network.isExclusive()) {
            return false;
        }
        if (excluded != null && excluded.contains(network.getSSID())) {
            return false;
        }
        // ConnectionManager has the final say, once the network's own flags and the user's
        // excluded list have passed.
        return connectionManager.isNetworkAutoConnect(network);
    }

    private class NetworksSubscriber extends OMEventReceiver<OMAvailableNetworksEvent> {

        @Override
        public void onEvent(OMAvailableNetworksEvent event) {
            // A null event is ignored and does not reset the stored list.
            if (event != null) {
                processNetworks(event.getNetworkList());
            }
        }
    }

    private class WifiStateSubscriber extends OMEventReceiver<OMWiFiStateChangeEvent> {

        @Override
        public void onEvent(OMWiFiStateChangeEvent event) {
            // Only WIFI_STATE_DISABLED lifts a suspension; enabling or other transitions leave it
            // as it was.
            if (event != null && event.getCurrentWiFiState() == WifiManager.WIFI_STATE_DISABLED) {
                suspendAutoConnect(false);
            }
        }
    }
}
