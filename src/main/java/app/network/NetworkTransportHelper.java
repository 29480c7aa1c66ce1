/*
 * Lazily created singleton that picks one NetworkTransport implementation by SDK level at
 * construction and forwards evaluate, capability, network and request calls to it. API 23 and
 * above uses TransportNetworkManager, API 21–22 uses Api21NetworkTransport, and older versions use
 * the no-op LegacyNetworkTransport. The choice is fixed for the life of the process, and only the
 * Context from the first getInstance call is used.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import app.connect.model.TransportNetwork;
import app.util.DeviceIdentifier;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * WAN (Wide Area Network) Transport.
 * Provides access to network transport interfaces, including cellular and wifi
 */
public class NetworkTransportHelper  {
    private static String logTag = "OM.NetworkTransportHelper";
    private static NetworkTransportHelper instance;

    private NetworkTransport transport;

    /**
     * Contract shared by the three transport implementations that the constructor chooses between.
     */
    interface NetworkTransport {
        boolean evaluate(boolean withSuspect);

        NetworkCapabilities getNetworkCapabilities();

        Network getTransportNetwork();

        NetworkTransportHelper.RequestStatus requestNetwork(TransportNetwork networkType);
    }

    private NetworkTransportHelper(Context context) {

        // select network manager based on SDK version.
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
            // for API 23 and up
            ConnectionLog.debug(logTag, "creating NetworkTransportManager for API 23 and above");
            transport = new TransportNetworkManager(getConnectivityManager(context));
        } else if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            // for APIs between 21 and 22
            ConnectionLog.debug(logTag, "creating NetworkTransportManager for API 21 to 22");
            transport = new Api21NetworkTransport(getConnectivityManager(context));
        } else {
            // for APIs lower than 21
            ConnectionLog.debug(logTag, "creating NetworkTransportManager for API lower than 21");
            transport = new LegacyNetworkTransport(getConnectivityManager(context));
        }
    }

    private ConnectivityManager getConnectivityManager(Context context) {
        // The result is passed to the transport without a null check. Api21NetworkTransport logs
        // an error in each operation when it is null.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /*
     * static method to return instance of the class
     */
    public static NetworkTransportHelper getInstance(Context context) {
        // The instance is created on the first call; later calls return it and ignore their
        // context.
        if (instance == null) {
            instance = new NetworkTransportHelper(context);
        }
        return instance;
    }

    public boolean evaluate(boolean withSuspect) {
        return transport.evaluate(withSuspect);
    }

    public NetworkCapabilities getNetworkCapabilities() {
        return transport.getNetworkCapabilities();
    }

    public Network getTransportNetwork() {
        // Unlike the other forwarders, this one tolerates a null transport and logs the
        // capabilities before returning the network.
        if (transport != null) {
            if (transport.getNetworkCapabilities() != null) {
                ConnectionLog.info(logTag, new Object[]{transport.getNetworkCapabilities().toString()});
            }
            return transport.getTransportNetwork();
        } else {
            return null;
        }
    }

    public RequestStatus requestNetwork(TransportNetwork networkType) {
        return transport.requestNetwork(networkType);
    }


    /**
     * Result of requestNetwork. NOT_REQUESTED means nothing was registered, REQUESTED means a
     * system request is pending, and AVAILABLE means a network of that type is already bound.
     */
    public enum RequestStatus {
        NOT_REQUESTED,
        REQUESTED,
        AVAILABLE
    }
}
