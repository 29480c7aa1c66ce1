/*
 * Wraps a native hotspot-connection library behind a Java facade: the constructor loads the
 * library through ReLinker, gathers device identifiers and saved preference state, and obtains a
 * native handle that the instance methods pass back into their native calls. Most native calls are
 * serialized on one static lock returned by syncObject(). Login, logout, registration, property
 * updates and network tests run on new background threads and report their outcomes as local
 * broadcasts restricted to the app's package. When a native result signals pending notifications,
 * processNotifications() decodes a bit mask and fans out re-register, message, log upload, config
 * update, template and software-update work. Registration state, serialized library state and the
 * EasyWiFi and log-upload flags persist in the "hotspot" shared preferences file.
 */
package com.ixvirio.hotspot.core;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.fendaTro.OpenMobile.R;
import com.getkeepsafe.relinker.ReLinker;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class Hotspot {
    private static final String TAG = "Hotspot";
    /**
     * Set by each constructor and read by the static helpers, so the most recently constructed
     * instance's context is the one they use. getLinkSecurity() checks it for null before any
     * constructor has run.
     */
    private static Context sContext;
    /**
     * Tri-state: null means not yet read from the ds_logging resource. The constructor and
     * initLogging() fill it only while it is null, so a value set earlier through
     * setLoggingEnabled() is kept.
     */
    private static Boolean sLoggingEnabled;
    /**
     * Computed once per process by the first successful constructor, then returned unchanged by
     * hotspotGetUserAgent() and userAgent().
     */
    private static String USER_AGENT;
    /**
     * Guards loadNativeLibrary() so that ReLinker loads the library only once. It stays false if
     * loading throws UnsatisfiedLinkError, in which case hotspotVersion() returns null.
     */
    private static boolean sLibraryLoaded;
    /**
     * Opaque native instance returned by nativeHotspotInit. The constructor throws if it is zero,
     * and every instance native call passes it back as its first argument.
     */
    private long nativeHandle = 0;
    /**
     * When true, processNotifications() does not broadcast re-register requests. The main
     * constructor sets it to the inverse of its registerDevice argument.
     */
    private boolean mDoNotRegister = false;

    /**
     * Starts with class defaults so that maxGreyShade and logUploadMode are readable even when the
     * constructor receives null. The object is replaced by reference in the constructor,
     * doConfigUpdate() and reloadHotspotPolicy().
     */
    private CoreConfiguration mCoreConfiguration = new CoreConfiguration();

    /**
     * Set when nativeHotspotConfigUpdate reports failure. doConfigUpdateOnFailure() atomically
     * clears it and retries, so each recorded failure triggers at most one retry through that
     * path.
     */
    private AtomicBoolean mConfigUpdateFailed = new AtomicBoolean(false);

    /**
     * Arguments are matched to the native side by position only; see the constructor for which
     * value it puts in each slot.
     */
    private native long nativeHotspotInit(String productCode, String appDir, String deviceId, int deviceStatus, String[] keys, String[] values, Object obj, String defaultLocale, String namespace, int maxGreyShade, String lastStartupMessage, boolean delaySessionStart);
    private native void nativeHotspotDeinit(long inst);
    private native static void nativeHotspotSetLogFileName(String filename);
    private static native void nativeHotspotLog(String logString);
    private native void nativeHotspotSetRegistration(long inst, int deviceStatus);
    private static native String nativeHotspotVersion();
    /**
     * Static, so it needs no instance, but it still requires the native library to be loaded
     * already. hotspotWPAPSK() calls it without loading the library first.
     */
    private native static String nativeHotspotWPAPSK(String ssid, String passphrase);
    private native boolean nativeHotspotSendAnalytics(long handle, String analyticsData);

    private native String nativeHotspotGetSig(long inst);

    private native String nativeHotspotKeyStr(long inst);

    /**
     * Returns an EchoResults object built on the native side. hotspotPingTest() calls it without
     * taking syncObject().
     */
    private native EchoResults nativeHotspotPingTest(long inst, String ipAddress, int count, int timeout, boolean getBandwidth, int interval);

    private native boolean nativeHotspotUpdateTemplates(long inst);

    private native String nativeHotspotGetUserCode(long inst);
    private native String nativeHotspotRegUrl(long inst);
    private native String nativeHotspotMessage(long inst);
    private native String nativeHotspotMessageURL(long inst);
    private native String nativeHotspotHotspotMessage(long inst);
    /**
     * Returns a bit mask of DS_CONNECT_N_ flags, or DS_CONNECT_N_ERROR, which
     * processNotifications() decodes.
     */
    private native int  nativeHotspotNotifications(long inst);
    private native void nativeHotspotDisconnect(long inst, boolean purge);
    private native boolean nativeHotspotCommunityMessageDisable(long inst);
    private native boolean nativeHotspotCommunityMessageEnable(long inst);
    private native boolean nativeHotspotCommunityMessageIsEnabled(long inst);
    // Get wifi access points for a location
    private native Object[] nativeHotspotGetWifi(long instance, double latitude, double longitude);
    // Gets an aggregate ping avg of all APs tested so far
    private native double nativeHotspotGetPingAvg(long inst);
    // Gets an aggregate ping standard deviation of all APs tested so far
    private native double nativeHotspotGetPingStddev(long inst);
    // Gets the number of ping packets sent to all APs tested so far
    private native int nativeHotspotGetPingNpings(long inst);
    // Gets the number of ping packets successfully returned from all APs tested so far
    private native int nativeHotspotGetPingNsuccess(long inst);
    // Register the device with the server
    private native int nativeHotspotRegisterDevice(long inst, boolean force);

    private native void nativeHotspotLocationLogUpload(long inst);
    private native boolean nativeHotspotFix(long inst);
    private static native void nativeHotspotEnableABC();

    /**
     * Takes the SSID as raw bytes and the BSSID as a separate string. hotspotLocationUpdate()
     * sends the bytes of "empty" when the SSID has zero length.
     */
    private native void nativeHotspotLocationUpdate(long inst, double latitude, double longitude,
            double accuracy, float altitude, String provider, byte[] acutalSsid, String bssid);

    private native boolean nativeHotspotLocationAPUpdate(long inst, double latitude, double longitude,
            double accuracy, float altitude, int importance, boolean importanceProvided,
            byte[] actualSSID, String bssid);

    // Uploads active logs to the server
    private native int  nativeHotspotLogUpload(long inst);
    // Clears active logs
    private native void nativeHotspotLogClear(long inst);
    // Sets the maximum grey shade
    private native void nativeSetMaxGreyShade(long inst, int maxGreyShade);
    /**
     * hotspotQoSReport() passes the SSID bytes and BSSID together, or sends both as null.
     */
    private native int nativeHotspotQoSReport(long inst, byte[] acutalSsid, String bssid,
            String reportText);
    // Set whether library is in passive mode or not
    private native void nativeSetPassiveMode(long inst, boolean passiveMode);
    // Set the DNS servers
    private native boolean nativeHotspotSetDnsServers(int server1, int server2);
    // Get the library state
    private native String nativeHotspotGetLibraryState(long inst);
    // Get the last post-login message received
    private native String nativeHotspotGetPostLoginMessage(long inst, byte[] actualSSID, String bssid);
    // Get the last post-login message received even if already displayed
    private native String nativeHotspotGetPostLoginMessageAlways(long inst, byte[] actualSSID, String bssid);
    // Get the latest signature sequence number
    private native long nativeHotspotGetSequence(long inst);
    // Get qos metrics used for link selection
    private native double nativeHotspotGetQosScore(long inst, double latency, double cs, double cl, double bw, double loss);
    private native double nativeHotspotGetQosScoreV2(long inst, double latency, double loss);
    // Fetch the qos score without updating the qos measurements
    private native double nativeHotspotGetQosLinkScore(long inst, int linkState);
    // Check if a map is broken
    private native boolean nativeHotspotMapIsBroken(long inst);
    private native boolean nativeHotspotCanLogout(long inst);
    private native boolean nativeHotspotEasywifiNetworkEnable(long inst, int networkId, boolean enable);

    private native int nativeHotspotAccountCreate(long inst, String email, String password,
            boolean subscribeEmail);
    private native boolean nativeHotspotAccountAddDevice(long inst);
    private native boolean nativeHotspotAccountAddVpn(long inst, String vpnUserName, String vpnPassword);
    private native int nativeHotspotAccountExists(long inst, String email, String password);
    private native int nativeHotspotAccountEdit(long inst, int dataRetention);

    private native boolean nativeHotspotConnectivityExists(long inst, String domain);
    private native boolean nativeHotspotCredentialAdd(long inst, int id, String username,
            String password);
    private native boolean nativeHotspotCredentialDelete(long inst, int id);
    private native boolean nativeHotspotCredentialEdit(long inst, int id, String username,
            String password);

    private native boolean nativeHotspotAcceptTC(long inst, byte[] actualSSID, String bssid);
    private native String nativeHotspotGetTC(long inst, byte[] actualSSID, String bssid);

    // Returns a UUID identifying this instance of the product
    private native String nativeHotspotUuid(long inst);

    /**
     * Asset file name of the RSA public key that hotspotKeyStr() uses to wrap the native root key.
     */
    String PUBLIC_KEY_NAME = "key4keystr";

    /**
     * Unlike most wrappers in this class, the two terms-and-conditions calls do not take
     * syncObject().
     */
    public String hotspotGetTC(byte actualSSID[], String bssid) {
        return nativeHotspotGetTC(nativeHandle, actualSSID, bssid);
    }
    public boolean hotspotAcceptTC(byte actualSSID[], String bssid) {
        return nativeHotspotAcceptTC(nativeHandle, actualSSID, bssid);
    }

    /**
     * The single process-wide monitor returned by syncObject(). Native calls that must not overlap
     * a login, logout, test or registration thread are wrapped in synchronized blocks on it.
     * hotspotDeinit() takes this lock before Hotspot.class.
     */
    private static final Object syncObj = new Object(); 
    /*
     * The "hotspot" shared preference file, which holds settings that we want to share between the
     * phone app and the settings.
     */
    public final static String SETTINGS_BUNDLE = "hotspot";

    /*
     * Serialized library state.
     */
    public final static String SETTINGS_LIBRARY_STATE = "library-state";

    /*
     * Device registration status.
     */
    public static final String SETTINGS_REGISTRATION_STATUS = "registration-status";

    /*
     * User signup status.
     */
    public static final String SETTINGS_SIGNUP_COMPLETE = "signup-complete";

    /*
     * The software update URL received by a notification from the server
     */
    public static final String SETTINGS_SOFTWARE_UPDATE_URL = "software-update-url";

    /*
     * Options used to enable and disable sending diags log to Server.
     */
    public static final String SETTINGS_UPLOAD_LOGS_SERVER = "upload-logs-server";
    /**
     * Values for CoreConfiguration.logUploadMode. Only ALWAYS (2) makes
     * uploadLogsToServerIfRequired() upload by itself. With the default of 1, an upload needs the
     * saved upload-logs-server flag or a forced call.
     */
    public static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR = 1;
    public static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS = 2;

    /*
     * Whether the EasyWiFi network is enabled.
     */
    public static final String SETTINGS_EASYWIFI_ENABLED = "easywifi-enabled";

    public static final String SETTINGS_SIM_LOCK_CARRIER_CODES = "sim-lock-carrier-codes";

    // WifiInfo security values
    static final int WIFI_NETWORK_SECURITY_OPEN = 0;
    /**
     * Values stored in WiFiNetwork.mSecure. WiFiNetwork.toString() prints OTHER for 3 and for
     * anything outside 0 to 2.
     */
    static final int WIFI_NETWORK_SECURITY_WEP = 1;
    static final int WIFI_NETWORK_SECURITY_WPA = 2;
    static final int WIFI_NETWORK_SECURITY_OTHER = 3;

    static final int WIFI_NETWORK_PROVIDER_UNKNOWN = -1;

    // WiFiNetwork status values
    static final int WIFI_NETWORK_CONNECT_UNKNOWN = 0;
    /**
     * Values stored in WiFiNetwork.mStatus. WiFiNetwork.toString() prints UNKNOWN for 0 and for
     * any value outside 1 to 4.
     */
    static final int WIFI_NETWORK_CONNECT_AVAIL = 1;
    static final int WIFI_NETWORK_CONNECT_PORTAL = 2;
    static final int WIFI_NETWORK_CONNECT_WITH_TERMS = 3;
    static final int WIFI_NETWORK_CONNECT_UNAVAIL = 4;

    /**
     * Broadcast by updateDeviceProperties() with EXTRA_SUCCESS set to true or false.
     */
    public static final String ACTION_DEVICE_PROPERTIES_UPDATE = "com.ixvirio.hotspot.DEVICE_PROPERTIES_UPDATE";

    // Connectivity test events
    public static final String ALIVE_STARTED = "com.ixvirio.hotspot.ALIVE_STARTED";
    /**
     * hotspotTestNetwork() sends ALIVE_STARTED before the native test and then ALIVE or NOT_ALIVE.
     * Each carries ssid and bssid extras when they are known.
     */
    public static final String ALIVE = "com.ixvirio.hotspot.ALIVE";
    public static final String NOT_ALIVE = "com.ixvirio.hotspot.NOT_ALIVE";

    // Registration events
    public final static String ACTION_SERVER_REGISTER_NOTIFY =
        "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY";

    // Registration change event
    public final static String ACTION_REGISTRATION_CHANGE =
            "com.ixvirio.hotspot.REGISTRATION_CHANGE";

    // Configuration update event
    public final static String ACTION_CONFIG_UPDATE =
        "com.ixvirio.hotspot.CONFIG_UPDATE";

    // Events related to software updates status
    public final static String ACTION_SOFTWARE_UPDATE =
        "com.ixvirio.hotspot.SOFTWARE_UPDATE";

    public static final String ACTION_SIGNUP_COMPLETE =
        "com.ixvirio.hotspot.SIGNUP_COMPLETE";

    // RSSI thresholds
    public final static String ACTION_RSSI_LIMITS_CHANGE =
        "com.ixvirio.hotspot.RSSI_LIMITS_CHANGE";

    // Message received from manager
    public final static String ACTION_MESSAGE =
        "com.ixvirio.hotspot.MESSAGE";

    // Passive mode change
    public final static String ACTION_PASSIVE_MODE_CHANGE =
        "com.ixvirio.hotspot.PASSIVE_MODE_CHANGE";

    // Maximum grey-shade change
    public final static String ACTION_GREY_SHADE_CHANGE =
        "com.ixvirio.hotspot.GREY_SHADE_CHANGE";

    // Events triggered upon request to login
    public static final String LOGIN_STARTED =
        "com.ixvirio.hotspot.LOGIN_STARTED";
    /**
     * hotspotLogin() sends LOGIN_STARTED before the native login. One of the other login actions
     * follows, chosen from the native return code or LOGIN_FAILED when the attempt throws.
     */
    public static final String LOGIN_SUCCESSFUL =
        "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";
    public static final String LOGIN_NEED_TC_ACCEPT =
        "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT";
    public static final String LOGIN_FAILED =
        "com.ixvirio.hotspot.LOGIN_FAILED";
    public static final String LOGIN_NO_ACCOUNT =
        "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT";
    public static final String LOGIN_NONE_REQUIRED =
        "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";

    // Events related to code returned from logout
    public static final String LOGOUT_STARTED =
        "com.ixvirio.hotspot.LOGOUT_STARTED";
    /**
     * The action string behind LOGOUT_SUCCESSFUL ends in LOGOUT_COMPLETED, so receivers must
     * filter on this constant rather than on a name derived from the field.
     */
    public static final String LOGOUT_SUCCESSFUL =
        "com.ixvirio.hotspot.LOGOUT_COMPLETED";
    public static final String LOGOUT_FAILED =
        "com.ixvirio.hotspot.LOGOUT_FAILED";

    public static final String ACTION_POLICY_POLL_PERIOD_CHANGE =
            "com.ixvirio.hotspot.POLICY_POLL_PERIOD_CHANGE";

    public static final String ACTION_ENABLE_DISABLE_CHANGE =
        "com.ixvirio.hotspot.ENABLE_DISABLE_CHANGE";

    public static final String EXTRA_SUCCESS = "success";
    public static final String EXTRA_REGISTRATION_STATE = "registered";
    /**
     * These strings are carried in EXTRA_REGISTRATION_STATE and stored under
     * SETTINGS_REGISTRATION_STATUS. The constructor and hotspotSetRegistration() map them to and
     * from DS_CONNECT_REG_ codes, and any other code is stored as unknown.
     */
    public static final String REGISTRATION_PENDING = "pending";
    public static final String REGISTRATION_COMPLETE = "complete";
    public static final String REGISTRATION_UNKNOWN = "unknown";

    /* Diagnostics Service status messages */
    public static final int DS_CONNECT_ERROR            = 255;  // Unhandled exception condition
    // These are normal connection errors
    public static final int DS_CONNECT_LOGIN_FAILED     = 100;  // Login failed
    /**
     * The native login, test and aggregate calls return these codes. The _NOTICE variants (11, 51,
     * 53, 54) are what make callers run processNotifications(). hotspotLogin() maps 102 to 105 to
     * LOGIN_NO_ACCOUNT.
     */
    public static final int DS_CONNECT_NO_CREDENTIALS   = 102;  // Credentials are not available for use on this network
    public static final int DS_CONNECT_NEED_USERNAME    = 103;  // Username is needed
    public static final int DS_CONNECT_NEED_PASSWORD    = 104;  // Password is needed
    public static final int DS_CONNECT_NEED_BOTH        = 105;  // Username and password are needed
    public static final int DS_CONNECT_NEED_TC_ACCEPT   = 106;  // Terms and Conditions need to be accepted
    public static final int DS_CONNECT_BLACKLISTED      = 107;  // Blacklisted by server
    public static final int DS_CONNECT_ALIVE            = 10;   // Network is available
    public static final int DS_CONNECT_ALIVE_NOTICE     = 11;   // Network is available, notifications or messages were received
    public static final int DS_CONNECT_NOT_ALIVE        = 20;   // Network is known to be unavailable
    public static final int DS_CONNECT_OK               = 50;   // Successful login
    public static final int DS_CONNECT_OK_NOTICE        = 51;   // Successful login, notifications or messages were received
    public static final int DS_CONNECT_OK_NO_LOGIN      = 52;   // Network does not require a login.
    public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;   // Network does not require a login, notifications or messages were received
    public static final int DS_CONNECT_NOTICE           = 54;   // Notifications or messages were received
    /**
     * These codes come from nativeHotspotRegisterDevice. Only 150 and 151 have their own
     * REGISTRATION_ string; 152, 153 and 154 all map to unknown.
     */
    public static final int DS_CONNECT_REG_UNKNOWN      = 153;  // Registration state unknown
    public static final int DS_CONNECT_REG_PENDING      = 151;  // Registration pending
    public static final int DS_CONNECT_REG_COMPLETE     = 150;  // Registration complete
    public static final int DS_CONNECT_REG_ERROR        = 152;  // Registration error
    public static final int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;    // Registration pending, device already registered

    /* Values returned by native notifications mechanism */
    private static final int DS_CONNECT_N_ERROR         = -1;   // Used when app cannot retrieve notifications
    /**
     * Bit flags are tested with & in processNotifications(), so one mask can hold several; for
     * example, 72 carries both SOFTWARE (8) and CONFIG (64). The ERROR value -1 is checked first
     * because in two's complement every bit is set, so it would otherwise match all the flags.
     */
    private static final int DS_CONNECT_N_REGISTER      = 1;    // App needs to issue re-register
    private static final int DS_CONNECT_N_SOFTWARE      = 8;    // Software update available
    private static final int DS_CONNECT_N_MESSAGE       = 4;    // Message is pending
    private static final int DS_CONNECT_N_CORE_LOG      = 32;   // log needs to be transferred to the server
    private static final int DS_CONNECT_N_CONFIG        = 64;   // App needs to issue config update
    private static final int DS_CONNECT_N_LOCAL_TEMPLATES = 2048;   // App needs to update templates

    // Security types
    private static final int SECURE = 1;
    /**
     * Return values of getLinkSecurity().
     */
    private static final int UNSECURE = 0;
    private static final int DISCONNECTED = 2;
    private static final int UNKNOWN = 3;

    // Placeholders passed to the library when credentials are stored locally
    static final String LOCAL_CRED_PASSWORD_STORAGE_PREFIX = "%03p";
    /**
     * When credentials are kept locally, the library receives these prefixes followed by the
     * provider id in place of the real username and password. For provider 7 it receives "%03u7"
     * and "%03p7".
     */
    static final String LOCAL_CRED_USERNAME_STORAGE_PREFIX = "%03u";

    /**
     * Static, so deviceId() returns the id from the most recently constructed instance.
     */
    private static String deviceId;
    private static String wifiMac;

    /**
     * Passes registerDevice as true, so processNotifications() may broadcast re-register requests.
     */
    public Hotspot(Context context, String license, DeviceIdentifiers deviceIdentifiers, CoreConfiguration coreConfiguration, String defaultLocale, boolean delaySessionStart) {
        this(context, license, deviceIdentifiers, coreConfiguration, defaultLocale,
                delaySessionStart, true);
    }

    /**
     * Uses delaySessionStart false and auto-registration on.
     */
    public Hotspot(Context context, String license, DeviceIdentifiers deviceIdentifiers, CoreConfiguration coreConfiguration, String defaultLocale) {
        this(context, license, deviceIdentifiers, coreConfiguration, defaultLocale, false);
    }

    /**
     * Order matters here. The library is loaded before any native call, and sContext and the
     * logging flag are set before hotspotLog() or the operator lookup runs. Throws
     * IllegalStateException when deviceIdentifiers.deviceId is null, before any native instance
     * exists, or when native init returns a zero handle.
     */
    public Hotspot(Context context, String license, DeviceIdentifiers deviceIdentifiers,
            CoreConfiguration coreConfiguration, String defaultLocale, boolean delaySessionStart,
            boolean registerDevice) {
        loadNativeLibrary(context);
        sContext = context;
        doNotAutoRegister(!registerDevice);
        if (coreConfiguration != null) {
            mCoreConfiguration = coreConfiguration;
        }
        if (sLoggingEnabled == null) {
            sLoggingEnabled = context.getResources().getBoolean(R.bool.ds_logging);
        }

        // deviceIdentifiers itself must be non-null; a null argument fails with
        // NullPointerException at this dereference.
        String newDeviceId = deviceIdentifiers.deviceId;
        if (newDeviceId == null) {
            throw new IllegalStateException("Cannot proceed: no deviceId");
        }
        deviceId = newDeviceId;
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, 0);
        // Maps the saved string to a registration code: "pending" becomes 151, "complete" becomes
        // 150, and anything else, including a missing key, becomes 153.
        String regString = settings.getString(SETTINGS_REGISTRATION_STATUS, REGISTRATION_UNKNOWN);
        int registered = DS_CONNECT_REG_UNKNOWN;
        if (regString.equals(REGISTRATION_PENDING)) {
            registered = DS_CONNECT_REG_PENDING;
        } else if (regString.equals(REGISTRATION_COMPLETE)) {
            registered = DS_CONNECT_REG_COMPLETE;
        }

        // If the operator name in the device identifiers is not set, use our fallback method to retrieve it
        if (deviceIdentifiers.operatorName == null || deviceIdentifiers.operatorName.length() == 0)
        {
            // Writes into the caller's DeviceIdentifiers object, so the filled-in operator name is
            // visible to the caller afterwards.
            deviceIdentifiers.operatorName = getNetworkOperatorName(context);
            Hotspot.hotspotLog(TAG, "Added operator name: " + deviceIdentifiers.operatorName);
        }

        // Stays null when the Boolean is null, so the value array then holds null rather than the
        // string "false".
        String limitedTracking = null;
        if (deviceIdentifiers.limitTracking != null) {
            limitedTracking = deviceIdentifiers.limitTracking ? "true" : "false";
        }
        Locale currentLocale = Locale.getDefault();

        // Keys and values are parallel arrays matched by index. Both must keep the same order and
        // the same length of nine entries. Null identifiers go through as null values.
        String []deviceKeys = {"model", "carrier", "mac", "meid", "imei", "iccid", "android_id", "advert_id", "limit_ad_track"};
        String []deviceValues = {android.os.Build.MODEL, deviceIdentifiers.operatorName, deviceIdentifiers.wifiMac,
                deviceIdentifiers.meid, deviceIdentifiers.imei, deviceIdentifiers.iccid,
                deviceIdentifiers.androidId, deviceIdentifiers.advertId, limitedTracking};

        // After the context, the call passes in order: the current default locale string or null,
        // the saved library-state preference (null when absent), the configured maxGreyShade, and
        // the caller's defaultLocale. The native side matches these by position.
        this.nativeHandle = nativeHotspotInit(license,
                context.getFileStreamPath("ixvirio").toString(),
                this.deviceId, registered,
                deviceKeys,
                deviceValues, context,
                currentLocale != null ? currentLocale.toString() : null,
                settings.getString(SETTINGS_LIBRARY_STATE, null),
                mCoreConfiguration.maxGreyShade, defaultLocale,
                delaySessionStart);
        hotspotLog(TAG, "deviceId: " + this.deviceId + " nativeHandle: " + this.nativeHandle);
        // With a zero handle every later native call would receive zero, so construction fails
        // here instead.
        if (this.nativeHandle == 0) {
            throw new IllegalStateException("nativeHotspotInit: no handle returned");
        } else {
            // Only the first constructor to get this far fills USER_AGENT. A fixed fallback string
            // is used when CoreUtils returns null.
            if (USER_AGENT == null) {
                USER_AGENT = CoreUtils.getDefaultUserAgentString(context);
                if (USER_AGENT == null) {
                    USER_AGENT = "Mozilla/5.0 (Linux; Android; Generic) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36 examplecarrier_wispr1";
                }
            }
            hotspotLog(TAG, Log.INFO, "user agent set to: " + USER_AGENT);
        }

        return;
    }

    private void doNotAutoRegister(boolean doNotRegister) {
        mDoNotRegister = doNotRegister;
    }

    /**
     * Formats SIM operator name, network operator name, SIM operator code and network operator
     * code as "sim/net [simcode/netcode]". For example, names A and B with codes 1 and 2 give "A/B
     * [1/2]". A null TelephonyManager or any exception leaves the "unknown/unknown [0/0]" default.
     */
    public String getNetworkOperatorName(Context context) {
        String operatorName = "unknown/unknown [0/0]";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                operatorName = String.format("%s/%s [%s/%s]", telephonyManager.getSimOperatorName(),
                        telephonyManager.getNetworkOperatorName(), telephonyManager.getSimOperator(),
                        telephonyManager.getNetworkOperator());
            }
        } catch (Exception e) { }
        hotspotLog(TAG, "operator name = " + operatorName);
        return operatorName;
    }

    // If a static function needs to make a call to nativeHotspotDeinit
    // it should do so through hotspotDeinit in order to respect locking
    // order.   Object syncObject, then Class Hotspot.class
    public void hotspotDeinit() {
        // Holding both locks makes deinit wait for any in-flight wrapped native call and for the
        // static synchronized logging methods, which lock Hotspot.class.
        synchronized (syncObject()) {
            synchronized (Hotspot.class) {
                nativeHotspotDeinit(this.nativeHandle);
            }
        }
    }

    // Tell the native library where to log to
    static public void hotspotSetLogFileName(Context context, String filename) {
        // Make sure we've loaded the library before calling into it
        loadNativeLibrary(context);
        // The library load above happens before this null check.
        if (context == null) {
            return;
        }

        String logMessage = null;
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            // Builds "<external files dir>/<filename>.txt"; for directory /x and name core, the
            // native log path becomes /x/core.txt.
            String fileName = String.format("%s%s%s.txt", dir.getAbsolutePath(), File.separator, filename);
            nativeHotspotSetLogFileName(fileName);
            logMessage = "Set logfile to: " + fileName;
        } else {
            // When getExternalFilesDir returns null, the native log file name is not changed; only
            // the failure is logged.
            logMessage = "Failed to set logfile name: " + filename;
        }
        hotspotLog(TAG, logMessage);
    }

    static public boolean requireUploadLogToServer(Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        return settings.getBoolean(SETTINGS_UPLOAD_LOGS_SERVER, false);
    }

    static public void setRequireUploadLogToServer(Context mContext, boolean state) {
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putBoolean(SETTINGS_UPLOAD_LOGS_SERVER, state);
        // commit() writes synchronously, so the flag is stored before this method returns.
        settingsEditor.commit();
    }

    public boolean hotspotCommunityMessageDisable() {
        synchronized (syncObject()) {
            return nativeHotspotCommunityMessageDisable(this.nativeHandle);
        }
    }

    public boolean hotspotCommunityMessageEnable() {
        synchronized (syncObject()) {
            return nativeHotspotCommunityMessageEnable(this.nativeHandle);
        }
    }

    public boolean hotspotCommunityMessageIsEnabled() {
        synchronized (syncObject()) {
            return nativeHotspotCommunityMessageIsEnabled(this.nativeHandle);
        }
    }

    /**
     * Decodes the native key string from Base64, encrypts the raw bytes with the RSA public key
     * read from the PUBLIC_KEY_NAME asset, and re-encodes the ciphertext as Base64. A failure
     * while opening the asset or encrypting is logged and returns null. A null native string fails
     * at getBytes() before the try block. No lock is taken.
     */
    public String hotspotKeyStr() {
        byte[] encryptedData = null;
        String encryptedRootKey = null;
        byte[] rootKey64 = (nativeHotspotKeyStr(this.nativeHandle)).getBytes();
        byte[] rootKey = Base64.decode(rootKey64, Base64.DEFAULT);
        try{
            AssetManager assetManager = sContext.getResources().getAssets();
            encryptedData = Crypto.RSAEncrypt(rootKey,
                    Crypto.readPublicKey("RSA", assetManager.open(PUBLIC_KEY_NAME)));
            encryptedRootKey = Base64.encodeToString(encryptedData, Base64.DEFAULT);
        }catch(Exception e){
            hotspotLog(TAG, "hotspotKeyStr(): got an exception trying to Encrypt security key");
        }

        return encryptedRootKey;
    }

    public boolean hotspotEasywifiNetworkEnable(int providerId, boolean enable) {
        boolean result;
        synchronized (syncObject()) {
            result = nativeHotspotEasywifiNetworkEnable(this.nativeHandle, providerId, enable);
        }
        // The local EasyWiFi flag is set to true only after the native call succeeds. Turning it
        // off is the separate local-only hotspotEasywifiNetworkDisable().
        if (result) {
            // Cache EasyWiFi state locally
            hotspotEasywifiNetworkEnableLocally();
        }
        return result;
    }

    public void hotspotEasywifiNetworkEnableLocally() {
        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putBoolean(SETTINGS_EASYWIFI_ENABLED, true);
        settingsEditor.commit();
    }
    /**
     * Clears only the cached preference; no native call is made.
     */
    public void hotspotEasywifiNetworkDisable() {
        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putBoolean(SETTINGS_EASYWIFI_ENABLED, false);
        settingsEditor.commit();
    }

    /**
     * The static form lets callers without an instance read the cached EasyWiFi flag. It defaults
     * to false.
     */
    static public boolean hotspotEasywifiNetworkIsEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        return settings.getBoolean(SETTINGS_EASYWIFI_ENABLED, false);
    }
    public boolean hotspotEasywifiNetworkIsEnabled() {
        return hotspotEasywifiNetworkIsEnabled(sContext);
    }

    /**
     * Uploads when forced, when the saved upload flag is set, or when logUploadMode is ALWAYS. A
     * zero native result counts as success and clears both the native logs and the saved flag. A
     * non-zero result keeps both, so the next successful login retries the upload. The method
     * takes no lock itself; its callers in this class already hold syncObject().
     */
    void uploadLogsToServerIfRequired(boolean force) {
        if (force || requireUploadLogToServer(sContext) || mCoreConfiguration.logUploadMode == HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS) {
            int res = nativeHotspotLogUpload(this.nativeHandle);
            if (res == 0) {
                nativeHotspotLogClear(this.nativeHandle);
                setRequireUploadLogToServer(sContext, false);
            } else {
                hotspotLog(TAG, "upload logs to server failure");
            }
        }
    }

    public String hotspotGetUserCode() {
        synchronized (syncObject()) {
            return nativeHotspotGetUserCode(this.nativeHandle);
        }
    }

    /**
     * Forces re-registration, the same native call hotspotRegister() makes for any state other
     * than pending.
     */
    public int hotspotReRegisterDevice() {
        synchronized (syncObject()) {
            return nativeHotspotRegisterDevice(this.nativeHandle, true);
        }
    }

    public String hotspotRegUrl() {
        synchronized (syncObject()) {
            return nativeHotspotRegUrl(this.nativeHandle);
        }
    }

    public String hotspotHotspotMessage() {
        synchronized (syncObject()) {
            return nativeHotspotHotspotMessage(this.nativeHandle);
        }
    }

    /**
     * The three QoS score wrappers pass their arguments straight through and do not take
     * syncObject().
     */
    public double hotspotGetQosLinkScore(int indexLinkState) {
        return nativeHotspotGetQosLinkScore(this.nativeHandle, indexLinkState);
    }
    public double hotspotGetQosScore(double latency, double cs, double cl, double bw, double loss) {
        return nativeHotspotGetQosScore(this.nativeHandle, latency, cs, cl, bw, loss);
    }
    public double hotspotGetQosScoreV2(double bw, double latency) {
        return nativeHotspotGetQosScoreV2(this.nativeHandle, bw, latency);
    }

    /**
     * Runs on the caller's thread without syncObject(), so it can overlap other native work.
     */
    public EchoResults hotspotPingTest(String ipAddress, int count, int timeout, boolean getBandWidth, int interval) {
        hotspotLog(TAG, "Invoking native Ping Test function for " + count + " pings, timeout " + timeout + ", bandwidth " + getBandWidth); 
        return nativeHotspotPingTest(this.nativeHandle, ipAddress, count, timeout, getBandWidth, interval);
    }

    /**
     * Send a QoS report to the library
     */
    public void hotspotQoSReport(Context context, String s) {
        hotspotLog(TAG, "hotspotQoSReport (this:"+ this +") (nativeHandle:"+ this.nativeHandle+")");

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        SSID actualSsid = new SSID(wifiInfo);
        String bssid = null;

        // A null BSSID stays null, and that also suppresses the SSID in the native call below.
        if (wifiInfo.getBSSID() != null) {
            bssid = CoreUtils.stripBssid(wifiInfo.getBSSID());
        }
        
        synchronized (syncObject()) {
            try {
                // The SSID bytes and BSSID are sent only as a pair. If the SSID is empty or the
                // BSSID is null, both go to the native side as null.
                byte[] actSsid = ((actualSsid.length() > 0) && (bssid != null)) ? actualSsid.getBytes() : null;
                String actBssid = (bssid != null && actualSsid.length() > 0) ? bssid : null;
                
                hotspotLog(TAG, "Calling QoSReport for payload: " + s);
                this.nativeHotspotQoSReport(this.nativeHandle, actSsid, actBssid, s);
            } catch (Throwable th2) {
                hotspotLog(TAG, "Throwable in hotspotQoSReport thread: " + th2.toString());
            }
        }
        return;
    }

    /**
     * Runs on the caller's thread while holding the lock. An ALIVE_NOTICE result triggers
     * processNotifications() inside that same lock before the raw code is returned.
     */
    public int hotspotAggregateReport(Context context, boolean force) {
        synchronized (syncObject()) {
            hotspotLog(TAG, "hotspotAggregateReport (this:" + this + ") (nativeHandle:" + this.nativeHandle + ")");
            int result = nativeHotspotAggregateReport(this.nativeHandle, force);
            if (result == DS_CONNECT_ALIVE_NOTICE) {
                processNotifications();
            }
            return result;
        }
    }

    /**
     * Returns at once; the work runs on a new thread that waits for the shared lock, so concurrent
     * calls are serialized rather than run in parallel. A pending state registers without force,
     * and any other state forces re-registration. The result is only broadcast, not stored;
     * hotspotSetRegistration() is what persists a state.
     */
    public void hotspotRegister(final int currentRegistrationState) {
        // One thread at a time so we don't get multiple parallel
        // registrations.
        new Thread() {
            public void run() {
                synchronized (syncObject()) {
                    hotspotLog(TAG, "hotspotRegister: state = " + currentRegistrationState);
                    int newRegistrationState;
                    if (currentRegistrationState == DS_CONNECT_REG_PENDING) {
                        hotspotLog(TAG, "hotspotRegister: registering device");
                        newRegistrationState = nativeHotspotRegisterDevice(nativeHandle, false);
                    } else {
                        hotspotLog(TAG, "hotspotRegister: re-registering device");
                        newRegistrationState = nativeHotspotRegisterDevice(nativeHandle, true);
                    }
                    hotspotLog(TAG, "hotspotRegister: new state = " + newRegistrationState);

                    // Broadcast change so anybody who wants to know that we're
                    // registered can use this.
                    Intent intent = new Intent(ACTION_REGISTRATION_CHANGE);
                    String regState;
                    // Only complete (150) and pending (151) keep their own names. Codes 152, 153,
                    // 154 and anything else are broadcast as unknown.
                    switch (newRegistrationState) {
                    case DS_CONNECT_REG_COMPLETE: regState = REGISTRATION_COMPLETE; break;
                    case DS_CONNECT_REG_PENDING: regState = REGISTRATION_PENDING; break;
                    default: regState = REGISTRATION_UNKNOWN; break;
                    }
                    intent.putExtra(EXTRA_REGISTRATION_STATE, regState);
                    intent.setPackage(sContext.getPackageName());
                    LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                }
            }
        }.start();
    }

    /**
     * Converts the platform WifiInfo into the SSID object and stripped BSSID that the two-argument
     * login takes.
     */
    public void hotspotLogin(WifiInfo wifiInfo) {
        SSID actualSsid = new SSID(wifiInfo);
        String bssid = wifiInfo.getBSSID();
        bssid = CoreUtils.stripBssid(bssid);
        hotspotLog(TAG, "SSID=<" + actualSsid.getString() + ">");
        hotspotLogin(actualSsid, bssid);
    }

    /**
     * The session start is recorded on the caller's thread, in whole seconds, before the login
     * thread starts. The rest runs on a background thread under the shared lock.
     */
    public void hotspotLogin(final SSID ssid, final String bssid) {
        // The session is started before the login attempt.
        HotspotSessionReporter messageReporter = new HotspotSessionReporter(sContext);
        messageReporter.sessionStart(System.currentTimeMillis()/1000);

        // One thread at a time so we don't get multiple parallel
        // logins.
        new Thread() {
            public void run() {
                Intent intent = null;
                try {
                    synchronized (syncObject()) {
                        intent = new Intent(LOGIN_STARTED);
                        intent.putExtra("ssid", ssid.getString());
                        intent.putExtra("bssid", bssid);
                        intent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);

                        hotspotLog(TAG, "Calling login for SSID: " + ssid.toString() + " BSSID: " + bssid);
                        byte[] actualSsid = ssid.getBytes();
                        int error = nativeHotspotLogin(nativeHandle, actualSsid, bssid);
                        hotspotLog(TAG, Log.INFO, "Login attempt finished: return code = " + error + ", sequence = " + nativeHotspotGetSequence(nativeHandle));

                        // Notifications are handled before the result broadcast, so any
                        // re-register, message or update broadcasts reach receivers ahead of the
                        // login outcome.
                        if (error == DS_CONNECT_OK_NOTICE || error == DS_CONNECT_NOTICE || error == DS_CONNECT_OK_NO_LOGIN_NOTICE) {
                            processNotifications();
                        }

                        switch (error) {
                            case DS_CONNECT_OK:
                            case DS_CONNECT_OK_NOTICE:
                                // Logs are uploaded only after the two successful-login codes and
                                // the two no-login-needed codes, and unforced, so only the saved
                                // flag or ALWAYS mode triggers the upload.
                                uploadLogsToServerIfRequired(false);
                                intent = new Intent(LOGIN_SUCCESSFUL);
                                break;

                            case DS_CONNECT_OK_NO_LOGIN:
                            case DS_CONNECT_OK_NO_LOGIN_NOTICE:
                                uploadLogsToServerIfRequired(false);
                                intent = new Intent(LOGIN_NONE_REQUIRED);
                                break;

                            case DS_CONNECT_BLACKLISTED:
                                hotspotLog(TAG, "server blacklisted network " + String.valueOf(ssid));
                                intent = new Intent(LOGIN_FAILED);
                                intent.putExtra("blacklisted", true);
                                break;

                            case DS_CONNECT_NEED_TC_ACCEPT:
                                intent = new Intent(LOGIN_NEED_TC_ACCEPT);
                                break;

                            case DS_CONNECT_NO_CREDENTIALS:
                            case DS_CONNECT_NEED_USERNAME:
                            case DS_CONNECT_NEED_PASSWORD:
                            case DS_CONNECT_NEED_BOTH:
                                intent = new Intent(LOGIN_NO_ACCOUNT);
                                break;

                            // Any other code becomes LOGIN_FAILED without the blacklisted extra,
                            // including DS_CONNECT_LOGIN_FAILED, DS_CONNECT_ERROR and the ALIVE
                            // codes.
                            default:
                                intent = new Intent(LOGIN_FAILED);
                                break;
                        }  // End switch(loginreturncode)
                    }
                } catch(Throwable th1) {
                    //We only got here if the code blew up - send login fail
                    hotspotLog(TAG, "Throwable in hotspotLogin: " + th1.toString());
                    // A throw inside the lock replaces whatever intent was built, including
                    // LOGIN_STARTED, with a plain failure.
                    intent = new Intent(LOGIN_FAILED);
                } finally {
                    // Notify the world of the results from our login
                    intent.putExtra("ssid", ssid.getString());
                    intent.putExtra("bssid", bssid);
                    intent.setPackage(sContext.getPackageName());
                    hotspotLog(TAG, "login intent broadcast = " + intent);
                    LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                }
            }
        }.start();
    }

    /**
     * The account and credential wrappers all hold syncObject() around their native call, so they
     * cannot overlap a login, logout or test running on a background thread.
     */
    public int hotspotAccountExists(String email, String password) {
        synchronized (syncObject()) {
            return nativeHotspotAccountExists(this.nativeHandle, email, password);
        }
    }

    public int hotspotAccountCreate(String email, String password, boolean subscribeEmail) {
        synchronized (syncObject()) {
            return nativeHotspotAccountCreate(this.nativeHandle, email, password, subscribeEmail);
        }
    }

    public boolean hotspotAccountAddDevice() {
        synchronized (syncObject()) {
            return nativeHotspotAccountAddDevice(this.nativeHandle);
        }
    }

    public boolean hotspotAccountAddVpn(String vpnUserName, String vpnPassword) {
        synchronized (syncObject()) {
            return nativeHotspotAccountAddVpn(this.nativeHandle, vpnUserName, vpnPassword);
        }
    }

    public int hotspotAccountEdit(int dataRetention) {
        synchronized (syncObject()) {
            return nativeHotspotAccountEdit(this.nativeHandle, dataRetention);
        }
    }

    public boolean hotspotConnectivityExists() {
        synchronized (syncObject()) {
            String domain = sContext.getString(R.string.ds_reachability_domain);
            // A null domain resource returns false without any native call.
            if (domain == null) {
                return false;
            }
            return nativeHotspotConnectivityExists(this.nativeHandle, domain);
        }
    }

    // Add credentials to a device (user)
    public boolean hotspotCredentialAdd(int providerId, String username, String password) {
        boolean result;

        // When the ds_store_personal_creds_locally resource is true, the real values go to the
        // local script store first and the library receives only placeholders built from the
        // provider id. The resource is read on every call;
        // CoreConfiguration.storePersonalCredsLocally is not consulted.
        synchronized (syncObject()) {
            if (this.sContext.getResources().getBoolean(R.bool.ds_store_personal_creds_locally)) {
                // This store happens before the native call, so the local copy remains even if the
                // native add returns false.
                saveCredentials(providerId, username, password);
                username = LOCAL_CRED_USERNAME_STORAGE_PREFIX + providerId;
                password = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + providerId;
            }
            result = nativeHotspotCredentialAdd(this.nativeHandle, providerId, username,
                    password);
        }
        return result;
    }

    // Edit existing credentials for a device (user)
    public boolean hotspotCredentialEdit(int providerId, String username, String password) {
        boolean result;
        synchronized (syncObject()) {
            // Same local-storage rule as hotspotCredentialAdd(): the local copy is overwritten
            // first and the library receives placeholders.
            if (this.sContext.getResources().getBoolean(R.bool.ds_store_personal_creds_locally)) {
                saveCredentials(providerId, username, password);
                username = LOCAL_CRED_USERNAME_STORAGE_PREFIX + providerId;
                password = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + providerId;
            }
            result = nativeHotspotCredentialEdit(this.nativeHandle, providerId, username,
                    password);
        }
        return result;
    }

    // Delete credentials for a device (user)
    public boolean hotspotCredentialDelete(int providerId) {
        boolean result;
        synchronized (syncObject()) {
            if (this.sContext.getResources().getBoolean(R.bool.ds_store_personal_creds_locally)) {
                // The local copy is deleted before the native delete, whatever the native call
                // returns.
                deleteCredentials(providerId);
            }
            result = nativeHotspotCredentialDelete(this.nativeHandle, providerId);
        }
        return result;
    }

    // Update the device properties on the server
    public void updateDeviceProperties() {
        // Re-sends device data through a non-forced registration on a background thread under the
        // lock. Complete produces a properties-update success, pending produces a
        // registration-change broadcast instead, and any other code produces a properties-update
        // failure.
        new Thread() {
            public void run() {
                synchronized (syncObject()) {
                    Intent intent;
                    hotspotLog(TAG, Log.INFO, "updateDeviceProperties - attempting update");
                    int result = nativeHotspotRegisterDevice(nativeHandle, false);
                    switch (result) {
                    case Hotspot.DS_CONNECT_REG_COMPLETE:
                        hotspotLog(TAG, Log.INFO, "updateDeviceProperties - successful update");
                        intent = new Intent(ACTION_DEVICE_PROPERTIES_UPDATE);
                        intent.putExtra(EXTRA_SUCCESS, true);
                        break;

                    case Hotspot.DS_CONNECT_REG_PENDING:
                        hotspotLog(TAG, Log.INFO, "updateDeviceProperties - device reg still pending");
                        intent = new Intent(ACTION_REGISTRATION_CHANGE);
                        intent.putExtra(EXTRA_REGISTRATION_STATE, REGISTRATION_PENDING);
                        break;

                    default:
                        hotspotLog(TAG, Log.WARN, "updateDeviceProperties - Expected reg complete but got registration status of " + result);
                        intent = new Intent(ACTION_DEVICE_PROPERTIES_UPDATE);
                        intent.putExtra(EXTRA_SUCCESS, false);
                    }
                    intent.setPackage(sContext.getPackageName());
                    LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                }
            }
        }.start();
    }
 
    public String hotspotGetSig() {
        synchronized (syncObject()) {
            return nativeHotspotGetSig(this.nativeHandle);
        }
    }

    public String hotspotGetUserAgent() {
        return USER_AGENT;
    }

    public String hotspotGetLibraryState() {
        return nativeHotspotGetLibraryState(this.nativeHandle);
    }

    /**
     * Persists the native state string under library-state. The constructor reads that key back
     * into nativeHotspotInit, so the state carries across restarts. No lock is taken around the
     * native read.
     */
    public void hotspotSaveState() {
        String state = nativeHotspotGetLibraryState(this.nativeHandle);
        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString(SETTINGS_LIBRARY_STATE, state);
        settingsEditor.commit();
    }

    /**
     * The native side returns the message Base64-encoded. fromBase64() turns null into null and
     * undecodable input into an empty string.
     */
    public String hotspotGetPostLoginMessage(byte[] actualSsid, String bssid) {
        return fromBase64(nativeHotspotGetPostLoginMessage(this.nativeHandle, actualSsid, bssid));
    }

    public String hotspotGetPostLoginMessageAlways(byte[] actualSsid, String bssid) {
        return fromBase64(nativeHotspotGetPostLoginMessageAlways(this.nativeHandle, actualSsid, bssid));
    }

    public long hotspotGetSequence() {
        return nativeHotspotGetSequence(nativeHandle);
    }

    public GetWifiResult[] hotspotGetWifi(double latitude, double longitude) {
        // The native Object[] must be a GetWifiResult[] at runtime, or this cast throws
        // ClassCastException.
        return (GetWifiResult[]) nativeHotspotGetWifi(this.nativeHandle, latitude, longitude);
    }

    public String hotspotUuid() {
        return nativeHotspotUuid(this.nativeHandle);
    }

    /**
     * Decodes Base64 and then reads the bytes as UTF-8; "aGk=" gives "hi". Base64.decode throws
     * IllegalArgumentException on bad input, and that case returns "" rather than null. Invalid
     * UTF-8 does not throw; the String decoder replaces those bytes.
     */
    private String fromBase64(String base64Text) {
        if (base64Text == null) return null;
        try {
            return new String(Base64.decode(base64Text, Base64.DEFAULT), Charset.forName("UTF-8"));
        } catch (Exception e) {
            hotspotLog(TAG, "Post Login Message Base64/UTF8 Error: " + e.toString());
            return "";
        }
    }

    /**
     * Both overloads print the whole stack trace into one string and log it through the
     * two-argument hotspotLog(). That means ERROR level, so the trace also reaches the native log.
     */
    static public void hotspotLogStackTrace(String tag, Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        hotspotLog(tag, "Trace: " + writer.toString());
    }

    static public void hotspotLogStackTrace(String tag, Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        hotspotLog(tag, "Trace: " + writer.toString());
    }

    public static boolean getLoggingEnabled() {
        // null, meaning not yet initialised, counts as disabled.
        return (sLoggingEnabled != null && sLoggingEnabled.booleanValue());
    }

    public static void setLoggingEnabled(boolean loggingEnabled) {
        sLoggingEnabled = loggingEnabled;
    }


    // hotspotLog prefixes the message with a timestamp; messages of INFO level
    // and above are also written to the native log.
    static public synchronized void hotspotLog(String tag, int priority, String message) {
        long now = System.currentTimeMillis();
        // The logging flag gates only logcat output; native forwarding below ignores it. A
        // priority outside the six listed produces no logcat line.
        if (getLoggingEnabled()) {
            switch (priority) {
            case Log.VERBOSE:
                Log.v(tag, "@" + now + ": " + message);
                break;
            case Log.DEBUG:
                Log.d(tag, "@" + now + ": " + message);
                break;
            case Log.INFO:
                Log.i(tag, "@" + now + ": " + message);
                break;
            case Log.WARN:
                Log.w(tag, "@" + now + ": " + message);
                break;
            case Log.ERROR:
                Log.e(tag, "@" + now + ": " + message);
                break;
            case Log.ASSERT:
                Log.wtf(tag, "@" + now + ": " + message);
                break;
            }
        }
        
        // 4 is the value of Log.INFO, so INFO, WARN, ERROR and ASSERT messages are forwarded
        // whether or not logcat logging is on.
        if (priority >= 4) {
            nativeHotspotLog(tag + " [" + now + "] " + message);
        }

        return;
    }

    static public synchronized void hotspotLog(String tag, String message) {
        // Logs at ERROR, so every message sent through this form also goes to the native log.
        hotspotLog(tag, Log.ERROR, message);
    }

    /**
     * Unlike hotspotLog(), this catches any Throwable from the native call, so a failing native
     * log call, for instance before the library loads, is ignored. The ext value is embedded as
     * given.
     */
    static public synchronized void hotspotLogExt(String tag, String message, int ext) {
        if (getLoggingEnabled()) {
            Log.e(tag, "nfds=" + ext + ": " + message);
        }
        try {
            nativeHotspotLog(tag + " [nfds=" + ext + "]: " + message);
        } catch (Throwable th) { }
    }

    // Lock object serializing calls into the native library
    static public Object syncObject() {
        return syncObj;
    }

    /**
     * Lets static callers load the library and set the logging flag without building an instance.
     * A flag that is already set is kept.
     */
    static public void initLogging(Context context) {
        loadNativeLibrary(context);
        if (sLoggingEnabled == null) {
            sLoggingEnabled = context.getResources().getBoolean(R.bool.ds_logging);            
        }
    }

    // Return version of the native library, or null if it is not loaded
    public static String hotspotVersion() {
        try {
            // The flag check avoids calling an unloaded native method, and the catch turns any
            // other native failure into null.
            if (sLibraryLoaded) {
                return nativeHotspotVersion();
            }
        } catch (Throwable th) { }
        return null;
    }

    // Return WPA PSK based on SSID and Password
    static public String hotspotWPAPSK(String ssid, String password) {
        // Static and lock-free. The library must already be loaded by a constructor, initLogging()
        // or hotspotSetLogFileName().
        return nativeHotspotWPAPSK(ssid, password);
    }

    // Returns the device id
    public static String deviceId() {
        // Null until a Hotspot has been constructed.
        return deviceId;
    }

    /**
     * Static synchronized, so concurrent first calls load the library only once. After an
     * UnsatisfiedLinkError the flag stays false and later calls try again; the error is only
     * logged.
     */
    private static synchronized void loadNativeLibrary(Context context) {
        try {
            if(!sLibraryLoaded) {
                ReLinker.loadLibrary(context, "ixvirio-jni");
                sLibraryLoaded = true;
            }
        } catch (UnsatisfiedLinkError ule) {
            //otherwise log and do something, since this is a really bad situation
            Log.wtf(TAG,"Failed to load native library", ule);
        }
    }

    /**
     * Stores the new configuration before the native update, so mCoreConfiguration is replaced
     * even when the update fails. A negative native result sets mConfigUpdateFailed and returns
     * false with no broadcast; zero or more broadcasts ACTION_CONFIG_UPDATE. A null policy skips
     * everything and returns true. Reached from processNotifications(), it takes syncObject()
     * again, which works because Java monitors are reentrant.
     */
    public Boolean doConfigUpdate(CoreConfiguration policy) {
        synchronized (Hotspot.syncObject()) {
            hotspotLog(TAG, "doConfigUpdate called");
            if (policy != null) {
                mCoreConfiguration = policy;
                LocalBroadcastManager bcast = LocalBroadcastManager.getInstance(sContext);
                int res = nativeHotspotConfigUpdate(this.nativeHandle);

                if (res < 0) {
                    hotspotLog(TAG, "doConfigUpdate failed");
                    mConfigUpdateFailed.set(true);
                    return false;
                }
                Intent intent = new Intent(ACTION_CONFIG_UPDATE);
                intent.setPackage(sContext.getPackageName());
                bcast.sendBroadcast(intent);
            }

            return true;
        }
    }

    private Boolean doConfigUpdateOnFailure(CoreConfiguration policy) {
        // compareAndSet clears the flag before retrying, so a retry that fails again has
        // doConfigUpdate() set it once more. With no recorded failure, it returns true without any
        // native call.
        if (mConfigUpdateFailed.compareAndSet(true, false)) {
            return doConfigUpdate(policy);
        } else {
            return true;
        }
    }

    /**
     * Makes no native config update and sends no broadcast; it only pushes maxGreyShade to the
     * library. hotspotSetMaxGreyShade() writes that value back into the object it came from.
     */
    public void reloadHotspotPolicy(CoreConfiguration policy) {
        if (policy != null) {
            mCoreConfiguration = policy;
            this.hotspotSetMaxGreyShade(policy.maxGreyShade);
        }
    }

    /**
     * Takes the raw SSID bytes and the stripped BSSID, and returns a DS_CONNECT_ code that
     * hotspotLogin() maps to a broadcast.
     */
    private native int nativeHotspotLogin(long inst, byte[] actualSSID, String hexBssid);
    public static String userAgent() {
        return USER_AGENT;
    }

    public boolean hotspotCanLogout() {
        synchronized (syncObject()) {
            return nativeHotspotCanLogout(this.nativeHandle);
        }
    }
 
    /**
     * The SSID and stripped BSSID are captured on the caller's thread; the work then runs on a new
     * thread under the lock. A zero native result is success and any other value is failure. If
     * anything throws, a fresh LOGOUT_FAILED intent without ssid or bssid extras is sent instead
     * of the reused one.
     */
    public void hotspotLogout(WifiInfo wifiInfo) {
        final SSID actualSsid = new SSID(wifiInfo);
        final String bssid = CoreUtils.stripBssid(wifiInfo.getBSSID());

        // One thread at a time so we don't get multiple parallel
        // login/logouts.
        new Thread() {
            public void run() {
                synchronized (Hotspot.syncObject()) {
                    Intent intent = null;
                    try {
                        intent = new Intent(LOGOUT_STARTED);
                        intent.putExtra("ssid", actualSsid.getString());
                        intent.putExtra("bssid", bssid);
                        intent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);

                        hotspotLog(TAG, "Calling logout");
                        int error = nativeHotspotLogout(nativeHandle);

                        // The result reuses the started intent along with its extras
                        if (error == 0) {
                            intent.setAction(LOGOUT_SUCCESSFUL);
                        } else {
                            // Pending/network error, not much else to do
                            intent.setAction(LOGOUT_FAILED);
                        }
                        intent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                    } catch(Throwable th1) {
                        hotspotLog(TAG, "Throwable in hotspotLogout thread: " + th1.toString());
                        Intent failedIntent = new Intent(LOGOUT_FAILED);
                        failedIntent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(failedIntent);
                    }
                }
            }   //run
        }.start();
    }

    /**
     * The flag goes unchanged into the native call's second parameter.
     */
    public void hotspotDisconnect(boolean retry) {
        synchronized (syncObject()) {
            nativeHotspotDisconnect(this.nativeHandle, retry);
        }
    }

    public void hotspotLocationUpdate(double latitude, double longitude, double accuracy,
                                     float altitude, String source, SSID actualSsid, String bssid) {
        synchronized (syncObject()) {
            byte[] actualSSID = null;
            // A null SSID object goes through as null, while a present zero-length SSID is
            // replaced by the bytes of "empty", so the native side receives a non-empty array
            // whenever an SSID object is given.
            if (actualSsid != null) {
                actualSSID = actualSsid.getBytes();
                if (actualSSID.length == 0) {
                    actualSSID = "empty".getBytes();
                }
            }
            nativeHotspotLocationUpdate(this.nativeHandle, latitude, longitude, accuracy,
                    altitude, source, actualSSID, bssid);
        }
    }

    /*
     * Location and AP data update
     */
    public boolean hotspotLocationAPUpdate(double latitude, double longitude, double accuracy,
                                     float altitude, int importance, boolean allowsRemoval,
                                     SSID actualSsid, String bssid) {
        // Unlike hotspotLocationUpdate(), a zero-length SSID is sent as an empty array.
        // allowsRemoval fills the native importanceProvided position.
        synchronized (syncObject()) {
            byte[] actualSSID = null;
            if (actualSsid != null) {
                actualSSID = actualSsid.getBytes();
            }

            return nativeHotspotLocationAPUpdate(this.nativeHandle, latitude, longitude, accuracy,
                    altitude, importance, allowsRemoval, actualSSID, bssid);
        }
    }

    /**
     * Kinds of location fix: the first one taken after a start, and the later, settled ones.
     */
    public static final int FIX_INITIAL = 0;
    public static final int FIX_FINAL = 1;

    /**
     * Has the core process the location fix it was given; true when it did.
     */
    public boolean hotspotFix() {
        synchronized (syncObject()) {
            return nativeHotspotFix(this.nativeHandle);
        }
    }

    /**
     * Turns the core's automatic connection back on.
     */
    public static void hotspotEnableABC() {
        // Static and lock-free, so it can run while another thread holds syncObject(). It requires
        // the native library to be loaded.
        nativeHotspotEnableABC();
    }

    /*
     *
     * Force location (and AP data) log uploads
     *
     */
    public void hotspotLocationLogUpload() {
        synchronized (syncObject()) {
            nativeHotspotLocationLogUpload(this.nativeHandle);
        }
    }

    // Upload logs to server now
    public void hotspotUploadLogs() {
        synchronized (syncObject()) {
            // Forced, so it ignores the saved flag and logUploadMode. A successful upload still
            // clears the native logs and the saved flag.
            uploadLogsToServerIfRequired(true);
        }
    }

    /**
     * Builds an EchoResults from fixed sample figures instead of a native test. Equal sample and
     * sent counts make the loss factor 1, so the score is the evenness term alone: 1 -
     * 161.30/230.83, about 0.301.
     */
    private EchoResults createPoorPings(){
        double poorBandwidth = 374744.4319432851;
        int npings = 10;
        double pingStdDev = 161.30181375161288;
        double percentPacketsLost = 0.524391112287491;
        double pingAverage = 230.8318;
        double scoreSum = calculateCongestionScore(npings, npings, pingStdDev, pingAverage);
        EchoResults vX = new EchoResults (npings, scoreSum, poorBandwidth, percentPacketsLost);
        double[] poorBigPings = {309.928, 86.738, 200.134, 200.214, 198.125, 199.463, 199.619, 87.335, 86.08, 90.883};
        vX.setBigPings(165.85189999999997, 71.29741910679516, poorBigPings);
        double [] smallPings = {296.262, 234.375, 196.521, 521.642, 521.224, 196.901, 85.722, 85.004, 84.986, 85.681};
        vX.setSmallPings(pingAverage, pingStdDev, smallPings);
        hotspotLog(TAG, "Bandwidth poor " );
        return vX;
    }

    /**
     * Same construction with small figures. The score is 1 - 0.0899/0.1718, about 0.477, with the
     * loss factor again 1 for 10 of 10.
     */
    private EchoResults createGreatPings(){
        double bandwidth = 374744.4319432851;
        int npings = 10;
        double pingStdDev  = 0.08991082;
        double percentPacketsLost = 0.524391112287491;
        double pingAverage = 0.1718;
        double scoreSum = calculateCongestionScore(npings, npings, pingStdDev, pingAverage);
        EchoResults vX = new EchoResults (npings, scoreSum, bandwidth, percentPacketsLost);
        double bigPingAverage = 34.3681411143;
        double[] poorBigPings = {30.928, 86.738, 20.134, 20.214, 19.125, 19.463, 19.619, 87.335, 86.080, 90.883};
        vX.setBigPings(48.0519, bigPingAverage,  poorBigPings);
        double littleBIgPingStdDev = 0.08991082;
        double littleBIgPingAverage = 0.1718;
        double [] smallPings = {0.262, 0.275, 0.121, 0.142, 0.224, 0.101, 0.122, 0.004, 0.186, 0.281};
        vX.setSmallPings(littleBIgPingAverage, littleBIgPingStdDev, smallPings);
        hotspotLog(TAG, "Bandwidth good " );
        return vX;
    }

    /**
     * Sets the score to 0 and the loss to 1 directly, with empty ping arrays. With a zero average,
     * calculateCongestionScore() would produce NaN here, since Math.max(NaN, 0) is NaN.
     */
    private EchoResults createNoPings(){
        double bandwidth = 0.0;
        int npings = 10;
        double percentPacketsLost = 1;
        double scoreSum = 0.00;
        EchoResults vX = new EchoResults (npings, scoreSum, bandwidth, percentPacketsLost);
        double bigPingStdDev = 0;
        double bigPingAverage = 0;
        double[] poorBigPings = { };
        vX.setBigPings(bigPingStdDev, bigPingAverage,  poorBigPings);
        double littleBIgPingStdDev = 0;
        double littleBIgPingAverage = 0.0;
        double [] smallPings = { };
        vX.setSmallPings(littleBIgPingAverage, littleBIgPingStdDev, smallPings);
        hotspotLog(TAG, "Bandwidth bad " );
        return vX;
    }


    /**
     * Multiplies an evenness term, 1 minus stddev over average and floored at 0, by the factor
     * exp(-(samples - sent)^3 / (samples/2)^2). Ten samples of ten sent give exp(0) = 1. Ten
     * samples with eight sent give exp(-8/25), about 0.73. A stddev of 50 over an average of 100
     * gives evenness 0.5, and any stddev at or above the average gives 0.
     */
    private double calculateCongestionScore(int nSamples, int nPingsSent, double pingStdDev, double pingAverage) {
        double friction = 0.0;
        double evenessScore = 0.0;

        friction = Math.exp(-Math.pow((nSamples - nPingsSent),3)/Math.pow((nSamples / 2.0), 2));
        hotspotLog(TAG, "lossfactor="+friction);
        evenessScore = Math.max(1 - pingStdDev / pingAverage, 0);
        hotspotLog(TAG, "invertion of coefficient of variation ="+evenessScore);
        return evenessScore * friction;
    }

    /**
     * Writes '[' before the first element and ',' before each later one, so {1.5, 2.0} becomes
     * "[1.5,2.0]". An empty array yields just "]", because the opening bracket is only written
     * together with the first element.
     */
    private String doubleArrayToString(double[] v){
        double [] qq = v;
        String outputString = "";
        char seperator = '[';
        for(double gg : qq){
            outputString += seperator + "" + gg;
            seperator = ',';
        }

        outputString+=']';
        return outputString;

    }

    /**
     * Packs the four IPv4 bytes with the first byte lowest, so the bytes 192, 168, 1, 10 give
     * 0x0A01A8C0. Masking with 0xFF stops negative bytes from sign-extending. It expects a
     * four-byte address; hotspotSetDnsServers() passes only Inet4Address values.
     */
    private int ipAddress(InetAddress address) {
        byte[] addressByteArray = address.getAddress();
        // Convert to little-endian
        return ((addressByteArray[3] & 0xFF) << 24) + ((addressByteArray[2] & 0xFF) << 16) + ((addressByteArray[1] & 0xFF) << 8) + (addressByteArray[0] & 0xFF);
    }

    // Returns SECURE or UNSECURE for the connected access point, DISCONNECTED when
    // not connected to wifi, and UNKNOWN when it cannot be determined
    public static int getLinkSecurity() {
        Context context = sContext;
        if (context == null) {
            return UNKNOWN;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return UNKNOWN;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return UNKNOWN;
        }
        if (!isWifiConnected(wifiInfo)) {
            return DISCONNECTED;
        }
        SSID actualSsid = new SSID(wifiInfo);
        String bssid = wifiInfo.getBSSID();
        boolean hasLocationPermission;
        // On API 23 and later, when neither coarse nor fine location permission is granted, the
        // scan results are skipped and the method ends with UNKNOWN.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && sContext.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && sContext.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            hotspotLog(TAG, Log.WARN, "getLinkSecurity - No location permission found.");
            hasLocationPermission = false;
        } else {
            hasLocationPermission = true;
        }
        if (hasLocationPermission) {
            // Scan results are needed to find the capabilities of the connected access point
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                for (ScanResult result : scanResults) {
                    String hexSsid = CoreUtils.hexString(result.SSID);
                    String resultBssid = result.BSSID;
                    // The scan SSID is hex-encoded before it is compared with
                    // actualSsid.getString(), while the BSSID is compared as reported without
                    // stripping. The first matching entry decides. A connected access point
                    // missing from the scan list falls through to UNKNOWN.
                    if (hexSsid.equals(actualSsid.getString()) && resultBssid.equals(bssid)) {
                        if (CoreUtils.hasSecureCapabilities(result.capabilities)) {
                            return SECURE;
                        }
                        return UNSECURE;
                    }
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * Connected means all of these hold: supplicant state COMPLETED, non-null BSSID and SSID, a
     * non-zero IP, and a BSSID that is not all zeros after stripping. Before Lollipop, the active
     * network must also be Wi-Fi. Any exception counts as not connected.
     */
    private static boolean isWifiConnected(WifiInfo wifiInfo) {
        if (wifiInfo == null) {
            return false;
        }
        try {
            if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
                return false;
            }
            if (wifiInfo.getBSSID() == null) {
                return false;
            }
            if (wifiInfo.getSSID() == null) {
                return false;
            }
            if (wifiInfo.getIpAddress() == 0) {
                return false;
            }
            if (CoreUtils.stripBssid(wifiInfo.getBSSID()).equals("000000000000")) {
                return false;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }
            return true;
        } catch (Exception e) {
            hotspotLog(TAG, "isWifiConnected: exception " + e);
            return false;
        }
    }

    public boolean hotspotSetDnsServers(List<InetAddress> dnsServerList) {
        boolean result;
        synchronized(syncObject()) {
            // A null list sends 0 and 0 to the native side, whereas an empty list returns false
            // with no native call.
            if (dnsServerList == null) {
                return nativeHotspotSetDnsServers(0, 0);
            }
            hotspotLog(TAG, dnsServerList.size() + " DNS servers provided");

            int dnsCount = dnsServerList.size();
            int dnsArray[] = new int[dnsCount];
            if (dnsCount == 0) {
                hotspotLog(TAG, "Empty DNS server list");
                return false;
            }
            int index = 0;
            // IPv4 entries are packed in list order. Other address types are skipped, and their
            // slots stay 0 from array initialisation.
            for (InetAddress server : dnsServerList) {
                if (server instanceof Inet4Address) {
                    dnsArray[index] = ipAddress(server);
                    hotspotLog(TAG, "DNS server: " + server.toString());
                    index++;
                } else {
                    // Only IPv4 DNS servers are passed on
                    hotspotLog(TAG, "Skipping non-IPv4 DNS server: " + server.toString());
                }
            }

            int dnsServer1 = dnsArray[0];
            int dnsServer2 = 0;
            // The second slot is chosen by the list size, not by how many IPv4 entries were
            // packed. A two-entry list whose first entry is IPv6 therefore sends its IPv4 address
            // and 0.
            if (dnsCount != 1) {
                dnsServer2 = dnsArray[1];
            }
            result = this.nativeHotspotSetDnsServers(dnsServer1, dnsServer2);
        }
        return result;
    }

    /**
     * No lock is taken around the native call.
     */
    public void hotspotSetPassiveMode(boolean enabled) {
        hotspotLog(TAG, "Setting passive mode = " + enabled);
        hotspotLog(TAG, String.format("handle = %x", this.nativeHandle));
        this.nativeSetPassiveMode(this.nativeHandle, enabled);
    }

    public void hotspotSetMaxGreyShade(int value) {
        // The cached configuration is updated before the native call so that later reads of
        // mCoreConfiguration match what was sent.
        mCoreConfiguration.maxGreyShade = value;
        this.nativeSetMaxGreyShade(this.nativeHandle, value);
    }

    public double hotspotGetPingAvg() {
        double avg = nativeHotspotGetPingAvg(this.nativeHandle);
        // Averages above 10000 or below 0 are logged and reported as 0, so callers cannot tell
        // them apart from a real zero.
        if (avg > 10000 || avg < 0) {
            hotspotLog(TAG, "Ping Avg was a bit large .... " + avg);
            avg = 0;
        }
        return avg;
    }

    public double hotspotGetPingStddev() {
        return nativeHotspotGetPingStddev(this.nativeHandle);
    }

    public int hotspotGetPingNpings() {
        return nativeHotspotGetPingNpings(this.nativeHandle);
    }

    public int hotspotGetPingNsuccess() {
        return nativeHotspotGetPingNsuccess(this.nativeHandle);
    }

    public boolean hotspotMapIsBroken() {
        return nativeHotspotMapIsBroken(this.nativeHandle);
    }

    public boolean hotspotSendAnalytics(String analyticsData){
        synchronized(syncObject()) {
            return nativeHotspotSendAnalytics(nativeHandle, analyticsData);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void hotspotSetRegistration(Context context, int registered) {
        // Persists the string form first and then informs the library, both under the lock, so a
        // later constructor starts from the same state. Codes other than 150 and 151 are stored as
        // unknown, but the native call still receives the raw code.
        synchronized (syncObject()) {
            SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, 0);
            SharedPreferences.Editor settingsEditor = settings.edit();

            String regString = REGISTRATION_UNKNOWN;
            switch (registered) {
            case DS_CONNECT_REG_COMPLETE:
                regString = REGISTRATION_COMPLETE;
                break;
            case DS_CONNECT_REG_PENDING:
                regString = REGISTRATION_PENDING;
                break;
            }

            settingsEditor.putString(SETTINGS_REGISTRATION_STATUS, regString);
            settingsEditor.commit();
            this.nativeHotspotSetRegistration(this.nativeHandle, registered);
        }
    }

    /**
     * Reads the current connection on the caller's thread, then runs the test on a new thread
     * under the lock and returns that thread so callers can join it. ALIVE_NOTICE processes
     * notifications before the ALIVE broadcast. Any other code, or a throwable, gives NOT_ALIVE.
     */
    public Thread hotspotTestNetwork(final Context context) {
        hotspotLog(TAG, "testNetwork (this:"+ this +") (nativeHandle:"+ this.nativeHandle+")");

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        final SSID actualSsid = new SSID(wifiInfo);
        String bssid = null;

        if (wifiInfo.getBSSID() != null) {
            bssid = CoreUtils.stripBssid(wifiInfo.getBSSID());
        }
        final String actBssid = bssid;
        // One thread at a time so we don't get multiple parallel tests.

        Thread thread = new Thread() {
            public void run() {
                synchronized (syncObject()) {
                    Intent intent = new Intent(ALIVE_STARTED);
                    if (actualSsid.length() > 0) {
                        intent.putExtra("ssid", actualSsid.getString());
                    }
                    if (actBssid != null) {
                        intent.putExtra("bssid", actBssid);
                    }
                    // starttime is added to the started broadcast, while endtime goes on the
                    // result only when the native call returned normally.
                    intent.putExtra("starttime", System.currentTimeMillis());
                    intent.setPackage(sContext.getPackageName());
                    LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                    try {
                        // Same pairing rule as hotspotQoSReport(): the SSID bytes and BSSID are
                        // both sent or both null.
                        byte[] actSsid = ((actualSsid.length() > 0) && (actBssid != null)) ? actualSsid.getBytes() : null;
                        String actBssid2 = (actBssid != null && actualSsid.length() > 0) ? actBssid : null;
                        hotspotLog(TAG, "Calling test network for SSID: " + String.valueOf(actualSsid) + " BSSID: " + actBssid2);
                        int testStatus = nativeHotspotTestNetwork(nativeHandle, actSsid, actBssid2);

                        if (testStatus == DS_CONNECT_ALIVE) {
                            intent = new Intent(ALIVE);
                        } else if (testStatus == DS_CONNECT_ALIVE_NOTICE) {
                           processNotifications();
                           intent = new Intent(ALIVE);
                        } else {
                            // Pending/network error, not much else to do
                            intent = new Intent(NOT_ALIVE);
                        }
                        intent.putExtra("endtime", System.currentTimeMillis());
                    } catch (Throwable th1) {
                        hotspotLog(TAG, "Throwable in hotspotTestNetwork thread: " + th1.toString());
                        intent = new Intent(NOT_ALIVE);
                    } finally {
                        // Notify the world of the results
                        if (actualSsid.length() > 0) {
                            intent.putExtra("ssid", actualSsid.getString());
                            if (actBssid != null) {
                                intent.putExtra("bssid", actBssid);
                            }
                        }
                        hotspotLog(TAG, "test network intent broadcast = " + intent);
                        intent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                    }
                }
            }    //run
        };

        thread.start();
        return thread;
    }


    private native String nativeHotspotSoftwareUpdateURL(long inst);
    private native int nativeHotspotLogout(long inst);
    private native int nativeHotspotConfigUpdate(long inst);
    /**
     * Called only by hotspotAggregateReport(), which runs processNotifications() on an
     * ALIVE_NOTICE result.
     */
    private native int nativeHotspotAggregateReport(long inst, boolean force);

    private native int nativeHotspotTestNetwork(long inst, byte[] actualSSID, String hexBssid);

    /**
     * A mutable holder shared by reference: the constructor, doConfigUpdate() and
     * reloadHotspotPolicy() keep the caller's object, and hotspotSetMaxGreyShade() writes into it.
     * The defaults apply when the constructor receives null.
     */
    public static class CoreConfiguration {
        public int maxGreyShade = -1;
        public int logUploadMode = 1;
        public String simLockCarrierCodes;
        public boolean loggingEnabled;
        public String webApi;
        public boolean storePersonalCredsLocally;
    }

    /**
     * This class is intended as a container for device identifiers that have to be given to the
     * library.  Fields are left unpopulated rather than initialised to empty strings.
     */
    public static class DeviceIdentifiers {
        public String imei;
        public String meid;
        public String iccid;
        public String wifiMac;
        public String deviceId;
        public String operatorName;
        public String phoneNumber;
        public String androidId;
        public String advertId;
        /** Null when not provided. */
        public Boolean limitTracking;

        public DeviceIdentifiers() {
            imei = null;
            meid = null;
            iccid = null;
            wifiMac = null;
            deviceId = null;
            operatorName = null;
            phoneNumber = null;
            androidId = null;
            advertId = null;
            limitTracking = null;
        }

        /**
         * Field-by-field copy. The String fields and the Boolean refer to the same objects as the
         * source.
         */
        public DeviceIdentifiers (DeviceIdentifiers dids) {
            this.imei = dids.imei;
            this.meid = dids.meid;
            this.iccid = dids.iccid;
            this.wifiMac = dids.wifiMac;
            this.deviceId = dids.deviceId;
            this.operatorName = dids.operatorName;
            this.phoneNumber = dids.phoneNumber;
            this.androidId = dids.androidId;
            this.advertId = dids.advertId;
            this.limitTracking = dids.limitTracking;
        }

        /**
         * Always leaves deviceId null, so passing an instance built this way to the Hotspot
         * constructor throws until deviceId is set.
         */
        public DeviceIdentifiers(String imei, String meid, String iccid, String wifi, String oper,
                String phone, String android, String advert, Boolean limited) {
            this.imei = imei;
            this.meid = meid;
            this.iccid = iccid;
            this.wifiMac = wifi;
            this.deviceId = null;
            this.operatorName = oper;
            this.phoneNumber = phone;
            this.androidId = android;
            this.advertId = advert;
            this.limitTracking = limited;
        }

        @Override
        public String toString() {
            return "{ " + (imei == null ? "null" : imei) + ", " + (meid == null ? "null" : meid)
                    + ", " + (iccid == null ? "null" : iccid) + ", "
                    + (wifiMac == null ? "null" : wifiMac) + ", "
                    + (deviceId == null ? "null" : deviceId) + ", "
                    + (operatorName == null ? "null" : operatorName) + ", "
                    + (phoneNumber == null ? "null" : phoneNumber) + ", "
                    + (androidId == null ? "null" : androidId) + ", "
                    + (advertId == null ? "null" : advertId) + ", "
                    + (limitTracking == null ? "null" : limitTracking) + " }";
        }

        /**
         * The JSON constructor and toJson() share these key names, so the output of toJson() can
         * be read back.
         */
        private static String JSON_IMEI = "imei";
        private static String JSON_MEID = "meid";
        private static String JSON_ICCID = "iccid";
        private static String JSON_WIFIMAC = "wifiMac";
        private static String JSON_DEVICEID = "deviceId";
        private static String JSON_OPERATORNAME = "operatorName";
        private static String JSON_PHONENUMBER = "phoneNumber";
        private static String JSON_ANDROIDID = "androidId";
        private static String JSON_ADVERTID = "advertId";
        private static String JSON_LIMITEDTRACKING = "limitTracking";

        public DeviceIdentifiers(JSONObject json) {
            imei = json.optString(JSON_IMEI, null);
            meid = json.optString(JSON_MEID, null);
            iccid = json.optString(JSON_ICCID, null);
            wifiMac = json.optString(JSON_WIFIMAC, null);
            deviceId = json.optString(JSON_DEVICEID, null);
            operatorName = json.optString(JSON_OPERATORNAME, null);
            phoneNumber = json.optString(JSON_PHONENUMBER, null);
            androidId = json.optString(JSON_ANDROIDID, null);
            advertId = json.optString(JSON_ADVERTID, null);

            // This might not always be supplied so we need to test for that
            if (json.has(JSON_LIMITEDTRACKING)) {
                limitTracking = json.optBoolean(JSON_LIMITEDTRACKING);
            } else {
                limitTracking = null;
            }
        }

        /**
         * JSONObject.put with a null value removes the key, so null fields are left out and the
         * JSON constructor reads them back as null. Returns null only if put throws JSONException.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(JSON_IMEI, imei);
                json.put(JSON_MEID, meid);
                json.put(JSON_ICCID, iccid);
                json.put(JSON_WIFIMAC, wifiMac);
                json.put(JSON_DEVICEID, deviceId);
                json.put(JSON_OPERATORNAME, operatorName);
                json.put(JSON_PHONENUMBER, phoneNumber);
                json.put(JSON_ANDROIDID, androidId);
                json.put(JSON_ADVERTID, advertId);
                json.put(JSON_LIMITEDTRACKING, limitTracking);
                return json;
            } catch (JSONException e) {
                hotspotLog(TAG, "Exception converting DeviceIdentifiers to JSON: " + e.toString());
                return null;
            }
        }
    }

    /* Notifications */
    private void processNotifications() {
        // Reads the native mask once and handles each set flag in a fixed order: register
        // broadcast, message, core log upload, config update, templates, software update. All
        // callers in this class already hold syncObject().
        int notifyStatus = nativeHotspotNotifications(this.nativeHandle);
        hotspotLog(TAG, "processNotifications = " + notifyStatus);

        if (notifyStatus == DS_CONNECT_N_ERROR) {
            return;
        }

        if (!mDoNotRegister && (notifyStatus & DS_CONNECT_N_REGISTER) != 0) {
            hotspotLog(TAG, "Re-registering device");
            Intent intent = new Intent(ACTION_SERVER_REGISTER_NOTIFY);
            intent.setPackage(sContext.getPackageName());
            LocalBroadcastManager bcast = LocalBroadcastManager.getInstance(sContext);
            bcast.sendBroadcast(intent);
        }

        if ((notifyStatus & DS_CONNECT_N_MESSAGE) != 0) {
            hotspotLog(TAG, "Message is pending");
            String messageURL = nativeHotspotMessageURL(this.nativeHandle);
            String message = nativeHotspotMessage(this.nativeHandle);
            Intent intent = new Intent(ACTION_MESSAGE);
            if (messageURL != null) {
                intent.putExtra("url", messageURL);
            }
            if (message != null) {
                intent.putExtra("text", message);
            }
            intent.setPackage(sContext.getPackageName());
            LocalBroadcastManager bcast = LocalBroadcastManager.getInstance(sContext);
            bcast.sendBroadcast(intent);
        }

        if ((notifyStatus & DS_CONNECT_N_CORE_LOG) != 0) {
            hotspotLog(TAG, "Notification to send logs to server is pending");
            // Forced, so it uploads whatever the saved flag or mode says.
            uploadLogsToServerIfRequired(true);
        }

        if ((notifyStatus & DS_CONNECT_N_CONFIG) != 0) {
            hotspotLog(TAG, "Configuration update pending");
            // Reuses the current configuration object and ignores the return value. A failure is
            // still recorded in mConfigUpdateFailed.
            doConfigUpdate(mCoreConfiguration);
            hotspotLog(TAG, "Configuration update done");
        }

        if ((notifyStatus & DS_CONNECT_N_LOCAL_TEMPLATES) != 0) {
            this.nativeHotspotUpdateTemplates(this.nativeHandle);
        }

        if ((notifyStatus & DS_CONNECT_N_SOFTWARE) != 0) {
            SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);

            // Use the cached URL, fetching it from the library if there is none
            String url = settings.getString(SETTINGS_SOFTWARE_UPDATE_URL, null);
           
            if (url == null) {
                url = nativeHotspotSoftwareUpdateURL(this.nativeHandle);
                SharedPreferences.Editor settingsEditor = settings.edit();
                settingsEditor.putString(SETTINGS_SOFTWARE_UPDATE_URL, url);
                settingsEditor.commit();
            }

            if (url != null) {
                Intent intent = new Intent(ACTION_SOFTWARE_UPDATE);
                intent.putExtra("url", url);
                intent.setPackage(sContext.getPackageName());
                LocalBroadcastManager bcast = LocalBroadcastManager.getInstance(sContext);
                bcast.sendBroadcast(intent);
            } else {
                hotspotLog(TAG, "No update URL found");
            }
        }
    }

    private void saveCredentials(final int credId, final String username, final String password) {
        // A new HotspotScriptStore is built per call; it takes username, password and then the id.
        HotspotScriptStore scriptStore = new HotspotScriptStore(sContext);
        scriptStore.credStoreCredSet(username, password, credId);
    }

    private void deleteCredentials(final int credId) {
        HotspotScriptStore scriptStore = new HotspotScriptStore(sContext);
        scriptStore.credStoreCredDelete(credId);
    }

    /**
     * An access point
     */
    public static class WiFiNetwork {
        String mSsid;   // Hex access point SSID
        String mBssid;  // MAC address of access point
        int mSecure;    // WIFI_NETWORK_SECURITY_ values
        int mStatus;    // WIFI_NETWORK_CONNECT_ values
        int mProviderId;    // Service provider id to which this network corresponds, or Unknown

        public WiFiNetwork() { }

        // Hex SSID
        public String getHexSsid() {
            return mSsid;
        }
        public void setHexSsid(String ssid) {
            mSsid = ssid;
        }

        /*
         * Returns the SSID decoded from its hex form
         */
        public String getSsid() {
            return CoreUtils.unhexString(mSsid);
        }

        public String getBssid() {
            return mBssid;
        }
        public void setBssid(String bssid) {
            mBssid = bssid;
        }

        // Security type of the network
        public int getSecure() {
            return mSecure;
        }
        public void setSecure(int secure) {
            mSecure = secure;
        }

        public int getStatus() {
            return mStatus;
        }
        public void setStatus(int status) {
            mStatus = status;
        }

        public void setProviderId(int providerId) {
            mProviderId = providerId;
        }

        /**
         * A freshly constructed instance prints "ssid=null bssid=null secure=OPEN status=UNKNOWN
         * providerId=0", because mSecure 0 is OPEN and mStatus 0 falls to the default case.
         */
        public String toString() {
            String s = "ssid=" + mSsid;
            s += " bssid=" + mBssid;
            switch (mSecure) {
            case WIFI_NETWORK_SECURITY_OPEN: s += " secure=OPEN"; break;
            case WIFI_NETWORK_SECURITY_WEP: s += " secure=WEP"; break;
            case WIFI_NETWORK_SECURITY_WPA: s += " secure=WPA"; break;
            default: s += " secure=OTHER"; break;
            }

            switch (mStatus) {
            case WIFI_NETWORK_CONNECT_AVAIL: s += " status=AVAIL"; break;
            case WIFI_NETWORK_CONNECT_PORTAL: s += " status=PORTAL"; break;
            case WIFI_NETWORK_CONNECT_WITH_TERMS: s += " status=WITH_TERMS"; break;
            case WIFI_NETWORK_CONNECT_UNAVAIL: s += " status=UNAVAIL"; break;
            default: s += " status=UNKNOWN"; break;
            }
            s += " providerId=" + mProviderId;
            return s;
        }
    }
}
