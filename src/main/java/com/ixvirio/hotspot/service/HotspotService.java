package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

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
	private HotspotSessionReporter mSessionReporter;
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
    private HotspotNetworkCallback mNetworkCallback;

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
    private LocationListener mLocListener;
    boolean mLoginSuccess;
    /**
     * These two lock objects are final and not initialized here, so the constructor must create
     * them before any thread uses them.
     */
    final Object wifiNetworkLock;
    final Object cellularLock;
	/**
	 * Start id kept atomic, because it may be updated from more than one thread.
	 */
	private AtomicInteger mStartId = new AtomicInteger(0);
	SchedulerForScanList mScanListScheduler;

	/**
	 * These are final, so each must be assigned in every constructor.
	 */
	private final PhoneStateListener mPhoneStateListener;
	private final UpdateDbMonitor updateDbMonitor;
	private final Object UPDATE_LOCK;
	
	SchedulerForPeriodicLogin mPeriodicLoginScheduler;

}
