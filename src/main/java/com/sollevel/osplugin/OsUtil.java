/*
 * Translates Android connectivity and Wi-Fi supplicant values into the app's own model types, and
 * classifies a NetworkInfo as online, connected or disconnected. The three package-private
 * converters are plain switch mappings. When no case matches, each one falls back to a default
 * constant and logs. isNetworkConnected builds on getNetworkType and NetworkUtil.isMobileType to
 * choose between ONLINE and CONNECTED. Beyond the log tag, the class holds no state.
 */
package com.sollevel.osplugin;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;

import app.connect.model.ConnectivityState;
import app.connect.model.LinkState;
import app.connect.model.SupplicantStatus;
import app.connect.model.TunnelState;
import app.util.Logger;

import com.sollevel.conn.util.NetworkUtil;

public class OsUtil {

    private static String TAG = "OM.OSUtil";

    /**
     * Maps each listed DetailedState onto the LinkState of matching name, mostly with a LINK_
     * prefix; VERIFYING_POOR_LINK keeps its name unprefixed. An unmatched value leaves UNKNOWN and
     * is logged. The argument must be non-null, because switching on a null enum throws
     * NullPointerException.
     */
    static LinkState toLinkState(NetworkInfo.DetailedState state) {
        LinkState linkState = LinkState.UNKNOWN;

        switch (state) {
        case IDLE:
            linkState = LinkState.LINK_IDLE;
            break;
        case OBTAINING_IPADDR:
            linkState = LinkState.LINK_OBTAINING_IPADDR;
            break;
        case SUSPENDED:
            linkState = LinkState.LINK_SUSPENDED;
            break;
        case VERIFYING_POOR_LINK:
            linkState = LinkState.VERIFYING_POOR_LINK;
            break;
        case AUTHENTICATING:
            linkState = LinkState.LINK_AUTHENTICATING;
            break;
        case BLOCKED:
            linkState = LinkState.LINK_BLOCKED;
            break;
        case CAPTIVE_PORTAL_CHECK:
            linkState = LinkState.LINK_CAPTIVE_PORTAL_CHECK;
            break;
        case CONNECTED:
            linkState = LinkState.LINK_CONNECTED;
            break;
        case CONNECTING:
            linkState = LinkState.LINK_CONNECTING;
            break;
        case DISCONNECTED:
            linkState = LinkState.LINK_DISCONNECTED;
            break;
        case DISCONNECTING:
            linkState = LinkState.LINK_DISCONNECTING;
            break;
        case SCANNING:
            linkState = LinkState.LINK_SCANNING;
            break;
        case FAILED:
            linkState = LinkState.LINK_FAILED;
            break;
        default:
            Logger.d(TAG, "unknown state: ", state.toString());
            break;
        }
        return linkState;
    }
    
    /**
     * Reduces the coarse NetworkInfo.State to a TunnelState. CONNECTED, CONNECTING, DISCONNECTED,
     * DISCONNECTING and SUSPENDED map by name. Any other value, such as NetworkInfo.State.UNKNOWN,
     * returns TunnelState.UNKNOWN.
     */
    static TunnelState toConnectionState(NetworkInfo.State state) {
        TunnelState connState = TunnelState.UNKNOWN;

        switch (state) {
        case CONNECTED:
            connState = TunnelState.CONNECTED;
            break;
        case CONNECTING:
            connState = TunnelState.CONNECTING;
            break;
        case DISCONNECTED:
            connState = TunnelState.DISCONNECTED;
            break;
        case DISCONNECTING:
            connState = TunnelState.DISCONNECTING;
            break;
        case SUSPENDED:
            connState = TunnelState.SUSPENDED;
            break;
        default:
            Logger.d(TAG, "unknown state: ", connState.toString());
            break;
        }
        return connState;
    }
    
    
    /**
     * Mirrors each listed SupplicantState onto the SupplicantStatus of the same name. A value with
     * no case returns UNINITIALIZED, the same result as a real UNINITIALIZED input, so callers
     * cannot tell the two apart.
     */
    static SupplicantStatus toSupplicantState(SupplicantState state) {
        SupplicantStatus supplicantState = SupplicantStatus.UNINITIALIZED;

        switch (state) {
        case ASSOCIATING:
            supplicantState = SupplicantStatus.ASSOCIATING;
            break;
        case ASSOCIATED:
            supplicantState = SupplicantStatus.ASSOCIATED;
            break;
        case AUTHENTICATING:
            supplicantState = SupplicantStatus.AUTHENTICATING;
            break;
        case COMPLETED:
            supplicantState = SupplicantStatus.COMPLETED;
            break;
        case DISCONNECTED:
            supplicantState = SupplicantStatus.DISCONNECTED;
            break;
        case DORMANT:
            supplicantState = SupplicantStatus.DORMANT;
            break;
        case FOUR_WAY_HANDSHAKE:
            supplicantState = SupplicantStatus.FOUR_WAY_HANDSHAKE;
            break;
        case GROUP_HANDSHAKE:
            supplicantState = SupplicantStatus.GROUP_HANDSHAKE;
            break;
        case INACTIVE:
            supplicantState = SupplicantStatus.INACTIVE;
            break;
        case UNINITIALIZED:
            supplicantState = SupplicantStatus.UNINITIALIZED;
            break;
        case INTERFACE_DISABLED:
            supplicantState = SupplicantStatus.INTERFACE_DISABLED;
            break;
        case INVALID:
            supplicantState = SupplicantStatus.INVALID;
            break;
        case SCANNING:
            supplicantState = SupplicantStatus.SCANNING;
            break;
        default:
            Logger.d(TAG, "unknown state: ", supplicantState.toString());
            break;
        }
        return supplicantState;
    }
    
    /**
     * Gives a label for a ConnectivityManager type constant, and only WIFI and WIMAX get their own
     * label. For example, TYPE_WIFI gives "wifi", TYPE_MOBILE gives "mobile", and any unlisted or
     * unrecognized int also gives "mobile" through the initial value.
     */
    public static String getNetworkType(int type) {
        String stringType = "mobile";

        switch (type) {
        case ConnectivityManager.TYPE_WIFI:
            stringType = "wifi";
            break;
        case ConnectivityManager.TYPE_MOBILE:
            stringType = "mobile";
            break;
        case ConnectivityManager.TYPE_WIMAX:
            stringType = "wimax";
            break;
        }
        return stringType;
    }

    /**
     * Returns DISCONNECTED for a null networkInfo, and also for one that is not connected. A
     * network counts as connected if its state is CONNECTED or isConnected() reports true. A
     * connected network becomes ONLINE when its label passes NetworkUtil.isMobileType, and
     * CONNECTED otherwise.
     */
    public static ConnectivityState isNetworkConnected(NetworkInfo networkInfo) {

        ConnectivityState netState = ConnectivityState.DISCONNECTED;

        if (networkInfo == null) {
            Logger.i(TAG, "network info cannot be null");
            return netState;
        }
        Logger.i(TAG, "Network Info: ", networkInfo.toString());
        // determine the type of the given network
        String netType = getNetworkType(networkInfo.getType());

        // Since getNetworkType labels every type other than Wi-Fi and WiMAX as "mobile", any such
        // connected network takes the ONLINE branch whenever isMobileType accepts that label.
        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            if (NetworkUtil.isMobileType(netType)) {
                // a connected mobile network is treated as online
                netState = ConnectivityState.ONLINE;
            } else
                // other networks are reported as connected
                netState = ConnectivityState.CONNECTED;
        } else if (networkInfo.isConnected()) {
            if (NetworkUtil.isMobileType(netType))
                // a connected mobile network is treated as online
                netState = ConnectivityState.ONLINE;
            else
                // other networks are reported as connected
                netState = ConnectivityState.CONNECTED;
        } else
            // ignore other states.
            return ConnectivityState.DISCONNECTED;

        return netState;
    }
}
