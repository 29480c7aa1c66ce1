package com.sollevel.conn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import app.util.TextUtil;
import app.wifi.WifiNetwork;
import app.wifi.WifiUtil;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.network.ConnectionManager;
import app.network.NetworkConnection;
import app.events.OMEventReceiver;
import app.events2.EventCenter;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.events.OMConnectionProgressEvent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This is to remove lazy connected profiles.
 * A network is inserted into the lazy cache when it disconnects and its
 * configuration exists. After 9 minutes the cached networks are removed
 * from the configured networks by the handler.
 */

public class LazySsidManager {

    /**
     * The list and handler are static. Constructing a new manager replaces them for all instances.
     */
    private static  ArrayList<LazySsidInfo> lazyList;
    private static LazyRemovalHandler handler;
    private LazySsidConnectionListener connectionListener;
    private static Context context;

    /**
     * handler to remove the lazy eval ssid from supplicant
     */
    private class LazyRemovalHandler extends Handler {
        LazyRemovalHandler() {
        }

        /**
         * Add ssid to lazy list if it is a lazy ssid
         * @param nwToDelete network to queue for removal
         * @param connMode connection mode
         */
        private void queueLazyRemoval(WifiNetwork nwToDelete, ConnectTrigger connMode) {
            // A network is queued only if it has an SSID and either supports authentication or is
            // an open network joined by the user. It must also still have a saved configuration.
            synchronized(this) {
                if (nwToDelete != null && !TextUtil.isNullOrEmpty(nwToDelete.ssid) &&
                        ((nwToDelete.supportsAuthentication()) ||
                                (connMode == ConnectTrigger.USER_CONN && !nwToDelete.hasSecurity()))) {
                    WifiUtil wifiUtil = WifiUtil.getsInstance(context);
                    if (wifiUtil.isConfigurationExists(nwToDelete)) {
                        ConnectionLog.info("OM.LazySsidManager", "queue lazy removal: ",
                                nwToDelete.ssid, "mode:", connMode );

                        // 540000 ms is 9 minutes.
                        long expiration = System.currentTimeMillis() + 540000L;
                        LazySsidInfo info = new LazySsidInfo(nwToDelete.ssid, expiration, connMode);
                        lazyList.add(info);
                        // remove after 9 minutes
                        handler.sendEmptyMessageDelayed(2, 540000L);
                    }
                }
            }
        }

        /**
         * delete the queued ssids from the configured networks
         */
        private void removeLazyNetworks(){
            ConnectionManager connManager = ConnectionManager.getInstance(context);
            // Removes only the expired entries, except the connected network, and takes them out
            // of the list.
            connManager.getWifiSM().removeConfiguredNetworks(lazyList);

        }

        @Override
        public void handleMessage(Message msg) {
            // Both what 1 (queue) and what 2 (remove) run on the handler's thread, in message
            // order.
            switch(msg.what){
                case 1:
                    RemovalRequest request = (RemovalRequest)msg.obj;
                    queueLazyRemoval(request.network, request.mode);
                    break;
                case 2:
                    removeLazyNetworks();
                    break;
            }
        }
    }

    /**
     * Class to hold a network and its connection mode for queued removal.
     */

    private class RemovalRequest {
        public final WifiNetwork network;
        public final ConnectTrigger mode;

        /**
         * @param network - disconnected network
         * @param mode - connection mode
         */
        public RemovalRequest(WifiNetwork network, ConnectTrigger mode) {
            this.network = network;
            this.mode = mode;
        }
    }

    /**
     * Class to hold information about the LazySsidInfo we would like to create.
     */
    public class LazySsidInfo {
    	public String ssid = null;
    	public long expiration = 0;
    	public ConnectTrigger mode = ConnectTrigger.UNINITIALIZED;

        /**
         * A null SSID leaves the defaults in place: expiration 0 and mode UNINITIALIZED.
         */
        public LazySsidInfo(String ssid, long expiration, ConnectTrigger mode){
    		if (ssid != null){
    			this.ssid = ssid;
                this.expiration = expiration;
                this.mode = mode;
    		}
        }

        public String toString(){
            String ALL_DAY_FORMAT = "yyyy/MM/dd HH:mm:ss";
            CharSequence validTime = DateFormat.format(ALL_DAY_FORMAT, expiration);
            return "Lazy ssid:" + ssid + " expiration:" + validTime.toString() +
                    " mode:" + mode.toString();
        }

    }

    public LazySsidManager(Context context){
        LazySsidManager.context = context;
        handler = new LazyRemovalHandler();
        lazyList = new ArrayList<>();
        connectionListener = new LazySsidConnectionListener();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionListener);
    }

    /**
     * retrieve ssid info from lazy list by given ssid
     * @param ssid
     * @return - lazy evaluation info
     */
    public LazySsidInfo getLazyInfo(String ssid){
    	// Returns the first entry whose SSID matches.
    	if (ssid == null || lazyList == null || lazyList.size() <=0 ) {
    		return null;
    	}

        LazySsidInfo foundInfo = null;
        for (LazySsidInfo info : lazyList) {
            if (info.ssid != null && info.ssid.equals(ssid)) {
                foundInfo = info;
                break;
            }
        }
        if (foundInfo != null)
            ConnectionLog.info("OM.LazySsidManager", ssid, "is in lazy cache");
        return foundInfo;
    }

    /**
     * Unsubscribe the connection event listener
     */
    public void unregisterReceiver(){
        EventCenter.getInstance().unsubscribe(connectionListener);
    }

    /**
     * listener for connection progress events
     */
    private class LazySsidConnectionListener extends OMEventReceiver<OMConnectionProgressEvent> {
        public void onEvent(OMConnectionProgressEvent event) {
            if (event != null) {
                event.getNetworkType();
                NetworkConnection omNetwork = event.getNetwork();

                if (omNetwork != null && omNetwork instanceof WifiNetwork){
                    WifiNetwork wifiNetwork = (WifiNetwork) omNetwork;
                    ConnectionState connState = event.getStatus();
                    ConnectTrigger connMode = event.getConnectionMode();

                    // A disconnect is passed to the handler so that queueing runs on the handler's
                    // thread.
                    if (connState == ConnectionState.DISCONNECTED) {
                        RemovalRequest request = new RemovalRequest(wifiNetwork, connMode);
                        Message msg  = new Message();
                        msg.obj = request;
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else if (connState == ConnectionState.AMION_FAILED) {
                        LazySsidManager.LazySsidInfo info = getLazyInfo(wifiNetwork.ssid);
                        if ( info != null){
                            // keep the profile when the connection mode is user
                            if ( connMode != ConnectTrigger.USER_CONN) {
                                ConnectionLog.info("OM.LazySsidManager", "remove profile:", wifiNetwork.ssid);
                                ConnectionManager connectionManager = ConnectionManager.getInstance(context);
                                // delete the network profile
                                connectionManager.delete(wifiNetwork, false);
                                lazyList.remove(info);
                            }
                        }
                    }
                }
            }
        }
    }

}
