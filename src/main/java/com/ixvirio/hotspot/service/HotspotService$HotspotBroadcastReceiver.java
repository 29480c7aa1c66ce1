package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.Hotspot$CoreConfiguration;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Receives hotspot, policy and screen-on broadcasts through the local broadcast manager; onReceive
 * only queues them, and handleIntent later does the work on the service's worker thread.
 */
class HotspotService$HotspotBroadcastReceiver extends BroadcastReceiver {
	final HotspotService service;

	HotspotService$HotspotBroadcastReceiver(HotspotService service) {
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
		Hotspot$CoreConfiguration config = service.initializeCoreConfig();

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
					String temp1[] = oldCarrierRoamingPartnerNetworks.trim().split(",");
					String temp2[] = carrierRoamingPartnerNetworks.trim().split(",");
					for (String old : temp1) {
						boolean old_found = false;
						for (String cur : temp2) {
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
				service.handleHotspotState(0, intent);
			} else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED")) {
				service.handleHotspotState(1, intent);
			} else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
				service.handleHotspotState(2, intent);
			} else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
				service.handleHotspotState(3, intent);
			} else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
				service.handleHotspotState(11, intent);
			} else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
				service.handleHotspotState(4, intent);
			} else if (action.equals("com.ixvirio.hotspot.LOGOUT_FAILED")) {
				service.handleHotspotState(5, intent);
			} else if (action.equals("com.ixvirio.hotspot.LOGOUT_STARTED")) {
				service.handleHotspotState(6, intent);
			} else if (action.equals("com.ixvirio.hotspot.LOGOUT_COMPLETED")) {
				service.handleHotspotState(7, intent);
			} else if (action.equals("com.ixvirio.hotspot.ALIVE")) {
				service.handleHotspotState(8, intent);
			} else if (action.equals("com.ixvirio.hotspot.NOT_ALIVE")) {
				service.handleHotspotState(9, intent);
			} else if (action.equals("com.ixvirio.hotspot.ALIVE_STARTED")) {
				service.handleHotspotState(10, intent);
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

			HotspotMQueue$HotspotMQueueMsg msg = new HotspotMQueue$HotspotMQueueMsg();
			msg.obj = intent;
			// what = 1 marks the message as a broadcast intent for the worker thread.
			msg.what = 1;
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
		android.support.v4.a.n manager = android.support.v4.a.n.getInstance(HotspotService.mContext);
		manager.registerReceiver(this, intentFilter);
	}

	public void unregister() {
		android.support.v4.a.n manager = android.support.v4.a.n.getInstance(HotspotService.mContext);
		manager.unregisterReceiver(this);
	}

};
