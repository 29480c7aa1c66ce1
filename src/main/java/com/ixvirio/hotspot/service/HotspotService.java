package com.ixvirio.hotspot.service;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.util.Log;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot.CoreConfiguration;
import com.ixvirio.hotspot.core.Hotspot.DeviceIdentifiers;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotNetworkBind;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.io.File;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import android.content.BroadcastReceiver;

/**
 * Service that holds the hotspot state. Its static fields hold one shared context, instance and
 * status, so they outlive any single service instance and are seen by every caller.
 */
public class HotspotService extends Service {
	
	// Service and above layers state change related public members
	public final static String SERVICE_SCANLIST_CHANGED = "com.ixvirio.hotspot.SCANLIST_CHANGED";
	/**
	 * Public keys for status data sent to other components. They must keep their exact string
	 * values, because receivers look up the data by these keys.
	 */
	public final static String CURRENT_STATUS = "current-status";
	private final static String CURRENT_SSID = "current-ssid";
	private final static String CURRENT_BSSID = "current-bssid";
	public final static String NOTIFICATION_DISPLAY = "com.ixvirio.hotspot.ACTION.DISPLAY_NOTIFICATION"; 
	public final static String NOTIFICATION_CLEAR = "com.ixvirio.hotspot.ACTION.CLEAR_NOTIFICATION";
	public final static String HOTSPOT_STATUS = "com.ixvirio.hotspot.HOTSPOT_STATUS";
	public final static String OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.OFT_SEEN_HOTSPOT";
	/**
	 * Public status values reported outside the service. They run from -1 to 8 and must stay
	 * distinct from each other. They share numbers with the private LOGIN_/LOGOUT_/TEST_ result
	 * codes below, so never compare across the two sets.
	 */
	static public final int HOTSPOT_STATUS_ERROR = -1;
	static public final int HOTSPOT_STATUS_LOGGING_IN = 0;
	static public final int HOTSPOT_STATUS_ONLINE = 1;
	static public final int HOTSPOT_STATUS_NO_ACCOUNT = 2;
	static public final int HOTSPOT_STATUS_FAILED = 3;
	static public final int HOTSPOT_STATUS_LOGGING_OUT = 4;
	static public final int HOTSPOT_STATUS_LOGGED_OUT = 5;
	static public final int HOTSPOT_STATUS_NO_CONNECTIVITY = 6;
	static public final int HOTSPOT_STATUS_CELLULAR = 7;
	static public final int HOTSPOT_STATUS_TEST_STARTED = 8;
	static public final String LOCATION_BSSID = "location-bssid";
	static public final String HOTSPOT_SERVICE_CREATION_TIME = "hotspot-service-creation-time";
	public static final String HOTSPOT_SERVICE_ACCUMULATED_WAIT_TIME = "hotspot-service-accumulated-wait-time";
	public static final String SLIDER_POLICY_UPDATED = "com.ixvirio.curator.Action.SLIDER_POLICY_UPDATED";
	private static final String SLIDER_POLICY_UPDATED_POS = "com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION";
	private static final String SLIDER_POLICY_UPDATED_CONFIG = "com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION";

	//key-value pairs in settings
	public static final String SETTINGS_BUNDLE = "hotspotservice";	
	/**
	 * Keys of stored preferences. Renaming one changes the stored key, so values already saved
	 * under the old name are no longer found.
	 */
	public final static String SETTINGS_NEXT_EULA_NOTIFICATION_TIME="next-eula-notification-time";
	public final static String SETTINGS_CPID="cpid";
	public final static String SETTINGS_DEVICE_ID="device-id";
	public final static String SETTINGS_PHONE_NUMBER="phonenumber";
	public final static String SETTINGS_PHONE_NUMBER_HASH="pnhash";
	public final static String SETTINGS_AUTO_CONNECT="auto-connect";
	public final static String SETTINGS_PASSIVE_MODE="passive";
	public final static String SETTINGS_REPORT_LOCATIONS="report-locations";
	public final static String SETTINGS_FIRST_SCAN_PROCESSED="first-scan-processed";
	public final static String SETTINGS_EULA_SCREEN_DISPLAYED="eula-screen-displayed";
	public final static String SETTINGS_EULA_NOTICE_DISPLAYED="eula-notice-displayed";
	public final static String SETTINGS_NOTIFICATIONS="notifications-enabled";
	public final static String SETTINGS_RADIO_CONTROL="radio-control-enabled";
	public final static String SETTINGS_TRY_NEW_NETWORKS = "try_new_networks";
	public final static String SETTINGS_NEXT_SCAN_TIME="next-scan-time";
	public static final String SETTINGS_LAST_QOS_COUNT_WIFI = "last-qos-count-wifi";
	public static final String SETTINGS_LAST_QOS_COUNT_MOBILE = "last-qos-count-mobile";
	public final static String SETTINGS_FAILED_QOS_BSSID = "failed-qos-bssid";
	public final static String SETTINGS_USER_WIFI_DISABLING_ALARM_TIME = "user-wifi-disabling-alarm-time";
	public final static String SETTINGS_RADIO_CONTROL_MONITOR_ALARM_TIME = "radio-control-monitor-alarm-time";
	public final static String SETTINGS_ENABLE_WIFI_COUNT = "enable-wifi-count";
	public final static String SETTINGS_DISABLE_WIFI_COUNT = "disable-wifi-count";
	public final static String SETTINGS_ENABLE_WIFI_FAILURE_DELAY = "enable-wifi-failure-delay";
	public final static String SETTINGS_GLOBAL_TC_ACCEPTED = "global-tc-accepted";
	/**
	 * Three-state acceptance value. 0 (unknown) is the neutral starting value, and the accepted
	 * and declined values have opposite signs.
	 */
	public final static int GLOBAL_TC_UNKNOWN = 0;
	public final static int GLOBAL_TC_ACCEPTED = 1;
	public final static int GLOBAL_TC_DECLINED = -1;
	public final static String SETTINGS_HND_SERVER = "hnd-server-enabled";
	public final static String SETTINGS_HND_CLIENT = "hnd-client-enabled";
	/**
	 * This key has the same string as OFFLOAD_WIFI_CONNECTION_COUNT, so both constants read and
	 * write the same stored value.
	 */
	public final static String SETTINGS_CONNECTION_COUNT = "wifi-connection-count";
	/**
	 * This is the same key as SETTINGS_CONNECTION_COUNT, not a separate counter.
	 */
	public final static String OFFLOAD_WIFI_CONNECTION_COUNT = "wifi-connection-count"; 
	public final static String SETTINGS_LAST_AGGREGATE_REPORT = "last-aggregate-report";
	public final static String SETTINGS_NEXT_AGGREGATE_REPORT = "next-aggregate-report";

	/**
	 * How the phone number is handled. MDN_NEVER is 999, kept far from the other values so it
	 * cannot be mistaken for them.
	 */
	static public final int MDN_PLAIN_TEXT = 0;
	static public final int MDN_HASHED = 1;
	static public final int MDN_NEVER = 999;
	static public final int LOCATION_UPDATE_MIN_TIME    = 30000;
	static public final int LOCATION_UPDATE_MIN_DISTANCE= 10;  // in meters
	/**
	 * This is 60000, one minute if read in milliseconds.
	 */
	private static final int MAX_FIX_AGE = 60000; // one minute

	private final static String LOGGED_IN_RESULT = "result";
	private final static String MANUAL_CONNECT = "manual-connect";
	private final static String BYPASS_BLACKLIST = "bypass-blackist";
	private final static String CLEAR_BLACKLIST = "clear-blacklist";
	private final static String REPORT_FAILURES = "report-failures";
	private final static String REENABLE_ABC = "reenable-abc";
	/**
	 * Action string for a separate intent, kept private to this class.
	 */
	private final static String VPN_REGISTERED = "com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED";
	/**
	 * Public action strings. Anyone that sends or filters these intents must use the exact same
	 * values.
	 */
	public final static String DO_NOTHING = "com.ixvirio.hotspot.DO_NOTHING";
	public final static String DO_LOGIN = "com.ixvirio.hotspot.DO_LOGIN";
	public final static String DO_MANUAL_LOGIN = "com.ixvirio.hotspot.DO_MANUAL_LOGIN";
	public final static String DO_LOGOUT = "com.ixvirio.hotspot.DO_LOGOUT";
	public final static String DO_BLACKHOLE_SIGNIN = "com.ixvirio.hotspot.DO_BLACKHOLE_SIGNIN";
	public final static String DO_DISPLAY_TC = "com.ixvirio.hotspot.DO_DISPLAY_TC";
	public final static String DO_OFT_SEEN_HOTSPOT_FLOW = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW";
	public final static String DO_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED";
	public final static String DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED";
	public final static String DO_SCAN = "com.ixvirio.hotspot.DO_SCAN";
	public final static String DO_UPDATE = "com.ixvirio.hotspot.DO_UPDATE";
	public final static String DO_ENABLE_WIFI_CONNECTION_ALARM = "com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM";
	public static final String DO_REPORT_ALARM = "com.ixvirio.hotspot.DO_REPORT_ALARM";

	/**
	 * Internal action names that the service receives. They must stay unique, or two events would
	 * be handled as one.
	 */
	public static final String SERVICE_CELL_SERVICE_STATE = "com.ixvirio.hotspot.HotspotService.CellServiceState";
	public static final String SERVICE_EULA_SCREEN_STATE = "com.ixvirio.hotspot.HotspotService.EulaScreenState";	
	public static final String SERVICE_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.EULANoticeCleared";
	public static final String SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared";
	public final static String SERVICE_LOGIN = "com.ixvirio.hotspot.HotspotService.Login"; 
	public final static String SERVICE_LOGOUT = "com.ixvirio.hotspot.HotspotService.Logout";
	public final static String SERVICE_INVALID_CARRIER = "com.ixvirio.hotspot.HotspotService.InvalidCarrier";
	public final static String SERVICE_AIRPLANE_MODE_CHANGE = "com.ixvirio.hotspot.HotspotService.AirplaneModeChange";
	public final static String SERVICE_BOOT_COMPLETED = "com.ixvirio.hotspot.HotspotService.BootCompleted";
	public final static String SERVICE_ADD_BLACKLIST = "com.ixvirio.hotspot.HotspotService.AddBlacklist";
	public final static String SERVICE_CLEAR_BLACKLIST = "com.ixvirio.hotspot.HotspotService.ClearBlacklist";
	public final static String SERVICE_DELETE_BLACKLIST = "com.ixvirio.hotspot.HotspotService.DeleteBlacklist";
	public final static String SERVICE_TRIGGER_DISABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerDisableWifi";
	public final static String SERVICE_TRIGGER_ENABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerEnableWifi";
	public final static String SERVICE_ENABLE_WIFI_CONNECTION_ALARM = "com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm";
	public final static String SERVICE_DISABLE_WIFI_QA_MODE = "com.ixvirio.hotspot.qa.TRIGGER_DISABLE_WIFI";
	public final static String SERVICE_AP_STATE = "com.ixvirio.hotspot.HotspotService.APState";
	public final static String SERVICE_DISPLAY_TC = "com.ixvirio.hotspot.HotspotService.DisplayTC";
	public final static String SERVICE_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.DisconnectOccurred";
	public final static String SERVICE_BLACKLIST_CURRENT = "com.ixvirio.hotspot.HotspotService.BlacklistCurrent";
	public final static String SERVICE_POOR_SIGNAL_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired";
	public final static String SERVICE_CONNECT_TO = "com.ixvirio.hotspot.HotspotService.ConnectTo"; 
	public final static String SERVICE_LOCATION = "com.ixvirio.hotspot.HotspotService.LocationAvail";
	public final static String SERVICE_NETWORK_STATE_CHANGE = "com.ixvirio.hotspot.HotspotService.NetworkState";
	public final static String SERVICE_WIFI_NETWORK_STATE_CHANGE = "com.ixvirio.hotspot.HotspotService.WifiNetworkState";
	public final static String SERVICE_WIFI_STATE = "com.ixvirio.hotspot.HotspotService.WiFiState";
	public final static String SERVICE_SIGNAL_STRENGTH = "com.ixvirio.hotspot.HotspotService.SignalStrength";
	public final static String SERVICE_SYSTEM_SHUTTING_DOWN = "com.ixvirio.hotspot.HotspotService.SystemShutdown";
	public final static String SERVICE_POWER_CONNECTED = "com.ixvirio.hotspot.HotspotService.PowerConnected";
	public final static String SERVICE_POWER_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.PowerDisconnected";
	public final static String SERVICE_CURRENT_QOS_SCORE = "com.ixvirio.hotspot.HotspotService.CurrentQosScore";
	public final static String SERVICE_USER_ACTIVITY = "com.ixvirio.hotspot.HotspotService.UserActivity";
	public final static String SERVICE_DISABLE_NETWORK = "com.ixvirio.hotspot.HotspotService.DisableNetwork";
	public final static String SERVICE_REPORT_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.ReportAlarmFired"; 
	public final static String SERVICE_UPDATE_PROFILE = "com.ixvirio.hotspot.HotspotService.StartProfileUpdate";
	public final static String SERVICE_SCHEDULER_ALARM_EVENT = "com.ixvirio.hotspot.SchedulerAlarmEvent";
	public final static String SERVICE_SCHEDULER_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired";
	public final static String SERVICE_OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow";
	public final static String SERVICE_START_EXTERNAL_TRIGGER_TIMER = "com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer";
	public final static String SERVICE_UPDATE_UI_VIEW_PAGES = "com.ixvirio.hotspot.HotspotService.UpdateUIViewPages";
	public final static String SERVICE_ALARM_TASK = "com.ixvirio.hotspot.HotspotService.AlarmTask";

	// Service alarm related members
	public final static String ANALYTICS_ALARM_EVENT = "com.ixvirio.hotspot.HotspotService.AnalyticsAlarmEvent";
	/**
	 * Alarm action and extra name. The alarm sender and the handler must agree on both strings.
	 */
	public final static String ANALYTICS_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired";	
	public final static String DO_ALARM_TASK = "com.ixvirio.hotspot.AlarmTaskAction";
	public final static String EXTRA_ALARM_TASK = "task";
	/**
	 * 30*24*60*60 = 2,592,000 seconds, about a month, which fits easily in an int.
	 */
	private final static int MAX_REPORTING_INTERVAL = 30*24*60*60;  // a month in seconds
	private final static int ALIVE_CHECK_TIMEOUT = 30;
	/**
	 * Task names for the daily, weekly and monthly usage summaries. They are passed as values, so
	 * each one must be distinct.
	 */
	private static final String USAGE_SUMMARY_WEEK_TASK = "usageSummary.Week";
	private static final String USAGE_SUMMARY_MONTH_TASK = "usageSummary.Month";
	private static final String USAGE_SUMMARY_DAY_TASK = "usageSummary.Day";

	//Various Service statistics related variables
	public final static String LAST_UPDATE_TIME= "last-update-time";

	/**
	 * Keys that hold details of a pending terms prompt.
	 */
	private final static String TC_SSID = "tc-ssid";
	private final static String TC_BSSID = "tc-bssid";
	private final static String TC_URL = "tc-url";
	private final static String TC_MSG = "tc-msg";
	private final static String TC_SCAN_STRIKES = "tc-scan-strikes";

	public static String appLogFileName = "";
	/**
	 * Shared lock object. Being static, it is one monitor for every instance of the service.
	 */
	private static Object mThreadWaitObj = new Object(); 
	private final static String SINGLE_QOS = "single-qos";	
	/**
	 * Private result codes for login, logout and test. They are numbered 0 to 11 and do not match
	 * the public HOTSPOT_STATUS_ numbering. For example, 8 means TEST_SUCCESSFUL here but
	 * HOTSPOT_STATUS_TEST_STARTED there.
	 */
	private static final int TEST_FAILED = 9;
	private static final int TEST_STARTED = 10;
	private static final int TEST_SUCCESSFUL = 8;
	private static final int LOGOUT_SUCCESSFUL = 7;
	private static final int LOGOUT_FAILED = 5;
	private static final int LOGOUT_STARTED = 6;
	private static final int LOGIN_STARTED = 0;
	private static final int LOGIN_FAILED = 1;
	private static final int LOGIN_NO_ACCOUNT = 2;
	private static final int LOGIN_NONE_REQUIRED = 3;
	private static final int LOGIN_SUCCESSFUL = 4;
	private static final int LOGIN_NEED_TC_ACCEPT = 11;
	private static final String TAG = "HotspotService";
	/**
	 * Message kinds for the service queue. Each must be a different number.
	 */
	final static int ON_START_MSG=0;
	final static int ON_RECEIVE_MSG=1;
	final static int STOP_LOOPER_MSG=2;
	/**
	 * Longest wait on the message queue, 1000.
	 */
	final static int MSG_QUEUE_MAX_WAIT=1000;
	/**
	 * 2 * 60 * 1000 = 120000, two minutes in milliseconds. It is declared long so sums with other
	 * times do not overflow.
	 */
	private static final long TWO_MINUTES = 120000;
	/**
	 * QoS test modes, numbered 0 to 2.
	 */
	static final int QOS_MODE_CVN_ONLY = 0;
	static final int QOS_MODE_LONG_PERIOD = 1;
	static final int QOS_MODE_SHORT_PERIOD = 2; 
	/**
	 * Static references, shared by every caller in the process, that stay set until they are
	 * reassigned.
	 */
	static Context mContext = null;
	static HotspotService mServiceContext = null;
	/**
	 * The status starts as HOTSPOT_STATUS_ERROR until a real status is set.
	 */
	private static int mCurrentStatus = HOTSPOT_STATUS_ERROR;
	/**
	 * Scanning is assumed to be on from the start.
	 */
	static boolean mIsScanning = true;
	/**
	 * Static flag, shared by every instance, that can be set and read atomically across threads.
	 */
	private static final AtomicBoolean wasSignalled = new AtomicBoolean(false);
	int EWFN_CPID;
	private Thread mServiceThread = null;

	Hotspot mHotspot = null;
	HotspotConnectionHistory mHotspotConnectionHistory = null;
	private HotspotScheduler mHotspotScheduler = null;
	HotspotRadioControl mHotspotRadioControl = null;

	private Handler mHandler = null;
	private VpnControllerPwf mVpnControllerPwf = null;
	private boolean mDoHotspotLogin = false;
	private boolean mDoHotspotLogout = false;
	/**
	 * Atomic flags, because they are set and read from different threads. The two network flags
	 * are static and shared.
	 */
	private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
	private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
	private NetworkInfo mNetworkStateChangeInfo;
	private boolean mScanResultsAvail = false;
	private AtomicBoolean mLocationAvail = new AtomicBoolean(false);
	private boolean mServiceStopRequested = false;
	private boolean mTestNetwork = false;
	private boolean mIntentDisabledWifi = false;
	private boolean mInitialQoSTest = false;
	public boolean mDoQoSCheckAtLoginComplete = false;
	WiFiManager mWm = null;
	private LocationManager mLm = null; 
	private Timer mLocTimer = null;
	private HotspotBroadcastReceiver mBroadcastReceiver;
	Location mLastFix = null;
	boolean mDisconnectOccurred = false;
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
	HotspotStatistics mHotspotStatistics = null;
	IntelligentNetworkManager mIntelligentNetworkManager = null;
	private HysteresisHelper mWifiConnectivityOverride = null;
	HotspotQoE.WifiQoEOverride mWifiQoEOverride = null; 
	private HotspotQoE mHotspotQoE = null;
	private HotspotSessionReporter mSessionReporter = null;
	private Alarm mUsageSummaryDailyUpdateAlarm;
	private Alarm mUsageSummaryMonthlyUpdateAlarm;
	private Alarm mUsageSummaryWeeklyUpdateAlarm;
	public boolean mEulaNoticeDisplayed = false;
    /**
     * Count of worker threads still running, changed atomically.
     */
    AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    Timer mConnectToTimer = null;
    private HotspotConnectivityStateStore mConnStore = null;
    HotspotOftSeenStore mOftSeenStore = null;
    private boolean mClearBlacklist = false;
    boolean mProcessingFix = false;
    /**
     * Kind of the last location fix (Hotspot.FIX_INITIAL until the core settled one).
     */
    private int mCurrentFix = Hotspot.FIX_INITIAL;

	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private String mLocationBssid = null;

	private String mTCSsid = null;
	private String mTCBssid = null;
	private Bundle mTCBundle = null;
	/**
	 * Number of scans counted against the pending terms network, starting at 0.
	 */
	private int mTCScanStrikes = 0;

	Thread mAutoSignupThread = null;
	private boolean mRegistrationResultPending = false;
	/**
	 * This is final with no initializer, so every constructor must assign it exactly once.
	 */
	private final boolean mNewScheduler;
	long mAliveCheckStart = 0;
	public boolean mDoingPeriodicAliveCheck = false; 
	private boolean mDoingPassiveModeReport = false;
	private boolean mEvalModeAvailable = false;
	private AnalyticsReporter mAnalyticsReporter = null;
    private HotspotNetworkCallback mNetworkCallback = null;

    private static MobileAnalyticsManager mAwsAnalytics;

	private boolean stopFlag = false;
	private boolean mLoginRunning = false;
	Timer mAliveCheckTimer = null;
	Thread mAliveCheckThread = null;
	Thread mReportThread = null;
	private HotspotAnalytics mAnalytics = null;
	HotspotPostLoginInfo mPostLoginInfo = new HotspotPostLoginInfo();
	/**
	 * The count of AP state changes starts at 1, not 0.
	 */
	private int numAPStateChangeReceived = 1;
	HotspotPolicy mHotspotPolicy = null;	
	Geocoder mGeocoder = null;
	private Thread mMessageQueueThread = null;
	HotspotMQueue mMq = null;
	private boolean mServiceLooperRun = true;
	private HashMap<String, String> mAliveCheckHeaders = null;
    private LocationListener mLocListener = new ServiceLocationListener(this);
    boolean mLoginSuccess = false;
    /**
     * These two lock objects are final and made with the service, before any thread uses them.
     */
    final Object wifiNetworkLock = new Object();
    final Object cellularLock = new Object();
	/**
	 * Start id kept atomic, because it may be updated from more than one thread.
	 */
	private AtomicInteger mStartId = new AtomicInteger(0);
	SchedulerForScanList mScanListScheduler = new SchedulerForScanList(false);

	/**
	 * These are final and made with the service.
	 */
	private final PhoneStateListener mPhoneStateListener = new CallStateListener(this);
	private final UpdateDbMonitor updateDbMonitor = new UpdateDbMonitor();
	private final Object UPDATE_LOCK = new Object();
	
	SchedulerForPeriodicLogin mPeriodicLoginScheduler = new SchedulerForPeriodicLogin(false);

	public HotspotService() {
			mNewScheduler = false;

	}

	/**
	 * Connects to the given hotspot.
	 *
	 * @param ssid
	 *            the hotspot's SSID
	 * @param bssid
	 *            the hotspot's BSSID
	 * @param bypassBlacklist
	 *            true if we should make this connect attempt by bypassing
	 *            blacklist false otherwise
	 */
	final void _connectTo(String ssid, String bssid, boolean bypassBlacklist) {
		Hotspot.hotspotLog("HotspotService", "connectTo " + ssid + " " + bssid);

		if (ssid == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
			return;
		}

		if (bssid == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
			return;
		}

		List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
		if (configuredNets == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo configuredNets is null!");
			return;
		}

		// The bypass flag and the connection timer are set before the blacklist entry is removed
		// and the network is enabled.
		setBypassBlacklist(bypassBlacklist);
		startConnectionTimer(ssid, bssid);

		// If the connectTo is for the network selected for TC handling,
		// hide the TC notification.
		if (mTCSsid != null && mTCBssid != null) {
			// After hiding the T&C notice, control falls through so the blacklist entry is still
			// cleared for this BSS.
			if (ssid.equals(mTCSsid) && bssid.equals(mTCBssid)) {
				Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
				HotspotNotificationManager.getInstance().hideTCNotification();

				// Fall through to clear blacklist entry for this bss so we are
				// able to join
			}
		}

		if (isInBlacklist(ssid, bssid)) {
			Hotspot.hotspotLog("HotspotService", "connectTo removing from blacklist");
			deleteFromBlacklist(ssid, bssid);
		}

		// For a configured network, the first matching configuration is enabled with disableOthers
		// set to true, and the method returns.
		if (isNetworkConfigured(ssid)) {
			for (WifiConfiguration wc : configuredNets) {
				if (wc == null || wc.SSID == null) {
					continue;
				}

				String wcssid = HotspotUtil.hexSSID(wc.SSID);
				if (ssid.equals(wcssid)) {
					Hotspot.hotspotLog("HotspotService", "AC auto connect start connecting to " + ssid + " " + bssid);
					mWm.enableNetwork(wc.networkId, true);
					return;
				}
			}
		} else {
			// An unconfigured network only gets a new profile entry here. It is not enabled in
			// this call.
			HotspotProfile profile = new HotspotProfile();
			profile.ssid = ssid;
			HotspotRadioControl.addNetworkEntry(mContext, profile, true);
			Hotspot.hotspotLog("HotspotService", "connectTo: network not configured");
		}
	}

	/**
	 * Marks the network given as permanently blacklisted. If it is a
	 * configured network, removes it and reconnects.
	 *
	 * If the network is the current Terms & Conditions network, clears
	 * the corresponding state (hide notification and clear internal tracking).
	 *
	 * @param ssid hotspot's SSID
	 * @param bssid the hotspot's BSSID
	 */
	final void _disableNetwork(String ssid, String bssid, boolean isGlobalTCood) {
		// The network is marked permanently blacklisted even when the list of configured networks
		// cannot be read.
		getScanList().setBlacklistedPermanently(new SSID(ssid), bssid);

		List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
		if (configuredNets == null) {

			// No configured nets to evaluate
			Hotspot.hotspotLog("HotspotService", "No configured nets!?");
			return;
		}

		// If we receive a disable network that matches the TC network,
		// then hide the TC notification and clear its state.
		boolean exists = false;
		// For a global T&C request, the T&C notice and its state are left untouched.
		if (!isGlobalTCood) {
			if (mTCSsid != null && ssid != null) {
				if (mTCSsid.equals(ssid)) {
					Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
					HotspotNotificationManager.getInstance().hideTCNotification();

					// Reset our temp state on the TC network
					setTCNetwork(null, null, null, 0);
				}
			}
		}

		// Check if this is a configured network. If it is, remove it
		for (WifiConfiguration wifiConfiguration : configuredNets) {
			if (wifiConfiguration == null) {
				continue;
			}
			if (wifiConfiguration.SSID != null) {
				String wifiConfigSsid = HotspotUtil.hexSSID(wifiConfiguration.SSID);
				// Every configuration whose SSID matches is removed, not just the first one.
				if (ssid.equals(wifiConfigSsid)) {
					exists = true;

					// Blitz network configuration
					removeNetwork(wifiConfiguration, true);
				}
			}
		}

		// A reconnect happens only if at least one configuration was removed.
		if (exists) {
			reconnect();
		}
	}

	private void addPermissionsInfo(AnalyticsEvent event) {
		event.addAttribute("permission_coarse_location", permissionState(Manifest.permission.ACCESS_COARSE_LOCATION));
		event.addAttribute("permission_fine_location", permissionState(Manifest.permission.ACCESS_FINE_LOCATION));
		event.addAttribute("permission_phone_state", permissionState(Manifest.permission.READ_PHONE_STATE));
	}

	private String appInstaller() {
		String result = "unavailable";
		try {
			Context context = getApplicationContext();
			String thisPackage = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(thisPackage, 0 /* no flags */);

			// Updated system apps also carry FLAG_SYSTEM, so the updated case must be tested
			// first.
			if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				// This is a system app that has been updated
				result = "updated-system";
			} else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				// This is a system app
				result = "system";
			} else {
				String installer = pm.getInstallerPackageName(thisPackage);
				// A null or empty installer name is reported as side-loaded.
				if (installer != null && installer.length() > 0) {
					result = "installed-by:" + installer;
				} else {
					// No installer package name: treated as side-loaded
					result = "side-loaded";
				}
			}
			return result;
		} catch (Exception ex) {
			// No action
		}
		// Any failure in the lookup returns "unavailable".
		return result;
	}

	private String atSDRoot(String item) {
		// The item name is appended to the external storage root with the platform separator.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + item;
	}

	private void bootStrapSchedulerTasks() {
		// Nothing is scheduled at startup when auto-connect is disabled.
		if (autoConnectEnabled()) {

			HotspotScheduler.HotspotSchedulableTask task = new HotspotStatsUpdateTask(this);
			if (task != null) {
				long nextScheduleTime = task.getNextScheduleTime();
				// Tasks that report INVALID_SCHEDULE_TIME are not scheduled.
				if (nextScheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
					HotspotScheduler.HotspotSchedulerItem schedItem = task.getSchedulerItem();
					mHotspotScheduler.rescheduleItem(schedItem, nextScheduleTime);
					Hotspot.hotspotLog("HotspotService",
							"bootStrapSchedulerTasks scheduling " + task.getType() + " for " + schedItem.getScheduledTime());
				}
			}

			if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled")) {
				mHotspotStatistics.scheduleThroughputTest();
			}

			task = new HotspotHNDTask(this);
			if (task != null) {
				long nextScheduleTime = task.getNextScheduleTime();
				if (nextScheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
					HotspotScheduler.HotspotSchedulerItem schedItem = task.getSchedulerItem();
					mHotspotScheduler.rescheduleItem(schedItem, nextScheduleTime);
					Hotspot.hotspotLog("HotspotService",
							"bootStrapSchedulerTasks scheduling " + task.getType() + " for " + schedItem.getScheduledTime());
				}
			}

			task = new ServiceHealthCheckTask(this);
			if (task != null) {
				long nextScheduleTime = task.getNextScheduleTime();
				if (nextScheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
					HotspotScheduler.HotspotSchedulerItem schedItem = task.getSchedulerItem();
					mHotspotScheduler.rescheduleItem(schedItem, nextScheduleTime);
					Hotspot.hotspotLog("HotspotService",
							"bootStrapSchedulerTasks scheduling " + task.getType() + " for " + schedItem.getScheduledTime());
				}
			}
		}
	}

	/**
	 * Construct a String representation of the scan results and submit to hotspot.
	 */

	private void buildLocationReport(List<ScanEntry> sl) {
		if (sl == null) {
			return;
		}

		if (!haveLocationPermission()) {
			Hotspot.hotspotLog("HotspotService", "buildLocationReport: no location permission");
			return;
		}

		SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		// Location reporting is on by default and is turned off only when the preference is
		// explicitly false.
		boolean reportLocation = pref.getBoolean("report-locations", true);
		if (!reportLocation)
			return;

		// If mLastFix doesn't have accuracy, then its pretty much useless
		if (!mLastFix.hasAccuracy())
			return;

		// A fix whose accuracy radius is larger than the policy's "gps-min-accuracy" is rejected,
		// so a bigger number here means a worse fix.
		if (mLastFix.getAccuracy() > mHotspotPolicy.getValueInteger("gps-min-accuracy"))
			return;
		String bssscanlist = "";

		// We have a valid location fix and a list of hotspots to report. Stop
		// any further location updates and proceed to send the report to
		// hotspot.
		// Remove updates from location provider.
		mLm.removeUpdates(mLocListener);

		// The counter is decremented only when a location timer actually existed. The field is
		// then cleared so the next call cannot decrement it a second time.
		if (mLocTimer != null) {
			try {
				mLocTimer.cancel();
				mOutstandingThreads.decrementAndGet();
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "Exception canceling location timer: " + e.toString());
			}
			mLocTimer = null;
		}

		int sz = sl.size();
		for (int i = 0; i < sz; i++) {
			ScanEntry sr = sl.get(i);
			// Entries are joined with ':' after every entry except the last. Each entry reads
			// "ssid,bssid,rssi,secure", where secure is 1 or 0. For two entries this gives
			// "A,b1,-60,1:" followed by "B,b2,-70,0".
			boolean isend = (i + 1 == sz) ? true : false;

			String bssid = "";
			if (!isend) {
				bssid += ":"; // separator
			}

			boolean secure = CoreUtils.hasSecureCapabilities(sr.capabilities);

			// An entry with a null field is logged and skipped, and the rest of the list is still
			// built.
			try {
				bssscanlist += sr.ssid.getString() + "," + sr.bssid + "," + sr.rssi + "," + (secure ? 1 : 0) + bssid;
			} catch (NullPointerException e) {
				Hotspot.hotspotLog("HotspotService", "Null pointer processing scan list entry (skipping)");
			}
		}

		try {
			long lut = lastUpdateTime();
			// A stored time of 0 means no report has been sent yet. Otherwise a report goes out
			// only after 300000 ms (five minutes) have passed since the last one. For example,
			// with lut = 1000000, the next report can go out once the clock passes 1300000.
			if (lut == 0 || System.currentTimeMillis() > lut + 300000L) {
				Hotspot.hotspotLog("HotspotService", "location report from " + mLastFix + " with list " + bssscanlist + " ssid " + mCurrentSsid + " bssid " + mCurrentBssid);
				mHotspot.hotspotLocationUpdate(mLastFix.getLatitude(), mLastFix.getLongitude(),
						mLastFix.getAltitude(), mLastFix.getAccuracy(), bssscanlist, new SSID(mCurrentSsid), mCurrentBssid);
				setLastUpdateTime(System.currentTimeMillis());
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "location report exception: " + e);
		}
	}

	private void cancelConnectionTimer() {
		if (mConnectToTimer != null) {
			try {
				Hotspot.hotspotLog("HotspotService", "connectTo() canceling previous timer");
				mConnectToTimer.cancel();
			} catch (Exception e) {
				// do nothing
			} finally {
				mConnectToTimer = null;
				mOutstandingThreads.decrementAndGet();
			}
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void cancelEULANoticeAlarm() {
		SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The value -1 marks that no EULA notice is scheduled. The preference is committed before
		// the alarm itself is pushed out.
		editor.putLong("next-eula-notification-time", -1);
		editor.commit();

		PendingIntent pi = getEULANoticePendingIntent();
		cancelEULANoticeAlarm(pi);
	}

	private void cancelEULANoticeAlarm(PendingIntent pi) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Push the alarm out to the far future
		alarmManager.set(AlarmManager.RTC, Long.MAX_VALUE, pi);
	}

	private void cancelSchedulerAlarm() {
		PendingIntent pi = getAlarmPendingIntent();
		cancelSchedulerAlarm(pi);
	}

	private void cancelSchedulerAlarm(PendingIntent pi) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Push the alarm out to the far future
		alarmManager.set(AlarmManager.RTC, Long.MAX_VALUE, pi);
	}

	/**
	 * This method will either trigger regular auto-sign (if it looks like we have not signed up
	 * yet) or validation of CPID.
	 */
	private synchronized void checkAutoSignup() {
		// Nothing is done in airplane mode, neither signup nor the CPID check.
		if (HotspotRadioControl.isAirplaneMode(mContext)) {
			// if mode is in airplane mode then do nothing.
			return;
		}
		Boolean autoSignup = ResourceHelper.getBoolean(mContext, "auto_signup");
		// A null "auto_signup" resource counts as disabled. A new signup thread starts only when
		// none exists and no registration result is pending.
		if (!isSignupComplete(mContext) && autoSignup != null && autoSignup && (mAutoSignupThread == null)
				&& !mRegistrationResultPending) {
			mAutoSignupThread = new AutoSignupThread(this);
			// The counter is raised before start() so the thread cannot decrement it before it has
			// been counted.
			mOutstandingThreads.incrementAndGet();
			mAutoSignupThread.start();
		} else {
			// If CPID has changed, we need to do it all over again:
			if (cpidChanged()) {
				handleCpidChange();
			}
		}
	}

	/**
	 * Determine if any RC wifi triggers should be activated. For now, only
	 * screen re-lock.
	 *
	 * This is expected to be run each time we have user activity.
	 */
	private void checkRCWifiTiggers() {

		// If screen lock is on and wifi is off, re-enable wifi
		if (mHotspotRadioControl.isRadioControlScreenLockingEnabled()) {
			if (mWm == null || !mWm.isWifiEnabled()) {
				Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - user activity");
				// Scan counts are reset only when the trigger actually re-enabled wifi.
				if (mHotspotRadioControl.triggerEnableWifi(HotspotRadioControl.TRIGGER_USER_ACTIVITY, false)) {
					// One scan fewer than the two hysteresis limits added together. For example, a
					// valid limit of 3 and a missed limit of 2 give 4 scans.
					int screenUnlockScans = mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit")
							+ mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") - 1;
					mHotspotRadioControl.setRemainingScreenUnlockScans(screenUnlockScans);
					mHotspotRadioControl.initializeRadioControlScans();
				}
			}
		}
	}

	/**
	 * Starts a new service thread if none is running.
	 */
	final synchronized void checkServiceThread() {
		// A thread that has finished is replaced, so there is at most one live service thread from
		// this method.
		if (mServiceThread == null || !mServiceThread.isAlive()) {
			mServiceThread = new ServiceThread(this);
			mServiceThread.start();
		}
	}

	/**
	 * Forgets the T&C network state if the given SSID (and BSSID, when not
	 * null) match it.
	 */
	private void clearTCStateIfMatch(String ssid, String bssid) {
		Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch " + ssid + " " + bssid);
		if (ssid == null) {
			return;
		}
		// With no BSSID, the T&C state is matched on SSID alone. With a BSSID, both must match.
		if (bssid == null) {
			if (mTCSsid != null && mTCSsid.equals(ssid)) {
				Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs with bssid null");
				HotspotNotificationManager.getInstance().hideTCNotification();

				// The blacklist entry is removed before the T&C fields are reset, because it is
				// keyed on them.
				deleteFromBlacklist(mTCSsid, mTCBssid);
				setTCNetwork(null, null, null, 0);
			}
		} else {
			if (mTCSsid != null && mTCBssid != null && mTCSsid.equals(ssid) && mTCBssid.equals(bssid)) {
				Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs");
				HotspotNotificationManager.getInstance().hideTCNotification();

				deleteFromBlacklist(mTCSsid, mTCBssid);
				setTCNetwork(null, null, null, 0);
			}
		}
	}

	private void completeOnCreate() {
		SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

		mConnStore = new HotspotConnectivityStateStore(mContext);
		// mConnStore is left null when the database cannot be opened, so every user of it must
		// check for null.
		if (!mConnStore.dbOpen()) {
			mConnStore = null;
		}

		mOftSeenStore = HND.getInstance().getStore();

		// If the EULA notice message can be cleared and a notification is
		// needed, reset the displayed state.
		if (ResourceHelper.getBoolean(mContext, "eula_notification_clearable")) {
			// The displayed flag is reset and persisted only when the notice is clearable and a
			// notice is still needed.
			if (HotspotNotificationManager.getInstance().eulaNotifyNeeded()) {
				mEulaNoticeDisplayed = false;
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
				editor.commit();
			}
		}

		mGeocoder = new Geocoder(mContext);

		boolean connected = CoreUtils.isWifiConnected(mContext, null);
		boolean autoConnectEnabled = autoConnectEnabled();

		// Schedule scans only if auto-connect is enabled and device is not
		// connected to a network.
		if ((mWm != null) && mWm.isWifiEnabled() && !connected && autoConnectEnabled) {

			Hotspot.hotspotLog("HotspotService", "onCreate scheduling scanning");

			scheduleScanTask(true);
		} else {

			// When already connected, a single scan is started instead of the scheduled task.
			if (connected) {
				initWifiScan();
			}
			Hotspot.hotspotLog("HotspotService", String.format("onCreate not scheduling scanning (wifi %s, autoconnect %s)", connected ? "connected" : "disconnected", autoConnectEnabled ? "enabled" : "disabled"));

		}
	}

	@SuppressLint("CommitPrefEdits")
	final boolean cpidChanged() {
		SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		// The value -1 means no CPID has been stored yet. On that first call the current CPID is
		// saved and the method reports no change.
		int oCpid = pref.getInt("cpid", -1);
		// If no CPID has been stored yet, store the current one
		if (oCpid == -1) {
			oCpid = EWFN_CPID;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("cpid", EWFN_CPID);
			editor.commit();
		}

		if (oCpid == EWFN_CPID) {
			return false;
		}
		return true;
	}

	private void doAlarmTask(Intent intent) {
		String task = intent.getStringExtra("task");
		Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "doAlarmTask: " + task + " called");

		// First check if feature has been disabled since alarms is fired off
		// can't easily cancel all future alarm schedules
		if (!UsageSummary.isFeatureEnabled(this)) {
			Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Old Alarm fired but now feature disabled");
			return;
		} else {
			// Now check if it was "None" for frequency when started
			SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			// If the summary was started with frequency "None", every alarm is ignored.
			boolean started_none = pref.getBoolean("usage_summary_none", false);
			if (started_none) {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: None started");
				return;
			}
		}

		if (task.equals("usageSummary.Day")) {
			if (UsageSummary.getDailyEnabled()) {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Show Daily");
				HotspotNotificationManager.getInstance().sendUsageSummaryDailyUpdateNotification(mSessionReporter);

				// After the notification is sent, schedule another alarm to
				// maintain the chain
				scheduleDailyAlarm();
			} else {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Daily suppressed");
			}
		} else if (task.equals("usageSummary.Week")) {
			if (UsageSummary.getWeeklyEnabled()) {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Show Weekly");
				HotspotNotificationManager.getInstance().sendUsageSummaryWeeklyUpdateNotification(mSessionReporter);

				// After the notification is sent, schedule another alarm to
				// maintain the chain
				scheduleWeeklyAlarm();
			} else {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Weekly suppressed");
			}
		} else if (task.equals("usageSummary.Month")) {
			if (UsageSummary.getMonthlyEnabled()) {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Show Monthly");
				HotspotNotificationManager.getInstance().sendUsageSummaryMonthlyUpdateNotification(mSessionReporter);

				// After the notification is sent, schedule another alarm to
				// maintain the chain
				scheduleMonthlyAlarm();
			} else {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Monthly suppressed");
			}
		} else {
			Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: All false?");
		}
	}

	final void doAutoSignup() {
		// Without global T&C acceptance, registration runs only when the state is already 153, and
		// the external database is kept.
		if (!getGlobalTCAccepted()) {
			if (getRegState() == 153) {
				doHotspotRegister(153);
			}

			return;
		}

		Hotspot.hotspotLog("HotspotService", "Begin signup");
		// The external database is deleted before registering.
		HotspotDB.deleteExternalDb(mContext);
		Hotspot.hotspotLog("HotspotService", "doAccountSetup 1");
		doHotspotRegister(153);

	}

	final void doConnectTo(String ssid, String bssid, boolean bypassblacklist) {
		Thread connectToThread = new ConnectToThread(this, ssid, bssid, bypassblacklist);
		// The count is taken before start() so the worker's own decrement always follows it.
		mOutstandingThreads.incrementAndGet();
		connectToThread.start();
	}

	final void doDisableNetwork(String ssid, String bssid) {
		Thread disableNetwork = new DisableNetworkThread(this, ssid, bssid);
		// The count is raised before start(), matching the other worker threads.
		mOutstandingThreads.incrementAndGet();
		disableNetwork.start();
	}


	// Module tag used in log messages
	
	// Current service context
	
	// Running service instance
	
	// Hotspot session statistics reporter
	
	// The SAFE Hotspot component
	
	// WiFi Manager
	
	
	// Network of a pending T&C association
	
	
	// Hotspot policies
	
	
	/**
	 * Do a login to any modeled Hotspot captive portal we find. If
	 * the current T&C's have been accepted, instruct the "hotspot"
	 * module to do a login on behalf of this device.
	 */
	private boolean doHotspotLogin() {
		
		// Assume that the login fails (until it succeeds)
		boolean result = false;
		
		// Log function entry and time
		Hotspot.hotspotLog(TAG, String.format("doHotspotLogin @ %s", new Date().toString()));
					
		// Return immediately if T&C's have NOT been accepted
		if (!getGlobalTCAccepted()) {
			Hotspot.hotspotLog(TAG, String.format("Need to Accept Global TC"));
			return (result);
		}
		
		// Return immediately if there is no SSID or BSSID (most likely because we
		// are no longer associated)
		WifiInfo wi = mWm.getConnectionInfo();
		String bssid = wi.getBSSID();
		String ssid = wi.getSSID();
		if ((ssid == null) || (ssid.length() == 0) || (bssid == null) || bssid.equals("00:00:00:00:00:00")) {
			Hotspot.hotspotLog(TAG, "Not doing login for null/bad ssid or bssid");
			return (result);
		}
		
		// Get the SSID for the acquired Wi-Fi network
		SSID nssid = new SSID(wi);

		// If this is a temporary T&C association, skip the login and wait for acceptance
		if ((mTCSsid != null) && (mTCBssid != null)) {
			ScanList sl = getScanList();
			SSID tssid = new SSID(mTCSsid, mTCBssid);
			if (nssid.getString().equals(mTCSsid) && sl.isInScanList(tssid)) {
				Hotspot.hotspotLog(TAG, "Not doing login for reconnect to T&C network - wait for acceptance");
				return result;
			} else {
				/* Remove temp. Tc accept entries from blacklist */
				deleteFromBlacklist(mTCSsid, mTCBssid);
				
				/* Remove any previous T&C values */
				setTCNetwork(null, null, null, 0);
			}
		}

		// Check if interval is passed for data backup/reporting to Cloud
		if (handleAggregateReport()) {
			hotspotAggregateReport();
		}
		
		// If this login is embedded within frequent alive checks, then we can not log out
		// intermediate sessions with the backend
		if (mDoingPeriodicAliveCheck == false) {
			// Perform a logout before the next login (TC flow is the same as captive portal flow).
			mHotspot.hotspotDisconnect(false);
			
			// Since this is a new login, we need to end any previous session
			mSessionReporter.sessionEnded();
			
			boolean isSecure;
			try {
				isSecure = isCurrentConnectionSecure();
			} catch (SecurityUnknownException e) {
				// Security could not be determined; default to false.
				Hotspot.hotspotLog(TAG, "Failed to get security type for report");
				isSecure = false;
			}
	
			// Start a new session to track this login
			mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000, nssid, isSecure, false, isMobile4G(mContext));
		}
		
		HotspotHttp.clearAliveCheckHeaders();
		if (mAliveCheckHeaders != null) {
	        Iterator<Map.Entry<String, String>> it = mAliveCheckHeaders.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pairs = it.next();
				HotspotHttp.addAliveCheckHeader(pairs.getKey(), pairs.getValue());
			}
        }
		
		Hotspot.hotspotLog(TAG, "mDoingPeriodicAliveCheck = " +mDoingPeriodicAliveCheck);

		// Add IntelligentNetworkManager last N switch events as headers to be sent out with HTTP GET
		if (mDoingPeriodicAliveCheck == false) {
			SwitchReporter sr = mIntelligentNetworkManager.switchReporter();
	
			if (sr.switchToLtePresent() == false) {
				/*
				 * No switch to mobile has been recorded: record one caused
				 * by an OS disconnect
				 */
				sr.recordEvent(SwitchReporter.Switch.TO_MOBILE, SwitchReporter.Reason.OS_DISCONNECT);
			}
	
			if (sr.switchToWifiPresent() == false) {
				/*
				 * No switch to Wi-Fi has been recorded: record one caused
				 * by a reconnect
				 */
				sr.recordEvent(SwitchReporter.Switch.TO_WIFI, SwitchReporter.Reason.RECONNECT);
			}
	
			String switchM = sr.getLastReportLte();
			String switchW = sr.getLastReportWiFi();
			if (switchM != null && !switchM.equals("")) {
				HotspotHttp.addAliveCheckHeader("X-DS-SWITCHM", switchM);
			}
			if (switchW != null && !switchW.equals("")) {
				HotspotHttp.addAliveCheckHeader("X-DS-SWITCHW", switchW);
			}
		}

		HotspotHttp.addAliveCheckHeader("X-DS-ROAMING", getRoaming() ? "1" : "0");
		String lteQuality = HotspotRadioControl.isLTENetwork() ? mHotspotQoE.buildLteQualityString() : null;
		if (lteQuality != null) {
			HotspotHttp.addAliveCheckHeader("X-DS-LTE", lteQuality);
		}		
		
		// Call back the Hotspot component to do a login on our behalf
		mHotspot.hotspotLogin(wi);

		// We did try to do a login
		result = true;
		
		return (result);

	}

	/**
	 * Do logout from any modeled Hotspot captive portal we find.
	 */
	private boolean doHotspotLogout() {
		
		// Assume the logout fails
		boolean result = false;
		
		// Try the logout
		try {
			Hotspot.hotspotLog(TAG, "doHotspotLogout");
			if (mHotspot.hotspotCanLogout()) {
				WifiInfo wi = mWm.getConnectionInfo();
				mHotspot.hotspotLogout(wi);
				result = true;
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
		
		return (result);
		
	}

	/**
	 * Ask the Hotspot module to register this device, unless a
	 * registration result is still pending.
	 */
	final void doHotspotRegister(int retries) {
		Hotspot.hotspotLog(TAG, Log.INFO, "doHotspotRegister" + retries);
		if (mRegistrationResultPending == false) {
			mRegistrationResultPending = true;
			mHotspot.hotspotRegister(retries);
			mOutstandingThreads.incrementAndGet();
	
		}
	}

	/**
	 * Update the security type of the current session and refresh its
	 * counter values.
	 */
	private void doStatsUpdate() {
		boolean security;
	
		// Register the security type, which could have changed, and update the
		// stats for the current interface
		try {
			security = isCurrentConnectionSecure();
			mSessionReporter.setSecurityType(security);
			mSessionReporter.getUpdatedCounterValues(false);
	
		} catch (SecurityUnknownException e) {
			Hotspot.hotspotLog(TAG, "Failed to get security type for current network; skipping");
		}
	}

	/**
	 * Enable all configured networks that are disabled. 
	 */
	private void enableAllNetworkEntries() {
		try {
			List<WifiConfiguration> wcl = mWm.getConfiguredNetworks();
	
			if (wcl != null) {
				for (WifiConfiguration wc : wcl) {
					if (wc.status == WifiConfiguration.Status.DISABLED) {
						Hotspot.hotspotLog(TAG, "enabledAll: enabling " + wc.networkId + " (" + wc.SSID + ")");
						mWm.enableNetwork(wc.networkId, false);
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
	}

	/**
	 * Generate pseudo-random VPN password.
	 */
	private String generateVPNPassword() {
		/* Generate distinct VPN password every time */
		return Long.toString(HotspotUtil.generateRandom(12));
	}

	/**
	 * Generate deterministic device unique VPN username
	 */
	private String generateVPNUsername(String macAddress) {
		return (CoreUtils.md5(macAddress) + "@safetynet.lan");
	}

	/**
	 * Get a broadcast PendingIntent for the scheduler alarm, with the package
	 * name constrained to the app.
	 */
	private PendingIntent getAlarmPendingIntent() {
		Intent serviceIntent = new Intent("com.ixvirio.hotspot.SchedulerAlarmEvent");
		serviceIntent.setPackage(getPackageName());
		serviceIntent.setAction("com.ixvirio.hotspot.SchedulerAlarmEvent");

		return PendingIntent.getBroadcast(this.mContext, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Android ID is a pseudorandom number that is generated at the device's
	 * first boot. The ID remains constant for the lifetime of the device (i.e.,
	 * until factory reset).
	 */
	private String getAndroidId() {

		BigInteger android_id = new BigInteger(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID), 16);
		return (android_id.toString());
	}

	/**
	 * Create a default Auto Sign-up password
	 */
	private String getAutoSignupPassword() {
		String password = null;
		String id = null;

		// Get this device's phoneNumber or MAC address

		Integer encryptOption = ResourceHelper.getInteger(this, "msisdn");
		if (encryptOption == null) {
			encryptOption = 0;
		}
		
		Hotspot.hotspotLog(TAG, "getAutoSignupPassword: encryptOption = " + encryptOption);
		
		
		if (encryptOption == 1) {
			id = getHashedPhoneNumber();
		} else if (encryptOption == 999) {
			id = getAndroidId();
		} else {
			id = getPhoneNumber();
		}

		// If there is a phone number
		if ((id != null) && (id.length() > 0)) {
			password = getAutoSignupPasswordFromPhoneNumber(id);
		}
		
		// There is no phone number
		else {
			if (ResourceHelper.getBoolean(mContext, "require_phone_number")) {
				// The config file indicates no phone number means no sign-up
			} else {
				// If we have the MAC of the Wi-Fi interface, use that
				id = getMacAddress();
				if (id != null) {
					password = getAutoSignupPasswordFromMacAddress(id);
				}
			}
		}
		
		return (password);
		
	}

	private static String getAutoSignupPasswordFromMacAddress(String id) {
		// Return default value
		return (CoreUtils.md5(id).substring(0, 8));
	}

	private static String getAutoSignupPasswordFromPhoneNumber(String id) {
		// Return default value
		return (CoreUtils.md5(id).substring(0, 8));
	}

	/**
	 * Create a default Auto Sign-up username
	 */
	private String getAutoSignupUsername() {
		String username = null;

		String id = null;

		// Get this device's phoneNumber
		Integer encryptOption = ResourceHelper.getInteger(this, "msisdn");
		if (encryptOption == null) {
			encryptOption = 0;
		}
		
		Hotspot.hotspotLog(TAG, "getAutoSignupUsername: encryptOption = " + encryptOption);
		
		
		if (encryptOption == 1) {
			id = getHashedPhoneNumber();
		} else if (encryptOption == 999) {
			id = getAndroidId();
		} else {
			id = getPhoneNumber();
		}

		if ((id != null) && (id.length() > 0)) {
			username = getAutoSignupUsernameFromPhoneNumber(id);
		} else {
			if (ResourceHelper.getBoolean(mContext, "require_phone_number")) {
				// The config file indicates no phone number means no sign-up
			} else {
				// If we have the MAC of the Wi-Fi interface, we'll use that
				id = getMacAddress();
				if (id != null) {
					username = getAutoSignupUsernameFromMacAddress(id);
				}
			}
		}
		
		return (username);
		
	}

	private static String getAutoSignupUsernameFromMacAddress(String id) {
		return (id);
	}

	private static String getAutoSignupUsernameFromPhoneNumber(String id) {
		return (id);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private Network getCellularNetworkByParsingAllNetworks(ConnectivityManager cm, int count) {
		synchronized (cellularLock) {
			// iterate through the available networks
			Network result = null;
			try {
				Network[] networks = cm.getAllNetworks();
				for (int i = 0; i < networks.length && result == null; i++) {
					Network net = networks[i];
					Hotspot.hotspotLog(TAG, Log.INFO, "getCellularNetwork :: net desc" + net.toString());
					NetworkInfo netInfo = cm.getNetworkInfo(net);
					Hotspot.hotspotLog(TAG, Log.INFO, "getCellularNetwork ::  Network type = " + netInfo.getType());
					Hotspot.hotspotLog(TAG, Log.INFO, "getCellularNetwork ::  Network subtype = " + netInfo.getSubtype());
					if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						result = net;
						Hotspot.hotspotLog(TAG, Log.INFO, "getCellularNetwork ::  Cellular Network = " + net.toString());
						return result;
					}
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG, e);
			}

			// Retry after a second while attempts are left
			if (count > 0) {
				try {
					cellularLock.wait(1000L);
				} catch (InterruptedException e) {
					Hotspot.hotspotLog(TAG, Log.INFO, "parsing network interrupted");
				}
				return getCellularNetworkByParsingAllNetworks(cm, count - 1);
			}
			return null;
		}
	}

	private WifiConfiguration getConfiguredNetwork(int netId) {
		if (netId >= 0) {
			List<WifiConfiguration> wcl = mWm.getConfiguredNetworks();
	
			if (wcl == null) {
				return null;
			}
			
			for (WifiConfiguration wc : wcl) {
				if (wc != null) {
					if (wc.networkId == netId) {
						return wc;
					}
				}
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	private Network getDefaultBearer() {
		// Get the default bearer
		Network result = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				result = cm.getBoundNetworkForProcess();
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			result = ConnectivityManager.getProcessDefaultNetwork();
		}
		return result;
	}

	/**
	 * Get the IMEI for this device.
	 */
	private String getTelephonyDeviceId() {
		String deviceId = null;

		// Try to get the IMEI
		try {
			TelephonyManager t = new TelephonyManager(this);
			deviceId = t.getDeviceId();
		} catch (Exception e) {
			// We can not acquire the IMEI
		}

		return (deviceId);

	}
	
	private PendingIntent getEULANoticePendingIntent() {
		Intent serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		serviceIntent.setPackage(getPackageName());
		serviceIntent.putExtra("displayed", false);
		return PendingIntent.getService(this.mContext, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private boolean getEulaScreenDisplayedState() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return prefs.getBoolean("eula-screen-displayed", false);
	}
	
	
	public static String getFailedQosBssid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return prefs.getString("failed-qos-bssid", null);
	}
		
	/**
	 * Get the active entries of the current scan list, or null when there
	 * is no scan permission.
	 */
	private List<ScanEntry> getFilteredScanResults() {

		List<ScanEntry> filteredList = null;
	
		Hotspot.hotspotLog(TAG, "getFilteredScanResults() called");
		
		// Don't attempt scan if we do not have permission
		if (haveScanPermission() == false) {
			Hotspot.hotspotLog(TAG, "getFilteredScanResults: no scan (location) permission");
			return filteredList; 
		}
		
		// Get the active entries of the scan list
		ScanList sl = getScanList();
		filteredList = sl.getActive();

		return filteredList;
		
	}

	/**
	 * Get an MD5-hashed phone number for this device.
	 */
	private String getHashedPhoneNumber() {
		String hashedPhoneNumber = null;
		try {
			String phoneNumber = getPhoneNumber();
			hashedPhoneNumber = CoreUtils.md5(phoneNumber);
		} catch (Exception e) {
			// We can not get the phone number
		}
		return (hashedPhoneNumber);
	}

	/**
	 * Get a reference to the SAFE Hotspot service.
	 */
	public static HotspotService getInstance() {
		return (mServiceContext);
	}

	/**
	 * Get MAC address of current Wi-Fi interface.  If there is no interface
	 * found, or the MAC is not available, the method returns null.
	 */
	private String getMacAddress() {
		String macAddress = null;
		try {
			WifiManager m = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (m != null) {
				WifiInfo wi = m.getConnectionInfo();
				if (wi != null) {
					macAddress = wi.getMacAddress();
				}
			}
			if (macAddress != null) {
				// Strip colons from MAC address text
				macAddress = macAddress.replaceAll(":", "");
			}
		} catch (Exception e) {
			// Could not get the MAC address.
		}
		
		return (macAddress);
		
	}

	/**
	 * Return the phone number of this device, or null if it is not available.
	 */
	private String getPhoneNumber() {
		String phoneNumber = null;
		
		if (havePhoneStatePermission()) {
			try {
				TelephonyManager t = new TelephonyManager(this);
				phoneNumber = t.getLine1Number();
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "getPhoneNumber: Exception getting number: " + e.toString());
			}
		} else {
			Hotspot.hotspotLog(TAG, "getPhoneNumber: No phone state permission; can't read number");
		}
		
		return (phoneNumber);
		
	}

	/**
	 * Get a hotspot profile for the specified SSID, unless the SSID is
	 * statically blacklisted.
	 */
	private HotspotProfile getProfile(HotspotDB providerDb, SSID nssid, boolean infra_ap) {

		HotspotProfile profile;
		if (HotspotUtil.isStaticallyBlacklisted(mContext, nssid.toString())) {
			/*
			 * Static blacklist exists and the current SSID is found in the SSIDs
			 * list
			 */
			profile = null;
		} else {
			/* Get the profile from the provider database */
			profile = providerDb.getProfile(nssid, infra_ap);
		}

		return (profile);

	}

	/**
	 * Get Registration status from Shared Preferences and map it to a
	 * numeric state, to make it easier to process.
	 */
	final int getRegState() {
		String stateText;
		int regState;
		
		// Get registration status as String
		SharedPreferences prefs = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		stateText = prefs.getString("registration-status", "unknown");
		
		// Map status from String to numeric state: 150 complete, 151 pending, 153 unknown
		regState = 153;
		if ((stateText != null) && stateText.equals("pending")) {
			regState = 151;
		} else if ((stateText != null) && stateText.equals("complete")) {
			regState = 150;
		}
		
		Hotspot.hotspotLog(TAG, "regStatus: " + stateText + "; regState: " + regState);
		
		// Return mapped registration status
		return (regState);
		
	}

	/**
	 * Get the count of aggregate report failures from persistent storage.
	 */
	private int getReportFailures() {
		SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getInt("report-failures", 0);
	}

	/**
	 * Get the number of seconds until the next aggregate report.
	 */
	private long getReportingInterval(boolean failed) {
		long result;
		
		int failures = failed ? incReportFailures() : 0;
		
		if (failed && (failures < mHotspotPolicy.getValueInteger("reporting-retries", 10) + 1)) {
			result = mHotspotPolicy.getValueInteger("reporting-failure-delay", 5 * 60); /* seconds == 5 minutes */
		} else {
			result = mHotspotPolicy.getValueInteger("reporting-interval", 24 * 60 * 60); /* seconds == 24 hours. */
			setReportFailures(0);
		}
		
		if (result > (30 * 24 * 60 * 60)) {
			/* seconds in 30 days */
			result = mHotspotPolicy.getValueInteger("reporting-failure-delay", 5 * 60); /* seconds == 5 minutes. */
		}
		
		return (result);
		
	}

	/**
	 * Get the security code of the said configuration: 0 open, 1 WEP,
	 * 2 EAP or IEEE 802.1x, 4 PSK.
	 * @param wc wifi network configuration.
	 */
	private int getSecurity(WifiConfiguration wc) {
		int security = 1;

		if (wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {

			security = 4;

		} else if (wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {

			security = 2;

		} else if (wc.wepKeys[0] == null) {

			security = 0;

		}
		return security;
	}

	/**
	 * Fetch Safetynet network type from Hotspot Safetynet Policy.
	 */
	private String getVpnPolicyNetworkType() {
		return (mHotspotPolicy.getValueString("safetynet-network-type"));
	}

	@TargetApi(Build.VERSION_CODES.M)
	private Network getWiFiNetworkUsingNetworkCallback(ConnectivityManager cm) {
		Network wifiNet = null;
		try {
			if (mNetworkCallback == null) {
				Hotspot.hotspotLog(TAG, "getWiFiNetwork: Creating callback");
				try {
					mNetworkCallback = new HotspotNetworkCallback(this);
				} catch (Exception e1) {
					Hotspot.hotspotLog(TAG, Log.ERROR, "Failed to create Network callback");
					Hotspot.hotspotLogStackTrace(TAG, e1);
					return wifiNet;
				}
			} else {
				Hotspot.hotspotLog(TAG, "getWiFiNetwork: Re-using old callback");
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cm.requestNetwork(
						new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_SUPL)
								.removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED).removeCapability(NetworkCapabilities.NET_CAPABILITY_SUPL).build(),
						mNetworkCallback);
			}				
		} catch (Exception e1) {
			Hotspot.hotspotLogStackTrace(TAG, e1);
		}
		
		try {
			mNetworkCallback.block();
		} catch (InterruptedException e) {
			Hotspot.hotspotLog(TAG, "Interrupted waiting for Network object");
			Hotspot.hotspotLogStackTrace(TAG, e);
		}catch (Exception e1) {
			Hotspot.hotspotLogStackTrace(TAG, e1);
		}
		Hotspot.hotspotLog(TAG, "Leaving getWiFiNetwork");
		wifiNet = mNetworkCallback.network();
		return wifiNet;
	}


    // used to lock around updating the profiles


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Network getWifiNetworkByParsingAllNetworks(ConnectivityManager cm,
            int retryCount) {
        // Only one caller at a time scans the network list; wait() below releases this monitor
        // during the pause, and the recursive retry re-enters it, which Java allows because
        // monitors are reentrant.
        synchronized (wifiNetworkLock) {
            Network wiFiNetwork = null;
            try {
                HotspotNetworkBind.logAllNetworkCapabilities(this);
                for (Network net : cm.getAllNetworks()) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork :: net desc" + net.toString());
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(net);
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork :: net cap" + networkCapabilities.toString());

                    // A usable network is Wi-Fi, not Wi-Fi Direct, not a VPN and not restricted;
                    // anything else is logged and skipped.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P) &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) {
                        // the first matching WiFi network wins
                        if(wiFiNetwork == null) {
                            wiFiNetwork = net;
                            Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork ::  Wifi Network = " + net.toString());
                        } else {
                            Hotspot.hotspotLog("HotspotService", Log.INFO, "Found multiple WiFi networks, selected " + wiFiNetwork.toString() + " ignoring "+net.toString());
                        }
                    }
                }
            } catch (Exception e) {
                Hotspot.hotspotLogStackTrace("HotspotService", e);
                // Any failure throws away a partial pick so a half-scanned list never yields a
                // network; the caller gets null once the retries run out.
                wiFiNetwork = null;
                // Each retry lowers retryCount by one, so the scan runs at most retryCount + 1
                // times, e.g. 2 gives three tries about a second apart.
                if (retryCount > 0) {
                    try {
                        // A timed wait on the lock, not sleep(), so other threads can enter this
                        // method during the one-second pause.
                        wifiNetworkLock.wait(1000);
                    } catch(Exception e2) {
                        Hotspot.hotspotLog("HotspotService", Log.INFO, "parsing network interrupted");
                    }
                    wiFiNetwork = getWifiNetworkByParsingAllNetworks(cm, retryCount - 1);
                }
            }
            return wiFiNetwork;
        }
    }

    /**
     * handle a X-DS-AGGREGATE-REPORT
     *
     * Performs tests to decide whether a report is due
     */
    @SuppressLint("CommitPrefEdits")
    final boolean handleAggregateReport() {

        Hotspot.hotspotLog("HotspotService", "Attempting to handle a X-DS-AGGREGATE-REPORT");

        // Airplane mode alone does not block the report; it is skipped only when Wi-Fi is also
        // down.
        if (HotspotRadioControl.isAirplaneMode(mContext)
                && !CoreUtils.isWifiConnected(mContext, null)) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - in airplane mode with no wifi");
            return false;
        }

        if (mReportThread != null) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - report thread null");
            return false;
        }

        if (getGlobalTCState() != 1) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - global TCs not accepted");
            return false;
        }

        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long current_time = System.currentTimeMillis();
        long next_aggr_report = sp.getLong("next-aggregate-report", 0);

        // A stored value of 0 means no report time was ever set; this call only sets the first
        // deadline and never reports.
        if (next_aggr_report == 0) {
            /*
             * this must be the first time the client has checked in since
             * bootstrapped prime the timer
             */

            long delta = getReportingInterval(getReportFailures() > 0) * 1000;
            next_aggr_report = current_time + delta;

            SharedPreferences.Editor spe = sp.edit();
            spe.putLong("next-aggregate-report", next_aggr_report);

            spe.commit();
            return false;
        }

        // A report is due only once the stored deadline has passed; the log shows the remaining
        // milliseconds.
        if (next_aggr_report > current_time) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - too soon elapsed time = "
                    +  (next_aggr_report - current_time));
            return false;
        }
        if (cvnDisabled()) {
            return true;
        }

        return true;
    }

    /**
     * To be called whenever autoConnectEnabled() may have changed states.
     *
     * This method is to be called after autoconnect has been changed by the user or during bootstrap.
     */
    private void handleAutoConnectChange(boolean aNextAutoConnectState, boolean aPreviousAutoConnectState) {
        try {
            if (aNextAutoConnectState) {
                // Work runs only on a real change of state; repeating the same state does nothing.
                if (!aPreviousAutoConnectState) {
                    /*
                     * cancel all scheduled items except the stats update
                     */
                    mHotspotScheduler.cancelAllScheduleItemExcluding(new String[] {
                        HotspotStatsUpdateTask.TYPE
                    });

                    // Runs after the scheduled items are cancelled and before the notifications
                    // are hidden.
                    trimPreferredList(-1, false);

                    /*
                     * hide notifications
                     */
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    HotspotNotificationManager.getInstance().hideTCNotification();
                    HotspotNotificationManager.getInstance().hidePostLoginNotification();
                }
            } else {
                /*
                 * if autoconnect not enabled, then check if being disabled
                 */
                if (aPreviousAutoConnectState) {
                    /*
                     * need to bootstrap scheduler tasks
                     */
                    bootStrapSchedulerTasks();

                    /*
                     * handle autoconnect changes (scheduling scans etc)
                     */
                    if (!autoConnectEnabled()) {
                        Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: curator is disabled, returning");
                        return;
                    }

                    if (mWm == null || !mWm.isWifiEnabled()) {
                        return;
                    }

                    if (!CoreUtils.isWifiConnected(mContext, null)) {
                        Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange scheduling scanning");
                        scheduleScanTask(true);

                        int statusOfflineResource = ResourceHelper.getId(mContext, "status_offline");
                        postServiceNotification(selectMessage("old_wifi_not_connected", "wifi_not_connected"),
                                statusOfflineResource, 0);

                        return;
                    }
                    /*
                     * client wifi is up, do a managed AP check and log if required
                     */
                    doHotspotLogin();

                    // "N/A" is shown when no current SSID is known. A managed network shows the
                    // CVN suffix instead of its name.
                    String currSsid = "N/A"; // unknown network
                    boolean managed = false; // unmanaged network
                    if (mCurrentSsid != null) {
                        currSsid = CoreUtils.unhexString(mCurrentSsid);
                    }
                    int statusResource = ResourceHelper.getId(mContext, "status_offline");

                    String postMsg = ResourceHelper.getString(mContext, "wifi_logged_in");
                    ScanList scanList = getScanList();
                    SSID ssid = new SSID(mCurrentSsid, mCurrentBssid);
                    final ScanEntry item = scanList.entry(ssid);
                    // A network missing from the scan list counts as unmanaged.
                    managed = (item != null ? item.isManaged() : false);
                    if (managed) {
                        String suffix = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
                        currSsid = suffix;
                    }
                    String msg = String.format(postMsg, currSsid);
                    postServiceNotification(msg, statusResource, 2);

                    Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: Scheduling periodic login");
                    schedulePeriodicLogin();
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    final void handleConnectionHistoryConnectionStateChange(NetworkInfo aNetworkInfo) {

        boolean doit = true;
        // A null NetworkInfo is treated as a Wi-Fi event, so the current connection info is
        // checked anyway.
        if (aNetworkInfo != null) {
            doit = (aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                && aNetworkInfo.isConnectedOrConnecting();

        }

        /*
         * If doit is false then bail, could be any other network than wifi.
         */

        if (doit && (mWm != null) && mWm.isWifiEnabled()) {
            // Completion is required here, so only a fully associated supplicant updates the
            // history.
            handleConnectionHistoryConnectionStateChange(mWm.getConnectionInfo(), true);
        }

    }
    private void handleConnectionHistoryConnectionStateChange(WifiInfo                    aWifiInfo,
                                                              boolean                     aRequireCompleted) {
        if (!autoConnectEnabled()) {
            Hotspot.hotspotLog("HotspotService",  "handleConnectionHistoryConnectionStateChange: curator is disabled, returning");
            return;
        }

        if ((mHotspotConnectionHistory == null) || mHotspotConnectionHistory.isDisabled()) {
            Hotspot.hotspotLog("HotspotService",  "handleConnectionHistoryConnectionStateChange: connection history is disabled");
            return;
        }

        if (!autoConnectEnabled() || passiveMode()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: client is not autoconnecting or is in passive mode, not modifying connection history");
            return;
        }

        boolean isCompleted = false;
        if (aWifiInfo == null) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: null WifiInfo");
            return;
        }

        /*
         * Only process the connection history change if aRequireCompleted is set
         * and the supplicant state is COMPLETED.
         */
        if (aRequireCompleted) {
            isCompleted = (aWifiInfo.getSupplicantState() ==
                           SupplicantState.COMPLETED);
        }

        if (!isCompleted) {
            return;
        }

        final SSID currentSsid = new SSID(aWifiInfo);
        // History entries are keyed by BSSID and SSID, so both must be present.
        if ((currentSsid.getBssid() == null) || (currentSsid.toString() == null)) {
            return;
        }

        final Date        currentDate = new Date();
        Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: processing connection event @ " + currentDate + " for BSSID = " + currentSsid.getBssid() + " and SSID = " + currentSsid.toString());

        HotspotConnectionHistory.HotspotLocation historyEntry =
            mHotspotConnectionHistory.fetchHistoryEntry(currentSsid.getBssid(),
                                                        currentSsid.toString());

        boolean        needsSecurityCapabilityUpdate = false;
        String         securityCapability = "";

        // A new entry gets its security capability when it is created. An existing entry with a
        // blank one is filled in after the count bump below.
        if ((historyEntry == null) || historyEntry.isEmpty()) {
            /*
             * This hotspot is not in connection history,
             * add it.
             */
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: adding new entry for BSSID = " + currentSsid.getBssid() + " SSID = " + currentSsid.toString());

            historyEntry = mHotspotConnectionHistory.addHistoryEntry(currentSsid.getBssid(), currentSsid.toString(),
                                                                     mHotspotConnectionHistory.getSecurityCapability(currentSsid.getBssid(),
                                                                                                                     currentSsid.toString()),
                                                                     currentDate.getTime());
        }
        else {
            if ((historyEntry.mSecurity == null) || historyEntry.mSecurity.trim().equals("")) {
                securityCapability =
                    mHotspotConnectionHistory.getSecurityCapability(historyEntry.mBssid, historyEntry.mSsid);
                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: security capability =  " + securityCapability);
                needsSecurityCapabilityUpdate = true;
            }
        }

        if ((historyEntry == null) || historyEntry.isEmpty()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: failed to find/create entry for BSSID = " + currentSsid.getBssid());
            return;
        }

        mHotspotConnectionHistory.setCurrentBssid(currentSsid.getBssid());
        // The bump returns the entry, and the security update is applied to that returned object
        // so the count is kept.
        historyEntry = mHotspotConnectionHistory.bumpHistoryEntryConnectionCount(currentSsid.getBssid(), currentSsid.toString());
        /*
         * Purge entries that exceeded their lifetime
         */
        mHotspotConnectionHistory.purgeExceededLifetime();
        if (needsSecurityCapabilityUpdate) {
            historyEntry.mSecurity = securityCapability;
            mHotspotConnectionHistory.updateHistoryEntry(historyEntry);
        }

        final Location fix = historyEntry.getLocation();

        /*
         * Nothing to do if the stored location is accurate and fresh
         */
        if ((fix != null) &&
            mHotspotConnectionHistory.locationIsAccurate(fix) &&
            (mHotspotConnectionHistory.locationIsStale(fix) == false)) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: nothing to do for: " + mHotspotConnectionHistory.getCurrentBssid());
            return;
        }

        if (fix != null) {
            Hotspot.hotspotLog("HotspotService",
                               "handleConnectionHistoryConnectionStateChange: connection history location invalid: "
                               + " provider = " + fix.getProvider()
                               + ", time = " + fix.getTime()
                               + " , accuracy = " + fix.getAccuracy()
                               + ", is accurate = " + (mHotspotConnectionHistory.locationIsAccurate(fix) ? "true" : "false")
                               + ", is stale = " + (mHotspotConnectionHistory.locationIsStale(fix) ? "true" : "false"));
        }
        else {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: null connection history location");
        }

        // Only one location update runs at a time, whether it is scheduled or already in progress.
        boolean aLocationTaskExists = mHotspotScheduler.scheduleItemExists(LocationTask.TYPE);

        if (aLocationTaskExists || mHotspotConnectionHistory.locationUpdateInProgress()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: already processing location update, skipping requesting location update for hotspot");
            return;
        }

        // A stale fix refreshes the entry before the new location is requested.
        if ((fix != null) && mHotspotConnectionHistory.locationIsStale(fix)) {
            mHotspotConnectionHistory.touchHistoryEntry(historyEntry.mBssid, historyEntry.mSsid, true);
        }
        /*
         * Call out the the connection history class and request an update to the current location.
         */
        Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: schedule location update for: " + mHotspotConnectionHistory.getCurrentBssid());
        // The task targets the BSSID set as current above.
        final LocationTask task = new LocationTask(mHotspotConnectionHistory.getCurrentBssid(), this);
        task.executeWithThread();
    }


    /**
     * Handle a change in the EWFN credential id (CPID): the old credential is deleted,
     * the EWFN is configured for the new id and the old external database is removed.
     */
    @SuppressLint("CommitPrefEdits")
    final void handleCpidChange() {

        // The flag keeps profile updates from running at the same time. It is acquired before the
        // try so the finally block only clears a lock this call holds.
        if (!acquireProfileUpdateLock()) {
            Hotspot.hotspotLog("HotspotService", "handleCpidChange() failed to acquire lock");
            return;
        }

        try {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            // -1 is the default when no CPID was ever stored, meaning no EWFN is set up.
            int configured_cpid = sp.getInt("cpid", -1);

            // no EWFN configured
            if (configured_cpid == -1) {
                return;
            }

            // Order matters: the old credential is deleted first, the new CPID enabled next, and
            // the stored CPID changes only if both succeed. If either fails, the old value stays
            // and a later call will try again.
            boolean deleted = mHotspot.hotspotCredentialDelete(configured_cpid);
            if (deleted) {
                boolean enabled = mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false);
                if (enabled) {
                    Hotspot.hotspotLog("HotspotService", "handleCpidChange() EWFN CPID changed "
                            + configured_cpid + " -> " + EWFN_CPID);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putInt("cpid", EWFN_CPID);
                    spe.commit();
                    // The external database is removed only after the new CPID is stored.
                    HotspotDB.deleteExternalDb(mContext, true);
                    Hotspot.hotspotLog("HotspotService", "handleCpidChange() Removed old external DB");
                    return;
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", e.toString());
        } finally {
            // Runs on every path inside the try, including the early return and exceptions, so the
            // lock is always released.
            mProfileUpdateRunning.set(false);
        }
    }

    /**
     * handle the deletion of ssids managed by a particular credential
     *
     * @param cpid the credential id being deleted
     */
    private void handleCredentialDelete(int cpid) {
        HotspotDB db = openHotspotDB(false, true);
        if (db == null) {
            return;
        }

        try {
            // The profiles are read before they are deleted so their SSIDs and keys are still
            // known for removing the matching networks.
            ArrayList<HotspotProfile> l = db.getProfilesForCpid(cpid);
            // An empty or null list means the credential manages nothing, so nothing is deleted.
            if (l == null || l.size() < 1) {
                return;
            }

            db.deleteProfile(null, cpid);

            Iterator<HotspotProfile> it = l.iterator();
            while (it.hasNext()) {
                HotspotProfile p = it.next();
                SSID s = new SSID(p.ssid);

                // A profile counts as secure if it holds either a PSK or a WEP key.
                boolean secure = (p.psk != null || p.wepkey != null);
                removeNetwork(s, secure);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in handleCredentialDelete: " + e.toString());
        } finally {
            // The database is closed on every path, including the early return for an empty list.
            db.dbClose();
        }
    }

    private void handleDefaultStartupValues() {
        Hotspot.hotspotLog("HotspotService", "Pager mode passive=" + mHotspotPolicy.getValueInteger("passive")
                + " disabled=" + cvnDisabled());

        updateUI();

    }


    // used to post work to the service's main thread

    // may be null; always checked before use


    final void handleHotspotState(int state, Intent intent) {
        int status;
        long aliveCheckLatency = -1;

        try {

            cancelConnectionTimer();

            String ssid = intent.getStringExtra("ssid");
            String bssid = intent.getStringExtra("bssid");

            HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();

            SSID hssid = null;
            String shortSsid = "null";
            if (ssid != null && bssid != null) {
                hssid = new SSID(ssid);
                try {
                    hssid.setSecurity(isSecure(ssid, bssid));
                } catch (Exception e) {
                    hssid.setSecurity(false);
                }
                shortSsid = hssid.toString();
            }
            Hotspot.hotspotLog("HotspotService", "handleHotspotState: ssid=" + ssid + "; bssid=" + bssid);

            // Ignore state changes while the curator is disabled
            if (!autoConnectEnabled()) {
                Hotspot.hotspotLog("HotspotService", "handleHotspotState: curator is disabled ignoring: ssid="
                        + shortSsid + "; bssid=" + bssid + "; state=" + state);
                return;
            }

            // need access to the scanlist
            ScanList sl = getScanList();

            switch (state) {
                case LOGIN_STARTED:
                    // login started
                    setLoggedInToWifi(false);
                    if (isEvalModeEnabled())
                        EvalModeManager.processHotspotAction("LOGIN_STARTED", hssid, mContext);

                    setCurrentNetwork(ssid, bssid);
                    int icon = ResourceHelper.getId(mContext, "status_anim_updating");
                    String display = ResourceHelper.getString(mContext, "wifi_logging_in");
                    if (hssid != null && !isInPermanentBlacklist(hssid)){
                        if (!mDoingPeriodicAliveCheck && !passiveMode()) {
                            postServiceNotification(display, icon, 0);
                            mHotspotQoE.resetQosScore();
                        }
                    }
                    status = HOTSPOT_STATUS_LOGGING_IN;
                    mDisconnectOccurred = false;
                    break;

                case LOGIN_FAILED:
                    // login failed
                    setLoggedInToWifi(false);
                    if (isEvalModeEnabled())
                        EvalModeManager.processHotspotAction("LOGIN_FAILED", hssid, mContext);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }

                    int uploadLogServerMode = mHotspotPolicy.getValueInteger(
                            "upload-logs-server-mode", 0);

                    if (uploadLogServerMode == 1 || uploadLogServerMode == 2) {
                        Hotspot.setRequireUploadLogToServer(mContext, true);

                    } else {
                        Hotspot.setRequireUploadLogToServer(mContext, false);
                    }

                    if ( hssid != null ) {
                        mHotspotStatistics.addFailedNetwork(hssid, bssid, 1);
                    }
                    mLoginRunning = false;
                    mDoQoSCheckAtLoginComplete = false;
                    status = HOTSPOT_STATUS_FAILED;
                    // disconnecting wifi makes user credentials appear wrong - don't message then
                    if (!mDisconnectOccurred) {
                        if (hssid != null) {
                            display = shortSsid;
                        } else {
                            display = ResourceHelper.getString(mContext,
                                    "wifi_login_failed_suffix_no_ssid");
                        }

                        String message = String.format(
                                ResourceHelper.getString(mContext, "wifi_login_failed"), display);

                        icon = ResourceHelper.getId(mContext, "status_broken_target");

                        postServiceNotification(message, icon, 1);
                    }

                    // Check whether the network is managed
                    boolean managed = false;
                    if (hssid != null) {
                        try {
                            ScanEntry entry = sl.entry(hssid, bssid);
                            if (entry != null) {
                                managed = entry.isManaged();
                            } else {
                                managed = isInProfileDb(ssid, bssid);
                            }
                        } catch (SecurityUnknownException e) {
                            Hotspot.hotspotLog("HotspotService", "Failed to get security info for "
                                    + shortSsid);
                        }
                    }

                    if (managed && !passiveMode()) {
                        Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Canceling periodic login");
                        cancelPeriodicLogin();
                    } else {
                        Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Scheduling periodic login");
                        schedulePeriodicLogin();
                    }

                    Hotspot.hotspotLog("HotspotService", "LOGIN FAILED - mDisconnectOccurred " + mDisconnectOccurred + " bypassBlacklist " + bypassBlacklist() );

                    // Blacklisting is only considered when no disconnect occurred,
                    // or when the configuration has been disabled.
                    if ( ( !mDisconnectOccurred  ||
                           ( mDisconnectOccurred && isConfigDisabled(mCurrentSsid,false))) ) {
                        if ( intent.getBooleanExtra("blacklisted",false) ) {
                            if (!isInPermanentBlacklist(ssid, bssid)) {
                                _disableNetwork(ssid, bssid, false);
                            }
                        } else if ( ! bypassBlacklist() &&  ( managed || isCarrierPreferred(ssid) )){
                            Hotspot.hotspotLog("HotspotService",
                            "Adding to blacklist as disconnect occured (LOGIN FAILED)");

                            addToBlacklist(ssid ,bssid);
                        }

                        if (mDoingPeriodicAliveCheck) {
                            mIntelligentNetworkManager.switchReporter().recordEvent(SwitchReporter.Switch.TO_MOBILE, SwitchReporter.Reason.LOGIN_FAILURE);
                        }
                    }

                    setBypassBlacklist(false);

                    mHotspotQoE.resetQos();

                    if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
                        mHotspot.hotspotDisconnect(false);
                        mSessionReporter.sessionEnded();
                    }

                    if (mCurrentStatus == HOTSPOT_STATUS_NO_CONNECTIVITY || mCurrentStatus == HOTSPOT_STATUS_CELLULAR) {
                        mDoingPeriodicAliveCheck = false;
                        return;
                    }

                    break;

                case LOGIN_NO_ACCOUNT:
                    // login failed: no account
                    setLoggedInToWifi(false);
                    if (isEvalModeEnabled())
                        EvalModeManager.processHotspotAction("LOGIN_NO_ACCOUNT", hssid, mContext);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }

                    uploadLogServerMode = mHotspotPolicy.getValueInteger(
                            "upload-logs-server-mode", 0);

                    if (uploadLogServerMode == 1 || uploadLogServerMode == 2) {
                        Hotspot.setRequireUploadLogToServer(mContext, true);

                    } else {
                        Hotspot.setRequireUploadLogToServer(mContext, false);
                    }

                    if ( hssid != null ) {
                        mHotspotStatistics.addFailedNetwork(hssid, bssid, 2);
                    }
                    mLoginRunning = false;
                    mDoQoSCheckAtLoginComplete = false;
                    status = HOTSPOT_STATUS_NO_ACCOUNT;

                    managed = false;
                    if (hssid != null) {
                        try {
                            ScanEntry entry = sl.entry(hssid, bssid);
                            if (entry != null) {
                                managed = entry.isManaged();
                            } else {
                                managed = isInProfileDb(ssid, bssid);
                            }
                        } catch (SecurityUnknownException e) {
                            Hotspot.hotspotLog("HotspotService", "Failed to get security info for "
                                    + shortSsid);
                        }
                    }

                    if (!mDisconnectOccurred){
                        if ((managed && !passiveMode())) {
                            Hotspot.hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Canceling periodic login");
                            cancelPeriodicLogin();
                        } else {
                            Hotspot.hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Scheduling periodic login");
                            schedulePeriodicLogin();
                        }
                    }
                    icon = ResourceHelper.getId(mContext, "status_broken_target");
                    display = ResourceHelper.getString(mContext, "wifi_no_account");
                    display = String.format(display, shortSsid);
                    postServiceNotification(display, icon, 1);

                    if (!bypassBlacklist()) {
                        Hotspot.hotspotLog("HotspotService", "Black listing because login no account");
                        addToBlacklist(ssid,bssid);
                    }

                    setBypassBlacklist(false);
                    setCurrentNetwork(null, null);

                    mHotspotQoE.resetQos();

                    if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
                        mHotspot.hotspotDisconnect(false);
                        mSessionReporter.sessionEnded();
                    }

                    break;

                case LOGIN_SUCCESSFUL:
                    // login successful
                    if (isEvalModeEnabled())
                        EvalModeManager.processHotspotAction("LOGIN_SUCCESSFUL", hssid, mContext);
                    if (CoreUtils.isWifiConnected(mContext, null) && hssid != null) {
                        sl.setPortal(hssid, bssid);
                    }

                case LOGIN_NONE_REQUIRED:
                    // no login required
                    setLoggedInToWifi(true);

                    if (isEvalModeEnabled() && state == LOGIN_NONE_REQUIRED) {
                        EvalModeManager.processHotspotAction("LOGIN_NONE_REQUIRED", hssid, mContext);
                    }

                    try {
                        HotspotAutoCredentialHandler.getInstance().handleNetworkUp();
                    } catch (Exception e) {
                        Hotspot.hotspotLogStackTrace("HotspotService", e);
                    }

                    mLoginRunning = false;
                    mAliveCheckHeaders = null;
                    HotspotHttp.clearAliveCheckHeaders();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }

                    if (!CoreUtils.isWifiConnected(mContext, null)) {
                        Hotspot.hotspotLog("HotspotService", "No longer connected - ignoring");
                        Hotspot.hotspotLog("HotspotService", "LOGIN: Canceling periodic login (wifi not connected)");
                        cancelPeriodicLogin();
                        passiveQosTest();
                        mDoingPeriodicAliveCheck = false;

                        if (mCurrentSsid != null || mCurrentBssid != null) {
                            Hotspot.hotspotLog("HotspotService",
                                    "Missed a disconnect: current SSID/BSSID still set to: "
                                    + CoreUtils.unhexString(mCurrentSsid) + "/" + mCurrentBssid);
                            setCurrentNetwork(null, null);
                        }
                        if (mCurrentStatus == HOTSPOT_STATUS_NO_CONNECTIVITY || mCurrentStatus == HOTSPOT_STATUS_CELLULAR) {
                            return;
                        }
                        status = HOTSPOT_STATUS_NO_CONNECTIVITY;
                        break;
                    } else {
                        mHotspot.hotspotSaveState();
                        setCurrentNetwork(ssid, bssid);
                    }

                    ScanEntry entry = sl.entry(hssid, bssid);
                    if (hssid != null) {
                        // record last successfully connected wifi
                        sl.setLastConnect(hssid, bssid);

                        Hotspot.hotspotLog("HotspotService", "getting network entry - Login required ssid not null - from scanlist");
                        if (entry == null) {
                            Hotspot.hotspotLog("HotspotService", "Connected to a network that is not in scan list?");
                            mHotspotStatistics.addLoginNetwork(hssid, false);
                        } else {
                            mHotspotStatistics.addLoginNetwork(hssid, entry.isManaged());
                        }
                    }

                    if ( bypassBlacklist() || mDoingPeriodicAliveCheck || passiveMode()) {
                        Hotspot.hotspotLog("HotspotService", "LOGIN: Not scheduling periodic login");
                    } else {

                        // (Re)Init the QoS stats
                        mHotspotQoE.resetQosReportTime();
                        mHotspotQoE.resetWiFiStats();

                        if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
                            // Increment wifi connection count
                            SharedPreferences pref = mContext.getSharedPreferences(
                                    "hotspotservice",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();

                            // Get/set relevant data
                            int count = pref.getInt("wifi-connection-count", 0);
                            editor.putInt("wifi-connection-count", count + 1);

                            // Commit
                            editor.commit();
                        }

                        Hotspot.hotspotLog("HotspotService", "LOGIN: Scheduling periodic login");
                        schedulePeriodicLogin();
                    }

                    // Remove the SSID and bssid selected by an active TC from the blacklist.
                    if (mTCSsid != null && mTCBssid != null) {
                        Hotspot.hotspotLog("HotspotService", "Removing " + mTCSsid + "/" + mTCBssid
                                + " from blacklist");
                        deleteFromBlacklist(mTCSsid, mTCBssid);
                    }
                    setTCNetwork(null, null, null, 0);

                    if (!mDoingPeriodicAliveCheck) {
                        new HotspotLoginGPSTask(bssid,this).executeWithThread();
                    }

                    hnm.hideTCNotification();

                    status = HOTSPOT_STATUS_ONLINE;
                    if (!cvnDisabled()) {
                        handleConnectionHistoryConnectionStateChange(null);
                    }
                    if (!passiveMode()) {
                        display = ResourceHelper.getString(mContext, "wifi_logged_in");
                        int iconId;
                        if (entry != null && entry.isManaged()) {
                            display = String.format(display, ResourceHelper.getString(mContext,
                                    "wifi_logged_in_cvn_suffix"));
                            iconId = ResourceHelper.getId(mContext, "status_full_moon");
                        } else {
                            if (shortSsid == null || shortSsid.isEmpty()) {
                                shortSsid = ResourceHelper.getString(mContext,
                                        "wifi_logged_in_non_cvn_suffix");
                            }
                            display = String.format(display, shortSsid);
                            iconId = ResourceHelper.getId(mContext, "status_online");
                        }
                        postServiceNotification(display, iconId, 2);
                    }

                    if (hssid != null) {
                        deleteFromBlacklist(hssid, bssid);

                        VenueMessage.refreshPostLoginMessage(hssid, bssid, true);

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("ssid", ssid);
                        try {
                            mAnalytics.sendEvent("wifi connected", map);
                        } catch (NullPointerException e) {
                            Hotspot.hotspotLogStackTrace("HotspotService", e);
                        }
                    }

                    try {
                        mAnalytics.eventsSent();
                        mAliveCheckHeaders = null;
                        HotspotHttp.clearAliveCheckHeaders();
                    } catch (NullPointerException e) {
                        Hotspot.hotspotLogStackTrace("HotspotService", e);
                    }

                    if (isVpnPolicyEnabled() && mVpnControllerPwf != null) {
                        if (getVpnRegistered()) {
                            // Check if this is on the allowed list for vpn use
                            if (isVpnNetworkAllowed(new SSID(ssid), bssid)) {
                                Hotspot.hotspotLog("HotspotService", "Vpn: calling vpnInitialiseAndConnect() for network " +
                                        CoreUtils.unhexString(ssid));
                                mVpnControllerPwf.vpnInitialiseAndConnect();
                            } else {
                                mVpnControllerPwf.vpnDisconnect();
                            }
                        } else {
                            Hotspot.hotspotLog("HotspotService",
                                    "Vpn: WARNING: Attemting to connect to VPN without being registered");
                        }
                    }

                    if (HotspotDB.databaseFileExists(this)) {
                        setProfileUpdate();
                    } else {
                        HotspotDB.setupDatabase(this);
                    }

                    break;

                case LOGOUT_FAILED:
                    // logout failed
                    icon = ResourceHelper.getId(mContext, "status_online");
                    postServiceNotification(ResourceHelper.getString(mContext,
                            "wifi_logout_failed") + " " + shortSsid, icon, 2);
                    status = HOTSPOT_STATUS_FAILED;
                    break;

                case LOGOUT_STARTED:
                    setLoggedInToWifi(false);

                    icon = ResourceHelper.getId(mContext, "status_anim_updating");
                    display = ResourceHelper.getString(mContext, "wifi_logged_out") + " " + shortSsid;
                    postServiceNotification(display, icon, 1);
                    setCurrentNetwork(null, null);
                    mHotspotQoE.resetQos();
                    status = HOTSPOT_STATUS_LOGGING_OUT;
                    break;

                case LOGOUT_SUCCESSFUL:
                    setLoggedInToWifi(false);

                    icon = ResourceHelper.getId(mContext, "status_anim_updating");
                    display = ResourceHelper.getString(mContext, "wifi_logged_out") + " " + shortSsid;
                    postServiceNotification(display, icon, 1);
                    status = HOTSPOT_STATUS_LOGGED_OUT;
                    break;

                case TEST_SUCCESSFUL:
                    // the alive check is complete
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }
                    mAliveCheckThread = null;
                    mAliveCheckHeaders = null;
                    HotspotHttp.clearAliveCheckHeaders();
                    if (mAliveCheckTimer != null) {
                        mAliveCheckTimer.cancel();
                        mOutstandingThreads.decrementAndGet();
                        mAliveCheckTimer = null;
                    }
                    WifiInfo connectionInfo = mWm.getConnectionInfo();
                    if (CoreUtils.isWifiConnected(mContext, connectionInfo)) {
                        status = HOTSPOT_STATUS_ONLINE;
                        // computing latency
                        long endTime = System.currentTimeMillis();
                        aliveCheckLatency = endTime - mAliveCheckStart;
                    } else {
                        status = HOTSPOT_STATUS_CELLULAR;
                    }

                    if (isCurrentConnectionBlacklisted()) {
                        Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
                        deleteFromBlacklist(new SSID(connectionInfo), null);
                    }

                    if (ssid != null && status == HOTSPOT_STATUS_ONLINE && getGlobalTCAccepted() && !passiveMode()
                            && mHotspot.hotspotEasywifiNetworkIsEnabled() && autoConnectEnabled()) {
                        managed = false;
                        if (hssid != null) {
                            try {
                                ScanEntry aliveEntry = sl.entry(hssid, bssid);
                                if (aliveEntry != null) {
                                    managed = aliveEntry.isManaged();
                                } else {
                                    managed = isInProfileDb(ssid, bssid);
                                }
                            } catch (SecurityUnknownException e) {
                                Hotspot.hotspotLog("HotspotService", "Failed to get security info for "
                                        + shortSsid);
                            }
                        }
                        display = ResourceHelper.getString(mContext, "wifi_logged_in");
                        String suffix;
                        int iconId;
                        if (managed) {
                            suffix = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
                            iconId = ResourceHelper.getId(mContext, "status_full_moon");
                        } else {
                            suffix = shortSsid != null && !shortSsid.isEmpty() ? shortSsid
                                    : ResourceHelper.getString(mContext, "wifi_logged_in_non_cvn_suffix");
                            iconId = ResourceHelper.getId(mContext, "status_online");
                        }
                        postServiceNotification(String.format(display, suffix), iconId, 2);
                    }

                    try {
                        mAnalytics.eventsSent();
                    } catch (Exception e) {
                        Hotspot.hotspotLog("HotspotService", 6, "Reflection failed for analytics ");
                    }
                    break;

                case TEST_FAILED:
                    setLoggedInToWifi(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }
                    mAliveCheckThread = null;
                    if (mAliveCheckTimer != null) {
                        mAliveCheckTimer.cancel();
                        mOutstandingThreads.decrementAndGet();
                        mAliveCheckTimer = null;
                    }

                    if (!mDisconnectOccurred && CoreUtils.isWifiConnected(mContext, null)
                            && !bypassBlacklist()) {
                        addToBlacklist(ssid ,bssid);
                        Hotspot.hotspotLog("HotspotService", "Adding to blacklist as disconnect occured (TEST_FAILED)");
                    }

                    if (!mDoingPassiveModeReport) {
                        status = HOTSPOT_STATUS_FAILED;
                    } else {
                        status = HOTSPOT_STATUS_FAILED;
                    }
                    break;

                case TEST_STARTED:
                    status = HOTSPOT_STATUS_TEST_STARTED;
                    break;

                case LOGIN_NEED_TC_ACCEPT:
                    setLoggedInToWifi(false);
                    if (isEvalModeEnabled())
                        EvalModeManager.processHotspotAction("LOGIN_NEED_TC_ACCEPT", hssid,
                                mContext);
                    // we need to display the T&C page
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }
                    Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");
                    status = HOTSPOT_STATUS_FAILED;
                    mLoginRunning = false;

                    // Before signup is complete, T&C networks are blacklisted.
                    if (!isSignupComplete(mContext)) {
                        Hotspot.hotspotLog("HotspotService", "Blacklist T&C network before signup is complete");
                        addToBlacklist(ssid, bssid);
                        break;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("ssid", ssid);
                    bundle.putString("bssid", bssid);

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Dismiss the T&C notification if currently being displayed
                            HotspotNotificationManager hnm = HotspotNotificationManager
                                    .getInstance();
                            hnm.hideTCNotification();
                        }
                    });

                    // Check that there is a message waiting
                    String tcData = _getTC(shortSsid, bssid);
                    if (tcData != null) {
                        // <msg>\01<url>
                        StringTokenizer strtok = new StringTokenizer(tcData, "\u0001");
                        String tcUrl = null;
                        try {
                            String tcMsg = strtok.nextToken();
                            if (strtok.hasMoreTokens()) {
                                tcUrl = strtok.nextToken();
                            }

                            if (tcMsg != null)
                                bundle.putString("msg", tcMsg);

                            if (tcUrl != null)
                                bundle.putString("url", tcUrl);

                        } catch (NoSuchElementException ex) {
                            Hotspot.hotspotLog("HotspotService", "invalid message from DNS: " + tcData);
                        } catch (Exception e) {
                            Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: " + tcData +
                                    " => " + e.toString());
                        }
                    } // end handling DNS message

                    // Remember the TC network
                    setTCNetwork(ssid, bssid, bundle, 0);

                    Hotspot.hotspotLog("HotspotService", "Calling postServiceNotification with bundle "
                            + bundle);

                    icon = ResourceHelper.getId(mContext, "terms_icon");

                    display = selectMessage("old_hotspot_tc_notification", "hotspot_tc_notification");

                    hnm.displayTCNotification(display, hssid.toString(), icon, bundle);

                    // A blacklisted network gets a "not connected" notification instead.
                    if (!isInBlacklist(hssid)) {
                        _disableNetwork(ssid, bssid, true);
                    } else {

                        icon = ResourceHelper.getId(mContext, "status_offline");
                        postServiceNotification(ResourceHelper.getString(mContext,
                                "wifi_not_connected"), icon, 0);
                        setCurrentNetwork(null, null);
                    }
                    break;

                default:
                    setLoggedInToWifi(false);
                    status = HOTSPOT_STATUS_ERROR;

            } // end sel switch

            Intent hiIntent = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
            hiIntent.putExtra("periodic", mDoingPeriodicAliveCheck);

            if (status == HOTSPOT_STATUS_ONLINE) {
                mOftSeenStore.setLastConnected(ssid, bssid);

                if (mHotspotRadioControl.isRadioControlScreenLockingEnabled() &&
                        mHotspotRadioControl.remainingScreenUnlockScans() != -1) {
                    Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling screen unlock timeout scan sequence");
                    mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
                }
                boolean wifiControlExternal = mHotspotRadioControl.remainingExternalTriggerScans() != -1;
                if (wifiControlExternal) {
                    Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling external trigger timeout scan sequence");
                    mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
                    if (HotspotRadioControl.getExternalTriggerNeedsConnectingResponse()) {
                        HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
                        HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
                    }
                }

                if (!mDoingPeriodicAliveCheck) {
                    hiIntent.putExtra("doWiFiCallingSequence", true);
                    hiIntent.putExtra("external", wifiControlExternal);
                }

                if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")
                        && mHotspotRadioControl.remainingPowerDisconnectScans() != -1) {
                    Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling power disconnected timeout scan sequence");
                    mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
                }
                if (mHotspotRadioControl.remainingRadioControlScans() != -1) {
                    Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling timeout scan sequence");
                    mHotspotRadioControl.cancelRadioControlScans();
                }
            }
            if (state == TEST_SUCCESSFUL || state == TEST_FAILED) {
                mDoingPassiveModeReport = false;
            }

            // Save status
            setCurrentStatus(status);

            boolean isManagedNetwork = false;
            if (mCurrentSsid != null && mCurrentBssid != null) {
                try {
                    final ScanEntry currentEntry = sl.entry(new SSID(mCurrentSsid, mCurrentBssid));
                    if (currentEntry != null) {
                        isManagedNetwork = currentEntry.isManaged();
                    } else {
                        isManagedNetwork = isInProfileDb(mCurrentSsid, mCurrentBssid);
                    }
                } catch (SecurityUnknownException ex) { /* ignore */ }
            }

            // Do an active QoS Test if the network is a CVN
            if (!mDoingPeriodicAliveCheck && isManagedNetwork && (state == LOGIN_SUCCESSFUL || state == LOGIN_NONE_REQUIRED)) {
                Hotspot.hotspotLog("HotspotService", "scheduling periodic (active) QoS");
                activeQosTest();
            }

            hiIntent.putExtra("status", status);
            hiIntent.putExtra("manualconnect", manualConnect());
            hiIntent.putExtra("passive", passiveMode());

            if (mCurrentSsid != null) {
                hiIntent.putExtra("ssid", mCurrentSsid);
            }
            if (mCurrentBssid != null) {
                hiIntent.putExtra("bssid", mCurrentBssid);
            }
            if (mCurrentSsid != null && mCurrentBssid != null && (state == LOGIN_SUCCESSFUL || state == LOGIN_NONE_REQUIRED)) {
                hiIntent.putExtra("cvn", isManagedNetwork);
            }
            if (aliveCheckLatency > -1) {
                hiIntent.putExtra("alivelatency", aliveCheckLatency);
            }

            if (status == HOTSPOT_STATUS_ONLINE) {
                mOftSeenStore.setLastConnected(ssid, bssid);
            }

            mContext.sendStickyBroadcast(hiIntent);
            Hotspot.hotspotLog("HotspotService", "Hotspot Status: " + hiIntent);

            if (state == LOGIN_SUCCESSFUL || state == LOGIN_NONE_REQUIRED || state == LOGIN_NEED_TC_ACCEPT || state == LOGIN_FAILED) {
                mDoingPeriodicAliveCheck = false;
            }

            verifyProfileDb();

        } catch (Exception ex) {
            Hotspot.hotspotLog("HotspotService", "Exception in handleHotspotState: " + ex.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", ex);

            // don't stay in status 0 after a failure
            if ( state != LOGIN_STARTED && mCurrentStatus == HOTSPOT_STATUS_LOGGING_IN ) {
                setCurrentStatus(HOTSPOT_STATUS_ERROR);
            }
        } finally {
            // release the outstanding thread count, except for states 0, 6 and 10
            if (state != LOGIN_STARTED && state != LOGOUT_STARTED && state != TEST_STARTED) {
				try {
					mOutstandingThreads.decrementAndGet();
					checkServiceThread();
					signalWaitObject();
				} catch (Exception e) {
					Hotspot.hotspotLogStackTrace("HotspotService", e);
				}
			}

        }
    }


    private void handleNetworkConnectToWifi(WifiInfo wifiCxnInfo) {
        // Record the Wi-Fi connection with radio control
        mHotspotRadioControl.wifiConnected(mContext);
        mHotspotRadioControl.clearWifiEnableConnectionPeriod();

        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
            if (cvnDisabled()) {
                handleConnectionHistoryConnectionStateChange(wifiCxnInfo, true);
            }
            doWifiRadioDisableCheck();
            HND.getInstance().cancelHNDNotificationAndDialog();
        }

        SSID ssid = new SSID(wifiCxnInfo);

        String hndSsid = HotspotHNDReport.getHndSsid(mContext);
        if ((hndSsid != null) && (ssid.equals(hndSsid))) {
            Hotspot.hotspotLog("HotspotService",
                    "Found HND Network for Reporting - Incr HND SETTINGS_HND_CONNECTIONS count");
            HotspotHNDReport.incCounter(mContext, "hnd-connections");
        }

        ScanList scanList = getScanList();

        // look for the inserted network
        SSID insertedSsid = scanList.insertedSsid();
        // An inserted network other than the one just joined is removed. The one that is connected
        // is kept.
        if (insertedSsid != null && !insertedSsid.equals(ssid)) {
            Hotspot.hotspotLog("HotspotService",
                    "handleNetworkConnectToWifi: Removing inserted network "
                            + insertedSsid.toString());
            removeNetwork(insertedSsid, insertedSsid.secure().booleanValue());
        }

        boolean rememberedNetwork = false;

        Hotspot.hotspotLog("HotspotService",
                "current network entry - not in scanlist - process scan results");

        // The scan list is looked up only when the BSSID is known. A null BSSID yields null, which
        // also triggers a rescan.
        if ((ssid != null && ssid.getBssid() != null
                ? scanList.entry(ssid, ssid.getBssid()) : null) == null) {
            Hotspot.hotspotLog("HotspotService",
                    "Connected network not in scan table; updating now");
            doProcessScanResults();
        }
        // ssid.getBssid() may be null here, and it is passed on unchanged.
        if (isInProfileDbAlt(ssid, ssid.getBssid()) || getInstance().isCarrierPreferred(ssid)) {
            rememberedNetwork = true;
        }

        // A switch event with reason REMEMBERED_NETWORK is recorded only when the network is
        // neither in the profile DB nor carrier-preferred.
        if (!rememberedNetwork) {
            SwitchReporter switchReporter = mIntelligentNetworkManager.switchReporter();
            switchReporter.recordEvent(SwitchReporter.Switch.TO_WIFI,
                    SwitchReporter.Reason.REMEMBERED_NETWORK);
        }

        // Clear the HND network info if any.
        HotspotHNDReport.clearNetwork(mContext);

        /*
         * Start a new session when the AP (BSSID) or the SSID has changed.
         */
        if (cvnDisabled() && ((ssid.getBssid() != null && mCurrentBssid != null
                && !mCurrentBssid.equals(ssid.getBssid())) || (mCurrentSsid != null
                && !ssid.equals(mCurrentSsid)))) {
            mSessionReporter.sessionEnded();

            mCurrentBssid = ssid.getBssid();
            mCurrentSsid = ssid.getString();

            // If the security cannot be read, the session is still started and the network is
            // recorded as not secure.
            boolean secure = false;
            try {
                secure = isCurrentConnectionSecure();
            } catch (SecurityUnknownException e) {
                Hotspot.hotspotLog("HotspotService", "Failed to get security for current network");
            }

            mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000L,
                    new SSID(mCurrentSsid, mCurrentBssid, secure), secure, false,
                    isMobile4G(mContext));
        }

        // A repeat event for the same BSSID and SSID stops here, so the blacklist and login
        // handling below run once per network. Both BSSIDs must be non-null for this to match.
        if (ssid.getBssid() != null && mCurrentBssid != null
                && mCurrentBssid.equals(ssid.getBssid()) && mCurrentSsid != null
                && ssid.equals(mCurrentSsid)) {
            String msg = "Ignoring connection event for current Wi-Fi network";
            Hotspot.hotspotLog("HotspotService", msg);
            return; // No further processing required.
        }

        // The checks run in order: permanent blacklist, then blacklist, then normal login. A null
        // BSSID skips login unless the network is blacklisted. Exceptions are logged and not
        // rethrown.
        try {
            // Check if this is a permanently blacklisted network
            if (isInPermanentBlacklist(ssid)) {
                int iconId = ResourceHelper.getId(mContext, "status_offline");

                postServiceNotification(
                        selectMessage("old_wifi_not_connected", "wifi_not_connected"), iconId, 0);
                Hotspot.hotspotLog("HotspotService",
                        "Network State Change, Login, Permanent Blacklist");

                setCurrentNetwork(ssid.getString(), ssid.getBssid());
                setHotspotLogin("Permanent Blacklist");
            } else if (isInBlacklist(ssid, ssid.getBssid())) {
                setBypassBlacklist(true);
                setCurrentNetwork(ssid.getString(), ssid.getBssid());
                setHotspotLogin("Blacklist");
            } else if (ssid.getBssid() != null) {
                setCurrentNetwork(ssid.getString(), ssid.getBssid());
                setBypassBlacklist(false);
                Hotspot.hotspotLog("HotspotService", "conn event login - " + bypassBlacklist());
                setHotspotLogin("Connectivity Event");
            }

        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception handling WiFi event: " + e.toString());
        }

    }

    private void handleNetworkDisconnectFromWifi(WifiInfo wifiCxnInfo) {
        Hotspot.hotspotLog("HotspotService", "WIFI NETWORK DISCONNECT");
        // A rescan is scheduled only when Wi-Fi is really down, because this handler can also run
        // during a transient state.
        if (!CoreUtils.isWifiConnected(mContext, null)) {
            Hotspot.hotspotLog("HotspotService",
                    "handleNetworkDisconnectFromWifi rescheduling scanning now");
            scheduleScanTask(true);
        }

        mHotspotScheduler.cancelScheduleItem(HotspotProfileUpdateTask.TYPE);
        mLoginRunning = false;
        passiveQosTest();

        HotspotNotificationManager hm = HotspotNotificationManager.getInstance();
        int iconId = ResourceHelper.getId(mContext, "status_offline");

        postServiceNotification(selectMessage("old_wifi_not_connected", "wifi_not_connected"),
                iconId, 0);
        hm.hidePostLoginNotification();

        // look for the inserted network
        SSID insertedSsid = getScanList().insertedSsid();
        // The inserted network is compared against mCurrentSsid before setCurrentNetwork(null,
        // null) runs below. Reordering these steps would stop the inserted network from being
        // removed.
        if (insertedSsid != null && insertedSsid.equals(mCurrentSsid)) {
            Hotspot.hotspotLog("HotspotService",
                    "handleNetworkDisconnectFromWifi: removing inserted network "
                            + insertedSsid.toString());

            removeNetwork(insertedSsid, insertedSsid.secure().booleanValue());
        }

        // Clear the current network data.
        setCurrentNetwork(null, null);
        mHotspotQoE.resetQos();

        // Remove signal level 0 networks from preferred list and set
        // older ones to level 0 disabling auto join
        trimPreferredList(-1, true);

        // Status 1 means a hotspot login is active, so it is torn down and the session is closed.
        // Any other status skips this.
        if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
            mHotspot.hotspotDisconnect(false); // ASAP

            // Mark this session as ended
            mSessionReporter.sessionEnded();
        }
        setDisconnectOccurred();

        Intent statusIntent = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
        statusIntent.putExtra("status", HOTSPOT_STATUS_NO_CONNECTIVITY);
        boolean manualConnect = manualConnect();
        statusIntent.putExtra("manualconnect", manualConnect);
        Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manualConnect);
        // A sticky broadcast lets late receivers still get status 6 and the manualconnect flag.
        mContext.sendStickyBroadcast(statusIntent);
        Hotspot.hotspotLog("HotspotService", "No connectivity (cellular maybe reconnecting)");

        // Did wifi disconnect/lose?
        if (mWm.isWifiEnabled()) {
            // WiFi enabled but not currently connected
            // This is a disconnect/loss event
            mHotspotScheduler.cancelScheduleItem(LocationTask.TYPE);
            if (HotspotRadioControl.isWifiAppEnabled(mContext)
                    && mHotspotRadioControl.isRadioControlOn()) {
                if (!CoreUtils.isWifiConnected(mContext, null)) {
                    Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
                    // Start the time period in which we are trying to discover the SSID from a scan
                    // result to do a WiFi enable
                    if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
                        mHotspotRadioControl.setWifiEnableConnectionPeriod();
                    }
                }
            }

            // -1 marks uninitialised scan counts. Counts that are already running are kept.
            if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
                mHotspotRadioControl.initializeRadioControlScans();
            }
        }

        setCurrentStatus(HOTSPOT_STATUS_NO_CONNECTIVITY);
    }

    private void handleNetworkConnectOther(WifiInfo wifiCxnInfo, int type) {
        Hotspot.hotspotLog("HotspotService",
                "handleNetworkConnectOther rescheduling scanning now");
        scheduleScanTask(true);
        // Nothing is done unless HotspotConnectivityManager reports CONNECTED. Even then, the scan
        // is always rescheduled first.
        if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.CONNECTED) {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.getType() == type) {
                // Status 7 is broadcast only once per change. A repeat event for the same type
                // does not rebroadcast it.
                if (mCurrentStatus != HOTSPOT_STATUS_CELLULAR) {
                    Intent c = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
                    c.putExtra("status", HOTSPOT_STATUS_CELLULAR);
                    setCurrentStatus(HOTSPOT_STATUS_CELLULAR);
                    mContext.sendStickyBroadcast(c);
                }
            }
            mSessionReporter.setMobile4G(isMobile4G(mContext));
            if (isVpnPolicyEnabled()) {
                mVpnControllerPwf.vpnDisconnect();
            }
            Hotspot.hotspotLog("HotspotService", "Cellular network");

            // Only do it if Wi-Fi is not connected
            if (!CoreUtils.isWifiConnected(mContext, wifiCxnInfo)) {
                HotspotNotificationManager hm = HotspotNotificationManager.getInstance();
                int iconId = ResourceHelper.getId(mContext, "status_offline");

                postServiceNotification(
                        selectMessage("old_wifi_not_connected", "wifi_not_connected"), iconId, 0);
                hm.hidePostLoginNotification();

                mHotspotQoE.resetQos();

                // Wifi has gone down.
                if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
                    mHotspot.hotspotDisconnect(false); // ASAP

                    // Mark this session as ended
                    mSessionReporter.sessionEnded();
                }
                setDisconnectOccurred();

                if (mCurrentSsid != null) {
                    SSID insertedSsid = getScanList().insertedSsid();
                    if (insertedSsid != null && insertedSsid.equals(mCurrentSsid)) {
                        Hotspot.hotspotLog("HotspotService",
                                "handleNetworkConnectOther: Removing inserted network"
                                        + insertedSsid.toString());
                        removeNetwork(insertedSsid, insertedSsid.secure().booleanValue());
                    }
                }
                setCurrentNetwork(null, null);
            }

            setBypassBlacklist(false);

        }
    }

    /** Handle a network connectivity state change */
    private void handleNetworkStateChange() {
        boolean isWifi = true;
        try {

            // On SDK 21 and up, the Wi-Fi state is read from ConnectivityManager per network type.
            // Below 21, the single active network reported by HotspotConnectivityManager is used
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: "
                        + "@start of lollipop stuff ");

                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                NetworkInfo.DetailedState state;
                boolean portal = false;
                // The info saved from the last state change takes priority over the live Wi-Fi
                // info. When it is null, portal stays false and no default bearer is set on
                // connect.
                if (mNetworkStateChangeInfo != null) {
                    Hotspot.hotspotLog("HotspotService",
                            "mNetworkStateChangeInfo = " + mNetworkStateChangeInfo.toString());
                    // wifi is dereferenced here without a null check. If this throws, the catch at
                    // the end logs it and the event is dropped.
                    Hotspot.hotspotLog("HotspotService", "wifi = " + wifi.toString());

                    state = mNetworkStateChangeInfo.getDetailedState();
                    NetworkInfo.DetailedState state2 = wifi.getDetailedState();
                    Hotspot.hotspotLog("HotspotService", "state = " + state.toString() + " state2 = "
                            + state2.toString());
                    // On SDK 23 and up, every saved state change is treated as a portal case.
                    // Below 23, it is a portal case only when the saved info says CONNECTED while
                    // the live Wi-Fi info already says DISCONNECTED.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        portal = true;
                    } else {
                        if (state2.equals(NetworkInfo.DetailedState.DISCONNECTED)
                                && state.equals(NetworkInfo.DetailedState.CONNECTED)) {
                            portal = true;
                        }
                    }
                }

                else {
                    Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: "
                            + "mNetworkStateChangeInfo is null - getting from wifi info ");
                    state = wifi.getDetailedState();
                }

                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Found WiFi in state: " + state.toString()
                        + "; portal = " + portal);

                if (state.equals(NetworkInfo.DetailedState.CONNECTED)) {
                    Hotspot.hotspotLog("HotspotService",
                            "handleNetworkStateChange: Handling WiFi connected");

                    if (portal) {
                        // In the portal case, traffic is bound to the Wi-Fi Network object before
                        // the connect handling runs. If no Network can be found, the connection is
                        // blacklisted and the connect handling is skipped entirely.
                        Network net = getWiFiNetwork(cm);
                        if (net == null) {
                            Hotspot.hotspotLog("HotspotService",
                                    "Failed to get Network object; blacklisting");
                            blacklistCurrentConnection(false);
                            return;
                        } else {
                            setDefaultBearer(cm, net);
                        }
                    }

                    WifiInfo wifiInfo = mWm.getConnectionInfo();
                    handleNetworkConnectToWifi(wifiInfo);
                } else if (state.equals(NetworkInfo.DetailedState.CONNECTING)) {
                    Hotspot.hotspotLog("HotspotService",
                            "handleNetworkStateChange: WiFi is connecting");
                } else if (state.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
                    // A pending mobile data change suppresses the Wi-Fi disconnect handling. The
                    // flag is cleared below in every SDK 21+ pass, so it suppresses at most one
                    // pass.
                    if (!mMobileStateChange.get()) {
                        Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: "
                                + "Handling WiFi disconnected");
                        WifiInfo wifiInfo = mWm.getConnectionInfo();
                        handleNetworkDisconnectFromWifi(wifiInfo);
                        // The saved state-change info is cleared only here, so the next event
                        // reads the live Wi-Fi state. The default bearer and DNS servers are then
                        // reset to null.
                        mNetworkStateChangeInfo = null;
                        setDefaultBearer(cm, null);
                        mHotspot.hotspotSetDnsServers(null);
                    }
                    isWifi = false;
                }

                mMobileStateChange.set(false);
                // Mobile connectivity is handled only after Wi-Fi went DISCONNECTED. CONNECTED and
                // CONNECTING keep isWifi true.
                if (!isWifi) {
                    if (mobile.isConnected()) {
                        Hotspot.hotspotLog("HotspotService",
                                "handleNetworkStateChange: "
                                        + "Handling connected mobile network");
                        WifiInfo wifiInfo = mWm.getConnectionInfo();
                        handleNetworkConnectOther(wifiInfo, ConnectivityManager.TYPE_MOBILE);
                    } else {
                        Hotspot.hotspotLog("HotspotService",
                                "handleNetworkStateChange: Ignoring disconnected mobile network");
                    }
                } else {
                    Hotspot.hotspotLog("HotspotService",
                            "handleNetworkStateChange: ignoring mobile state (wifi connected)");
                }
            }        // end if sdk >= 21
            else {

                boolean noConnectivity = !HotspotConnectivityManager.getInstance().isConnected();
                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: mNoConnectivity="
                                + noConnectivity + " mNetworkInfo=" +
                                HotspotConnectivityManager.getInstance().getInfoAsString());

                // Below SDK 21, a disabled auto-connect stops all handling, including the
                // not-connected cleanup. The SDK 21+ branch has no such check.
                if (!autoConnectEnabled()) {
                    Hotspot.hotspotLog("HotspotService",
                            "handleNetworkStateChange: curator is disabled, returning");
                    return;
                }

                if (noConnectivity) {
                    handleNetworkNotConnected();
                } else {

                    WifiInfo wifiInfo = mWm.getConnectionInfo();
                    int type = HotspotConnectivityManager.getInstance().getType();
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        if (HotspotConnectivityManager.getInstance().getState() ==
                                NetworkInfo.State.CONNECTED
                                && CoreUtils.isWifiConnected(mContext, wifiInfo)) {
                            handleNetworkConnectToWifi(wifiInfo);
                        } else if (HotspotConnectivityManager.getInstance().getState()
                                == NetworkInfo.State.DISCONNECTED) {
                            handleNetworkDisconnectFromWifi(wifiInfo);
                        }
                    } else {
                        // These types are ignored. Any other non-Wi-Fi type, such as TYPE_MOBILE,
                        // goes to handleNetworkConnectOther with its own type.
                        switch (type) {
                            case ConnectivityManager.TYPE_MOBILE_SUPL:
                            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                            case ConnectivityManager.TYPE_BLUETOOTH:
                            case ConnectivityManager.TYPE_DUMMY:
                            case ConnectivityManager.TYPE_ETHERNET:
                                break;
                            default:
                                handleNetworkConnectOther(wifiInfo, type);
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in handleNetworkStateChange: "
                    + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    private void handleNetworkNotConnected() {
        try {
            Hotspot.hotspotLog("HotspotService",
                    "handleNetworkNotConnected rescheduling scanning");
            scheduleScanTask(true);

            // Reset the registration status and the signup flag for registration state 151
            if (getRegState() == 151) {
                SharedPreferences prefs = getSharedPreferences("hotspot", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("registration-status");
                editor.commit();
                setSignupComplete(false);
            }

            Intent statusIntent = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
            statusIntent.putExtra("status", HOTSPOT_STATUS_NO_CONNECTIVITY);
            boolean manualConnect = manualConnect();
            statusIntent.putExtra("manualconnect", manualConnect);
            Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manualConnect);
            mContext.sendStickyBroadcast(statusIntent);
            Hotspot.hotspotLog("HotspotService", "No connectivity");

            // No connectivity so show the offline notification
            HotspotNotificationManager hm = HotspotNotificationManager.getInstance();
            int iconId = ResourceHelper.getId(mContext, "status_offline");

            postServiceNotification(selectMessage("old_wifi_not_connected", "wifi_not_connected"),
                    iconId, 0);
            // Notification 101 is hidden here but not in the other disconnect paths.
            hm.hideNotification(101);
            hm.hidePostLoginNotification();

            // Remove signal level 0 networks from preferred list and set
            // older ones to level 0 disabling auto join
            trimPreferredList(-1, true);

            // Clear the current network data.
            setCurrentNetwork(null, null);

            mHotspotQoE.resetQos();

            if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
                mHotspot.hotspotDisconnect(false); // ASAP

                // Mark this session as ended
                mSessionReporter.sessionEnded();
            }

            setDisconnectOccurred();

            if (mWm.isWifiEnabled() && HotspotRadioControl.isWifiAppEnabled(mContext)) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    if (!CoreUtils.isWifiConnected(mContext, null)) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
                        // Start the time period in which we are trying to discover the SSID from a
                        // scan result to do a WiFi enable
                        if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
                            mHotspotRadioControl.setWifiEnableConnectionPeriod();
                        }
                    }

                    if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
                        mHotspotRadioControl.initializeRadioControlScans();
                    }
                }
            }

            setCurrentStatus(HOTSPOT_STATUS_NO_CONNECTIVITY);

            // Disconnect VPN if vpn is connected
            if (isVpnPolicyEnabled()) {
                mVpnControllerPwf.vpnDisconnect();
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    private void handleWiFiStateChange() {
        // getAndSet(false) consumes the pending flag, so each Wi-Fi state change is handled once.
        // A second call with no new change returns at once, even while auto-connect is disabled.
        if (!HotspotConnectivityManager.getInstance().wifiStateChanged.getAndSet(false)) {
            return;
        }
        Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange : state = " +
                String.valueOf(HotspotConnectivityManager.getInstance().getWifiState()));
        if (!autoConnectEnabled()) {
            Hotspot.hotspotLog("HotspotService",
                    "handleWiFiStateChange: curator is disabled, returning");
            return;
        }

        switch (HotspotConnectivityManager.getInstance().getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLED:
                handleWifiDisabled();
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                handleWifiEnabled();
                break;
            default:
                break;
        }

        // Check whether the Wi-Fi radio is off
        String radioOff = Settings.Secure.getString(getContentResolver(), "wifi_on");
        // This check does not depend on the switch above, so the cleanup also runs when the state
        // was neither DISABLED nor ENABLED.
        if ((radioOff != null && radioOff.equals("0")) || (!mWm.isWifiEnabled())) {
            // Both the SSID and the BSSID must be set before the pair is removed from the
            // blacklist. A half-known network is left as it is.
            if ((mTCSsid != null) && (mTCBssid != null)) {
                deleteFromBlacklist(mTCSsid, mTCBssid);
            }

            // Set connected network to null
            setTCNetwork(null, null, null, 0);

            // Hide the notifications
            HotspotNotificationManager hm = HotspotNotificationManager.getInstance();
            hm.hideNotification(true);
            hm.hideTCNotification();
            hm.hidePostLoginNotification();

            /* Clear the blacklist */
            setClearBlacklist(true);
        }
    }

    /**
     * @return true if the stored phone number hash has changed
     */
    private boolean hasNumberChanged() {
        // In airplane mode the number is treated as unchanged and the stored hash is not touched.
        if (HotspotRadioControl.isAirplaneMode(mContext)) {
            return false;
        }
        handleNumberUpgrade();
        String nhash;
        boolean changed = true;
        SharedPreferences pprefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        nhash = pprefs.getString("pnhash", null);
        String number = CoreUtils.md5(getPhoneNumber());
        // With no stored hash and no number, the result depends only on signup state: it counts as
        // changed until signup completes.
        if ((nhash == null) && (number == null)) {
            changed = !(isSignupComplete(mContext));
        } else if ((nhash != null) && (number == null)) {
            changed = false;
        } else if ((nhash == null) && (number != null)) {
            // The first hash seen is stored and reported as a change. A different hash replaces
            // the stored one and is also reported as a change.
            SharedPreferences.Editor editor = pprefs.edit();
            editor.putString("pnhash", number);
            editor.commit();
            changed = true;
        } else if (!nhash.equals(number)) {
            SharedPreferences.Editor editor = pprefs.edit();
            editor.putString("pnhash", number);
            editor.commit();
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Replace a phone number saved in clear text by its hash.
     */
    private void handleNumberUpgrade() {
        // A number stored in clear is always removed. It is replaced by its hash only when the
        // number read now matches it.
        String pn =
                mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getString("phonenumber", null);
        if (pn != null) {
            String number = getPhoneNumber();
            // The returned editor is reused, so the removal and the hash land in a single commit.
            SharedPreferences.Editor editor = saveString("phonenumber", null, null, false);
            if ((number != null) && number.equals(pn)) {
                saveString("pnhash", CoreUtils.md5(number), editor, false);
            }
            editor.commit();
        }
    }


	// Core
	// Reporters

	/** Hotspot aggregate help function
	 *
	 * Starts the aggregate report on a separate thread, unless the EULA
	 * hasn't been accepted or a report is already running.
	 */
	synchronized final void hotspotAggregateReport() {
		Hotspot.hotspotLog("HotspotService", 3, "starting hotspot aggregate report");
		if (getGlobalTCAccepted() == false) {
			Hotspot.hotspotLog("HotspotService", 3, "Not sending aggregate (EULA not accepted)");
		} else {

			// A non-null mReportThread means a report is still running. This method is
			// synchronized, so two callers cannot both see null and start two threads.
			if (mReportThread == null) {
				mReportThread = new Thread() {
					public void run() {
						try {
							Hotspot.hotspotLog("HotspotService", "execute report -- starting");
						} catch (Exception e) {
							Hotspot.hotspotLogStackTrace("HotspotService", e);
						} finally {
							// The thread clears mReportThread under the counter lock when it
							// finishes. Only after that can hotspotAggregateReport start another
							// report.
							synchronized (mOutstandingThreads) {
								hotspotLogExt("terminate reporter thread",
										"outstandingThreads=" +
										mOutstandingThreads.get());
								mOutstandingThreads.decrementAndGet();
								mReportThread = null;
							}
						}
					}
				};
				// The count is raised before start() so the thread's decrement in its finally
				// block can never run first. Each started reporter thread therefore nets zero on
				// the counter.
				mOutstandingThreads.incrementAndGet();
				mReportThread.start();
			} else {
				Hotspot.hotspotLog("HotspotService", 3, "Reporting thread already running");
			}
		
		}
	}

	private void hotspotLogExt(String func, String what) {
		ServiceHealthCheck.FileDescriptorCounter fdc = ServiceHealthCheck.FileDescriptorCounter.countFiles();
		Hotspot.hotspotLogExt(func, what, (fdc == null) ? -1 : fdc.getCount());
	}

	/** Hotspot Alive check help function.
	 *
	 * Starts the network alive check together with a 30 second timer
	 * that ends it.
	 */
	private void hotspotTestNetwork() {
		try {
			// Only one alive check runs at a time. A second call while mAliveCheckThread is set
			// does nothing, not even the aggregate report.
			if (mAliveCheckThread == null) {
				if (handleAggregateReport()) {
					hotspotAggregateReport();
				}
				// The timer ends the alive check after 30000 ms, 30 seconds. Its task drops the
				// timer reference, releases the outstanding-thread count and wakes any waiter. The
				// count is raised only after scheduling succeeds, so an exception before that
				// point leaves the count unchanged.
				mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);
				mAliveCheckTimer = new Timer();
				mAliveCheckTimer.schedule(new TimerTask() {
					public void run() {
						mAliveCheckTimer = null;
						synchronized (mOutstandingThreads) {
							hotspotLogExt("terminate alive failure thread",
									"outstandingThreads=" +
									mOutstandingThreads.get());
							mOutstandingThreads.decrementAndGet();
						}
						signalWaitObject();
					}
				}, 30000);
				mOutstandingThreads.incrementAndGet();
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}


	@SuppressLint("CommitPrefEdits")
	private int incReportFailures() {
		SharedPreferences settings = 
				mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The count is kept across restarts and committed synchronously. The first failure returns
		// 1.
		int reportFailures = settings.getInt("report-failures", 0);
		++reportFailures;
		editor.putInt("report-failures", reportFailures);
		editor.commit();
		return reportFailures;
	}

	final void initVPNController()
	{
		if (mVpnControllerPwf==null && isVpnPolicyEnabled()){
			mVpnControllerPwf = new VpnControllerPwf(mContext);
			mVpnControllerPwf.vpnCreate();
		}
	}

	final Hotspot.CoreConfiguration initializeCoreConfig() {
		Hotspot.CoreConfiguration cc = new Hotspot.CoreConfiguration();
		cc.simLockCarrierCodes = mHotspotPolicy
				.getValueString("sim-lock-carrier-codes");
		cc.logUploadMode = mHotspotPolicy
				.getValueInteger("upload-logs-server-mode", 0);
		cc.maxGreyShade = mHotspotPolicy.getValueInteger("max-grey-shade");
		cc.loggingEnabled = ResourceHelper.getBoolean(this, "LOGGING");
		cc.webApi = ResourceHelper.getString(this, "WEBAPI");
		cc.storePersonalCredsLocally = ResourceHelper.getBoolean(this,
				"store_personal_creds_locally");
		return cc;
	}

	private Hotspot.DeviceIdentifiers initializeDeviceIDs() {
		Hotspot.DeviceIdentifiers dids = new Hotspot.DeviceIdentifiers();
		SharedPreferences settings = getSharedPreferences(
				"hotspotservice", 0);
		dids.deviceId = settings.getString("device-id", null);

		if (havePhoneStatePermission()) {
			TelephonyManager telMgr = null;
			try {
				telMgr = new TelephonyManager(this);
				dids.operatorName = telMgr.getNetworkOperatorName();
				dids.iccid = telMgr.getICCID();
				// An empty ICCID is stored as null, so callers only need a null check.
				if (dids.iccid != null && dids.iccid.length() == 0) {
					dids.iccid = null;
				}
				// fall back to the telephony device id when none is stored
				if (dids.deviceId == null) {
					dids.deviceId = telMgr.getDeviceId();
				}
				if (telMgr.isNetworkTypeGSM()) {
					dids.imei = dids.deviceId;
				} else {
					dids.meid = dids.deviceId;
				}
			} catch (TelephonyManager.NetworkTypeUnknownException ntue) {
				// The network type is unknown, so the phone type decides whether the id is an IMEI
				// or a MEID. If that is unknown as well, both stay null.
				try {
					// network type unknown: classify the id by phone type
					if (telMgr.isPhoneTypeGSM()) {
						dids.imei = dids.deviceId;
					} else {
						dids.meid = dids.deviceId;
					}
				} catch (TelephonyManager.PhoneTypeUnknownException ptue) {
				}
			} catch (java.lang.ClassNotFoundException cnfe) {
			} catch (Exception ex) {
				Hotspot.hotspotLog("HotspotService", "Exception getting device info");
			}

			// A value of "0" or an empty string counts as no identifier. Clearing it here keeps
			// the substring(0,1) checks below from failing on an empty string.
			if (dids.imei != null) {
				if (dids.imei.equals("0") ||
						dids.imei.length() == 0) {
					dids.imei = null;
				}
			}
			if (dids.meid != null) {
				if (dids.meid.equals("0") ||
						dids.meid.length() == 0) {
					dids.meid = null;
				}
			}
			// Identifiers are reclassified by shape, whatever the network type said. An id that
			// starts with a hex letter A-F, or is longer than 16 characters, is treated as a MEID.
			// For example, "A1000012345678" moves to meid.
			if (dids.imei != null) {
				if (dids.imei.substring(0,1).matches("[A-Fa-f]")) {
					dids.meid = dids.imei;
					dids.imei = null;
				} else if (dids.imei.length() > 16) {
					dids.meid = dids.imei;
					dids.imei = null;
				}
			}
			// The reverse rule: a MEID with no leading hex letter and at most 16 characters
			// becomes an IMEI. For example, a 15-digit "351234567890123" moves to imei. After
			// these two steps at most one of imei and meid is set.
			if (dids.meid != null) {
				if (!dids.meid.substring(0,1).matches("[A-Fa-f]") &&
						dids.meid.length() <= 16) {
					dids.imei = dids.meid;
					dids.meid = null;
				}
			}

		} else {
			Hotspot.hotspotLog("HotspotService", "No permission to read device identifiers");

			// Without READ_PHONE_STATE only the operator name is read.
			try {
				dids.operatorName =
						new TelephonyManager(this)
				.getNetworkOperatorName();
			} catch (Exception tme) {
				Hotspot.hotspotLog("HotspotService",
						"Exception reading operator name: " + tme.toString());
			}
		}

		WifiManager wifi_manager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo info = wifi_manager.getConnectionInfo();
		if (info != null) {
			String macAddress = info.getMacAddress();
			if (macAddress != null) {
				// The colons are removed and the letters lowercased, so "AA:BB:CC:DD:EE:FF"
				// becomes "aabbccddeeff".
				dids.wifiMac = macAddress.replaceAll(":", "")
						.toLowerCase();
			}
		}
		return dids;
	}

	private boolean isConfigDisabled(String bssid, boolean ssid) {
		// A null BSSID is never reported as disabled.
		if (bssid == null) {
			return false;
		} else {
			WifiConfiguration config =
					getConfiguredNetwork(new SSID(bssid), ssid);
			return config != null &&
					config.status == WifiConfiguration.Status.DISABLED;
		}
	}

	private boolean isInProfileDb(SSID ssid, boolean useQoe) {
		if (!ssid.isValid()) {
			return false;
		}
		// While a profile update runs, the database is treated as unavailable and every lookup
		// reports "not found".
		if (mProfileUpdateRunning.get() == true) {
			Hotspot.hotspotLog("HotspotService", "profile database is unavailable");
			return false;
		}

		HotspotDB hotspotdb = openHotspotDB();
		if (hotspotdb == null) {
			return false;
		}
		try {
			HotspotProfile profile = getProfile(hotspotdb, ssid, useQoe);
			if (profile == null) {
				return false;
			}
			// The checks run in a fixed order. With Easywifi enabled, any profile matches.
			// Otherwise EWFN_CPID profiles never match, any other non-zero cpid matches, and cpid
			// 0 matches only when the external database is in use.
			if (mHotspot.hotspotEasywifiNetworkIsEnabled()) {
				return true;
			}
			if (profile.cpid == EWFN_CPID) {
				return false;
			}
			if (profile.cpid != 0) {
				return true;
			}

			// always match when the external database is in use
			if (hotspotdb.usingExternal()) {
				return true;
			}

		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService",
					"isInProfileDb(" + ssid.toString() + ", " + useQoe + "): " + e);
		} finally {
			// The database is closed on every path after it opens, including the early returns and
			// exceptions.
			hotspotdb.dbClose();
		}
		return false;
	}

	private boolean isInProfileDb(String ssid) {
		return isInProfileDb(ssid, false);
	}

	private boolean isSecureConfigInRange() {
		List<ScanEntry> scanList = getFilteredScanResults();
		if (scanList != null) {
			for (ScanEntry sce: scanList) {
				if (CoreUtils.hasSecureCapabilities(sce.capabilities)) {
					WifiConfiguration config = getConfiguredNetwork(sce.ssid, true);
					if (config != null) {
						return true;
					}

				}
			}
		}
		return false;
	}
	
	private static boolean isSecureConfiguration(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) == false) {			
			return true; // encrypted
		} else {
			// Key management NONE still counts as secure when a pre-shared key or any WEP key is
			// present.
			boolean hasEncryptionData = config.preSharedKey != null;
			for (String wepKey: config.wepKeys) {
				if (wepKey != null) {
					hasEncryptionData = true;
					break;
				}
			}
			return hasEncryptionData;
		}
	}

	private boolean isSecureFromSystemService() {
		return isSecureFromSystemService(null);
	}

	private boolean isSecureFromSystemService(String target_ssid) {
		// SecurityUnknownException leaves this method without being declared
		try {
			try {
				Hotspot.hotspotLog("HotspotService", "Trying to get current network from System Service WiFi manager");
				Object service = getSystemService(WIFI_SERVICE);
				if (service != null && service instanceof WifiManager) {
					WifiManager wifiManager = (WifiManager)service;
					if (target_ssid == null) {
						target_ssid = wifiManager.getConnectionInfo().getSSID();
					}

					Hotspot.hotspotLog("HotspotService", "Searching for ssid " + target_ssid);

					// Search configuration list
					List<WifiConfiguration> configuredNetworks =
							wifiManager.getConfiguredNetworks();
					if (configuredNetworks != null) {
						WifiConfiguration wifiConfig = null;
						for (Iterator<WifiConfiguration> config =
								configuredNetworks.iterator();
								config.hasNext();) {
							wifiConfig = config.next();
							if (wifiConfig.SSID.compareTo(target_ssid) == 0) {
								// we found the ssid
								String securityStrings[] = {
										"NONE","WEP","EAP","PSK"
								};
								int security = getSecurity(wifiConfig);
								// Only indices 1 to 3 map to WEP, EAP or PSK. Any other value is
								// logged as NONE, and the result is secure only for a positive
								// value.
								String secureValueString = securityStrings[0];
								if (security > 0 && security < 4) {
									secureValueString = securityStrings[security];
								}
								Hotspot.hotspotLog("HotspotService", "The ssid "+target_ssid+ " is in network list "+
										" -  security ="+secureValueString);

								return (security > 0);
							}
						}
					}

					// Search scan list
					List<ScanResult> scanResults = wifiManager.getScanResults();
					if (scanResults != null) {
						for (Iterator<ScanResult> sr = scanResults.iterator();
								sr.hasNext();) {
							ScanResult result = sr.next();
							Hotspot.hotspotLog("HotspotService", "scan list ssid '" + result.SSID + "'");
							if (result.SSID.compareTo(target_ssid) == 0) {
								try {
									Hotspot.hotspotLog("HotspotService", result.capabilities);
									if (result.capabilities.contains("PSK")) {
										hotspotLogExt("HotspotService", result.SSID + " is " +
												"secure - WPA[2]/PSK");
										return true;
									} else if (result.capabilities.contains("EAP")) {
										hotspotLogExt("HotspotService", result.SSID + " is " +
												"secure - EAP");
										return true;
									} else if (result.capabilities.contains("WEP")) {
										hotspotLogExt("HotspotService", result.SSID + " is " +
												"secure - WEP");
										return true;
									} else {
										hotspotLogExt("HotspotService", "Insecure");
										return false;
									}
								}
								finally {
									// update the scan list with these results
									getScanList().update(scanResults);
								}
							}
						}
					}
					Hotspot.hotspotLog("HotspotService", "The ssid '"+target_ssid+ "' not in list");
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace("HotspotService", e);
			}
			// Reaching here means the SSID was in neither the configured list nor the scan list,
			// or a lookup failed. That is reported as SecurityUnknownException, never as insecure.
			throw new SecurityUnknownException();
		} catch (Throwable undeclared) {
			// rethrow$ lets SecurityUnknownException leave this method without a throws clause.
			// Callers must still be ready to catch it.
			throw rethrow$(undeclared);
		}
	}

	int getCurrentFix() {
		return mCurrentFix;
	}

	void setCurrentFix(int fix) {
		mCurrentFix = fix;
	}

	/**
	 * Throws the given throwable unchanged without the compiler asking for a throws clause; the
	 * return type only lets callers write "throw rethrow$(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}


	public static boolean isSignupComplete(Context context) {
		SharedPreferences prefs = 
				context.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		return prefs.getBoolean("signup-complete", false);
	}

	// return false if we should bail out, true if allowed
	private boolean isVpnNetworkAllowed(SSID ssid, String bssid) {
		String networkTypeStr = getVpnPolicyNetworkType();
		Hotspot.hotspotLog("HotspotService", "networkTypeStr = " + networkTypeStr);

		if (networkTypeStr.equals("all")) {
			return true;
		}
		else if (networkTypeStr.equals("cvn")) {
			return isInProfileDbAlt(ssid, bssid);
		}
		else if (networkTypeStr.equals("open")) {
			return !isSecure(ssid, bssid);
		}
		else if (networkTypeStr.equals("open-or-cvn")) {
			return (!isSecure(ssid, bssid) ||
					isInProfileDbAlt(ssid, bssid));
		}
		else {
			// unsupported networkType
			return false;
		}
	}

	private boolean isVpnPolicyEnabled() {
		return mHotspotPolicy.getValueBoolean("safetynet-enabled");
	}


	private void onEulaChange(Intent intent) {
		int tosChoice = getGlobalTCState();
		// 1 means accepted, -1 means declined, and any other value is the initial, undecided
		// state. Only the initial state resets stats, re-enables Easywifi locally and may schedule
		// the radio check.
		if (tosChoice == 1) {
			// dismiss the notification dialog
			Hotspot.hotspotLog("HotspotService", "User has accepted the EULA -- RPT_TOS_EVENT");
			mAnalyticsReporter.setValue("tos",
					System.currentTimeMillis());
			HotspotNotificationManager.getInstance().hideGlobalTCNotification();
		} else if (tosChoice == -1) {
			Hotspot.hotspotLog("HotspotService", "User has DECLINED the EULA ");
			HotspotNotificationManager.getInstance().hideGlobalTCNotification();
		} else {
			Hotspot.hotspotLog("HotspotService", "EULA state is initial (neither accepted nor declined) ");
			boolean displayed = intent.getBooleanExtra("displayed", false);
			setEulaScreenDisplayedState(displayed);
			cancelEULANoticeAlarm();
			if (displayed == true) {
				HotspotNotificationManager.getInstance()
				.hideGlobalTCNotification();
			} else {
				HotspotNotificationManager.getInstance().showGlobalEULA();
			}

			mSessionReporter.resetStats();
			mHotspot.hotspotEasywifiNetworkEnableLocally();
			checkAutoSignup();

			if ((mWm == null || !mWm.isWifiEnabled()) &&
					mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
				mHotspotRadioControl.schedulePeriodicRadioControlCheck();
			}
		}
	}


	private HotspotDB openHotspotDB() {
		return openHotspotDB(false);
	}

	synchronized private HotspotDB openHotspotDB(boolean update) {
		HotspotDB hotspotdb = new HotspotDB(mContext, update);
		// An update open passes 0 to dbOpen. A read open uses the default.
		if (update) {
			hotspotdb.dbOpen(0);
		} else {
			hotspotdb.dbOpen();
		}
		return hotspotdb;
	}

	private String packageVersion() {
		String packageVersion;
		try {
			Context ctx = getApplicationContext();
			String packageName = ctx.getPackageName();
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pkg = pm.getPackageInfo(packageName,
					PackageManager.GET_META_DATA);
			// The version is formatted as name and code, for example "1.2 (34)".
			packageVersion = String.format("%s (%d)", pkg.versionName,
					pkg.versionCode);
		} catch (Exception ex) {
			packageVersion = "unavailable";
		}
		return packageVersion;
	}

	private String permissionState(String permission) {
		String state;
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			state = "granted";
		} else {
			state = "not-granted";
		}
		return state;
	}


	private final Intent processCompleteRegistrationState() {
		mSessionReporter.setRegistration(true);
		SharedPreferences settings = mContext.getSharedPreferences(
				"hotspot", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("device-id", getTelephonyDeviceId());
		editor.commit();
		mHotspot.hotspotDisconnect(false);
		setSignupComplete(true);
		// This thread only releases one outstanding-thread count and wakes waiters after the
		// registration state is saved.
		Thread t = new Thread() {
			public void run() {
				synchronized (mOutstandingThreads) {
					Hotspot.hotspotLog("HotspotService", "at signup-complete outstandingThreads=" +
							mOutstandingThreads.get());
					mOutstandingThreads.decrementAndGet();
				}
				signalWaitObject();
			}
		};
		mOutstandingThreads.incrementAndGet();
		t.start();
		// The pending flag is cleared before the scheduler runs, so that run sees registration
		// finished.
		mRegistrationResultPending = false;
		runSchedulerNow(true);
		return new Intent("com.ixvirio.hotspot.deviceRegistered");
	}


	/**
	 * Builds a location report when the last fix is at most a minute old.
	 */
	final void processFix() {
		if (mLastFix != null) {
			final long ageMs = System.currentTimeMillis() - mLastFix.getTime();
			// A fix is used only if it is at most 60000 ms old. For example, a fix from 61000 ms
			// ago is discarded.
			if (ageMs > 60000L) {
				Hotspot.hotspotLog("HotspotService", "discarding old fix " + ageMs +"ms");
			} else {
				Hotspot.hotspotLog("HotspotService", "have recent fix "+ageMs+"ms");
				buildLocationReport(getFilteredScanResults());
			}
		}
	}

	private void reapplyBlacklist() {
		boolean avoid = false;
		// note the connected network so it can be left if blacklisted
		WifiInfo info = mWm.getConnectionInfo();
		SSID connectedSSID = null;
		String connectedBSSID = null;
		if (CoreUtils.isWifiConnected(mContext, info)) {
			connectedBSSID = info.getBSSID();
			connectedSSID = new SSID(info);
		}
		synchronized (this) {
			List<ScanEntry> scanList = getFilteredScanResults();
			if (scanList != null) {
				for (ScanEntry result: scanList) {
					if (result != null && result.ssid != null) {
						if (isInBlacklist(result.ssid, result.bssid)) {

							Hotspot.hotspotLog("HotspotService",
									" reapplyBlacklist disabling "
											+ result.ssid.toString());

							removeNetwork(result.ssid, false);

							Hotspot.hotspotLog("HotspotService", "Removed network: " + result.ssid.toString()
									+ " secure: false"
									+ " QoE: " + HotspotQoE.getCurrentQosScore("wifi"));
							// if connected to this blacklisted SSID then disconnect from it
							if (connectedSSID != null &&  connectedBSSID != null) {
								// The connection is left only when both the BSSID and the SSID
								// match a blacklisted entry. Another access point of the same SSID
								// is kept.
								if  (connectedBSSID.equals(result.bssid)  &&
										connectedSSID.equals(result.ssid)) {
									avoid = true;
									Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
								}
							}
						}
					}
				}
			}
		}
		// The reconnect is scheduled after leaving the synchronized block, so the scan pass does
		// not hold the lock while that work starts.
		if (avoid) {
			reconnect();
		}
	}

	private void rebootEULANoticeAlarm() {
		SharedPreferences settings =
				getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		long nextEULANotificationTime = settings.getLong(
				"next-eula-notification-time", -1);
		// A stored -1 means no EULA notice is pending, so no alarm is restored.
		if (nextEULANotificationTime != -1) {
			setEULANoticeAlarm(nextEULANotificationTime);
		}
	}


	/**
	 * Schedules a Wi-Fi reconnect after one second.
	 */
	private void reconnect() {
		Timer timer = new Timer();
		// The timer runs once after 1000 ms and then cancels itself, which ends its thread. Its
		// decrement balances the increment made after scheduling.
		timer.schedule(new TimerTask() {
			public void run() {
				if (mWm != null) {
					mWm.reconnect();
				}
				timer.cancel();
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
			}
		}, 1000);
		mOutstandingThreads.incrementAndGet();
	}

	/** VPN specific registration.
	 * This is a helper function performing the VPN server specific registration for this device. 
	 */
	final boolean registerForVpn() {
		boolean registerForVpnDone = false;

		Hotspot.hotspotLog("HotspotService", "doAccountSetup 3(b) - VPN");

		String userCode = null;

		userCode = mHotspot.hotspotGetUserCode();
		
		if (userCode==null){
			Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
			Hotspot.hotspotLog("HotspotService", "hotspotGetUserCode failed");
			mRegistrationResultPending = false;
			// On a missing user code this path itself releases one outstanding-thread count,
			// clears the pending flag and wakes waiters.
			mOutstandingThreads.decrementAndGet();
			signalWaitObject();
			return false;
		}
		else{
			Hotspot.hotspotLog("HotspotService", "VPN: userCode = " + userCode);
		}

		// generate VPN username and password

		String vpnUsername = generateVPNUsername(userCode);
		String vpnPassword = generateVPNPassword();

		Hotspot.hotspotLog("HotspotService", "VPN: vpnUsername = " + vpnUsername);

		String urlEncodedVpnUsername = null;
		try {
			// If encoding fails, the username passed on stays null.
			urlEncodedVpnUsername = URLEncoder.encode(vpnUsername, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Hotspot.hotspotLog("HotspotService", "VPN: urlEncodedVpnUsername = " + urlEncodedVpnUsername);

		boolean result = mHotspot.hotspotAccountAddVpn(urlEncodedVpnUsername, vpnPassword);

		// The result is true whether or not adding the VPN account succeeds. Only a missing user
		// code returns false, and the controller is registered only on success.
		if (!result) {
			Hotspot.hotspotLog("HotspotService", "WARNING: hotspotAccountAddVpn failed");

			registerForVpnDone = true;
		}
		else {
			// initialise and register the VPN controller
			mVpnControllerPwf.vpnInitialiseAndRegister(vpnUsername, vpnPassword);
			
			setVpnRegistered(true);
			
			registerForVpnDone = true;
		}

		return registerForVpnDone;
	}


    // used to hold current state of the service
    // Note: this can be used for UI updates - it is useful for UI elements to
    //       request state to show correct elements when first launched
    
    
    /**
     * Handle a change of the device registration state
     */
    final void registrationStateChanged(String regState) {
        Intent action = null;
        
        // Debug
        Hotspot.hotspotLog("HotspotService", "Now Registered: " + regState);

        // store changes
        SharedPreferences hss = getSharedPreferences("hotspot", 0);
        SharedPreferences.Editor ed = hss.edit();
        saveString(ed, "registration-status", regState);
        ed.commit();

        // A null state acts only while blackhole avoidance is running and neither inactive nor
        // idle; otherwise nothing is changed.
        if (regState == null) {
            // only act while blackhole avoidance is active
            Blackhole bh = Blackhole.getInstance();
            
            if (bh.isBlackholeAvoidanceRunning()) {
                State bhs = bh.getContext().getBlackholeState();
                
                if (!bhs.isInactive() && !bhs.isIdle()) {
                    // set registered false, signup complete false because for
                    // some reason the current pw /username pair is not
                    // registered
                    mSessionReporter.setRegistration(false);
                    setSignupComplete(false);
                    
                    mRegistrationResultPending = false;
                    // Every failure exit of the registration flow clears the pending flag, drops
                    // the outstanding-thread count by one and wakes the waiter, in that order;
                    // skipping any of the three leaves a waiting thread blocked or the counter out
                    // of step.
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        } else if (regState.equals("complete")) {
            // processCompleteRegistrationState supplies the intent for the completed case; it is
            // broadcast at the end like the others.
            action = processCompleteRegistrationState();
        } else if (regState.equals("unknown")) {
            // device not registered
            mSessionReporter.setRegistration(false); // device not registered
            action = new Intent("com.ixvirio.hotspot.deviceUnregistered");
            setSignupComplete(false);
            
            mRegistrationResultPending = false;
            mOutstandingThreads.decrementAndGet();
            signalWaitObject();
        } else if (regState.equals("pending")) {
            // device registration is pending

            // device not registered
            mSessionReporter.setRegistration(false);

            // the device can be registered only if the EULA (global T&C) was accepted
            if (getGlobalTCAccepted() == false) {
                Hotspot.hotspotLog("HotspotService", "doAutoSignup: EULA not accepted, stop at pending");
                
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
                
                return;
            }

            // Get auto signup user name:
            String username = getAutoSignupUsername();
            if (username == null) {
                Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad username");
                
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
                
                return;
            }
            // The suffix is appended after the null check, so a null username never reaches the
            // concatenation.
            username = username + ResourceHelper.getString(mContext, "auto_signup_username_suffix");

            // Get auto signup password:
            String password = getAutoSignupPassword();
            
            if (password == null) {
                Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad password");
                
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
                
                return;
            }

            // Debug
            Hotspot.hotspotLog("HotspotService", "doAccountSetup - registration pending - resume account setup");

            // Check whether the account has already created on server side:
            if (mHotspot.hotspotAccountExists(username, password) != 0) {
                // Attempt to create a new account:
                if (mHotspot.hotspotAccountCreate(username, password, false) != 0) {
                    Hotspot.hotspotLog("HotspotService", "createNewAccount failure");
                    
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                    
                    return;
                }
            }

            // Add this device to the account:
            Hotspot.hotspotLog("HotspotService", "doAccountSetup 2");
            if (mHotspot.hotspotAccountAddDevice() == false) {
                Hotspot.hotspotLog("HotspotService", "addDeviceToAccount failure");
                
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
                
                return;
            }

            // Enable the account for service by adding some EasyWiFi Credentials
            Hotspot.hotspotLog("HotspotService", "doAccountSetup 3");
            if (!cvnDisabled()) {
                // Enable CPID:
                if (mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false) == false) {
                    Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
                    
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                    
                    return;
                }
            } else {
                // CVN is disabled by policy!
                Hotspot.hotspotLog("HotspotService", "CVN disabled by policy, do not add CPID");
            }
            
            // VPN setup:
            if (isVpnPolicyEnabled() == true) {
                if (registerForVpn() == false) {
                    // This exit returns without clearing mRegistrationResultPending or
                    // decrementing mOutstandingThreads, so any cleanup for this path has to happen
                    // inside registerForVpn.
                    return; // we are done.
                }
            }

            // Debug
            Hotspot.hotspotLog("HotspotService", "doAccountSetup 4");

            // Clear the result pending flag:
            if (mRegistrationResultPending) {
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
            }

            // Runs only after the pending result has been released, so waiters are woken before
            // the longer registration, reporting and database steps below.
            doHotspotRegister(getRegState());

            setSignupComplete(true); // sign up complete
            // Stats are reset before the new session start values are recorded, so the new session
            // begins with a clean counter set.
            mSessionReporter.resetStats(); // new account, new stats
            boolean hotspotSecurity = false;
            try {
                hotspotSecurity = isCurrentConnectionSecure();
            } catch (SecurityUnknownException e) {
                Hotspot.hotspotLog("HotspotService", "Failed to get security info for current network");
            }
            mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000,
                    new SSID(mCurrentSsid, mCurrentBssid, hotspotSecurity), hotspotSecurity, false,
                    isMobile4G(mContext));

            // if still connected - try to set post login URL
            if ((mCurrentStatus != HOTSPOT_STATUS_ONLINE) && (mCurrentStatus != HOTSPOT_STATUS_CELLULAR)) {
                WifiInfo wi = mWm.getConnectionInfo();
                if (CoreUtils.isWifiConnected(mContext, wi)) {
                    setHotspotLogin("Account Setup");
                }
            }

            // debug
            Hotspot.hotspotLog("HotspotService", "doAccountSetup success!");

            String pn = getPhoneNumber();
            
            if (pn != null) {
                SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Only the MD5 digest of the phone number is persisted, never the number itself.
                editor.putString("pnhash", CoreUtils.md5(pn));
                editor.commit();
            }

            action = new Intent("com.ixvirio.hotspot.SIGNUP_COMPLETE");
            action.putExtra("status", true);

            // When Wi-Fi is down the offline notification replaces the T&C and post-login
            // notifications; the profile database download is started only when connected and no
            // database file exists yet.
            if (!CoreUtils.isWifiConnected(mContext, null)) {
                HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
                postServiceNotification(ResourceHelper.getString(mContext, "wifi_not_connected"),
                        ResourceHelper.getId(mContext, "status_offline"), 0);
                hnm.hideTCNotification();
                hnm.hidePostLoginNotification();

            } else {
                // start download profile db
                if (HotspotDB.databaseFileExists(this) == false) {
                    Hotspot.hotspotLog("HotspotService", "doAccountSetup: starting profile database download");
                    HotspotDB.setupDatabase(this);

                }
            }
            
            HotspotAutoCredentialHandler.getInstance().handleInitialSetup();
            
            // go get an updated service database
            Hotspot.hotspotLog("HotspotService", "Checking profile db status (post registration)");
            // A failed database update check is logged and swallowed so it cannot undo or abort
            // the completed signup above.
            try {
                doDbUpdateCheck();
            } catch (Exception ex) {
                Hotspot.hotspotLogStackTrace("HotspotService", ex);
            }
        }

        // Only paths that set an intent broadcast; the null and pending failure paths send
        // nothing. The package is set so the broadcast stays inside this app.
        if (action != null) {
            action.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(action);
        }
    }

    /**
     * Attempt to remove the given network from the WiFi manager
     * Note: Most of the error checking for remove network is done at the caller
     * level.
     * 
     * @param wc WIFI network configuration
     */
    private int removeNetwork(WifiConfiguration wc) {
        return removeNetwork(wc,false);
    }

    private int removeNetwork(WifiConfiguration wc, boolean bGetQoE) {
        Hotspot.hotspotLog("HotspotService", "Removed network netId = " + wc.networkId +
                                     " ssid = " + wc.SSID + (bGetQoE ? 
                                    " QoE: " + HotspotQoE.getCurrentQosScore("wifi") : ""));
        // The removal goes through the selected WiFiManager wrapper by network id, and its result
        // is returned unchanged.
        return mWm.removeNetwork(wc.networkId);
    }
    
    private void reportPortalConnected(boolean removeable) {
        // Only above API 21; reporting the default bearer as bad asks the system to re-evaluate
        // it, which can clear the sign-in notification, and then the default bearer binding is
        // cleared.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Network net = getDefaultBearer();
            if (net != null) {
                Hotspot.hotspotLog("HotspotService", "Post-login attempt to clear sign in notification");
                Hotspot.hotspotLog("HotspotService", "Reporting " + net.toString() + " as bad (to trigger re-evaluation)");
                ConnectivityManager CM = (ConnectivityManager)(this.getSystemService(CONNECTIVITY_SERVICE));
                CM.reportBadNetwork(net);
                setDefaultBearer(CM, null);
            }
        }
    }

    private void resetScanCounters() {
        mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
        mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
        mHotspotRadioControl.setInitialExternalTriggerScans(-1);
        mHotspotRadioControl.cancelRadioControlScans();
        mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
    }

    /**
     * Reset service state variables. Please note that neither the current
     * network nor the current location need to be remembered, since this is the
     * main action of this service. All data NOT in a database (and should be)
     * should be preserved if possible.
     */
    private void resetState() {
        // Any exception stops the reset at that point and is only logged, so later fields may keep
        // their old values.
        try {
            setCurrentNetwork(null, null);
            mPostLoginInfo = new HotspotPostLoginInfo();
            // Ends with status -1 so a later restoreCurrentStatus reads the same "unknown" default
            // it would get from an empty preference file.
            mHotspotRadioControl.setRssiRange(1, 1);
            HotspotNotificationManager.getInstance().setNotificationInfo(null, 0, 0);
            setLocationBssid(null);
            setBypassBlacklist(false);
            setManualConnect(false);
            mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
            mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
            mHotspotRadioControl.setInitialExternalTriggerScans(-1);
            mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
            mHotspotRadioControl.setRemainingRadioControlScans(-1);
            mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
            mHotspotQoE.resetQos();
            setCurrentStatus(HOTSPOT_STATUS_ERROR);
        } catch (Exception ex) {
            Hotspot.hotspotLog("HotspotService", "Exception resetting state: " + ex.toString());
        }
    }

    private void restoreClearBlacklist() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        mClearBlacklist = prefs.getBoolean("clear-blacklist", false);
    }

    private void restoreCurrentNetwork() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        mCurrentSsid = prefs.getString("current-ssid", null);
        mCurrentBssid = prefs.getString("current-bssid", null);
    }

    private void restoreCurrentStatus() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        mCurrentStatus = prefs.getInt("current-status", -1);
    }

    /**
     * Called at onCreate to restore state that doesn't need to be established
     * from scratch and guarantees a uniform way to handle a major failure.
     */
    private void restoreStateOnCreate() {
        try {
            restoreCurrentNetwork();
            restoreTCNetwork();
            mPostLoginInfo.restorePostLoginInfo();
            mHotspotRadioControl.restoreRssiRange();
            HotspotNotificationManager.getInstance().restoreNotificationInfo();
            restoreLocationBssid();
            restoreCurrentStatus();
            restoreClearBlacklist();
        } catch (Exception ex) {
            Hotspot.hotspotLog("HotspotService", "Exception restoring saved state in onCreate: " + ex.toString());
            // A failure anywhere in restoring falls back to a full reset, so half-restored state
            // never survives onCreate.
            resetState();
        }
    }

    private void restoreTCNetwork() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        mTCSsid = prefs.getString("tc-ssid", null);
        mTCBssid = prefs.getString("tc-bssid", null);
        mTCScanStrikes = prefs.getInt("tc-scan-strikes", 0);

        // The T&C bundle is rebuilt only when both SSID and BSSID were saved; msg and url are
        // optional and added only when present.
        if ((mTCSsid != null) && (mTCBssid != null)) {
            Bundle bundle = new Bundle();
            bundle.putString("ssid", mTCSsid);
            bundle.putString("bssid", mTCBssid);
            String msg = prefs.getString("tc-msg", null);
            if (msg != null) {
                bundle.putString("msg", msg);
            }
            String url = prefs.getString("tc-url", null);
            if (url != null) {
                bundle.putString("url", url);
            }

            mTCBundle = bundle;
        }
    }

    /**
     * Store a string, or remove the key when the value is null.
     * 
     * @param ed
     * @param key
     * @param value
     */
    final void saveString(SharedPreferences.Editor ed, String key, String value) {
        if (value == null) {
            ed.remove(key);
        } else {
            ed.putString(key, value);
        }
    }

    private void scheduleDailyAlarm() {
        if (UsageSummary.getDailyEnabled()) {
            mSessionReporter.resetUsageSummaryDaily();
            // 86400 seconds is one day; the weekly alarm uses 604800 (7 days) and the monthly one
            // 2419200 (28 days), not a calendar month.
            mUsageSummaryDailyUpdateAlarm.oneshotAlarm(86400L);
            Hotspot.hotspotLog("HotspotService", "scheduleDailyAlarm: Done");
        } else {
            Hotspot.hotspotLog("HotspotService", "scheduleDailyAlarm: Daily Usage notifications not enabled");
        }
    }
    @SuppressLint("CommitPrefEdits")
    private void scheduleEULANoticeAlarm() {
        Integer frequency = ResourceHelper.getInteger(mContext, "eula_notify_frequency");
        long now = System.currentTimeMillis();
        // The frequency is in seconds and defaults to 30 when the resource is missing; for example
        // a frequency of 60 gives now + 60000 ms. The time is persisted before the alarm is set so
        // it can be recovered after a restart.
        long next =  ((frequency ==null)? 30 : frequency.intValue()) * 1000 + now;
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("next-eula-notification-time", next);
        editor.commit();
        setEULANoticeAlarm(next);
    }

    private void scheduleMonthlyAlarm() {
        if (UsageSummary.getMonthlyEnabled()) {
            mSessionReporter.resetUsageSummaryMonthly();
            mUsageSummaryMonthlyUpdateAlarm.oneshotAlarm(2419200L);
            Hotspot.hotspotLog("HotspotService", "scheduleMonthlyAlarm: Done");
        } else {
            Hotspot.hotspotLog("HotspotService", "scheduleMonthlyAlarm: Monthly Usage notifications not enabled");
        }
    }

    private void scheduleWeeklyAlarm() {
        if (UsageSummary.getWeeklyEnabled()) {
            mSessionReporter.resetUsageSummaryWeekly();
            mUsageSummaryWeeklyUpdateAlarm.oneshotAlarm(604800L);
            Hotspot.hotspotLog("HotspotService", "scheduleWeeklyAlarm: Done");
        } else {
            Hotspot.hotspotLog("HotspotService", "scheduleWeeklyAlarm: Weekly Usage notifications not enabled");
        }
    }

    /**
     * Synchronized so concurrent callers select the manager only once; a manager already set is
     * kept and reported as success.
     */
    synchronized private boolean selectWiFiManager() {
        if (mWm != null) {
            Hotspot.hotspotLog("HotspotService","wifi manager already set");
            return true;
        }
        
        mWm = HotspotRadioControl.selectWiFiManager(mContext);
        
        if (mWm == null) {
            Hotspot.hotspotLog("HotspotService","Could not get WiFi Manager via reflection - checking via android api");
            
            // Doesn't look good!!!
            Object result = getSystemService(Context.WIFI_SERVICE);
            if (result != null) {
                WifiManager realWM = (WifiManager) result;
                Hotspot.hotspotLog("HotspotService", 4, "wifi state is :" + realWM.getWifiState());
                // the real wifi manager is not used; reflection gets one more try
                Hotspot.hotspotLog("HotspotService", 4, "not using real wifi manager - will probably die horridly now - but will give refection one more chance");
                // The system WifiManager is only logged; mWm is still obtained through
                // HotspotRadioControl, which is given a second try here.
                mWm = HotspotRadioControl.selectWiFiManager(mContext);
            }
            else {
                Hotspot.hotspotLog("HotspotService","There really is no WiFi Manager");
            }
        }

        // Still NULL? That means we could not recover from NULL, which means something went badly wrong
        return (mWm != null);
    }

    /**
     * Formulate and send the aggregate report
     */
    final void sendAggregateReport() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        
        // tell analytics reporter how long was the reporting delay in second
        long diff = 0;
        long aggregateReportUpdateInterval;

        // A stored time of 0 means no earlier report, so the delay is reported as 0; for example a
        // last report 90000 ms ago gives rdiff 90.
        if (prefs.getLong("last-aggregate-report", 0) > 0) {
            diff = (System.currentTimeMillis() - prefs.getLong("last-aggregate-report", 0))/1000;
        }

        mAnalyticsReporter.setValue("rdiff", diff);

        // now compute analytics reporter aggregate reports
        final int qosTestCount;
        final int mobileQosTestCount;
        int resultMessage = 0;

        // Headers are rebuilt and the report sent under the shared Hotspot lock so other users of
        // the alive-check headers do not see a half-built set.
        synchronized (Hotspot.syncObject()) {
            HotspotHttp.clearAliveCheckHeaders();
            if (mAliveCheckHeaders != null) {
                for (Map.Entry<String, String> e : mAliveCheckHeaders.entrySet()) {
                    HotspotHttp.addAliveCheckHeader(e.getKey(), e.getValue());
                }
            }

            // Mode 0 means off (CVN disabled or auto-connect off), 2 passive, 1 active.
            if (cvnDisabled() || !autoConnectEnabled()) {
                mAnalyticsReporter.setValue("mode", 0L);
            } else if (passiveMode()) {
                mAnalyticsReporter.setValue("mode", 2L);
            } else {
                mAnalyticsReporter.setValue("mode", 1L);
            }

            // update traffic stats
            mSessionReporter.updateAggregateTrafficStats(cvnDisabled());

            // update hotspot neighborhood
            HotspotHNDReport.updateHndAggregateReport(mContext);

            // last computed hotspot capacity
            if (mHotspotConnectionHistory != null) {
                mAnalyticsReporter.setValue("hscap", mHotspotConnectionHistory.currentCapacity());
                mAnalyticsReporter.setValue("hsscap", mHotspotConnectionHistory.currentCapacityWithSecurity());
            }

            qosTestCount = mHotspotQoE.getQosTestCount("wifi");
            mobileQosTestCount = mHotspotQoE.getQosTestCount("mobile");

            // add delta for qos test count
            mAnalyticsReporter.setValue("qosw", qosTestCount - prefs.getInt("last-qos-count-wifi", 0));
            mAnalyticsReporter.setValue("qosm", mobileQosTestCount - prefs.getInt("last-qos-count-mobile", 0));

            mAnalyticsReporter.setValue("android", Long.valueOf(Build.VERSION.SDK_INT));
            // The preference is scaled by 100 and truncated to a long, so 0.756 is reported as 75.
            mAnalyticsReporter.setValue("cpref", (long)(getIntelligentNetworkManager().connectivityPreference()*100.0));

            // Following fields are reported as zero when not present:
            mAnalyticsReporter.setToZeroIfNotPresent("rctua", "rctpwr", "rctcvg", "rctls3", "rctls4", "rctrmg" , "rctloc",
                    "rcdua", "rcdpwr", "rcdcvg", "rcdls3", "rcdls4", "rcdrmg" , "rcdloc",
                    "rccua", "rccpwr", "rcccvg", "rcclsg", "rccrmg" , "rccloc",
            // network distribution stats
                    "ndnts", "ndntt", "ndnty", "ndntn", "ndntl",
                    "ndccnt");

            HotspotHttp.addAliveCheckHeader("X-DS-AGGREGATE", mAnalyticsReporter.getJSON());

            // send aggregate session report
            resultMessage = mHotspot
                    .hotspotAggregateReport(mContext, false);

        }

        // A negative result means the report failed
        if (resultMessage < 0) {
            HotspotHttp.clearAliveCheckHeaders();
            
            // aggregate report failed. Try again in reporting interval seconds.
            Hotspot.hotspotLog("HotspotService", "Aggregate report failed");
            aggregateReportUpdateInterval = getReportingInterval(true); // switch to shorter delay in case of failure
        } else {
            // remove headers that have already been sent
            mAnalyticsReporter.clear();
            HotspotHttp.clearAliveCheckHeaders();
            HotspotHNDReport.clearHndCounters(mContext);
            mSessionReporter.clearAggregateSessionStats();
            mAliveCheckHeaders = null;
            // With CVN disabled a new session period is started after each successful report.
            if (cvnDisabled()) {
                boolean hotspotSecurity = false;
                try {
                	hotspotSecurity = isCurrentConnectionSecure();
                } catch (SecurityUnknownException e) {
                	Hotspot.hotspotLog("HotspotService", "Failed to get security info");
                }
                mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000,
                        new SSID(mCurrentSsid, mCurrentBssid, hotspotSecurity), hotspotSecurity, true, isMobile4G(mContext));
            }

            // update last known qos count
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last-aggregate-report", System.currentTimeMillis());
            editor.putInt("last-qos-count-mobile", mobileQosTestCount);
            editor.putInt("last-qos-count-wifi", qosTestCount);
            editor.commit();

            aggregateReportUpdateInterval = getReportingInterval(false);
            setTestNetwork();
        }

        Hotspot.hotspotLog("HotspotService", "Schedule for delay " + aggregateReportUpdateInterval);

        // set passive mode timer for next report
        updatePassiveModeReportTime(aggregateReportUpdateInterval * 1000L + System.currentTimeMillis());
    }

	
	/**
	 * Runs completeOnCreate() first, then drains the queue until a stop message matches the
	 * current start id. Message kinds: 0 is a service intent, 1 is a broadcast intent, 2 is a stop
	 * request. Kinds 0 and 1 each release one count from mOutstandingThreads.
	 */
	final void serviceMessageLooper() {
		int startId = -1;
		completeOnCreate();
		do {
			try {
				checkAutoSignup();
				// Blocks with timeout -1. checkAutoSignup() runs before each dequeue, so it runs
				// once per message.
				HotspotMQueue.HotspotMQueueMsg msg = mMq.dequeue(-1);
				Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: msg=" + msg);
				if (msg == null) {
					Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: empty message?");
					continue;
				}
				
				if (msg.what == ON_START_MSG) {
					onHandleIntent((Intent)msg.obj, msg.arg1);
					mOutstandingThreads.decrementAndGet();
					continue;
				}
				if (msg.what == ON_RECEIVE_MSG) {
					mBroadcastReceiver.handleIntent(mContext, (Intent)msg.obj);
					mOutstandingThreads.decrementAndGet();
					continue;
				}
				if (msg.what == STOP_LOOPER_MSG) {
					startId = msg.arg1;
					// A stop request from an older start is ignored, so a start that arrived later
					// keeps the service running.
					if (startId == mStartId.get()) {
						mServiceLooperRun = false;
					}
					continue;
				}
				Hotspot.hotspotLog("HotspotService", "ServiceHandler: unknown messsage type: " + msg.what);
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: " + e.toString());				
			}
		} while(mServiceLooperRun);
		Hotspot.hotspotLog("HotspotService", "calling stopSelf");
		// stopSelf(int) stops the service only if startId is still the most recent start, which
		// guards against stopping after a late onStartCommand.
		stopSelf(startId);		
	}
	
	/**
	 * Worker loop that handles pending flags and then sleeps on mThreadWaitObj. Any exception in
	 * the handling section ends the loop and so requests a stop.
	 */
	final void serviceThread() {
		int startId;
		boolean work;
		doStatsUpdate();
		do {
			startId = mStartId.get();
			try {
				// compareAndSet clears the flag before handling, so a change signalled during
				// handling is kept for the next pass.
				if (mNetworkStateChange.compareAndSet(true, false)) {
					handleNetworkStateChange();
				}
				if (mDoHotspotLogout) {
					mDoHotspotLogout = false;
					Hotspot.hotspotLog("HotspotService", "Logout");
					doHotspotLogout();
					mOutstandingThreads.incrementAndGet();
				}
				// mLoginRunning prevents a second concurrent login. The count goes up only when
				// the login actually started.
				if (mDoHotspotLogin) {
					if (mLoginRunning == false) {
						mLoginRunning = true;
						Hotspot.hotspotLog("HotspotService", "Login");
						if (doHotspotLogin() == false) {
							Hotspot.hotspotLog("HotspotService", "Failed to start the login process");
							mLoginRunning = false;
						} else {
							mOutstandingThreads.incrementAndGet();
						}
						mDoHotspotLogin = false;
					}
				}
				if (mTestNetwork) {
					// Network testing is deferred while a registration result is pending, and
					// mTestNetwork stays set until then. It is dropped without testing when terms
					// have not been accepted.
					if (mRegistrationResultPending == false) {
						mTestNetwork = false;
						if (getGlobalTCAccepted()) {
							Hotspot.hotspotLog("HotspotService", "Test");
							hotspotTestNetwork();
							mOutstandingThreads.incrementAndGet();
						}
					}
				}
				if (mLocationAvail.compareAndSet(true, false)) {
					Hotspot.hotspotLog("HotspotService", "Location update requested");
					// Only one fix thread runs at a time. A location update that arrives while one
					// is running is dropped, not queued.
					if (mProcessingFix == false) {						
						mProcessingFix = true;
						Thread t = new Thread() {
							@Override
							public void run() {
								boolean fixResult = false;
								if (mHotspot != null) {
									fixResult = mHotspot.hotspotFix();
								}
								if (fixResult == true) {
									if (getCurrentFix() == Hotspot.FIX_INITIAL) {
										setCurrentFix(Hotspot.FIX_FINAL);
									}
									if (mClearBlacklist == true) {
										Hotspot.hotspotLog("HotspotService", "Clearing blacklist");
										setClearBlacklist(false);
										clearBlacklist(true);
									}
									// When registered, any scheduled enable task is cancelled
									// first so that only one is pending.
									if (getVpnRegistered() == true) {
										mHotspotScheduler.cancelScheduleItem(HotspotEnableABCTask.TYPE);
										mHotspotScheduler.addScheduleItem(new HotspotEnableABCTask().getSchedulerItem());
									} else {
										Hotspot.hotspotEnableABC();
									}
								}
								mProcessingFix = false;
								mOutstandingThreads.decrementAndGet();
							}
						};
						// The count is raised before start() so the waiting logic never sees zero
						// while the thread is still running.
						mOutstandingThreads.incrementAndGet();
						t.start();
					}
				}
				handleWiFiStateChange();
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e);
				Hotspot.hotspotLogStackTrace("HotspotService", e);
				break;
			}
			
			work = (mScanResultsAvail || 
						  mDoHotspotLogout ||
						  mDoHotspotLogin ||
						  mTestNetwork || 
						  mLocationAvail.get() ||
						  mNetworkStateChange.get() ||
						  HotspotConnectivityManager.getInstance().wifiStateChanged.get());
			// Scan results count as pending work although this loop never clears
			// mScanResultsAvail. While it stays set, the thread polls once a second instead of
			// blocking.
			try {
				synchronized(mThreadWaitObj) {
					// A signal that came while the loop body was running is consumed here, so the
					// next pass starts at once. Without this flag, a notify sent before wait() is
					// lost and the thread could sleep indefinitely.
					if (wasSignalled.getAndSet(false)) {
						continue;
					}
					// While helper threads, timers or queued intents are still counted, this waits
					// at most 1000 ms so their side effects are picked up. It blocks indefinitely
					// only when nothing is pending and nothing is outstanding.
					if (work || mOutstandingThreads.get() > 0) {
						Hotspot.hotspotLog("HotspotService", "serviceThread: blocking 1s" +
								" outstanding threads=" + mOutstandingThreads);
						mThreadWaitObj.wait(1000);
					} else {
						mThreadWaitObj.wait();
					}	
				}	
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e);				
			} finally {
				if (startId != mStartId.get()) {
				}
			}
		} while(!mServiceStopRequested);
		// A what=2 message carrying the start id seen by the last pass asks the looper to stop.
		// The looper stops only if no newer start has bumped mStartId since then.
		HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
		msg.what = STOP_LOOPER_MSG;
		msg.arg1 = startId;
		mMq.enqueue(msg);
	}
	
	@SuppressLint("CommitPrefEdits")
	private void setBypassBlacklist(boolean inBypassBlacklist) {
		SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("bypass-blackist", inBypassBlacklist);
		editor.commit();
	}
	
	@SuppressLint("CommitPrefEdits")
	private void setClearBlacklist(boolean inClearBlacklist) {
		mClearBlacklist = inClearBlacklist;
		SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("clear-blacklist", mClearBlacklist);
		editor.commit();
	}
	
	@SuppressLint("CommitPrefEdits")
	private void setCurrentNetwork(String inSsid, String inBssid) {
		mCurrentSsid = inSsid;
		mCurrentBssid = inBssid;		
		SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		saveString(editor, "current-ssid", mCurrentSsid);
		saveString(editor, "current-bssid", mCurrentBssid);
		editor.commit();
	}	

	@SuppressLint("NewApi")
	private boolean setDefaultBearer(ConnectivityManager cm, Network mNetwork) {
		boolean status = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		if (mNetwork != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				status = cm.bindProcessToNetwork(mNetwork);
				if (status == true) {
					LinkProperties lp = cm.getLinkProperties(mNetwork);
					Hotspot.hotspotLog("HotspotService", "DNS Servers: " +
							lp.getDnsServers().toString());
					mHotspot.hotspotSetDnsServers(lp.getDnsServers());

				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					status = ConnectivityManager.setProcessDefaultNetwork(mNetwork);
				}
			}
			if (status == true) {
				Hotspot.hotspotLog("HotspotService", "Set default bearer to " + mNetwork.toString());
			} else {
				Hotspot.hotspotLog("HotspotService", "Failed to set default bearer to " + mNetwork.toString());	
			}
			return status;
		}
		// With nothing bound, clearing is skipped and true is returned; the network callback is
		// left registered in this case.
		if (getDefaultBearer() == null) {
			Hotspot.hotspotLog("HotspotService", "No default bearer set; ignoring");
			return status;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			status = cm.bindProcessToNetwork(null);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				status = ConnectivityManager.setProcessDefaultNetwork(null);
			}
		}
		if (status == true) {
			Hotspot.hotspotLog("HotspotService", "Cleared default bearer");
		} else {
			Hotspot.hotspotLog("HotspotService", "Failed to clear default bearer");
		}
		if (mNetworkCallback != null) {
			cm.unregisterNetworkCallback(mNetworkCallback);
			mNetworkCallback = null;
		}
		return status;		
	}
	
	/**
	 * Periodic login is always cancelled, even when cvnDisabled() returns early.
	 */
	private void setDisconnectOccurred() {
		Hotspot.hotspotLog("HotspotService", "setDisconnectOccurred: Canceling periodic login");
		cancelPeriodicLogin();
		if (cvnDisabled() == true) {
			return;
		}
		if (mHotspotQoE != null) {
			mHotspotQoE.resetQosScore();
		}
		mDisconnectOccurred = true;
	}
		
	private void setEULANoticeAlarm(long inAlarmTime) {
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getEULANoticePendingIntent();
		// RTC does not wake the device, so the notice can be delayed until the device is next
		// awake.
		alarmManager.set(AlarmManager.RTC, inAlarmTime, pendingIntent);
	}
	
	private void setEulaScreenDisplayedState(boolean inEulaScreenDisplayedState) {
		SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("eula-screen-displayed", inEulaScreenDisplayedState);
		editor.commit();
	}
	
	@SuppressLint("CommitPrefEdits")
	public static void setFailedQosBssid(Context context, String inBssid) {
		SharedPreferences settings = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("failed-qos-bssid", inBssid);
		editor.commit();		
	}
	
	final void setHotspotLogout() {
		if (cvnDisabled() == true) {
			return;
		} 
		mDoHotspotLogout = true;
	}
	
	final void setLocationAvail() {
		if (cvnDisabled() == true) {
			return;
		}
		mLocationAvail.set(true);
	}

	private void setLoggedInToWifi(boolean loginSuccess) {
		mLoginSuccess = loginSuccess;		
	}

	@SuppressLint("CommitPrefEdits")
	final void setManualConnect(boolean manualConnect) {
		SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("manual-connect", manualConnect);
		editor.commit();	
	}
	
	private void setProfileUpdate() {
		if (cvnDisabled() || autoConnectEnabled() == false) {
			return;
		}
		Hotspot.hotspotLog("HotspotService", String.format("scheduling profile update"));
		HotspotProfileUpdateTask.scheduleIfNecessary();
	}
	
	@SuppressLint("CommitPrefEdits")
	private void setReenableAbc(boolean reenableAbc) {
		SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("reenable-abc", reenableAbc);
		editor.commit();
	}
	
	@SuppressLint("CommitPrefEdits")
	private void setReportFailures(int inReportFailures) {		
		SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("report-failures", inReportFailures);
		editor.commit();
	}
	
	final void setSignupComplete(boolean inResult) {
		SharedPreferences settings = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("signup-complete", inResult);
		editor.commit();
		Hotspot.hotspotLog("HotspotService", "set sign up complete = " + inResult);
	}

	@SuppressLint("CommitPrefEdits")
	private void setSingleQosRun(boolean singleQosRun) { 
		SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("single-qos", singleQosRun);
		editor.commit();
	}

	/**
	 * Registration state 151 suppresses network testing.
	 */
	final void setTestNetwork() {
		if (getRegState() != 151) {
			mTestNetwork = true;
		}
	}
	
	@SuppressLint("CommitPrefEdits")
	private void setVpnRegistered(boolean result) {
		SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED", result);
		editor.commit();
	}
	
	/**
	 * Sets the flag under the same lock the worker waits on, so the wakeup counts even if the
	 * worker is not waiting yet.
	 */
	public static void signalWaitObject() {
		synchronized(mThreadWaitObj) {			
			wasSignalled.set(true);
			mThreadWaitObj.notify();
		}	
	}
	
	/**
	 * Any previous timer is cancelled first. If the connection is not confirmed within 30000 ms,
	 * the network is blacklisted. The outstanding count goes up here and comes back down when the
	 * task runs. init() copies the arguments into the anonymous task.
	 */
	private void startConnectionTimer(String inSsid, String inBssid) {
		cancelConnectionTimer();
		Hotspot.hotspotLog("HotspotService", "connectTo() Starting timer for " + inSsid);
		mConnectToTimer = new Timer();
		mConnectToTimer.schedule(new TimerTask() {
			String timerSsid;
			String timerBssid;
			
			@Override
			public void run() {
				Hotspot.hotspotLog("HotspotService", "connectTo() unable to connect to " + timerSsid);
				addToBlacklist(timerSsid, timerBssid);
				mOutstandingThreads.decrementAndGet();
			}
			
			public TimerTask init(String inSsid, String inBssid) {
				timerSsid = inSsid;
				timerBssid = inBssid;
				return this;
			}
		}.init(inSsid, inBssid), 30000L);
		mOutstandingThreads.incrementAndGet();
	}
	
	private void updatePassiveModeReportTime(long nextReportTime) {
		SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();		
		editor.putLong("next-aggregate-report", nextReportTime);
		editor.commit();
	}
	
	final void updateSliderPolicy() {
		Hotspot.hotspotLog("HotspotService", "Update slider config");
		HashMap<String, HashMap<String, Object>> slRaw = mHotspotPolicy.getDictOfDicts(
				"wifi-hysteresis");
		String sliderConfig = mHotspotPolicy.encodeFlatXml(slRaw, 
				"WifiHysteresis");		
		String sliderStringSetting = mHotspotPolicy.getValueString(
				"intelligent-network-selection-mode-default");
		// The default mode string is used as a policy key, and its numeric value falls back to
		// 0.0.
		Double sliderDoubleSetting = mHotspotPolicy.getValueDouble(
				sliderStringSetting, 0.0);
		Hotspot.hotspotLog("HotspotService", "Update slider config KEY_WIFI_HYSTERESIS:" + sliderConfig);
		Hotspot.hotspotLog("HotspotService",
				"Update slider config KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT:" + sliderStringSetting);
		Hotspot.hotspotLog("HotspotService", "Update slider config " + sliderStringSetting +
							":" + sliderDoubleSetting);
		Intent sliderIntent = new Intent("com.ixvirio.curator.Action.SLIDER_POLICY_UPDATED");
		sliderIntent.setPackage(mContext.getPackageName());
		sliderIntent.putExtra("com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION", 
				sliderConfig);			
		sliderIntent.putExtra("com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION", 
				sliderDoubleSetting);
		mContext.sendBroadcast(sliderIntent);			
		Hotspot.hotspotLog("HotspotService", "Update slider config:intent sent");		
	}
	
	private final void updateUI() {
		if (cvnDisabled() || mHotspotPolicy.getValueInteger("passive") > 0) {
			updateUI(null, "passive-pages");
		} else {
			updateUI(null, "normal-pages");
		}
	}
	
	final void updateUI(HotspotPolicy oldPolicy) {
		if (cvnDisabled() || mHotspotPolicy.getValueInteger("passive") > 0) {
			updateUI(oldPolicy, "passive-pages");
		} else {
			updateUI(oldPolicy, "normal-pages");
		}
	}
	
	private final void updateUI(HotspotPolicy oldPolicy, String pager) {
		Hotspot.hotspotLog("HotspotService", "Pager = " + pager);
		Hotspot.hotspotLog("HotspotService", "Getting KEY_VIEW_PAGER for oldPolicy... " + 
				(oldPolicy == null ? "No old policy" : "old policy set"));
		ArrayList<String> oldPages = (oldPolicy == null) ? 
				(new ArrayList<String>()) :
				(oldPolicy.getArrayOfStringsFromDict("view-pager-pages", pager));

		Hotspot.hotspotLog("HotspotService", "KEY_VIEW_PAGER for oldPolicy contains" + oldPages.size());
		Hotspot.hotspotLog("HotspotService", "Getting KEY_VIEW_PAGER for mHotspotPolicy... ");
		ArrayList<String> newPages = mHotspotPolicy.
				getArrayOfStringsFromDict("view-pager-pages", pager);
		Hotspot.hotspotLog("HotspotService", "KEY_VIEW_PAGER for policy contains" + newPages.size());
		// The pages are broadcast only when the list differs in order or content. With no old
		// policy, any non-empty new list counts as a change.
		if (oldPages.equals(newPages) == false) {
			String[] pages = newPages.toArray(new String[newPages.size()]);
			Intent sliderIntent = new Intent("com.ixvirio.hotspot.HotspotService.UpdateUIViewPages");
			sliderIntent.setPackage(mContext.getPackageName());
			sliderIntent.putExtra("view-pager-pages", pages);
			mContext.sendBroadcast(sliderIntent);			
			Hotspot.hotspotLog("HotspotService", "Config update - sent SERVICE_UPDATE_UI_VIEW_PAGES");
		} else {
			Hotspot.hotspotLog("HotspotService", "Config update - KEY_VIEW_PAGER remains unchanged");
		}
	}
	
	boolean _acceptTC(String inSsid, String inBssid) {
		// Colons are stripped from the BSSID, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
		inBssid = inBssid.replaceAll(":", "");
		SSID ssid = new SSID(inSsid, inBssid);
		// Any stored terms-and-conditions network is cleared before accepting, even when the
		// accept fails.
		setTCNetwork(null, null, null, 0);
		boolean result = mHotspot.hotspotAcceptTC(ssid.getBytes(), inBssid); 
		if (result) {
			deleteFromBlacklist(ssid, null);
			HotspotNotificationManager.getInstance().hideNotification(true);
			ScanList sl = getScanList();
			Hotspot.hotspotLog("HotspotService", "Setting inserted SSID to " + ssid.toString());
			sl.markInserted(ssid);
		}
		return result;
	}
	
	String _getTC(String inSsid, String inBssid) {
		inBssid = inBssid.replaceAll(":", "");
		return mHotspot.hotspotGetTC(inSsid.getBytes(), inBssid);
	}

	/**
	 * Non-blocking: only the first caller gets true, until the flag is reset.
	 */
	public final boolean acquireProfileUpdateLock() {
		return mProfileUpdateRunning.compareAndSet(false, true);
	}
	
	public void activeQosTest() {
		Hotspot.hotspotLog("HotspotService", "switching to active QoE");
		mHotspotQoE.setActive();
		mHotspotQoE.resetQosFailures();
		if (mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE) == false) {
			schedulePeriodicQosTest();
		}
		setSingleQosRun(false);
	}
	
	public void addToBlacklist(SSID inSSID, String inBssid) {
		// Invalid SSIDs are never blacklisted, and nothing is blacklisted in passive mode.
		if (inSSID.isValid() == false || passiveMode()) {
			Hotspot.hotspotLog("HotspotService", Log.INFO, "Not blacklisting " + inSSID);
			return;
		}
		boolean secure = false;
		if (inBssid != null) {
			try {
				secure = isSecure(inSSID, inBssid);
			} catch (SecurityUnknownException e) {
				Hotspot.hotspotLog("HotspotService", "Unable to determine security for addToBlacklist, assuming open");
			}
		} else {
			Hotspot.hotspotLog("HotspotService", "No BSSID provided, assuming SSID blacklist is for open");
		}
		// The security level is decided before the lookups because the profile check depends on
		// it. A BSSID that is null or of unknown security is treated as open.
		inSSID.setSecurity(secure);
		ScanList sl = getScanList();	
		try {
			Hotspot.hotspotLog("HotspotService", "addToBlacklist " + inSSID.toString() + " " + inBssid);
			String ssidString = inSSID.getString();
			// Permanently blacklisted networks skip the scan-list update but are still removed
			// below. Otherwise blacklisting requires that the connection was not manual and the
			// network is in the profile DB or carrier-preferred. In any other case the method
			// returns without removing the network.
			if (isInPermanentBlacklist(inSSID) || isInPermanentBlacklist(inSSID, inBssid)) {
				Hotspot.hotspotLog("HotspotService", "addToBlacklist for permanently blacklisted ssid, continue removal");
			} else if (!manualConnect() && (isInProfileDb(ssidString, secure) || isCarrierPreferred(ssidString))) {
				sl.setBlacklisted(inSSID, inBssid);
				Hotspot.hotspotLog("HotspotService", "addToBlacklist: after sl.setBlacklisted");
			} else {
				if (secure) {
					Hotspot.hotspotLog("HotspotService", "Not blacklisting network");
				}
				if (manualConnect()) {
					Hotspot.hotspotLog("HotspotService", "Not blacklisting: manual connection requested");
				}
				return;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "addToBlacklist: exception: " + e.toString());
		}
		removeNetwork(inSSID, secure);
		if (isEvalModeEnabled()) {
			Hotspot.hotspotLog("HotspotService", "adding BLACKLISTING_HS to eval mode");
			EvalModeManager.processFeatureAction("BLACKLISTING_HS", inSSID, mContext);
		}
	}
	
	public void addToBlacklist(String ssidString, String inBssid) {
		Hotspot.hotspotLog("HotspotService", "Warning: deprecated addToBlacklist(String,String) called");
		addToBlacklist(new SSID(ssidString), inBssid);
	}

	public boolean autoConnectEnabled() {
		SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		// Auto-connect is on by default when the preference has never been set.
		return(settings.getBoolean("auto-connect", true));
	}


    /**
     * Blacklist the current Wifi connection
     * 
     * @param disableNetwork
     *            specifies blacklisting behavior, if true this method will
     *            actually disable the network, otherwise just add to the
     *            scan list blacklist
     */

    public void blacklistCurrentConnection(boolean disableNetwork) {
        try {
            Hotspot.hotspotLog("HotspotService", "blacklistCurrentConnection(" + disableNetwork + ")");
            WifiInfo wifiInfo = ((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo();
            // Nothing is blacklisted unless Wi-Fi is connected at the moment of the call. Any
            // exception is only logged.
            if (CoreUtils.isWifiConnected(mContext, wifiInfo)) {
                SSID ssid = new SSID(wifiInfo);
                String bssid = wifiInfo.getBSSID();
                // The colons are stripped so the BSSID matches the colon-free form used for
                // blacklist entries. For example, "00:11:22:33:44:55" becomes "001122334455".
                if (bssid != null)
                    bssid = bssid.replaceAll(":", "");
                // A true flag hands the SSID string and BSSID to doDisableNetwork. A false flag
                // only adds the pair to the scan-list blacklist.
                if (disableNetwork)
                    doDisableNetwork(ssid.getString(), bssid);
                else
                    addToBlacklist(ssid, bssid);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    boolean bypassBlacklist() {
        // The preference key is spelled "bypass-blackist" and has to be read with exactly that
        // spelling.
        return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getBoolean(
                "bypass-blackist", false);
    }

    /**
     * Cancel the periodic login task.
     */
    public void cancelPeriodicLogin() {
        Hotspot.hotspotLog("HotspotService", "canceling periodic login");
        mHotspotScheduler.cancelScheduleItem(HotspotPeriodicLoginTask.TYPE);
    }

    /**
     * Cancel the qos test task.
     */
    public void cancelQosTest() {
        Hotspot.hotspotLog("HotspotService", "canceling qos test");
        mHotspotScheduler.cancelScheduleItem(HotspotPeriodicQOSTask.TYPE);
        mHotspotQoE.resetQosFailures();
    }

    /**
     * Cancel the scan task.
     */
    public void cancelScanTask() {
        Hotspot.hotspotLog("HotspotService", "canceling scan processing tasks");
        mHotspotScheduler.cancelScheduleItem(HotspotScanListTask.TYPE);
        try {
            if (isEvalModeEnabled()) {
                mIsScanning = false;
                EvalModeManager.reportScanning(mContext, false);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    /**
     * Clear all expired blacklist entries.
     */
    public void clearExpiredBlacklistEntries() {
        Hotspot.hotspotLog("HotspotService", "Clearing expired blacklist entries");
        getScanList().clearExpiredBlacklisting();
    }

    /**
     * Removes all blacklist entries.
     */
    public boolean clearBlacklist() {
        return clearBlacklist(false);
    }

    /**
     * Removes all blacklist entries, the permanent ones too if asked.
     */
    public boolean clearBlacklist(boolean includePermanent) {
        Hotspot.hotspotLog("HotspotService", "Clearing blacklist");
        boolean retValue = getScanList().clearBlacklist(includePermanent);
        Hotspot.hotspotLog("HotspotService", "clearBlacklist");
        // After the whole blacklist is cleared, the pending T&C state is reset too, and every
        // configured network entry is enabled again.
        clearTCState();
        enableAllNetworkEntries();
        return retValue; 
    }

    /**
     * Clear the current pending T&C and remove it from the blacklist.
     */
    public void clearTCState() {
        Hotspot.hotspotLog("HotspotService", "clearTCState");
        HotspotNotificationManager.getInstance().hideTCNotification();
        // A blacklist entry is removed only when both the T&C SSID and BSSID are set. Passing null
        // to setTCNetwork afterwards clears the stored pair.
        if ((mTCSsid != null) && (mTCBssid != null))
            deleteFromBlacklist(mTCSsid, mTCBssid);
        setTCNetwork(null, null, null, 0);
    }

    /**
     * Set logfile name derived from the app name.
     */
    protected void convertLogFileName() {
        String appName = ResourceHelper.getString(mContext, "app_name");
        // For example, an app name of "My App" gives the log file name "my_app". A missing app
        // name falls back to "error_in_config".
        String newFileName = (appName != null) ? appName.toLowerCase().replace(" ", "_")
                : "error_in_config";
        setLogFileName(newFileName);
        Hotspot.hotspotLog("HotspotService", "convertLogFileName: normal log file name: "
                + newFileName);
    }

    /**
     * Retrieve the current network entry.
     * 
     * @return The current network entry.
     */
    public ScanEntry currentNetworkEntry() {
        ScanEntry retv = null;
        // This lookup returns null unless both the current SSID and BSSID are known.
        if ((mCurrentSsid != null) && (mCurrentBssid != null)) {
            ScanList sl = getScanList();
            // Use bssid to look up current entry.
            Hotspot.hotspotLog("HotspotService",
                    "current network entry - returning value from scanlist hexssid="
                            + mCurrentSsid + " , bssid=" + mCurrentBssid);
            retv = sl.entry(new SSID(mCurrentSsid), mCurrentBssid);
        }
        return retv;
    }

    public boolean cvnDisabled() {
        return mHotspotPolicy.getValueBoolean("cvn-disabled");
    }

    /**
     * Delete from blacklist.
     * 
     * @param ssid
     *            for entry to clear.
     */
    public void deleteFromBlacklist(SSID ssid) {
        try {
            ScanList sl = getScanList();
            sl.clearBlacklist(ssid, ssid.getBssid());
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID): "
                    + e.toString());
        }
    }

    /**
     * Delete from blacklist.
     * 
     * @param ssid
     *            for entry to clear.
     * @param bssid
     *            for entry to clear. If null, the bssid of the ssid is used.
     */
    public void deleteFromBlacklist(SSID ssid, String bssid) {
        try {
            ScanList sl = getScanList();
            // When bssid is null, the BSSID carried by the SSID object is used instead.
            if (bssid == null)
                bssid = ssid.getBssid();
            sl.clearBlacklist(ssid, bssid);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID,String): "
                    + e.toString());
        }
    }

    /**
     * Delete from blacklist.
     * 
     * @param ssid
     *            for entry to clear.
     * @param bssid
     *            for entry to clear. If null, the bssid of the ssid is used.
     */
    public void deleteFromBlacklist(String ssid, String bssid) {
        try {
            deleteFromBlacklist(new SSID(ssid), bssid);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(String,String): "
                    + e.toString());
        }
    }

    /**
     * Check for profile database updates.
     */
    public void doDbUpdateCheck() {
        // Skip when passive, not signed up, CVN disabled or auto-connect off
        if (passiveMode() || !isSignupComplete(mContext) || cvnDisabled() || !autoConnectEnabled()) {
               Hotspot.hotspotLog("HotspotService", "Aborting doDbUpdateCheck()");
            return;
        }

        try {
            // tryUpdate() gates entry; when it returns false another update check is already in
            // progress and this call returns at once. The finally below calls finished() on every
            // path once the try is entered, including the early returns.
            if (!updateDbMonitor.tryUpdate())
                    return;
            // UPDATE_LOCK serializes the database setup and rename steps, so two callers never
            // rename the same database file at once.
            synchronized (UPDATE_LOCK) {
                // Status 1 runs the full path, with external setup followed by internal update.
                // Any other status reaches the branch below, which touches only the external
                // database.
                if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
                    // Check external
                    Hotspot.hotspotLog("HotspotService", "Setting up external database...");
                    boolean externalWasOpen = HotspotDB.handleExternalDbSetup(mHotspot, mContext);
                    // Check internal
                    Hotspot.hotspotLog("HotspotService", "Setting up internal database...");
                    boolean internalWasOpen = HotspotDB.handleInternalDbUpdate(mContext);
                    // A rename happens only when a setup step reports its database as open. If
                    // neither one does, nothing is renamed and the profile-update flag is left
                    // alone.
                    if (externalWasOpen || internalWasOpen) {
                        // When the profile-update lock is held elsewhere, the renames are skipped
                        // for this pass. The finally below clears mProfileUpdateRunning only after
                        // the lock was acquired here.
                        if (!acquireProfileUpdateLock())
                                    return;
                        try {
                            if (externalWasOpen) {
                                HotspotDB.renameExternalDb(mContext);
                            }
                            if (internalWasOpen) {
                                HotspotDB.renameInternalDb(mContext);
                            }
                        } finally {
                            // This reset runs even when a rename throws, so a failed rename never
                            // leaves the profile-update flag stuck at true.
                            mProfileUpdateRunning.set(false);
                        }
                    }
                } else if (mHotspotPolicy.getValueBoolean("initial-db-download-on-cellular") &&
                                (mCurrentStatus == HOTSPOT_STATUS_CELLULAR ||
                                !CoreUtils.isWifiConnected(mContext, null))) {
                    Hotspot.hotspotLog("HotspotService", "Attempting external database setup over cellular");
                    boolean externalWasOpen = HotspotDB.handleExternalDbSetup(mHotspot, mContext);
                    if (externalWasOpen) {
                        // This acquire and release follows the same pattern as the Wi-Fi path
                        // above: skip when the lock is busy, and always clear the flag afterwards.
                        if (!acquireProfileUpdateLock())
                                return;
                        try {
                            HotspotDB.renameExternalDb(mContext);
                        } finally {
                            mProfileUpdateRunning.set(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Throwable in profile db update check: "
                    + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
            updateDbMonitor.finished();
        }
    }

    /**
     * Updates Hotspot's internal ScanList with the latest scan results
     */
    public void doProcessScanResults() {
        Hotspot.hotspotLog("HotspotService", "doProcessScanResults: called");
        try {
            List<ScanResult> scanList = mWm.getScanResults();
            if (scanList != null)
                getScanList().update(scanList);
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    /**
     * Disable the wifi radio if conditions merit
     */
    public void doWifiRadioDisableCheck() {
        // Nothing happens unless radio control is on, Wi-Fi is enabled, Wi-Fi was enabled by the
        // app, and there is no Wi-Fi connection.
        if (!mHotspotRadioControl.isRadioControlOn())
            return;
        if (mWm != null && mWm.isWifiEnabled()) {
            if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
                if (!CoreUtils.isWifiConnected(mContext, null)) {
                    // only disable Wifi if 1. the screen is off and 2. the
                    // device is not plugged in
                    if (!HotspotUtil.isScreenOn(mContext)
                            && !HotspotRadioControl.isPowerConnected(mContext)) {
                        Date now = new Date();
                        int triggerType = mHotspotRadioControl.getLastConnectionType();

                        Hotspot.hotspotLog("HotspotService", String.format(
                                "X-Radio wifi radio disable check for %s @ %s",
                                mHotspotRadioControl.nameForTrigger(triggerType),
                                now.toString()));
                        // A period of -1 means no period has been set yet. It is set here, so the
                        // default case below compares against a real period.
                        if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1)
                        {
                            Hotspot.hotspotLog("HotspotService", "X-Radio: undefined wifi enable connection period, setting");
                            mHotspotRadioControl.setWifiEnableConnectionPeriod();
                        }

                        boolean doDisable = false;

                        switch (triggerType) {
                        // Triggers 2 and 6 disable Wi-Fi only when the battery is below the
                        // required level.
                        case HotspotRadioControl.TRIGGER_POWER:
                        case HotspotRadioControl.TRIGGER_ROAMING:
                            // Turn off when the battery is below the necessary level
                            if (mHotspotRadioControl.belowNecessaryBatteryLevel()) {
                                Hotspot.hotspotLog("HotspotService", String.format(
                                        "X-Radio: below necessary battery level @ %s",
                                        now.toString()));
                                doDisable = true;
                            }
                            break;
                        // Trigger 7 leaves the decision to the connection history. It returns
                        // early, so the period is never cleared and triggerDisableWifi is never
                        // called from this method.
                        case HotspotRadioControl.TRIGGER_LOCATION:
                            // Turn off when the location is outside the coverage box
                            Hotspot.hotspotLog("HotspotService", String.format("X-Radio: checking if location outside box for %s @ %s", mHotspotRadioControl.nameForTrigger(triggerType), now.toString()));
                            
                            if(mHotspotConnectionHistory != null)
                                mHotspotConnectionHistory.disableWifiIfOutsideBox();
                            return;
                        // Trigger 9 never disables Wi-Fi from this check.
                        case HotspotRadioControl.TRIGGER_BLACKHOLE_AVOIDANCE:
                            break;
                        // Every other trigger disables Wi-Fi once the enable connection period has
                        // passed.
                        default:
                            // Turn off after the wifi enable connection period
                            if (!mHotspotRadioControl.isWithinWifiEnableConnectionPeriod()) {
                                Hotspot.hotspotLog("HotspotService",
                                        String.format(
                                                "X-Radio: outside of wifi enable connection period %s, will disable wifi, @ %s",
                                                new Date(mHotspotRadioControl.getWifiEnableConnectionPeriod()), now.toString()));
                                doDisable = true;
                            }
                            break;
                        }

                        if (doDisable) {
                            Hotspot.hotspotLog("HotspotService",
                                    String.format(
                                            "X-Radio: No connection made for trigger: %s, disabling wifi",
                                            mHotspotRadioControl.nameForTrigger(triggerType)));
                            // The period is cleared before the disable, so the next enable sets a
                            // fresh period.
                            mHotspotRadioControl.clearWifiEnableConnectionPeriod();
                            mHotspotRadioControl.triggerDisableWifi(triggerType);
                        }
                    }
                }
            }
        }
    }

    /**
     * Check for wifi enable alarm
     */
    public void doWifiRadioEnableCheck() {
        if (!mHotspotRadioControl.isRadioControlOn())
            return;
        // This runs only while Wi-Fi is off and was disabled by the app.
        if (mWm != null && !mWm.isWifiEnabled()) {
            if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
                Date now = new Date();
                boolean doEnable = false;
                int type = mHotspotRadioControl.getLastDisableType(this);
                Hotspot.hotspotLog("HotspotService", String.format(
                        "X-Radio wifi radio enable check for %s @ %s",
                        mHotspotRadioControl.nameForTrigger(type),
                        now.toString()));
                switch (type) {
                // Only disable type 10 can be resumed here: Wi-Fi is enabled again once the
                // disable connection period has ended. Every other type keeps Wi-Fi off.
                case HotspotRadioControl.TRIGGER_ENTERPRISE:
                    if (mHotspotRadioControl.isWithinWifiDisableConnectionPeriod() == false) {
                        doEnable = true;
                    }
                    break;
                default:
                    // Do nothing
                    break;
                }

                if (doEnable) {
                    Hotspot.hotspotLog(
                            "HotspotService",
                            String.format(
                                    "X-Radio: Now resuming after: %s, enabling wifi",
                                    mHotspotRadioControl
                                            .nameForTrigger(type)));
                    mHotspotRadioControl.clearWifiDisableConnectionPeriod();
                    mHotspotRadioControl.triggerEnableWifi();
                }
            }
        }
    }

    /**
     * @return HashMap<String,String> of HTTP header keys and values to be used
     *         during alive checks, or null if no override.
     */
    public HashMap<String,String> getAliveCheckHeaders() {
        return mAliveCheckHeaders;
    }

    /**
     * Returns the URL for performing alive checks.
     * 
     * @return URL string or null if the URL is not set.
     */
    public String getAliveServiceUrl() {
        String host = ResourceHelper.getString(mContext, "DEVAPI");
        return (host == null) ? null : "http://alive."+host+"/";
    }

    /**
     * Returns the analytics reporter object
     * 
     * @return AnalyticsReporter object or null if doesn't exist
     */
    public AnalyticsReporter getAnalyticsReporter() {
        return mAnalyticsReporter;
    }

    @TargetApi(23)
    Network getCellularNetwork() {
        // Below API 23 this method returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            return getCellularNetworkByParsingAllNetworks(connectivityManager, NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        return null;
    }

    /**
     * Query for a configured network matching the ssid and security setting
     */
    public WifiConfiguration getConfiguredNetwork(SSID ssid, boolean isHotspot20) {
        WifiConfiguration result = null;
        if (ssid != null) {
            List<WifiConfiguration> configured = mWm.getConfiguredNetworks();
            if (configured != null) {
                String hex = ssid.getString();
                for (WifiConfiguration w : configured) {
                    if (w != null && w.SSID != null) {
                        String hexcfg = HotspotUtil.hexSSID(w.SSID);
                        if (hex.equals(hexcfg)) {
                            // A match needs the same hex SSID and also isSecureConfiguration equal
                            // to isHotspot20. The first such configuration wins.
                            if (isSecureConfiguration(w) == isHotspot20) {
                                result = w;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public final Context getContext() {
        return mContext;
    }

    /**
     * Return the bssid for the current connection.
     * 
     * @return The bssid for the current connection.
     */
    public String getCurrentBssid() {
        return mCurrentBssid;
    }

    /**
     * Return the ssid for the current connection (hex format).
     * 
     * @return The ssid for the current connection (hex format).
     */
    public String getCurrentSsid() {
        return mCurrentSsid;
    }

    /**
     * Return the current HotspotService status.
     * 
     * @return The current HotspotService status.
     */
    public int getCurrentStatus() {
        return mCurrentStatus;
    }

    public int getEWFNCPID() {
        return EWFN_CPID;
    }

    /**
     * Returns the accepted state of the global TC.
     * 
     * @return true if accepted or terms were not required.
     */
    public boolean getGlobalTCAccepted() {
        // The terms count as accepted when global T&C is not required, or when the stored state is
        // 1. A stored 0 or -1 gives false.
        return !ResourceHelper.getBoolean(mContext, "global_tc_required")
                || getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getInt(
                        "global-tc-accepted", 0) == 1;
    }

    /**
     * Returns the state of the global TC.
     * 
     * @return 1 (accepted), -1 (declined) or 0 (no response); 1 if terms are
     *         not required.
     */
    protected int getGlobalTCState() {
        // The state is forced to 1 when global T&C is not required. Otherwise the stored value is
        // returned, and 0 is used when none is stored.
        return (!ResourceHelper.getBoolean(mContext, "global_tc_required")) ? 1
                : getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getInt(
                        "global-tc-accepted", 0);
    }

    /**
     * Returns the state of the global TC as a string.
     * 
     * @return "undefined", "declined", "accepted", or "no-response".
     */
    protected String getGlobalTCStateString() {
        String retv = null;
        int tcState = getGlobalTCState();
        switch (tcState) {
        case 1:
            retv = "accepted";
            break;
        case -1:
            retv = "declined";
            break;
        case 0:
            retv = "no-response";
            break;
        // Any stored value other than 1, 0 or -1 maps to "undefined".
        default:
            retv = "undefined";
            break;
        }
        return retv;
    }

    /**
     * Returns the hotspot class
     * 
     * @return the hotspot class
     */
    public Hotspot getHotspot() {
        return mHotspot;
    }

    /**
     * Returns the hotspot analytics class
     * 
     * @return the hotspot analytics class
     */
    public HotspotAnalytics getHotspotAnalytics() {
        // The analytics object is created lazily on first use and reused after that.
        if (mAnalytics == null)
            mAnalytics = HotspotUtil.selectHotspotAnalytics(getInstance());
        return mAnalytics;
    }

    public HotspotConnectionHistory getHotspotConnectionHistory() {
        return mHotspotConnectionHistory;
    }

    public HotspotPolicy getHotspotPolicy() {
        return mHotspotPolicy;
    }

    public HotspotQoE getHotspotQoE() {
        return mHotspotQoE;
    }

    public HotspotRadioControl getHotspotRadioControl() {
        return mHotspotRadioControl;
    }

    public HotspotScheduler getHotspotScheduler() {
        return mHotspotScheduler;
    }

    /**
     * Returns the accumulated wait time shared preference for the hotspot
     * service.
     * 
     * @return the accumulated wait time shared preference for the hotspot
     *         service.
     */
    public long getHotspotServiceAccumulatedWaitTime() {
        return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getLong(
                "hotspot-service-accumulated-wait-time", 0);
    }

    /**
     * Returns the service creation shared preference for the hotspot service.
     * 
     * @return the creation shared preference for the hotspot service.
     */
    public long getHotspotServiceCreationTime() {
        return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getLong(
                "hotspot-service-creation-time", 0);
    }

    /**
     * Returns the hotspot session reporter for the hotspot service.
     * 
     * @return the hotspot session reporter for the hotspot service.
     */
    public HotspotSessionReporter getHotspotSessionReporter() {
        return mSessionReporter;
    }

    public HotspotStatistics getHotspotStatistics() {
        return mHotspotStatistics;
    }

    /**
     * Obtain the state of the initial QoS test.
     */
    public boolean getInitialQosTest() {
        return mInitialQoSTest;
    }

    public IntelligentNetworkManager getIntelligentNetworkManager() {
        return mIntelligentNetworkManager;
    }

    /**
     * Returns the stored copy of the last version run
     * 
     * @return String of the last version
     */
    String getLastVersion() {
        return getShared("LAST_VERSION", "");
    }

    /**
     * The current location bssid
     * 
     * @return
     */
    public String getLocationBssid() {
        return mLocationBssid;
    }

    /**
     * Returns Location listener
     * 
     * @return
     */
    public LocationListener getLocationListener() {
        return mLocListener;
    }

    /**
     * Returns the LocationManager
     * 
     * @return
     */
    public LocationManager getLocationManager() {
        return mLm;
    }

    /**
     * @return log file name
     */
    public String getLogFileName() {
        // Unlike convertLogFileName, this has no null fallback for the app name.
        return ResourceHelper.getString(mContext, "app_name").toLowerCase().replace(" ", "_")
                + ".txt";
    }

    int getNumNetworks(boolean hotspot20) {
        int count = 0;
        List<WifiConfiguration> configured = mWm.getConfiguredNetworks();
        if (configured != null) {
            for (WifiConfiguration w : configured) {
                // Every configured network whose isSecureConfiguration result equals hotspot20 is
                // counted.
                if (isSecureConfiguration(w) == hotspot20) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Returns the outstanding threads counter.
     * 
     * @return the outstanding threads counter.
     */
    public AtomicInteger getOutstandingThreads() {
        return mOutstandingThreads;
    }

    /**
     * Return roaming state
     * 
     * @return the current roaming state.
     */
    public boolean getRoaming() {
        boolean roamingState = false;
        // Any failure while reading the roaming state is ignored and reported as false, which
        // means not roaming.
        try {
            TelephonyManager tm = new TelephonyManager(this);
            roamingState = tm.isNetworkRoaming();
        } catch (Exception e) {
        }
        return roamingState;
    }

    /**
     * Gets the scanlist
     */
    public ScanList getScanList() {
        // Each call builds a new ScanList on this service.
        return new ScanList(this);
    }

    public Looper getServiceLooper() {
        return (this).getMainLooper();
    }

    /**
     * Get generic shared preference value.
     * 
     * @param keyname
     *            Preference key.
     * @param defaultValue
     *            Value assumed if no preference obtained.
     * @return The requested preference.
     */
    public long getShared(String keyname, long defaultValue) {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return prefs.getLong(keyname, defaultValue);
    }

    /**
     * Get generic shared preference value.
     * 
     * @param keyname
     *            Preference key.
     * @param defaultValue
     *            Value assumed if no preference obtained.
     * @return The requested preference.
     */
    public String getShared(String keyname, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return prefs.getString(keyname, defaultValue);
    }

    /**
     * Get generic shared preference value.
     * 
     * @param keyname
     *            Preference key.
     * @param defaultValue
     *            Value assumed if no preference obtained.
     * @return The requested preference.
     */
    public boolean getShared(String keyname, boolean defaultValue) {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return prefs.getBoolean(keyname, defaultValue);
    }

    /**
     * @return SSID of the pending T&C network, or null if none.
     */
    public SSID getTCSsid() {
        // A new SSID object is built on each call, and null is returned unless both the T&C SSID
        // and BSSID are set.
        return ((mTCSsid != null) && (mTCBssid != null)) ? new SSID(mTCSsid, mTCBssid) : null;
    }

    public VpnControllerPwf getVpnPwfController() {
        return mVpnControllerPwf;
    }

    /**
     * Returns whether the VPN has been registered.
     * 
     * @return
     */
    public boolean getVpnRegistered() {
        return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getBoolean(
                "com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED", false);
    }

    /**
     * @return this services WiFiManager object
     */
    public WiFiManager getWiFiManager() {
        // The WiFiManager is selected lazily the first time it is needed.
        if (mWm == null)
            selectWiFiManager();
        return mWm;
    }

    Network getWiFiNetwork(ConnectivityManager connectivityManager) {
        // API 23 and later search all networks for Wi-Fi transport. Older versions use the
        // network-callback lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getWifiNetworkByParsingAllNetworks(connectivityManager, NetworkCapabilities.TRANSPORT_WIFI);
        } else {
            return getWiFiNetworkUsingNetworkCallback(connectivityManager);
        }
    }

    /**
     * @return the wifi connectivity override helper
     */
    public HysteresisHelper getWifiConnectivityOverride() {
        return mWifiConnectivityOverride;
    }

    public HotspotQoE.WifiQoEOverride getWifiQoEOverride() {
        return mWifiQoEOverride;
    }

    /// used for shared preferences
    private static final String PUBLIC_STR = "hotspotservice";

    private static final String CONFIG_EVAL_MODE = "ds_eval_mode.txt";

    /**
     * Helper method to check for fine location permission. Only needed on
     * Marshmallow
     *
     * @return true if permission granted
     */
    public boolean haveLocationPermission() {
        // Runtime permissions exist only from API 23; on API 22 and below, install-time grants
        // count as granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }

        int granted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return granted == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Helper method to check for scan permission.
     *
     * @return true if permission granted
     */
    public boolean haveScanPermission() {
        // Either fine or coarse location is enough to allow scanning on API 23 and above.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Helper method to check for phone state permission.
     *
     * @return true if permission granted
     */
    public boolean havePhoneStatePermission() {
        int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        return granted == PackageManager.PERMISSION_GRANTED;
    }

    public void initUsageSummary() {
        Hotspot.hotspotLog(TAG, "Initializing usage summary alarms");
        scheduleDailyAlarm();
        scheduleWeeklyAlarm();
        scheduleMonthlyAlarm();
    }

    public void initWifiScan() {
        WiFiManager wfm = HotspotRadioControl.selectWiFiManager(mContext);
        if (wfm != null) {
            Hotspot.hotspotLog(TAG, "initWifiScan: doing one-off scan to get latest results ");
            wfm.startScan();
        }
    }

    void initLog() {
        String lastVersion = getLastVersion();

        // An empty or different stored version rotates the log and eval-mode config files aside.
        // The renamed files get a suffix in Unix seconds, e.g. name_1700000000.txt.
        if (lastVersion.isEmpty() || !lastVersion.equals(Hotspot.hotspotVersion())) {
            // timestamp gives the renamed files a unique name
            Long tsLong = System.currentTimeMillis() / 1000;
            moveLogInSDRoot(getLogFileName(), getLogFileName().replace(".txt", "_" + tsLong.toString() + ".txt"));
            moveLogInSDRoot(CONFIG_EVAL_MODE, CONFIG_EVAL_MODE.replace(".txt", "_" + tsLong.toString() + ".txt"));
            setLastVersion(Hotspot.hotspotVersion());
        }

        // Runs on every start, not only after a version change.
        convertLogFileName();
    }

    public boolean isFirstScanProcessed() {
        return getSharedPreferences(PUBLIC_STR, Context.MODE_PRIVATE).getBoolean("first-scan-processed", false);
    }

    public boolean isCarrierPreferred(SSID ssid) {
        // The policy value is a comma-separated SSID list. Entries are trimmed, so "a, b" matches
        // SSID "b". A null or blank list means no carrier is preferred.
        String l = mHotspotPolicy.getValueString("preferred-partners-networks");
        if (l == null || l.trim().length() == 0) return false;

        String[] trimmed = l.trim().split(",");
        for (int i = 0; i < trimmed.length; i++) {
            if (ssid.equals(trimmed[i].trim())) return true;
        }

        return false;
    }

    public boolean isCarrierPreferred(String ssid) {
        Hotspot.hotspotLog(TAG, "Warning: isCarrierPreferred called with String ssid");
        return isCarrierPreferred(new SSID(ssid));
    }

    /**
     * Resets QoS, scan and session state before any early return, so it is cleared even in AP or
     * airplane mode.
     */
    public void handleWifiDisabled() {
        mHotspotQoE.resetQosScore();
        mHotspotQoE.resetQos();
        mHotspotQoE.resetWiFiStats();
        mHotspotQoE.resetMobileStats();
        cancelQosTest();
        setCurrentNetwork(null, null);
        getScanList().clear();
        mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
        mHotspotScheduler.cancelScheduleItem(LocationTask.TYPE);

        Hotspot.hotspotLog(TAG, "X-Radio clear wifi enable connection period");
        mHotspotRadioControl.clearWifiEnableConnectionPeriod();

        HND.getInstance().cancelHNDNotificationAndDialog();

        if (isVpnPolicyEnabled()) {
            mVpnControllerPwf.vpnDisconnect();
        }

        Hotspot.hotspotLog(TAG, "WiFi disabled");

        /// a disconnect occurred logically
        setDisconnectOccurred();

        Hotspot.hotspotLog(TAG, "canceling scan tasks (wifi disabled)");
        cancelScanTask();

        // While tethering or in airplane mode, the off event is not counted as a user or app
        // disable and no radio-control back-off is set.
        if ((mWm != null && mWm.isWifiApEnabled()) || HotspotRadioControl.isAirplaneMode(mContext)) {
            return;
        }

        // Disable counters are kept per cause, app or user, and feed radio-control statistics.
        if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
            int disableByAppCount = mHotspotRadioControl.getWifiDisabledByAppCount();
            disableByAppCount++;
            mHotspotRadioControl.setWifiDisabledByAppCount(disableByAppCount);
        } else {
            int disableByUserCount = mHotspotRadioControl.getWifiDisabledByUserCount();
            disableByUserCount++;
            mHotspotRadioControl.setWifiDisabledByUserCount(disableByUserCount);
        }

        if (mHotspotRadioControl.isRadioControlOn()) {
            if (!HotspotRadioControl.isWifiAppDisabled(mContext)) {
                mHotspotRadioControl.userDisabledWifi(mContext);
                Hotspot.hotspotLog(TAG, "X-Radio Wifi disabled by user");
                HotspotRadioControl.setWifiUserDisabled(mContext, true);


                if (mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                    mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                    mHotspotRadioControl.setWifiDisabledTimeoutPeriod();
                    Hotspot.hotspotLog(TAG, "X-Radio User manually disabled wifi, will not enable until " +
                            (new java.util.Date(mHotspotRadioControl.getWifiDisabledTimeoutPeriod())).toString());
                    mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                } else {
                    mHotspotRadioControl.cancelPeriodicRadioControlCheck();
                }
            } else {
                mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
                // mIntentDisabledWifi marks a disable that was asked for on purpose. It gets no
                // app back-off and is reset here, so only one disable event uses it.
                if (!mIntentDisabledWifi) {
                    // A disable caused by a power event clears the app back-off instead of
                    // starting one.
                    if (mHotspotRadioControl.wifiDisabledAtPowerEvent()) {
                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();

                        Hotspot.hotspotLog(TAG, "X-Radio Application disabled wifi based on power event, no back off applied");
                    } else {
                        mHotspotRadioControl.setWifiAppDisabledTimeoutPeriod();
                        Hotspot.hotspotLog(TAG, "X-Radio Application disabled wifi, will not enable until " +
                                (new java.util.Date(mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod())).toString());
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    }
                } else {
                    mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                    mIntentDisabledWifi = false;
                }
            }
        }

        HotspotRadioControl.setWifiAppEnabled(mContext, false);

        // Unlike the check above, this dereferences mWm without a null test, so mWm must be set by
        // this point.
        if (!HotspotRadioControl.isAirplaneMode(mContext) && !mWm.isWifiApEnabled()) {
            resetScanCounters();
        }

        // Zero means no disable timeout is pending. It stays zero when the user disabled Wi-Fi and
        // user-disable back-off is off.
        long scheduleTime = 0;
        if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
            scheduleTime = mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
        } else {
            if (mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                scheduleTime = mHotspotRadioControl.getWifiDisabledTimeoutPeriod();
            }
        }

        // The location-history enabler is scheduled only when every gate passes and the history
        // exists, is enabled and is not empty.
        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() &&
                !HotspotRadioControl.isAirplaneMode(mContext) && !HotspotRadioControl.isAPMode(mContext) &&
                autoConnectEnabled() && !passiveMode() &&
                !mHotspotRadioControl.belowNecessaryBatteryLevel() &&
                (mHotspotConnectionHistory != null && !mHotspotConnectionHistory.isDisabled() && !mHotspotConnectionHistory.isEmpty())) {
            HotspotConnectionHistory.WifiEnablerTask task = new HotspotConnectionHistory.WifiEnablerTask(true, this);


            long schedulertime = task.getNextScheduleTime();

            if (schedulertime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
                // a pending disable timeout takes precedence over the task's own time
                if (scheduleTime > 0) {
                    mHotspotScheduler.rescheduleItem(item.getType(), scheduleTime);
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: scheduling task for " + (new java.util.Date(scheduleTime)).toString());
                } else {
                    mHotspotScheduler.rescheduleItem(item, schedulertime);
                    Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: scheduling task for " + (new java.util.Date(schedulertime)).toString());
                }

                // Enable-attempt and back-off periods are cleared so the newly scheduled task
                // starts without a leftover back-off.
                mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
            } else {
                Hotspot.hotspotLog(TAG, "invalidate schedule time for WifiEnablerTask");
            }

        }
    }

    public void handleWifiEnabled() {
        setCurrentNetwork(null, null);
        mLoginRunning = false;
        mHotspotQoE.resetWiFiStats();
        mHotspotQoE.resetMobileStats();
        mHotspotQoE.resetQosScore();
        mIntentDisabledWifi = false;
        mHotspotRadioControl.setWifiDisabledAtPowerEvent(false);

        getScanList().clear();

        trimPreferredList(-1, true);

        // Checks whether to reset obsolete black list
        if (mClearBlacklist) {
            if (mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") ||
                    mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
                    mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                if (!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                    Hotspot.hotspotLog(TAG, "handleWifiEnabled: clearing blacklist (1)");
                    clearBlacklist();
                } else {
                    Hotspot.hotspotLog(TAG, "handleWifiEnabled: not clearing blacklist (1)");
                }
            } else {
                Hotspot.hotspotLog(TAG, "handleWifiEnabled: clearing blacklist (2)");
                clearBlacklist();
            }
            setClearBlacklist(false);
        } else {
            Hotspot.hotspotLog(TAG, "handleWifiEnabled: not clearing blacklist (2)");
        }

        // Counts the enable as an app or user event. Only a user enable resets the last trigger
        // and connection types to 0.
        if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
            int appEnableByAppCount = mHotspotRadioControl.getWifiEnabledByAppCount();
            mHotspotRadioControl.setWifiEnabledByAppCount(appEnableByAppCount + 1);
        } else {
            int appEnableByUserCount = mHotspotRadioControl.getWifiEnabledByUserCount();
            mHotspotRadioControl.setWifiEnabledByUserCount(appEnableByUserCount + 1);
            mHotspotRadioControl.setLastTriggerType(0);
            mHotspotRadioControl.setLastConnectionType(0);
        }

        mHotspotRadioControl.cancelPeriodicRadioControlCheck();
        // Wi-Fi is on again, so the pending enabler task and the periodic radio-control check have
        // nothing left to do.
        mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);

        // Scanning is scheduled only when not already connected. Passing null makes CoreUtils read
        // the connection state itself.
        if (!CoreUtils.isWifiConnected(mContext, null)) {
            Hotspot.hotspotLog(TAG, "handleWifiEnabled scheduling scanning");
            scheduleScanTask(true);
        }


        activeQosTest();

        if (mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") ||
                mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
                mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
            {
                if (!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                    Hotspot.hotspotLog(TAG, "X-Radio Wifi enabled by user");

                    Hotspot.hotspotLog(TAG, "X-Radio clear wifi enable connection period");
                    mHotspotRadioControl.clearWifiEnableConnectionPeriod();
                } else {
                    Hotspot.hotspotLog(TAG, "X-Radio Wifi enabled by app");
                }

                // Both disable flags and both timeouts are cleared, so a later disable starts its
                // back-off fresh.
                HotspotRadioControl.setWifiAppDisabled(mContext, false);
                HotspotRadioControl.setWifiUserDisabled(mContext, false);

                mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
                mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
            }
        }

        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
            if (mHotspotConnectionHistory != null && !mHotspotConnectionHistory.isDisabled()) {
                mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);
                mHotspotConnectionHistory.clearUnAcceptableLocationBackoffPeriod();
                mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
            }
        }
    }

    /**
     * Exceptions from the lookups are swallowed, so any failure reads as not in the CVN. Invalid
     * SSIDs are never in the CVN.
     */
    public final boolean isInCvn(SSID ssid, boolean isSecure) {
        boolean incvn = false;
        if (ssid.isValid()) {
            try {
                // Make sure they are in CVN
                if (getInstance().isInProfileDb(ssid, isSecure)
                        || getInstance().isCarrierPreferred(ssid)) {
                    incvn = true;
                }
            } catch (Exception e) {
            }
        }
        return incvn;
    }

    /**
     * Every blacklist check returns false on any exception, including a null ssid or scan list.
     */
    public boolean isInBlacklist(SSID ssid) {
        boolean blacklisted = false;
        try {
            ScanList scanList = getScanList();
            blacklisted = scanList.isBlacklisted(ssid, ssid.getBssid());
        } catch (Exception e) {
        }
        return blacklisted;
    }

    public boolean isInBlacklist(SSID ssid, String bssid) {
        boolean blacklisted = false;
        try {
            ScanList scanList = getScanList();
            blacklisted = scanList.isBlacklisted(ssid, bssid);
        } catch (Exception e) {
        }
        return blacklisted;
    }

    public boolean isInBlacklist(String ssid, String bssid) {
        boolean blacklisted = false;
        try {
            ScanList scanList = getScanList();
            blacklisted = scanList.isBlacklisted(new SSID(ssid), bssid);
        } catch (Exception e) {
        }
        return blacklisted;
    }

    public boolean isInPermanentBlacklist(SSID ssid) {
        boolean blacklisted = false;
        try {
            ScanList scanList = getScanList();
            blacklisted = scanList.isPermanentlyBlacklisted(ssid, ssid.getBssid());
        } catch (Exception e) {
        }
        return blacklisted;
    }

    public boolean isInPermanentBlacklist(SSID ssid, String bssid) {
        boolean blacklisted = false;
        try {
            ScanList scanList = getScanList();
            blacklisted = scanList.isPermanentlyBlacklisted(ssid, bssid);
        } catch (Exception e) {
        }
        return blacklisted;
    }

    public boolean isInPermanentBlacklist(String ssid, String bssid) {
        boolean blacklisted = false;
        try {
            ScanList scanList = getScanList();
            blacklisted = scanList.isPermanentlyBlacklisted(new SSID(ssid), bssid);
        } catch (Exception e) {
        }
        return blacklisted;
    }

    /**
     * An SSID with known security is looked up by that flag; otherwise the BSSID is used to work
     * out security first.
     */
    public boolean isInProfileDb(SSID ssid) {
        if (!ssid.isValid()) {
            return false;
        } else if (ssid.secure() != null) {
            return isInProfileDb(ssid, ssid.secure());
        } else {
            return isInProfileDb(ssid, ssid.getBssid());
        }
    }

    /**
     * Carrier-preferred networks count as in the profile DB even when the security lookup misses.
     */
    public boolean isInProfileDb(SSID ssid, String bssid) {
        if (!ssid.isValid()) {
            return false;
        } else if (isInProfileDb(ssid, isSecure(ssid, bssid))) {
            return true;
        } else {
            return getInstance().isCarrierPreferred(ssid);
        }
    }

    public boolean isInProfileDb(String ssid, String bssid) {
        Hotspot.hotspotLog(TAG, "Warning: Calling isInProfileDb(String,String) with string SSID");
        return isInProfileDb(new SSID(ssid), bssid) || getInstance().isCarrierPreferred(ssid);
    }

    /**
     * Alternate version of IsInProfileDb, falling back to the current
     * connection's security when the security mode is unknown
     */
    protected boolean isInProfileDbAlt(SSID ssid, String bssid) {
        boolean incvn = false;
        try {
            // keeps the catch below legal; the call itself declares no checked exception
            if (false) {
                throw (SecurityUnknownException) null;
            }
            incvn = isInProfileDb(ssid, bssid);
        } catch (SecurityUnknownException e) {
            // if not a current connection; just fail
            if (ssid.equals(mCurrentSsid) && bssid.equals(mCurrentBssid)) {
                try {
                    boolean secure = isCurrentConnectionSecure();
                    incvn = isInProfileDb(ssid, secure);
                } catch (SecurityUnknownException e2) {
                    Hotspot.hotspotLog(TAG, "isInProfileDbAlt @ CVN check - Failed to get security info for " + ssid.toString());
                }
            } else {
                Hotspot.hotspotLog(TAG, "isInProfileDbAlt @ CVN check - not current network " + ssid.toString());
            }
        }
        return incvn;
    }

    boolean isInProfileDb(String ssid, boolean secure) {
        Hotspot.hotspotLog(TAG, "Warning: isInProfileDb(String,boolean) called with String ssid");
        return isInProfileDb(new SSID(ssid), secure);
    }

    public boolean isMobile4G(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo active = cm.getActiveNetworkInfo();
        // True only for an active mobile network on LTE; Wi-Fi or no network gives false.
        return (active != null && active.getType() == ConnectivityManager.TYPE_MOBILE
                && active.getSubtype() == android.telephony.TelephonyManager.NETWORK_TYPE_LTE);

    }

    public boolean isCurrentConnectionBlacklisted() {
        boolean blacklisted = false;
        // Bypass or passive mode always reports not blacklisted, whatever the current network.
        if (bypassBlacklist() || passiveMode()) {
            Hotspot.hotspotLog(TAG, String.format("isCurrentConnectionBlacklisted (passive mode): false"));
        } else {
            WifiInfo info = mWm.getConnectionInfo();
            if (CoreUtils.isWifiConnected(mContext, info)) {
                SSID ssid = new SSID(info);
                if (ssid == null) {
                    Hotspot.hotspotLog(TAG, String.format("isCurrentConnectionBlacklisted (ssid): false"));
                } else {
                    String bssid = ssid.getBssid();
                    if (bssid == null) {
                        Hotspot.hotspotLog(TAG, String.format("isCurrentConnectionBlacklisted (bssid): false"));
                    } else {
                        blacklisted = isInBlacklist(ssid, bssid);
                        Hotspot.hotspotLog(TAG, String.format("isCurrentConnectionBlacklisted: %b", blacklisted));
                    }
                }
            } else {
                Hotspot.hotspotLog(TAG, String.format("isCurrentConnectionBlacklisted (wifi connected): false"));
            }
        }
        return blacklisted;
    }

    public boolean isCurrentConnectionSecure() throws SecurityUnknownException {
        boolean secure = false;
        Hotspot.hotspotLog(TAG, "verifying if current connection is secure");
        // A null current SSID returns false, meaning open, without throwing. Carrier-preferred
        // networks are taken as open.
        if (mCurrentSsid != null) {
            if (isCarrierPreferred(new SSID(mCurrentSsid))) {
                secure = false;
                Hotspot.hotspotLog(TAG, Log.INFO, "Carrier Preferred - assumed open");
            } else {
                if ((mCurrentSsid != null) && (mCurrentBssid != null)) {
                    // Security is taken from the scan entry first, then from the configured
                    // network marked CURRENT, then from the system service.
                    ScanEntry entry = getScanList().entry(new SSID(mCurrentSsid, mCurrentBssid), mCurrentBssid);
                    if (entry != null)
                        secure = entry.isSecure();
                    else {
                        List<WifiConfiguration> configuredNetworkList = mWm.getConfiguredNetworks();
                        if (configuredNetworkList != null) {
                            for (WifiConfiguration wc : configuredNetworkList) {
                                if ((wc != null) && (wc.SSID != null)) {

                                    if (wc.status == WifiConfiguration.Status.CURRENT) {
                                        secure = isSecureConfiguration(wc);
                                        return secure;
                                    }
                                }
                            }
                            Hotspot.hotspotLog(TAG, "Failed to discover whether current connection secure");
                            return isSecureFromSystemService();
                        }
                    }
                } else {
                    // Only a known SSID with a null BSSID throws; the caller has to handle the
                    // unknown case.
                    throw new SecurityUnknownException();
                }
            }
        }

        return secure;
    }

    public final boolean isEulaNoticeDisplayed() {
        return mEulaNoticeDisplayed;
    }

    public boolean isLoggedInToWifi() {
        return mLoginSuccess;
    }

    public boolean isEvalModeSupported() {
        boolean evalModeSupported;
        try {
            // Eval mode is supported only when this class is present at runtime.
            Class.forName("com.ixvirio.EvalContentProvider.EvalMsgType");
            evalModeSupported = true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "This client does not support EvalMode.");
            evalModeSupported = false;
        }
        return evalModeSupported;
    }

    public boolean isEvalModeEnabled() {
        boolean globalTCAccepted = getGlobalTCAccepted();

        // All three must hold: eval mode found available, the policy switch on, and the global
        // terms accepted.
        return mEvalModeAvailable && mHotspotPolicy.getValueBoolean("eval-mode-on") && globalTCAccepted;
    }


	/**
	 * Tests if a wifi network using a given profile is currently enabled.
	 * 
	 * @param ssid
	 *            the network SSID
	 * @param secure
	 *            true if and only if the network is secure
	 * @return true if and only if the network is known and enabled.
	 */
	public boolean isNetworkAlreadyEnabled(SSID ssid, boolean secure) {
		// A null configured-network list means nothing is enabled.
		List<WifiConfiguration> wc = mWm.getConfiguredNetworks();
		if (null != wc) {
			for (WifiConfiguration c : wc) {
				// Only entries whose status is not DISABLED count.
				if (null != c && null != c.SSID
						&& c.status != WifiConfiguration.Status.DISABLED
						&& ssid.equals(HotspotUtil.hexSSID(c.SSID))) {
					// The secure flag must match, so an open and a secure network with the same
					// SSID are told apart.
					if(HotspotService.isSecureConfiguration(c) == secure) {
						//be sure not to match an open network if we asked for secure or vice versa
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tests if a wifi network using a given profile is currently configured.
	 * 
	 * @param ssid
	 *            the network SSID
	 * @param secure
	 *            true if and only if the network is secure
	 * @return true if and only if the network is known.
	 */
	public boolean isNetworkConfigured(SSID ssid, boolean secure) {
		// Any exception while reading configurations is logged, and the network counts as not
		// configured.
		try {
			List<WifiConfiguration> wc = mWm.getConfiguredNetworks();
			if (null == wc) {
				return false;
			}
			for (WifiConfiguration c : wc) {
				if (null != c && null != c.SSID
						&& ssid.equals(HotspotUtil.hexSSID(c.SSID)))
				{
					if(HotspotService.isSecureConfiguration(c) == secure) {
						//be sure not to match an open network if we asked for secure or vice versa
						return true;
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		return false;
	}

	/**
	 * Matches on SSID alone, whatever the security.
	 */
	boolean isNetworkConfigured(String ssid) {
		try {
			List<WifiConfiguration> wc = mWm.getConfiguredNetworks();
			if (null == wc) {
				return false;
			}
			for (WifiConfiguration c : wc) {
				if (null != c && null != c.SSID
						&& ssid.equals(HotspotUtil.hexSSID(c.SSID)))
					return true;
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		return false;
	}
	
	/**
	 * Checks if the network passed as parameter is secure
	 * 
	 * @param ssid
	 *            the network SSID
	 * @param bssid
	 *            BSSID
	 */
	public boolean isSecure(SSID ssid, String bssid) {
		try {
			ScanList mSL = getScanList();
			Hotspot.hotspotLog("HotspotService", "verifying if "+ssid+"/"+bssid+" is secure");
			if(isCarrierPreferred(ssid)) {
				Hotspot.hotspotLog("HotspotService", 4, "Network " + ssid + "Carrier Preferred - assumed open");
				return false;
			}
			ScanEntry se = mSL.entry(ssid, bssid);

			if (null != se)
				return se.isSecure();
			else
				Hotspot.hotspotLog("HotspotService", "isSecure("+ssid.toString()+", "+bssid+") - network not found");

		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		return isSecureFromSystemService(ssid.toString());
	}

	/**
	 * Checks if the network passed as parameter is secure
	 * 
	 * @param ssid
	 *            the network SSID
	 * @param bssid
	 *            BSSID
	 */
	public boolean isSecure(String ssid, String bssid) {
		return isSecure(new SSID(ssid),bssid);
	}

	public boolean isProfileUpdateRunning() {
		return mProfileUpdateRunning.get();
	}

	public boolean isScanning() {
		return mIsScanning;
	}


	public long lastUpdateTime() {
		// Returns 0 if no update time has been stored.
		return mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE)
				.getLong("last-update-time", 0);
	}

	public boolean manualConnect() {
		return mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE)
				.getBoolean("manual-connect", false);
	}

	/**
	 * Moves a log under the SD root only when the old file exists and the new one does not, so an
	 * existing target is never overwritten.
	 */
	void moveLogInSDRoot(String oldPath, String newPath) {
		File oldHLog = new File(atSDRoot(oldPath));
		File newHLog = new File(atSDRoot(newPath));

		if (!oldHLog.exists())
			return;

		if (newHLog.exists())
			return;

		// The delete runs only after a successful rename.
		if (oldHLog.renameTo(newHLog))
			oldHLog.delete();
	}


	@Override
	public IBinder onBind(Intent intent) {
		if (mHotspot == null) {
			Hotspot.hotspotLog("HotspotService", "onBind: service not initialized");
			return null;
		}
		if(selectWiFiManager()==false) {
			Hotspot.hotspotLog("HotspotService", "onBind: unable to obtain wifi manager");

			return null;
		}
		// Every binder handed out is counted in mOutstandingThreads, so a successful bind always
		// increments it; an early null return never does.
		mOutstandingThreads.incrementAndGet();
		return new HotspotApi(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();

		initLog();

		stopFlag = false;
		mDoQoSCheckAtLoginComplete = false;

		mEvalModeAvailable = isEvalModeSupported();


		//attempt to successfully open the wifi manager.
		if(selectWiFiManager()==false) {
			Hotspot.hotspotLog("HotspotService", "onCreate unable to set WiFiManager: stopFlag set");
			stopFlag = true;
			stopSelf();
			return;
		}

		// mServiceContext is published before the policy, scheduler and connection history are
		// created, and the connection history is later built with it.
		mServiceContext = this;
		setHotspotServiceCreationTime((new Date()).getTime());
		setHotspotServiceAccumulatedWaitTime(0);

		mHotspotPolicy = new HotspotPolicy(this);

		mAnalyticsReporter = new AnalyticsReporter(this);
		// Initialize Amazon Mobile Analytics
		try
		{
			String appId = ResourceHelper.getString(this, "aws_analytics_app_id");
			String poolId = ResourceHelper.getString(this, "aws_analytics_pool_id");
			// Analytics starts only when both the app id and the pool id are non-empty; otherwise
			// mAwsAnalytics is reset to null.
			if ((null != appId) && (appId.length() > 0) && (null != poolId) && (poolId.length() > 0))
			{
				Hotspot.hotspotLog("HotspotService", "AWS Analytics "+appId+" / "+poolId);
				mAwsAnalytics = MobileAnalyticsManager.getOrCreateInstance(
						getApplicationContext(),
						appId, // The Amazon App ID for your app.
						poolId // The Amazon Pool ID
				);
				if (null != mAwsAnalytics)
					Hotspot.hotspotLog("HotspotService", "Analytics configured & ready");
				else
					Hotspot.hotspotLog("HotspotService", "Analytics configuration failed; check the appId/poolId");
			}
			else
			{
				Hotspot.hotspotLog("HotspotService", "Analytics not configured - check resource settings");
				mAwsAnalytics = null;
			}
		}
		catch (InitializationException e)
		{
			Hotspot.hotspotLog("HotspotService", "Failed to initialize Amazon Mobile Analytics: "+e.toString());
		}

		mHotspotRadioControl = new HotspotRadioControl(this, mAnalyticsReporter);

		mSessionReporter = new HotspotSessionReporter(this, isSignupComplete(this), mAnalyticsReporter);

		mHotspotScheduler = new HotspotScheduler(this);
		
		EWFN_CPID = mHotspotPolicy.getValueInteger("ewfn-cpid");

		TrafficStats.setMobileInterfaces(mHotspotPolicy.getValueString("mobile-interfaces"));
		TrafficStats.setAllStatsPolicies(mHotspotPolicy.getDictOfDicts("traffic-stats"));
		
		// System applications disable the wifi watchdog
		ApplicationInfo info = mContext.getApplicationInfo();
		if(info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){
			HotspotRadioControl.disableWifiWatchdog(mContext);
		}
		
		// Saved state is restored before passiveMode() is read, so the mode chosen below can
		// depend on what was restored.
		restoreStateOnCreate();

		final boolean passiveMode = passiveMode();

		// Retrieve server info from the config resources
		try
		{
			final String devApiDomain = ResourceHelper.getString(mContext, "DEVAPI");	// required
			final String wsApiDomain = ResourceHelper.getString(mContext, "WEBAPI");
			final String dnsDomain = ResourceHelper.getString(mContext, "DNSDOMAIN");
			String curationDomain = ResourceHelper.getString(mContext, "CURATIONDOMAIN");
			String profileDomain = ResourceHelper.getString(mContext, "PROFILE");
			String mapDomain = ResourceHelper.getString(mContext, "MAPAPI");
			String echoDomain = ResourceHelper.getString(mContext, "ECHO");
			final String licenseTag = ResourceHelper.getString(mContext, "LICENSE");	// required

			// Absent optional domains still take their slot, e.g. a null WEBAPI gives
			// "https|dev.example|null|dns|cur", so the field positions stay fixed.
			final String domainDescription = "https|"+devApiDomain+"|"+wsApiDomain+"|"+dnsDomain+"|"+curationDomain;
			// A missing or empty license tag or DEVAPI domain throws a RuntimeException that the
			// IllegalStateException handler below does not catch, so onCreate fails instead of
			// stopping quietly.
			if ((null == licenseTag) || (licenseTag.isEmpty()) || (null == devApiDomain) || (devApiDomain.isEmpty()))
				throw new RuntimeException("license or server domain absent. Have you placed the config file in assets/config?");
	
			DeviceIdentifiers deviceInfo = initializeDeviceIDs();
			CoreConfiguration coreConfig = initializeCoreConfig();
			mHotspot = new Hotspot(mContext, licenseTag, deviceInfo, coreConfig, domainDescription, passiveMode);
			
			// commit() writes the device id to disk synchronously, before startup goes on.
			SharedPreferences.Editor e = getSharedPreferences("hotspotservice",
					MODE_PRIVATE).edit();
			e.putString("device-id", deviceInfo.deviceId);
			e.commit();
	
			Hotspot.hotspotLog("HotspotService", "onCreate called");
			Hotspot.hotspotLog("HotspotService", String.format("Configured Servers:\n\nDomain: %s\nWSAPI: %s\nDNS: %s\nCuration: %s\nProfile: %s\nMap: %s\nEcho: %s\n", devApiDomain, wsApiDomain, dnsDomain, curationDomain, profileDomain, mapDomain, echoDomain));
		}
		catch (IllegalStateException e)
		{
			Hotspot.hotspotLog("HotspotService", "IllegalStateException creating Hotspot object: "+e);
			mHotspot = null;
			stopSelf();
			return;
		}

		mAnalytics = HotspotUtil.selectHotspotAnalytics(mContext);

		// The range is taken from policy only while both limits read 1, so a range that is already
		// set is never overwritten here.
		if ((mHotspotRadioControl.getRssiMin() == 1)
				&& (mHotspotRadioControl.getRssiMax() == 1)) {
			mHotspotRadioControl.setRssiRange(
					mHotspotPolicy.getValueInteger("rssi-limit-min"),
					mHotspotPolicy.getValueInteger("rssi-limit-max"));
		}
		
		mLm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		setPassiveMode(passiveMode);
		
		if (passiveMode){
			Hotspot.hotspotLog("HotspotService", "Passive mode");			
			mHotspotRadioControl.turnRadioControl(false);
		}
		
		mBroadcastReceiver = new HotspotBroadcastReceiver(this);
		mBroadcastReceiver.register();

		// Create the HotspotMQueue object and start Message Queue Thread
		mMq = new HotspotMQueue();
		mMessageQueueThread = new Thread(new MessageLooperRunnable(this));
		mMessageQueueThread.start();

		// Connection history is kept only while the policy enables it and location permission is
		// granted; otherwise its database is removed, so turning either off also erases the stored
		// history.
		if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()
				&& haveLocationPermission()) {
			Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
			int cap = mHotspotPolicy
					.getValueInteger("connection-history-capacity");
			mHotspotConnectionHistory = new HotspotConnectionHistory(
					mServiceContext, cap, cap, false,
					false, Hotspot.deviceId());
			// With CVN disabled, the history is given a null connection state once at startup.
			if (cvnDisabled()) {
				handleConnectionHistoryConnectionStateChange(null);
			}
			mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
			mHotspotConnectionHistory
					.clearWifiEnableBackoffPeriod();
		} else {
			if (mHotspotConnectionHistory != null) {
				mHotspotConnectionHistory.setDisabled(true);
				mHotspotConnectionHistory.removeDatabase();
			} else {
				HotspotConnectionHistory.removeDatabase(mServiceContext);
			}
		}
		if (!cvnDisabled()) {
			Hotspot.hotspotLog("HotspotService", "CVN enabled");
		} else {
			Hotspot.hotspotLog("HotspotService", "CVN disabled");
		}
		Hotspot.hotspotLog("HotspotService", mHotspotPolicy.dumpDefaultClientPolicy());
		
		initVPNController();

		
		handleDefaultStartupValues();
		updateSliderPolicy();

		if (mHotspotPolicy
				.getValueBoolean("connection-history-location-use-gps"))
			Hotspot.hotspotLog("HotspotService", "GPS available for use");
		else
			Hotspot.hotspotLog("HotspotService", "GPS NOT available for use");

		mHandler = new Handler();

		mHotspotStatistics = new HotspotStatistics();
		mHotspotQoE = new HotspotQoE(this);
		mWifiQoEOverride = new HotspotQoE.WifiQoEOverride();
		// Each override gets its policy values before it is added to mHotspotPolicy.
		mWifiQoEOverride.updatePolicy();
		mHotspotPolicy.addOverride(mWifiQoEOverride);

		mIntelligentNetworkManager = new IntelligentNetworkManager(this);
		mIntelligentNetworkManager.updatePolicy();
		mHotspotPolicy.addOverride(mIntelligentNetworkManager);
		
		// The previous run time is recorded before the alarm is set, and the next run time is
		// computed after it.
		mHotspotScheduler.setPreviousSchedulerRunTime();
		setSchedulerAlarm();
		mHotspotScheduler.setNextSchedulerRunTime();
		bootStrapSchedulerTasks();

		// Failing to register the call state listener is only logged and does not stop startup.
		try
		{
			android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null)
			{
				telephonyManager
						.listen(mPhoneStateListener,
								PhoneStateListener.LISTEN_CALL_STATE);
			}
			else
				Hotspot.hotspotLog("HotspotService", "Null Telephony Manager");
		}
		catch (Throwable e)
		{
			Hotspot.hotspotLog("HotspotService", "Throwable registering call state listener");
		}

	    Blackhole.getInstance().init(mContext, mHotspotPolicy);


		mUsageSummaryDailyUpdateAlarm = new Alarm(this, "usageSummary.Day");
		mUsageSummaryWeeklyUpdateAlarm = new Alarm(this, "usageSummary.Week");
		mUsageSummaryMonthlyUpdateAlarm = new Alarm(this, "usageSummary.Month");
				
		initUsageSummary();
		
	}

	/**
	 * Resources are released in a fixed order: listeners and receiver first, then stores, wifi,
	 * analytics, and last the Hotspot state save and deinit.
	 */
	@Override
	public void onDestroy() {
		Hotspot.hotspotLog("HotspotService","onDestroy");

		Blackhole.getInstance().destroy();

		try
		{
			android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null)
			{
				// LISTEN_NONE removes the listener registered in onCreate.
				telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			else
				Hotspot.hotspotLog("HotspotService", "Null Telephony Manager");
		}
		catch (Throwable e)
		{
			Hotspot.hotspotLog("HotspotService", "Exception unregistering call state listener");
		}

		// disable Broadcast receiver
		if (mBroadcastReceiver != null) {
			mBroadcastReceiver.unregister();
			mBroadcastReceiver = null;
		}
		// End service thread
		if (mServiceThread != null) {
			// Setting the stop request before signalling lets the service thread see the flag as
			// soon as it wakes from its wait; in the other order it could go back to waiting.
			mServiceStopRequested = true;
			signalWaitObject();
		}

		if (mConnStore != null) {
			mConnStore.dbClose();
			mConnStore = null;
		}

		if (mOftSeenStore != null) {
			mOftSeenStore.dbClose();
			mOftSeenStore = null;
		}
		// Shut down the Wifi manager
		if (mWm != null) {
			mWm.terminate();
			mWm = null;
		}
		// Shut-down Hotspot Analytics
		if (mAnalytics != null) {
			mAnalytics.endSession();
		}

		if (mAwsAnalytics != null)
		{
			Hotspot.hotspotLog("HotspotService", "Pausing AWS Analytics");
			// The AWS session is paused and queued events are submitted, so events recorded before
			// shutdown can still be sent.
			mAwsAnalytics.getSessionClient().pauseSession();
			mAwsAnalytics.getEventClient().submitEvents();
		}

		if (mHotspot != null) {
			// State is saved before deinit, while the engine is still running.
			mHotspot.hotspotSaveState();
			mHotspot.hotspotDeinit();
		}

        if (null !=  mHotspotConnectionHistory)
        {
    		mHotspotConnectionHistory.close();
    		mHotspotConnectionHistory = null;
        }

        if (null != mHotspotScheduler)
		{
			// The alarm is cancelled before the schedule is saved, so no scheduler run is
			// triggered while it is being written.
			cancelSchedulerAlarm();
			mHotspotScheduler.saveSchedule(true);
			mHotspotScheduler = null;
		}

		if (null !=  mHotspotRadioControl)
		{
			mHotspotRadioControl = null;
		}

		// Interrupting the message queue thread asks it to stop; onDestroy does not wait for it to
		// end.
		if (mMessageQueueThread != null) {
			mMessageQueueThread.interrupt();
		}

		if (null !=  mIntelligentNetworkManager)
		{
			mIntelligentNetworkManager = null;
		}

		if (null !=  mWifiConnectivityOverride)
		{
			mWifiConnectivityOverride = null;
		}

		if (null !=  mHotspotPolicy)
		{
			mHotspotPolicy = null;
		}
		
		if (null != mVpnControllerPwf) {
			mVpnControllerPwf.endVpnService();
		}

		// mServiceContext is cleared last, after every step that might use it.
		mServiceContext = null;
		super.onDestroy();
	}


    /**
	 * Service Intent Processor
	 * @param intent, the Intent that has been received
	 * @param startId, an id for this service request
	 */
	 
    protected void onHandleIntent(Intent intent, int startId) {
	  try
      {
		boolean isGSMNetwork = true;
		boolean isLTENetwork = false;		
		// Check EULA
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);  
		mEulaNoticeDisplayed = prefs.getBoolean("eula-notice-displayed", false);
		
		String action = intent.getAction();

  		boolean tcAccepted = getGlobalTCAccepted();
        		
		// The EULA notification is shown on every intent until the terms are accepted or the
		// notice-displayed preference is set.
		if(!tcAccepted && !mEulaNoticeDisplayed){

			HotspotNotificationManager hotspotNotificationManager = HotspotNotificationManager.getInstance();
		  	hotspotNotificationManager.showGlobalEULA();
			

		}
		
	    // An intent with no action is handled as a Login.
	    if (action == null)
	    {
		Hotspot.hotspotLog("HotspotService", "null action");
		action = "com.ixvirio.hotspot.HotspotService.Login";
	    }
	    
	    // The aggregate report runs before the action is dispatched, so it runs for every intent,
	    // whatever its action.
	    if (handleAggregateReport())
	    {
	    	hotspotAggregateReport();
	    }
	    
	    Hotspot.hotspotLog("HotspotService", "onStart: " + action);
	    
	    if (action.equals("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired")) {
			runSchedulerNow(false);
	    } else if (action.equals("com.ixvirio.hotspot.HotspotService.Login")) {
		
			// On an upgrade login, any existing hotspot session is dropped before the new login
			// starts.
			if (intent.getBooleanExtra("upgrade", false))
			{
				mHotspot.hotspotDisconnect(true);
			}
			
			boolean bypassBlacklist = intent.getBooleanExtra("manual_login", false);
			setBypassBlacklist(bypassBlacklist);
			Hotspot.hotspotLog("HotspotService", "external login set bypassBlacklist to " + bypassBlacklist);
			setHotspotLogin("Service Login");
			

	    } else	if (action.equals("com.ixvirio.hotspot.HotspotService.AlarmTask")) {
			Hotspot.hotspotLog("HotspotService", 4, "SERVICE ALARM TASK : "
					+ intent.getStringExtra("task"));
			doAlarmTask(intent);
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.Logout")) {
			setHotspotLogout();
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisconnectOccurred")) {
			setDisconnectOccurred();

		} else if (action.equals("com.ixvirio.hotspot.HotspotService.StartProfileUpdate")) {
			setProfileUpdate();

		} else if (action.equals("com.ixvirio.hotspot.HotspotService.LocationAvail")) {
			setLocationAvail();
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.NetworkState")) {
			mNetworkStateChange.set(true);
			mMobileStateChange.set(true);
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.WifiNetworkState")) {
			mNetworkStateChangeInfo = intent.getParcelableExtra("networkInfo");
			Hotspot.hotspotLog("HotspotService", "Setting mNetworkStateChange to true");
			mNetworkStateChange.set(true);
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.WiFiState")) {
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

			HotspotConnectivityManager.getInstance().setWiFiState(wifiState);
			runSchedulerNow(true);
			
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.ClearBlacklist")) {
			clearBlacklist();
			
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.BlacklistCurrent")) {
			boolean permanent = intent.getBooleanExtra("permanent", false);
			blacklistCurrentConnection(permanent);
			
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.AddBlacklist")) {
			String ssid = intent.getStringExtra("ssid");
			String bssid = intent.getStringExtra("bssid");
			boolean permanent = intent.getBooleanExtra("permanent", false);
			Hotspot.hotspotLog("HotspotService", "Processing intent SERVICE_ADD_BLACKLIST");
			// With no ssid and no bssid, the current connection is blacklisted. When an ssid or
			// bssid is given, "permanent" means the network is disabled rather than added to the
			// blacklist.
			if ((ssid == null) && (bssid == null)){
				blacklistCurrentConnection(permanent);
			} else if (permanent) {
				doDisableNetwork(ssid,bssid);
			} else {
				Hotspot.hotspotLog("HotspotService", "Black listing because requested to do so by an intent");
				addToBlacklist(ssid,bssid);
			}
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.ConnectTo")) {
			String ssid = intent.getStringExtra("ssid");
			String bssid = intent.getStringExtra("bssid");
			boolean blacklist = intent.getBooleanExtra("blacklist", false);
			doConnectTo(ssid,bssid,blacklist);	
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisableNetwork")) {
			String ssid = intent.getStringExtra("ssid");
			String bssid = intent.getStringExtra("bssid");
			doDisableNetwork(ssid,bssid);	
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.DeleteBlacklist")) {
			String ssid = intent.getStringExtra("ssid");
			String bssid = intent.getStringExtra("bssid");
			deleteFromBlacklist(ssid,bssid);	
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisplayTC")) {
			// The T&C notification needs the ssid, bssid and bundle stored earlier. If any of them
			// is null, this intent does nothing. The network is blacklisted before the
			// notification is shown.
			if ((mTCSsid != null) && (mTCBssid != null) && (mTCBundle != null)) {
				Hotspot.hotspotLog("HotspotService", "Black listing because displaying T&C");
				addToBlacklist(mTCSsid, mTCBssid);

				HotspotNotificationManager hotspotNotificationManager = HotspotNotificationManager.getInstance();
				int iconId = ResourceHelper.getId(HotspotService.mContext, "status_alert"); 				
 				hotspotNotificationManager.displayTCNotification(selectMessage("old_hotspot_tc_notification", "hotspot_tc_notification"), CoreUtils.unhexString(mTCSsid), iconId,mTCBundle);
			}
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.UserActivity")) {

			boolean wakeUpState = intent.getBooleanExtra("wake_service",
					false);

			if (wakeUpState)
				mHotspot.hotspotEasywifiNetworkEnableLocally();

			if (hasNumberChanged()){
				doHotspotRegister(153);
				setSignupComplete(false);
			}
			 
			//xRadio
			checkRCWifiTiggers();
			// The mWm null check here does not protect the getConnectionInfo call below, which
			// assumes mWm is set.
			if((mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())
				mHotspotRadioControl.schedulePeriodicRadioControlCheck();
			
			//Check connection state
			WifiInfo wifiInfo = mWm.getConnectionInfo();
			// Only a supplicant that is fully DISCONNECTED triggers a reconnect. Other
			// non-connected states do not.
			if (wifiInfo != null && 
					wifiInfo.getSupplicantState() == SupplicantState.DISCONNECTED) 
			{	
				reconnect();
			}
			
			runSchedulerNow(true);
			
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
			onEulaChange(intent);
			
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.ReportAlarmFired")) {

			Hotspot.hotspotLog("HotspotService", "Passive mode: need to send a report");
			mDoingPassiveModeReport = true;
			setTestNetwork();

		} else if (action.equals("com.ixvirio.hotspot.HotspotService.SystemShutdown")) {
			mSessionReporter.onShutDown();
			mHotspotRadioControl.onShutDown();
			resetState();
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.BootCompleted")) {
			resetState();
			setFirstScanProcessed(false);
			setReportFailures(1);
			getScanList().clear();
			trimPreferredList(-1,true);
			// The stored registration status is cleared after boot unless the registration state
			// is 150.
			if (getGlobalTCAccepted() && getRegState() != 150) {
				SharedPreferences.Editor hotspotPrefs = mContext.getSharedPreferences("hotspot", Context.MODE_PRIVATE).edit();
				saveString(hotspotPrefs, "registration-status", null); 
				hotspotPrefs.commit();
			}
			
			//Clean up a pending oft seen notification on reboot
			 if (getGlobalTCAccepted() && mOftSeenStore.isNotificationPending()) {
				HND hndNotificationDialog = HND.getInstance();
				hndNotificationDialog.cancelHNDNotificationAndDialog();
			 }

			//Turn on auto connect if this is default
			if (ResourceHelper.getBoolean(mContext, "use_adaptive_auto_connect_setting"))
			{
				prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);  
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("auto-connect", true);
				edit.commit();
			}

			 
			Hotspot.hotspotLog("HotspotService", "Boot complete: clearing blacklist");
			clearBlacklist();
			
			
			if (getGlobalTCAccepted())
			{
				mHotspotRadioControl.rebootRadioMonitorAlarm();
			}
			
			mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
			if (mHotspotConnectionHistory != null) {
				mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
			}
			
			// Because of operator precedence, T&C acceptance is required only for the
			// manual-disabling filter. The battery-low and user-disabling conditions are enough on
			// their own.
			if ((getGlobalTCAccepted() &&
					mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all")) ||
					mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
					mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
				if ((mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())
				{
					// If WiFi could not be enabled right away, periodic checks are scheduled so it
					// can be tried again later.
					boolean triggered = mHotspotRadioControl.triggerEnableWifi(HotspotRadioControl.TRIGGER_POWER, false);
					if (!triggered)
					{
						mHotspotRadioControl.schedulePeriodicRadioControlCheck();
					}
				}
			}
			
			//Turn wifi on at boot if the policy asks for it
			if (getGlobalTCAccepted() && 
					mHotspotPolicy.getValueBoolean("wifi-control-enable-at-reboot") && 
					mHotspotRadioControl.isRadioControlOn())
				mHotspotRadioControl.triggerEnableWifi(HotspotRadioControl.TRIGGER_REBOOT, false);
			
			//Start periodic checks while WiFi is disabled
			//xRadio
			if(getGlobalTCAccepted() && (mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())
				mHotspotRadioControl.schedulePeriodicRadioControlCheck();
			
			// Reset the eulaScreenDisplayed flag and the EULA notice displayed state.
			setEulaScreenDisplayedState(false);
			
			// The EULA notice flag is reset both in memory and in preferences, so the notice can
			// be shown again after the reboot.
			mEulaNoticeDisplayed = false;
			prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);  
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
			edit.commit();
			
			rebootEULANoticeAlarm();

       	} else if (action.equals("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared")) {
			Hotspot.hotspotLog("HotspotService", "SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED: resetting notification "); 
			// The pending SSID and BSSID are read back after the pending notification has been
			// cleared. The last-sent record therefore uses whatever the store returns once the
			// pending state is reset.
			mOftSeenStore.setNotificationPending(null,null,false);
 			
			mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),
												mOftSeenStore.getPendingNotificationBSSID(),
												System.currentTimeMillis()); 
			
        	} else if (action.equals("com.ixvirio.hotspot.HotspotService.EULANoticeCleared")) {
        		scheduleEULANoticeAlarm();
		}
       	
       	//xRadio
        else if(action.equals("com.ixvirio.hotspot.HotspotService.PowerConnected") && (mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlOn()){
        	Hotspot.hotspotLog("HotspotService", "X-Radio: Power connected, attempting to enable WiFi");
	    	
			// Enabling at a power event is recorded so that PowerDisconnected turns WiFi off only
			// if it was this path that turned it on.
			if(mHotspotRadioControl.triggerEnableWifi(HotspotRadioControl.TRIGGER_POWER, false))
			{	if(mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect"))
					mHotspotRadioControl.initializeRadioControlPowerDisconnectedScans();
				mHotspotRadioControl.setWifiEnabledAtPowerEvent(true);
				
				if(mHotspotRadioControl.isRadioControlUSBChargerEnabled()) //If USB charger is enabled, start scanning when power is connected and Wifi is triggered
					mHotspotRadioControl.initializeRadioControlScans();
			}
		} else if(action.equals("com.ixvirio.hotspot.HotspotService.PowerDisconnected") && (mWm == null || mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlOn()){
		    //Power was disconnected. We should turn off WiFi if we previously turned WiFi on at a power changed event 
			//AND
			//the battery level is lower than desired threshold
			//Also, check the state of Wifi before triggering the disable alarm
			if (HotspotRadioControl.isWifiAppEnabled(mContext) && 
				 mHotspotRadioControl.wifiEnabledAtPowerEvent() && 
				 !CoreUtils.isWifiConnected(mContext,null)
				) {
					Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected: Wifi was enabled by app and power event");
					if(mHotspotPolicy.getValueBoolean("wifi-control-check-battery-level-on-power-disconnect")){
						// Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED
						// intent without registering anything.
						Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			
						int currentLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
						int max = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
						if(currentLevel >= 0 && max > 0)
						{	double batteryPercentage = ((double)currentLevel/(double)max)*100;
							int batteryLevelThreshold = mHotspotPolicy.getValueInteger("radio-control-battery-level-threshold");
							// The comparison is inclusive, so a battery exactly at the threshold
							// still disables WiFi.
							if(batteryPercentage <= batteryLevelThreshold)
							{
								Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected, disabling WiFi, battery level below threshold");
								mHotspotRadioControl.setWifiDisabledAtPowerEvent(true);
								mHotspotRadioControl.triggerDisableWifi(HotspotRadioControl.TRIGGER_POWER);
								mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
								if(mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect"))
									mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
								mHotspotRadioControl.cancelRadioControlScans();
							}
							else
								Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected, not disabling WiFi, battery level above threshold");
						}
					}
					else
					{
						Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected");
						Hotspot.hotspotLog("HotspotService", String.format("X-Radio: %s is false, not disabling wifi", "wifi-control-check-battery-level-on-power-disconnect"));
						mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
						if(mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect"))
							mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
						mHotspotRadioControl.cancelRadioControlScans();
					}
				}
				else {
					Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected: Wifi was connected or was not enabled by app or was not enabled at power connected");
				}
       	//x-radio
		} else if(action.equals("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi") && mHotspotRadioControl.isRadioControlOn()){

			boolean scanningNeeded = mHotspotRadioControl.triggerEnableWifi(intent.getIntExtra("type", -1), intent.getBooleanExtra("external", false));
			if(scanningNeeded && (mHotspotRadioControl.isRadioControlStateOutServiceEnabled() || mHotspotRadioControl.isRadioControlSignalStrengthEnabled()))
				mHotspotRadioControl.initializeRadioControlScans();
			
		} else if(action.equals("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi") && mHotspotRadioControl.isRadioControlOn()){
			// Records that WiFi was turned off by an intent, before the disable request is made.
			mIntentDisabledWifi = true;
			mHotspotRadioControl.triggerDisableWifi(HotspotRadioControl.TRIGGER_OTHER);

		} else if(action.equals("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer")){
			// The external trigger scan budget is valid-limit plus missed-limit minus one. For
			// example, limits of 3 and 2 give 4 scans. The same value is stored as both the
			// remaining and the initial count.
			int initScanListValue = mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") + mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") - 1;
			mHotspotRadioControl.setRemainingExternalTriggerScans(initScanListValue);
			mHotspotRadioControl.setInitialExternalTriggerScans(initScanListValue);
		} else if(action.equals("com.ixvirio.hotspot.HotspotService.SignalStrength") && mHotspotRadioControl.isRadioControlOn()){
			
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();
			// On WiMAX, signal strength is not evaluated. The service thread is signalled and the
			// method returns early.
			if(info !=null && info.getType() == ConnectivityManager.TYPE_WIMAX) {
			    checkServiceThread();
			    signalWaitObject();
				return;
			}
			// The network type is worked out in stages. The first attempt is the wrapper's GSM and
			// LTE network type. If that type is unknown, the phone type is used instead. Any other
			// failure falls back to the platform TelephonyManager's network type. If that service
			// is also missing, the GSM result that was already read is kept.
			TelephonyManager manager = null;
			boolean networkTypeGSM = false;
			try
			{	
				manager = new TelephonyManager(mContext); 
				networkTypeGSM = manager.isNetworkTypeGSM(); 
				isLTENetwork = manager.isNetworkTypeLTE();
				isGSMNetwork = networkTypeGSM;
			}
			catch (ClassNotFoundException cnfe)
			{
				checkServiceThread();
				signalWaitObject();
				return;
			}
			catch (TelephonyManager.NetworkTypeUnknownException nte)
			{
				//Network type unknown: fall back to the phone type
				try
				{
					isGSMNetwork = manager.isPhoneTypeGSM();
				}
				catch (TelephonyManager.PhoneTypeUnknownException ptu)
				{
					checkServiceThread();
					signalWaitObject();
					return;
				}
			}
			catch (Throwable t)
			{
				//Fall back to the network type reported by the platform
				android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				if(telephonyManager != null)
				{
					int networkType = telephonyManager.getNetworkType();
					
					switch(networkType)
					{
					//no LTE
						case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
						case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
						case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:
						case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B:
						case android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD:
						case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
						case android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN:
							isLTENetwork = false;
							isGSMNetwork = false;
						break;
						
						case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
						case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
						case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
						case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
						case android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP:
						case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
						case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
							isLTENetwork = false;
							isGSMNetwork = true;
						break;
						
					//LTE available
						case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
							isLTENetwork = true;
						break;
						
						// An unlisted network type is treated as CDMA, which leaves isGSMNetwork
						// false and isLTENetwork unchanged.
						default:
							isGSMNetwork = false;
							break;
					}
				}
				else
					isGSMNetwork = networkTypeGSM;
			} 
			// LTE takes priority over GSM. Anything that is neither is read as CDMA. Each
			// technology uses its own extra, and -1 means the extra is missing.
			int signalStrength;
			if(isLTENetwork)
			{
				Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for LTE device");
				signalStrength = intent.getIntExtra("LteRsrp", -1);
			}
			else if(isGSMNetwork)
			{
				Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for GSM device");
				signalStrength = intent.getIntExtra("GsmSignalStrength", -1);
			}
			else
			{
				Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for CDMA device");
				signalStrength = intent.getIntExtra("CdmaDbm", -1);
			}
			
			//Network type differs by cell phone. (LTE, CDMA, GSM) determine which one is being used and use the appropriate signal strength
			//monitor signal strength differently based on whether GSM or CDMA is being used.
			
			//check for signal strength only when cellular access exists
			boolean isCellService = mHotspotRadioControl.isCellService(mContext, mHotspotPolicy);
			// With no cell service, WiFi is enabled right away whatever the signal strength. The
			// thresholds below apply only while cell access exists.
			if(!isCellService){
				boolean scanningNeeded = mHotspotRadioControl.triggerEnableWifi(HotspotRadioControl.TRIGGER_NO_COVERAGE, false); 
				if(scanningNeeded && (mHotspotRadioControl.isRadioControlStateOutServiceEnabled() || mHotspotRadioControl.isRadioControlSignalStrengthEnabled()))
					mHotspotRadioControl.initializeRadioControlScans();
			}
			else if(isLTENetwork){
				// LTE readings are compared with their own RSRP threshold. GSM and CDMA share the
				// general signal-strength threshold.
				if(signalStrength < mHotspotPolicy.getValueInteger("radio-control-lte-rsrp-signal-threshold")) {
				        Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
					mHotspotRadioControl.doPeriodicCheck();
			    	}
			}
			else if(signalStrength < mHotspotPolicy.getValueInteger("radio-control-signal-strength-threshold")) {
			        Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
				mHotspotRadioControl.doPeriodicCheck();
		    	}
			
		} else if(action.equals("com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired") && mHotspotRadioControl.isRadioControlOn()) {
			int alarmType = intent.getIntExtra("type", -1);
			// Type 3 always takes the no-cell-service path. Types 4 and 5 enable WiFi only when
			// the telephony signal check passes. Any other type is only logged. In every case the
			// low-signal alarm is marked as triggered afterwards.
			if (alarmType == HotspotRadioControl.TRIGGER_NO_COVERAGE) {
				mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
			} else if (alarmType == HotspotRadioControl.TRIGGER_LOW_SIGNAL_3G  || alarmType == HotspotRadioControl.TRIGGER_LOW_SIGNAL_4G)   {	 
				boolean signalOK = mHotspotRadioControl.checkTelephonySignal();
				if (signalOK) {
	        		boolean scanningNeeded = mHotspotRadioControl.triggerEnableWifi(alarmType, false);
	  	    		if(scanningNeeded && (mHotspotRadioControl.isRadioControlStateOutServiceEnabled() || mHotspotRadioControl.isRadioControlSignalStrengthEnabled()))
	  	    			mHotspotRadioControl.initializeRadioControlScans();
				} else {
					mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
				}
			} else {
				Hotspot.hotspotLog("HotspotService", "X-Radio Poor Signal Alarm Fired, unknown type");
			}
			mHotspotRadioControl.signalLowAlarmTriggered();
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.APState")) {
			// Only every second APState intent gets past this check. The counter starts at 1, so
			// the first intent is dropped and resets it to 0, the second is handled and sets it
			// back to 1. Sending one intent per real AP change would make every other change be
			// ignored.
			if (this.numAPStateChangeReceived != 0) {
				this.numAPStateChangeReceived = 0;
				return;
			}
			this.numAPStateChangeReceived = 1;
			boolean enabled = intent.getBooleanExtra("enabled", false);
			if (enabled) {
				// AP state enabled
				if(mHotspotRadioControl.isRadioControlOn())
				{
					mHotspotRadioControl.setRadioControl(false);
				}
			} else {
				// AP state disabled and not in airplane mode
				if (!HotspotRadioControl.isAirplaneMode(mContext) && mHotspotRadioControl.isRadioControlOn()) {
					mHotspotRadioControl.setRadioControl(true);
				}
			}
		} else if(action.equals("com.ixvirio.hotspot.HotspotService.AirplaneModeChange")) {
			boolean state = intent.getBooleanExtra("state", false);
			if(state) {
				//Device turned on airplane mode
				if(mHotspotRadioControl.isRadioControlOn())
				{
					mHotspotRadioControl.setRadioControl(false);
				}
			} else {
				//Device turned off airplane mode
				if(mHotspotRadioControl.isRadioControlOn())
				{
					mHotspotRadioControl.setRadioControl(true);
				}
			}
		} else if (action.equals("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired")) {
			// only when analytics has been set up
			if (mAwsAnalytics != null) {
				// The daily status event is built only when analytics has been set up. It is
				// recorded and then submitted at once.
				AnalyticsEvent event = mAwsAnalytics.getEventClient().createEvent("DailyStatus").withAttribute("uuid", mHotspot.hotspotUuid())
						.withAttribute("eula", getGlobalTCStateString()).withAttribute("android_version", Build.VERSION.RELEASE)
						.withAttribute("lib_version", Hotspot.hotspotVersion()).withAttribute("pkg_name", getPackageName())
						.withAttribute("pkg_version", packageVersion()).withAttribute("installer", appInstaller());
				// Permission information is attached only above API 22, where permissions are
				// granted at runtime.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
					addPermissionsInfo(event);
				}
				Hotspot.hotspotLog("HotspotService", "Analytics Event: " + event.toString());
				EventClient eventClient = mAwsAnalytics.getEventClient();
				eventClient.recordEvent(event);
				eventClient.submitEvents();
			}
		}
		
	    // The start id, thread check and signal run only when no branch returned early. The WiMAX
	    // and telephony-failure paths in the SignalStrength branch call checkServiceThread and
	    // signalWaitObject themselves before returning, and they leave mStartId unchanged.
	    mStartId.set(startId);
	    checkServiceThread();
	    signalWaitObject();
        }
        catch (Exception e)
        {	
			// Any exception from a handler is only logged. The start id and thread signalling
			// after the dispatch are then skipped for that intent.
			Hotspot.hotspotLogStackTrace("HotspotService", e);	  
        }
    }


    /**
     * Each start is counted in mOutstandingThreads while it is checked and queued, and the finally
     * block gives the count back on every path, including the early returns and a thrown
     * exception.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        // The analytics session is resumed before the checks below, so it resumes even when the
        // request itself is then dropped.
        if (mAwsAnalytics != null) {
        	Hotspot.hotspotLog("HotspotService", "Resuming AWS Analytics");
			mAwsAnalytics.getSessionClient().resumeSession();
        }
        
        try {
            // mHotspot still null means initialization has not finished, so the request is
            // dropped.
            if (mHotspot == null) {
               Hotspot.hotspotLog("HotspotService", "onStart: service not initialized");
                return;
            }
            if (stopFlag) {
                Hotspot.hotspotLog("HotspotService", "onStart: stopFlag set");

                return;
            }
            if (intent == null) {
               Hotspot.hotspotLog("HotspotService", "onStart: null intent");
                return;
            }
            String pkg = intent.getPackage();
            // Only intents addressed to this app's own package are handled; an intent with no
            // package set is treated as foreign.
            if (pkg == null || !pkg.equals(getPackageName())) {
               Hotspot.hotspotLog("HotspotService", "onStart: foreign intent received");
                return;
            }
            String action = intent.getAction();
            // The EULA screen-state action, and an intent with no action, get through even when
            // the carrier is not allowed. Any other action is dropped, and every hotspot
            // notification is hidden first.
            if (action != null
                    && !action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
                if (!HotspotRadioControl.isCarrierAllowed(this)) {
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    HotspotNotificationManager.getInstance().hideTCNotification();
                    HotspotNotificationManager.getInstance().hidePostLoginNotification();
                    return;
                }
            }
            mOutstandingThreads.incrementAndGet();

            // what 0 marks a start request; arg1 carries startId and obj carries the intent for
            // the queue consumer.
            HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = ON_START_MSG;
            mMq.enqueue(msg);
        } catch (Exception e) {
           Hotspot.hotspotLog("HotspotService", "onStart: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
            mOutstandingThreads.decrementAndGet();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returns false in both branches, so onRebind is never requested. The counter is
        // decremented only once the service is initialized.
        if (mHotspot == null) {
           Hotspot.hotspotLog("HotspotService", "onUnbind: no hotspot object");
            return (false);
        }

        mOutstandingThreads.decrementAndGet();
        return (false);
    }
    
    /**
     * Opening is synchronized so two callers never open the profile database at the same moment. A
     * read-only open, or one with ignoreExt set, uses dbOpen(0); any other open uses the plain
     * dbOpen(). Returns null when opening throws, so callers must check for it.
     */
    public synchronized HotspotDB openHotspotDB(boolean readOnly, boolean ignoreExt) {
        HotspotDB profileDb = new HotspotDB(mContext, readOnly);
        try {
            if (ignoreExt || readOnly)
                profileDb.dbOpen(0);
            else
                profileDb.dbOpen();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "openHotspotDB: " + e.toString());
            profileDb = null;
        }
        return profileDb;
    }
   
    public boolean passiveMode() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        // A policy value of -1 means no setting, and the resource default is used; if that
        // resource is missing too, the default is false. Any other value counts as true only when
        // it is positive. A value the user stored under "passive" overrides both.
        int qosMode = mHotspotPolicy.getValueInteger("passive");
        Boolean boolEntry = ResourceHelper.getBoolean(mContext, "passive_mode_default");
        boolean def = false;
        if (qosMode == -1) {
            def = boolEntry == null ? false : boolEntry;
        } else {
            def = qosMode > 0 ? true : false;
        }
        boolean mode = prefs.getBoolean("passive", def);
        return mode;
    }

    public void passiveQosTest() {
       Hotspot.hotspotLog("HotspotService", "switching to passive QoE");
        mHotspotQoE.setPassive();
        mHotspotQoE.resetQosFailures();
        // The periodic QoS task is added only when none is scheduled, so repeated calls never
        // queue it twice.
        if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE))
            schedulePeriodicQosTest();
        setSingleQosRun(false);
    }

    public void postServiceNotification(String message, int icon,
            int action) {
        HotspotNotificationManager.getInstance().postNotification(message, icon, action);
    }
    
    public void printCommaSeparatedLTEStats(){
    	//Print LTE stats
    	if (mIntelligentNetworkManager!=null){
    		if (HotspotRadioControl.isLTENetwork()){
    			// If the security check throws, the network stays counted as not secure and the
    			// stats are still logged.
    			if (mCurrentSsid!=null&& mCurrentSsid.length()!=0){
    				boolean secure = false;
    				try {
    					secure = isSecure(mCurrentSsid, mCurrentBssid);
    				} catch (SecurityUnknownException e) {
    					Hotspot.hotspotLog("HotspotService", 6, "Security exception for " + mCurrentSsid);
    				}
    				// Logged only off secure networks or during a periodic alive check
    				if (!secure || mDoingPeriodicAliveCheck) {
    					Hotspot.hotspotLog("LTE-Diagnostics",
    							"CQI," + LteStrengthMonitor.getLteCqi() +
    							",RSRP," + LteStrengthMonitor.getLteRsrp() +
    							",RSRQ," + LteStrengthMonitor.getLteRsrq() +
    							",RSSNR," + LteStrengthMonitor.getLteRssnr() +
    							",RSSI," + LteStrengthMonitor.getLteRssi() +
    							",calcRSRP," + (LteStrengthMonitor.getLteAsuLevel()-140) +
    							",calcCQI," + LteStrengthMonitor.getCalculatedLteCqi() +
    							",filtCQI," + LteStrengthMonitor.getFilteredLteCqi() +
    							",filtRSRQ," + LteStrengthMonitor.getFilteredLteRsrq());
    				}
    			}
    		}
    	}
    }

    public SharedPreferences.Editor putShared(final String name, final int value) {
        return putShared(name, value, null, true);
    }
    
    
    /**
     * Shared-preference writer. With commit true the value is written now and null is returned.
     * With commit false the pending editor is returned, whether passed in or freshly made, so more
     * writes can be batched onto it before one commit.
     */
    @SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor putShared(final String name, final int value,
            SharedPreferences.Editor editor, final boolean commit) {
        if (editor != null) {
            editor.putInt(name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        } else {
            editor = this.getSharedPreferences("hotspotservice",
                    Context.MODE_PRIVATE).edit();
            editor.putInt(name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        }
        return (editor);
    }

    public SharedPreferences.Editor putShared(final String name, final String value) {
        return putShared(name, value, null, true);
    }

    @SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor putShared(final String name, final String value,
            SharedPreferences.Editor editor, final boolean commit) {
        if (editor != null) {
            editor.putString(name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        } else {
            editor = this.getSharedPreferences("hotspotservice",
                    Context.MODE_PRIVATE).edit();
            editor.putString(name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        }
        return (editor);
    }

    public SharedPreferences.Editor putShared(final String name, final boolean value) {
        return putShared(name, value, null, true);
    }


    @SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor putShared(final String name, final boolean value,
            SharedPreferences.Editor editor, final boolean commit) {
        if (editor != null) {
            editor.putBoolean(name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        } else {
            editor = this.getSharedPreferences("hotspotservice",
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean(name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        }
        return (editor);
    }

    /**
     * The long variant has no batching form and always commits straight away.
     */
    @SuppressLint("CommitPrefEdits")
	public void putShared(final String name, final long value) {
        SharedPreferences.Editor editor = this.getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).edit();
        editor.putLong(name, value);
        editor.commit();
    }
    
    boolean reenableAbc() {
        boolean reenable = false;
        reenable = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).
                getBoolean("reenable-abc", reenable);
        return reenable;
    }
    
    public final void releaseProfileUpdateLock() {
        mProfileUpdateRunning.set(false);
    }

    public void removeCurrentNetwork() {
        WifiInfo wifiInfo = mWm.getConnectionInfo();
        if (wifiInfo != null) {
           Hotspot.hotspotLog("HotspotService",
                    "Removed network netId = " + wifiInfo.getNetworkId() + " ssid = "
                            + wifiInfo.getSSID());
            // Forgets the current network, reconnects, and drops the inserted scan-list entry,
            // since it may point at the network just removed.
            mWm.removeNetwork(wifiInfo.getNetworkId());
            reconnect();
            getScanList().clearInserted();
        }

    }

    public void removeNetwork(SSID ssid) {
        if (ssid != null) {
            Boolean secure = ssid.secure();
            if (secure != null) {
                removeNetwork(ssid, secure.booleanValue());
            } else {
               // A null security value is treated as open, so only open configurations with this
               // SSID are removed.
               Hotspot.hotspotLog("HotspotService", "Warning: removing network without security (assuming open)");
                removeNetwork(ssid, false);
            }
        }
    }

    public void removeNetwork(SSID ssid, boolean secure) {
        removeNetwork(ssid, secure, false);
    }
    
    /**
     * With wildcard set, every configuration whose hex SSID starts with the given string is
     * removed; without it, only an exact SSID match is. Either way the security type must match
     * too.
     */
    public void removeNetwork(SSID ssid, boolean secure, boolean wildcard) {
        String configuredNetworkSSID;
        if (ssid != null) {
            List<WifiConfiguration> configuredNetworks = mWm.getConfiguredNetworks();
            if (configuredNetworks == null) {
               Hotspot.hotspotLog("HotspotService", "removeNetwork: No configured nets!?");
                return;
            }
            WifiInfo wifiInfo = mWm.getConnectionInfo();
            SSID connectedSsid = null;
            String currentBssid = null;
            boolean currentConnected = false;
            // This records whether the removed network is the one in use, so the service
            // reconnects afterwards. If the security check throws, it is not counted as the
            // current network and no reconnect happens.
            if (CoreUtils.isWifiConnected(mContext, wifiInfo)) {
                connectedSsid = new SSID(wifiInfo);
                if (null == connectedSsid || connectedSsid.length() == 0) {
                    return;
                }
                currentBssid = wifiInfo.getBSSID();
                // The BSSID is stripped of colons before the security lookup.
                currentBssid = currentBssid.replaceAll(":", "");
                try {
                    if (ssid.equals(connectedSsid)
                            && secure == isSecure(connectedSsid, currentBssid)) {
                        currentConnected = true;
                        Hotspot.hotspotLog("HotspotService", "Disconnecting in removeNetwork");
                    }
                } catch (SecurityUnknownException e) {
                   Hotspot.hotspotLog("HotspotService", "SecurityUnknownException in removeNetwork");
                }
            }
            for (WifiConfiguration net : configuredNetworks) {
                if (net == null || net.SSID == null) {
                    continue;
                }
                configuredNetworkSSID = HotspotUtil.hexSSID(net.SSID);

                if(wildcard){
                    if (configuredNetworkSSID.startsWith(ssid.getString()) && secure == 
                            isSecureConfiguration(net)) {
                        removeNetwork(net);
                        Hotspot.hotspotLog("HotspotService", "wildcard: removeNetwork(" + configuredNetworkSSID + ")");
                    }
                }
                else{
                    if (ssid.equals(configuredNetworkSSID) && secure == isSecureConfiguration(net)) {
                        removeNetwork(net);
                        Hotspot.hotspotLog("HotspotService", "removeNetwork(" + ssid.toString() + ")");
                    }
                }
                
                
            }
            // Clear the inserted scan-list entry if it is the network being removed.
            ScanList scanList = getScanList();
            SSID insertedSsid = scanList.insertedSsid();
            if (insertedSsid != null && insertedSsid.equals(ssid)) {
                scanList.clearInserted();
            }
            // The reconnect comes only after all matching configurations are gone, so it cannot
            // land back on a removed entry.
            if (currentConnected) {
               Hotspot.hotspotLog("HotspotService", String.format("removeNetwork: reconnecting"));
                reconnect();
            }
        }
    }

    public void repairDb(HotspotDB hdb) {
        if (hdb == null) {
            Hotspot.hotspotLog("HotspotService", "NULL database passed to repair; ignoring");
            return;
        }
        Hotspot.hotspotLog("HotspotService", "repairDb()");
        // Nothing is repaired when the initial database was corrupt, when a profile download is in
        // progress, or when the external database it uses cannot be reached.
        if (hdb.initialDbCorrupt() || HotspotDB.isDownloadingProfileDB()
                || (hdb.usingExternal() && !HotspotDB.isExternalDbAvailable(mContext))) {
            return;
        }
        // Repair runs under the profile-update flag so it cannot overlap an update. The finally
        // block clears the flag again, even when the rebuild throws.
        if (!acquireProfileUpdateLock()) {
            Hotspot.hotspotLog("HotspotService",
                    "Failed to acquire lock on profileDb - assume it is being updated0");
            return;

        }
        try {
           Hotspot.hotspotLog("HotspotService", "Profile database corrupt/missing, rebuilding");
            hdb.dbClose();
            // An external database is restored from backup and deleted only if that fails, then
            // reopened. An internal one is reopened through openHotspotDB(true).
            if (hdb.usingExternal()) {
                if (!HotspotDB.restoreBackup(mContext)) {
                    HotspotDB.deleteExternalDb(mContext);
                }
                hdb = openHotspotDB();             
            } else {
                hdb = openHotspotDB(true);
            }
            hdb.clearErrors();
            doDbUpdateCheck();
            getScanList().updateManagedFlags();
        } catch (Throwable e) {
           Hotspot.hotspotLog("HotspotService", "Throwable setting up initial db: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
            mProfileUpdateRunning.set(false);
        }
    }

    public void restoreLocationBssid() {
        mLocationBssid = mContext.getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).getString("location-bssid", null);
    }

    public void runSchedulerNow() {
        runSchedulerNow(false);
    }
    
    
    public void runSchedulerNow(boolean immediate) {
        // The scheduler never runs before the global terms are accepted, and a run already in
        // progress is not started again.
        if (!getGlobalTCAccepted()) {
            return;
        }
        if (!mHotspotScheduler.isRunning()) {
           Hotspot.hotspotLog("HotspotService", "Running the scheduler now");
            mHotspotScheduler.setPreviousSchedulerRunTime();
            mHotspotScheduler.setNextSchedulerRunTime();
            // When immediate is set, the scan-list task is rescheduled to the current time before
            // the queue is checked, so it runs in this same pass.
            if (immediate){
                HotspotScanListTask hsl = new HotspotScanListTask(this);
                long nextTime = System.currentTimeMillis();
                HotspotScheduler.HotspotSchedulerItem si = hsl.getSchedulerItem();
                mHotspotScheduler.rescheduleItem(si, nextTime);
            }
            mHotspotScheduler.evaluateTaskQueue();
            setSchedulerAlarm();
        }
    }
    
    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor saveString(final String name, final String value,
            SharedPreferences.Editor editor, final boolean commit) {
        if (editor != null) {
            saveString(editor, name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        } else {
            editor = this.getSharedPreferences("hotspotservice",
                    Context.MODE_PRIVATE).edit();
            saveString(editor, name, value);
            if (commit) {
                editor.commit();
                editor = null;
            }
        }
        return (editor);
    }

    public boolean scanResultsAvail() {
        return mScanResultsAvail;
    }

    public void schedulePeriodicLogin() {
        Hotspot.hotspotLog("HotspotService", "called schedulePeriodicLogin");
        try {
            HotspotPeriodicLoginTask loginTask = new HotspotPeriodicLoginTask(this);
            long nextTime = loginTask.getNextScheduleTime();
            // INVALID_SCHEDULE_TIME means the task should not run, so nothing is scheduled.
            if (nextTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                HotspotScheduler.HotspotSchedulerItem si = loginTask.getSchedulerItem();
                mHotspotScheduler.rescheduleItem(si, nextTime);
            } else {
               Hotspot.hotspotLog("HotspotService", "invalidate schedule time for HotspotPeriodicLoginTask");
            }
        } catch (Exception e) {
           Hotspot.hotspotLog("HotspotService",
                    "Exception checking network status in schedulePeriodicLoginTask: "
                            + e.toString());
        }

    }

    public void schedulePeriodicQosTest() {
        schedulePeriodicQosTest(mCurrentSsid, mCurrentBssid);
    }

    public void schedulePeriodicQosTest(String ssid, String bssid) {
        try {
            int mode = mHotspotPolicy.getValueInteger("periodic-qos-mode");
            int interval = mHotspotPolicy.getValueInteger("qos-test-interval");
            // The periodic-login scheduler is stopped while the QoS test is scheduled. The mode
            // and interval are read here only for the log line.
            mPeriodicLoginScheduler.stop();
            HotspotPeriodicQOSTask qosTask = new HotspotPeriodicQOSTask(this);
            long nextTime = qosTask.getNextScheduleTime();
            if (nextTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                mHotspotScheduler.rescheduleItem(HotspotPeriodicQOSTask.TYPE, nextTime);
                Hotspot.hotspotLog("HotspotService", String.format("QoS Mode: %d; Interval: %d", mode, interval));
            } else {
                Hotspot.hotspotLog("HotspotService", "invalid schedule time for HotspotPeriodicQOSTask");
            }
        } catch (Exception e) {
           Hotspot.hotspotLog("HotspotService",
                    "Exception checking network status in schedulePeriodicQosTest: "
                            + e.toString());
        }

    }


    // Update the schedule of scanlist-tasks
    public void scheduleScanTask(boolean startTask) {
        // The old schedule is stopped before a new one is made, so scan-list schedules never stack
        // up.
        mScanListScheduler.stop();

        try {
            // If eval mode is on, scanning is reported as active before the task starts.
            if (isEvalModeEnabled()) {
                mIsScanning = true;
                EvalModeManager.reportScanning(mContext, true);
            }
        } catch (Exception e) { 
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
        
        HotspotScanListTask scanListTask = new HotspotScanListTask(this);
        if (startTask) {
           Hotspot.hotspotLog("HotspotService", "scheduleScanTask: running task now");
            scanListTask.executeWithThread();
        }
        long nextTime = scanListTask.getNextScheduleTime();
        if (nextTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
            // A time already in the past is still scheduled, so the task runs at once; the time is
            // only logged as a warning.
            if (nextTime <= System.currentTimeMillis()) {
               Hotspot.hotspotLog("HotspotService",
                        "WARNING..... we are scheduling the scanlist task in the past: "
                                + new Date(nextTime));
            }
            HotspotScheduler.HotspotSchedulerItem si = scanListTask.getSchedulerItem();
            mHotspotScheduler.rescheduleItem(si, nextTime);
           Hotspot.hotspotLog("HotspotService", "scheduling scan processing for " + new Date(nextTime));
        }
        else{
           Hotspot.hotspotLog("HotspotService", "invalid schedule time for scan processing task");
        }
    }

    protected String selectMessage(int idBefore, int idAfter) {
        // SDK 9 and below get the older message variant; later SDKs get the newer one.
        return getString(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD ? idBefore : idAfter);
    }

    protected String selectMessage(String nameBefore, String nameAfter) {
        return ResourceHelper.getString(mContext, Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD ? nameBefore
                : nameAfter);
    }
    
    public boolean serviceCredentialAdd(int id, String username, String password) {
        return mHotspot.hotspotCredentialAdd(id, username, password);
    }

    public boolean serviceCredentialDelete(int id) {
        boolean rc = mHotspot.hotspotCredentialDelete(id);
        // Local cleanup runs whatever the delete result was, and the result is returned
        // afterwards.
        handleCredentialDelete(id);
        return rc;
    }

    public List<Map<String, Object>> serviceCredentialList() {
        return (new DSServerRequest(mContext, mHotspot)).credentialList();
    }
    
    public void setAliveCheckHeaders(HashMap<String, String> headers) {
        mAliveCheckHeaders = headers;
    }

    public void setAutoConnectEnabled(boolean enabled) {
        boolean oldSetting = false;
        // The old value is read before the write, so the change handler gets both the old and the
        // new setting.
        oldSetting = autoConnectEnabled();
        SharedPreferences prefs =
                getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto-connect", enabled);
        editor.commit();
        handleAutoConnectChange(oldSetting, enabled);
    }

    
    @SuppressLint("CommitPrefEdits")
	public void setCurrentStatus(int status) {
        // The static field and the stored "current-status" preference are updated together, so the
        // value survives a restart of the service.
        mCurrentStatus = status;
        SharedPreferences.Editor editor = mContext
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
        editor.putInt("current-status", mCurrentStatus);
        editor.commit();
    }

    public final void setEulaNoticeDisplayed(boolean flag) {
        mEulaNoticeDisplayed = flag;
    }

    @SuppressLint("CommitPrefEdits")
	public void setFirstScanProcessed(boolean firstspl) {
        SharedPreferences.Editor editor = getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("first-scan-processed", firstspl);
        editor.commit();
    }

    
    /**
     * Store a new location fix and schedule location work on a worker thread.
     * If the current fix is less than 10 meters away from the last fix, the
     * work is skipped and the wait object is signaled instead.
     */
    public void setFix(final Location fix) {
        Hotspot.hotspotLog("HotspotService", "set fix " + fix);
        // A null fix throws here; the first fix is always accepted, and later ones only when they
        // moved at least 10 meters from the stored one.
        if ((mLastFix == null) || (fix.distanceTo(mLastFix) >= 10.0F)) {
            // The stored fix is replaced only when work is scheduled, so many small moves never
            // add up past the 10 meter threshold.
            mLastFix = fix;
            /* schedule work */
            Thread workThread = new Thread() {
                    public void run() {
                        /* schedule work */
                        mHotspotScheduler.addScheduleItem(new HotspotLatLongTask(fix).getSchedulerItem());
                        mHotspotScheduler.addScheduleItem(new HotspotHarvestTask().getSchedulerItem());
                        runSchedulerNow(true);
                        // Decremented only after runSchedulerNow returns; if any call above throws,
                        // the counter stays raised.
                        mOutstandingThreads.decrementAndGet();
                    }
                };
            // Incremented before start so the count is already raised by the time the worker can
            // decrement it.
            mOutstandingThreads.incrementAndGet();
            workThread.start();
        } else {
            // With no work scheduled, waiters are released directly rather than by the worker.
            HotspotService.signalWaitObject();
        }
    }
    
    /**
     * Set hotspot login
     */
    public void setHotspotLogin(String hotspotUrl) {
        Hotspot.hotspotLog("HotspotService", String.format("setHotspotLogin @ %s : %s", 
                                                           (new Date()).toString(), hotspotUrl));
        if (!cvnDisabled() && autoConnectEnabled()) {
            // Login is flagged when passive mode is off, or when the "passive" policy value is
            // anything but 2; every other path falls through to hiding the notification.
            if (!passiveMode() ||
                (mHotspotPolicy.getValueInteger("passive") != 2)) {
                // Returning here leaves any notification shown.
                mDoHotspotLogin = true;
                return;
            }
        }
        /* make sure notification is down */
        HotspotNotificationManager.getInstance().hideNotification(true);
    }
    
    /**
     * This method sets the accumulated time that the service 
     * has been waiting.
     *
     */
    public void setHotspotServiceAccumulatedWaitTime(long accTime) {
        // commit writes synchronously and blocks the caller until the write is done.
        SharedPreferences hssp = mContext.getSharedPreferences("hotspotservice", 
                                                                   Context.MODE_PRIVATE);
        SharedPreferences.Editor hsspe = hssp.edit();
        hsspe.putLong("hotspot-service-accumulated-wait-time", accTime);
        hsspe.commit();
        return;
    }
    
    /**
     * This method sets the creation time for the hotspot service.
     *
     */
    public void setHotspotServiceCreationTime(long ctime) {
        SharedPreferences hssp = mContext.getSharedPreferences("hotspotservice", 
                                                                   Context.MODE_PRIVATE);
        SharedPreferences.Editor hsspe = hssp.edit();
        hsspe.putLong("hotspot-service-creation-time", ctime);
        hsspe.commit();
        return;
    }
    
    /**
     * set initial QoS test
     */
    public void setInitialQosTest(boolean greedy) {
        this.mInitialQoSTest = greedy;
    }
    
    /**
     * This method persists the last update time.
     *
     */
    @SuppressLint("CommitPrefEdits")
	public void setLastUpdateTime(long lastUpdateTime) {
        SharedPreferences hotspotPreferences = mContext.getSharedPreferences(
        		"hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor hotspotPreferencesEditor = hotspotPreferences.edit();
        hotspotPreferencesEditor.putLong("last-update-time", lastUpdateTime);
        hotspotPreferencesEditor.commit();
        return;    	
    }
    
    /**
     * set last version string
     */
    void setLastVersion(String version) {
        putShared("LAST_VERSION", version);
    }
    
    /**
     * Set the location BSSID
     */
    @SuppressLint("CommitPrefEdits")
	public void setLocationBssid(String bssid) {
        mLocationBssid = bssid;	    
        // save BSSID to preferences
        SharedPreferences locationBssidPreferences = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor locationBssidPreferencesEditor = locationBssidPreferences.edit();
        // Written through saveString, the same helper used for the trusted connection fields.
        saveString(locationBssidPreferencesEditor, "location-bssid", mLocationBssid);
        locationBssidPreferencesEditor.commit();
    }
    
    /**
     * set the log file name
     */
    public void setLogFileName(String n) {
    	Hotspot.hotspotSetLogFileName(this, n);
    	appLogFileName = n;
    	Hotspot.hotspotLog("HotspotService", "setLogFileName: " + n);
    }
    
    /**
     * set passive mode
     */
    @SuppressLint("CommitPrefEdits")
	public void setPassiveMode(boolean enable) {
        SharedPreferences hotspotPreferences = mContext.getSharedPreferences(
        		"hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor hotspotPreferencesEditor = hotspotPreferences.edit();
        hotspotPreferencesEditor.putBoolean("passive", enable);
        hotspotPreferencesEditor.commit();
        // The preference is committed before the core object is told, so the stored value is
        // already set when hotspotSetPassiveMode runs.
        mHotspot.hotspotSetPassiveMode(enable);
    }
    
    /**
     * set Scan Results Avail true
     */
    public void setScanResultsAvail() {
        this.mScanResultsAvail = true;
    }
    
    /**
     * set Scan Results Avail false
     */
    public void setScanResultsUnavail() {
        this.mScanResultsAvail = false;
    }
    
    /**
     * Set alarm
     */
    public void setSchedulerAlarm() {
        Hotspot.hotspotLog("HotspotService", "setSchedulerAlarm() called");
        // The policy value is in seconds with a default of 60, giving 60000 ms. The product is an
        // int, so very large values overflow before widening to long.
        long period = mHotspotPolicy.getValueInteger("scheduler-alarm-period", 60) * 1000;
        Hotspot.hotspotLog("HotspotService", "setSchedulerAlarm() period = " + period);
        // Only matches if the policy returns a value whose product with 1000 is exactly -1, which
        // an integer times 1000 never gives.
        if (period == -1) {
        	Hotspot.hotspotLog("HotspotService", "failed to obtain scheduler alarm period");
        	return;
        }
        long alarmTime = System.currentTimeMillis() + period;
        PendingIntent pi = getAlarmPendingIntent();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC does not wake the device, so the alarm is delivered when the device next wakes after
        // alarmTime.
        am.set(AlarmManager.RTC, alarmTime, pi);
        Hotspot.hotspotLog("HotspotService", 
                           String.format("setSchedulerAlarm() scheduled for @ %s",
                                         new Date(alarmTime)));
        return;
    }
    
    /**
     * Set trusted connection network
     */
    @SuppressLint("CommitPrefEdits")
	final void setTCNetwork(String ssid, String bssid,
                            Bundle optionalMessage, int scanStrikes) {
        /* set */
        mTCSsid = ssid;
        mTCBssid = bssid;
        mTCBundle = optionalMessage;
        mTCScanStrikes = scanStrikes;
        /* persist */
        SharedPreferences settings = mContext.getSharedPreferences(
    	        "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Fields are set in memory first and then written together in one commit, so the stored
        // copy matches the fields once commit returns.
        saveString(editor, "tc-ssid", mTCSsid);
	    saveString(editor, "tc-bssid", mTCBssid);
	    editor.putInt("tc-scan-strikes", mTCScanStrikes);
	    // A null bundle clears any stored message and URL so stale values from an earlier network
	    // are not left behind.
	    if (optionalMessage != null) {
	    	// Only the "msg" and "url" keys of the bundle are persisted; other entries live only
	    	// in mTCBundle.
	    	saveString(editor, "tc-msg", optionalMessage.getString("msg"));
	    	saveString(editor, "tc-url", optionalMessage.getString("url"));
	    } else {
	    	editor.remove("tc-msg");
	    	editor.remove("tc-url");
	    }
	    editor.commit();
    }
    
    /**
     * Force single QoS test.
     */
    public void singleQosTest() {
        // A repeated request also cancels the QoS test instead of being a no-op.
        if (singleQosTestRun()) {
        	Hotspot.hotspotLog("HotspotService", "Ignoring single QoS: already run");
        	cancelQosTest();
        } else {
        	Hotspot.hotspotLog("HotspotService", "Scheduling single QoS test");
        	mHotspotQoE.setPassive();
        	mHotspotQoE.resetQosFailures();
        	// Avoids queuing a second periodic QoS task when one is already scheduled.
        	if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) {
        		schedulePeriodicQosTest();
        	}
        	// Recorded after scheduling so singleQosTestRun reports true from now on, making this
        	// branch run once per stored preference.
        	setSingleQosRun(true);
        }
    }
    
    /**
     * Check to see if single Qos test is already done.
     * This is done so single QoS is run only once.
     */
    public boolean singleQosTestRun() {
        // Missing key reads as false, so a fresh install has not run the single test.
        return getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
        		.getBoolean("single-qos", false);
    }
    
    /**
     * Trim the preferred list
     */
    public void trimPreferredList(int maxEntries, boolean removeError) {
        // A null list skips trimming entirely.
        List<WifiConfiguration> entries = mWm.getConfiguredNetworks();
        if (entries != null) {
        	// maxEntries of -1 always trims; otherwise trimming only happens when the list is over
        	// the limit.
        	if ((maxEntries == -1) || (entries.size() > maxEntries)) {
        		Hotspot.hotspotLog("HotspotService", 
        				"trimPreferredList: " + entries.size() + " entries");
        		for (WifiConfiguration entry : entries) {
        			if ((entry != null) && (entry.SSID != null)) {
        				/*
        				 * remove unsecured network found in the profile DB
        				 * if it is not a preferred carrier.
        				 */
        				if (!isSecureConfiguration(entry) && 
        						isInProfileDb(HotspotUtil.hexSSID(entry.SSID)) && 
        						!isCarrierPreferred(HotspotUtil.hexSSID(entry.SSID))) {
        					/* 
        					 * status == Status.CURRENT: remove only if removeError
        					 * is set and passive mode is on or CVN is disabled.
        					 *
                             * any other status: remove.
        					 */
        					if (entry.status == WifiConfiguration.Status.CURRENT) {
        						if (removeError && (passiveMode() || cvnDisabled())) {
        							removeNetwork(entry);      						
        						}
        					} else {
        						// Networks not currently connected are removed without those
        						// checks.
        						removeNetwork(entry);
        					}
        				}
        			}
        		}
        	}
        }
    }
    
    /**
     * Mount and verify DB file
     */
    public void verifyProfileDb() {
    	Hotspot.hotspotLog("HotspotService", "verifyProfileDb()");
    	/* new HotspotDB */
    	HotspotDB profileDB = new HotspotDB(this);
    	/* use external? */
    	if (profileDB.usingExternal()) {
    		/* missing/corrupt? */
    		if (!HotspotDB.isExternalDbAvailable(mContext)) {
    			repairDb(profileDB);
    		}
    	}
    }


	@SuppressLint("NewApi")
	static class HotspotNetworkCallback extends ConnectivityManager.NetworkCallback {

		/**
		 * Written on the callback thread and read by network() without synchronization.
		 */
		Network mNetwork;
		final HotspotService service;
		private Object mSync = new Object();

		HotspotNetworkCallback(HotspotService service) {
			this.service = service;
		}

		/**
		 * Waits up to one second for onAvailable. A notify that comes before the wait starts is lost,
		 * so callers must check network() afterwards and allow for null.
		 */
		public void block() throws InterruptedException {
			synchronized (mSync) {
				mSync.wait(1000L);
			}
		}

		public Network network() {
			return mNetwork;
		}

		@Override
		public void onAvailable(Network network) {
			Hotspot.hotspotLog("HotspotService", "NetCallback:onAvailable()");
			mNetwork = network;
			synchronized (mSync) {
				// Wakes one thread waiting in block(). mNetwork is set before the lock is taken.
				mSync.notify();
			}
		}

		@Override
		public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
			Hotspot.hotspotLog("HotspotService", "NetCallback:onCapabilitiesChanged()");
		}

		@Override
		public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
			Hotspot.hotspotLog("HotspotService", "NetCallback:onLinkPropertiesChanged(): " + properties.toString());
		}

		@Override
		public void onLosing(Network network, int maxMsToLive) {
			Hotspot.hotspotLog("HotspotService", "NetCallback:onLosing()");
		}

		@Override
		public void onLost(Network network) {
			Hotspot.hotspotLog("HotspotService", "NetCallback:onLost()");
		}
	}

	/**
	 * Receives hotspot, policy and screen-on broadcasts through the local broadcast manager; onReceive
	 * only queues them, and handleIntent later does the work on the service's worker thread.
	 */
	static class HotspotBroadcastReceiver extends BroadcastReceiver {
		final HotspotService service;

		HotspotBroadcastReceiver(HotspotService service) {
			this.service = service;
		}

		/**
		 * Called from the worker thread for each queued intent. Every exception is logged and
		 * swallowed so that one bad intent cannot stop the queue from draining.
		 */
		final void handleIntent(Context context, Intent intent) {
			try {
				Hotspot.hotspotLog("HotspotService", "recieved intent:" + intent.getAction());
				processIntent(context, intent);
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
				Hotspot.hotspotLogStackTrace("HotspotService", e);
			}

		}

		/**
		 * Applies a reloaded policy. The new policy is loaded before the old one is read back, so each
		 * block below compares old with new and acts only on the keys that changed.
		 */
		private void handlePolicyUpdates(Context context, Intent intent) {
			/*
			 * Hotspot Policy (HotspotPolicy) changed.
			 */

			// Reload the policy
			service.mHotspotPolicy.reloadPolicy();

			// get new configuration
			Hotspot.CoreConfiguration config = service.initializeCoreConfig();

			// Update with new (reloaded) config
			service.mHotspot.reloadHotspotPolicy(config);

			try {
				// log policy contents
				String configString = service.mHotspotPolicy.toString();
				Hotspot.hotspotLog("HotspotService", "NEW CONFIG: " + configString);

				// Built after reloadPolicy, so this instance holds the previous values that every
				// change check below compares against.
				HotspotPolicy oldPolicy = new HotspotPolicy(HotspotService.mContext, true);
				Hotspot.hotspotLog("HotspotService", "OLD CONFIG: " + oldPolicy.toString());

				TrafficStats
						.setMobileInterfaces(service.mHotspotPolicy.getValueString("mobile-interfaces"));

				TrafficStats.setAllStatsPolicies(service.mHotspotPolicy
						.getDictOfDicts("traffic-stats"));

				// Update the CPID when it changes
				int cpid = service.mHotspotPolicy.getValueInteger("ewfn-cpid");
				// A different CPID replaces the stored one first, and handleCpidChange runs only if
				// cpidChanged also reports a change.
				if (cpid != service.EWFN_CPID) {
					service.EWFN_CPID = cpid;
					if (service.cpidChanged()) {
						service.handleCpidChange();
					}
				}

				// Update HotspotConnectionHistory Capacities
				if (service.mHotspotConnectionHistory != null) {
					int cap = service.mHotspotPolicy.getValueInteger("connection-history-capacity");
					// A capacity of zero or below is ignored and leaves the current capacity as it is.
					if (cap > 0 && service.mHotspotConnectionHistory.getCapacity() != cap) {
						service.mHotspotConnectionHistory.setCapacity(cap);
					}
				}

				// check if advanced features changed
				service.mWifiQoEOverride.updatePolicy();
				service.mIntelligentNetworkManager.updatePolicy();

				// show/hide notification on config changes
				HotspotNotificationManager notificationManager = HotspotNotificationManager.getInstance();
				if (!notificationManager.notificationsEnabled()) {
					notificationManager.hideNotification(true);
				}

				// Start/stop the network throughput test
				if (service.mHotspotPolicy.getValueBoolean("network-throughput-test-enabled")) {
					service.mHotspotStatistics.scheduleThroughputTest();
				} else { // Disable by policy... cancel running test if any
					service.mHotspotStatistics.cancelThroughputTest();
				}

				// Both the radio-control flag and location permission are needed to create or reopen
				// the history. Without permission, the history is left untouched unless the flag is
				// off.
				if (service.mHotspotRadioControl.isRadioControlLocationHistoryEnabled() && service.haveLocationPermission()) {
					if (service.mHotspotConnectionHistory == null) {
						Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
						service.mHotspotConnectionHistory = new HotspotConnectionHistory(HotspotService.mServiceContext,
								service.mHotspotPolicy.getValueInteger("connection-history-capacity"),
								service.mHotspotPolicy
										.getValueInteger("connection-history-capacity"),
								false, false, Hotspot.deviceId());
						if (service.cvnDisabled()) {
							// location history was just enabled; update it for the current connection state
							service.handleConnectionHistoryConnectionStateChange(null);
						}
					} else {
						// The database is reopened before it is marked enabled, so no write can reach
						// a closed database.
						if (service.mHotspotConnectionHistory.isDisabled()) {
							service.mHotspotConnectionHistory.reopen(false);
							service.mHotspotConnectionHistory.setDisabled(false);
						}
					}
				} else if (!service.mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
					if (service.mHotspotConnectionHistory != null) {
						service.mHotspotConnectionHistory.setDisabled(true);
						service.mHotspotConnectionHistory.removeDatabase();
					} else {
						// With no instance in memory, the static overload still deletes any database
						// left on disk.
						HotspotConnectionHistory.removeDatabase(HotspotService.mServiceContext);
					}
				}

				// If max-shade changed, set it and clear out the blacklist
				if (oldPolicy.getValueInteger("max-grey-shade") != service.mHotspotPolicy
						.getValueInteger("max-grey-shade")) {
					service.mHotspot.hotspotSetMaxGreyShade(service.mHotspotPolicy
							.getValueInteger("max-grey-shade"));
					Hotspot.hotspotLog("HotspotService", "Grey shade from server changed - clear permanent blacklist");
					// The grey-shade limit affects blacklisting, so the old TC state and blacklist are
					// cleared to let networks be judged under the new limit.
					service.clearTCState();
					service.getScanList().clearBlacklist();
				}

				// check passive mode state. passive<0 uses the resource default, 0 disables, >0 enables.
				if (oldPolicy.getValueInteger("passive") != service.mHotspotPolicy.getValueInteger("passive")) {

					// toggle passiveMode
					int passive = service.mHotspotPolicy.getValueInteger("passive");
					boolean passiveMode = ResourceHelper.getBoolean(context, "passive_mode_default", Boolean.FALSE);
					// A negative value keeps the resource default. For example, -1 gives
					// passive_mode_default, 0 gives false and 2 gives true.
					if (passive >= 0) {
						if (passive > 0) {
							passiveMode = true;
						} else {
							passiveMode = false;
						}
					}
					service.setPassiveMode(passiveMode);

					Hotspot.hotspotLog("HotspotService", "X-Radio Passive mode changed to: " + passiveMode);

					if (passiveMode) {
						service.mOftSeenStore.reset();
						service.trimPreferredList(-1, true);
						service.cancelQosTest();
						HotspotNotificationManager.getInstance().hideNotification(true);
						HotspotNotificationManager.getInstance().hideTCNotification();
						HotspotNotificationManager.getInstance().hidePostLoginNotification();
						service.updateUI(oldPolicy);
					} else {
						HotspotNotificationManager.getInstance().showNotification();
						service.updateUI(oldPolicy);
						service.activeQosTest();
					}

					// Radio control runs only while passive mode is off.
					service.mHotspotRadioControl.turnRadioControl(!passiveMode);
				}

				// check cvn disabled state
				if (oldPolicy.getValueBoolean("cvn-disabled") != service.mHotspotPolicy
						.getValueBoolean("cvn-disabled")) {
					// Passive greater than zero also forces CVN off, even when cvn-disabled is false.
					boolean disableCVN = service.mHotspotPolicy.getValueBoolean("cvn-disabled")
							|| (service.mHotspotPolicy.getValueInteger("passive") > 0);
					if (disableCVN) {
						service.trimPreferredList(-1, true);
						Hotspot.hotspotLog("HotspotService", "CVN now disabled by policy");
						service.updateUI(oldPolicy);
						SharedPreferences opt = service.getSharedPreferences("hotspotservice",
								android.content.Context.MODE_PRIVATE);
						// Deletes the credential under the CPID saved in preferences, and falls back
						// to the current CPID when none is saved.
						service.mHotspot.hotspotCredentialDelete(opt.getInt("cpid", service.EWFN_CPID));

					} else {
						Hotspot.hotspotLog("HotspotService", "CVN now enabled by policy");
						service.updateUI(oldPolicy);
						// Restore the slider to match the policy.
						service.updateSliderPolicy();
						boolean overrideCheck = false;
						if (!service.mHotspot.hotspotEasywifiNetworkEnable(service.EWFN_CPID, overrideCheck)) {
							Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
							// Returning here skips every later step, including the carrier check and
							// the database update check at the end of this method.
							return;
						}
					}
				}

				// Set new values for the ranges in the radio control module
				if (oldPolicy.getValueInteger("rssi-limit-min") != service.mHotspotPolicy
						.getValueInteger("rssi-limit-min")
						|| oldPolicy.getValueInteger("rssi-limit-max") != service.mHotspotPolicy
								.getValueInteger("rssi-limit-max")) {
					service.mHotspotRadioControl.setRssiRange(
							service.mHotspotPolicy.getValueInteger("rssi-limit-min"),
							service.mHotspotPolicy.getValueInteger("rssi-limit-max"));
					Hotspot.hotspotLog("HotspotService",
							"mRssiMin/mRssiMax changed: min is " + service.mHotspotRadioControl.getRssiMin()
									+ " max is " + service.mHotspotRadioControl.getRssiMax());
				}

				// Periodic poll policy has changed.
				// Restart the periodic poll, otherwise the new policy
				// won't be used until the next check finishes.
				// Only if WiFi is off and the periodic check is enabled
				if (oldPolicy.getValueInteger("radio-control-policy-poll-period") != service.mHotspotPolicy
						.getValueInteger("radio-control-policy-poll-period") && !service.mWm.isWifiEnabled()
						&& service.mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
					// Rescheduling makes a changed poll period take effect now instead of after the
					// pending check runs.
					service.mHotspotRadioControl.schedulePeriodicRadioControlCheck();
				}

				// Turn radio control policy on/off if policy changed
				if (oldPolicy.getValueInteger("radio-control-enable-disable") != service.mHotspotPolicy
						.getValueInteger("radio-control-enable-disable")) {
					// A value of 0 turns radio control off, and any other value turns it on. The state
					// is switched only when it differs from the current one.
					if (service.mHotspotPolicy.getValueInteger("radio-control-enable-disable") == 0) {
						if (service.mHotspotRadioControl.isRadioControlOn()) {
							service.mHotspotRadioControl.turnRadioControl(false);
						}
					} else {
						if (!service.mHotspotRadioControl.isRadioControlOn()) {
							service.mHotspotRadioControl.turnRadioControl(true);
						}
					}
				}

				String oldCarrierRoamingPartnerNetworks = oldPolicy.getValueString("preferred-partners-networks");
				String carrierRoamingPartnerNetworks = service.mHotspotPolicy
						.getValueString("preferred-partners-networks");
				// When both lists exist, only SSIDs that were dropped are removed. When the new list
				// is null, every old SSID is removed. SSIDs are compared exactly after splitting on
				// commas, and only the whole string is trimmed, so the spaces in "a, b" stay inside
				// each name.
				if ((oldCarrierRoamingPartnerNetworks != null) && (carrierRoamingPartnerNetworks != null)) {
					if (!oldCarrierRoamingPartnerNetworks.equals(carrierRoamingPartnerNetworks)) {
						String oldPartnerNetworks[] = oldCarrierRoamingPartnerNetworks.trim().split(",");
						String newPartnerNetworks[] = carrierRoamingPartnerNetworks.trim().split(",");
						for (String old : oldPartnerNetworks) {
							boolean old_found = false;
							for (String cur : newPartnerNetworks) {
								if (cur.equals(old)) {
									old_found = true;
									break;
								}
							}
							if (!old_found) {
								Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + old);
								service.removeNetwork(new SSID(old), false);
							}

						}

					}
				} else if (oldCarrierRoamingPartnerNetworks != null) {
					String carrierRoamingPartnerNetworkArray[] = oldCarrierRoamingPartnerNetworks.trim().split(",");
					for (String ssidString : carrierRoamingPartnerNetworkArray) {
						Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + ssidString);
						service.removeNetwork(new SSID(ssidString), false);
					}
				}

				service.updateUI(oldPolicy);

				boolean oldSafetyNetEnabledState = oldPolicy.getValueBoolean("safetynet-enabled");
				boolean newSafetyNetEnabledState = service.mHotspotPolicy.getValueBoolean("safetynet-enabled");

				// register for VPN if SafetyNet switches on
				if ((newSafetyNetEnabledState) && (newSafetyNetEnabledState != oldSafetyNetEnabledState)) {
					if (!service.getVpnRegistered()) {
						service.initVPNController();
						Hotspot.hotspotLog("HotspotService",
								"VPN: SafetyNet switched on by new policy - registering for VPN  ");
						service.registerForVpn();
					}
				}

				HotspotAutoCredentialHandler.getInstance().handlePolicyChange(oldPolicy);
				Blackhole.getInstance().updatePolicy();

			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "update config error: " + e.toString());
				Hotspot.hotspotLogStackTrace("HotspotService", e);
			}
			/*
			 * Check the carrier; if it is not allowed hide notifications and broadcast that, otherwise check for a
			 * database update.
			 */
			if (!HotspotRadioControl.isCarrierAllowed(HotspotService.mContext)) {

				HotspotNotificationManager.getInstance().hideNotification(true);
				HotspotNotificationManager.getInstance().hideTCNotification();
				HotspotNotificationManager.getInstance().hidePostLoginNotification();

				Intent invalidCarrierIntent = new Intent("com.ixvirio.hotspot.HotspotService.InvalidCarrier");
				invalidCarrierIntent.setPackage(HotspotService.mContext.getPackageName());
				HotspotService.mContext.sendBroadcast(invalidCarrierIntent);

			} else {
				try {
					service.doDbUpdateCheck();
				} catch (Exception e) {
					Hotspot.hotspotLogStackTrace("HotspotService", e);
				}
			}
		}

		@SuppressLint("CommitPrefEdits")
		private void processIntent(Context context, Intent intent) {
			/*
			 * A screen_on event is sent by the system due to user interaction and is always handled. Any other
			 * event is only handled if it is meant for the current package.
			 */
			String pkgName = intent.getPackage();
			// intent.getAction() must be non-null, or this line throws. handleIntent then logs and
			// drops the intent.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)
					|| (pkgName != null && pkgName.equals(context.getPackageName()))) {

				String action = intent.getAction();
				HotspotService service2 = HotspotService.getInstance();
				if (service2 != null) {
					Hotspot.hotspotLog("HotspotService", "process Intent T&C State=" + service2.getGlobalTCState());

					// The reminder is shown only when a service instance exists and the EULA notice
					// has not been displayed yet.
					if ((service2.getGlobalTCAccepted() == false) && (service2.mEulaNoticeDisplayed == false)) {
						// remind the user to accept the EULA
						HotspotNotificationManager.getInstance().showGlobalEULA();
					}
				}
				// trigger new aggregate report if needed
				if (this.service.handleAggregateReport()) {
					this.service.hotspotAggregateReport();
				}

				Hotspot.hotspotLog("HotspotService", "Received: " + action);
				if (action.equals(Intent.ACTION_SCREEN_ON)) {
					Hotspot.hotspotLog("HotspotService", "Received Screen ON");
					service.runSchedulerNow(true);

				} else if (action.equals("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE")) {
					Hotspot.hotspotLog("HotspotService", "Received : ACTION_HYSTERESIS_UPDATE");
					HysteresisHelper.handleHysteresisState(intent);

				} else if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED")) {
					// Each login or alive action maps to a fixed state code for handleHotspotState.
					// LOGIN_NEED_TC_ACCEPT maps to 11, out of order with the others.
					service.handleHotspotState(LOGIN_STARTED, intent);
				} else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED")) {
					service.handleHotspotState(LOGIN_FAILED, intent);
				} else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
					service.handleHotspotState(LOGIN_NO_ACCOUNT, intent);
				} else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
					service.handleHotspotState(LOGIN_NONE_REQUIRED, intent);
				} else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
					service.handleHotspotState(LOGIN_NEED_TC_ACCEPT, intent);
				} else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
					service.handleHotspotState(LOGIN_SUCCESSFUL, intent);
				} else if (action.equals("com.ixvirio.hotspot.LOGOUT_FAILED")) {
					service.handleHotspotState(LOGOUT_FAILED, intent);
				} else if (action.equals("com.ixvirio.hotspot.LOGOUT_STARTED")) {
					service.handleHotspotState(LOGOUT_STARTED, intent);
				} else if (action.equals("com.ixvirio.hotspot.LOGOUT_COMPLETED")) {
					service.handleHotspotState(LOGOUT_SUCCESSFUL, intent);
				} else if (action.equals("com.ixvirio.hotspot.ALIVE")) {
					service.handleHotspotState(TEST_SUCCESSFUL, intent);
				} else if (action.equals("com.ixvirio.hotspot.NOT_ALIVE")) {
					service.handleHotspotState(TEST_FAILED, intent);
				} else if (action.equals("com.ixvirio.hotspot.ALIVE_STARTED")) {
					service.handleHotspotState(TEST_STARTED, intent);
				} else if (action.equals("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY")) {
					// Invalidate current registration
					service.setSignupComplete(false);
					SharedPreferences prefs = HotspotService.mContext.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					// Clearing device-id together with signup-complete forces the device to register
					// again. commit writes synchronously, so the value is stored before the state
					// change is announced.
					service.saveString(editor, "device-id", null);
					editor.commit();
					service.registrationStateChanged("unknown");
				} else if (action.equals("com.ixvirio.hotspot.REGISTRATION_CHANGE")) {
					String registered = intent.getStringExtra("registered");
					Hotspot.hotspotLog("HotspotService", "Registration state: " + registered);
					service.registrationStateChanged(registered);
					// Reset the alive check start time after registration
					service.mAliveCheckStart = System.currentTimeMillis();
				} else if (action.equals("com.ixvirio.hotspot.SOFTWARE_UPDATE")) {
					int id = ResourceHelper.getId(HotspotService.mContext, "status_alert");
					HotspotNotificationManager.getInstance().displayUpdateNotification(id, intent);
				} else if (action.equals("com.ixvirio.hotspot.CONFIG_UPDATE")) {
					handlePolicyUpdates(context, intent);
				}
			} else {
				Hotspot.hotspotLog("HotspotService", String.format("HotspotBroadcastReceiver: foreign intent (%s), returning",
						intent.getAction()));
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// enqueue all intents to be processed sequentially
				// by the service's worker thread
				service.mOutstandingThreads.incrementAndGet();

				HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
				msg.obj = intent;
				// what = 1 marks the message as a broadcast intent for the worker thread.
				msg.what = ON_RECEIVE_MSG;
				service.mMq.enqueue(msg);

			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
			}
		}

		/**
		 * The actions must match the branches in processIntent. Registration goes through the local
		 * broadcast manager, so broadcasts from other apps are not received here. Screen-on is handled
		 * only if it is delivered through this manager.
		 */
		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
			intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");
			intentFilter.addAction("com.ixvirio.hotspot.ALIVE");
			intentFilter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
			intentFilter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");
			intentFilter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
			intentFilter.addAction("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY");
			intentFilter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
			intentFilter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE");
			LocalBroadcastManager manager = LocalBroadcastManager.getInstance(HotspotService.mContext);
			manager.registerReceiver(this, intentFilter);
		}

		public void unregister() {
			LocalBroadcastManager manager = LocalBroadcastManager.getInstance(HotspotService.mContext);
			manager.unregisterReceiver(this);
		}

	}
}
