/*
 * Decides when the WiFi radio should be switched on or off, based on cellular coverage, signal
 * strength, roaming, power, location history and enterprise triggers. Each trigger is gated by a
 * policy bit mask and by back-off timestamps kept in preferences. Enable requests go through
 * triggerEnableWifi(int, boolean) and disable requests through triggerDisableWifi(int). Each
 * checks the global switch, the trigger's policy bit, the EULA and various modes, then hands off
 * to private static helpers that flip the radio through a WiFiManager wrapper. Periodic checks arm
 * a poor-signal alarm or send a service intent, while some phone state listeners call the enable
 * path directly. Persistent state lives mainly in the "hotspotservice" preferences, while
 * statistics and the external trigger response flags are held only in memory.
 */
package com.ixvirio.hotspot.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.text.format.Formatter;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import android.telephony.CellLocation;

/**
 * Hotspot WiFi Radio Control.  Trigger enabling and disabling of WiFI based on
 * cellular strength and connectivity and other context data.
 */
public class HotspotRadioControl {

    private static final String TAG = "HotspotRadioControl";

    /**
     * Sentinel compared against the LteRsrp extra of the signal strength broadcast in
     * isCellService; a reading equal to it counts as out of coverage whether or not the network
     * also reports as GSM.
     */
    private static final int RADIO_CONTROL_LTE_OUT_OF_COVERAGE = Integer.MAX_VALUE;

    // radio control trigger types
    public static final int TRIGGER_USER_ACTIVITY 		= 1;
    public static final int TRIGGER_POWER 				= 2;
    public static final int TRIGGER_NO_COVERAGE 		= 3;
    public static final int TRIGGER_LOW_SIGNAL_3G 		= 4;
    public static final int TRIGGER_LOW_SIGNAL_4G 		= 5;
    public static final int TRIGGER_ROAMING 			= 6;
	public static final int TRIGGER_LOCATION			= 7;
    public static final int TRIGGER_REBOOT				= 8;
    /**
     * Passes the app back-off in both enable helpers, and its successful enable clears the
     * connection period and the app-enabled flag instead of setting them. It has no policy bit, so
     * triggerDisableWifi2 refuses it in its default case.
     */
    public static final int TRIGGER_BLACKHOLE_AVOIDANCE = 9;
    /**
     * The only trigger whose disable also records its type through setLastDisableType;
     * triggerEnableWifi() without arguments removes that record when it succeeds.
     */
    public static final int TRIGGER_ENTERPRISE          = 10;
    /**
     * Accepted by triggerDisableWifi2 without any policy bit but refused by triggerEnableWifi(int,
     * boolean). checkTelephonySignal starts with it and always replaces it before use.
     */
    public static final int TRIGGER_OTHER 				= 11;

    /**
     * Indexed directly by trigger constant through nameForTrigger. Slot 0, "User", has no
     * constant, so TRIGGER_USER_ACTIVITY (1) maps to "User Activity" and TRIGGER_OTHER (11) to
     * "Other". A new trigger constant needs an entry at its own value here, or it gets a wrong
     * label or an empty string.
     */
    public static final String[] TRIGGER_TYPE_NAME = {
    	"User",	
        "User Activity",
        "Power",
        "No Coverage",
        "Low Signal 3G",
        "Low Signal 4G",
        "Roaming",
		"Location",
        "Reboot",
        "Blackhole Avoidance",
        "Enterprise",
        "Other"
    };

    // radio control flags
    private final static int RADIO_CONTROL_STATE_OUT_SERVICE_FLAG 		= 1;
    /**
     * Each flag is one bit of the policy integer "radio-control-enable-disable". For example, a
     * value of 33 (1 + 32) turns on only the out-of-service and signal strength checks, so
     * isRadioControlPeriodicCheckEnabled is true while screen lock, roaming and the rest stay off.
     * Any non-zero value also lets isRadioControlOn consult the user preference.
     */
    private final static int RADIO_CONTROL_SCREEN_LOCK_CHECK_FLAG 		= 2;
    private final static int RADIO_CONTROL_ROAMING_CHECK_FLAG 			= 4;
    private final static int RADIO_CONTROL_USER_DISABLING_CHECK_FLAG 	= 8;
    private final static int RADIO_CONTROL_USB_CHARGER_CHECK_FLAG		= 16;
    private final static int RADIO_CONTROL_SIGNAL_STRENGTH_CHECK_FLAG 	= 32;
    private final static int RADIO_CONTROL_LOCATION_HISTORY_FLAG     	= 64;
	/**
	 * Gates the enterprise disable trigger and also the argument-less enable path, which refuses
	 * to turn WiFi on without this bit.
	 */
	private final static int RADIO_CONTROL_ENTERPRISE_FLAG              = 128;

    /**
     * Action of the broadcast armed by setCoverageAlarm; the trigger type travels in the "type"
     * extra and the intent is restricted to this package.
     */
    public static final String POOR_SIGNAL_ALARM = "com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM";

    // Persistence Preference keys
    private static final String WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF  = "HOTSPOTRADIOCONTROL_WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS";
    /**
     * Like the key above, these keys hold absolute wall-clock times in milliseconds, computed as
     * policy minutes times 60,000 plus the scheduler base time. The isWithin methods compare them
     * with the current time, and the clear methods remove them. The getters then fall back to 0
     * for the two back-off keys and -1 for the two connection-period keys.
     */
    private static final String WIFI_DISABLE_CONNECTION_PERIOD_UNTIL_TS_PREF = "HOTSPOTRADIOCONTROL_WIFI_DISABLE_CONNECTION_PERIOD_UNTIL_TS";
    private static final String WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF          = "HOTSPOTRADIOCONTROL_WIFI_DISABLED_TIMEOUT_UNTIL_TS";
    private static final String WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF      = "HOTSPOTRADIOCONTROL_WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS";

    /**
     * Written by setWifiDisabledAtPowerEvent and setWifiEnabledAtPowerEvent and read by the
     * matching query methods; resetState clears only the enabled flag.
     */
    private static final String WIFI_DISABLED_AT_POWER_EVENT = "wifi-disabled-at-power-event";
    private static final String WIFI_ENABLED_AT_POWER_EVENT = "wifi-enabled-at-power-event";

    // Persistence Preference settings
    private static final String RADIO_CONTROL_SCANS = "radio-control-scans";
    /**
     * Like the key above, these store remaining scan counts, with -1 meaning no counting period is
     * active. The initialize methods set valid limit plus missed limit minus one, and the cancel
     * and reset methods write -1 back.
     */
    private static final String SCREEN_UNLOCK_SCANS = "screen-unlock-scans";
    private static final String INITIAL_EXTERNAL_TRIGGER_SCANS = "initial-external-trigger-scans";
    private static final String EXTERNAL_TRIGGER_SCANS = "external-trigger-scans";
    private static final String POWER_DISCONNECT_SCANS = "power-disconnect-scans";

    // Persistence Preference keys for triggers
    private static final String SETTINGS_BUNDLE = "radio-control";
    /**
     * SETTINGS_BUNDLE names a separate preferences file that holds only SETTINGS_TRIGGER_TYPE;
     * every other key below is stored in the "hotspotservice" file.
     */
    private static final String SETTINGS_RADIO_CONTROL = "radio-control-enabled";
    private static final String SETTINGS_WIFI_USER_DISABLED = "wifi-user-disabled";
    private static final String SETTINGS_WIFI_APPLICATION_DISABLED = "wifi-app-disabled";
    private static final String SETTINGS_WIFI_APPLICATION_ENABLED = "wifi-app-enabled";
    /**
     * Records the trigger of a successful internal enable so wifiConnected can credit the
     * resulting connection to it; a successful disable removes it.
     */
    private static final String SETTINGS_TRIGGER_TYPE = "trigger-type";
    /**
     * Guards setCoverageAlarm so only one poor-signal alarm is armed at a time; cleared by
     * signalLowAlarmTriggered and onShutDown.
     */
    private static final String SETTINGS_SIGNAL_POOR_ALARM = "signal-poor-alarm";
    // Persistence Preference keys for received/broadcast trigger type
    private static final String SETTINGS_ENABLE_TRIGGER_TYPE = "enable-trigger-type";

    /**
     * Persisted copies of mRssiMin and mRssiMax, written by setRssiRange and read back by
     * restoreRssiRange.
     */
    private static final String RSSI_MIN = "rssi-min";
    private static final String RSSI_MAX = "rssi-max";

    // WifiSettings can be hosted by two different activity classes.
    private static final String WIFI_SETTINGS_ACTIVITY_CLASS_2X = "com.android.settings.wifi.WifiSettings";
    private static final String WIFI_SETTINGS_ACTIVITY_CLASS_4X = "com.android.settings.SubSettings";

    // External trigger response state (not persisted).
    private static boolean mExternalTriggerNeedsConnectingResponse = false;
    /**
     * Static, so they are shared by every instance and last only as long as the process.
     * triggerExternalEnableWifi sets both after a successful enable, and the paired static getters
     * and setters let other code read and clear them.
     */
    private static boolean mExternalTriggerNeedsScanningResponse = false;


    /**
     * Package-visible so the nested listener classes can reach the service. Every instance method
     * that reads preferences, policy or system services goes through it, so it must be set before
     * any of them run.
     */
    HotspotService mHotspotService = null;

    // Data collected by the triggers
    private int mRssiMin = 1;
    /**
     * Both start at 1, the same value resetState writes and restoreRssiRange falls back to;
     * updateRssiRange widens the range from there.
     */
    private int mRssiMax = 1;

    // Trigger/connection statistics
    private Hashtable<Integer,Integer> mTriggerCounts = new Hashtable<Integer, Integer>(7);
    /**
     * Keyed by trigger type. mTriggerCounts counts enable requests that passed every gate in
     * triggerEnableWifi(int, boolean), while mConnectionCounts counts only those where WiFi was
     * actually turned on. Both are held in memory only, and the getters hand out the live tables.
     */
    private Hashtable<Integer,Integer> mConnectionCounts = new Hashtable<Integer, Integer>(7);

    private int mLastTriggerType = 0;
    private int mLastConnectionType = 0;
    /**
     * These four counters change only through their setters and resetStatistics; of the setters,
     * only setWifiEnabledByUserCount also bumps an analytics value.
     */
    private int mWifiDisabledByAppCount = 0;
    private int mWifiDisabledByUserCount = 0;
    private int mWifiEnabledByAppCount = 0;
    private int mWifiEnabledByUserCount = 0;

	private AnalyticsReporter mAnalyticsReporter = null;

    /*
     *  Flag selecting the new scheduler path
     */
    final boolean mNewScheduler = false;

    /**
     * Created in the constructor; schedulePeriodicRadioControlCheck stops it before queuing a new
     * periodic task.
     */
    SchedulerForRadioControl mRadioControlScheduledTask = null;

    /**
     * Instantiate radio control module.
     * @param service hotspot service instance
     */
    public HotspotRadioControl(HotspotService service, AnalyticsReporter mAnalytics) {
        // Field initializers, including the two phone state listeners, have already run by this
        // point; the scheduler wrapper is built from the fixed flag before the service and
        // reporter are stored.
        mRadioControlScheduledTask = new SchedulerForRadioControl(mNewScheduler);
        mHotspotService = service;
        mAnalyticsReporter = mAnalytics;
    }

    /**
     * Add network to WiFi configuration database. Added network auto connection is managed by
     * persistent flag.
     * @param context application context
     * @param profile encapsulated network profile to add.
     * @param persistent 'true' for persistent network connection
     * @param useBssid when 'true' restrict association to access point with specific BSSID
     * @param wpaNetwork 'true' when 'wpaNetwork' is a WPA with pre shared key network
     * @return network configuration id
     */
    public static int addNetworkEntry(Context context, HotspotEncProfile profile,
        boolean persistent, boolean useBssid, boolean wpaNetwork) {

        String bssid = null;
        String key;
        String wepkey;

        // A WPA profile passes its key on as the pre-shared key. Otherwise the stored key is
        // turned back from hex through CoreUtils.unhexString and offered as a WEP key. The unused
        // key slot stays null so the main overload takes the right branch.
        if (wpaNetwork) {
            key = profile.getKey();
            wepkey = null;
        } else {
            wepkey = CoreUtils.unhexString(profile.getKey());
            key = null;
        }
        // Only when association is restricted is the stored BSSID restored with
        // CoreUtils.unStripBssid; otherwise null leaves the configuration's BSSID unset.
        if (useBssid) {
            bssid = CoreUtils.unStripBssid(profile.getBssid());
        }

        return addNetworkEntry(context, profile.getSsid(), bssid, useBssid, key, wepkey, persistent);
    }

    /**
     * Add profile to Android WiFi configuration.
     * @param context application context
     * @param profile encapsulated network profile to add.
     * @param persistent 'true' for persistent network connection
     * @return network configuration id
     */
    public static int addNetworkEntry(Context context, HotspotProfile profile,
        boolean persistent) {
        // Profile fields map straight across: no BSSID is set, and the profile's hidden flag
        // becomes the configuration's hiddenSSID.
        return addNetworkEntry(context, profile.ssid, null, profile.hidden,
            profile.psk, profile.wepkey, persistent);
    }

    /**
     * Add network to Android WiFi configuration.
     * @param bssid BSSID to restrict association to, or null
     * @param hiddenSSID true for hidden SSID
     * @param wpa_psk pre shared key
     * @param wepkey wep key
     * @param persistent 'true' for persistent network connection
     * @return network configuration id
     */
    public static int addNetworkEntry(Context context, String ssid, String bssid,
        boolean hiddenSSID, String wpa_psk, String wepkey, boolean persistent) {
        // -1 is returned when addNetwork fails. A valid id is returned even when the follow-up
        // enable fails, with only a log line marking that failure.
        int networkId = -1;
        WifiConfiguration wc = new WifiConfiguration();

        wc.SSID = ssid;
        wc.hiddenSSID = hiddenSSID;
        if (bssid != null) {
            wc.BSSID = bssid;
        }

        // network pre shared key
        if (wpa_psk != null && wpa_psk.length() >= 16 && wpa_psk.length() <= 126) {
            // A pre-shared key is used only when its length is from 16 to 126 characters; a null,
            // shorter or longer key falls through to the open/WEP branch. The stored value is
            // whatever Hotspot.hotspotWPAPSK produces from the SSID and key.
            Hotspot.hotspotLog(TAG, "addNetworkEntry: psk ssid=" + ssid);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.preSharedKey = Hotspot.hotspotWPAPSK(ssid, wpa_psk);

        } else {
            // Key management NONE covers both open networks and WEP; without a WEP key the entry
            // is a plain open network.
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            // wep key
            if (wepkey != null && wepkey.length() > 0) {
                Hotspot.hotspotLog(TAG, "addNetworkEntry: wep ssid=" + ssid);
                // hex WEP keys are used as is, any other key must be double quoted
                int wepKeyLength = wepkey.length();
                // Keys of 10, 26 or 58 characters made only of hex digits are stored unquoted, and
                // anything else is wrapped in double quotes. For example, "0123456789" is kept as
                // is, while secret becomes the quoted string "secret".
                if (((wepKeyLength == 10) || (wepKeyLength == 26) || (wepKeyLength == 58))
                        && (wepkey.matches("[0-9A-Fa-f]*"))) {
                    wc.wepKeys[0] = wepkey;
                }
                else {
                    wc.wepKeys[0] = "\"" + wepkey + "\"";
                }
                // Key slot 0 is the transmit key, and both OPEN and SHARED authentication are
                // allowed for the WEP entry.
                wc.wepTxKeyIndex = 0;
                wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            }
        }

        WiFiManager manager = selectWiFiManager(context);
        if (manager != null) {
            networkId = manager.addNetwork(wc);

            Hotspot.hotspotLog(TAG, "addNetworkEntry: ssid=" + ssid + " networkId=" + networkId);
            // Short-circuit evaluation skips enableNetwork when addNetwork returned -1; any
            // non-zero result from enableNetwork is treated as failure.
            if (networkId == -1 || manager.enableNetwork(networkId, persistent) != 0) {
                Hotspot.hotspotLog(TAG,
                    "addNetworkEntry: failed to add and enable " + networkId + " for ssid " + ssid);
            } else {
                Hotspot.hotspotLog(TAG,
                    "addNetworkEntry: enabling successful for ssid=" + ssid + " networkId=" + networkId);
            }
        }
        return networkId;
    }


    /**
     * Adds an open, non-hidden entry for the SSID's string form and asks the manager to enable it
     * with the given persistence. Returns the new id, or -1 when the add fails. The log lines
     * print the SSID object itself rather than its string form.
     */
    public static int addOpenNetworkEntry(Context context, SSID ssid, boolean persistent) {
        int networkId = -1;
        WifiConfiguration wc = new WifiConfiguration();

        wc.SSID =  ssid.getString();
        wc.hiddenSSID = false;

        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        WiFiManager manager = selectWiFiManager(context);
        if (manager != null) {
            networkId = manager.addNetwork(wc);

            Hotspot.hotspotLog(TAG, "addNetworkEntry: ssid=" + ssid + " networkId=" + networkId);
            if (networkId == -1 || manager.enableNetwork(networkId, persistent) != 0) {
                Hotspot.hotspotLog(TAG, "addNetworkEntry: failed to add and enable " + networkId +
                    " for ssid " + ssid);
            } else {
                Hotspot.hotspotLog(TAG,
                        "addNetworkEntry: enabling successful for ssid=" + ssid +
                        " networkId=" + networkId);
            }
        }

        return networkId;
    }

    /**
     * batteryPercentCharged reads the sticky battery broadcast without registering a receiver and
     * scales level by scale. For example, level 150 of scale 200 gives 75.0, and because the scale
     * is held as a double the division is not truncated. It returns -1 when either extra is
     * missing or anything throws, and callers treat -1 as unknown.
     */
    @SuppressWarnings("deprecation")
    public static double batteryPercentCharged(Context context) {
        double percentCharged = -1;

        try {
            Intent batteryIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int currentLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            double maxLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if (currentLevel >= 0 && maxLevel > 0) {
                percentCharged = (currentLevel/maxLevel) * 100.0;
            }
        }
        catch (Exception e) {}

        return percentCharged;
    }

    /**
     * Disconnect from the given SSID if currently connected to it.
     * */
    public static boolean disableNetworkEntry(Context context, SSID searchssid)	{

        String strSearchSSID = searchssid.getString();
        WiFiManager manager = selectWiFiManager(context);

        if (manager != null) {
            // The configured-network list is used only as a non-null gate; the decision below uses
            // the current connection alone.
            List<WifiConfiguration> configured_networks = manager.getConfiguredNetworks();
            if (configured_networks != null) {
	            WifiInfo wifiInfo = manager.getConnectionInfo();
	            // This compares the SSID object's string form with the connection's SSID, its
	            // quotes removed. Disconnects only; the method always returns false.
	            boolean isConnectedToSSID = (searchssid.toString().equals(SSID.removeQuotes(wifiInfo.getSSID())));
	            if(isConnectedToSSID){
	            	manager.disconnect();
	            }
                // Logged whether or not a disconnect happened.
                Hotspot.hotspotLog(TAG, "Not enabling:" + strSearchSSID);

            }
        }
          return false;
    }


    /**
     * Disable Wifi Watchdog.
     * @param context application context
     */
    public static void disableWifiWatchdog(Context context)	{
        try {
            // Settings.Global is reached by reflection. The Secure key is the fallback wherever
            // that lookup or call fails.
            Class<?> settings = Class.forName("android.provider.Settings$Global"); //$NON-NLS-1$
            Field watchDogOn = settings.getDeclaredField("WIFI_WATCHDOG_ON"); //$NON-NLS-1$
            String name = (String)watchDogOn.get(null);
            Method checkGetInt = settings.getDeclaredMethod("putInt", //$NON-NLS-1$
                      new Class[] {ContentResolver.class, String.class, Integer.class});
            checkGetInt.invoke(null, new Object[] {context.getContentResolver(), name, Integer.valueOf(0)});
        } catch (Exception e) {
            try {
                // The fallback writes 0 to the secure setting "wifi_watchdog_on". A failure here
                // is swallowed too, so the method never reports whether the watchdog changed.
                Settings.Secure.putInt(context.getContentResolver(), "wifi_watchdog_on", 0);
            } catch (Exception ex) {}
        }
    }

    /**
     * Enable Network Entry
     */
    public static boolean enableNetworkEntry(Context context, SSID searchSSIDLabel) {

        String strSearchSSID = searchSSIDLabel.getString();
        WiFiManager manager = selectWiFiManager(context);

        if (manager != null) {
            List<WifiConfiguration> configuredNetworks = manager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration configuration : configuredNetworks) {
                    if (configuration != null) {
                        try {
                            if (configuration.SSID != null) {
                                // Configured SSIDs are converted with HotspotUtil.hexSSID before
                                // comparing, so searchSSIDLabel.getString() must be in that same
                                // form to match.
                                String strConfigSSID = HotspotUtil.hexSSID(configuration.SSID);

                                if (strSearchSSID.equals(strConfigSSID)) {
                                    // Only an entry whose status is DISABLED is re-enabled, and
                                    // the first such match returns true. A matching entry in any
                                    // other state is passed over, and the loop keeps looking for a
                                    // disabled duplicate.
                                    if (configuration.status == WifiConfiguration.Status.DISABLED) {
                                        Hotspot.hotspotLog(TAG, "Enabling " + strConfigSSID);
                                        manager.enableNetwork(configuration.networkId, false);

                                        return true;
                                    }
                                }
                            }
                        } catch (java.lang.NullPointerException e)  {
                            // A NullPointerException from one entry skips only that entry; the
                            // scan carries on with the rest.
                            Hotspot.hotspotLog(TAG, "Null pointer while enabling network entry (skipping)");
                        }
                    }
                }
                Hotspot.hotspotLog(TAG, "Not enabling:" + strSearchSSID);
            }

        }

        return false;
    }

    /**
     * Returns {SSID, BSSID, dotted IPv4 address} when CoreUtils.isWifiConnected accepts the
     * connection, otherwise null. A null wifiInfo is filled from the system WifiManager, and a
     * missing WifiManager also yields null. The SSID is returned as WifiInfo reports it, quotes
     * included.
     */
    public static String[] getBasicWifiInfo(Context context, WifiInfo wifiInfo) {
        if (wifiInfo == null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }
            wifiInfo = wifiManager.getConnectionInfo();
        }
        if (CoreUtils.isWifiConnected(context, wifiInfo)) {
            // get SSID and IP address from WifiInfo
            String ssid = wifiInfo.getSSID();
            String bssid = wifiInfo.getBSSID();
            String ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
            return new String[]{ssid, bssid, ipAddress};
        }
        return null;
    }

    /**
     * Return if external trigger needs to respond to connecting state change.
     * @return true if needs to respond to connecting state
     */
    public static boolean getExternalTriggerNeedsConnectingResponse(){
        return mExternalTriggerNeedsConnectingResponse;
    }

    /**
     * Return if external trigger needs to respond to scanning state change.
     * @return true if needs to respond to scanning state
     */
    public static boolean getExternalTriggerNeedsScanningResponse(){
        return mExternalTriggerNeedsScanningResponse;
    }

    /**
     * Simply lookup host name to get ip address.
     * @param host host name to be resolved
     * @return ip address for host, null when un-resolvable.
     */
    public static String getIp(String host) {
        // InetAddress.getByName may perform a network lookup and so can block; any failure,
        // including an unknown host, returns null.
        String ipaddr = null;
        try {
            InetAddress addr = InetAddress.getByName(host);
            ipaddr = addr.getHostAddress();
        }
        catch (Exception e) {
            return null;
        }
        return ipaddr;
    }

    /**
     * Uses request code 0 with FLAG_UPDATE_CURRENT, so there is one poor-signal PendingIntent per
     * package, and each call overwrites its "type" extra with the newest trigger type. It differs
     * from the radio monitor intent only by action, which is enough for the system to keep the two
     * apart.
     */
    private PendingIntent getPoorSignalPendingIntent( int triggerType) {
        Intent intent = new Intent(POOR_SIGNAL_ALARM);
        intent.putExtra("type", triggerType);
        intent.setPackage(mHotspotService.getPackageName());
        return PendingIntent.getBroadcast(mHotspotService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The same PendingIntent is rebuilt by setRadioMonitorAlarm and cancelRadioMonitorAlarm, so
     * each alarm set with it replaces the previous one.
     */
    private PendingIntent getRadioMonitorPendingIntent() {
        Intent intent = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        intent.setPackage(mHotspotService.getPackageName());
        return PendingIntent.getBroadcast(mHotspotService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the current link speed while connected, with negative values mapped to 0; it returns
     * 0 when not connected.
     */
    public static int getWifiLinkSpeed(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (CoreUtils.isWifiConnected(context, wifiInfo)) {
            int linkSpeed = wifiInfo.getLinkSpeed();
            return (linkSpeed < 0) ? 0 : linkSpeed;
        }
        return 0;
    }

    /**
     * Determine if AP mode is enabled.
     * @param context application context
     * @return true for AP mode enabled
     */
    public static boolean isAPMode(Context context) {
        WiFiManager manager = selectWiFiManager(context);
        if (manager == null) {
            Hotspot.hotspotLog(TAG, "X-Radio isAPMode: selectWiFiManager failed, returning");
            return false;
        }
        return manager.isWifiApEnabled();
    }

    public static boolean isAirplaneMode(Context context) {
        int state = 0;
        // Settings.Global.AIRPLANE_MODE_ON and Settings.Global.getInt are looked up by reflection.
        // If the class, field or method is missing or the call fails, the value is read from
        // Settings.System, and a second failure counts as off. Any non-zero stored value means
        // airplane mode.
        try {
            Class<?> settings = Class.forName("android.provider.Settings$Global");   //$NON-NLS-1$
            Field amo = settings.getDeclaredField("AIRPLANE_MODE_ON");   //$NON-NLS-1$
            String name = (String)amo.get(null);
            Method checkGetInt = settings.getDeclaredMethod("getInt", new Class[] {ContentResolver.class, String.class});   //$NON-NLS-1$
            state = ((Integer)checkGetInt.invoke(null, new Object[] {context.getContentResolver(), name})).intValue();
        } catch (Exception e) {
            try {
                state = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
            } catch (Exception ex) {
                state = 0;
            }
        }
        return (state != 0);
    }

    /**
     * Determine if current carrier is allowed to use application.
     * @param context application context
     * @return true for allowed carrier
     */
    public static boolean isCarrierAllowed(Context context) {
        // Airplane mode after completed sign-up skips every carrier and operator check below.
        if (isAirplaneMode(context) && HotspotService.isSignupComplete(context)) {
            return true;
        }
        String carrierCodes = null;

        SharedPreferences sharedPreferences =
            context.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        // A list stored under "sim-lock-carrier-codes" in the "hotspot" preferences takes priority
        // over the CARRIER_CODES resource. A stored list that is empty or only whitespace allows
        // every carrier, as does a missing or blank resource when nothing is stored.
        carrierCodes = sharedPreferences.getString("sim-lock-carrier-codes", null);
        if (carrierCodes != null) {
            if ((carrierCodes.length() == 0) || (carrierCodes.trim().length() == 0)) {
                return true;
            }
        }
        else {
            if (context.getResources() != null) {
                carrierCodes = ResourceHelper.getString(context, "CARRIER_CODES");
            }
            if ((carrierCodes == null) || (carrierCodes.length() == 0) ||
                (carrierCodes.trim().length() == 0)) {
                return true;
            }
        }
        try {
            String deviceCarrierCode = ""; //$NON-NLS-1$

            try {           
                TelephonyManager telephonyManager = new TelephonyManager(context);
                deviceCarrierCode = telephonyManager.getCarrierCode();
            } catch (Exception e) {}

            // The list is comma separated and each token is trimmed, so "AAA, BBB" matches a
            // device code "BBB". A match hands the decision to isNetworkOperatorAllowed. With no
            // match, the CDMA property check follows. A carrier code that could not be read stays
            // empty.
            StringTokenizer st = new StringTokenizer(carrierCodes.trim(), ","); //$NON-NLS-1$
            while(st.hasMoreTokens()) {
                String specifiedCarrierCode = st.nextToken().trim();

                if (deviceCarrierCode.equals(specifiedCarrierCode)) {
                    return isNetworkOperatorAllowed(context);
                }
            }

            // fall back to the CDMA home operator numeric system property
            String deviceMncCode = HotspotUtil.getAndroidSystemProperty("ro.cdma.home.operator.numeric");

            if (deviceMncCode == null) {
                deviceMncCode = ""; //$NON-NLS-1$
            }

            // Second pass, against the home operator property, which is treated as empty when
            // unset; any Throwable from either pass ends in false.
            st = new StringTokenizer(carrierCodes, ","); //$NON-NLS-1$

            while (st.hasMoreTokens()) {
                String specifiedCarrierCode = st.nextToken().trim();

                if (deviceMncCode.equals(specifiedCarrierCode)) {
                    return isNetworkOperatorAllowed(context);
                }
            }
        }
        catch (Throwable e) {}
        return false;
    }

    /**
     * Uses the service singleton instead of a context; a missing instance or any other failure is
     * caught and reported as unavailable.
     */
    public static boolean isCellDataAvailable() {
        boolean result = false;
        HotspotService mService = HotspotService.getInstance();

        try {
            ConnectivityManager connectivityManager =
                (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.isAvailable()) {
                result = true;
            }
        }
        catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "Throwable in isCellDataAvailable: " + t.toString());
        }

        return result;
    }

    /**
     * Unlike the no-argument form, failures are not caught here; only a null context is handled,
     * by returning false.
     */
    public static boolean isCellDataAvailable(Context context) {
        boolean result = false;

        if (context == null) {
            return result;
        }
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isAvailable()) {
            result = true;
        }
        return result;
    }

    /**
     * Requires the mobile network to be both available and connected, so it can be false while
     * isCellDataAvailable is true.
     */
    public static boolean isCellDataConnected() {
        boolean result = false;
        HotspotService mService = HotspotService.getInstance();

        try {
            ConnectivityManager connectivityManager =
                (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                result = true;
            }
        }
        catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "Throwable in isCellDataConnected: " + t.toString());
        }

        return result;
    }

    /**
     * Determines if current active activity is handled by WifiSettings.
     * @return true is WifiSettings is current active activity
     */
    public static boolean isForegroundActivityWifiSettings(Context context) {
        // Inspects only the top running task and compares its top activity's class name with the
        // two settings hosts; any other class returns false.
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
        String topActivity = list.get(0).topActivity.getClassName();

        return(topActivity.equals(WIFI_SETTINGS_ACTIVITY_CLASS_2X) ||
            topActivity.equals(WIFI_SETTINGS_ACTIVITY_CLASS_4X));
    }


    /**
     * Asks the wrapper TelephonyManager for the network type first and falls back to the phone
     * type when that is unknown. An unknown phone type, no service instance or no telephony class
     * gives false.
     */
    public static boolean isGSMNetwork() {

        boolean isGSMNetwork = false;
        HotspotService service = HotspotService.getInstance();
        if (service != null) {
            TelephonyManager tsmgr = null;
            try {           
                tsmgr = new TelephonyManager(service);
                isGSMNetwork = tsmgr.isNetworkTypeGSM();
            } catch (TelephonyManager.NetworkTypeUnknownException e) {
                try {
                    isGSMNetwork = tsmgr.isPhoneTypeGSM();
                }
                catch (TelephonyManager.PhoneTypeUnknownException e1) {
                    return false;
                }
            } catch (ClassNotFoundException e) {
            Hotspot.hotspotLog(TAG, "no telephony: " + e);
        }
        }
        return isGSMNetwork;
    }

    /**
     * Any exception, including a missing telephony class, leaves the answer false.
     */
    public static boolean isLTENetwork() {

        boolean isLTENetwork = false;
        HotspotService service = HotspotService.getInstance();
        if (service != null) {
            TelephonyManager tsmgr;
            try {
                tsmgr = new TelephonyManager(service);
                isLTENetwork = tsmgr.isNetworkTypeLTE();
            } catch (Exception e) {}
        }
        return isLTENetwork;
    }

    /**
     * Determine if in passive mode.
     * @param context application context
     * @return true for passive mode
     */
    public static boolean isMonitorMode(Context context) {
        // Monitor mode holds when passive mode is on or auto-connect is off. Both preferences
        // default to resource values, so until the user changes them the result comes from the
        // resources.
        SharedPreferences preferences = context.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE);
        boolean PASSIVE =  preferences.getBoolean("passive",
                         ResourceHelper.getBoolean(context, "passive_mode_default"));
        boolean autoConnectEnabled =  preferences.getBoolean("auto-connect",
                ResourceHelper.getBoolean(context, "auto_connect_default"));
        return(PASSIVE || !autoConnectEnabled);
    }

    /**
     * Determine if network is disabled.
     * @param context application context
     * @param ssidString SSID to be filtered
     * @return true for disabled network
     */
    public static boolean isNetworkDisabled(Context context, String ssidString) {

        // True only when some configured entry whose hexSSID form equals ssidString has status
        // DISABLED; no list or no such entry gives false.
        WiFiManager manager = selectWiFiManager(context);

        if (manager == null) {
            return false;
        }

        List<WifiConfiguration> configuredNetworks = manager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration configuration : configuredNetworks) {
                if (configuration != null && configuration.SSID != null) {

                    String strConfigSSID = HotspotUtil.hexSSID(configuration.SSID);

                    if (configuration.status == WifiConfiguration.Status.DISABLED &&
                        ssidString.equals(strConfigSSID)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isNetworkOperatorAllowed(Context context) {
        String deviceOperatorName = null;
        String networkNames = ResourceHelper.getString(context, "NETWORK_NAMES");

        // Blank or missing NETWORK_NAMES allows every operator. While roaming the check is
        // bypassed, and an unknown or empty operator name also allows. So only a known,
        // non-roaming name that is absent from the list is refused.
        if (networkNames != null && networkNames.length() != 0 && networkNames.trim().length() != 0) {
            try {           
                TelephonyManager telephonyManager = new TelephonyManager(context);
                if (telephonyManager.isNetworkRoaming()) {
                    Hotspot.hotspotLog(TAG, "isNetworkOperatorAllowed: currently roaming - bypassing check ");
                    return true;
                } else {
                    deviceOperatorName = telephonyManager.getNetworkName();
                }
            } catch (TelephonyManager.RoamingStateUnknownException e) {
                deviceOperatorName = "";
            } catch (ClassNotFoundException e) {
            Hotspot.hotspotLog(TAG, "no telephony: " + e);
        }
            if (deviceOperatorName == null || "".equals(deviceOperatorName)) {
                return true;
            } else {
	            // Names are compared exactly after trimming each comma-separated token; for
	            // example, "Alpha, Beta" allows an operator named "Beta" but not "beta".
	            StringTokenizer st = new StringTokenizer(networkNames.trim(), ","); //$NON-NLS-1$
	            while (st.hasMoreTokens()) {
	                String specifiedOperatorName = st.nextToken().trim();
	                if (deviceOperatorName.equals(specifiedOperatorName)) {
                        Hotspot.hotspotLog(TAG,
                            "isNetworkOperatorAllowed: deviceOperatorName " +
                            deviceOperatorName + " matches " + specifiedOperatorName);
	                    return true;
	                }
	            }
	            return false;
	        }
        }
        return true;
    }

    /**
     * Determine if power is connected.
     * @param context application context
     * @return true if power is connected
     */
    @SuppressWarnings("deprecation")
    public static boolean isPowerConnected(Context context) {
        // Only AC and USB plug types count. Other EXTRA_PLUGGED values, a missing extra (-1) or a
        // failure reading the sticky broadcast give false. The private enable helpers instead
        // treat any non-zero plug value as power.
        boolean powerConnected = false;
        try{
            Intent batteryIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            powerConnected =  plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB;
        }
        catch (Exception e) {}
        return powerConnected;
    }

    /**
     * Determine if WiFi was disabled by application.
     *
     * @return true, if is wifi application disabled
     */
    public static boolean isWifiAppDisabled(Context context) {
        // Flag written by setWifiAppDisabled; triggerDisableWifi sets it when the policy asks for
        // disables to be filtered. It reads false when never written.
        SharedPreferences sp = context.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE);
        return sp.getBoolean(SETTINGS_WIFI_APPLICATION_DISABLED, false);
    }

    /**
     * Determine if WiFi was enabled through application.
     *
     * @return true, if is wifi application enabled.
     */
    public static boolean isWifiAppEnabled(Context context) {
        // Set after a successful app-driven enable and cleared for blackhole avoidance;
        // triggerExternalEnableWifi uses it to tell a radio the app turned on from one the user
        // turned on.
        SharedPreferences sp = context.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE);
        return sp.getBoolean(SETTINGS_WIFI_APPLICATION_ENABLED, false);
    }

    /**
     * Determine if the device is in wifi only mode (no usable cellular data).
     * @param context application context
     * @return true, if device in wifi only mode.
     */
    public static boolean isWifiOnlyMode(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The checks run in order and the first one that holds returns true: no usable mobile
        // network, airplane mode, mobile data off (the "mobile_data" secure value defaults to 1
        // when absent), a GSM phone without a SIM, or roaming with data roaming disabled.
        if (networkInfo == null || (!networkInfo.isAvailable() && !networkInfo.isConnectedOrConnecting())) {
            return true;
        }

        if (isAirplaneMode(context)) {
            return true;
        }

        if (android.provider.Settings.Secure.getInt(context.getContentResolver(),
            "mobile_data", 1) != 1) { //$NON-NLS-1$
            return true;
        }

        try {
            TelephonyManager telephonyManager = new TelephonyManager(context);

            if (telephonyManager.isPhoneTypeGSM() && telephonyManager.isSimAbsent()) {
                return true;
            }

            // Roaming alone is not enough; it counts only when the system "data_roaming" value is
            // 0, which is also the default used here.
            if (telephonyManager.isNetworkRoaming()) {
                int dataRoaming = android.provider.Settings.System.getInt(context.getContentResolver(),
                    "data_roaming", 0);
                if (dataRoaming == 0) {
                    return true;
                }
            }
            return false;
        }
        catch (TelephonyManager.SimStateUnknownException e) {
        } catch (TelephonyManager.PhoneTypeUnknownException e) {
        } catch (TelephonyManager.RoamingStateUnknownException e) {
        } catch (ClassNotFoundException e) {
            Hotspot.hotspotLog(TAG, "no telephony: " + e);
        }
        // An unknown SIM, phone or roaming state, or a missing telephony class, ends in false
        // rather than wifi-only.
        return false;
    }

    /**
     * Determine if user manually disabled wifi.
     * 
     * @return true, if wifi disabled through UI
     */
    public static boolean isWifiUserDisabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE);
        return sp.getBoolean(SETTINGS_WIFI_USER_DISABLED, false);
    }

    /**
     * Builds a new AndroidWiFiManager on every call; nothing is cached, and the result is never
     * null.
     */
    public static WiFiManager selectWiFiManager(Context context) {
        return new AndroidWiFiManager(context);
    }

    /**
     * Determine if the cellular network appears to be in service. When it does, a service
     * state listener is registered for a follow-up out of service check.
     *
     * @param context application context
     * @param policy application policy
     * @return true for cell coverage
     */
    public boolean isCellService(Context context, HotspotPolicy policy) {

        // Reads the last sticky SIG_STR broadcast without registering a receiver; the extras below
        // come from that snapshot.
        Intent sig = context.registerReceiver(null, new IntentFilter("android.intent.action.SIG_STR")); //$NON-NLS-1$

        TelephonyManager tsmgr = null;
        boolean isLTENetwork = false;
        boolean isGSMNetwork = false;
        // The network type decides which extras are checked. An unknown network type falls back to
        // the phone type for GSM, and an unknown phone type reports no service at once. A missing
        // telephony class leaves both flags false, so only the listener registration below runs.
        try {           
            tsmgr = new TelephonyManager(context);
            isLTENetwork = tsmgr.isNetworkTypeLTE();
            isGSMNetwork = tsmgr.isNetworkTypeGSM();
        } catch (TelephonyManager.NetworkTypeUnknownException e) {
            try {
                isGSMNetwork = tsmgr.isPhoneTypeGSM();
            }
            catch (TelephonyManager.PhoneTypeUnknownException e1) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            Hotspot.hotspotLog(TAG, "no telephony: " + e);
        }

	    // On LTE the RSRP sentinel means no coverage; on an LTE network not reported as GSM, a
	    // reading of exactly -120 also counts as no coverage.
	    if (isLTENetwork) {
	        int LteRsrp = sig.getIntExtra("LteRsrp", -1); //$NON-NLS-1$
	        Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, LteRsrp is " + LteRsrp);
	
	        if (isGSMNetwork) {
	            if (LteRsrp == RADIO_CONTROL_LTE_OUT_OF_COVERAGE) {
	                return false;
	            }
	        }
	        else if (LteRsrp == RADIO_CONTROL_LTE_OUT_OF_COVERAGE || LteRsrp == -120) {
	            return false;
	        }
	    }
	
	    if (isGSMNetwork) {
	        int GsmSignalStrength = sig.getIntExtra("GsmSignalStrength", -1); //$NON-NLS-1$
	        Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, GsmSignalStrength is " + GsmSignalStrength);
	
	        // Only an exact -99 GSM strength counts as no service; a missing extra reads as -1 and
	        // passes.
	        if (GsmSignalStrength == -99) {
	            return false;
	        }
	    }
	
	    // Initialize phone state listener.
	    try {
	        android.telephony.TelephonyManager telephonyManager =
	            (android.telephony.TelephonyManager)
	            context.getSystemService(Context.TELEPHONY_SERVICE);
	
	        if (telephonyManager != null) {
	            // Registration happens only on the in-service path, so a later service state
	            // change makes mPhoneStateListenerCheck run checkOutOfService again. A
	            // registration failure is logged without changing the result.
	            telephonyManager.listen(
	                mPhoneStateListenerCheck, PhoneStateListener.LISTEN_SERVICE_STATE);
	        }
	        else {
	            Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
	        }
	    }
	    // handle any exceptions thrown by trying to register a listener
	    catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
	    }

        return true;
    }

    /**
     * Determine if Enterprise triggers enabled.
     * @return true for Enterprise triggers enabled
     */
    public boolean isRadioControlEnterpriseEnabled() {
        int enabledFlags = mHotspotService.getHotspotPolicy().
            getValueInteger("radio-control-enable-disable");
        return ((enabledFlags & RADIO_CONTROL_ENTERPRISE_FLAG) != 0);
    }

    /**
     * Determine if 'Location History' radio control triggers are enabled.
     * @return true for 'Location History' radio control triggers enabled.
     */
    public boolean isRadioControlLocationHistoryEnabled() {
        int enabledFlags = mHotspotService.getHotspotPolicy().
            getValueInteger("radio-control-enable-disable");
        return ((enabledFlags & RADIO_CONTROL_LOCATION_HISTORY_FLAG) != 0);
    }

    /**
     * Determine if global radio control setting is on. Requires a non-zero radio control
     * policy value; the setting itself can be toggled through application UI.
     * @return true is global radio control enabled
     */
    public boolean isRadioControlOn() {
        // Policy value 0 forces radio control off whatever the user chose; a preference that was
        // never written counts as on.
        if (mHotspotService.getHotspotPolicy().
            getValueInteger("radio-control-enable-disable") != 0) {

            return mHotspotService.getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).getBoolean(SETTINGS_RADIO_CONTROL, true);
        }
        return false;
    }

    /**
     * Determine if any of the Radio Control periodic checks should be considered when
     * disabling and re-enabling wifi.
     *
     * @return true, if any periodic check is enabled
     */
    public boolean isRadioControlPeriodicCheckEnabled() {
        // Only the three checks that doPeriodicCheck runs count here; the screen lock, USB
        // charger, user disabling, location history and enterprise bits do not affect the result.
        return(isRadioControlSignalStrengthEnabled() ||
            isRadioControlStateOutServiceEnabled() || isRadioControlRoamingCheckEnabled());
    }

    /**
     * Determine if roaming check is enabled.
     * @return true for roaming check enabled.
     */
    public boolean isRadioControlRoamingCheckEnabled() {
        int enabledFlags = mHotspotService.getHotspotPolicy().
            getValueInteger("radio-control-enable-disable");
        return ((enabledFlags & RADIO_CONTROL_ROAMING_CHECK_FLAG) != 0);
    }

    /**
     * Determine if trigger based on screen locking enabled.
     * @return true for screen locking trigger enabled.
     */
    public boolean isRadioControlScreenLockingEnabled() {
        // Each flag getter reads the policy afresh on every call, so a policy change takes effect
        // at the next check.
        int enabledFlags = mHotspotService.getHotspotPolicy().
            getValueInteger("radio-control-enable-disable");
        return((enabledFlags & RADIO_CONTROL_SCREEN_LOCK_CHECK_FLAG) != 0);
    }

    /**
     * Determine if signal strength check enabled.
     * @return true for signal strength check enabled.
     */
    public boolean isRadioControlSignalStrengthEnabled() {
        int enabledFlags = mHotspotService.getHotspotPolicy().
            getValueInteger("radio-control-enable-disable");
        return((enabledFlags & RADIO_CONTROL_SIGNAL_STRENGTH_CHECK_FLAG) != 0);
    }

    /**
     * Determine if outage check enabled.
     * @return true for outage check enabled.
     */
    public boolean isRadioControlStateOutServiceEnabled() {
        int enabledFlags = mHotspotService.getHotspotPolicy().
            getValueInteger("radio-control-enable-disable");
        return((enabledFlags & RADIO_CONTROL_STATE_OUT_SERVICE_FLAG) != 0);
    }

    /**
     * Determine if USB charger trigger enabled.
     * @return true for USB charger trigger enabled.
     */
    public boolean isRadioControlUSBChargerEnabled() {
        int enabledFlags = mHotspotService.getHotspotPolicy().
            getValueInteger("radio-control-enable-disable");
        return((enabledFlags & RADIO_CONTROL_USB_CHARGER_CHECK_FLAG) != 0);
    }

    /**
     * Determine if user disabling is registered.
     * @return true for user disabling
     */
    public boolean isRadioControlUserDisablingEnabled() {
        int enabledFlags = mHotspotService.getHotspotPolicy().
            getValueInteger("radio-control-enable-disable");
        return ((enabledFlags & RADIO_CONTROL_USER_DISABLING_CHECK_FLAG) != 0);
    }

    /**
     * Determine if coverage alarm is set.
     * @return true, if signal poor alarm set.
     */
    public boolean isSignalPoorAlarmSet()
    {
        return mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).getBoolean(SETTINGS_SIGNAL_POOR_ALARM, false);
    }

    /**
     * Compares with the end stored by setWifiAppDisabledTimeoutPeriod. With nothing stored the
     * getter returns 0, so the current time is always past it. The end instant itself still counts
     * as inside the period.
     */
    public boolean isWithinWifiAppDisabledTimeoutPeriod()
    {
        Date date = new Date();
        long ts = getWifiAppDisabledTimeoutPeriod();

        return (date.getTime() <= ts);
    }

    /**
     * Uses -1 as the absent value, so a cleared period is never current; unlike the other period
     * checks, it logs its answer.
     */
    public boolean isWithinWifiDisableConnectionPeriod()
    {
        Date date = new Date();
        long ts = getWifiDisableConnectionPeriod();

        if (date.getTime() > ts) {
            Hotspot.hotspotLog(TAG, "X-Radio: not within disable period");
            return false;
        }
        Hotspot.hotspotLog(TAG, "X-Radio: within disable period");
        return true;
    }

    /**
     * User back-off check. Both enable helpers use it, and schedulePeriodicRadioControlCheck reads
     * the same stored end to postpone the periodic check.
     */
    public boolean isWithinWifiDisabledTimeoutPeriod()
    {
        Date date = new Date();
        long ts = getWifiDisabledTimeoutPeriod();

        return (date.getTime() <= ts);
    }

    /**
     * True up to the end stored by setWifiEnableConnectionPeriod; after
     * clearWifiEnableConnectionPeriod the getter returns -1 and this is false.
     */
    public boolean isWithinWifiEnableConnectionPeriod()
    {
        Date date = new Date();
        long ts = getWifiEnableConnectionPeriod();

        return (date.getTime() <= ts);
    }

    /**
     * Bounds checked, so a negative or too-large type gives an empty string rather than an
     * exception.
     */
    public String nameForTrigger(int triggerType){
    	return (triggerType >= 0 && triggerType < TRIGGER_TYPE_NAME.length) ? TRIGGER_TYPE_NAME[triggerType] : "";
    }

    /**
     * Only clears the poor-signal guard flag so a fresh alarm can be armed later; any alarm
     * already set with the system is left as it is.
     */
    public void onShutDown() {
        setSignalPoorAlarm(false);
    }

    /**
     * Reboot and restart monitor alarm for radio control.
     */
    public void rebootRadioMonitorAlarm() {
        // Re-arms the connection timeout saved by scheduleRadioMonitorAlarm, since system alarms
        // do not survive a reboot; -1 means cancelled or never set. A saved time already in the
        // past is still set, and AlarmManager delivers such an alarm promptly.
        SharedPreferences preferences =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long expiration = preferences.getLong("radio-control-monitor-alarm-time", -1);
        if (expiration != -1) {
            setRadioMonitorAlarm(expiration);
        }
    }

    /**
     * Each remaining-scan getter returns -1 when the counter was never set or has been cancelled;
     * the counters are written only through the matching setters.
     */
    public int remainingExternalTriggerScans(){
        return mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).getInt(EXTERNAL_TRIGGER_SCANS, -1);
    }

    public int remainingPowerDisconnectScans(){
        return mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).getInt(POWER_DISCONNECT_SCANS, -1);
    }


    public int remainingRadioControlScans(){
        return mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).getInt(RADIO_CONTROL_SCANS, -1);
    }

    public int remainingScreenUnlockScans(){
        return mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).getInt(SCREEN_UNLOCK_SCANS, -1);
    }

    /**
     * Clears the external trigger counts and the radio control and power disconnect counters, but
     * leaves the screen unlock count, which resetState also clears.
     */
    public void resetScanCounters(){
        setRemainingExternalTriggerScans(-1);
        setInitialExternalTriggerScans(-1);
        cancelRadioControlScans();
        cancelRadioControlPowerDisconnectedScans();
    }

    /**
     * Also resets the RSSI range to 1..1, persisting it, and clears the power-event enable flag.
     * The sequence is wrapped so that a failure part-way is only logged, leaving the later values
     * unchanged.
     */
    public void resetState() {
        try {
            setRssiRange(1, 1);
            setRemainingScreenUnlockScans(-1);
            setRemainingExternalTriggerScans(-1);
            setInitialExternalTriggerScans(-1);
            setRemainingPowerDisconnectScans(-1);
            setRemainingRadioControlScans(-1);
            setWifiEnabledAtPowerEvent(false);
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception resetting state: " + e.toString());
        }
    }

    /**
     * Clears only in-memory statistics; persisted totals such as "enable-wifi-count" and
     * "disable-wifi-count" are untouched.
     */
    public void resetStatistics() {
        mTriggerCounts.clear();
        mConnectionCounts.clear();
        mLastTriggerType = 0;
        mLastConnectionType = 0;
        mWifiDisabledByAppCount = 0;
        mWifiDisabledByUserCount = 0;
        mWifiEnabledByAppCount = 0;
        mWifiEnabledByUserCount = 0;
    }

    /**
     * Loads the persisted range into the fields, each defaulting to 1, so later updateRssiRange
     * calls widen the saved range instead of starting over.
     */
    public void restoreRssiRange() {
        SharedPreferences settings =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        mRssiMin = settings.getInt(RSSI_MIN, 1);
        mRssiMax = settings.getInt(RSSI_MAX, 1);
    }

    /**
     * Schedules the next periodic radio control check.
     */
    public void schedulePeriodicRadioControlCheck()
    {
    	// take into account triggers and not passive and more than minimum power exists
        if (!isRadioControlPeriodicCheckEnabled() || !mHotspotService.autoConnectEnabled()
            || mHotspotService.passiveMode() || belowNecessaryBatteryLevel()) {

            Hotspot.hotspotLog(TAG, "X-Radio: Skipping schedule of periodic radio control check");
            return;
        }
        // remove from scheduler any previous request (subsume any previous pending operation)
        mRadioControlScheduledTask.stop();
        // create a new request for periodic scan and pending connection
        HotspotPeriodicRadioControlTask task =
            new HotspotPeriodicRadioControlTask(mHotspotService);
        
        // The task computes its own next time. An invalid time means nothing is queued, even
        // though the previous request was already stopped above.
        long utcMillis = task.getNextScheduleTime();
        if (utcMillis != HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
            final HotspotSchedulerItem item = task.getSchedulerItem();
            Date date;
            
            // postpone the check until the later of the user and app back off periods
            long ts = getWifiDisabledTimeoutPeriod();
            // ts ends up as the later of the user and app back-off ends, both 0 when unset. For
            // example, user 0 and app now+10 min gives the app end, while user now+5 min and app
            // now+2 min keeps the user end.
            if(ts <= 0){
            	ts = getWifiAppDisabledTimeoutPeriod();
            }else{
            	long temp_ts = getWifiAppDisabledTimeoutPeriod();
            	if(temp_ts > ts){
            		ts = temp_ts;
            	}
            }
            // A back-off end already in the past is reset to 0, so only a back-off that is still
            // running postpones the check.
            if(ts > 0){
                date = new Date();
            	if (date.getTime() > ts){
            		ts = 0;
            	}
            }
            // Without a back-off, the task's own item is queued at its computed time. During a
            // back-off, the scheduler moves the item of that task type to the back-off end
            // instead. The log below always shows the computed time, not ts.
            if(ts <= 0){
            	mHotspotService.getHotspotScheduler().rescheduleItem(item, utcMillis);
            }else{
            	mHotspotService.getHotspotScheduler().rescheduleItem(
            			HotspotPeriodicRadioControlTask.TYPE, ts);

            }
            

            Hotspot.hotspotLog(TAG, "X-Radio: Schedule periodic radio control check, scheduled time is "
                + new Date(utcMillis));
        }
        else {
            Hotspot.hotspotLog(TAG, "X-Radio: Invalidate schedule time for HotspotPeriodicRadioControlTask");
        }
    }

    public void setInitialExternalTriggerScans(int scanCount){
        SharedPreferences.Editor settings = 
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        settings.putInt(INITIAL_EXTERNAL_TRIGGER_SCANS, scanCount);
        settings.commit();
    }
    public void setLastConnectionType(int connectionType) {
        mLastConnectionType = connectionType;
    }

    /**
     * Stores the disable trigger type under the key named "enable-trigger-type";
     * getLastDisableType reads the same key and a successful triggerEnableWifi() removes it.
     * Within triggerDisableWifi, only the enterprise trigger calls this.
     */
    public void setLastDisableType(Context ctx, int connectionType) {
        SharedPreferences.Editor settings =
            ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        settings.putInt(SETTINGS_ENABLE_TRIGGER_TYPE, connectionType);
        settings.commit();
    }

    public void setLastTriggerType(int triggerType) {
        mLastTriggerType = triggerType;
    }

    /**
     * Apply the global radio control setting: schedule the location and periodic checks
     * when enabled, cancel them when disabled.
     * @param enable true to turn radio control on
     * @return true
     */
    public boolean setRadioControl(boolean enable) {
        if (enable) {
            // Location-history scheduling needs the policy bit, no WifiEnablerTask already queued,
            // no airplane or access point mode, auto-connect on, passive mode off and enough
            // battery. The queued-task test is repeated after the history checks.
            if (isRadioControlLocationHistoryEnabled() &&
                !mHotspotService.getHotspotScheduler().scheduleItemExists(HotspotConnectionHistory.WifiEnablerTask.TYPE) &&
                !isAirplaneMode(mHotspotService) && !isAPMode(mHotspotService) &&
                mHotspotService.autoConnectEnabled() && !mHotspotService.passiveMode() &&
                !belowNecessaryBatteryLevel()) {

                HotspotConnectionHistory history = mHotspotService.getHotspotConnectionHistory();
                if (history != null && !history.isDisabled() && !history.isEmpty() &&
                    !mHotspotService.getHotspotScheduler().scheduleItemExists(HotspotConnectionHistory.WifiEnablerTask.TYPE)) {

                    HotspotConnectionHistory.WifiEnablerTask task =
                        new HotspotConnectionHistory.WifiEnablerTask(true, mHotspotService);
                    long utcMillis = task.getNextScheduleTime();

                    if (utcMillis != HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                        final HotspotSchedulerItem item = task.getSchedulerItem();
                        // The history's stored enable attempt period is cleared before the new
                        // task is queued at its computed time.
                        history.clearWifiEnableAttemptPeriod();
                        mHotspotService.getHotspotScheduler().rescheduleItem(item, utcMillis);
                        Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: scheduling task for "
                            + new Date(item.getScheduledTime()));
                    }
                    else {
                        Hotspot.hotspotLog(TAG, "invalidate schedule time for WifiEnablerTask");
                    }
                }
            }
            if (isRadioControlPeriodicCheckEnabled()) {
                schedulePeriodicRadioControlCheck();
            }
        }
        else {
            // Turning off cancels both the location task and the periodic check; back-off times,
            // alarms and scan counters are left as they are.
            if (mHotspotService.getHotspotScheduler().scheduleItemExists(HotspotConnectionHistory.WifiEnablerTask.TYPE)) {
                mHotspotService.getHotspotScheduler().cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);
            }
            cancelPeriodicRadioControlCheck();
        }
        return true;
    }

    /**
     * Schedule monitor alarm for WiFi connection. RADIO_CONTROL_APP_ENABLE_WIFI_CONNECTION_TIMEOUT
     * is in minutes. After the interval expires, a broadcast to DO_ENABLE_WIFI_CONNECTION_ALARM
     * is generated. The expiration time is maintained across device reboot events.
     */
    public void scheduleRadioMonitorAlarm() {
        final HotspotPolicy policy = mHotspotService.getHotspotPolicy();

        long currentTime = System.currentTimeMillis();
        // Policy minutes are converted to milliseconds from now; for example, 10 gives now +
        // 600,000 ms. The absolute time is committed before the alarm is set, so
        // rebootRadioMonitorAlarm can restore it.
        long expiration =
            currentTime + (policy.getValueInteger
                ("radio-control-app-enable-wifi-connection-timeout") *
                60 * 1000);

        SharedPreferences.Editor editor =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        editor.putLong("radio-control-monitor-alarm-time", expiration);
        editor.commit();

        setRadioMonitorAlarm(expiration);
    }

    public void setRemainingExternalTriggerScans(int scanCount){
        SharedPreferences.Editor settings = 
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        settings.putInt(EXTERNAL_TRIGGER_SCANS, scanCount);
        settings.commit();
    }

    public void setRemainingPowerDisconnectScans(int scanCount){
        SharedPreferences.Editor settings = 
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        settings.putInt(POWER_DISCONNECT_SCANS, scanCount);
        settings.commit();
    }

    public void setRemainingRadioControlScans(int scanCount){
        SharedPreferences.Editor settings = 
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        settings.putInt(RADIO_CONTROL_SCANS, scanCount);
        settings.commit();
    }

    public void setRemainingScreenUnlockScans(int scanCount){
        SharedPreferences.Editor settings = 
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();

        settings.putInt(SCREEN_UNLOCK_SCANS, scanCount);
        settings.commit();
    }

    /**
     * setRssiMax and setRssiMin change only the fields; use setRssiRange when the range must
     * survive into restoreRssiRange.
     */
    public void setRssiMax(int rssi) {
        mRssiMax = rssi;
    }

    public void setRssiMin(int rssi) {
        mRssiMin = rssi;
    }

    public void setRssiRange(int min, int max) {
        mRssiMin = min;
        mRssiMax = max;

        SharedPreferences.Editor settings =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();

        settings.putInt(RSSI_MIN, min);
        settings.putInt(RSSI_MAX, max);
        settings.commit();
    }

    public void setSignalPoorAlarm(boolean set)
    {
        SharedPreferences.Editor settings = 
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        settings.putBoolean(SETTINGS_SIGNAL_POOR_ALARM, set);
        settings.commit();
    }

    /**
     * Sets disable time out period for App disabled WiFi
     */
    public void setWifiAppDisabledTimeoutPeriod() {
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();
        // Policy minutes to milliseconds, then offset by the scheduler base time; for example, a
        // back-off of 30 gives 1,800,000 ms past that base. A zero or negative policy value leaves
        // any earlier stored end in place.
        long ts = policy.getValueInteger("radio-control-app-disabled-backoff") * 60 * 1000; // convert to milliseconds

        if (ts <= 0) {
           Hotspot.hotspotLog(TAG, "X-Radio: Invalid wifi app disabled time out period");
            return;
        }

        Hotspot.hotspotLog(TAG, String.format("X-Radio: %s = %d",
            "radio-control-app-disabled-backoff",
            policy.getValueInteger("radio-control-app-disabled-backoff")));
        ts += HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime();

        SharedPreferences.Editor editor = mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).edit();
        editor.putLong(WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF, ts);
        editor.commit();
        Hotspot.hotspotLog(TAG, "X-Radio: Setting app wifi re-enable backoff to: " + new Date(ts));
    }

    /**
     * Set the period during which WiFi is left disabled.
     */
    public void setWifiDisableConnectionPeriod() { 
        // The policy lookup is given 5 as its second argument; a result of 5 minutes gives 300,000
        // ms added to the base time. The end is read back through getWifiDisableConnectionPeriod
        // and isWithinWifiDisableConnectionPeriod.
        long ts = mHotspotService.getHotspotPolicy().
            getValueInteger("radio-control-app-disable-wifi-connection-timeout", 5) * 60 * 1000; // convert to milliseconds

        if (ts <= 0) {
            Hotspot.hotspotLog(TAG, "X-Radio: Invalid wifi disabled time out period");
            return;
        }

        ts += HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime();

        SharedPreferences.Editor editor = mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).edit();
        editor.putLong(WIFI_DISABLE_CONNECTION_PERIOD_UNTIL_TS_PREF, ts);
        editor.commit();

        Hotspot.hotspotLog(TAG, "X-Radio: Leave wifi disabled until: " + new Date(ts));
    }

    /**
     * Set WiFi disabled at power disconnected event.
     * @param disabled true when power disabled wifi
     */
    public void setWifiDisabledAtPowerEvent(boolean disabled) {

        SharedPreferences.Editor settings =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        settings.putBoolean(WIFI_DISABLED_AT_POWER_EVENT, disabled);
        settings.commit();
    }

    public void setWifiDisabledByAppCount(int count) {
        mWifiDisabledByAppCount = count;
    }

    public void setWifiDisabledByUserCount(int count) {
        mWifiDisabledByUserCount = count;
    }

    /**
     * Sets disable time out period for wifi
     */
    public void setWifiDisabledTimeoutPeriod() {
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();
        // Same conversion as the app back-off, but from the user back-off policy. During this
        // period triggerEnableWifi refuses every trigger type, whereas the app back-off lets power
        // and user activity through.
        long ts = policy.getValueInteger("radio-control-user-disabled-backoff") * 60 * 1000; // convert to milliseconds

        if (ts <= 0) {
			Hotspot.hotspotLog(TAG, "X-Radio: Invalid user disabled back off period");
            return;
		}

        Hotspot.hotspotLog(TAG, String.format("X-Radio: %s = %d",
            "radio-control-user-disabled-backoff",
            policy.getValueInteger("radio-control-user-disabled-backoff")));

        ts += HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime();

        SharedPreferences.Editor editor =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        editor.putLong(WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF, ts);
        editor.commit();
        Hotspot.hotspotLog(TAG, "X-Radio: Setting user wifi re-enable backoff to: " + new Date(ts));
    }

    public void setWifiEnableConnectionPeriod() {
        // Called after each successful non-blackhole enable. It reads the same policy minutes as
        // scheduleRadioMonitorAlarm but anchors them to the scheduler base time rather than the
        // current clock.
        long ts = mHotspotService.getHotspotPolicy().
            getValueInteger("radio-control-app-enable-wifi-connection-timeout") * 60 * 1000; // convert to milliseconds

        if (ts <= 0) {
            Hotspot.hotspotLog(TAG, "X-Radio: Invalid wifi enable time out period");
            return;
        }

        ts += HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime();
        SharedPreferences.Editor editor = mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).edit();
        editor.putLong(WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF, ts);
        editor.commit();
        Hotspot.hotspotLog(TAG, "X-Radio: Leave wifi disabled (without AP connection) until: " + new Date(ts));
    }

    /**
     * Set WiFi enabled at power event.
     * @param enabled
     */
    public void setWifiEnabledAtPowerEvent(boolean enabled) {

        SharedPreferences.Editor settings =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        settings.putBoolean(WIFI_ENABLED_AT_POWER_EVENT, enabled);
        settings.commit();
    }


    public void setWifiEnabledByAppCount(int count) {
        mWifiEnabledByAppCount = count;
    }

    public void setWifiEnabledByUserCount(int count) {
        // Unlike the other count setters, this one also increments an analytics value on every
        // call, whatever count is passed.
        mAnalyticsReporter.incValue("rcuect");
        mWifiEnabledByUserCount = count;
    }

    /**
     * Clears the guard flag when the poor-signal alarm fires, so setCoverageAlarm can arm the next
     * one.
     */
    public void signalLowAlarmTriggered() {
        setSignalPoorAlarm(false);
    }

    /**
     * Compute trigger counts and trigger disable.
     * @param triggerType trigger type
     */
    public boolean triggerDisableWifi(int triggerType) {

    	// Analytics are counted per trigger before any gate, so these counters record requests
    	// even when triggerDisableWifi2 later refuses them; types without a case, such as
    	// TRIGGER_OTHER, count nothing.
    	boolean isWritePreference = false;
    	switch(triggerType) {
		    case TRIGGER_USER_ACTIVITY:
		    	mAnalyticsReporter.incValue("rcdua");
		    	break;
		    case TRIGGER_POWER:
		    	mAnalyticsReporter.incValue("rcdpwr");
		    	break;
		    case TRIGGER_NO_COVERAGE:
		    	mAnalyticsReporter.incValue("rcdcvg");
		    	break;
		    case TRIGGER_LOW_SIGNAL_3G:
		    	mAnalyticsReporter.incValue("rcdls3");
		    	break;
		    case TRIGGER_LOW_SIGNAL_4G:
		    	mAnalyticsReporter.incValue("rcdls4");
		    	break;
		    case TRIGGER_ROAMING:
		    	mAnalyticsReporter.incValue("rcdrmg");
		    	break;
		    case TRIGGER_LOCATION:
		    	mAnalyticsReporter.incValue("rcdloc");
		    	break;
      case TRIGGER_ENTERPRISE:
        mAnalyticsReporter.incValue("rcdent");
        isWritePreference = true;
        break;
    }
    // The enterprise type is recorded before the disable is attempted, so the record stays even
    // when the disable is refused.
    if(isWritePreference){
      Hotspot.hotspotLog(TAG, android.util.Log.INFO, "Disable triggered by type:" + triggerType);
			this.setLastDisableType(mHotspotService, triggerType);
    }
    	
        return triggerDisableWifi2(
                triggerType);
        
    }
    public boolean triggerDisableWifi2(
            int triggerType) {
        boolean wifiDisabled = false;
       
        // check current whether wifi radio control is ON
        if (isRadioControlOn() == false) {
            return false;
        }

        // Each trigger needs its own policy bit. TRIGGER_OTHER needs none, while reboot, blackhole
        // avoidance and unknown types are always refused.
        switch (triggerType) {
            case TRIGGER_USER_ACTIVITY:
                if (!isRadioControlScreenLockingEnabled()) {
                    return false;
                }
                break;
            case TRIGGER_POWER:
                if (!isRadioControlUSBChargerEnabled()) {
                    return false;
                }
                break;

            case TRIGGER_NO_COVERAGE:
                if (!isRadioControlStateOutServiceEnabled()) {
                    return false;
                }
                break;

            case TRIGGER_LOW_SIGNAL_3G:
            case TRIGGER_LOW_SIGNAL_4G:
                if (!isRadioControlSignalStrengthEnabled()) {
                    return false;
                }
                break;

            case TRIGGER_ROAMING:
                if (!isRadioControlRoamingCheckEnabled()) {
                    return false;
                }
                break;
            case TRIGGER_LOCATION:
                if (!isRadioControlLocationHistoryEnabled()) {
                    return false;
                }
                break;
            case TRIGGER_ENTERPRISE:
                if(!isRadioControlEnterpriseEnabled()){
                    return false;
                }
                break;
            case TRIGGER_OTHER:
                break;

            default:
                return false;
        }

        Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi");

        // The EULA is checked after the policy gates; nothing has changed yet when either refuses.
        if (mHotspotService.getGlobalTCAccepted() == false) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi: EULA not accepted, returning");
            return false;
        }

        // The static helper also refuses in monitor mode or when WiFi is already off, so false
        // here does not always mean a failed disable.
        wifiDisabled = triggerDisableWifi(mHotspotService);

        if (wifiDisabled == true) {
            // keep count of number of app disables
            SharedPreferences preferences =
                mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // On success the persistent "disable-wifi-count" grows by one, and the recorded enable
            // trigger in the "radio-control" file is removed. A later wifiConnected then credits
            // nothing from before this disable.
            editor.putInt("disable-wifi-count", preferences.getInt("disable-wifi-count", 0) + 1);
            editor.commit();

            // clear the recorded enable trigger
            SharedPreferences sp =
                mHotspotService.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor1 = sp.edit();
            editor1.remove(SETTINGS_TRIGGER_TYPE);
            editor1.commit();
        }
        return wifiDisabled;
    }

    /**
     * Trigger enable of WiFi for enterprise radio control.
     * @return true if WiFi was enabled
     */
    public boolean triggerEnableWifi() {
        boolean wifiEnabled = false;
        if (isRadioControlOn() == true) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi");
            if (mHotspotService.getGlobalTCAccepted() == false) {
                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: EULA not accepted, returning");
                return wifiEnabled;
            }
            // The static helper needs the enterprise bit and an off radio. Success means only that
            // setWifiEnabled(true) was requested.
            wifiEnabled = triggerEnableWifi(mHotspotService);
            if (wifiEnabled == true) {
                SharedPreferences settings =
                    mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                Editor editor = settings.edit();

                // These values control what is done with radio control triggers causing Wifi to be enabled.
                // Thus it is important to clear these when system is enabled by any
                // means.
                editor.remove(SETTINGS_ENABLE_TRIGGER_TYPE);

                editor.commit();
            }

        }
        return wifiEnabled;
    }

    /**
     * Compute trigger counts and trigger enable.
     * @param triggerType trigger type
     * @param external true for an external trigger
     * @return true is WiFi enabled for radio control trigger
     */
    public boolean triggerEnableWifi(int triggerType, boolean external) {

        boolean connected = false;

        // The manager comes from the service rather than selectWiFiManager. When it is null, the
        // access point and already-enabled checks below are skipped.
        HotspotConnectionHistory history = mHotspotService.getHotspotConnectionHistory();
        WiFiManager manager = mHotspotService.getWiFiManager();

        Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi - triggerType = " + triggerType);

        // check current whether wifi radio control is ON
        if (isRadioControlOn() == false) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Radio control is off, returning");
            return connected;
        }

        boolean triggerEnabled = true;

        // Same per-trigger policy bits as the disable path, but any other type, including
        // TRIGGER_OTHER, reboot and blackhole avoidance, is refused here.
        switch (triggerType) {
            case TRIGGER_USER_ACTIVITY:
                if (!isRadioControlScreenLockingEnabled()) {
                    triggerEnabled = false;
                }
                break;
            case TRIGGER_POWER:
                if (!isRadioControlUSBChargerEnabled()) {
                    triggerEnabled = false;
                }
                break;
            case TRIGGER_NO_COVERAGE:
                if (!isRadioControlStateOutServiceEnabled()) {
                    triggerEnabled = false;
                }
                break;
            case TRIGGER_LOW_SIGNAL_3G:
            case TRIGGER_LOW_SIGNAL_4G:
                if (!isRadioControlSignalStrengthEnabled()) {
                    triggerEnabled = false;
                }
                break;
            case TRIGGER_ROAMING:
                if (!isRadioControlRoamingCheckEnabled()) {
                    triggerEnabled = false;
                }
                break;
            case TRIGGER_LOCATION:
                if (!isRadioControlLocationHistoryEnabled()) {
                    triggerEnabled = false;
                }
                break;
            case TRIGGER_ENTERPRISE:
                if(!isRadioControlEnterpriseEnabled()){
                    triggerEnabled = false;
                }
                break;
            default:
                triggerEnabled = false;
                break;
        }

        if (!triggerEnabled) {
            return connected;
        }
        
        // Active blackhole avoidance blocks enabling; the static helper used by internal triggers
        // checks it again.
        Blackhole blackholeAvoidance = Blackhole.getInstance();
        if (blackholeAvoidance.isBlackholeAvoidanceRunning() && blackholeAvoidance.getContext().getBlackholeState().isActive() && triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Blackhole Avoidance is active, returning");
            return connected;
        }

        // check with EULA acceptance status, return if not yet accepted
        if (mHotspotService.getGlobalTCAccepted() == false) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: EULA not accepted, returning");
            return connected;
        }

        // check if user initiated wifi disable is within a specified backing off period
        // - following a user initiated wifi disable from notification icon or settings,
        //   until the back off timer expires, wifi state is remains as "user disabled" and
        //   no auto enabling will occur
        boolean withinUserDisableTimeoutPeriod = isWithinWifiDisabledTimeoutPeriod();
        if (withinUserDisableTimeoutPeriod) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: user disabled wifi, within back off period, returning");
            return connected;
        }

        // ignore backoff period under specific requirements
        boolean withinAppDisableTimeoutPeriod = isWithinWifiAppDisabledTimeoutPeriod();
        // During the app back-off only power and user activity get through, with a log line. Every
        // other type returns before any counts or state change.
        if (withinAppDisableTimeoutPeriod) {
            if ((triggerType == TRIGGER_POWER || triggerType == TRIGGER_USER_ACTIVITY || triggerType == TRIGGER_BLACKHOLE_AVOIDANCE)) {
                Hotspot.hotspotLog(TAG, String.format("X-Radio triggerEnableWifi: app disabled wifi, within back off period, but trigger was %s, proceeding",
                                                      nameForTrigger(triggerType)));
            } else {
                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: app disabled wifi, within back off period, returning");
                return connected;
            }
        }

        // check with airplane mode
        boolean isAirplaneMode = isAirplaneMode(mHotspotService);
        if (isAirplaneMode == true) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Airplane mode, returning");
            return connected;
        }

        // check with AP mode, return if AP mode is on
        boolean isAPMode = false;
        if (manager != null) {
            isAPMode = manager.isWifiApEnabled();
        }
        if (isAPMode == true) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Access Point enabled, returning");
            return connected;
        }

        SharedPreferences settings =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        // For internal triggers an already enabled radio ends the request. External triggers carry
        // on, because triggerExternalEnableWifi tells a user-enabled radio from an app-enabled
        // one.
        if (!external && manager != null && manager.isWifiEnabled()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: non-external: Wifi already enabled, returning");
            return connected;
        }

        // Neither timestamp is written in this class. A missing value reads as -1, so each filter
        // applies only while a stored time is still ahead of the clock.
        if (System.currentTimeMillis() < settings.getLong("user-wifi-disabling-alarm-time", -1)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: filtered out by WIFI_DISABLING_ALARM_TIME, returning");
            return connected;
        }

        if (System.currentTimeMillis() <
            settings.getLong("enable-wifi-failure-delay", -1)) {

            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: filtered out by WIFI_FAILURE_DELAY, returning");
            return connected;
        }
        
        // schedule the location history check as well
        if (isRadioControlLocationHistoryEnabled() && 
            !mHotspotService.getHotspotScheduler().scheduleItemExists(HotspotConnectionHistory.WifiEnablerTask.TYPE) &&
            !isAirplaneMode(mHotspotService) && !isAPMode(mHotspotService) &&
            mHotspotService.autoConnectEnabled() && !mHotspotService.passiveMode() &&
            !belowNecessaryBatteryLevel()) {

            // The location history WifiEnablerTask is queued under the same conditions as in
            // setRadioControl, before the enable is tried, so it is queued whether or not the
            // enable succeeds.
            if (history != null && !history.isDisabled() && !history.isEmpty()) {

                HotspotConnectionHistory.WifiEnablerTask task =
                    new HotspotConnectionHistory.WifiEnablerTask(true, mHotspotService);
                long utcMillis = task.getNextScheduleTime();

                if (utcMillis != HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                   final HotspotSchedulerItem item = task.getSchedulerItem();
                   history.clearWifiEnableAttemptPeriod();
                   mHotspotService.getHotspotScheduler().rescheduleItem(item, utcMillis);
                }
                else {
                    Hotspot.hotspotLog(TAG, "invalidate schedule time for WifiEnablerTask");
                }
            }
        }

        // update trigger type counts
        mTriggerCounts.put(triggerType, ((mTriggerCounts.get(triggerType) != null) ? mTriggerCounts.get(triggerType) + 1 : 1));
        // With the count updated above, a second roaming request, for example, takes the roaming
        // entry from 1 to 2. mLastTriggerType is set at the same point, before the outcome is
        // known.
        mLastTriggerType = triggerType;

        // now enable wifi and handle things suitably
        if (external) {
            // External triggers record no trigger type and count no per-trigger enable analytics;
            // only the internal branch stores SETTINGS_TRIGGER_TYPE for wifiConnected.
            connected = triggerExternalEnableWifi(triggerType, mHotspotService);
        } 
        else {
            connected = triggerEnableWifi(triggerType, mHotspotService);
            if (connected == true) {

                // record trigger for analytics
                SharedPreferences sp =
                    mHotspotService.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
                Editor editor = sp.edit();

                // The enterprise type is recorded and counted here even though wifiConnected has
                // no case for it and simply removes it.
                editor.putInt(SETTINGS_TRIGGER_TYPE, triggerType);

                switch (triggerType) {
                    case TRIGGER_USER_ACTIVITY:
                    	mAnalyticsReporter.incValue("rctua");
                    	break;
                    case TRIGGER_POWER:
                    	mAnalyticsReporter.incValue("rctpwr");
                    	break;
                    case TRIGGER_NO_COVERAGE:
                    	mAnalyticsReporter.incValue("rctcvg");
                    	break;
                    case TRIGGER_LOW_SIGNAL_3G:
                    	mAnalyticsReporter.incValue("rctls3");
                    	break;
                    case TRIGGER_LOW_SIGNAL_4G:
                    	mAnalyticsReporter.incValue("rctls4");
                    	break;
                    case TRIGGER_ROAMING:
                    	mAnalyticsReporter.incValue("rctrmg");
                    	break;
                    case TRIGGER_LOCATION:
                    	mAnalyticsReporter.incValue("rctloc");
                    	break;
                    case TRIGGER_ENTERPRISE:
                        mAnalyticsReporter.incValue("rctent");
                        break;
                }
                editor.commit();
            }
        }

        if (connected == true) {
            // update connection type counts
            mConnectionCounts.put(triggerType,
                ((mConnectionCounts.get(triggerType) != null) ? mConnectionCounts.get(triggerType) + 1 : 1));
            // Connection counts and the persistent "enable-wifi-count" grow only when WiFi was
            // turned on, whichever branch did it.
            mLastConnectionType = triggerType;

            // keep count of number of app enables
            SharedPreferences preferences =
                mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("enable-wifi-count", preferences.getInt("enable-wifi-count", 0) + 1);
            editor.commit();
        }

        return connected;
    }


    /**
     * Register a service state listener that triggers radio control on loss of network coverage.
     */
    public void triggerWifiIfNoCellService(Context context)
    {
        // mPhoneStateListenerTrigger stays registered until a service state reports out of service
        // or power off; calling this again reuses the same listener object.
        try {
            android.telephony.TelephonyManager telephonyManager =
                (android.telephony.TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(mPhoneStateListenerTrigger, PhoneStateListener.LISTEN_SERVICE_STATE);
            }
            else {
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
            }
        }
        // handle any exceptions thrown by trying to register a listener
        catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    /**
     * Does nothing if Radio Control is turned on while the policy sets it always off.
     * @param onoff true for on
     * @return 'true' if write preference of global radio control status.
     */
    public boolean turnRadioControl(boolean onoff) {
        boolean result = false;
        boolean allowSetting = true;

        // Only turning on is checked against the policy; turning off is always written and
        // applied. The result is setRadioControl's return value, or false when the request was
        // refused.
        if (onoff) {
            HotspotPolicy policy = mHotspotService.getHotspotPolicy();
            if (policy.getValueInteger("radio-control-enable-disable") == 0) {
                allowSetting = false;
            }
        }

        if (allowSetting) {
            SharedPreferences.Editor editor =
                mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();

            editor.putBoolean(SETTINGS_RADIO_CONTROL, onoff);
            editor.commit();
            result = setRadioControl(onoff);
        }

        return result;
    }

    /**
     * Only one end moves per call, either a new minimum or a new maximum, and the span is then
     * capped at 75 by lowering the maximum. For example, min -40, max -10 and a reading of -95
     * give min -95, then max -20. The range is persisted only when an end moved.
     */
    public void updateRssiRange(int rssi) {
        int writeRange = 1;
        if (rssi < mRssiMin) {
            mRssiMin = rssi;
        }
        else if (rssi > mRssiMax) {
            mRssiMax = rssi;
        }
        else {
            writeRange = 0;
        }

        if ((mRssiMax - mRssiMin) > 75)
        {
            mRssiMax = mRssiMin + 75;
        }

        if (writeRange != 0) {
            setRssiRange(mRssiMin, mRssiMax);
        }
    }

    public void userDisabledWifi(Context context) {
    	// Only increments an analytics value; back-off periods are set separately through
    	// setWifiDisabledTimeoutPeriod.
    	mAnalyticsReporter.incValue("rcudct");
    }

    public void wifiConnected(Context context) {
        /* Wifi is now connected.
         * 
         * If radio control had enabled wifi, count the connection for the
         * recorded trigger type and clear it.
         */

        SharedPreferences sp = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        // -1 means no internal enable was recorded before this connection. A recorded type is
        // removed after counting, so each enable is credited at most once. Types without a case,
        // such as enterprise, are removed without counting.
        int triggerType = sp.getInt(SETTINGS_TRIGGER_TYPE, -1);
        Hotspot.hotspotLog(TAG, "wifiConnected - triggerType = " + triggerType);

        /* Check if enabled by radio control. */
        if (triggerType != -1) {
            Editor editor = sp.edit();
            switch (triggerType) {
		        case TRIGGER_NO_COVERAGE:
		        	mAnalyticsReporter.incValue("rcccvg");
		        	break;
		        case TRIGGER_LOW_SIGNAL_3G:
		        case TRIGGER_LOW_SIGNAL_4G:
		        	mAnalyticsReporter.incValue("rcclsg");
		        	break;
		        case TRIGGER_ROAMING:
		        	mAnalyticsReporter.incValue("rccrmg");
		        	break;
		        case TRIGGER_USER_ACTIVITY:
		        	mAnalyticsReporter.incValue("rccua");
		        	break;
		        case TRIGGER_LOCATION:
		        	mAnalyticsReporter.incValue("rccloc");
		        	break;
		        case TRIGGER_POWER:
		        	mAnalyticsReporter.incValue("rccpwr");
		        	break;
            }
            editor.remove(SETTINGS_TRIGGER_TYPE);
            editor.commit();
        }
    }

    public boolean wifiDisabledAtPowerEvent() {
        // check if wifi was disabled as a result of power disconnected trigger
        return mHotspotService.getSharedPreferences("hotspotservice",
               Context.MODE_PRIVATE).getBoolean(WIFI_DISABLED_AT_POWER_EVENT, false);
    }

    public boolean wifiEnabledAtPowerEvent() {
        return mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).getBoolean(WIFI_ENABLED_AT_POWER_EVENT, false);
    }


    /**
     * Set together with its scanning twin by triggerExternalEnableWifi; it does nothing else.
     */
    public static void setExternalTriggerNeedsConnectingResponse(boolean b){
        mExternalTriggerNeedsConnectingResponse = b;
    }

    /**
     * Set whether the external trigger needs to respond to scanning state changes.
     * @param b 'true' if WifiStateExternalTrigger is currently scanning
     */
    public static void setExternalTriggerNeedsScanningResponse(boolean b) {
        mExternalTriggerNeedsScanningResponse = b;
    }



    /**
     * Set WiFi application disabled trigger in preferences.
     * @param context application context
     * @param disabled 'true' when application disabled wifi
     */
    public static void setWifiAppDisabled(Context context, boolean disabled) {
        SharedPreferences sp = context.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SETTINGS_WIFI_APPLICATION_DISABLED, disabled);
        editor.commit();
    }

    /**
     * Set WiFi enabled (without connection) by application.
     *
     * @param context application context
     * @param enabled the enabled state to be set
     */
    public static void setWifiAppEnabled(Context context, boolean enabled) {
        SharedPreferences sp = context.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SETTINGS_WIFI_APPLICATION_ENABLED, enabled);
        editor.commit();
    }

    /**
     * Set WiFi user disabled from system setting.
     * 
     * @param context application context
     * @param disabled 'true' for user disabled wifi
     */
    public static void setWifiUserDisabled(Context context, boolean disabled) {
        SharedPreferences sp = context.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SETTINGS_WIFI_USER_DISABLED, disabled);
        editor.commit();
    }

    /**
     * Set Low Signal alarm.
     * @param seconds seconds from now that alarm will expire.
     * @param triggerType trigger type set to AlarmManager
     */
    final void setCoverageAlarm(long seconds, int triggerType)
    {
        // The guard flag is set before arming, so repeated calls while an alarm is pending are
        // ignored, even with a different trigger type or interval. The interval is in seconds: a
        // policy wait of 30 gives an RTC alarm at now + 30,000 ms. RTC alarms do not wake the
        // device.
        if (!isSignalPoorAlarmSet()) {
            setSignalPoorAlarm(true);

            PendingIntent intent = getPoorSignalPendingIntent(triggerType);
            AlarmManager alarmManager = (AlarmManager)mHotspotService.getSystemService(Context.ALARM_SERVICE);
            long currentTime= System.currentTimeMillis();
            alarmManager.set(AlarmManager.RTC, currentTime + (seconds * 1000), intent);
        }
    }

    /**
     * Set the radio monitor alarm.
     * @param time alarm time
     */
    public void setRadioMonitorAlarm(long time) {
        // Sets a non-waking alarm at the absolute time given; because the PendingIntent is shared,
        // it replaces any earlier monitor alarm.
        PendingIntent pendingIntent = getRadioMonitorPendingIntent();
        AlarmManager alarmManager = (AlarmManager)mHotspotService.getSystemService(Context.ALARM_SERVICE);

        Hotspot.hotspotLog(TAG, "X-Radio Enable Wifi Connection Timeout - " +  time / 1000);
        alarmManager.set(AlarmManager.RTC, time, pendingIntent);
    }

    /**
     * Check if cellular covers the current location; when out of service, set the coverage alarm.
     */
    public void checkOutOfService() {
        // Out of service arms the coverage alarm using the policy wait time in seconds. When
        // service is found, isCellService registers the check listener instead.
        int triggerType = TRIGGER_NO_COVERAGE;
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();

        if (!isCellService(mHotspotService, policy)) {
            Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_OUT_OF_SERVICE");

            // alarm time interval can be set through the policy
            long alarmInterval = (long)(policy.getValueInteger("radio-control-policy-wait-time"));
            Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm. Alarm time is " + alarmInterval + " seconds ahead");
            setCoverageAlarm(alarmInterval, triggerType);
        }
    }

    /**
     * Check if currently roaming; if so, request a roaming WiFi enable trigger.
     * @return true is current service network is 'roaming'
     */
    public boolean checkRoaming()
    {
        // Does not enable WiFi itself. It starts the service with a package-restricted
        // TriggerEnableWifi intent carrying TRIGGER_ROAMING and returns true once that intent is
        // sent. An unknown roaming state or missing telephony gives false.
        try {
            boolean roaming = false;
            boolean proceedTrigger = false;
            TelephonyManager mTelephonyManager = new TelephonyManager(mHotspotService);

            roaming = mTelephonyManager.isNetworkRoaming();
            if (roaming) {
                Hotspot.hotspotLog(TAG, "X-Radio Enabling WiFi - roaming");
                proceedTrigger = true;
            }

            if (proceedTrigger) {
                Intent intent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi");
                intent.putExtra("type", TRIGGER_ROAMING);
                intent.setPackage(mHotspotService.getPackageName());
                mHotspotService.startService(intent); // trigger ENABLE

                return true;
            }
        } catch (TelephonyManager.RoamingStateUnknownException e) {
        } catch (ClassNotFoundException e) {
            Hotspot.hotspotLog(TAG, "no telephony: " + e);
        }
        return false;
    }

    /**
    * This method will check the current telephony signal levels. If it is determined that
    * the signal level is too low, then we schedule an alarm to go off in the policy's
    * radio control wait time seconds.  Upon that alarm going off, the signal levels are
    * re-checked and, if still at an unacceptable level, WiFi is enabled.
    * 
    * @return true if signal levels are too low
    */
    public boolean checkTelephonySignal()
    {
        boolean levelTooLow = false;
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();


        ConnectivityManager connectivityManager =
            (ConnectivityManager)mHotspotService.getSystemService(Context.CONNECTIVITY_SERVICE);

        // An active WiMAX network skips the whole check and reports no problem.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
            return false;
        }

        TelephonyManager tsmgr = null;
        boolean isLTENetwork = false;
        boolean isGSMNetwork = false;

        // Type detection mirrors isCellService: an unknown network type falls back to the phone
        // type for GSM, and an unknown phone type returns false. Missing telephony leaves both
        // flags false, so only the CDMA checks can fire.
        try {           
            tsmgr = new TelephonyManager(mHotspotService);
            isLTENetwork = tsmgr.isNetworkTypeLTE();
            isGSMNetwork = tsmgr.isNetworkTypeGSM();
        } catch (TelephonyManager.NetworkTypeUnknownException e) {
            try {
                isGSMNetwork = tsmgr.isPhoneTypeGSM();
            }
            catch (TelephonyManager.PhoneTypeUnknownException e1) {
                return levelTooLow;
            }
        } catch (ClassNotFoundException e) {
            Hotspot.hotspotLog(TAG, "no telephony: " + e);
        }

        Intent sig = mHotspotService.registerReceiver(null,
            new IntentFilter("android.intent.action.SIG_STR")); //$NON-NLS-1$
        int LteRsrp = -1;
        int triggerType = TRIGGER_OTHER;

        // LteRsrp holds whichever primary reading applies: RSRP on LTE, otherwise the GSM
        // strength. The non-LTE branch also sets the 3G trigger type, which the CDMA checks then
        // use.
        if (isLTENetwork) {
            LteRsrp = sig.getIntExtra("LteRsrp", -1); //$NON-NLS-1$
            Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, LteRsrp is " + LteRsrp);
            triggerType = TRIGGER_LOW_SIGNAL_4G;
        } else {
            LteRsrp = sig.getIntExtra("GsmSignalStrength", -1); //$NON-NLS-1$
            Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, GsmSignalStrength is " + LteRsrp);
            triggerType = TRIGGER_LOW_SIGNAL_3G;
        }

        // On LTE, no service or RSRP below the policy threshold counts as too low; isCellService
        // also registers the service state listener whenever it finds service.
        if(isLTENetwork && (!isCellService(mHotspotService, policy) ||
            LteRsrp < policy.getValueInteger("radio-control-lte-rsrp-signal-threshold"))) {

            Hotspot.hotspotLog(TAG, "X-Radio Signal measurement LteRsrp is less than threshold");
            levelTooLow = true;
        }

        // The GSM strength counts only when present and not 99; for example, with a threshold of 8
        // a reading of 5 is too low, while 99 is ignored.
        if(!levelTooLow && !isLTENetwork && isGSMNetwork && (LteRsrp != -1) && (LteRsrp != 99) &&
            LteRsrp < (policy
                .getValueInteger("radio-control-gsm-signal-threshold"))) {

            Hotspot.hotspotLog(TAG, "X-Radio Signal measurement GSMSignalStrength is less than threshold");
            levelTooLow = true;
        }

        if (!levelTooLow) {
            int CDMARssi = sig.getIntExtra("CdmaDbm", -1); //$NON-NLS-1$
            Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, CDMARssi is " + CDMARssi);

            // The CDMA checks apply only when neither LTE nor GSM was detected; a missing extra
            // reads as -1 and is skipped.
            if (!isLTENetwork && !isGSMNetwork && (CDMARssi != -1) &&
                CDMARssi < (policy.getValueInteger("radio-control-cdma-rssi-threshold"))) {
                Hotspot.hotspotLog(TAG, "X-Radio Signal measurement CDMARssi is less than threshold");
                levelTooLow = true;
            }

            if (!levelTooLow) {
                // Ec/Io is compared in whole units against the threshold
                int CDMAEcio = sig.getIntExtra("CdmaEcio", -1); //$NON-NLS-1$
                Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, CDMAEcio is " + CDMAEcio);
                // Ec/Io is divided by 10 with integer truncation toward zero; for example, -125
                // becomes -12, which is below a threshold of -10.
                if (!isLTENetwork && !isGSMNetwork && (CDMAEcio != -1) && ((CDMAEcio / 10) < 
                        (policy.getValueInteger("radio-control-cdma-ecio-threshold")))) {

                    Hotspot.hotspotLog(TAG, "X-Radio Signal measurement CDMAEcio is less than threshold");
                    levelTooLow = true;

                }
                if (!levelTooLow) {
                    // EVDO values are only logged and never affect the result.
                    Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, EVDOEcio is " + sig.getIntExtra("EvdoEcio", -1)); //$NON-NLS-1$ //$NON-NLS-2$
                    if (!levelTooLow) {
                        Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, EVDORssi is " + sig.getIntExtra("EvdoDbm", -1)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
        }

        // A low reading does not enable WiFi directly. It arms the poor-signal alarm, which is
        // skipped when one is already pending, and the method still returns true.
        if (levelTooLow == true) {
            // alarm time interval can be set through the policy
            long alarmInterval = (long)(policy
                .getValueInteger("radio-control-policy-wait-time"));
            Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm." + 
                "  Alarm time is " + alarmInterval + " seconds ahead");

            setCoverageAlarm(alarmInterval, triggerType);
        }
        return levelTooLow;
    }


    /**
     * Applies only on battery, where AC or USB counts as connected; for example, 15% against a
     * threshold of 20 is below. An unreadable level or a threshold of -1 is logged and reported as
     * not below.
     */
    public boolean belowNecessaryBatteryLevel() {
        boolean result = false;
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();

        if (!isPowerConnected(mHotspotService)) {
            double batteryLevel = batteryPercentCharged(mHotspotService);
            double minPowerRequired = policy.getValueInteger("radio-control-battery-level-threshold");

            if (batteryLevel != -1 && minPowerRequired != -1) {
                if (batteryLevel < minPowerRequired) {
                        result = true;
                }
            }
            else {
                Hotspot.hotspotLog(TAG, "X-Radio belowNecessaryBatteryLevel: unable to compute level, returning");
            }
        }
        return result;
    }

    /**
     * Cancels by task type in the scheduler only; mRadioControlScheduledTask is not stopped here.
     */
    public void cancelPeriodicRadioControlCheck() {
        Hotspot.hotspotLog(TAG, "cancelPeriodicRadioControlCheck");
        mHotspotService.getHotspotScheduler().cancelScheduleItem(HotspotPeriodicRadioControlTask.TYPE);
    }

    public void cancelRadioControlPowerDisconnectedScans() {
        setRemainingPowerDisconnectScans(-1);
    }

    public void cancelRadioControlScans() {
        setRemainingRadioControlScans(-1);
    }

    /**
     * The saved time is set to -1 first, so rebootRadioMonitorAlarm will not restore it. The alarm
     * is then replaced, through the same PendingIntent, by one at Long.MAX_VALUE rather than
     * removed with AlarmManager.cancel.
     */
    public void cancelRadioMonitorAlarm() {
        SharedPreferences.Editor editor =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        editor.putLong("radio-control-monitor-alarm-time", -1);
        editor.commit();

        PendingIntent pendingIntent = getRadioMonitorPendingIntent();
        AlarmManager alarmManager =
            (AlarmManager)mHotspotService.getSystemService(Context.ALARM_SERVICE);

        alarmManager.set(AlarmManager.RTC, Long.MAX_VALUE, pendingIntent);
    }

    /**
     * Removing the key makes the getter return 0, so isWithinWifiAppDisabledTimeoutPeriod becomes
     * false at once.
     */
    public void clearWifiAppDisabledTimeoutPeriod() {
        SharedPreferences.Editor editor = mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).edit();
        editor.remove(WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF);
        editor.commit();
    }

    public void clearWifiDisableConnectionPeriod() {
        SharedPreferences.Editor editor = mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).edit();
        editor.remove(WIFI_DISABLE_CONNECTION_PERIOD_UNTIL_TS_PREF);
        editor.commit();
    }

    /**
     * Removing the key makes the getter return 0, so the user back-off stops blocking enables and
     * no longer postpones the periodic check.
     */
    public void clearWifiDisabledTimeoutPeriod() {
        SharedPreferences.Editor editor =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        editor.remove(WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF);
        editor.commit();
    }

    /**
     * Blackhole-avoidance enables call this so no connection period follows them; the getter then
     * returns -1.
     */
    public void clearWifiEnableConnectionPeriod() {
        SharedPreferences.Editor editor = mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).edit();
        editor.remove(WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF);
        editor.commit();
    }

    /**
     * Perform radio control periodic checks.
     */
    public void doPeriodicCheck() {
        // The checks run in a fixed order. Because setCoverageAlarm ignores calls while an alarm
        // is pending, an alarm armed by the out-of-service check keeps its no-coverage type even
        // if the signal check finds a low signal. Roaming sends its own service intent instead.
        if (isRadioControlStateOutServiceEnabled() == true) {
            checkOutOfService();
        }
        if (isRadioControlRoamingCheckEnabled() == true) {
            checkRoaming();
        }
        if (isRadioControlSignalStrengthEnabled() == true) {
            checkTelephonySignal();
        }
    }

    /**
     * Returns the live table, not a copy, so changes made by a caller change the statistics.
     */
    public Hashtable<Integer, Integer> getConnectionCounts() {
        return mConnectionCounts;
    }

    public int getLastConnectionType() {
        return mLastConnectionType;
    }

    /**
     * -1 when nothing is stored under the key, including after triggerEnableWifi() has removed it.
     */
    public int getLastDisableType(Context ctx) {
        SharedPreferences sp =
            ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        int connectionType = sp.getInt(SETTINGS_ENABLE_TRIGGER_TYPE, -1);
        return connectionType;
    }

    public int getLastTriggerType() {
        return mLastTriggerType;
    }

    public int getRssiMax() {
        return mRssiMax;
    }

    public int getRssiMin() {
        return mRssiMin;
    }

    public Hashtable<Integer,Integer> getTriggerCounts() {
        return mTriggerCounts;
    }

    /**
     * Get App Disabled Time Out Period
     * @return While in this time out period, Wifi auto Enabling will not occur
     */
    public long getWifiAppDisabledTimeoutPeriod() {
        SharedPreferences settings = mHotspotService.getSharedPreferences("hotspotservice",
             Context.MODE_PRIVATE);
        return settings.getLong(WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF, 0);
    }

    /**
     * Get end of the period during which WiFi is left disabled.
     */
    public long getWifiDisableConnectionPeriod() {
        SharedPreferences settings =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        return settings.getLong(WIFI_DISABLE_CONNECTION_PERIOD_UNTIL_TS_PREF, -1);
    }

    public int getWifiDisabledByAppCount() {
        return mWifiDisabledByAppCount;
    }

    public int getWifiDisabledByUserCount() {
        return mWifiDisabledByUserCount;
    }

    /**
     * Get Disable time out period for user initiated Wifi
     * @return  While in this time out period, Wifi auto Enabling will not occur
     */
    public long getWifiDisabledTimeoutPeriod() {

        SharedPreferences settings =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        return settings.getLong(WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF, 0);
    }

    /**
     * Get time out period for WiFi enabling event, before it can be disconnected in absence of 
     * an AP connection.
     */
    public long getWifiEnableConnectionPeriod() {
        SharedPreferences settings =
            mHotspotService.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return settings.getLong(WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF, -1);
    }

    public int getWifiEnabledByAppCount() {
        return mWifiEnabledByAppCount;
    }

    public int getWifiEnabledByUserCount() {
        return mWifiEnabledByUserCount;
    }

    public int initialExternalTriggerScans() {
        return mHotspotService.getSharedPreferences("hotspotservice",
            Context.MODE_PRIVATE).getInt(INITIAL_EXTERNAL_TRIGGER_SCANS, -1);
    }

    /**
     * Start radio control power disconnection scan period
     *
     */
    public void initializeRadioControlPowerDisconnectedScans() {
        // Remaining scans are the valid limit plus the missed limit minus one; for example, limits
        // of 3 and 2 give 4. initializeRadioControlScans uses the same formula for the general
        // counter.
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();
        int numberOfScans =
            (policy.getValueInteger("scan-list-hysteresis-valid-limit") +
            policy.getValueInteger("scan-list-hysteresis-missed-limit")) - 1;
        setRemainingPowerDisconnectScans(numberOfScans);
    }

    /**
     * Start radio control search period
     *
     */
    public void initializeRadioControlScans() {
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();
        int numberOfScans =
            (policy.getValueInteger("scan-list-hysteresis-valid-limit") +
            policy.getValueInteger("scan-list-hysteresis-missed-limit")) - 1;

        setRemainingRadioControlScans(numberOfScans);
    }

    // re-checks coverage on a service state change, then stops listening
    private final PhoneStateListener mPhoneStateListenerCheck =
    new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            try {
                Hotspot.hotspotLog(TAG, "X-Radio Enabling WiFi - SERVICE_STATE : " + serviceState.getState());

                // checkOutOfService calls isCellService, which registers this listener again
                // whenever service is found. Unregistering afterwards is what stops the callbacks,
                // so these two steps must stay in this order.
                checkOutOfService();

                ((android.telephony.TelephonyManager) mHotspotService
                    .getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_NONE);
            }
            catch (final Exception e) {
                Hotspot.hotspotLog(TAG, "Exception in Enabling WiFi - SERVICE_STATE : " + e.toString());
            }
        }
    };

    // triggers WiFi enabling when the service state reports no coverage
    private final PhoneStateListener mPhoneStateListenerTrigger =
        new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                try {
                    Hotspot.hotspotLog(TAG, "X-Radio Enabling WiFi - SERVICE_STATE : " + serviceState.getState());
                    // Any other state leaves the listener registered for the next change; only out
                    // of service or power off enables WiFi as an external trigger and then
                    // unregisters. An exception from the enable skips the unregister.
                    if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE
                        || serviceState.getState() == ServiceState.STATE_POWER_OFF) {

                        triggerEnableWifi(TRIGGER_NO_COVERAGE, true);

                        ((android.telephony.TelephonyManager) mHotspotService
                            .getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_NONE);

                    }
                }
                catch (final Exception e) {
                    Hotspot.hotspotLog(TAG, "Exception in Enabling WiFi - SERVICE_STATE : " + e.toString());
                }
            }
        };

    private static boolean triggerDisableWifi(HotspotService service) {

        boolean wifiDisabled = false;

        Hotspot.hotspotLog(TAG, "triggerDisableWifi");
        HotspotPolicy policy = service.getHotspotPolicy();

        // Monitor mode blocks only when the policy enables monitor-mode control; with that policy
        // off, the passive or no-auto-connect settings do not stop a disable.
        if (policy.getValueBoolean("wifi-control-enable-monitor-mode") && isMonitorMode(service)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi: We are in monitor mode, returning");
            return wifiDisabled;
        }

        WiFiManager wiFiManager = selectWiFiManager(service);
        if (wiFiManager == null || !wiFiManager.isWifiEnabled()) {
            return wifiDisabled;
        }
        else {
            Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi: disabling wifi");

            // disable manual enabling and connection if filtering by user
            if (policy.getValueBoolean("wifi-control-manual-disabling-filters-all") ||
                policy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
                service.getHotspotRadioControl().isRadioControlUserDisablingEnabled()) {

                // The radio is marked as app-disabled when any of the two policy switches or the
                // user-disabling radio control bit asks for it; otherwise the disable sets no such
                // flag.
                setWifiAppDisabled(service, true);
            }
            HotspotUtil.selectHotspotAnalytics(service).sendEvent("wifi off");
			if(HotspotService.getInstance().isEvalModeEnabled()) {
				Hotspot.hotspotLog(TAG, "triggerDisableWifi: setting in EVAL mode");
				EvalModeManager.setDisabledByWrcFlag(true);
			}
            // The result of setWifiEnabled(false) is not checked, so true is returned once the
            // request is made.
            wiFiManager.setWifiEnabled(false);
			wifiDisabled = true;
            return wifiDisabled;
        }
    }

    private static boolean triggerEnableWifi(int triggerType, HotspotService service) {

        boolean wifiEnabled = false;

        Hotspot.hotspotLog(TAG, "triggerEnableWifi");
        HotspotPolicy policy = service.getHotspotPolicy();
        HotspotRadioControl radioControl = service.getHotspotRadioControl();
        Blackhole blackholeAvoidance = Blackhole.getInstance();

        // Blackhole avoidance and the two back-offs are checked again here. Monitor mode, battery,
        // access point, airplane mode, the USB charger bit for power, and an already enabled radio
        // are checked as well. Each refusal only logs and returns false.
        if (blackholeAvoidance.isBlackholeAvoidanceRunning() && blackholeAvoidance.getContext().getBlackholeState().isActive() && triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Blackhole Avoidance is active, returning");
        }
        else if (policy.getValueBoolean("wifi-control-enable-monitor-mode") && isMonitorMode(service)) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: We are in monitor mode, returning");
		}
		else {

            WiFiManager wiFiManager = selectWiFiManager(service);
            if (wiFiManager == null) {
                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: selectWiFiManager failed, returning");
                return wifiEnabled;
            }

            if (radioControl.isWithinWifiDisabledTimeoutPeriod()) {
                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: user disabled wifi, within back off period, returning");
                return wifiEnabled;
            }

            if (radioControl.isWithinWifiAppDisabledTimeoutPeriod()) {
                if ((triggerType != TRIGGER_POWER && triggerType != TRIGGER_USER_ACTIVITY) &&
                        triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
                    Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: app disabled wifi, within back off period, returning");
                    return wifiEnabled;
                }
                Hotspot.hotspotLog(TAG, String.format("X-Radio triggerEnableWifi: app disabled wifi, within back off period, but trigger was %s, proceeding",
                                                      radioControl.nameForTrigger(triggerType)));
            }

            boolean isPower = false;
            try {
                // Any non-zero plug value, wireless included, counts as power and skips the
                // battery test. Otherwise level times 100 over scale is compared with the policy
                // threshold; for example, 45 of 100 against 50 refuses. A failure reading the
                // broadcast is logged and the enable continues.
                Intent batteryIntent = service.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int pluggedIntent = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                isPower = (pluggedIntent != 0);
                if (!isPower) {
                    int currentLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    double maxLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    if (currentLevel >= 0 && maxLevel > 0) {
                        double batteryLevel=((currentLevel/maxLevel)*100);

                        Hotspot.hotspotLog(TAG,"X-Radio triggerEnableWifi: battery level is " + batteryLevel);
                        int minPowerRequired =
                            policy.getValueInteger("radio-control-battery-level-threshold");
                        if (batteryLevel < minPowerRequired) {
                            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: battery level below threshold, returning");
                            return wifiEnabled;
                        }
                    }
                }
            }
            catch (Exception e) {
                Hotspot.hotspotLogStackTrace(TAG, e);
            }

            if (wiFiManager.isWifiApEnabled()) {
                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Access Point enabled, returning");
            }
            else if (isAirplaneMode(service)) {
                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Airplane mode, returning");
            }
            else if (triggerType == TRIGGER_POWER && (!radioControl.isRadioControlUSBChargerEnabled())) {
                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Trigger type is POWER but not in USB Charger mode, returning");
            }
            else if (wiFiManager.isWifiEnabled()){
            	Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Wifi already enabled, returning");
            }
            else {

                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi");
                if (wiFiManager.setWifiEnabled(true) == true) {
                    // Blackhole avoidance enables leave no connection period and clear the
                    // app-enabled flag. Every other trigger starts the connection period, marks
                    // the radio as app-enabled and sends the analytics event.
                    if (triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
                        radioControl.setWifiEnableConnectionPeriod();
                        Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: wifi attempt connection period set until: " + new Date(radioControl.getWifiEnableConnectionPeriod()));
                        setWifiAppEnabled(service, true);
                        HotspotUtil.selectHotspotAnalytics(service).sendEvent("wifi on");
                    } else {
                        radioControl.clearWifiEnableConnectionPeriod();
                        setWifiAppEnabled(service, false);
                    }
                    if(HotspotService.getInstance().isEvalModeEnabled()) {
                        Hotspot.hotspotLog(TAG, "triggerEnableWifi: setting in EVAL mode");
                        EvalModeManager.setEnabledByWrcFlag(true);
                    }
                    wifiEnabled = true;
                }
                else {
                    Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi failed");
                }
            }
        }
        return wifiEnabled;
    }

    private static boolean triggerEnableWifi(HotspotService service) {

        boolean wifiEnabled = false;

        Hotspot.hotspotLog(TAG, "triggerEnableWifi");
        HotspotPolicy policy = service.getHotspotPolicy();
        if (policy.getValueBoolean("wifi-control-enable-monitor-mode") && isMonitorMode(service)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: We are in monitor mode, returning");
        }
        else {

            WiFiManager wiFiManager = selectWiFiManager(service);
            if (wiFiManager == null) {
                return wifiEnabled;
            }
            // Only an off radio is considered, and only with the enterprise bit; the app-enabled
            // flag is set before the request, and true is returned without checking
            // setWifiEnabled's result. No back-off, battery, airplane or access point check
            // applies here.
            if (!wiFiManager.isWifiEnabled()) {
                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi");
                if(!service.getHotspotRadioControl().isRadioControlEnterpriseEnabled()){
					return wifiEnabled;
				}
                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: radio control enabled");
				setWifiAppEnabled(service, true);
				wiFiManager.setWifiEnabled(true);
                wifiEnabled = true;				
            }
        }
        return wifiEnabled;
    }
  
  
    /**	
	 * Enable WiFi for an external trigger and start scanning for a connection.
	 *
	 * Only call this method for external triggers.
	 *  
	 * @param triggerType trigger type
	 * @param context application context
	 */	
    public static boolean triggerExternalEnableWifi(int triggerType, Context context) {
        boolean wifiEnabled = false;
		
		Hotspot.hotspotLog(TAG, "triggerExternalEnableWifi");
		// Policy and radio control come from the service singleton, while preferences, the battery
		// broadcast and the WiFi manager use the context argument.
		HotspotService service = HotspotService.getInstance();
        HotspotPolicy policy = service.getHotspotPolicy();
		HotspotRadioControl radioControl = service.getHotspotRadioControl();
		
        if (policy.getValueBoolean("wifi-control-enable-monitor-mode") && isMonitorMode(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: We are in monitor mode");
        }
        else {
	        WiFiManager wiFiManager = selectWiFiManager(context);

	        if (wiFiManager == null) {
	            return wifiEnabled;
	        }

            boolean isPower = false;
            // Same battery rule as the internal helper, but outside a try block, so a failure
            // reading the broadcast propagates to the caller.
            Intent batteryIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int pluggedIntent = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            isPower = (pluggedIntent != 0);
            if (!isPower) {
                int currentLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                double maxLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (currentLevel >= 0 && maxLevel > 0) {
                    double batteryLevel = ((currentLevel / maxLevel)*100);
                    Hotspot.hotspotLog(TAG,"X-Radio triggerExternalEnableWifi: battery level is " + batteryLevel);
                    int minPowerRequired =
                        policy.getValueInteger("radio-control-battery-level-threshold");
                    if (batteryLevel < minPowerRequired) {
                        Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: battery level below threshold");
                        return wifiEnabled;
                    }
                }
            }

            // An enabled radio blocks only when the app did not enable it, so a radio the app
            // turned on earlier can be re-triggered to scan and connect; the USB charger bit is
            // checked for power after that.
            if (wiFiManager.isWifiApEnabled()) {
                Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: Access Point enabled");
            }
            else if (isAirplaneMode(context)) {
                Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: Airplane mode");
            }
            else if (wiFiManager.isWifiEnabled() && !isWifiAppEnabled(context)) {
                Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: wifi already enabled by user");
            }
			else if(triggerType == TRIGGER_POWER && (!radioControl.isRadioControlUSBChargerEnabled())){
				Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: Trigger type is POWER but not in USB Charger mode, returning");
			}
            else {
            	Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: proceeding");

                // setWifiEnabled(true) is requested even when the app already has the radio on. On
                // success both response flags are set before startScan, and the service is started
                // with the StartExternalTriggerTimer action.
                if (wiFiManager.setWifiEnabled(true) == true) {
                    if (triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
                        radioControl.setWifiEnableConnectionPeriod();
                        setWifiAppEnabled(context, true);
                    } else {
                        radioControl.clearWifiEnableConnectionPeriod();
                        setWifiAppEnabled(context, false);
                    }
                    // Trigger a connection attempt for the external state change,
					// start scanning and start the external trigger timer.
					setExternalTriggerNeedsConnectingResponse(true);
					setExternalTriggerNeedsScanningResponse(true);
					wiFiManager.startScan();

					Intent serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer");//$NON-NLS-1$
					serviceIntent.setPackage(context.getPackageName());
					context.startService(serviceIntent);	
					wifiEnabled = true;
                }
                else {
                    Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: enabling wifi failed");
                }
            }
		}
        return wifiEnabled;
    }

    /**
     * One-shot listener that turns an out-of-service or power-off report into a coverage alarm
     * with the policy wait time; the other callbacks are empty overrides.
     */
    static class ServiceStateCoverageListener extends PhoneStateListener {

        private static final String TAG = "HotspotRadioControl";

        final HotspotRadioControl radioControl;

        ServiceStateCoverageListener(HotspotRadioControl hrc) {
            super();
            radioControl = hrc;
        }

        @Override
        public void onCallForwardingIndicatorChanged(boolean cfi) {}

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {}

        @Override
        public void onCellLocationChanged(CellLocation location) {}

        @Override
        public void onDataActivity(int direction) {}

        @Override
        public void onDataConnectionStateChanged(int state) {}

        @Override
        public void onMessageWaitingIndicatorChanged(boolean mwi) {}

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {

            // The policy is fetched first; the listener unregisters even for a null state, so only
            // one callback is handled per registration.
            HotspotPolicy policy = radioControl.mHotspotService.getHotspotPolicy();
            // one-shot listener: unregister on the first service state callback
            try {
                android.telephony.TelephonyManager tm =
            (android.telephony.TelephonyManager) radioControl.mHotspotService.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    tm.listen(this, PhoneStateListener.LISTEN_NONE);
                } else {
                    Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
                }
            } catch (Throwable tt) {
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE: Throwable unregistering listener: " + tt.toString());
            }

            if (serviceState == null) {
                return;
            }

            int state = serviceState.getState();
            switch (state) {
                case ServiceState.STATE_OUT_OF_SERVICE:
                case ServiceState.STATE_POWER_OFF:
                { 
                    Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_OUT_OF_SERVICE");
                    long alarmPeriod = policy.getValueInteger("radio-control-policy-wait-time"); // seconds
                    Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm. Alarm time is "+alarmPeriod+" seconds ahead");
                    radioControl.setCoverageAlarm(alarmPeriod, TRIGGER_NO_COVERAGE);
                    break;
                }

                case ServiceState.STATE_IN_SERVICE:
                    Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_IN_SERVICE");
                    break;

                case ServiceState.STATE_EMERGENCY_ONLY:
                    Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_EMERGENCY_ONLY");
                    break;
            }
        }

        @Override
        public void onSignalStrengthChanged(int asu) {}                  
    }

    /**
     * One-shot listener that tries an internal no-coverage enable on loss of service. When WiFi
     * comes on and the outage or signal bit is set, it starts the radio control scan countdown.
     */
    static class ServiceStateScanListener extends PhoneStateListener {
        private static final String TAG = "HotspotRadioControl";

        final HotspotRadioControl radioControl;

        @Override
        public void onCallForwardingIndicatorChanged(boolean cfi) {}

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {}

        @Override
        public void onCellLocationChanged(CellLocation location) {}

        @Override
        public void onDataActivity(int direction) {}

        @Override
        public void onDataConnectionStateChanged(int state) {}

        @Override
        public void onMessageWaitingIndicatorChanged(boolean mwi) {}

        ServiceStateScanListener(HotspotRadioControl hrc) {
            super();
            radioControl = hrc;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // one-shot listener: unregister on the first service state callback
            try {
                android.telephony.TelephonyManager tm =
            (android.telephony.TelephonyManager) radioControl.mHotspotService.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    tm.listen(this, PhoneStateListener.LISTEN_NONE);
                } else {
                    Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
                }
            } catch (Throwable tt) {
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE: Throwable unregistering listener: " + tt.toString());
            }

            if (serviceState == null) {
                return;
            }

            int state = serviceState.getState();
            switch (state) {
                case ServiceState.STATE_OUT_OF_SERVICE:
                case ServiceState.STATE_POWER_OFF:
                {
                    // Uses the internal path, so an already enabled radio returns false and no
                    // scan countdown starts.
                    if (radioControl.triggerEnableWifi(TRIGGER_NO_COVERAGE, false)) {
                        if ((radioControl.isRadioControlStateOutServiceEnabled() ||
                                radioControl.isRadioControlSignalStrengthEnabled())) {
                            radioControl.initializeRadioControlScans();
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }

        @Override
        public void onSignalStrengthChanged(int asu) {}
    }
}
