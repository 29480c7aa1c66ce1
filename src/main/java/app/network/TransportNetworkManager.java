/*
 * Requests a cellular or Wi-Fi network from the system connectivity service, binds the whole
 * process to it once the system offers it, and reports its arrival, loss and internet validation
 * as app events. requestNetwork registers this object as the network callback; the system then
 * calls onAvailable, onCapabilitiesChanged and onLost, which update the shared network, bound,
 * holder and capability fields. releaseNetwork unregisters the callback and clears the process
 * binding, and onLost calls it, so after a loss no further callbacks arrive until requestNetwork
 * runs again. evaluate passes the app's own internet check back to the system for the current
 * network.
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

import app.events2.EventCenter;
import app.network.NetworkTransportHelper.NetworkTransport;
import app.network.NetworkTransportHelper.RequestStatus;

import com.sollevel.events.OMInternetValidatedEvent;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

/*
 * Implementation of Transport network interface for API 23 above
 */
@SuppressLint("NewApi")
public class TransportNetworkManager extends ConnectivityManager.NetworkCallback
        implements NetworkTransport {

    private static String TAG = "OM.NetworkTransportManager_API23";


    private ConnectivityManager connectivityManager;
    private TransportNetwork transportType = TransportNetwork.NONE;
    private Network network;

    /**
     * Read by requestNetwork to skip a repeat request; after onAvailable it holds the result of
     * the bind call, not merely that a network was offered.
     */
    private Boolean bound = false;
    /**
     * Wrapper used in events and by evaluate; onLost clears it, but releaseNetwork does not.
     */
    private NetworkHolder transportNetwork;
    private NetworkCapabilities networkCapabilities;

    TransportNetworkManager(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
        this.network = null;
    }

    //------------------  Private Helper methods------------------

    private boolean bindToNetwork(Network network) {
        // Binding routes the process's new sockets over this network; a failed bind stores false
        // in bound.
        bound = connectivityManager.bindProcessToNetwork(network);
        ConnectionLog.info(TAG, "bindProcessToNetwork = ", bound);
        return bound;
    }

    // API23 above specific
    private int toTransportFlag(TransportNetwork type) {
        // Default type is valid
        int flag = NetworkCapabilities.TRANSPORT_CELLULAR;

        // Any type other than cellular or Wi-Fi, such as NONE, is logged and still maps to
        // cellular, so the request goes ahead for a cellular network.
        switch (type) {
            case TRANSPORT_NETWORK_CELLULAR:
                flag = NetworkCapabilities.TRANSPORT_CELLULAR;
                break;
            case TRANSPORT_NETWORK_WIFI:
                flag = NetworkCapabilities.TRANSPORT_WIFI;
                break;
            default:
                ConnectionLog.error(TAG, "unsupported type:", type);
        }
        return flag;
    }

    //-----------------------  CallBacks from  ConnectivityManager --------------------------------

    @Override
    public void onAvailable(Network network) {

        if (network != null) {
            ConnectionLog.info(TAG, "onAvailable,", "Network:", network.toString());
            super.onAvailable(network);
            // The holder is replaced before binding so evaluate and the event below refer to the
            // network now offered.
            transportNetwork = new NetworkHolder(network);

            this.network = network;
            // bindToNetwork overwrites this with the real bind result, so a failed bind leaves
            // bound false and a later request of the same type asks the system again.
            bound = true;
            bindToNetwork(network);
            EventCenter.getInstance().broadcast(new OMTransportAvailableEvent(transportNetwork));
        } else {
            ConnectionLog.error(TAG, "invalid active transport network");
        }
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        ConnectionLog.info(TAG, "onLosing,", "Network:", network.toString(),
                "maxMsToLive:", maxMsToLive);
        // Only logs; state is cleared when onLost follows.
        super.onLosing(network, maxMsToLive);

    }

    @Override
    public void onLost(Network network) {

        if (network != null) {
            ConnectionLog.info(TAG, "onLost,", "Network:", network.toString());
            super.onLost(network);
            // The lost event goes out before cleanup, wrapping the lost network in a fresh holder;
            // releaseNetwork then unregisters this callback and resets the type to NONE, and the
            // lines after it clear the holder and capabilities that releaseNetwork leaves.
            EventCenter.getInstance().broadcast(new OMTransportLostEvent(new NetworkHolder(network)));
            releaseNetwork();
            bound = false;
            this.network = null;
            networkCapabilities = null;
            connectivityManager.bindProcessToNetwork(null);
            transportNetwork = null;
        } else {
            ConnectionLog.error(TAG, "invalid active transport network");
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // Capabilities are stored for whatever network is reported, but the validated event is
        // sent only for the tracked network and carries the requested transport type.
        this.networkCapabilities = networkCapabilities;
        // Internet validation is reported through capability changes on the available network, so check here
        if (this.network.equals(network) &&
                this.networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            EventCenter.getInstance().broadcast(new OMInternetValidatedEvent(transportType));
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        ConnectionLog.verbose(TAG, "onLinkPropertiesChanged,",
                "Network:", network.toString(),
                "LinkProperties:", linkProperties.toString());
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    //------------------- API from NetworkTransport Interface ---------------------------

    /**
     * Report to the system Networking subsystem on the connectivity state of the
     * transport network.
     *
     * @param internetVerified internet connectivity status
     * @return false if the connectivity service is unavailable, otherwise true
     */
    @Override
    public boolean evaluate(boolean internetVerified) {
        boolean status = true;
        ConnectionLog.info(TAG, "entering evaluate");
        if (connectivityManager != null) {
            // With no offered network this only logs and still returns true; false means only that
            // the connectivity service is missing.
            if (transportNetwork != null) {
                Network network = transportNetwork.getNetwork();
                // The log names the network by its hash code; reportNetworkConnectivity tells the
                // system whether this network reaches the internet.
                ConnectionLog.info(TAG,
                        String.format("reportNetworkConnectivity on network %d as %b",
                                network.hashCode(), internetVerified));
                // API23 implementation
                connectivityManager.reportNetworkConnectivity(network,
                        internetVerified);
            } else {
                ConnectionLog.error(TAG, "no active transport network");
            }
        } else {
            ConnectionLog.error(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
            status = false;
        }

        return status;
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities() {
        return networkCapabilities;
    }

    @Override
    public Network getTransportNetwork() {
        return network;
    }


    /**
     * Release the requested Network
     */
    public boolean releaseNetwork() {

        boolean status = true;
        ConnectionLog.debug(TAG, "releaseNetwork");

        if (connectivityManager != null) {
            // transportType is NONE exactly when no request is held, so a second release, such as
            // from onLost after an explicit release, does not unregister again.
            if (transportType != TransportNetwork.NONE) {
                // API23 and up
                connectivityManager.unregisterNetworkCallback(this);
                transportType = TransportNetwork.NONE;
                network = null;
                bound = false;
                // Clearing the binding returns the process to the system default network.
                connectivityManager.bindProcessToNetwork(null);
            }

        } else {
            ConnectionLog.error(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
            status = false;
        }

        return status;
    }

    /**
     * Main method to be used to request network
     *
     * @param type      - type of tranport network to request
     * @return status of the request network
     */

    @Override
    public RequestStatus requestNetwork(TransportNetwork type) {

        // A bound network of the same type is reused: after Wi-Fi was offered and bound, another
        // Wi-Fi request returns AVAILABLE without a system call, while a cellular request starts a
        // new one.
        if (bound && (this.transportType == type)) {
            return RequestStatus.AVAILABLE;
        }

        try {
            if (connectivityManager != null) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(toTransportFlag(type));
                // NOT_RESTRICTED asks for a network that ordinary apps may use.
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
                NetworkRequest request = builder.build();
                if (request != null) {
                    ConnectionLog.info(TAG, "requestNetwork:", type);
                    // A NetworkCallback can be registered only once, so any earlier request held
                    // by this object is dropped before this one is filed.
                    releaseNetwork();
                    connectivityManager.requestNetwork(request,
                            this);
                    // The type is recorded only after the request call succeeds; if it throws, the
                    // result is NOT_REQUESTED and no request is held.
                    transportType = type;
                    return RequestStatus.REQUESTED;
                } else {
                    ConnectionLog.error("not a valid network request");
                }

            } else {
                ConnectionLog.error(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
            }
        } catch (Exception e) {
            ConnectionLog.error(TAG, e.getMessage());
        }

        return RequestStatus.NOT_REQUESTED;
    }
}
