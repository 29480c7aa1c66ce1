package com.ixvirio.hotspot.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HotspotService is the background processing service for the hotspot
 * software.
 */
public class HotspotService extends Service {

	static Context mContext = null;
	Hotspot mHotspot = null;
	HotspotConnectionHistory mHotspotConnectionHistory = null;
	HotspotRadioControl mHotspotRadioControl = null;
	
	private boolean mIntentDisabledWifi = false;
	
	WiFiManager mWm = null;
	public boolean mEulaNoticeDisplayed = false;
	
	HotspotOftSeenStore mOftSeenStore = null;
	
	
	private String mTCSsid = null;
	private String mTCBssid = null;
	private Bundle mTCBundle = null;
	private boolean mDoingPassiveModeReport = false;

	private AtomicInteger mStartId = new AtomicInteger(0);
	
	private int numAPStateChangeReceived = 1; // toggles so that only every second AP state change is handled
	
	HotspotPolicy mHotspotPolicy = null;

	private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
	private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
	private NetworkInfo mNetworkStateChangeInfo;

	private HotspotSessionReporter mSessionReporter;
    private static MobileAnalyticsManager mAwsAnalytics;  
    
    
    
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
 				hotspotNotificationManager.displayTCNotification(selectMessage("old_hotspot_tc_notification","R.string.hotspot_tc_notification"), CoreUtils.unhexString(mTCSsid), iconId,mTCBundle);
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
					boolean triggered = mHotspotRadioControl.triggerEnableWifi(2, false);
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
				mHotspotRadioControl.triggerEnableWifi(8,false);
			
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
			if(mHotspotRadioControl.triggerEnableWifi(2, false))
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
								mHotspotRadioControl.triggerDisableWifi(2);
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
			mHotspotRadioControl.triggerDisableWifi(11);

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
				boolean scanningNeeded = mHotspotRadioControl.triggerEnableWifi(3, false); 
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
			if (alarmType == 3) {
				mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
			} else if (alarmType == 4  || alarmType == 5)   {	 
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
				if (Build.VERSION.SDK_INT > 22) {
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
}
