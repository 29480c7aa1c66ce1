/*
 * Keeps the app's entitlement state behind a singleton that hands storage and state changes to an
 * EntitlementEngine. Tier names map to bit masks, and an auth method counts as entitled when its
 * tier's mask shares a bit with the engine's network pack value. After initialize subscribes the
 * two listeners, incoming jobs either download entitlements or set the pack value directly. Each
 * non-empty Wi-Fi scan result asks the engine to refresh entitlement state.
 */
package com.sollevel.entitlements;

import android.content.Context;

import com.sollevel.cnc.JobReporter;
import com.sollevel.cnc.job.CncJob;
import com.sollevel.cnc.job.EntitlementApplyJob;
import com.sollevel.entitlements.data.EntitlementInfo;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import app.connect.model.AuthMethod;
import app.connect.model.TaskStatus;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EntitlementStore {

	private static EntitlementStore instance = null;
	private EntitlementEngine repository;

	/**
	 * Static map from tier name to mask. Single tiers use one bit each, and the All entries OR a
	 * group together; for example, 0x00FE covers terrestrial tiers 1 to 7.
	 */
	private static HashMap<String, Long> tierBits = new HashMap<String, Long>();
	private CncJobListener cncJobListener = new CncJobListener();
	private WifiScanListener wifiScanListener = new WifiScanListener();

	/**
	 * Static, so a call to initialize after the first one is a no-op.
	 */
	private static boolean initialized = false;

	private EntitlementStore(Context context) {
		repository = new EntitlementEngine(context);
		registerTierValues();
	}

	public static synchronized EntitlementStore getInstance(Context context) {
		if (instance == null) {
			instance = new EntitlementStore(context);
		}
		return instance;
	}

	public void initialize() {
		if (!initialized) {
			Logger.info("SMC.EntitlementEngine", "Initializing Entitlement Engine.");
			EventCenter.getInstance().subscribe(OMCncJobEvent.class, cncJobListener);
			EventCenter.getInstance().subscribe(OMWiFiScanResultEvent.class, wifiScanListener);
			initialized = true;
		}
	}

	/**
	 * Register the values for various tiers.
	 */
	private void registerTierValues() {
		tierBits.put("Open Access", 0x0001L);
		tierBits.put("Premium Terrestrial Tier 1", 0x0002L);
		tierBits.put("Premium Terrestrial Tier 2", 0x0004L);
		tierBits.put("Premium Terrestrial Tier 3", 0x0008L);
		tierBits.put("Premium Terrestrial Tier 4", 0x0010L);
		tierBits.put("Premium Terrestrial Tier 5", 0x0020L);
		tierBits.put("Premium Terrestrial Tier 6", 0x0040L);
		tierBits.put("Premium Terrestrial Tier 7", 0x0080L);
		tierBits.put("All Premium Terrestrial", 0x00FEL);
		tierBits.put("Inflight Wi-Fi Tier 1", 0x0100L);
		tierBits.put("Inflight Wi-Fi Tier 2", 0x0200L);
		tierBits.put("Inflight Wi-Fi Tier 3", 0x0400L);
		tierBits.put("Inflight Wi-Fi Tier 4", 0x0800L);
		tierBits.put("All Inflight Tier", 0x0F00L);
		tierBits.put("Customer Defined Tier 1", 0x1000L);
		tierBits.put("Customer Defined Tier 2", 0x2000L);
		tierBits.put("Customer Defined Tier 3", 0x4000L);
		tierBits.put("Customer Defined Tier 4", 0x8000L);
		tierBits.put("All customer tier", 0xF000L);
	}

	/**
	 * Store the Entitlement data to the database.
	 */
	public void storeEntitlementData(List<EntitlementInfo> entitlementInfoList) {
		// An empty list stores nothing; a null list throws NullPointerException here.
		if (entitlementInfoList.size() > 0) {
			for (EntitlementInfo entitlementInfo : entitlementInfoList)
				repository.storeEntitlement(entitlementInfo);
		}
	}

	/**
	 * Get the valid Entitlement entries.
	 */
	public List<Entitlement> getValidEntitlementList() {
		return repository.getActiveEntitlements();
	}

	/**
	 * Get all the Entitlement entries.
	 */
	public List<Entitlement> getAllEntitlementList() {
		return repository.getAllEntitlements();
	}

	public boolean checkIfCustomTierIsEntitled() {
		return isTierEntitled(tierBits.get("All customer tier"));
	}

	/**
	 * Return true if the auth type is entitled.
	 */
	public synchronized boolean isAuthMethodEntitled(AuthMethod authMethod) {
		// Methods outside the three groups keep an empty key and return false. Example: with a
		// pack value of 0x0006, GIS checks 0x00FE & 0x0006 = 0x0006 and is entitled, while FHIS
		// checks 0x0001 & 0x0006 = 0 and is not.
		String entitlementKey = "";
		switch (authMethod) {
		case GIS:
		case X8021:
			entitlementKey = "All Premium Terrestrial";
			break;
		case FHIS:
		case FHIS2:
		case DS:
			entitlementKey = "Open Access";
			break;
		case FLT1:
		case FLT2:
		case FLT3:
		case CG:
		case GC:
			entitlementKey = "All Inflight Tier";
			break;
		default:
			break;
		}
		if (!TextUtil.isNullOrEmpty(entitlementKey)) {
			return isTierEntitled(tierBits.get(entitlementKey));
		}
		return false;
	}

	/**
	 * Return the entitled auth methods of the given list.
	 */
	public synchronized List<AuthMethod> getEntitledAuthMethodList(List<AuthMethod> authMethods) {
		// Keeps the input order and uses the same method-to-tier mapping as isAuthMethodEntitled,
		// so the two switches must change together.
		List<AuthMethod> entitledAuthMethodList = new ArrayList<AuthMethod>();
		for (AuthMethod authMethod : authMethods) {
			String entitlementKey = "";
			switch (authMethod) {
			case GIS:
			case X8021:
				entitlementKey = "All Premium Terrestrial";
				break;
			case FHIS:
			case FHIS2:
			case DS:
				entitlementKey = "Open Access";
				break;
			case FLT1:
			case FLT2:
			case FLT3:
			case CG:
			case GC:
				entitlementKey = "All Inflight Tier";
				break;
			default:
				break;
			}
			if (!TextUtil.isNullOrEmpty(entitlementKey)
					&& (isTierEntitled(tierBits.get(entitlementKey)))) {
				entitledAuthMethodList.add(authMethod);
			}
		}
		return entitledAuthMethodList;
	}

	/**
	 * Return true if the passed tier is entitled.
	 */
	private boolean isTierEntitled(long tier) {
		// Asks the engine for the pack value on each call instead of caching it. A result above 0
		// means the two share at least one tier bit.
		return ((tier & repository.getNetworkPackValue()) > 0);
	}

	/**
	 * Delete the table.
	 */
	public void deleteEntitlementTable() {
		repository.clearEntitlements();
	}

	/**
	 * Scan Listener.
	 */
	private class WifiScanListener extends OMEventReceiver<OMWiFiScanResultEvent> {
		@Override
		public void onEvent(OMWiFiScanResultEvent omEvent) {
			// Scans that found no networks do not trigger a refresh.
			if (omEvent != null
					&& (omEvent.getNetworkScanList().size() > 0)) {
				refreshEntitlements();
			}
		}
	}

	/**
	 * Refresh the entitlements.
	 */
	private void refreshEntitlements() {
		repository.refreshEntitlementState();
	}

	/**
	 * Apply the entitlement.
	 */
	public void applyEntitlement() {
		repository.refreshNetworkPackValue();
	}

	/**
	 * Cnc job Listener.
	 */
	private class CncJobListener extends OMEventReceiver<OMCncJobEvent> {
		@Override
		public void onEvent(OMCncJobEvent event) {
			// Locks on the listener so that job events are handled one at a time.
			synchronized (this) {
				if (event != null) {
					if (event.getType().equals(OMCncJobEvent.CncJobEventType.job_available)) {
						CncJob job = event.getJob();
						String command = event.getJob().getCommand();
						Logger.info("SMC.EntitlementEngine", "Entitlement Job Received with command", command);
						// Commands other than the two below are logged and otherwise ignored.
						switch (command) {
						case "entitlement-update":
							// Update the entitlements from the job.
							JobReporter.sendJobReport(job.getJobId(),
									TaskStatus.IN_PROGRESS, false, "");
							repository.downloadEntitlements(job);
							break;
						case "entitlement-apply":
                            // Apply the network pack value carried by the job.
							JobReporter.sendJobReport(job.getJobId(),
									TaskStatus.IN_PROGRESS, false, "");
							// The cast requires a job with this command to be an
							// EntitlementApplyJob; any other job class throws ClassCastException
							// here.
							long onBoardingEntitlement = ((EntitlementApplyJob) job)
									.getNetworkPackValue();
							repository.setNetworkPackValue(onBoardingEntitlement);
							// Only this branch reports COMPLETED itself; the update branch sends
							// just IN_PROGRESS before it passes the job to downloadEntitlements.
							JobReporter.sendJobReport(job.getJobId(),
									TaskStatus.COMPLETED, true, "");
						}
					}
				}
			}
		}
	}
}
