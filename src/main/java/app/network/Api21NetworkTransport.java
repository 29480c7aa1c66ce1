/*
 * Implements the network transport for API 21–22 by acting as two things at once: the
 * NetworkTransport handed out by NetworkTransportHelper, and the ConnectivityManager callback that
 * receives the results of its own requests. requestNetwork builds a cellular or Wi‑Fi request,
 * drops any earlier request and registers this object. onAvailable then records the network, binds
 * the process to it and broadcasts an available event. onLost broadcasts a lost event, unregisters
 * the request and clears the binding and all cached state. The request path and the callbacks
 * share requestedType, defaultNetworkSet, transportNetwork, currentNetwork and
 * networkCapabilities.
 */
package app.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.connect.model.TransportNetwork;

import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import app.events2.EventCenter;

/**
 * NetworkProvider for Api 21, 22
 */
@SuppressLint("NewApi")
public class Api21NetworkTransport extends ConnectivityManager.NetworkCallback implements NetworkTransportHelper.NetworkTransport {
    private static String logTag = "OM.NetworkTransportManager_API21";

    /**
     * Holds the last capabilities delivered by onCapabilitiesChanged and is cleared in onLost, so
     * it is null until the system reports capabilities for the current network.
     */
    private NetworkCapabilities networkCapabilities;
    private Network transportNetwork;
    /**
     * Type of the outstanding request. NONE means no callback is registered, which releaseNetwork
     * checks before unregistering.
     */
    private TransportNetwork requestedType = TransportNetwork.NONE;
    /**
     * True once a network was bound. Together with requestedType it lets requestNetwork skip a
     * repeated request for the same type.
     */
    private Boolean defaultNetworkSet = false;
    private ConnectivityManager connectivityManager;
    /**
     * Wraps the network last reported available. evaluate reports this network, and onLost resets
     * it to null.
     */
    private NetworkHolder currentNetwork;


    Api21NetworkTransport(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
        this.transportNetwork = null;
    }

    /*
     * Bind the given network to this process.
     */
    private boolean bindProcessDefaultNetwork(Network network) {
        // The static setProcessDefaultNetwork routes this process's traffic through the given
        // network, and passing null clears the binding. Its result overwrites whatever the caller
        // had stored in the flag.
        defaultNetworkSet = ConnectivityManager.setProcessDefaultNetwork(network);
        ConnectionLog.info(logTag, new Object[]{"setProcessDefaultNetwork = ", defaultNetworkSet});
        return defaultNetworkSet;
    }

    /**
     * Converts the given {@link TransportNetwork} to Android API
     * network type
     */
    private int toTransportType(TransportNetwork networkType) {
        // Only cellular and Wi‑Fi map to real transports. Any other value, such as NONE, logs an
        // error and produces a cellular request.
        switch (networkType) {
            case TRANSPORT_NETWORK_CELLULAR:
                return NetworkCapabilities.TRANSPORT_CELLULAR;
            case TRANSPORT_NETWORK_WIFI:
                return NetworkCapabilities.TRANSPORT_WIFI;
            default:
                // other values fall back to cellular
                ConnectionLog.error(logTag, "unsupported type:", networkType);
                return NetworkCapabilities.TRANSPORT_CELLULAR;
        }
    }

    /**
     * Reports the current transport network as bad to the ConnectivityManager.
     */
    @Override
    public boolean evaluate(boolean withSuspect) {
        // Returns true whenever the ConnectivityManager exists, even when there is no current
        // network to report. The withSuspect argument is not used here.
        boolean result = false;
        ConnectionLog.debug(logTag, "evaluateNetwork");

        if (connectivityManager != null) {
            result = true;
            if (currentNetwork != null) {
                Network network = currentNetwork.getNetwork();
                connectivityManager.reportBadNetwork(network);
            } else {
                ConnectionLog.error(logTag, "no active transport network");
            }
        } else {
            ConnectionLog.error(logTag, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
        }

        return result;
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities() {
        return networkCapabilities;
    }

    @Override
    public Network getTransportNetwork() {
        return transportNetwork;
    }

    @Override
    public void onAvailable(Network network) {
        if (network != null) {
            ConnectionLog.info(logTag, new Object[]{"onAvailable,", "Network:", network.toString()});
            super.onAvailable(network);

            // The holder is created before the broadcast, so listeners and later evaluate calls
            // refer to the same wrapped network.
            currentNetwork = new NetworkHolder(network);
            transportNetwork = network;

            // This is set before binding, and bindProcessDefaultNetwork then replaces it with the
            // real bind result. A failed bind therefore leaves it false, and a later
            // requestNetwork for the same type requests again.
            defaultNetworkSet = true;

            // Bind the default network for use by this
            // app(process).
            bindProcessDefaultNetwork(network);

            EventCenter.getInstance().broadcast(new OMTransportAvailableEvent(currentNetwork));


        } else {
            ConnectionLog.error(logTag, "invalid active transport network");
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        super.onCapabilitiesChanged(network, capabilities);
        // The capabilities are cached as delivered; the network argument is not compared with
        // transportNetwork.
        networkCapabilities = capabilities;
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        ConnectionLog.verbose(logTag, "onLinkPropertiesChanged,", "Network:", network.toString(), "LinkProperties:",
                linkProperties.toString());

        super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        ConnectionLog.info(logTag,
                new Object[]{"onLosing,", "Network:", network.toString(), "maxMsToLive:", Integer.valueOf(maxMsToLive)});
        super.onLosing(network, maxMsToLive);
    }

    @Override
    public void onLost(Network network) {
        if (network != null) {
            ConnectionLog.info(logTag, new Object[]{"onLost,", "Network:", network.toString()});
            super.onLost(network);
            // The lost event carries a fresh holder for the lost network rather than
            // currentNetwork.
            EventCenter.getInstance().broadcast(new OMTransportLostEvent(new NetworkHolder(network)));

            // This unregisters this callback and resets requestedType to NONE, so the next
            // requestNetwork issues a new request even for the same type.
            releaseNetwork();

            defaultNetworkSet = false;
            transportNetwork = null;
            networkCapabilities = null;
            // Clear the network binding.
            ConnectivityManager.setProcessDefaultNetwork(null);


            // currentNetwork is cleared last, so evaluate after a loss logs "no active transport
            // network" instead of reporting a stale network.
            currentNetwork = null;
        } else {
            ConnectionLog.error(logTag, "invalid active transport network");
        }
    }

    /**
     * Releases the pending network request.
     *
     * @return a boolean value represent result of the operation.
     * true if call was executed successfully, or false otherwise.
     */
    public boolean releaseNetwork() {
        // The result is true whenever the ConnectivityManager exists, whether or not a request was
        // outstanding. It is false only when the manager is missing.
        boolean result = false;
        ConnectionLog.debug(logTag, "releaseNetwork");

        if (connectivityManager != null) {
            // in case we already requested a network.
            if (requestedType != TransportNetwork.NONE) {
                // release this request
                connectivityManager.unregisterNetworkCallback(this);
                // Resetting to NONE records that no callback is registered, so a second release
                // does not unregister again.
                requestedType = TransportNetwork.NONE;
                transportNetwork = null;
                defaultNetworkSet = false;
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            result = true;
        } else {
            ConnectionLog.error(logTag, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
        }

        return result;
    }

    /**
     * Request network connection to Android ConnectivityManager.
     *
     * @param networkType - type of network to be requested.
     * @return requested status
     */
    @Override
    public NetworkTransportHelper.RequestStatus requestNetwork(TransportNetwork networkType) {
        int transportType;

        // Example: after requestNetwork(WIFI) and a successful bind in onAvailable, a second
        // requestNetwork(WIFI) returns AVAILABLE without calling the system.
        // requestNetwork(CELLULAR) falls through and replaces the request.
        if (defaultNetworkSet && (requestedType == networkType)) {
            // We already have a bound network for device.
            return NetworkTransportHelper.RequestStatus.AVAILABLE;
        }

        try {
            if (connectivityManager != null) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                transportType = toTransportType(networkType);
                builder.addTransportType(transportType);

                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

                NetworkRequest request = builder.build();
                if (request != null) {
                    ConnectionLog.info(logTag, "requestNetwork:", networkType);
                    // The earlier request is released first because this one callback object is
                    // reused for every request; the release also clears the process binding.
                    releaseNetwork();
                    connectivityManager.requestNetwork(request, this);
                    // requestedType is updated only after the system call returns. If that call
                    // throws, requestedType stays NONE from the release, and the method returns
                    // NOT_REQUESTED.
                    requestedType = networkType;
                    return NetworkTransportHelper.RequestStatus.REQUESTED;
                } else {
                    ConnectionLog.error("not a valid network request");
                }
            } else {
                ConnectionLog.error(logTag, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
            }
        } catch (Exception e) {
            // Any exception from building or registering the request is logged and becomes
            // NOT_REQUESTED.
            ConnectionLog.error(logTag, e.getMessage());
        }
        return NetworkTransportHelper.RequestStatus.NOT_REQUESTED;
    }
}
