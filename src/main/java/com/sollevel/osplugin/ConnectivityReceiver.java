/*
 * Reacts to the OS connectivity-change broadcast by reading the active network from
 * ConnectivityManager and publishing two events: an app opt-out flag, then the connectivity state
 * with the network type. onReceive first lets the base class log the action, then keeps only the
 * connectivity action, drops repeated initial sticky broadcasts and calls checkConnectivity. The
 * network type from the last check stays in a field and is reused as the network name when no
 * active network exists.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.connect.model.ConnectivityState;
import app.events2.EventCenter;
import app.util.Logger;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.events.AppEvent;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMConnectivityEvent;

/**
 * Receiver for the intent when there is a change in connectivity.
 * This event is generated when intent=android.net.conn.CONNECTIVITY_CHANGE
 */
class ConnectivityReceiver extends OsEventReceiver
{
    /**
     * networkType starts as "unknown", which is what a disconnection event carries if no network
     * has been seen yet. Assigning the static initialStickyHandled here resets it each time a
     * receiver is built.
     */
    public ConnectivityReceiver()
    {
        super();
        connectivityManager = null;
        networkType = "unknown";
        initialStickyHandled = false;
    }

    /**
     * The event is tagged with the OS as its source and goes through the base class, which
     * delivers it on the main thread.
     */
    private void broadcastConnectivity(ConnectivityState state, String networkName)
    {
        AppEvent evt = new OMConnectivityEvent(state, networkName, OMConnectivityEvent.ConnectivitySource.OS);
        broadcastEvent(evt);
    }

    /**
     * Checks the connectivity state and broadcasts the result.
     */
    private void checkConnectivity(Context context)
    {
        ConnectivityManager mgr;

        if (context == null)
        {
            Logger.e(TAG, "invalid context");
            return;
        }

        // A manager held in the field takes precedence over the one cached by PluginInitializer.
        if (connectivityManager != null)
            mgr = connectivityManager;
        else
            mgr = PluginInitializer.getInstance(context).getConnectivityManager(context);

        if (mgr == null)
            return;

        NetworkInfo netInfo = mgr.getActiveNetworkInfo();
        // No active network is reported as DISCONNECTED with the previous network type, and no
        // opt-out event is sent in this case.
        if (netInfo == null)
        {
            Logger.i(TAG, "no default network available");
            broadcastConnectivity(ConnectivityState.DISCONNECTED, networkType);
            return;
        }

        Logger.i(TAG, "NetworkInfo:", netInfo);
        ConnectivityState state = OsUtil.isNetworkConnected(netInfo);
        networkType = OsUtil.getNetworkType(netInfo.getType());
        // The opt-out event is broadcast before the connectivity event, and both use the network
        // type just read.
        setAppOptOut(state, networkType);
        broadcastConnectivity(state, networkType);
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                // The static flag lets one initial sticky broadcast through, so the first
                // registration still yields a state event; later sticky deliveries are ignored.
                if (isInitialStickyBroadcast())
                {
                    if (initialStickyHandled)
                    {
                        Logger.i(TAG, "ignoring sticky connection intent");
                        return;
                    } else
                        initialStickyHandled = true;
                }

                checkConnectivity(context);
            }
        }
    }

    protected void setAppOptOut(ConnectivityState mConnectivityState, String networkType)
    {
        // Opt-out is true only for a connected network whose type is mobile and not WiFi. For
        // example, CONNECTED on WiFi gives false, and DISCONNECTED on mobile also gives false.
        // Unlike broadcastConnectivity, this uses EventCenter.broadcast rather than the
        // main-thread variant.
        boolean isAppOptOut = (mConnectivityState == ConnectivityState.CONNECTED && !NetworkUtil.isWiFiType(networkType) && NetworkUtil.isMobileType(networkType));
        OMAppOptOutEvent optOutEvent = new OMAppOptOutEvent(isAppOptOut);
        EventCenter.getInstance().broadcast(optOutEvent);
    }

    private ConnectivityManager connectivityManager;
    private String networkType;
    private static final String TAG = "OM.OSConnectionReceiver";

    /**
     * The flag is static and so shared by all instances: once any receiver has handled an initial
     * sticky broadcast, the others skip theirs until a constructor resets it.
     */
    private static boolean initialStickyHandled;
}
