/*
 * Records the outcome of Wi-Fi connection attempts in the recent-connection history. Creating the
 * single instance through getInstance subscribes a ConnectionResultListener to
 * OMConnectionResultEvent. For a Wi-Fi result with status CONNECTED or CONNECTION_FAILED, the
 * listener starts a thread that runs recordConnection. That method builds one WifiNetworkInfo from
 * the event, the network and the saved auth-check result. It stores the record with
 * RecentConnectionHelper for the network's own BSSID, then for each other BSSID of the same SSID,
 * and finally broadcasts an OMRecentConnectionHistoryEvent carrying it.
 */
package app.profile;

import android.content.Context;

import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.connect.model.NetworkType;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network2.NetworkService;
import app.usage3.RecentConnectionHelper;
import app.util.Logger;
import app.util.NamedThread;
import app.util.TextUtil;
import app.wifi.WifiNetwork;

import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;

import java.util.Date;
import java.util.List;

/**
 * The event receiver responsible to listen to specific events and persist client's local history
 * of the user requested connect/disconnect data.
 */
public class ConnectionHistoryRecorder {
    /**
     * Context from the first getInstance call; contexts passed on later calls are never stored.
     */
    private Context context;

    private static ConnectionHistoryRecorder instance = null;

    /**
     * Passes connectionStatus 1 for CONNECTED and 0 for CONNECTION_FAILED; every other status is
     * ignored.
     */
    private class ConnectionResultListener extends OMEventReceiver<OMConnectionResultEvent> {
        @Override
        public void onEvent(OMConnectionResultEvent event) {

            ConnectionState status = event.getStatus();

            // Non-Wi-Fi results stop here, which is what lets recordConnection cast the network to
            // WifiNetwork.
            if(!event.getNetworkType().equals(NetworkType.WIFI)) {
                return;
            }

            switch (status) {
                case CONNECTED:
                    scheduleRecordConnection(event, 1);
                    break;
                case CONNECTION_FAILED:
                    scheduleRecordConnection(event, 0);
                    break;
            }
        }
    }

    private ConnectionHistoryRecorder(Context context) {
        this.context = context;
        // Recording starts with the first getInstance call, because that call constructs the
        // instance and subscribes the listener.
        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionResultListener());
    }

    private void recordConnection(OMConnectionResultEvent event, int connectionStatus) {

        int statusCode;
        String hotspotBssid = "";
        String dirId;
        ConnectTrigger connectionMode;
        int rtnStatus = 0;
        int requreAuth = 0;
        // A network without authentication keeps these defaults: rtnStatus 0, requreAuth 0 and
        // credStatus -1.
        int credStatus = -1;

        try {
            WifiNetwork network = (WifiNetwork) event.getNetwork();
            String ssid = network.getSSID();
            // Networks with user probe enabled are recorded with an empty dirId.
            dirId = (network.isUserProbeEnabled()) ? "" : network.getDirID();

            // Without an SSID nothing is stored and no event is broadcast.
            if (TextUtil.isNullOrEmpty(ssid)) {
                Logger.info("EventReciverClientHistory", "SSID is null or empty,"
                        + " not writing ClientHistory");
                return;
            }

            connectionMode = event.getConnectionMode();
            statusCode = event.getStatusCode();

            if (network.supportsAuthentication()) {
                requreAuth = 1;
                // credStatus comes from the saved auth check: AUTHENTICATED gives 50, REJECTED
                // 100, UNRESOLVED 1, and any other result leaves -1. When cred checking is off, it
                // is 0.
                if (ConfigManager.getInstance(context).isCheckCredEnabled()) {
                    String authResult = UserPref.getInstance(context).getAuthCheckResult();

                    if (authResult.equals("AUTHENTICATED")) {
                        credStatus = 50;
                    } else if (authResult.equals("REJECTED")) {
                        credStatus = 100;
                    } else if (authResult.equals("UNRESOLVED")) {
                        credStatus = 1;
                    }
                } else {
                    credStatus = 0;
                }

                // When the event extras are a String, they become rtnStatus: "12" gives 12. An
                // empty string keeps 0, and a non-numeric one is logged and keeps 0.
                Object rtnStatusObj = event.getExtras();
                if (rtnStatusObj != null && rtnStatusObj instanceof String) {
                    String rtnStatusStr = (String) rtnStatusObj;
                    try {
                        if (!TextUtil.isNullOrEmpty(rtnStatusStr)) {
                            rtnStatus = Integer.parseInt(rtnStatusStr);
                        }
                    } catch (NumberFormatException e) {
                        Logger.error("EventReciverClientHistory", "rtnStatus: ", e.getMessage());
                    }
                }
            }

            RecentConnectionHelper recentConnectionHelper = RecentConnectionHelper.getInstance(context);

            WifiNetworkInfo wifiNetworkInfo = new WifiNetworkInfo();
            wifiNetworkInfo.setSsid(ssid);
            wifiNetworkInfo.setBssid(network.bssid);

            // If the network has no BSSID this is "", so every non-null associated BSSID is
            // recorded in the loop below.
            hotspotBssid = network.bssid != null ? network.bssid : "";
            wifiNetworkInfo.setConnectionStatus(connectionStatus);
            wifiNetworkInfo.setConnectionStatusCode(statusCode);
            try {
                // Stored as the enum's ordinal, so reordering the ConnectTrigger constants changes
                // the meaning of numbers already in the history.
                wifiNetworkInfo.setConnect_mode(connectionMode.ordinal());
            } catch (EnumConstantNotPresentException e) {
                Logger.error("EventReciverClientHistory", e.getMessage());
            }
            wifiNetworkInfo.setDirId(dirId);
            wifiNetworkInfo.setRtnStatus(rtnStatus);
            wifiNetworkInfo.setCredStatus(credStatus);
            wifiNetworkInfo.setRequreAuth(requreAuth);
            wifiNetworkInfo.setExclusive(network.isExclusive());
            // Two times are kept: a date string formatted by TextUtil for the context, and the raw
            // millisecond clock.
            Date d = new Date();
            wifiNetworkInfo.setTimeStamp(TextUtil.getDateTimeString(d, context));
            // add system time
            wifiNetworkInfo.setSysTime(System.currentTimeMillis());

            // recording connection for network being connected or attempted to connect to
            recentConnectionHelper.recordRecentConnection(wifiNetworkInfo, 1);

            if (ssid != null) {

                NetworkService networkService = NetworkService.getInstance(context);
                List<String> associatedBssids = networkService.getAssociatedBSSIDs(ssid);

                // Recording connections for (other) network(s) which might be present
                // around the hotspot that was connected to or attempted to connect to
                if (associatedBssids != null) {
                    // The same WifiNetworkInfo is reused. Each other BSSID replaces bssid and
                    // sysTime and is stored with flag 0, with all other values unchanged. With
                    // associated BSSIDs [A, B, C] and hotspot B, A and C are stored. The record
                    // broadcast afterwards therefore carries the last BSSID set here (C in that
                    // example) rather than B.
                    for (String bssid : associatedBssids) {
                        if (bssid != null && !bssid.equals(hotspotBssid)) {
                            wifiNetworkInfo.setBssid(bssid);
                            wifiNetworkInfo.setSysTime(System.currentTimeMillis());

                            recentConnectionHelper.recordRecentConnection(wifiNetworkInfo, 0);
                        }
                    }
                }
            }

            // broadcasting event to inform listeners that a history record was added
            OMRecentConnectionHistoryEvent omRecentConnectionHistoryEvent = new OMRecentConnectionHistoryEvent(wifiNetworkInfo);
            EventCenter.getInstance().broadcast(omRecentConnectionHistoryEvent);

        } catch (NumberFormatException e) {
            Logger.error("EventReciverClientHistory", e.getMessage());
        } catch (Exception e) {
            Logger.error("EventReciverClientHistory", e.getMessage());
        }
    }

    private void scheduleRecordConnection(final OMConnectionResultEvent event, final int connectionStatus) {
        try {
            // Each event gets its own thread named OM.recordHistory, so history writes run off the
            // listener's thread and two writes can run at once.
            new NamedThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            recordConnection(event, connectionStatus);
                        }
                    },
                    "OM.recordHistory")
                    .start();
        } catch (Exception e) {
            Logger logger = null;
            logger.error("EventReciverClientHistory", e.getMessage());
        }
    }

    /**
     * Returns the instance of ConnectionHistoryRecorder
     * @param context Context within which this class is being used
     * @return Instance of ConnectionHistoryRecorder
     */
    public static ConnectionHistoryRecorder getInstance(Context context) {
        // The instance is created on the first call and kept in a static field for the life of the
        // process.
        if (instance == null) {
            instance = new ConnectionHistoryRecorder(context);
        }
        return instance;
    }
}
