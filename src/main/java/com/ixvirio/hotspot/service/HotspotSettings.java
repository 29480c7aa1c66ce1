/*
 * Acts as a settings facade over the running HotspotService singleton, reading and writing user
 * options through the service's policy, radio control and analytics reporter, an EasyWiFiManager,
 * and a private "hotspotservice" SharedPreferences file. The constructor opens the preferences and
 * tries to build the manager. Methods that need the manager retry that build on each call until
 * the manager reports a connection. Each setter first reports the toggle to analytics when a
 * reporter is available, then applies the change, and logs any exception rather than throwing it.
 * The show* and about methods launch activities, most of them named by class strings looked up
 * through ResourceHelper.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.ixvirio.hotspot.bha.BlackholeSettingsActivity;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class HotspotSettings {

	private static final String TAG = "HotspotSettings";
	
	/**
	 * Assigned only by connectService when a service instance exists; it stays null before that,
	 * which isCvnEnabled and emptyPreferredList test for directly.
	 */
	private EasyWiFiManager mEasyWiFi;
	private final SharedPreferences mSP;
	/**
	 * One editor is shared by every writer in this class, so values put on it are persisted only
	 * when some later commit runs.
	 */
	private final SharedPreferences.Editor mSPE;
	private Context mContext;

	/**
	 * Flipped by the manager callbacks. Guards of the form !mServiceConnected && !connectService()
	 * skip the rebuild once connected, and otherwise treat a successful rebuild as enough to
	 * proceed before the callback fires.
	 */
	boolean mServiceConnected;
	
	final static public String KEY_ABOUT = "ixvirio_about";
	final static public String KEY_AUTO_CONNECT = "auto_connect";
	final static public String KEY_BLACKHOLE_AVOIDANCE = "blackhole_avoidance";
	final static public String KEY_BLACKHOLE_CLEAR_SIGNIN = "blackhole_clear_signin";
	final static public String KEY_BLACKHOLE_NOTIFICATION_ENABLED = "blackhole_notification_enabled";
	final static public String KEY_IXVIRIO_TNCS = "terms_of_service";
	final static public String KEY_IXVIRIO_UUID = "ixvirio_uuid";
	final static public String KEY_IXVIRIO_VERSION = "ixvirio_version";
	final static public String KEY_EASYWIFI_ENABLE = "wifi_hotspot_enable_easywifi";
	final static public String KEY_EVAL_LEARNING_MODE = "eval_learning_mode";
	final static public String KEY_HELP = "ixvirio_help";
	final static public String KEY_HOME_NETWORK = "home_network_wizard";
	final static public String KEY_HND_ENABLED = "hnd_enabled";
	final static public String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
	final static public String KEY_PERSONAL_ACCOUNTS = "wifi_hotspot_personal_accounts";
	final static public String KEY_RADIO_CONTROL = "radio_control";
	final static public String KEY_REPORT_LOCATION_ENABLE = "wifi_hotspot_report_locations";
	final static public String KEY_USAGE_SUMMARY = "usage_summary_pref";
	final static public String KEY_VENUE_MESSAGE = "venue_message_pref";
	final static public String KEY_HYSTERESIS = "hysteresis";
	
	public static final String SETTINGS_BUNDLE = "settings-bundle";
	public static final String AUTO_CONNECT_SHUTDOWNS = "auto_connect_shutdowns";
	public static final String DISABLED_BY_PEER = "disabled-by-peer";

	public HotspotSettings(Context context) {
		mContext = context;
		// HotspotStatsUpdateTask opens the same "hotspotservice" file to store its accumulated run
		// time.
		mSP = mContext.getSharedPreferences("hotspotservice",	Context.MODE_PRIVATE);
		mSPE = mSP.edit();

		// The result is ignored; if no service is running yet, later calls retry through
		// connectService.
		connectService();
	}
	
	/**
	 * Returns true whenever HotspotService.getInstance() is non-null, and each such call replaces
	 * mEasyWiFi with a newly constructed manager.
	 */
	private boolean connectService() {
		boolean serviceAvailable = false;
		
		HotspotService hotspotService = HotspotService.getInstance();
		if (hotspotService != null) {
			mEasyWiFi = new EasyWiFiManager(hotspotService,
					new EasyWiFiManagerCallbacks() {
						@Override
						public void serviceConnected() {
							mServiceConnected = true;
							// Calls settingsChanged only after the manager reports the connection,
							// not at construction.
							settingsChanged();
						}

						@Override
						public void serviceDisconnected() {
							mServiceConnected = false;
						}
			});

			serviceAvailable = true;
		}
		else {
			Hotspot.hotspotLog(TAG, "No service running in HotspotSettings.<init>");
		}		
	
		return serviceAvailable;
	}
	
	/**
	 * A null service instance makes the call throw; the exception is caught and logged, and null
	 * is returned, so callers must null-check.
	 */
	private AnalyticsReporter getAnalyticsReporter() {
		AnalyticsReporter reporter = null;
		try {
			reporter = HotspotService.getInstance().getAnalyticsReporter();
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Unable to get analytics reporter instance");
		};
		return reporter;
	}
	
	/**
	 * Returns null when the service or its policy is unavailable. Callers wrap its use in try
	 * blocks, so the resulting exception falls back to their default.
	 */
	private HotspotPolicy getPolicy() {
		HotspotPolicy policy = null;
		try {
			policy = HotspotService.getInstance().getHotspotPolicy();
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Unable to get policy instance");
		};
		return policy;
	}
	
	/**
	 * The "signup-complete" flag defaults to false and is passed along when the Easy WiFi network
	 * is toggled.
	 */
	private boolean isSignupComplete() {
		boolean signupComplete = false;
		
		try {
			signupComplete = mSP.getBoolean("signup-complete", false);
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isSignupComplete(): " + e.toString());
		}
		
		return signupComplete;
	}
	
	/**
	 * The target class name comes from the "intro_sequence_activity_class" resource, and the extra
	 * marks that the intro was opened from About.
	 */
	public void about() {
		Intent introActivityIntent = new Intent();
		String introActivityClass = ResourceHelper
				.getString(mContext, "intro_sequence_activity_class");

		introActivityIntent.putExtra("fromAbout", true);
		introActivityIntent.setClassName(mContext.getPackageName(), introActivityClass);
		mContext.startActivity(introActivityIntent);
	}
	
	/**
	 * Builds a space-separated list of shutdown times in milliseconds, with the newest first. For
	 * example, a stored "1000" becomes "2000 1000" when called at time 2000. A missing entry
	 * starts the list with a single value.
	 */
	public void addAutoConnectShutdown() {
		try {
			String shutdowns = mSP.getString(AUTO_CONNECT_SHUTDOWNS, null);
			if (shutdowns != null) {
				mSPE.putString(AUTO_CONNECT_SHUTDOWNS, "" + System.currentTimeMillis() + " " + shutdowns);
			}
			else {
				mSPE.putString(AUTO_CONNECT_SHUTDOWNS, "" + System.currentTimeMillis());
			}
			mSPE.commit();
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in addAutoConnectShutdown(): " + e.toString()); 
		}
	}
	
	/**
	 * If the manager is null or any step throws, the exception is only logged and no toast is
	 * shown.
	 */
	public void copyUuidToClipboard() {
		try {
			ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(mEasyWiFi.uuid());
			
			String copied = ResourceHelper.getString(mContext, "uuid_copied_to_clipboard");	
    		Toast.makeText(mContext, copied, Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in copyUuidToClipboard(): " + e.toString()); 
		}
	}
	
	/**
	 * Each setter is called in turn, so every disabled option is also reported to analytics.
	 * Nothing is changed when no service can be reached.
	 */
	public void disableAllSettings() {
		if (!mServiceConnected && !connectService()) {
			Hotspot.hotspotLog(TAG, "No service available in HotspotSettings.disableAllSettings()");
		}
		else {
			Hotspot.hotspotLog(TAG, "disabled all settings");
			setCvnEnabled(false);
			setLocationReportingEnabled(false);
			setNotificationsEnabled(false);
			setHndEnabled(false);
			setRadioControlEnabled(false);
			setEvalLearningModeEnabled(false);
			mSPE.putBoolean("report-locations", false);
		}
	}
	
	public void emptyPreferredList() {
		if (mEasyWiFi != null) {
			mEasyWiFi.emptyPreferredList(-1, true);
		}
		else {
			Hotspot.hotspotLog(TAG, "No service available in emptyPreferredList()");
		}
	}
	
	/**
	 * Delegates to the manager's login once a service is reachable, and only logs otherwise.
	 */
	public void forceLogin() {
		if (!mServiceConnected && !connectService()) {
			Hotspot.hotspotLog(TAG, "No service connection available in forceLogin()");
		}
		else {
			mEasyWiFi.login();
		}
	}
	
	/**
	 * Returns a fixed placeholder when no service can be reached. When the manager's uuid is
	 * empty, it substitutes the "status_unavailable" resource text and appends " passive" if the
	 * "passive" preference is set; that preference defaults to the "passive_mode_default"
	 * resource.
	 */
	public String getUuidPrefString() {
		String uuidPref = null;

		if (!mServiceConnected && !connectService()) {
			uuidPref = "<uuid unavailable>";
		}
		else {
			uuidPref = mEasyWiFi.uuid();
			Boolean passiveModeDefault = ResourceHelper.getBoolean(mContext, "passive_mode_default");
			boolean passiveMode = mSP.getBoolean("passive", passiveModeDefault);
			String passiveModeStr = passiveMode ? " passive" : "";
			if (uuidPref.length() == 0) {
				uuidPref = ResourceHelper.getString(mContext, "status_unavailable");
				uuidPref += passiveModeStr;
			}
		}
	
		return uuidPref;
	}
	
	/**
	 * Falls back to "<unavailable>" when no service can be reached, otherwise returns the
	 * manager's version string.
	 */
	public String getVersion() {
		String rv;
		if (!mServiceConnected && !connectService()) {
			rv = "<unavailable>";
		}
		else {
			rv = mEasyWiFi.version();
		}

		return rv;
	}

	/**
	 * Reports false when there is no service, because the null instance throws and the catch keeps
	 * the default.
	 */
	public boolean isAutoConnectEnabled() {
		boolean autoConnectEnabled = false;
		try {
			autoConnectEnabled = HotspotService.getInstance().autoConnectEnabled(); 
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "No service available in isAutoConnectEnabled()");
		}
		
		return autoConnectEnabled;
	}

	public boolean isCvnEnabled() {
		return mEasyWiFi != null ? mEasyWiFi.getEasyWiFiNetworkEnabled() : false;
	}

	/**
	 * Reads the "eval-learning-mode" policy value, and yields false when the policy is
	 * unavailable.
	 */
	public boolean isEvalLearningModeEnabled() {
		boolean learningEnabled = false;
		try {		
			learningEnabled = getPolicy().getValueBoolean("eval-learning-mode");
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isEvalLearningModeEnabled(): " + e.toString());
		}
		
		return learningEnabled;
	}

	/**
	 * Backed by the "net-detect-enabled" policy value, which is the same key setHndEnabled writes.
	 */
	public boolean isHndEnabled() {
		boolean hndEnabled = false;
		try {
			hndEnabled = getPolicy().getValueBoolean("net-detect-enabled");
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isHndEnabled(): " + e.toString());
			}
		return hndEnabled;
	}

	/**
	 * Unlike the policy-backed getters, this one defaults to true when the "report-locations"
	 * preference has never been written.
	 */
	public boolean isLocationReportingEnabled() {
		boolean locationReportingEnabled = false;
		try {
			locationReportingEnabled = mSP.getBoolean("report-locations", true);
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isLocationReportingEnabled: " + e.toString()); 
		}
		return locationReportingEnabled;
	}

	/**
	 * Reads the "notifications-enabled" policy value, and yields false if the policy is missing.
	 */
	public boolean isNotificationsEnabled() {
		boolean notificationsEnabled = false;
		
		try {
			notificationsEnabled = getPolicy().getValueBoolean("notifications-enabled");
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isNotificationsEnabled(): " + e.toString());
		}
		
		return notificationsEnabled;
	}

	/**
	 * Reads the live radio-control state from the service, not a stored preference; it is false
	 * when the service is unavailable.
	 */
	public boolean isRadioControlEnabled() {
		boolean radioControlEnabled = false;

		try {
			radioControlEnabled = HotspotService.getInstance().getHotspotRadioControl().isRadioControlOn();
		} 
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isRadioControlEnabled(): " + e.toString());
		}
		
		return radioControlEnabled;
	}

	/**
	 * Whether the user may change a key is decided by the policy; false is returned when the
	 * policy is unavailable.
	 */
	public boolean isUserSettable(String key) {
		boolean userSettable = false;

		try {
			userSettable = getPolicy().isUserSettable(key);
		} 
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isUserSettable(): " + e.toString());
		}
		
		return userSettable;
	}

	/**
	 * Each getter applies its own fallback, so a partly available service still logs a value for
	 * every line.
	 */
	public void print() {
		if (!mServiceConnected && !connectService()) {
			Hotspot.hotspotLog(TAG, "No service in print()");
		}
		else {
			Hotspot.hotspotLog(TAG, "isCvnEnabled: " + isCvnEnabled());
			Hotspot.hotspotLog(TAG, "isAutoConnectEnabled: " + isAutoConnectEnabled());
			Hotspot.hotspotLog(TAG, "isLocationReportingEnabled: " + isLocationReportingEnabled());
			Hotspot.hotspotLog(TAG, "isNotificationsEnabled: " + isNotificationsEnabled());
			Hotspot.hotspotLog(TAG, "isHndEnabled: " + isHndEnabled());
			Hotspot.hotspotLog(TAG, "isEvalLearningModeEnabled: " + isEvalLearningModeEnabled());
			Hotspot.hotspotLog(TAG, "isRadioControlEnabled: " + isRadioControlEnabled());
		}
	}
	
	public boolean serviceConnected() {
		return mServiceConnected;
	}
	
	/**
	 * The analytics report happens before the change is applied, so it is sent even if the service
	 * call then fails.
	 */
	public void setAutoConnectEnabled(boolean enable) {
		AnalyticsReporter reporter = getAnalyticsReporter();
		if (reporter != null) {
			reporter.settingPressed(KEY_AUTO_CONNECT, enable);
		}
		
		try {
			HotspotService.getInstance().setAutoConnectEnabled(enable);
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in setAutoConnectEnabled(): " + e.toString());
		}
	}

	/**
	 * Returns the manager's result from the toggle, and false when no service is reachable or any
	 * step throws.
	 */
	public boolean setCvnEnabled(boolean enable) {
		boolean updated = false;
		
		if (!mServiceConnected && !connectService()) {
			Hotspot.hotspotLog(TAG, "No service available in HotspotSettings.setCvnEnabled()");
		}
		else {
			try {
				AnalyticsReporter reporter = getAnalyticsReporter();
				reporter.settingPressed(KEY_EASYWIFI_ENABLE, enable);
					
				Hotspot.hotspotLog(TAG, "cvn enabled :" + enable);
				
				HotspotPolicy policy = getPolicy(); 
				// The policy stores the inverse flag, so enabling writes cvn-disabled = false.
				policy.setValueBoolean("cvn-disabled", !enable);
				boolean result = mEasyWiFi.setEasyWiFiNetworkEnabled(enable, isSignupComplete());
				
				if (enable)
					Hotspot.hotspotLog(TAG, "enabling the cvn");
				else {
					Hotspot.hotspotLog(TAG, "disabling the cvn");
					// Disabling also empties the preferred list, using the same arguments as
					// emptyPreferredList.
					mEasyWiFi.emptyPreferredList(-1, true);
				}
				updated = result;
			}
			catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in setCvnEnabled(): " + e.toString());
			}
		}

		
		return updated;
	}

	public void setEvalLearningModeEnabled(boolean enable) {
		AnalyticsReporter reporter = getAnalyticsReporter();
		if (reporter != null) {
			reporter.settingPressed(KEY_EVAL_LEARNING_MODE, enable);
		}

		try {
			HotspotPolicy policy = getPolicy(); 
			policy.setValueBoolean("eval-learning-mode", enable);
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in setEvalLearningModeEnabled(): " + e.toString());
		}
	}

	public void setHndEnabled(boolean enable) {
		AnalyticsReporter reporter = getAnalyticsReporter();
		if (reporter != null) {
			reporter.settingPressed(KEY_HND_ENABLED, enable);
		}

		try {
			HotspotPolicy policy = getPolicy(); 
			policy.setValueBoolean("net-detect-enabled", enable);
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in setHndEnabled(): " + e.toString());
		}
	}

	/**
	 * Delegates to HysteresisHelper with the context; this class keeps no state for the choice.
	 */
	public void setHysteresisType(boolean setFast) {
		HysteresisHelper.overrideHysteresis(mContext, setFast);
	}

	public void setLocationReportingEnabled(boolean enable) {
		AnalyticsReporter reporter = getAnalyticsReporter();
		if (reporter != null) {
			reporter.settingPressed(KEY_REPORT_LOCATION_ENABLE, enable);
		}

		// The value is committed immediately, so isLocationReportingEnabled sees it at once.
		if (mSPE != null) {
			mSPE.putBoolean("report-locations", enable);
			mSPE.commit();
		}
		else
			Hotspot.hotspotLog(TAG, "mSPE NULL in setLocationReportingEnabled()");
	}

	public void setNotificationsEnabled(boolean enable) {
    	AnalyticsReporter reporter = getAnalyticsReporter();
    	if (reporter != null) {
    		reporter.settingPressed(KEY_NOTIFICATIONS_ENABLED, enable);
    	}

    	try {
    		// The policy is written first, and then the service notification is hidden or shown to
    		// match. A null manager throws after the policy update and is only logged.
    		HotspotPolicy policy = getPolicy();
    		policy.setValueBoolean("notifications-enabled", enable);
    		if (!enable) {
    			mEasyWiFi.hideServiceNotification();
    		}
    		else {
    			mEasyWiFi.showServiceNotification();
    		}
    	}
    	catch (Exception e) {
    		Hotspot.hotspotLog(TAG, "Exception in setNotificationsEnabled(): " + e.toString());
    	}
	}

    /**
     * Applies the change through the service's radio control, the same object that
     * isRadioControlEnabled reads.
     */
    public void setRadioControlEnabled(boolean enable) {
    	AnalyticsReporter reporter = getAnalyticsReporter();
    	if (reporter != null) {
    		reporter.settingPressed(KEY_RADIO_CONTROL, enable);
    	}

    	try {
    		HotspotService.getInstance().getHotspotRadioControl().turnRadioControl(enable);
    	}
    	catch (Exception e) {
    		Hotspot.hotspotLog(TAG, "Exception in setRadioControlEnabled(): " + e.toString());
    	}
    }

	/**
	 * Called from the manager's serviceConnected callback, and does nothing in this class.
	 */
	public void settingsChanged() {
	}

	public void showBhaActivity() {
		Intent intent = new Intent().setClass(mContext, BlackholeSettingsActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Nothing is launched when the "global_eula_class" resource is null.
	 */
	public void showEulaActivity() {
		String eulaActivityClass = ResourceHelper.getString(mContext, "global_eula_class");
		if (eulaActivityClass != null) {
			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), eulaActivityClass);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * The package name is taken from the service rather than from mContext, so a missing service
	 * is caught and logged without launching anything.
	 */
	public void showHelpActivity() {
		try {
			String helpActivityClass = ResourceHelper.getString(mContext, "help_activity_class");
			
			if (helpActivityClass != null) {
				String packagename = HotspotService.getInstance().getPackageName();
				
				Intent intent = new Intent();
				intent.setClassName(packagename, helpActivityClass);
				mContext.startActivity(intent);
			}			
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in showHelpActivity(): " + e.toString());
		}
	}
		
	/**
	 * Nothing is launched when the "home_network_activity_class" resource is null.
	 */
	public void showHomeNetworkActivity() {
		String hnwActivityClass = ResourceHelper.getString(mContext, "home_network_activity_class");
		if (hnwActivityClass != null) {
			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), hnwActivityClass);
			mContext.startActivity(intent);
		}
	}

	/**
	 * As in showHelpActivity, the package comes from the service instance and failures are only
	 * logged.
	 */
	public void showPersonalAccounts() {
		try {
			String personalAccountsActivityClass = ResourceHelper.getString(mContext, "personal_accounts_activity_class");
			
			if (personalAccountsActivityClass != null) {
				String packagename = HotspotService.getInstance().getPackageName();
				
				Intent intent = new Intent();
				intent.setClassName(packagename, personalAccountsActivityClass);
				mContext.startActivity(intent);
			}			
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in showPersonalAccounts(): " + e.toString());
		}
	}

	public void showUsageSummaryPrefActivity() {
		Intent intent = new Intent().setClass(mContext, UsageSummarySettingsActivity.class);
		mContext.startActivity(intent);

	}

	public void showVenueMessagePrefActivity() {
		Intent intent = new Intent().setClass(mContext, VenueMessageSettingsActivity.class);
		mContext.startActivity(intent);
	}
}
