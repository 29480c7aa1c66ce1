package app.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.connect.model.ConnectivityState;
import app.events2.EventCenter;
import app.net.probe.AmIOnChecker;
import app.permission.PermissionManager;
import app.util.TextUtil;

import com.sollevel.conn.sdk.ScanRequest;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide Wi-Fi helper, created once through getsInstance with the first context it is given.
 */
public class WifiUtil {
    private static WifiUtil instance;
    private static long lastScanTimeMs;
    private static long lastTestTimeMs;
    /**
     * Minimum gap between scan requests, in milliseconds; one minute by default. The last-scan and
     * last-test timestamps are static, so the throttles hold across the whole process.
     */
    private static long scanIntervalMs = 60000;

    private static String logTag = "OM.WifiUtil";

    private Context context;
    private WifiManager wifiManager;
    private AmIOnChecker connectivityTester;
    private ConnectionTestCallback testCallback;

    /**
     * Return list of all Wi-Fi configurations currently on the device
     * @return all configurations, or null if they cannot be read
     */
    private List<WifiConfiguration> getWifiConfigurationList()
    {
        // Stays null when reading the configurations throws SecurityException, so callers must
        // check for null before iterating.
        List<WifiConfiguration> wifiConfigurationList = null;
        try {
            wifiConfigurationList = wifiManager.getConfiguredNetworks();
        } catch (SecurityException ex) {
            ConnectionLog.error(logTag, "getWifiConfigurationList: ", ex.getMessage());
        }
        return wifiConfigurationList;
    }

    /**
     * Reports internet status only for tests of type 2, the type checkInternetAccess requests;
     * every other status counts as DISCONNECTED.
     */
    private static class ConnectionTestCallback implements AmIOnChecker.StatusListener
    {

        @Override
        public void onTestAmIOnCallback(AmIOnChecker.ConnectionStatus status, int testType) {
            if (testType == 2)
            {
                OMConnectivityEvent event;
                if (status == AmIOnChecker.ConnectionStatus.CONNECTED)
                {
                    event = new OMConnectivityEvent(ConnectivityState.ONLINE, "wifi");
                } else {
                    event = new OMConnectivityEvent(ConnectivityState.DISCONNECTED, "wifi");
                }
                // Listeners get the event on the main thread, whichever thread ran the test.
                EventCenter.getInstance().broadcastOnMainThread(event);
            }
        }
    }

    /**
     * The constructor calls isConnected, so building the instance while associated starts an
     * internet test straight away.
     */
    private WifiUtil(Context context)
    {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityTester = new AmIOnChecker();
        testCallback = new ConnectionTestCallback();
        // test internet access if connected to wifi
        isConnected();
    }

    private void checkInternetAccess()
    {
        // Runs at most one internet test per 15 seconds; for example, a second call 10000 ms after
        // the last test is ignored.
        if (System.currentTimeMillis() - lastTestTimeMs > 15 * 1000) {
            lastTestTimeMs = System.currentTimeMillis();
            // The callback is registered again on every test, just before the test starts.
            connectivityTester.registerCallback(testCallback);
            ConnectionLog.info(logTag, "testing internet");
            connectivityTester.testConnection(context, 2);
        }
    }

    /**
     * The instance is not synchronized, so two threads calling this at the same time can each
     * build one. The context passed on later calls is ignored.
     */
    public static WifiUtil getsInstance(Context context)
    {
        if (instance == null) {
            instance = new WifiUtil(context);
        }
        return instance;
    }

    public static boolean isValidSSID(String ssid)
    {
        // Android reports "<unknown ssid>" when the SSID cannot be read, so that value is rejected
        // the same as null or empty.
        return (ssid != null  && !ssid.isEmpty() && !ssid.equals("<unknown ssid>"));
    }

    /**
     * Enables or disables Wi-Fi
     * @param enabled enable true else disable
     * @return true if operation was successful else false
     */
    public boolean enableWiFi(boolean enabled)
    {
            boolean result = wifiManager.setWifiEnabled(enabled);
            ConnectionLog.info(logTag, String.format("%s Wi-Fi returned: %s",
                    enabled ? "Enable" : "Disable",
                            result ? "success" : "failed - maybe in same state"));
            return result;
    }

    public List<ScanResult> getScanResult()
    {
        // Without location permission this returns an empty list and the scan results are never
        // queried.
        List<ScanResult> results = new ArrayList<>();
        if (PermissionManager.getInstance(context).hasLocationPermission()) {
            try {
                // The returned list may be null. Any exception is logged, and the empty list is
                // returned.
                results = wifiManager.getScanResults();
            } catch (Exception ex) {
                ConnectionLog.error(logTag, ex.getMessage());
            }
        }
        return results;
    }

    public int getWifiState()
    {
        return wifiManager.getWifiState();
    }

    /**
     * Return true if matched connection configuration is found else false
     *
     * @param network - network should have valid format
     * @return true if matched connection is found else false
     */
    public boolean isConfigurationExists(WifiNetwork network) {
        boolean retVal = false;

        // A null network or an empty SSID returns false without reading the configurations.
        if (network != null && !TextUtil.isNullOrEmpty(network.ssid)) {
            List<WifiConfiguration> configurationList = getWifiConfigurationList();
            if (configurationList != null) {
                for (WifiConfiguration configuration : configurationList) {
                    // Configured SSIDs are stored in quotes, so they are stripped before the
                    // comparison; network.ssid must be unquoted.
                    String newSSID = WifiNetwork.stripSsidQuotes(configuration.SSID);
                    if (newSSID.equals(network.ssid)) {
                        ConnectionLog.info(logTag, "configuration found: ", newSSID);
                        retVal = true;
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Connectivity criteria: Wi-Fi is enabled on the phone and Phone is associated with Wi-Fi alone
     * @return true if connected else false
     */
    public boolean isConnected()
    {
        return isConnected(null);
    }

    /**
     * Checks the state of the Wi-Fi connection
     * @param ssid - ssid to check; if null, the ssid of the current connection is used
     * @return true if everything is ok else false. False if ssid different from intended
     */
    public boolean isConnected(String ssid)
    {
        boolean isAssociated = false;
        if (!wifiManager.isWifiEnabled()) return false;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // With a null ssid the current SSID is compared with itself, so any nonempty SSID matches.
        String checkedSsid = (ssid == null && wifiInfo != null) ? wifiInfo.getSSID() : ssid;
        if (wifiInfo != null && wifiInfo.getSSID() != null &&
                wifiInfo.getSSID().length() > 0 &&
                WifiNetwork.stripSsidQuotes(wifiInfo.getSSID()).equals(WifiNetwork.stripSsidQuotes(checkedSsid)))
        {
            // Besides the SSID matching, the device must have a nonzero IP and the supplicant must
            // be ASSOCIATED or COMPLETED.
            if (wifiInfo.getIpAddress() != 0 && (wifiInfo.getSupplicantState() == SupplicantState.ASSOCIATED ||
                    wifiInfo.getSupplicantState() == SupplicantState.COMPLETED))
                isAssociated=true;
        }
        // Each positive check may start a throttled internet test as a side effect.
        if (isAssociated)
            checkInternetAccess();
        return isAssociated;
    }

    public boolean isWifiEnabled()
    {
        return wifiManager.isWifiEnabled();
    }

    public boolean startScan() {
        boolean ret = false;

        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // From API 31 on this never requests a scan and always returns false.
        if (sdkVersion >= Build.VERSION_CODES.S) {
            // API 31 or higher: no scan requested
        }  else {
            // Upto API 30; from API 29 on, only scan while not connected
            if (!(sdkVersion >= Build.VERSION_CODES.Q && isConnected()) &&
                (System.currentTimeMillis() - lastScanTimeMs > scanIntervalMs)) {
            // The timestamp is updated before the request, so a failed request still starts the
            // one-minute wait.
            lastScanTimeMs = System.currentTimeMillis();
            ret = ScanRequest.makeRequest(context);
            }
        }
        return ret;
    }
}
