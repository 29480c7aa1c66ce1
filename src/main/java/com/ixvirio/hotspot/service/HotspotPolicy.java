package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.ixvirio.hotspot.core.Hotspot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This is the class which handles the policy file handling for hotspot
 */
public class HotspotPolicy {

	private final static String TAG = "HotspotPolicy"; 
	private final static String SETTINGS_BUNDLE = "policy-settings";
	private final static String SETTINGS_POLICY_NAME = "policy-name";

	// policy default value
	public final static String DEFAULT_POLICY = "default"; 
	private final static String DEFAULT_POLICY_FILE = "client-policy.plist"; // in asset dir
	private final static String USER_POLICY_FILE = "user-policy.plist"; // in files dir

	public final static String KEY_ADAPTIVE_AUTO_CONNECT_SETTING_MAX_DISABLING = "adaptive-auto-connect-setting-max-disabling";
	public final static String KEY_AUTO_ADD_CREDENTIALS = "auto-add-credentials";
	public final static String KEY_BLACK_HOLE_AVOIDANCE = "blackhole-avoidance";
	public final static String KEY_CAPABILITY = "capability";
	public final static String KEY_CONNECTION_HISTORY_ADDITIONAL_ERROR_RADIUS = "connection-history-additional-error-radius";
	public final static String KEY_CONNECTION_HISTORY_CAPACITY = "connection-history-capacity";
	public final static String KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_MINIMUM = "connection-history-location-accuracy-minimum";
	public final static String KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_GPS = "connection-history-location-accuracy-gps";
	public final static String KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_NETWORK = "connection-history-location-accuracy-network";
	public final static String KEY_CONNECTION_HISTORY_LOCATION_LIFETIME = "connection-history-location-lifetime";
	public final static String KEY_CONNECTION_HISTORY_LOCATION_REFRESH_RATE = "connection-history-location-refresh-rate";
	public final static String KEY_CONNECTION_HISTORY_LOCATION_USE_GPS = "connection-history-location-use-gps";
	public final static String KEY_CONNECTION_HISTORY_MAX_LIFETIME_SINCE_LAST_CONNECT = "connection-history-maximum-lifetime-since-last-connect";
	public final static String KEY_CONNECTION_HISTORY_UNACCEPTABLE_LOCATION_BACKOFF_PERIOD = "connection-history-unacceptable-location-backoff-period";
	public final static String KEY_CONNECTION_HISTORY_WIFI_DISABLE_ATTEMPT_PERIOD = "connection-history-wifi-disable-attempt-period";
	public final static String KEY_CONNECTION_HISTORY_WIFI_DISABLE_BACKOFF_PERIOD = "connection-history-wifi-disable-backoff-period";
	public final static String KEY_CONNECTION_HISTORY_WIFI_DISABLE_TASK_SCHEDULE_INTERVAL = "connection-history-wifi-disable-task-schedule-interval";
	public final static String KEY_CONNECTION_HISTORY_WIFI_ENABLE_ATTEMPT_PERIOD = "connection-history-wifi-enable-attempt-period";
	public final static String KEY_CONNECTION_HISTORY_WIFI_ENABLE_BACKOFF_PERIOD = "connection-history-wifi-enable-backoff-period";
	public final static String KEY_CONNECTION_HISTORY_WIFI_ENABLE_TASK_SCHEDULE_INTERVAL = "connection-history-wifi-enable-task-schedule-interval";
	public final static String KEY_CONNECTIVITY_PREFER_BALANCED = "connectivity-prefer-balanced";
	public final static String KEY_CONNECTIVITY_PREFER_MOBILE = "connectivity-prefer-mobile";
	public final static String KEY_CONNECTIVITY_PREFER_WIFI = "connectivity-prefer-wifi";
	public final static String KEY_CONNECTIVITY_ROAMING = "connectivity-roaming";
	public final static String KEY_CONNECTIVITY_ROAMING_OVERRIDE = "connectivity-roaming-override";
	public final static String KEY_CPID = "cpid";
	public final static String KEY_CURRENT_CONN_PAD = "current-conn-pad";
	public final static String KEY_CVN_DISABLED = "cvn-disabled";
	public final static String KEY_DEFAULT_PING_SCORE = "default-ping-score";
	public final static String KEY_DEFAULT_RSRQ_SCORE = "default-rsrq-score";
	public final static String KEY_ENTERPRISE_SECURITY_STRING = "enterprise-security-string";
	public final static String KEY_EVAL_LEARNING_MODE = "eval-learning-mode";
	public final static String KEY_EVAL_MODE_ON = "eval-mode-on";
	public final static String KEY_EWFN_CPID = "ewfn-cpid";
	public final static String KEY_FROM_ANDROID_VERSION = "from-android-version";
	public final static String KEY_GPS_MIN_ACCURACY = "gps-min-accuracy";
	public final static String KEY_GPS_TIMEOUT = "gps-timeout";
	public final static String KEY_HYSTERESIS_CHOICE = "hysteresis-choice";
	public final static String KEY_HYSTERESIS_DEFAULT = "hysteresis-default";
	public final static String KEY_INITIAL_DB_DOWNLOAD_ON_CELLULAR = "initial-db-download-on-cellular";
	public final static String KEY_INM_NOTIFICATIONS_ENABLED = "inm-notifications-enabled";
	public final static String KEY_INTELLIGENT_NETWORK_SELECTION_ENABLED = "intelligent-network-selection-enabled";
	public final static String KEY_INTELLIGENT_NETWORK_SELECTION_LOG_CONTEXT = "intelligent-network-selection-log-context";
	public final static String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_CQI_INCLUDE = "lte-cqi-include";
	public final static String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_QOE_WHEN_UNKNOWN = "intelligent-network-selection-lte-qoe-when-unknown";
	public final static String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_RSRP_INCLUDE = "lte-rsrp-include";
	public final static String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_RSRQ_INCLUDE = "lte-rsrq-include";
	public final static String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_SIGNAL_FAILED_CHECKS_BEFORE_INVALID = "intelligent-network-selection-lte-signal-failed-checks-before-invalid";
	public final static String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_STRENGTH = "intelligent-network-selection-lte-strength";
	public final static String KEY_INTELLIGENT_NETWORK_SELECTION_MODE = "intelligent-network-selection-mode";
	public final static String KEY_INTELLIGENT_NETWORK_SELECTION_MODE_CHOICE = "intelligent-network-selection-mode-choice";
	public final static String KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT = "intelligent-network-selection-mode-default";
	public final static String KEY_INTELLIGENT_NETWORK_SELECTION_WIFI_STRENGTH = "intelligent-network-selection-wifi-strength";
	public final static String KEY_KEEPALIVE_PERIOD = "keepalive-period";
	public final static String KEY_LOCAL_POLICY_OVERRIDE_ENABLED = "local-policy-override-enabled";
	public final static String KEY_LOGGING_ENABLED = "logging-enabled";
	public final static String KEY_MANAGED_MAX_AGE = "managed-max-age";
	public final static String KEY_MAX_GREY_SHADE = "max-grey-shade";
	public final static String KEY_MIN_MOBILE_SCORE = "min-mobile-score";
	public final static String KEY_MIN_SCAN_ENTRY_AGE = "min-scan-entry-age";
	public final static String KEY_MIN_WIFI_SCORE = "min-wifi-score";
	public final static String KEY_MOBILE_INTERFACES = "mobile-interfaces";
	public final static String KEY_MOBILE_QOS_ALLOWED = "mobile-qos-allowed";
	public final static String KEY_NETWORK_THROUGHPUT_TEST_CELLULAR = "network-throughput-test-cellular";
	public final static String KEY_NETWORK_THROUGHPUT_TEST_ENABLED = "network-throughput-test-enabled";
	public final static String KEY_NETWORK_THROUGHPUT_TEST_MAX_DOWNLOAD_CELLULAR = "network-throughput-test-max-download-cellular";
	public final static String KEY_NETWORK_THROUGHPUT_TEST_MAX_DOWNLOAD_LTE = "network-throughput-test-max-download-lte";
	public final static String KEY_NETWORK_THROUGHPUT_TEST_MAX_DOWNLOAD_WIFI = "network-throughput-test-max-download-wifi";
	public final static String KEY_NETWORK_THROUGHPUT_TEST_PERIOD = "network-throughput-test-period";
	public final static String KEY_NETWORK_THROUGHPUT_TEST_URL = "network-throughput-test-url";
	public final static String KEY_NET_DETECT_DAYS_LIMIT = "net-detect-days-limit";
	public final static String KEY_NET_DETECT_DIRECT_POPUP = "net-detect-direct-popup";
	public final static String KEY_NET_DETECT_DO_WHEN_SECURE_SAVED = "net-detect-do-when-secure-saved";
	public final static String KEY_NET_DETECT_ENABLED = "net-detect-enabled";
	public final static String KEY_NET_DETECT_EVALUATION_INTERVAL = "net-detect-evaluation-interval";
	public final static String KEY_NET_DETECT_IGNORE_NOT_SEEN_DAYS = "net-detect-ignore-not-seen-days";
	public final static String KEY_NET_DETECT_MAX_NOTICE_FREQUENCY = "net-detect-max-notice-frequency";
	public final static String KEY_NET_DETECT_MAX_NOTICE_NUMBER = "net-detect-max-notice-number";
	public final static String KEY_NET_DETECT_MIN_UNIQUE_DAYS = "net-detect-min-unique-days";
	public final static String KEY_NET_DETECT_NO_CONNECT_DAYS = "net-detect-no-connect-days";
	public final static String KEY_NOTIFICATIONS_ENABLED = "notifications-enabled";
	public final static String KEY_PASSIVE = "passive";
	public final static String KEY_PERIODIC_QOS_MODE = "periodic-qos-mode";
	public final static String KEY_PREFERRED_PARTNERS_NETWORKS = "preferred-partners-networks";
	public final static String KEY_PREFS_TRY_NEW_NETWORKS_DEFAULT_VALUE = "prefs-try-new-networks-default-value";
	public final static String KEY_PRIORITIZE_SECURE_WIFI_NETWORKS = "prioritize-secure-wifi-networks";
	public final static String KEY_QOS_ALGORITHM_PARAMETERS = "qos-algorithm-parameters";
	public final static String KEY_QOS_ALGORITHM_VERSION = "qos-algorithm-version";
	public final static String KEY_QOS_HIGH_DATA_TRAFFIC_THRESHOLD = "qos-high-data-traffic-threshold";
	public final static String KEY_QOS_LINK_MAX = "qos-link-max";
	public final static String KEY_QOS_LINK_WEIGHT = "qos-link-weight";
	public final static String KEY_QOS_LOW_DATA_TRAFFIC_THRESHOLD = "qos-low-data-traffic-threshold";
	public final static String KEY_QOS_MAX_FAILURES = "qos-max-failures";
	public final static String KEY_QOS_MAX_FAILURES_AFTER_BLACKLIST = "qos-max-failures-after-blacklist";
	public final static String KEY_QOS_MAX_FAILURES_BEFORE_BLACKLIST = "qos-max-failures-before-blacklist";
	public final static String KEY_QOS_PING_AVERAGING_CONSTANT = "qos-ping-averaging-constant";
	public final static String KEY_QOS_PING_BURST = "qos-ping-burst";
	public final static String KEY_QOS_PING_WEIGHT = "qos-ping-weight";
	public final static String KEY_QOS_TEST_INTERVAL = "qos-test-interval";
	public final static String KEY_QOS_THRESHOLD = "qos-threshold";
	public final static String KEY_RADIO_CONTROL_APP_DISABLED_BACKOFF = "radio-control-app-disabled-backoff";
	public final static String KEY_RADIO_CONTROL_BATTERY_LEVEL_THRESHOLD = "radio-control-battery-level-threshold";
	public final static String KEY_RADIO_CONTROL_CDMA_ECIO_THRESHOLD = "radio-control-cdma-ecio-threshold";
	public final static String KEY_RADIO_CONTROL_CDMA_RSSI_THRESHOLD = "radio-control-cdma-rssi-threshold";
	public final static String KEY_RADIO_CONTROL_DISABLE_CONNECTION_WIFI_TIMEOUT = "radio-control-app-disable-wifi-connection-timeout";
	public final static String KEY_RADIO_CONTROL_ENABLE_CONNECTION_WIFI_TIMEOUT = "radio-control-app-enable-wifi-connection-timeout";
	public final static String KEY_RADIO_CONTROL_ENABLE_DISABLE = "radio-control-enable-disable";
	public final static String KEY_RADIO_CONTROL_EVDO_ECIO_THRESHOLD = "radio-control-evdo-ecio-threshold";
	public final static String KEY_RADIO_CONTROL_EVDO_RSSI_THRESHOLD = "radio-control-evdo-rssi-threshold";
	public final static String KEY_RADIO_CONTROL_GSM_SIGNAL_THRESHOLD = "radio-control-gsm-signal-threshold";
	public final static String KEY_RADIO_CONTROL_LTE_RSRP_SIGNAL_THRESHOLD = "radio-control-lte-rsrp-signal-threshold";
	public final static String KEY_RADIO_CONTROL_POLICY_POLL_PERIOD = "radio-control-policy-poll-period";
	public final static String KEY_RADIO_CONTROL_POLICY_WAIT_TIME = "radio-control-policy-wait-time";
	public final static String KEY_RADIO_CONTROL_SIGNAL_STRENGTH_DURATION = "radio-control-signal-strength-duration";
	public final static String KEY_RADIO_CONTROL_SIGNAL_STRENGTH_THRESHOLD = "radio-control-signal-strength-threshold";
	public final static String KEY_RADIO_CONTROL_USER_DISABLED_BACKOFF = "radio-control-user-disabled-backoff";
	public final static String KEY_RATING_MIN_HOTSPOT_CONNECTIONS = "rating-min-hotspot-connections";
	public final static String KEY_RATING_MIN_OFFLOAD = "rating-hotspot-min-offload";
	public final static String KEY_REGIONAL_PROFILE_SELECTOR = "regional-profile-selector";
	public final static String KEY_REPORTING_FAILURE_DELAY = "reporting-failure-delay";
	public final static String KEY_REPORTING_INTERVAL = "reporting-interval";
	public final static String KEY_REPORTING_RETRIES = "reporting-retries";
	public final static String KEY_RETRY_OFFLOAD_INITIAL = "retry-offload-initial";
	public final static String KEY_RETRY_OFFLOAD_MAXIMUM = "retry-offload-maximum";
	public final static String KEY_RETRY_OFFLOAD_MULTIPLIER = "retry-offload-multiplier";
	public final static String KEY_RETRY_WIFI_INITIAL = "retry-wifi-initial";
	public final static String KEY_RETRY_WIFI_MAXIMUM = "retry-wifi-maximum";
	public final static String KEY_RETRY_WIFI_MULTIPLIER = "retry-wifi-multiplier";
	public final static String KEY_RSSI_FLOOR = "rssi-floor";
	public final static String KEY_RSSI_LIMIT_MAX = "rssi-limit-max";
	public final static String KEY_RSSI_LIMIT_MIN = "rssi-limit-min";
	public final static String KEY_RSSI_LIMIT_PERCENT = "rssi-limit-percent";
	public final static String KEY_SAFETYNET_ACTIVE_LIST = "active-list";
	public final static String KEY_SAFETYNET_DENY_LIST = "deny-list";
	public final static String KEY_SAFETYNET_ENABLED = "safetynet-enabled";
	public final static String KEY_SAFETYNET_NETWORK_TYPE = "safetynet-network-type";
	public final static String KEY_SAFETYNET_SSIDS = "safetynet-ssids";
	public final static String KEY_SCAN_ENTRY_MAX_AGE = "scan-entry-max-age";
	public final static String KEY_SCAN_INTERVAL_MAX = "scan-interval-max";
	public final static String KEY_SCAN_LIST_HYSTERESIS_MISSED_LIMIT = "scan-list-hysteresis-missed-limit";
	public final static String KEY_SCAN_LIST_HYSTERESIS_VALID_LIMIT = "scan-list-hysteresis-valid-limit";
	public final static String KEY_SCAN_LIST_SCHEDULE_INTERVAL = "scan-list-schedule-interval";
	public final static String KEY_SCHEDULER_ALARM_PERIOD = "scheduler-alarm-period";
	public final static String KEY_SCHEDULER_USE_EXTERNAL_DB = "scheduler-use-external-db";
	public final static String KEY_SCORE_MAX_AGE = "score-max-age";
	public final static String KEY_SERVICE_HEALTHCHECK_FDCOUNTER_HIGH_THRESHOLD = "service-healthcheck-fdcounter-high-threshold";
	public final static String KEY_SERVICE_HEALTHCHECK_SCHEDULE_INTERVAL = "service-healthcheck-interval";
	public final static String KEY_SHADE_MAX_AGE = "shade-max-age";
	public final static String KEY_SHOW_EULA_ON_FIRST_SCAN = "show-eula-on-first-scan";
	public final static String KEY_SIM_LOCK_CARRIER_CODES = "sim-lock-carrier-codes";
	public final static String KEY_STATICALLY_BLACKLISTED_SSIDS = "statically_blacklisted_ssids";
	public final static String KEY_STATS_UPDATE_INTERVAL = "stats-update-interval";
	public final static String KEY_TO_ANDROID_VERSION = "to-android-version";
	public final static String KEY_TRAFFIC_STATS = "traffic-stats";
	public final static String KEY_TRAFFIC_STATS_NEW = "proc-net-xt-qtaguid";
	public final static String KEY_TRAFFIC_STATS_OLD = "proc-net-dev";
	public final static String KEY_TRAFFIC_STATS_POLLING_PERIOD = "traffic-stats-polling-period";
	public final static String KEY_UPLOAD_LOGS_SERVER_MODE = "upload-logs-server-mode";
	public final static String KEY_USAGE_SUMMARY_ENABLED = "summary-notifications-enabled";
	public final static String KEY_USER_CONFIGURABLE_POLICY = "user-configurable-policy";
	public final static String KEY_VENUE_FEATURE_ENABLED = "venue-feature-enabled";
	public final static String KEY_VENUE_MESSAGE_QUIET = "venue-message-quiet";
	public final static String KEY_VIEW_PAGER = "view-pager-pages";
	public final static String KEY_VIEW_PAGER_NORMAL_PAGES = "normal-pages";
	public final static String KEY_VIEW_PAGER_PASSIVE_PAGES = "passive-pages";
	public final static String KEY_WIFI_CONNECTIVITY_OVERRIDE = "wifi-connectivity-override";
	public final static String KEY_WIFI_CONNECTIVITY_OVERRIDE_DEFAULT = "wifi-connectivity-override-default";
	public final static String KEY_WIFI_CONTROL_CHECK_BATTERY_LEVEL_ON_POWER_DISCONNECT = "wifi-control-check-battery-level-on-power-disconnect";
	public final static String KEY_WIFI_CONTROL_ENABLE_AT_REBOOT = "wifi-control-enable-at-reboot";
	public final static String KEY_WIFI_CONTROL_ENABLE_MONITOR_MODE = "wifi-control-enable-monitor-mode";
	public final static String KEY_WIFI_CONTROL_MANUAL_DISABLING_FILTERS_ALL = "wifi-control-manual-disabling-filters-all";
	public final static String KEY_WIFI_CONTROL_TRIGGER_DISABLE_BATTERY_LOW = "wifi-control-trigger-disable-battery-low";
	public final static String KEY_WIFI_CONTROL_TRIGGER_LOW_SIGNAL = "wifi-control-trigger-low-signal";
	public final static String KEY_WIFI_CONTROL_TRIGGER_NO_SERVICE = "wifi-control-trigger-no-service";
	public final static String KEY_WIFI_CONTROL_USE_CONNECTION_TIMEOUT_AT_POWER_CONNECT_DISCONNECT = "wifi-control-use-connection-timeout-at-power-connect-disconnect";
	public final static String KEY_WIFI_ENABLE_AT_ALLOWED_CARRIER = "wifi-enable-at-allowed-carrier";
	public final static String KEY_WIFI_HYSTERESIS = "wifi-hysteresis";
	public final static String KEY_WIFI_MANUAL_LOGIN_FOR_NO_ACCOUNT = "wifi-manual-login-for-no-account";
	public final static String KEY_WIFI_MANUAL_LOGIN_URL = "wifi-manual-login-url";
	
	/*
	 * a policy source that is consulted before the user and plist policies
	 */
	public interface PolicyOverride {
		
		/*
		 * return the policy object
		 */
		public NSObject objectForKey(String key);
		
		/*
		 * reload the policy
		 */
		public void reloadPolicy();

	}
	
	private ArrayList<PolicyOverride> mPolicyOverride;
	private Context mContext = null;
	/**
	 * Root of the downloaded config, policy name to dictionary. mCurrentPolicy is an entry of this
	 * map or a blank dictionary, and never null after a successful load.
	 */
	private NSDictionary mAllPolicy = null;  // a dict of dict, keyed by policy name
	private NSDictionary mCurrentPolicy = null;
	private String mCurrentPolicyName = null;  // use for det default
	/**
	 * The asset-bundled policy for the current name, or "default". It is set to an empty
	 * dictionary on any load failure, so it is non-null after loadClientDefaultPolicy.
	 */
	private NSDictionary mClientDefaultPolicy = null; // client default policy
	private NSDictionary mUserPolicy = null;

	private boolean mOldPolicy = false;  // true for old policy

	public HotspotPolicy(Object obj) {
		super();
		try {
			// Throws ClassCastException for a non-Context argument, which is only logged, leaving
			// mContext null and mPolicyOverride unset. Every later call would then fail.
			mContext = (Context) obj; // cast to Context
			mPolicyOverride = new ArrayList<PolicyOverride>();
			// A load failure is logged, not thrown, so the object can exist with null
			// dictionaries.
			loadPolicy();
		} catch (Exception exp) {
			Hotspot.hotspotLogStackTrace(TAG, exp);
		}
	}
	
	public HotspotPolicy(Context context) {
		super();
		try {
			mContext = context;
			mPolicyOverride = new ArrayList<PolicyOverride>();
			loadPolicy();
		} catch (Exception exp) {
			Hotspot.hotspotLogStackTrace(TAG, exp);
		}
	}

	public HotspotPolicy(Context context, boolean oldpolicy) {
		super();
		try {
			mContext = context;
			mOldPolicy = oldpolicy;
			mPolicyOverride = new ArrayList<PolicyOverride>();
			loadPolicy();
		} catch (Exception exp) {
			Hotspot.hotspotLogStackTrace(TAG, exp);
		}
	}

	/*
	 * dump a policy array
	 * @params arr NSArray - array to dump
	 * @return String - dumped nsarray string
	 */
	private String dumpPolicyArray(NSArray arr) {
		String ret = null;
		
		if (arr != null) {
			NSObject[] arrobj = arr.getArray();
			ret = "Array:\n[\n";
			for (int i = 0; i < arrobj.length; i++) {
				NSObject obj_1 = arrobj[i];
				if (obj_1 instanceof NSDictionary) {
					ret += dumpPolicyDictionary((NSDictionary) obj_1);
					ret += "\n";
				} else if (obj_1 instanceof NSArray) {
					ret += dumpPolicyArray((NSArray) obj_1);
					ret += "\n";
				} else {
					ret += obj_1.toString();
					ret += "\n";
				}
			}
			ret += "\n]\n";
		} else {
			ret = "*empty*";
		}
		
		return ret;
	}
	
	/*
	 * dump a policy file dictionary
	 * @params dict NSDictionary - dictionary to dump
	 * @return String - dumped nsdictionary string
	 */
   private String dumpPolicyDictionary(NSDictionary dict) {
        String ret;
        String[] keys = dict.allKeys();

        ret = "Dictionary:\n[\n";

        for (String key : keys) {
            NSObject obj = dict.objectForKey(key);
            if (obj instanceof NSDictionary) {
                ret += "\n  key = " + key + " value = " + dumpPolicyDictionary((NSDictionary) obj);
            } else if (obj instanceof NSArray) {
                ret += "\n  key = " + key + " value = " + dumpPolicyArray((NSArray) obj);
            } else {
                // A null value, which allKeys should not produce, would throw here.
                ret += "\n  key = " + key + " value = " + obj.toString();
            }
        }
        ret += "\n]\n";
        return ret;
    }
	
	/*
	 * return the list of user configurable keys stored under key, either as a
	 * comma separated string or as an array of strings. null if key not present
	 */
	private String[] getUserConfigPolicy(NSDictionary policyDict, String key) {
		
		ArrayList<String> array = new ArrayList<String>();
		
		try {
			NSObject obj = policyDict.objectForKey(key);
			
			if (obj == null) {
				return null;
			} else if (obj instanceof NSString) {
				NSString str = (NSString) obj;
				// A comma-separated string is split and each part trimmed, so "x, y ," gives ["x",
				// "y"], since split drops the trailing empty part. An empty string still gives one
				// empty entry.
				String[] list = str.toString().trim().split(",");  // split string by ","
				for (int i = 0; i < list.length; i++)
					array.add(list[i].trim());
			} else if (obj instanceof NSArray) {
				NSArray val = (NSArray) obj;
				NSObject[] vals = val.getArray();
				if (vals != null) {
					for (int i = 0; i < vals.length; i++) {
						// An array element that is not an NSString throws ClassCastException. The
						// catch keeps the entries gathered before it and returns that partial
						// list, not null.
						array.add(((NSString) vals[i]).toString().trim());
					}
				}
			}	
			
		} catch (Exception exp) {
			Hotspot.hotspotLogStackTrace(TAG, exp);
		}
		
		return array.toArray(new String[0]);
	}
	
	/*
	 * return the current value object (user, current policy, default policy)
	 * NOTE: you must synchronized externally
	 */
	private NSObject getValueObject(String key) {
		NSObject obj = null;
		
		try {
			boolean localOverrideOn = false;
			
			// Overrides are asked in insertion order and the first non-null answer wins outright,
			// skipping the user policy, the local-override rules and every plist level.
			for (int i = 0; i < mPolicyOverride.size(); i++)
				if ((obj = mPolicyOverride.get(i).objectForKey(key)) != null)
					break;
			if (obj != null)
				return obj;
					
			// refresh current policy (if needed)
			refreshCurrentPolicy();
			// if the client has local policy override disabled, skip user and key in current policy
			// NOTE: override is in the tertiary default policy as well as the default policy in 
			// current policy dictionary (not in the "default" policy in all policy dictionary)
			// check current policy (if not "default") for "local-policy-override"
			NSObject override = mCurrentPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
			if (override == null) {
				// if current policy is not "default", check "default" policy for "local-policy-override"
				if ((mCurrentPolicyName != null) && (!mCurrentPolicyName.equals(DEFAULT_POLICY))) {
					NSDictionary defaultdict = (NSDictionary) mAllPolicy.objectForKey(DEFAULT_POLICY);
					if (defaultdict != null)
						override = defaultdict.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
				}
				if (override == null) {
					// if "default" does not have "local-policy-override", check tertiary default policy 
					override = mClientDefaultPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
				}
			}
			if (override != null)
				localOverrideOn = ((NSNumber) override).boolValue();
			
			
			// A user value counts only while the key is listed as user-configurable. A key stored
			// earlier and later dropped from that list stays in the file but is ignored here.
			if (isUserSettable(key)) {
				obj = mUserPolicy.objectForKey(key);
				if (obj != null)
					return obj;
			}
			// With local override on, the asset defaults outrank the downloaded config. With it
			// off, the config's named policy, then its "default" entry, come first, and the asset
			// defaults are only the last fallback.
			if (localOverrideOn) {
				// check tertiary default policy for key
				obj = mClientDefaultPolicy.objectForKey(key);
				if (obj == null) {
					// if tertiary default does not have key, check first level policy (now in current
					// policy dictionary) for key
					obj = mCurrentPolicy.objectForKey(key);
					// if current policy does not have key (and current policy is not "default" ), check
					// "default" policy from policy dictionary for key 
					if ((obj == null) && (mCurrentPolicyName != null) && (!mCurrentPolicyName.equals(DEFAULT_POLICY))) {
						NSDictionary defaultdict = (NSDictionary) mAllPolicy.objectForKey(DEFAULT_POLICY);
					if (defaultdict != null)
							obj = defaultdict.objectForKey(key);
					}
				}
			} else {
				// check current policy (first level) for key
				obj = mCurrentPolicy.objectForKey(key);
				// if pollicy_name key not found, check default
				if ((obj == null) && (mCurrentPolicyName != null) && (!mCurrentPolicyName.equals(DEFAULT_POLICY))) {
					NSDictionary defaultdict = (NSDictionary) mAllPolicy.objectForKey(DEFAULT_POLICY);
					if (defaultdict != null)
						obj = defaultdict.objectForKey(key);
				}
			}	
			// if still not found, check tertiary default
			if (obj == null)
				obj = mClientDefaultPolicy.objectForKey(key);

		} catch (Exception exp) {
			Hotspot.hotspotLog(TAG, exp.toString());
			obj = null;
		}
		return obj;
		
	}
	
	/*
	 * return the Default value object from the tertiary policy dictionary
	 *
	 * NOTE: you must synchronized externally
	 * 
	 */
	private NSObject getValueObjectDefault(String key) {
		NSObject obj = null;
		
		try {
			// check tertiary default
			obj = mClientDefaultPolicy.objectForKey(key);
			
		} catch (Exception exp) {
			Hotspot.hotspotLog(TAG, "getValueObjectDefault() exception: " + exp);
			obj = null;
		}
		return obj;	
	}
	
	/*
	 * load the default client policy
	 *
	 * NOTE: caller must synchronized externally 
	 */
	private synchronized void loadClientDefaultPolicy() throws IOException {

		
		InputStream is = null;

		try {


			is = mContext.getAssets().open(DEFAULT_POLICY_FILE);
			// Any parse or cast failure falls back to an empty dictionary, so the asset defaults
			// never stay null. The same rule applies when neither the named policy nor "default"
			// is present.
			NSDictionary dict = (NSDictionary) PropertyListParser.parse(is);
			//can find policy by name  
			mClientDefaultPolicy = (NSDictionary) dict.objectForKey(getPolicyName());
			// if not found check default 
			if (mClientDefaultPolicy == null) {
				mClientDefaultPolicy = (NSDictionary) dict.objectForKey(DEFAULT_POLICY);
				if (mClientDefaultPolicy == null) {
					mClientDefaultPolicy = new NSDictionary(); 
				}
			}
		
		} catch (Exception exp) {
			Hotspot.hotspotLog(TAG, "Exception in loadClientDefaultPolicy: " + exp);
			mClientDefaultPolicy = new NSDictionary();
		} finally {
			// close() runs in finally and its IOException propagates, the only exception this
			// method throws.
			if (is != null) is.close();
		}
		
	}

	/*
	 * load the user local config policy
	 *
	 * NOTE: caller must synchronized externally 
	 */
	private synchronized void loadUserPolicy() {

		try {
			
			mUserPolicy = new NSDictionary(); // blank policy
			File userFile = new File(getUserPolicyFileName());
			// The first run writes a file shaped like the config, a root dictionary holding
			// "default", so that the parse below always finds the expected structure.
			if (!userFile.exists()) {
				// create a blank user policy
				NSDictionary userdict = new NSDictionary();
				userdict.put(DEFAULT_POLICY, new NSDictionary());
				PropertyListParser.saveAsXML(userdict, userFile); 
			}
			
			// load user policy from file
			NSDictionary userdict = (NSDictionary)  PropertyListParser.parse(userFile);
			// Only the "default" entry of the user file is used. Any other policy names in it are
			// ignored.
			mUserPolicy = (NSDictionary) userdict.objectForKey(DEFAULT_POLICY);
			
			if (mUserPolicy == null) { 
				mUserPolicy = new NSDictionary();
			}
		} catch (Exception exp) {
			// If saving or parsing fails, mUserPolicy remains the blank dictionary set above,
			// since it was assigned before the try.
			Hotspot.hotspotLogStackTrace(TAG, exp);
		}
	}
	
	/*
	 * refresh the current (first level) policy
	 * NOTE: external must synchronize
	 */
	private synchronized void refreshCurrentPolicy() {
		// Re-reads the name from SharedPreferences on every call, so a change made by another
		// writer of the same preferences takes effect at the next lookup. Falls back to "default",
		// then to an empty dictionary with a null name.
		mCurrentPolicy = (NSDictionary) mAllPolicy.objectForKey(getPolicyName());
		mCurrentPolicyName = getPolicyName();
		if (mCurrentPolicy == null) {
			mCurrentPolicy = (NSDictionary) mAllPolicy.objectForKey(DEFAULT_POLICY);
			mCurrentPolicyName = DEFAULT_POLICY;
			if (mCurrentPolicy == null) {
				mCurrentPolicyName = null;
				mCurrentPolicy = new NSDictionary(); // blank policy 			
			}		
		}

	}
	
	/*
	 * save the current user policy to file 
	 *
	 * @throws IOException
	 *
	 * NOTE: caller must synchronized externally. this only saves the 
	 * user policy dictionary, to keep the structure compatible with "normal"
	 * all Policy dictionary, need to add to a "default" dictionary
	 */
	private synchronized void saveUserPolicy() throws IOException {
		
		//	 save the file
		File userFile = new File(getUserPolicyFileName());

		if (mUserPolicy != null) {
			NSDictionary saveDict = new NSDictionary();
			// Wraps the user values under "default" to match the layout that loadUserPolicy reads
			// back.
			saveDict.put(DEFAULT_POLICY, mUserPolicy);
			PropertyListParser.saveAsXML(saveDict, userFile);
		}

	}
	
	/* 
	 * return true if the file parses as a plist
	 */
	public static boolean testConfig(String file) {
		boolean valid = false;
	
		try {
			File f = new File(file);
			// Any exception, including an unreadable or missing file, means invalid. No structure
			// is checked beyond a successful parse.
			if (PropertyListParser.parse(f) == null)
				valid = false;
			else 
				valid = true;
			
		} catch (Exception exp) {
			valid = false;
		} 
		
		return valid;
	}
	
	
	// append an override policy to the end of the override list
	public synchronized void addOverride(PolicyOverride override) {
		// Null overrides are ignored. Overrides are checked in the order added.
		if (override != null)
			mPolicyOverride.add(override);
	}
	
	// clear the overrides
	public synchronized void clearOverride() {
		mPolicyOverride.clear();
	}
	
	/*
	 * reset the user policy to an empty dictionary and save it
	 */
	synchronized public void clearUserPolicy() {
		// Also replaces the file contents with a single empty "default" dictionary.
		mUserPolicy = new NSDictionary();
		try {
			saveUserPolicy();
		} catch (Exception exp) {
			Hotspot.hotspotLogStackTrace(TAG, exp);
		}
	}
	/*
	 * Dump the default client policy
	 */
	synchronized public String dumpDefaultClientPolicy() {
		String ret = "Default Client Policy:\n";
		ret += dumpPolicyDictionary(mClientDefaultPolicy);

		return ret;
	}
	
    /**
     * Encodes the key value pairs.
     * 
     * @param dictionary
     *            key value pairs.
     * @param key
     *            root key.
     * @return the encoded keyvalue pairs
     */
    public final String encodeFlatXml(HashMap<String,HashMap<String,Object>> dictionary,  String key){
        StringBuilder sb = new StringBuilder();
        
        // Keys are written as they are. Values are escaped as attribute text so that parseFlatXml
        // can read them back.
        sb.append("<");
        sb.append(key);
        sb.append(">");
        
        Set<String> parentkeys =  dictionary.keySet();
        for (String parentkey :  parentkeys) {
            sb.append("<");
            sb.append(parentkey);
            sb.append(" ");
            Set<String> childkeys =  dictionary.get(parentkey).keySet();
            for (String childkey :  childkeys) {
                sb.append(childkey);
                sb.append("=\"");
                // A null child value throws NullPointerException.
                sb.append(TextUtils.htmlEncode(dictionary.get(parentkey).get(childkey).toString()));
                sb.append("\" ");
            }
            sb.append("/>");
            
        }
        
        sb.append("</");
        sb.append(key);
        sb.append(">");
        
        return sb.toString();
    }
	
    /*
     * return the string array found with subkey in the dictionary found with key 
     */
    public ArrayList<String> getArrayOfStringsFromDict(String key, String subkey) {
    	ArrayList<String> stringsarray  = new ArrayList<String>();
    
    	NSObject obj = getValueObject(key);
    	// Not synchronized, although getValueObject requires external locking. The same is true of
    	// getDictOfDicts.
    	if (obj instanceof NSDictionary ) {
    		NSDictionary arraydict = (NSDictionary) obj;
    		String[] arraykeys = arraydict.allKeys();
    		for (String arraykey: arraykeys) {
    			// The subkey matches case-insensitively, and every matching key adds its strings,
    			// so "SSIDs" and "ssids" both contribute. Non-string elements are skipped.
    			if (subkey.equalsIgnoreCase(arraykey)) {
    				obj = arraydict.objectForKey(arraykey);
    				if (obj instanceof NSArray) {
    					NSObject[] ssids = ((NSArray) obj).getArray();
    					for (NSObject ssid: ssids) {
    						if (ssid instanceof NSString) {
    							stringsarray.add(((NSString) ssid).toString());
    						}
    					}
    				}
    			}
    		}
    	} else {
    		Hotspot.hotspotLog(TAG, "Cant load " + key);
    	}
    	
    	return stringsarray; 
    }
    
	/* 
	 * return the complete client default policy
	 */
	public NSDictionary getClientDefaultPolicy() {
		return mClientDefaultPolicy;
	}
	
	/*
	 * return the expected config (plist) name
	 */
	public String getConfigFileName() {
		
		String configname = null;
		
		if (mOldPolicy) {
			// Both names sit under the app's private "ixvirio" path. The flag picks
			// "config.old" over "config", and the directory is not created here.
			File policyDir = mContext.getFileStreamPath("ixvirio");
			configname = policyDir.toString() + File.separator + "config.old";
		} else {
			File policyDir = mContext.getFileStreamPath("ixvirio");
			configname = policyDir.toString() + File.separator + "config";
		}
		
		return configname;
	}
	
    /**
     * Create the dictionary of dictionaries.
     * 
     * @return - the dictionary of dictionaries.
     */
    public HashMap<String,HashMap<String,Object>> getDictOfDicts(String key) {
        HashMap<String,HashMap<String,Object>> returndict = new HashMap<String,HashMap<String,Object>>();
        NSDictionary olddict;
        NSObject value;
        NSObject mapobj;
        HashMap<String,Object> valuemap;
        
        value = getValueObject(key);
        if (value instanceof NSDictionary) {
            olddict = (NSDictionary) value;
            String[] rootkeys = olddict.allKeys();
            for (String rootkey :  rootkeys) {
                mapobj = olddict.objectForKey(rootkey);
                // Entries that are not dictionaries are skipped without logging.
                if (mapobj instanceof NSDictionary) {
                    NSDictionary thedict = (NSDictionary) mapobj;
                    valuemap = new HashMap<String, Object>();

                    String[] keys = thedict.allKeys();
                    for (String childkey :  keys) {
                        mapobj = thedict.objectForKey(childkey);
                        if (mapobj instanceof NSString) {
                            valuemap.put(childkey,  ((NSString)mapobj).toString());
                        } else if (mapobj instanceof NSNumber) {
                            // Real numbers become Double, integers Integer (truncated by
                            // intValue), and booleans Boolean. An NSNumber of any other kind is
                            // dropped, while non-number, non-string values such as arrays or dates
                            // are kept as raw NSObjects.
                            if (((NSNumber)mapobj).isReal()) {
                                valuemap.put(childkey, Double.valueOf(((NSNumber)mapobj).doubleValue()));
                            } else if (((NSNumber)mapobj).isInteger()) {
                                valuemap.put(childkey,  Integer.valueOf(((NSNumber)mapobj).intValue()));
                            } else if (((NSNumber)mapobj).isBoolean()) {
                                valuemap.put(childkey,  Boolean.valueOf(((NSNumber)mapobj).boolValue()));
                            }
                        } else {
                            valuemap.put(childkey, mapobj);
                        }
                    }
                    if (rootkey != null && valuemap != null) {
                        returndict.put(rootkey, valuemap);
                    }
                }
            }  
        } else {
            Hotspot.hotspotLog(TAG, "Cant load " + key);
        }
        return returndict;

    }
     /*
      * return the policy name from shared prefs
      * policy for hotspot service
      * @return - the policy name
      */
     public String getPolicyName() {
    	 
    	 SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
    	 String policyname = settings.getString(SETTINGS_POLICY_NAME, DEFAULT_POLICY);
    	 
    	 return policyname;
     }
    	 
    	 
     // NOTE the plist low level plist is a root dictionary of name policy dict
     // so this roots the policy, not pointing one level down.
     // use get policy name to access the correct policy under this
     
     /*
      * return the root policy
      * internal function use only
      * @return - the plist root dictionary
      */
     public NSDictionary getRootPolicy() {
    	 return mAllPolicy;
     }
     
     /*
      * return the full path of the user policy file
      * 
      * @return String user policy path
      */
     public String getUserPolicyFileName() {
     	// Creates the directory when it is missing, since saveAsXML needs the parent to exist. A
     	// failure is only logged.
     	File policyDir = new File(mContext.getFileStreamPath("ixvirio").toString());
    	if (!policyDir.exists()) {
    		if (!policyDir.mkdirs())
	    		Hotspot.hotspotLog(TAG, "failed to create directory: " + policyDir.toString());   		
    	}
    	// append policy filename
    	String userfilename = policyDir.toString() + File.separator + USER_POLICY_FILE;
     	return userfilename;
     }
     
 	/*
	 * return the array found with key.  Note key MUST
     * be tested to exist using keyExists() prior
	 */
	synchronized public NSObject[] getValueArray(String key) {
		NSArray obj;
		
		// Throws ClassCastException if the key holds a non-array value. Returns null when the key
		// is absent.
		obj = (NSArray) getValueObject(key);
		if (obj != null) return obj.getArray();
		
		return null;
	}
 
	/*
	 * return the boolean value found with key.  Note key MUST
     * be tested to exist using keyExists() prior. False return
     * for not found
	 */
	synchronized public boolean getValueBoolean(String key) {
		return getValueBoolean(key, false);
	}
	
	/*
	 * return the boolean value found with key.
	 */
	synchronized public boolean getValueBoolean(String key, boolean defaultval) {
		boolean ret = defaultval;
		// A value of another plist type under the key throws ClassCastException here. Only a null
		// result falls back to defaultval.
		NSNumber obj = (NSNumber) getValueObject(key);
		if (obj != null) 
			ret = obj.boolValue();
		else
			Hotspot.hotspotLog(TAG, "getValueBoolean() key not found: " + key);

		return ret;
	}
	
 	/*
	 * return the dictionary found with key.  Note key MUST
     * be tested to exist using keyExists() prior
	 */
	synchronized public NSDictionary getValueDictionary(String key) {
		return (NSDictionary)getValueObject(key);
	}
 
	/*
	 * return the double value found with key. Note key MUST
     * be tested to exist using keyExists() prior. Returns
     * -1 for not found
	 */

	synchronized public double getValueDouble(String key) {
		// -1 is indistinguishable from a stored -1. Use keyExists or the two-argument form to tell
		// them apart.
		return getValueDouble(key, -1);
	}
	
	/*
	 * return the double value found with key. 
	 */
	synchronized public double getValueDouble(String key, double defaultval) {
		
		double ret = defaultval;
		NSNumber obj = (NSNumber) getValueObject(key);
		if (obj != null)
			ret = obj.doubleValue();
		else
			Hotspot.hotspotLog(TAG, "getValueDouble() key not found: " + key);

		return ret;

	}
	
    /**
     * Parses the flat xml string stored under key.
     * 
     * @param key
     *            policy key of the flat xml string.
     * @return the parsed keyvalue pairs
     */
    public HashMap<String,HashMap<String,String>> getValueFlatXml(String key){
        String encoded = getValueString(key);
        return parseFlatXml(encoded);
    }
    
 	/*
	 * return the integer value found with key. Note key MUST
     * be tested to exist using keyExists() prior. Returns
     * -1 for not found
	 */
	public int getValueInteger(String key) {
		return getValueInteger(key, -1);
	}
	
	/*
	 * return the integer value found with key. Return defaultval value
	 * if not found
	 *	 
	 */
	synchronized public int getValueInteger(String key, int defaultval) {
		
		int ret = defaultval; // return the default
		// intValue truncates. A real 2.9 gives 2, and a long beyond the int range is cut down by
		// the library's conversion.
		NSNumber obj = (NSNumber) getValueObject(key);
		if (obj != null)
			ret = obj.intValue();
		else
			Hotspot.hotspotLog(TAG, "getValueInteger() key not found: " + key);
		return ret;

	}

    synchronized public int getValueIntegerDefault(String key) {
        int ret = -1;
        // Reads only the asset defaults, bypassing overrides, the user policy and the downloaded
        // config. Returns -1 when the key is absent.
        NSNumber obj = (NSNumber) getValueObjectDefault(key);
        if (obj != null) {
            ret = obj.intValue();
        }
        return ret;
    }
	
 	/*
	 * return the long  value found with key. Note key MUST
     * be tested to exist using keyExists() prior. Returns
     * -1 for not found
	 */
	public long getValueLong(String key) {
		return getValueLong(key, -1);
	}
	
	/*
	 * return the long  value found with key. 
	 */
	synchronized public long getValueLong(String key, long defaultval) {
		
		long ret = defaultval;
		NSNumber obj = (NSNumber) getValueObject(key);
		if (obj != null)
			ret = obj.longValue();
		else
			Hotspot.hotspotLog(TAG, "getValueLong() key not found: " + key);

		return ret;

	}
	
 
	/*
	 * return the string value found with key.  Note key MUST
     * be tested to exist using keyExists() prior
	 */
	synchronized public String getValueString(String key) {
		return getValueString(key, null);
	}
	
	/*
	 * return the string value found with key. Note key MUST
     * be tested to exist using keyExists() prior
	 */
	synchronized public String getValueString(String key, String defaultval) {
		
   	 	String stringreturn =  defaultval;
	
		NSString obj = (NSString) getValueObject(key);
		if (obj != null) 
			stringreturn = obj.toString();
		else
			Hotspot.hotspotLog(TAG, "getValueString() key not found: " + key);
		return stringreturn;
	}
	
	/*
	 * return true if key may be set by user
	 * (uses the the locally configured tertiary Field from the first level config) 
	 */
	public boolean isUserSettable(String key) {
		
		boolean usersets = false;
		// refresh current policy in case policy name changed
		refreshCurrentPolicy();
		
        // check to see if the client has override on or off 
    	// allow users to change local policy if they have been granted access
    	// check current policy (if not "default") for "local-policy-override"
    	NSObject override = mCurrentPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
    	if (override == null) {
			// if current policy is not "default", check "default" policy for "local-policy-override"
			if ((mCurrentPolicyName != null) && (!mCurrentPolicyName.equals(DEFAULT_POLICY))) {
				NSDictionary defaultdict = (NSDictionary) mAllPolicy.objectForKey(DEFAULT_POLICY);
				if (defaultdict != null)
					override = defaultdict.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
			}
			if (override == null) {
				// if "default" does not have "local-policy-override", check tertiary default policy 
				override = mClientDefaultPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
			}
		}

    	// Here a non-NSNumber override value throws out of isUserSettable, unlike getValueObject,
    	// which swallows it. The null test on number is redundant after the outer check.
    	boolean localoverrideon = false;
    	
    	if (override != null) {
    		NSNumber number = (NSNumber) override;
    		if (number != null)
    			localoverrideon = number.boolValue();
    	}
		
    	String[] userdefaults = null;
    	
    	// The lookup order mirrors getValueObject. Note that with override on and the current
    	// policy already "default", the asset list is tried first and the config's "default" is
    	// never read a second time.
    	if (localoverrideon) {
    		// check tertiary default policy for key
    		userdefaults = getUserConfigPolicy(mClientDefaultPolicy, KEY_USER_CONFIGURABLE_POLICY);
    		if (userdefaults == null) {
    			// if tertiary default does not have key, check first level policy (now in current
    			// policy dictionary) for key
    			userdefaults = getUserConfigPolicy(mCurrentPolicy, KEY_USER_CONFIGURABLE_POLICY);
    			// if current policy does not have key (and current policy is not "default" ), check
    			// "default" policy from policy dictionary for key 
    			if (userdefaults == null) {
    				if ((mCurrentPolicyName != null) && (!mCurrentPolicyName.equals(DEFAULT_POLICY))) {
    					NSDictionary defaultdict = (NSDictionary) mAllPolicy.objectForKey(DEFAULT_POLICY);
    					if (defaultdict != null)
    						userdefaults = getUserConfigPolicy(defaultdict, KEY_USER_CONFIGURABLE_POLICY);
    				}
    			}
    		} 	
    	} else {
        	// check current policy (first level) for key
    		userdefaults = getUserConfigPolicy(mCurrentPolicy, KEY_USER_CONFIGURABLE_POLICY);
    		// if policy_name key not found, check default
    		if (userdefaults == null) {
    			if ((mCurrentPolicyName != null) && (!mCurrentPolicyName.equals(DEFAULT_POLICY))) {
    				NSDictionary defaultdict = (NSDictionary) mAllPolicy.objectForKey(DEFAULT_POLICY);
    				if (defaultdict != null) {
    					userdefaults = getUserConfigPolicy(defaultdict, KEY_USER_CONFIGURABLE_POLICY);
    					// The asset defaults are consulted only when a "default" dictionary exists
    					// in the config. If the named policy is not "default" and the config has
    					// no "default" entry, userdefaults stays null and nothing is
    					// user-settable.
    					if (userdefaults == null)
    						userdefaults = getUserConfigPolicy(mClientDefaultPolicy, KEY_USER_CONFIGURABLE_POLICY);
    				}
    			} else {
    				userdefaults = getUserConfigPolicy(mClientDefaultPolicy, KEY_USER_CONFIGURABLE_POLICY);
    			}
    		}
    	}
		
		// getUserConfigPolicy returns an empty array, not null, for a present value of another
		// type or one that fails part way. An empty list stops the fallback chain above and makes
		// every key unsettable.
		if (userdefaults != null) {
    		for (int i = 0; i < userdefaults.length; i++)
    			if ((key.equals(userdefaults[i]))) {
    				usersets = true;
    				break;
    			}
    	}
    			
		return usersets;
	}
	
	/*
	 * return true if key exists in the user or current policy
	 */
	public boolean keyExists(String key) {
		return keyExists(key, false);
	}
	
	/*
	 * return true if key exists in the user or current policy. If toDefault
	 * is set, the tertiary default policy is searched as well.
	 * NOTE: current policy must be refreshed to get the most
	 * recent values.
	 */
	public boolean keyExists(String key, boolean toDefault) {
		boolean realval = true;
		
		// Reads mUserPolicy and mCurrentPolicy as they stand, without refreshCurrentPolicy() and
		// without synchronization, so a policy-name change made outside setPolicyName is not seen
		// here until a getter or isUserSettable runs. It checks presence only, ignoring the
		// local-policy-override and user-configurable rules that the getters apply, and it never
		// consults the PolicyOverride list.
		if ((mUserPolicy.objectForKey(key) == null) &&
           (mCurrentPolicy.objectForKey(key) == null)) {
           if (toDefault) {
               if (mClientDefaultPolicy.objectForKey(key) == null)
                   realval = false;
           } else {
               realval = false;
           }
        }
		return realval;
	}
	
	public synchronized void loadPolicy() throws PropertyListFormatException, IOException, ParseException, ParserConfigurationException, SAXException {
		
		// always load the tertiary default policy
		loadClientDefaultPolicy();
		// load the user policy
		loadUserPolicy();
		
		File policyFile = new File(getConfigFileName());
		
		// try and load a valid config file, otherwise load blank policy
		if (policyFile.exists()) {
			// A config that fails to parse, or whose root is not a dictionary, is logged and
			// replaced by a blank policy.
			NSDictionary parsed = null;
			try {
				parsed = (NSDictionary)  PropertyListParser.parse(policyFile);
			} catch (Exception exp) {
				Hotspot.hotspotLogStackTrace(TAG, exp);
			}
			mAllPolicy = (parsed != null) ? parsed : new NSDictionary();
			//can find policy by name  
			mCurrentPolicy = (NSDictionary) mAllPolicy.objectForKey(getPolicyName());
			mCurrentPolicyName = getPolicyName();
			// if not found check default 
			if (mCurrentPolicy == null) {
				mCurrentPolicy = (NSDictionary) mAllPolicy.objectForKey(DEFAULT_POLICY);
				mCurrentPolicyName = DEFAULT_POLICY;
				if (mCurrentPolicy == null) {
					mCurrentPolicyName = null;
					mCurrentPolicy = new NSDictionary(); // blank policy 
				}
			}			
		} else {
			mAllPolicy = new NSDictionary(); // blank policy
			mCurrentPolicy = new NSDictionary(); // blank policy
		}
		
	}
	
	/**
     * A simple flat xml parser.
     *
     * Format: <KEY key1="value1" key2="value2" />
     */
    public final HashMap<String,HashMap<String,String>> parseFlatXml(String xml) {
        HashMap<String,HashMap<String,String>> dictionary = new HashMap<String,HashMap<String,String>>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            // A null xml, such as from a missing key via getValueFlatXml, is passed straight to
            // StringReader, which throws NullPointerException; that exception is not among those
            // caught below.
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            HashMap<String,String> keyvalue = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    Hotspot.hotspotLog(TAG, "Start document");
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    Hotspot.hotspotLog(TAG, "End document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    // Only the first open tag with attributes is kept. A tag with no attributes
                    // resets keyvalue to null, so the next start tag becomes the candidate
                    // instead, e.g. a root tag wrapping entries.
                    if (keyvalue == null) {
                        Hotspot.hotspotLog(TAG, "Start tag " + xpp.getName());
                        keyvalue = new HashMap<String, String>();
                        int atrsize = xpp.getAttributeCount();
                        Hotspot.hotspotLog(TAG,"attr count =  " + atrsize);
                        if (atrsize == 0)
                            keyvalue = null;
                        for (int i = 0; i < atrsize; i++) {
                            String key = xpp.getAttributeName(i);
                            String value = xpp.getAttributeValue(i);
                            if ((key != null) && (value != null)) {
                                keyvalue.put(key, value);
                            }

                        }
                    } else {
                        Hotspot.hotspotLog(TAG, "Non flat xml not supported - ignoring"  + xpp.getName());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (keyvalue != null) {
                        // The entry is stored under the name of the closing tag and keyed by tag
                        // name, so a later element with the same name replaces an earlier one.
                        dictionary.put(xpp.getName(), keyvalue);
                        keyvalue = null;
                    }
                }

                eventType = xpp.next();
            }
        } catch(XmlPullParserException e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        } catch (IOException e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        return dictionary;

    }
    
	/*
	 * recall and reload the client policy that may have changed.
	 * return true if success
	 */
	synchronized public boolean reloadPolicy() {
		
		boolean ret = true;
		
		// Every field is cleared before loading, so a failed load can leave some of them null.
		// getValueObject then answers null for every key until a later reload succeeds.
		if (mAllPolicy != null) mAllPolicy = null;
		if (mClientDefaultPolicy != null) mClientDefaultPolicy = null;
		if (mUserPolicy != null) mUserPolicy = null;
		if (mCurrentPolicy != null) {
			mCurrentPolicy = null;
			mCurrentPolicyName = null;
		}
		
		try {
			// load the config.plist file found in the files dir
			loadPolicy();
			refreshCurrentPolicy();

			// Overrides are reloaded only if loadPolicy did not throw. On failure they keep their
			// old state while the plist fields were cleared.
			for (int i = 0; i < mPolicyOverride.size(); i++) {
				mPolicyOverride.get(i).reloadPolicy();
			}
				
		} catch (Exception exp1) {
			ret = false;
		} finally {
			// An empty current policy counts as failure even when loading succeeded, for example
			// when the config file is missing or has neither the named policy nor "default".
			if ((mCurrentPolicy == null) || (mCurrentPolicy.count() == 0)) {
				ret = false;
			}
		}
		
		if (!ret) {
			Hotspot.hotspotLog(TAG, "failed to reloaded policy");
		} else {
			Hotspot.hotspotLog(TAG, "reloaded policy");
		}
		
		return ret;
	}
	
	/*
	 * remove key from user local policy
	 *
	 * @return true if success
	 */
	synchronized public boolean removeValue(String key) {
		
		boolean removed = false;
		
		// verify that key is user settable
		if (isUserSettable(key)) {
			// remove key from the user dict
			mUserPolicy.remove(key);
			try {
				saveUserPolicy();
				removed = true;
			} catch (Exception exp) {
				Hotspot.hotspotLogStackTrace(TAG, exp);
			}
		}

		return removed;	
		
	}
	
    /*
     * Set the policy name into shared prefs
     * @param policy_name
     *            The policy name for hotspot service.
     */
    public void setPolicyName(String policy_name) {

    	// Not synchronized, unlike the setters, so it can race with a lookup running in another
    	// thread.
    	SharedPreferences.Editor settings = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE).edit();
    	settings.putString(SETTINGS_POLICY_NAME, policy_name);
    	// commit() writes synchronously, so the refresh below and later lookups see the new name
    	// at once.
    	settings.commit();
    	//refresh current policy
    	refreshCurrentPolicy();
     }
 	
	/*
	 * store boolean value in user local policy
	 *
	 * @return true if success
	 */
	synchronized public boolean setValueBoolean(String key, boolean value) {
		
		boolean stored = false;
		
		// verify that key is user settable
		if (isUserSettable(key)) {
			// add key/value to the policy dict
			mUserPolicy.put(key, new Boolean(value));
			try {
				saveUserPolicy();
				stored = true;
			} catch (Exception exp) {
				Hotspot.hotspotLogStackTrace(TAG, exp);
			}
		}

		return stored;		
	}
 

	/*
	 * store double value in user local policy
	 *
	 * @return true if success
	 */
	synchronized public boolean setValueDouble(String key, double value) {
		
		boolean stored = false;
		
		// verify that key is user settable
		if (isUserSettable(key)) {
			// add key/value to the policy dict
			mUserPolicy.put(key, new Double(value));
			try {
				saveUserPolicy();
				stored = true;
			} catch (Exception exp) {
				Hotspot.hotspotLogStackTrace(TAG, exp);
			}
		}

		return stored;		
	}
	
	
	/*
	 * store integer value in user local policy
	 *
	 * @return true if success
	 */
	synchronized public boolean setValueInteger(String key, int value) {
		
		boolean stored = false;
		
		// verify that key is user settable
		if (isUserSettable(key)) {
			// add key/value to the policy dict
			mUserPolicy.put(key, new Integer(value));
			try {
				saveUserPolicy();
				stored = true;
			} catch (Exception exp) {
				Hotspot.hotspotLogStackTrace(TAG, exp);
			}
		}

		return stored;		
	}

	/*
	 * store long value in user local policy
	 *
	 * @return true if success
	 */
	
	synchronized public boolean setValueLong(String key, long value) {
		
		boolean stored = false;
		
		// verify that key is user settable
		if (isUserSettable(key)) {
			// add key/value to the policy dict
			mUserPolicy.put(key, new Long(value));
			try {
				saveUserPolicy();
				stored = true;
			} catch (Exception exp) {
				Hotspot.hotspotLogStackTrace(TAG, exp);
			}
		}

		return stored;		

	}
 
	/*
	 * store string value in user local policy
	 *
	 * @return true if success
	 */
	
	synchronized public boolean setValueString(String key, String value) {
		
		boolean stored = false;
		
		// verify that key is user settable
		if (isUserSettable(key)) {
			// add key/value to the policy dict
			mUserPolicy.put(key, value);
			try {
				saveUserPolicy();
				stored = true;
			} catch (Exception exp) {
				Hotspot.hotspotLogStackTrace(TAG, exp);
			}
		}

		return stored;		
	}
 
	/*
	 * return the full config dict as a string
	 */
	@Override
	synchronized public String toString() {
		String ret;
		String[] firstkeys;
		
		NSDictionary root = mAllPolicy;

		ret = "Policy:\n";
		if (root != null) {
		
			firstkeys = root.allKeys();
			
			for (String key1 : firstkeys) {
				// Assumes every top-level value is a dictionary. Any other type throws
				// ClassCastException, and policy names are not printed.
				NSDictionary first = (NSDictionary) root.objectForKey(key1); 
				String[] keys = first.allKeys();			
				for (String key: keys) {
					NSObject obj = first.objectForKey(key);
					if (obj instanceof NSDictionary){
						ret += "\n  key = " + key + " value = " + dumpPolicyDictionary((NSDictionary) obj);
					} else if (obj instanceof NSArray) { 
						ret += "\n  key = " + key + " value = " + dumpPolicyArray((NSArray) obj);
					} else {
						ret += "\n  key = " + key + " value = " + obj.toString();
					}
				}
			}
		}
		
		return ret;
		
	}

}
