package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.util.Log;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	static Context mContext = null;
	private static Object mThreadWaitObj = new Object();
	private static AtomicBoolean mNetworkStateChange 
			= new AtomicBoolean(false);
	private static final AtomicBoolean wasSignalled =
			new AtomicBoolean(false);
	private HotspotBroadcastReceiver mBroadcastReceiver;
	Hotspot mHotspot = null;
	private HotspotScheduler mHotspotScheduler = null;
	private boolean mDoHotspotLogin = false;
	private boolean mDoHotspotLogout = false;
	private boolean mScanResultsAvail = false;
	private AtomicBoolean mLocationAvail = new AtomicBoolean(false);
	private boolean mServiceStopRequested = false;
	private boolean mTestNetwork = false;
	boolean mDisconnectOccurred = false;
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
	private HotspotQoE mHotspotQoE = null;
	AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	Timer mConnectToTimer = null;
	private boolean mClearBlacklist = false;
	boolean mProcessingFix = false;
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private boolean mRegistrationResultPending = false;
	private AtomicInteger mStartId = new AtomicInteger(0);
	private boolean mLoginRunning = false;
	HotspotPolicy mHotspotPolicy = null;
	HotspotMQueue mMq = null;
	private boolean mServiceLooperRun = true;
	private HotspotNetworkCallback mNetworkCallback;
	boolean mLoginSuccess;
	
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
				
				if (msg.what == 0) {
					onHandleIntent((Intent)msg.obj, msg.arg1);
					mOutstandingThreads.decrementAndGet();
					continue;
				}
				if (msg.what == 1) {
					mBroadcastReceiver.handleIntent(mContext, (Intent)msg.obj);
					mOutstandingThreads.decrementAndGet();
					continue;
				}
				if (msg.what == 2) {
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
									if (isVpnRegistered() == true) {
										mHotspotScheduler.cancelScheme(HotspotEnableABCTask.TYPE);
										mHotspotScheduler.schedule(new HotspotEnableABCTask());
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
		msg.what = 2;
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
		if (Build.VERSION.SDK_INT < 21) {
			return false;
		}
		if (mNetwork != null) {
			if (Build.VERSION.SDK_INT >= 23) {
				status = cm.bindProcessToNetwork(mNetwork);
				if (status == true) {
					LinkProperties lp = cm.getLinkProperties(mNetwork);
					Hotspot.hotspotLog("HotspotService", "DNS Servers: " +
							lp.getDnsServers().toString());
					mHotspot.hotspotSetDnsServers(lp.getDnsServers());

				}
			} else {
				if (Build.VERSION.SDK_INT >= 21) {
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
		if (Build.VERSION.SDK_INT >= 23) {
			status = cm.bindProcessToNetwork(null);
		} else {
			if (Build.VERSION.SDK_INT >= 21) {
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
		SharedPreferences settings = getSharedPreferences("hotspot", 0);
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
		SharedPreferences settings = getSharedPreferences("hotspotservice", 0);
		// Auto-connect is on by default when the preference has never been set.
		return(settings.getBoolean("auto-connect", true));
	}
	
}
