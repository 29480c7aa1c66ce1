/*
 * Decides whether the device should stay where it is or move between mobile data and WiFi, and
 * then carries out the move. Other code feeds in QoS scores, echo results and suppressed or
 * skipped flags through the setters. evaluateNetwork reads policy thresholds, records a running
 * decision and calls decideEvaluation. Off WiFi, decideEvaluation picks a managed or preferred
 * scan entry, ranks it against mobile in chooseBearer, and inserts or removes its network
 * configuration. On WiFi, it classifies the current network and may drop it to fall back to
 * mobile; every outcome goes through setDecision, while mBestNetwork, mSwitchDecisionTime and
 * mPreviousDecision carry over between runs.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dd.plist.NSObject;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.EchoResults;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The PolicyOverride methods add nothing: reloadPolicy is empty and objectForKey returns null, so
 * all policy values come from the service's HotspotPolicy.
 */
public class IntelligentNetworkManager implements HotspotPolicy.PolicyOverride {
	private static final String TAG = "IntelligentNetworkManager";
	/**
	 * Window in milliseconds (45 s) during which an earlier switch-to-WiFi decision is repeated
	 * unchanged; once it passes, a candidate that is still best is treated as failed and
	 * blacklisted.
	 */
	private static final long MAX_TIME_TO_SWITCH = (45 * 1000);

	/**
	 * Set by the QoS setters; switchingSuppressed picks the flag for the bearer in use, while
	 * mWiFiSkipped is checked whatever the bearer.
	 */
	private boolean mWiFiSuppressed = false;
	private boolean mMobileSuppressed = false;
	private boolean mWiFiSkipped = false;
	private boolean mMobileSkipped = false;

	/**
	 * Held weakly so this manager does not keep the service alive; get() returns null once the
	 * service is collected, and updatePolicy is the only method that tests for that.
	 */
	private WeakReference<HotspotService> mService;
	/**
	 * mCurrentMobileQoS is never below the policy "min-mobile-score" because setCurrentMobileQoS
	 * clamps it; mCurrentWifiQoS is also overwritten with the estimated score of the best
	 * candidate while off WiFi.
	 */
	private double mCurrentMobileQoS;
	private double mCurrentWifiQoS;
	private double mCurrentLinkScore;
	private double mCurrentRsrqScore;
	private double mCurrentRssiScore;
	/**
	 * Stored only to be handed back by the matching getters; nothing in the decision logic reads
	 * them.
	 */
	private double mLastSuppressedWifiDataRate;
	private double mLastSuppressedMobileDataRate;
	/**
	 * May be null; the report methods then send a null map in place of the echo data.
	 */
	private EchoResults mCurrentMobileEchoResults;
	private EchoResults mCurrentWifiEchoResults;

	/**
	 * Candidate picked by the last off-WiFi run, or null if none; kept between runs so the 45 s
	 * check can compare it with the new best entry.
	 */
	private ScanEntry mBestNetwork = null;
	/**
	 * Wall-clock time of the last switch-to-WiFi decision, -1 before the first one.
	 */
	private long mSwitchDecisionTime = -1;
	/**
	 * Snapshot of mDecision taken when a run starts with DECISION_RUNNING, so it holds the outcome
	 * of the previous evaluation.
	 */
	private int mPreviousDecision = -1;
	/**
	 * SharedPreferences key under which the user's connectivity slider is stored as a float.
	 */
	private static final String CONNECTIVITY_PREFERENCE = "abc-connectivity-preference";
	/**
	 * Decision codes that decisionString turns into text, notifyDecision into a notification and
	 * getEvalReasonFromINMDecision into an eval reason; DECISION_SKIPPED has no text case, so it
	 * shows as "Unknown".
	 */
	private static final int DECISION_RUNNING = 0;
	private static final int DECISION_SUPPRESSED = 1;
	private static final int DECISION_NO_MANAGED = 2;
	private static final int DECISION_SWITCHING_TO_WIFI = 3;
	private static final int DECISION_MANAGED_LTE = 4;
	private static final int DECISION_MANAGED_NON_LTE = 5;
	private static final int DECISION_UNMANAGED = 6;
	private static final int DECISION_MANUALLY_SELECTED = 7;
	private static final int DECISION_BOTH_BAD = 8;
	private static final int DECISION_SWITCHING_TO_MOBILE = 9;
	private static final int DECISION_MANAGED_WIFI = 10;
	private static final int DECISION_LOGGING_IN = 11;
	private static final int DECISION_SKIPPED = 12;
	private SwitchReporter mSwitchReporter;
	/**
	 * -1 and "Disabled" until setDecision runs for the first time.
	 */
	private int mDecision = -1;
	private String mDecisionString = "Disabled";
	/**
	 * Set on every setDecision call, RUNNING included; lastDecisionTime returns the epoch date
	 * until then.
	 */
	private long mLastTimeRun = 0;

	/**
	 * Static map from BSSID to the time it was first seen, shared by every instance;
	 * evalMessageOnHysteresis drops keys that are no longer in the scan list, and the concurrent
	 * map allows removal while iterating its key set.
	 */
	private static ConcurrentHashMap<String, Long> firstSeenCache = new ConcurrentHashMap<String, Long>();

	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_WIFI	 = 0;
	public static final int TYPE_MOBILE	 = 1;
	/**
	 * Written by chooseBearer and forced to TYPE_WIFI whenever an evaluation finds the device
	 * already on WiFi.
	 */
	private int mLastBearerChosen = TYPE_UNKNOWN;

	public IntelligentNetworkManager(HotspotService service) {
		mService = new WeakReference<HotspotService>(service);
		mSwitchReporter = new SwitchReporter();
	}

	/**
	 * Codes without a case, such as DECISION_SKIPPED or -1, give "Unknown"; the ssid is appended
	 * only for decisions that name a network.
	 */
	private String decisionString(int decision, String ssid) {
		String s = "Unknown";

		switch (decision) {
		case DECISION_RUNNING:
			s = "Running...";
			break;
		case DECISION_SUPPRESSED:
			s = "Switching suppressed by traffic";
			break;
		case DECISION_NO_MANAGED:
			s = "No managed WiFi networks; staying on mobile";
			break;
		case DECISION_UNMANAGED:
			s = "Staying on unmanaged WiFi " + ssid;
			break;
		case DECISION_MANUALLY_SELECTED:
			s = "Staying on manually selected WiFi " + ssid;
			break;
		case DECISION_MANAGED_LTE:
			s = "Managed WiFi available ("+ ssid + "); staying on LTE";
			break;
		case DECISION_MANAGED_NON_LTE:
			s = "Managed WiFi available ("+ ssid + "); staying on non-LTE";
			break;
		case DECISION_BOTH_BAD:
			s = "Not switching (equal or both networks bad)";
			break;
		case DECISION_SWITCHING_TO_WIFI:
			s = "Trying to switch to " + ssid;
			break;
		case DECISION_SWITCHING_TO_MOBILE:
			s = "Switching to mobile";
			break;
		case DECISION_MANAGED_WIFI:
			s = "Staying on managed WiFi " + ssid;
			break;
		case DECISION_LOGGING_IN:
			s = "Switching suppressed; login in progress";
			break;
		}

		return s;
	}

	/**
	 * Synchronized with setDecision, so a caller gets the string from one finished update.
	 */
	public synchronized String lastDecision() {
		return new String(mDecisionString);
	}

	public synchronized Date lastDecisionTime() {
		return new Date(mLastTimeRun);
	}

	/**
	 * Two-step lookup: the policy value "intelligent-network-selection-mode-default" names another
	 * policy key, whose double is the default; a stored float under CONNECTIVITY_PREFERENCE
	 * overrides it. chooseBearer weighs mobile by 2 × this value, so 0.5 treats both bearers
	 * equally.
	 */
	public double connectivityPreference() {
		// get the shared preference, if updated and exists it returns it, if not
		// it returns the default from the policy set
		HotspotService service = mService.get();
		SharedPreferences sharedPref = service.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		HotspotPolicy intelligentNetworkSelectionMode = service.getHotspotPolicy();
		String intelligentNetworkSelectionModeDefault = intelligentNetworkSelectionMode.
				getValueString("intelligent-network-selection-mode-default");
		float pref = sharedPref.getFloat(CONNECTIVITY_PREFERENCE,
								(float) service.getHotspotPolicy().getValueDouble(intelligentNetworkSelectionModeDefault));

		return pref;
	}

	/**
	 * Narrowed to float to match connectivityPreference's getFloat; commit writes synchronously,
	 * so the next chooseBearer call sees the new slider.
	 */
	public void setConnectivityPreference(double dpref) {
		// store the preference in the shared preferences
		SharedPreferences sharedPref = mService.get().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		float pref = (float) dpref;
		editor.putFloat(CONNECTIVITY_PREFERENCE, pref);
		editor.commit();
	}

	public void setCurrentRssiScore(double dpref) {
		mCurrentRssiScore = dpref;
	}

	public void setCurrentRsrqScore(double dpref) {
		mCurrentRsrqScore = dpref;
	}

	public void setCurrentMobileQoS(double score) {
		setCurrentMobileQoS(score, false);
	}

	/**
	 * Scores below the policy minimum are raised to it, e.g. with a minimum of 0.1 a score of 0.02
	 * is stored as 0.1. The one-argument overload clears the suppressed flag.
	 */
	public void setCurrentMobileQoS(double score, boolean isSuppressed) {
		double minMobileQoS = mService.get().getHotspotPolicy().getValueDouble("min-mobile-score");
		// ensures mobile isn't chosen if probes can't get to the server
		// (server not set properly, no data connectivity)
		if (score >= minMobileQoS) {
			Hotspot.hotspotLog(TAG, String.format(Locale.US,"Setting Mobile Score to %.3f", score));
		} else {
			Hotspot.hotspotLog(TAG, String.format(Locale.US,"Forcing Mobile Score to %.3f", minMobileQoS));
			score = minMobileQoS;
		}

		mCurrentMobileQoS = score;
		mMobileSuppressed = isSuppressed;
	}

	public void setLastSuppressedWifiDataRate(double transmitRate) {
		mLastSuppressedWifiDataRate = transmitRate;
	}

	public void setLastSuppressedMobileDataRate(double transmitRate) {
		mLastSuppressedMobileDataRate = transmitRate;
	}

	public void setCurrentLinkScore(double dpref) {
		mCurrentLinkScore = dpref;
	}

	public void setCurrentWifiQoS(double score) {
		setCurrentWifiQoS(score, false, false);
	}

	/**
	 * Replaces the score and both flags together; the one-argument overload clears suppression and
	 * skipping.
	 */
	public void setCurrentWifiQoS(double score, boolean isSuppressed, boolean isSkipped) {
		Hotspot.hotspotLog(TAG, String.format(Locale.US,"Setting WiFi Score to %.3f (%ssuppressed)",
															score, isSuppressed ? "" : "not "));
		mCurrentWifiQoS = score;
		mWiFiSuppressed = isSuppressed;
		mWiFiSkipped = isSkipped;
	}

	public void setCurrentMobileEchoResults(EchoResults results) {
		mCurrentMobileEchoResults = results;
	}

	public void setCurrentWifiEchoResults(EchoResults results) {
		mCurrentWifiEchoResults = results;
	}

	public double currentMobileQoS() {
		return mCurrentMobileQoS;
	}

	public double currentWifiQoS() {
		return mCurrentWifiQoS;
	}

	private boolean switchingSuppressed(boolean wifi) {
		return wifi ? mWiFiSuppressed : mMobileSuppressed;
	}

	public ScanEntry bestWiFiNetwork() {
		return mBestNetwork;
	}

	/**
	 * Makes the candidate usable by the WiFi stack. An already configured network (same SSID and
	 * security) is only enabled; otherwise the earlier inserted network is removed and a
	 * configuration is added from the database: full profile first, then an encryption profile for
	 * secure networks, else an open entry. Returns false for a null entry, a database that fails
	 * to open, or an exception.
	 */
	private boolean addWiFiNetwork(ScanList sl, ScanEntry se) {

		boolean ret = false;
		HotspotService service = mService.get();
		boolean secure;
		boolean wpa = false;

		if (se == null) {
			return ret;
		}

		// Security comes from the capabilities text: "WEP" or "WPA" makes it secure, e.g.
		// "[WPA2-PSK-CCMP]" sets both secure and wpa; null capabilities are treated as open.
		if (se.capabilities != null) {
			wpa = se.capabilities.contains("WPA");

			secure = se.capabilities.contains("WEP");
			secure |= wpa;

		} else {
			secure = false;
		}

		if (service.isNetworkConfigured(se.ssid, secure)) {
			Hotspot.hotspotLog(TAG, "Attempt to add existing network: " + ssidToString(se.ssid));
			HotspotRadioControl.enableNetworkEntry(service, se.ssid);
			ret = true;
		} else {
			Hotspot.hotspotLog(TAG, "addWiFiNetwork(sl, " + ssidToString(se.ssid) + ")");
			// Only one network inserted by this manager is kept configured at a time, so the
			// previous one is removed before a new one is added.
			SSID lastInserted = sl.insertedSsid();
			if (lastInserted != null) {
				Hotspot.hotspotLog(TAG, "Removing previously inserted network: " +
										lastInserted.toString());
				service.removeNetwork(lastInserted);
			}
			HotspotDB db = null;
			try {
				db = new HotspotDB(service);
				if (db.dbOpen()) {
					HotspotProfile profile = null;

					profile = db.getProfile(se.ssid, secure);
					if (profile != null) {
						HotspotRadioControl.addNetworkEntry(service, profile, false);
						sl.markInserted(se.ssid);
						ret = true;
					} else {
						HotspotEncProfile encProfile = null;
						if (secure) {
							encProfile = db.getEncProfile(se.ssid);
							if (encProfile != null) {
								HotspotRadioControl.addNetworkEntry(service, encProfile,
																false, false, wpa);
								sl.markInserted(se.ssid);
								ret = true;
							}
						}
						// Reached when neither profile produced an entry, so the SSID is then
						// added as an open network and marked inserted.
						if (!ret) {
							HotspotRadioControl.addOpenNetworkEntry(service, se.ssid, false);
							sl.markInserted(se.ssid);
							ret = true;
						}
					}
				} else {
					Hotspot.hotspotLog(TAG, "Profile db not open");
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG,
						"Exception trying to enable " + ssidToString(se.ssid) + ": " + e.toString());
			} finally {
				// Closes the database on every path, including a failed open or an exception.
				if (db != null) {
					db.dbClose();
				}
			}
		}

		return ret;

	}

	/**
	 * Both overloads return true once removal is requested; the result does not show whether a
	 * network was removed.
	 */
	private boolean removeWiFiNetwork(ScanList sl, ScanEntry se) {
		return removeWiFiNetwork(sl, se.ssid);
	}

	private boolean removeWiFiNetwork(ScanList sl, SSID ssid) {
		boolean ret = false;
		HotspotService service = mService.get();
		service.removeNetwork(ssid);
		ret = true;
		return ret;
	}

	/**
	 * Removes whatever network the device is connected to now; used when leaving WiFi for mobile.
	 */
	private boolean removeWiFiNetwork() {
		boolean ret = false;
		HotspotService service = mService.get();
		service.removeCurrentNetwork();
		ret = true;
		return ret;
	}

	private double estimatedScore(ScanList sl, ScanEntry se) {
		return HotspotQoE.qosScore(sl, se);
	}

	private String typeName(int type) {
		String name;

		switch (type) {
		case TYPE_WIFI:
			name = "WiFi";
			break;
		case TYPE_MOBILE:
			name = "Mobile";
			break;
		default:
			name = "Unknown";
			break;
		}

		return name;
	}

	private String ssidToString(SSID ssid) {
		return ssid == null ? "<UNKNOWN>" : ssid.fullString();
	}

	/** Check hysteresis float value.
     *
     * Compare this entry first_seen with the current time to see if we get above the
     * hysteresis
     *
     * @param ae ScanEntry
     * @return true if the entry was first seen within the hysteresis margin
     */
    private boolean evalMessageOnHysteresis(ScanList list, ScanEntry ae,long hysteresisMargin, long now) {
		// A BSSID seen for the first time is stamped with now. With a 120000 ms margin, first seen
		// at 1000000 and now 1050000, 1120000 > 1050000 gives true and posts a motion-detection
		// reason to eval mode.
		long firstSeen = 0;

		if (ae == null) return false;
		Hotspot.hotspotLog(TAG, Log.INFO, "evaluating hysteresis");

		if (firstSeenCache.containsKey(ae.bssid)){
			Hotspot.hotspotLog(TAG, Log.INFO, "evaluating Hysteresis : retrieving cache SSID + "+ssidToString(ae.ssid));
			firstSeen = firstSeenCache.get(ae.bssid);
		}
		else {
			Hotspot.hotspotLog(TAG, Log.INFO, "evaluating Hysteresis : adding cache SSID + "+ssidToString(ae.ssid));
			firstSeen = now;
			firstSeenCache.put(ae.bssid, firstSeen);
		}

		// cleanup
		for (String cacheKey:firstSeenCache.keySet()) {
			if (!list.isInScanList(cacheKey)){
				firstSeenCache.remove(cacheKey);
				Hotspot.hotspotLog(TAG, Log.INFO, "evaluating Hysteresis : removing from cache BSSID + "+cacheKey);
			}
			else{
				Hotspot.hotspotLog(TAG, Log.INFO, "evaluating Hysteresis : keeping in cache BSSID + "+cacheKey);
			}
		}

		try{
			// A margin of zero or less turns the check off; getMinScanEntryAge returns 0 when
			// neither hysteresis nor the policy sets an age.
			if (hysteresisMargin > 0) {
				Hotspot.hotspotLog(TAG, Log.INFO, "evaluating Hysteresis : possible");
				Hotspot.hotspotLog(TAG, Log.INFO, "evaluating  best seen :" + firstSeen);
				Hotspot.hotspotLog(TAG, Log.INFO, "evaluating AGE:" + hysteresisMargin);
				Hotspot.hotspotLog(TAG, Log.INFO, "evaluating NOW:" + now);

				if (firstSeen + hysteresisMargin > now){
					Hotspot.hotspotLog(TAG, Log.INFO, "evaluating Hysteresis : true");
					Hotspot.hotspotLog(TAG, Log.INFO, "evaluating  firstSeen + age >" + now);
					EvalModeManager.processReason(
							mService.get().getBaseContext(), EvalModeReason.REASON_MOTION_DETECTION,
							ae.ssid, now, connectivityPreference());
					return true;
				}

				// we need to set it, if not set
				if (ae.getFirstSeen() == 0){
					ae.setFirstSeen(now - (60 *1000));

					list.updateFirstSeen(ae);
				}
			}
			else {
				Hotspot.hotspotLog(TAG, Log.INFO, "evaluating AGE:" + hysteresisMargin);
				Hotspot.hotspotLog(TAG, Log.INFO, "evaluating NOW:" + now);
			}
		}
		catch (Exception e){
			Hotspot.hotspotLog(TAG, Log.INFO, "evaluating hysteresis exception");
			Hotspot.hotspotLogStackTrace(TAG, e);

		}
		return false;
	}

	/**
	 * The second argument receives the minimum entry age from decideEvaluation and is passed
	 * straight to getActive. Any private network in the active list ends the search with null. A
	 * managed entry always replaces best; a preferred one only if its rssi is at least the last
	 * accepted rssi. Example: preferred -70, managed -80, preferred -75 ends on the last entry,
	 * because -75 >= -80.
	 */
	private ScanEntry selectBestNetwork(ScanList list, long lastScanTime) {
		List<ScanEntry> array;
		ScanEntry best = null;
		int bestRssi = Integer.MIN_VALUE;

		array = list.getActive(lastScanTime);

		if (array != null) {
			for (ScanEntry e : array) {
				if (e.getPrivate()) {
					Hotspot.hotspotLog(TAG,
							"Found a private network" + ssidToString(e.ssid));
					best = null;
					break;
				}
				if (e.isManaged() || (e.isPreferred() && e.rssi >= bestRssi)) {

					Hotspot.hotspotLog(TAG,
							"Found a managed network " + ssidToString(e.ssid) +
							   			" with rssi:" + e.rssi);
					best = e;
					bestRssi = e.rssi;
				}
			}
		}

		return best;
	}

	/**
	 * Does nothing unless the policy enables "inm-notifications-enabled". The icon shows updating
	 * while running, otherwise online or offline by bearer; DECISION_LOGGING_IN posts nothing.
	 */
	private void notifyDecision(int decision, String ssid, boolean wifi) {
		HotspotService service = mService.get();
		HotspotPolicy hpm = service.getHotspotPolicy();

		if (hpm.getValueBoolean("inm-notifications-enabled", false) == false) {
			return;
		}
		String msg = null;

		int icon = (decision == DECISION_RUNNING) ?
				ResourceHelper.getId(service, "status_anim_updating") :
					(wifi ? ResourceHelper.getId(service, "status_online") :
							ResourceHelper.getId(service, "status_offline"));

		switch (decision) {
		case DECISION_RUNNING:
			msg = ResourceHelper.getString(service, "inm_evaluating");
			break;
		case DECISION_SUPPRESSED:
			msg = ResourceHelper.getString(service, "inm_suppressed");
			break;
		case DECISION_NO_MANAGED:
			msg = ResourceHelper.getString(service, "inm_no_managed");
			Hotspot.hotspotLog(TAG, "Msg = " + msg);
			break;
		case DECISION_SWITCHING_TO_WIFI:
			msg = ResourceHelper.getString(service, "inm_switching_to_wifi") + ssid;
			break;
		case DECISION_MANAGED_WIFI:
			msg = ResourceHelper.getString(service, "inm_managed_wifi") + ssid;
			break;
		case DECISION_SWITCHING_TO_MOBILE:
			msg = ResourceHelper.getString(service, "inm_switching_to_mobile");
			break;
		case DECISION_BOTH_BAD:
			msg = ResourceHelper.getString(service, "inm_no_difference");
			break;
		case DECISION_MANUALLY_SELECTED:
			msg = ResourceHelper.getString(service, "inm_manual_wifi") + ssid;
			break;
		case DECISION_UNMANAGED:
			msg = ResourceHelper.getString(service, "inm_unmanaged");
			break;
		case DECISION_MANAGED_LTE:
		case DECISION_MANAGED_NON_LTE:
			msg = ResourceHelper.getString(service, "inm_mobile_managed");
			break;
		case DECISION_LOGGING_IN:
			return;
		default:
			Hotspot.hotspotLog(TAG, "ERROR: Unexpected decision: " + decision);
			return;
		}

		service.postServiceNotification(msg, icon, 0);
	}

	/**
	 * DECISION_RUNNING only marks the start of a run and saves the prior code into
	 * mPreviousDecision; every other code is logged, notified and, in eval mode, sent to
	 * EvalModeManager. The timestamp and text are refreshed for all codes.
	 */
	private synchronized void setDecision(int decision, SSID ssid, boolean wifi) {
		mLastTimeRun = System.currentTimeMillis();

		if (decision == DECISION_RUNNING) {
			mPreviousDecision = mDecision;
		}
		else {
			Hotspot.hotspotLog(TAG, "set decision (" + decision+ ") " +
					"ssid=" + ssidToString(ssid) +
					(wifi ? " Wifi" : "Mobile") );
			notifyDecision(decision, ssidToString(ssid), wifi);

			if (mService.get().isEvalModeEnabled()) {
				EvalModeReason evalReason = getEvalReasonFromINMDecision(decision, wifi);

				EvalModeManager.processReason (mService.get().getBaseContext(),
						evalReason, ssid, mLastTimeRun, connectivityPreference());
			}
		}

		mDecision = decision;

		if (ssid == null) 
			mDecisionString = decisionString(decision, "<UNKNOWN>");
		else 
			mDecisionString = decisionString(decision, ssidToString(ssid));

		Hotspot.hotspotLog(TAG, "DECISION: " + mDecisionString);
	}

	/**
	 * Suppressed and both-bad decisions are split by bearer; codes not listed map to
	 * REASON_UNKNOWN.
	 */
	public EvalModeReason getEvalReasonFromINMDecision(int decision, boolean wifi) {
		EvalModeReason evalReason;

		switch (decision) {
		case DECISION_RUNNING:
			evalReason = EvalModeReason.REASON_RUNNING;
			break;
		case DECISION_SUPPRESSED:
			evalReason = (wifi) ? EvalModeReason.REASON_SUPPRESSED_WIFI
								: EvalModeReason.REASON_SUPPRESSED_MOBILE;
			break;
		case DECISION_UNMANAGED:
			evalReason = EvalModeReason.REASON_UNMANAGED;
			break;
		case DECISION_NO_MANAGED:
			evalReason = EvalModeReason.REASON_NO_MANAGED;
			break;
		case DECISION_MANAGED_WIFI:
			evalReason = EvalModeReason.REASON_MANAGED_WIFI;
			break;
		case DECISION_MANAGED_LTE:
		case DECISION_MANAGED_NON_LTE:
			evalReason = EvalModeReason.REASON_MANAGED_MOBILE;
			break;
		case DECISION_MANUALLY_SELECTED:
			evalReason = EvalModeReason.REASON_MANUALLY_SELECTED;
			break;
		case DECISION_BOTH_BAD:
			evalReason = wifi ? EvalModeReason.REASON_BOTH_BAD_WIFI
							  : EvalModeReason.REASON_BOTH_BAD_MOBILE;
			break;
		case DECISION_SWITCHING_TO_MOBILE:
			evalReason = EvalModeReason.REASON_SWITCHING_TO_MOBILE;
			break;
		case DECISION_SWITCHING_TO_WIFI:
			evalReason = EvalModeReason.REASON_SWITCHING_TO_WIFI;
			break;
		case DECISION_LOGGING_IN:
			evalReason = EvalModeReason.REASON_LOGGING_IN;
			break;
		case DECISION_SKIPPED:
			evalReason = EvalModeReason.REASON_SKIPPED;
			break;
		default:
			evalReason = EvalModeReason.REASON_UNKNOWN;
		}

		return (evalReason);
	}

	/**
	 * Example: slider 0.5, mobile 0.6, WiFi 0.5, current mobile, margin 0.1 gives mobileRank 2 ×
	 * 0.5 × 0.6 + 0.1 = 0.7 against 0.5, so mobile is chosen. With roaming override enabled and
	 * the device roaming, the slider becomes "connectivity-roaming" (default 0.25), halving
	 * mobile's weight.
	 */
	private int chooseBearer(HotspotService service, double wifiScore,
											double mobileScore, int current, double margin) {
		boolean roaming;
		double slider;
		HotspotPolicy policy = service.getHotspotPolicy();

		roaming = policy.getValueBoolean("connectivity-roaming-override", false) &&
				service.getRoaming();

		if (roaming) {
			slider = policy.getValueDouble("connectivity-roaming", 0.25);
		} else {
			slider = connectivityPreference();
		}

		double mobileRank = 2.0 * slider * mobileScore;
		double wifiRank = wifiScore;

		// The margin favours the bearer already in use, so small score differences do not cause a
		// switch; an unknown current type gets no margin.
		switch (current) {
		case TYPE_WIFI:
			wifiRank += margin;
			break;
		case TYPE_MOBILE:
			mobileRank += margin;
			break;
		default:
			Hotspot.hotspotLog(TAG, "Unexpected current bearer type: " + current);
			break;
		}

		Hotspot.hotspotLog(TAG,
				String.format(Locale.US, "mobilerank = %.3f, wifirank = %.3f, slider = %.3f, %s",
										mobileRank, wifiRank, slider,
										roaming ? "Roaming override mode!!" : ""));
		int bearer = current;

		if (mobileRank > wifiRank) {
			bearer = TYPE_MOBILE;
		} else if (wifiRank > mobileRank) {
			bearer = TYPE_WIFI;
		} /* else don't change bearer */

		Hotspot.hotspotLog(TAG, "Selected " + typeName(bearer));

		mLastBearerChosen = bearer;

		return bearer;
	}

	/**
	 * Applies the current policy to a fresh ScanList; skipped when the service has been collected.
	 */
	public void updatePolicy() {
		Hotspot.hotspotLog(TAG, "updatePolicy() called");
		if(mService.get() != null){
			ScanList sl = new ScanList(mService.get());
			HotspotPolicy policy = mService.get().getHotspotPolicy();
			sl.policyUpdated(policy);
		}
	}

	@Override
	public void reloadPolicy() {
		/* NOT USED IN THIS MODULE */
	}

	@Override
	public NSObject objectForKey(String key) {
		return null;
	}

	/**
	 * Buckets mobile QoS by quarters: below 0.25 "ltemn", below 0.5 "ltemb", below 0.75 "ltemd",
	 * otherwise "ltemg"; e.g. 0.6 counts as "ltemd".
	 */
	private void updateLteQualityReport() {
		AnalyticsReporter reporter = mService.get().getAnalyticsReporter();
		if (reporter != null) {
			if (mCurrentMobileQoS < 0.25)
				reporter.incValue("ltemn");
			else if (mCurrentMobileQoS < 0.50) reporter.incValue("ltemb");
			else if (mCurrentMobileQoS < 0.75) reporter.incValue("ltemd");
			else reporter.incValue("ltemg");
		}
	}

	/**
	 * Sends a snapshot of mobile, RSRQ, WiFi and link scores plus both echo maps, which are null
	 * when no results are set.
	 */
	private void reportSwitchToMobile(){
		HashMap<String, Object> mobileMap = null;
		HashMap<String, Object> wifiMap = null;

		if (mCurrentMobileEchoResults == null) {
			Hotspot.hotspotLog(TAG,
					"recordSwitchToMobile(): mCurrentMobileEchoResults is null.");
		} else {
			mobileMap = mCurrentMobileEchoResults.map();
		}

		if (mCurrentWifiEchoResults == null) {
			Hotspot.hotspotLog(TAG,
					"recordSwitchToMobile(): mCurrentWifiEchoResults is null.");
		} else {
			wifiMap = mCurrentWifiEchoResults.map();
		}

		HashMap<String, Object> sampleMap = new HashMap<String, Object>();
		sampleMap.put("mscr", mCurrentMobileQoS);
		sampleMap.put("mrsrq", mCurrentRsrqScore);
		sampleMap.put("wscr", mCurrentWifiQoS);
		sampleMap.put("wlnk", mCurrentLinkScore);

		mSwitchReporter.recordSwitchToMobile(sampleMap, mobileMap, wifiMap);

	}

	/**
	 * Uses the estimated score of the candidate passed in; "whsrc" is always recorded as 0.0.
	 */
	private void reportSwitchToWifi(final double currentWiFiScore) {
		HashMap<String, Object> mobileMap = null;

		if (mCurrentMobileEchoResults == null) {
			Hotspot.hotspotLog(TAG,
					"recordSwitchToMobile(): mCurrentMobileEchoResults is null.");
		} else {
			mobileMap = mCurrentMobileEchoResults.map();
		}

		HashMap<String, Object> sampleMap = new HashMap<String, Object>();
		sampleMap.put("mscr", mCurrentMobileQoS);
		sampleMap.put("mrsrq", mCurrentRsrqScore);
		sampleMap.put("wescr", currentWiFiScore);
		sampleMap.put("rssi", mCurrentRssiScore);
		sampleMap.put("whsrc", 0.00);

		mSwitchReporter.recordSwitchToWifi(sampleMap, mobileMap);
	}

	/**
	 * Checks run in a fixed order: skipped, then suppressed, then the off-WiFi or on-WiFi path.
	 * Both early returns schedule a scan when off WiFi so evaluation continues later.
	 */
	private void decideEvaluation(ScanList sl, boolean currentlyOnWifi, final HotspotService service,
								  final double margin, final long ageThreshold, long now,
								  double minWiFiScore, double minMobileScore, final HotspotStatistics stats) {
		boolean suppressed;
		HotspotQoE hqoe;

		Hotspot.hotspotLog(TAG, Log.INFO, "evaluating decision");

		if (mWiFiSkipped){
			setDecision(DECISION_SKIPPED, null, currentlyOnWifi);
			if (!currentlyOnWifi) service.scheduleScanTask(false);
			return;		// bail early before we do anything else
		}


		/* check for suppressed condition */
		suppressed = switchingSuppressed(currentlyOnWifi);
		if (suppressed) {
			Hotspot.hotspotLog(TAG, Log.INFO, "evaluating switching suppressed");
			setDecision(DECISION_SUPPRESSED, null, currentlyOnWifi);
			if (!currentlyOnWifi) service.scheduleScanTask(false);
			return;		// bail early before we do anything else
		}

		/* If we're not on wifi, try to find a network to switch to */
		if (currentlyOnWifi == false) {
			Hotspot.hotspotLog(TAG, Log.INFO, "evaluating not on wifi");
			double wifiQoS, mobileQoS;

			// ageThreshold serves both as the scan entry age and as the hysteresis margin.
			ScanEntry best = selectBestNetwork(sl, ageThreshold);
			if (service.isEvalModeEnabled()){
				evalMessageOnHysteresis(sl, best, ageThreshold, now);
			}
			if (mBestNetwork != null)
				Hotspot.hotspotLog(TAG, "Previous decision: " +
											decisionString(mPreviousDecision,
														   ssidToString(mBestNetwork.ssid)));
			else
				Hotspot.hotspotLog(TAG, "Previous decision: "+
											decisionString(mPreviousDecision,
														   null));

			/* If this decision is within a short time of a previous switch to wifi,
			 * keep that decision instead of flip-flopping between candidate networks.
			 */
			if (mPreviousDecision == DECISION_SWITCHING_TO_WIFI && mBestNetwork != null) {

				// Example: switch decided at t; at t + 30000 the decision is repeated and the run
				// ends without rescoring or scheduling a scan. At t + 50000 it falls through, and
				// if the same SSID is still best it is removed, blacklisted and selection is
				// rerun.
				if ( (now - mSwitchDecisionTime) <=  MAX_TIME_TO_SWITCH) {
					Hotspot.hotspotLog(TAG, "Leaving decision unchanged; not enough time " +
														"since previous decision");
					setDecision(DECISION_SWITCHING_TO_WIFI, mBestNetwork.ssid, currentlyOnWifi);
					return;
				} else {
					/* if we reached here, it means that we couldn't associate with
					 * the AP, so it gets blacklisted.
					 */
					if (best != null && mBestNetwork.ssid.equals(best.ssid)) {
						removeWiFiNetwork(sl, mBestNetwork.ssid);
						sl.setBlacklisted(mBestNetwork.ssid, mBestNetwork.bssid);
						Hotspot.hotspotLog(TAG, "Failed to associate with " +
								mBestNetwork.ssid.fullString() + "; blacklisted");
						if (service.isEvalModeEnabled()) {
							EvalModeManager.processFeatureAction (
									"BLACKLISTING_INM", mBestNetwork.ssid, service.getBaseContext());
						}
						best = selectBestNetwork(sl, ageThreshold);
					}
				}
			}

			hqoe = service.getHotspotQoE();
			if (best != null) {
				// An active QoS check runs only with a candidate present, passive QoE and an LTE
				// network; mobileQoS is read from mCurrentMobileQoS after this step.
				if (hqoe.isPassive() && HotspotRadioControl.isLTENetwork()) {
					// to get the mobileQoS if it has not been updated by
					// the intelligent-selection-timer
					Hotspot.hotspotLog(TAG, "Running active QoS to get mobile data");
					hqoe.setActive();
					hqoe.doQoSCheck(null, null);
				}

				Hotspot.hotspotLog(TAG, "Best WiFi network: " +
									ssidToString(best.ssid) + "/" + best.bssid);
				wifiQoS = estimatedScore(sl, best);
				// The estimate replaces mCurrentWifiQoS, so later reports and runs use the
				// candidate's score.
				mCurrentWifiQoS = wifiQoS;
				mBestNetwork = best;
				stats.addSeenCvnNetwork(mBestNetwork.ssid, now);
			} else {
				Hotspot.hotspotLog(TAG, "No managed networks found");
				mBestNetwork = null;
				wifiQoS = 0;
			}

			mobileQoS = mCurrentMobileQoS;
			SSID lastInserted = sl.insertedSsid();

			// we may have an inserted SSID but with no qualities
			// since the hotspotqoe is running the checks it probably is still testing it
			if (lastInserted != null) {
				// A stale inserted network that is no longer the best candidate is removed so it
				// does not stay configured.
				if (best != null && !lastInserted.equals(best.ssid)) {
					Hotspot.hotspotLog(TAG,
							"Current best network not the same as inserted " +
								ssidToString(best.ssid) + " != " + lastInserted.toString());
					removeWiFiNetwork(sl, lastInserted);
				}
			}

			/* XXX if we ever need/want to skip the Wi-Fi scan process, add a check 
			 * to see if we are currently connected to the preferred / selected network
			 * (as specified by the policy). */

			if (best == null) {
				/* no preferred networks are present: bail */
				setDecision(DECISION_NO_MANAGED, null, currentlyOnWifi);

				// With no candidate, QoE goes back to passive and any inserted network is removed.
				service.passiveQosTest();

				if (lastInserted != null) {
					removeWiFiNetwork(sl, lastInserted);
				}

			}
			else {
				/* If the chooseBearer() function returns TYPE_WIFI, that
				 * means that the scoring function we use to evaluate mobile/ 
				 * wifi priorities is ranking wifi above mobile. */
				if (chooseBearer(service, wifiQoS, mobileQoS, TYPE_MOBILE, margin) == TYPE_WIFI) {
					reportSwitchToWifi(wifiQoS);
					setDecision(DECISION_SWITCHING_TO_WIFI, best.ssid, currentlyOnWifi);
					// Starts the 45 s window checked at the next run.
					mSwitchDecisionTime = now;
					addWiFiNetwork(sl, best);
					mSwitchReporter.flagForCVNNonSelection();
				} else {
					// LTE and non-LTE differ only in the decision code recorded; both remove the
					// candidate and go passive.
					if (HotspotRadioControl.isLTENetwork()) {
						service.passiveQosTest();
						removeWiFiNetwork(sl, best);
						setDecision(DECISION_MANAGED_LTE, best.ssid, currentlyOnWifi);
					} else {
						service.passiveQosTest();
						setDecision(DECISION_MANAGED_NON_LTE, best.ssid, currentlyOnWifi);
						removeWiFiNetwork(sl, best);
			    	}
				}
			}

			// Reached by every off-WiFi outcome except the early returns above.
			service.scheduleScanTask(false);
		}
		else {
			/* check the managed settings */
			Hotspot.hotspotLog(TAG, Log.INFO, "evaluating already on wifi");
			// On WiFi the last bearer is WiFi, whatever the checks below decide.
			mLastBearerChosen = TYPE_WIFI;
			// status 0: still connecting, login in progress
			if (service.getCurrentStatus() == HotspotService.HOTSPOT_STATUS_LOGGING_IN) {
				// While login is in progress no other check runs.
				setDecision(DECISION_LOGGING_IN, null, currentlyOnWifi);
			}
			else {
				ScanEntry current = service.currentNetworkEntry();

				// TODO: WARNING: there is still a possible race here
				if (current == null) {
					// Falls back to the system WifiManager's connection info; an exception leaves
					// current null, which is then handled as unmanaged.
					try {
						Hotspot.hotspotLog(TAG, "Trying to get current network from " +
												"System Service WiFi manager");
						WifiManager wm = (WifiManager)service.getSystemService(Context.WIFI_SERVICE);
						if (wm != null) {
							current = sl.entry(new SSID(wm.getConnectionInfo()));
						}
					} catch (Exception e) {
						Hotspot.hotspotLogStackTrace(TAG, e);
					}
				}

				// Null, or neither managed nor preferred, means unmanaged: inserted state is
				// cleared, one QoS test runs and scanning stops. A network not inserted by this
				// manager is treated as manually selected.
				if (current == null || (current.isManaged() == false && current.isPreferred() == false)) {
					// we are now on unmanaged network..
					setDecision(DECISION_UNMANAGED, current == null ? null: current.ssid, currentlyOnWifi);

					sl.clearInserted();
					service.singleQosTest();
					service.cancelScanTask();
				} else if (!current.inserted) {
					// not inserted by us: the network was selected manually
					setDecision(DECISION_MANUALLY_SELECTED, current.ssid, currentlyOnWifi);
					sl.clearInserted();
					service.passiveQosTest();
				} else {

					/* we are on a preferred network. Check the QoS and re-evaluate if needed */

					/* Check minimum level above managed network (bad Internet access) */
					double mobileQoS = mCurrentMobileQoS;
					double wifiQoS = mCurrentWifiQoS;
				
					Hotspot.hotspotLog(TAG,
							String.format(Locale.US,"Already on WiFi; wifi=%.3f, mobile=%.3f",
											wifiQoS, mobileQoS));
					// Example: minimums 0.3 WiFi and 0.2 mobile, scores 0.1 and 0.15: both are
					// below, so it stays put; exactly equal scores also stay.
					if (wifiQoS == mobileQoS || (wifiQoS < minWiFiScore && mobileQoS < minMobileScore) ) {
						/* this can happen in cases where we're on a managed Wi-Fi network 
						 * with no connectivity to the Internet */
						setDecision(DECISION_BOTH_BAD, null, currentlyOnWifi);
					} else {
						// WiFi below its minimum while mobile is not leads straight to mobile
						// without ranking.
						if (wifiQoS < minWiFiScore) {
							/* switch to mobile */
							removeWiFiNetwork();
							setDecision(DECISION_SWITCHING_TO_MOBILE, null, currentlyOnWifi);
							reportSwitchToMobile();
							stats.addFailedNetwork(current.ssid,
																current.bssid,
																4);
						} else if (chooseBearer(service, wifiQoS, mobileQoS, TYPE_WIFI, margin) == TYPE_MOBILE) {
							hqoe = service.getHotspotQoE();

							if (hqoe.isPassive() && HotspotRadioControl.isLTENetwork()) {
								// VERIFY mobileQoS, run active QoS
								Hotspot.hotspotLog(TAG, "Running active QoS to verify decision");
								hqoe.setActive();
								hqoe.doQoSCheck(current.ssid.getString(), current.bssid);
								mobileQoS = mCurrentMobileQoS;
								wifiQoS = mCurrentWifiQoS;

								// The mobileQoS and wifiQoS passed here are read again after
								// the active check, so this call ranks the verified scores.
								if (chooseBearer(service, wifiQoS, mobileQoS, TYPE_WIFI, margin) == TYPE_WIFI) {
									setDecision(DECISION_MANAGED_WIFI, current.ssid, currentlyOnWifi);
								}
								else {
									removeWiFiNetwork();
									setDecision(DECISION_SWITCHING_TO_MOBILE, null, currentlyOnWifi);
									reportSwitchToMobile();
									stats.addFailedNetwork(current.ssid,
										current.bssid,
										4);
								}

								// Returns QoE to passive after the verification, whatever the
								// outcome.
								service.passiveQosTest();
							} else {
								removeWiFiNetwork();
								setDecision(DECISION_SWITCHING_TO_MOBILE, null,  currentlyOnWifi);
								reportSwitchToMobile();
								stats.addFailedNetwork(current.ssid,
									current.bssid,
									4);
							}
						} else {
							setDecision(DECISION_MANAGED_WIFI, current.ssid, currentlyOnWifi);
							service.passiveQosTest();
						}
					}

				}
			}
		}
	}

	/**
	 * Entry point for one evaluation. Any exception is logged and swallowed, so callers never see
	 * a failure. It returns early only when the service's WiFi manager reports WiFi disabled; a
	 * null manager does not stop evaluation.
	 */
	public void evaluateNetwork() {
		HotspotService service = mService.get();
		boolean currentlyOnWifi = false;

		try {
			HotspotPolicy hpm = service.getHotspotPolicy();
			HotspotStatistics stats = service.getHotspotStatistics();
			double minMobileScore = hpm.getValueDouble("min-mobile-score");
			double minWiFiScore = hpm.getValueDouble("min-wifi-score");
			// "current-conn-pad" becomes the margin chooseBearer adds to the bearer in use.
			double croute = hpm.getValueDouble("current-conn-pad");
			long age = getMinScanEntryAge();

			Hotspot.hotspotLog(TAG, "Evaluating networks...");

			WiFiManager wm = service.getWiFiManager();

			if (wm != null) {
				if (wm.isWifiEnabled() == false) {
					Hotspot.hotspotLog(TAG, "WiFi Disabled; skipping evaluation");
					return;
				}
			}

			currentlyOnWifi = CoreUtils.isWifiConnected(service.getContext(), null);
			ScanList sl = new ScanList(service);
			long now = System.currentTimeMillis();
			
			// Must come before decideEvaluation so mPreviousDecision captures the previous run's
			// outcome.
			setDecision(DECISION_RUNNING, null, currentlyOnWifi);

			Hotspot.hotspotLog(TAG,
                                    Log.INFO,
									sl.toString() +
									"," + currentlyOnWifi + 	/* current network type */
									"," + croute + 			/* connectivity route */
									"," + age + 				/* min scan age FF */
									"," + now +	 			/* time now */
									"," + minWiFiScore +	    /* min WiFi score */
									"," + minMobileScore);		/* min Mobile score */

			decideEvaluation(sl, currentlyOnWifi, service, croute, age, now,
					minWiFiScore, minMobileScore, stats);

			// Runs after every decision, including the early returns inside decideEvaluation.
			updateLteQualityReport();
		}
		catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
		finally {
			Hotspot.hotspotLog(TAG, "Evaluation Complete");
		}
	}

	/**
	 * Hysteresis is set in minutes and converted to ms, e.g. 2 gives 120000; otherwise the policy
	 * "min-scan-entry-age" is used as is, default 0. The boxed result is unboxed where it is
	 * assigned to a long.
	 */
	private Integer getMinScanEntryAge () {
		HotspotService service = mService.get();
		HotspotPolicy hpm = service.getHotspotPolicy();

		int age;
		Context context = service.getBaseContext();
		if (HysteresisHelper.hasHysteresis(context, true)) {
			// hysteresis is in minutes
			age = 60 * 1000 * HysteresisHelper.getHysteresis(context, 0);
		} else {
			age = hpm.getValueInteger("min-scan-entry-age", 0);
		}
		return age;
	}

	public double getLastSuppressedWifiDataRate(){
		return mLastSuppressedWifiDataRate;
	}

	public double getLastSuppressedMobileDataRate(){
		return mLastSuppressedMobileDataRate;
	}

	/**
	 * Returns the operator name followed by the network type name in parentheses; any Throwable
	 * gives "Unknown", and no telephony service gives "No Network".
	 */
	public String getMobileNetworkDescription()
	{
		Context ctx = mService.get().getBaseContext();
		Object phone = ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (phone != null)
		{
			try
			{
				android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)phone;
				StringBuilder sbDesc = new StringBuilder(tm.getNetworkOperatorName());
				sbDesc.append('(');
				sbDesc.append(TelephonyManager.networkTypeToName(tm.getNetworkType()));
				sbDesc.append(')');
				
				return sbDesc.toString();
			}
			catch(Throwable ex)
			{
				Hotspot.hotspotLog(TAG, "Throwable in TM call: " + ex.toString());
			}
			return "Unknown";
		}
		else
		{
			return "No Network";
		}
	}

	/**
	 * Returns the shared reporter that holds the switch records made during evaluations.
	 */
	public SwitchReporter switchReporter() {
		return mSwitchReporter;
	}

	public int getLastBearerChosen() {
		return mLastBearerChosen;
	}
}
