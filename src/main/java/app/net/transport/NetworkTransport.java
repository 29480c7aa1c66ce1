/*
 * Requests a Wi-Fi or cellular Android network through ConnectivityManager and reports the first
 * network that becomes available to one listener. The object is itself the registered callback.
 * requestNetwork registers it, onAvailable stores the network and calls the listener once, and
 * onLost or releaseNetwork clears state and unregisters it. Only one instance is kept, so at most
 * one request is outstanding at a time.
 */
package app.net.transport;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build.VERSION_CODES;

import app.connect.model.TransportNetwork;
import app.network.NetworkTransportHelper;
import app.util.Logger;

@TargetApi(VERSION_CODES.LOLLIPOP)
public class NetworkTransport extends ConnectivityManager.NetworkCallback {

    private static NetworkTransport instance;
    private final Context context;
    /**
     * NONE means no callback is registered; releaseNetwork relies on this to decide whether to
     * unregister.
     */
    private TransportNetwork transportType = TransportNetwork.NONE;
    private Network network;
    /**
     * While true, later onAvailable calls are ignored and a repeat request for the same transport
     * returns AVAILABLE.
     */
    private Boolean available = false;
    private ConnectivityManager connectivityManager;
    private NetworkAvailableListener listener;

    private NetworkTransport(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Any other value, such as NONE, is logged and mapped to cellular, so a request for NONE asks
     * for a cellular network.
     */
    private int toTransportCode(TransportNetwork transportNetwork) {

        switch (transportNetwork) {
            case TRANSPORT_NETWORK_WIFI:
                return NetworkCapabilities.TRANSPORT_WIFI;

            case TRANSPORT_NETWORK_CELLULAR:
                return NetworkCapabilities.TRANSPORT_CELLULAR;

            default:
                Logger.error("OM.NetworkTransport", "unsupported type:", transportNetwork);
        }

        return NetworkCapabilities.TRANSPORT_CELLULAR;
    }

    /**
     * The context from the first call is kept; later arguments are ignored.
     */
    public static NetworkTransport getInstance(Context context) {
        if (null == instance) {
            instance = new NetworkTransport(context);
        }
        return instance;
    }

    public Network getTransportNetwork() {
        return network;
    }

    @Override
    public void onAvailable(Network targetNetwork) {
        super.onAvailable(targetNetwork);
        // Only the first network after a request reaches the listener; with no listener, nothing
        // is stored.
        if (targetNetwork != null && listener != null && !available) {
            available = true;
            network = targetNetwork;
            listener.OnNetworkAvailable(network);
        }
    }

    @Override
    public void onLost(Network lostNetwork) {
        if (lostNetwork != null) {
            Logger.info("OM.NetworkTransport", "onLost,", "Network:", lostNetwork.toString());
            super.onLost(lostNetwork);
            // Unregisters the callback and drops the listener, so the caller must call
            // requestNetwork again to get another network.
            releaseNetwork();
        } else {
            Logger.error("OM.NetworkTransport", "invalid active transport network");
        }
    }

    /**
     * Always clears the stored network and listener; returns false only when no
     * ConnectivityManager service was obtained.
     */
    public boolean releaseNetwork() {
        boolean released = true;

        Logger.debug("OM.NetworkTransport", "releaseNetwork");

        available = false;
        network = null;
        listener = null;

        if (null != connectivityManager) {
            // Unregistering is attempted only after requestNetwork has registered this callback.
            if (transportType != TransportNetwork.NONE) {
                connectivityManager.unregisterNetworkCallback(this);
                transportType = TransportNetwork.NONE;
            }
        } else {
            Logger.error("OM.NetworkTransport", "failed to get", Context.CONNECTIVITY_SERVICE, "service");
            released = false;
        }

        return released;
    }


    /**
     * Returns AVAILABLE without a new request when the same transport is already available.
     * Returns REQUESTED once the callback is registered, and NOT_REQUESTED when the service is
     * missing or building or registering fails.
     */
    public NetworkTransportHelper.RequestStatus requestNetwork(TransportNetwork transport, NetworkAvailableListener listener) {

        this.listener = listener;

        // The new listener is stored but not called here; the caller reads getTransportNetwork
        // instead.
        if (available && transportType == transport) {
            return NetworkTransportHelper.RequestStatus.AVAILABLE;
        }

        try {
            if (null != connectivityManager) {
                final NetworkRequest.Builder builder = new NetworkRequest.Builder();

                final int transportCode = toTransportCode(transport);

                builder.addTransportType(transportCode)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

                final NetworkRequest request = builder.build();

                if (request != null) {
                    Logger.info("OM.NetworkTransport", "requestNetwork:", transport);
                    // Drops any earlier registration, since this one callback object is registered
                    // again below. releaseNetwork also clears the listener, which is why it is set
                    // again next.
                    releaseNetwork();
                    this.listener = listener;
                    connectivityManager.requestNetwork(request, this);
                    // Set only after registering succeeds, so a thrown requestNetwork leaves
                    // transportType NONE and releaseNetwork will not try to unregister.
                    this.transportType = transport;
                    return NetworkTransportHelper.RequestStatus.REQUESTED;
                } else {
                    Logger.error("not a valid network request");
                }
            } else {
                Logger.error("OM.NetworkTransport", "failed to get", Context.CONNECTIVITY_SERVICE, "service");
                return NetworkTransportHelper.RequestStatus.NOT_REQUESTED;
            }
        } catch (Exception exception) {
            Logger.error("OM.NetworkTransport", exception.getMessage());
        }
        return NetworkTransportHelper.RequestStatus.NOT_REQUESTED;
    }

}
