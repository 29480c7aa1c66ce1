/*
 * Runs a periodic radio-control check on one background thread at a fixed rate of no less than 10
 * seconds. reset() sets the period, cancels any earlier task and schedules execute(). execute()
 * reads shared state from the HotspotService singleton and returns early when the service is
 * disabled or passive, context or policy is null, airplane mode or access point mode is on, or a
 * Wi-Fi backoff period is active. Otherwise it may clear the external-trigger scanning flags, then
 * calls doPeriodicCheck().
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SchedulerForRadioControl {
	private final String TAG = "SchedulerForRadioControl";
	/**
	 * Single-thread pool created by start(); reset() creates it when still null, so a scheduler
	 * constructed with false can still be reset.
	 */
	private ScheduledExecutorService scheduler = null;
	/**
	 * Handle of the current periodic task; stop() cancels it with interruption, and reset()
	 * replaces it.
	 */
	ScheduledFuture<?> mFutureTask = null;
	int mFrequency;
	HotspotService mHotspotService = null;
	
	private static final int MAX_PREFERRED_LIST_SIZE = 100;

	public SchedulerForRadioControl(boolean start)
	{
		if (start == false)
			stop();
		else
			start();
	}
	
	public void reset(int frequency, boolean runImmediately)
	{
		if (scheduler == null) {
			start();
		}


		// Periods below 10000 ms are raised to that minimum, e.g. reset(5000, false) first runs
		// after 10000 ms and then every 10000 ms.
		if (frequency < 10000) {
			mFrequency = 10000;
		} else {
			mFrequency = frequency;
		}
		Hotspot.hotspotLog(TAG, 4, "reset(frequency=" + mFrequency);

		// Cancels the previous task before scheduling a new one, so repeated resets never leave
		// two periodic checks running.
		stop();
		
		// Forwards each scheduled tick to execute().
		Runnable run_sche = new Runnable() {
			public void run() {
				execute();
			}
		};
		
		// The initial delay is 0 when runImmediately is set, otherwise one full period.
		mFutureTask = scheduler.scheduleAtFixedRate(run_sche, runImmediately ? 0
				: mFrequency, mFrequency, TimeUnit.MILLISECONDS);
	}
	
	public void start()
	{
		scheduler = Executors.newScheduledThreadPool(1);
	}
	
	public void stop()
	{
		if (mFutureTask != null)
			mFutureTask.cancel(true);
	}

	final void execute() {
		
		Date start_time = new java.util.Date();
		Hotspot.hotspotLog(TAG, "called execute for " + "SchedulerForRadioControl");

		if (HotspotService.getInstance().cvnDisabled())
			return;
		if (HotspotService.getInstance().passiveMode())
			return;
		
		try
        {
			mHotspotService = HotspotService.getInstance();
        	Context context = mHotspotService.getContext();
        	HotspotPolicy currentPolicy = mHotspotService.getHotspotPolicy();
        	HotspotRadioControl currentRadioControl = mHotspotService.getHotspotRadioControl();
        	WiFiManager wm = mHotspotService.getWiFiManager();
        	
			if (context == null) 
			{
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null context");
				return;
			}
			if (currentPolicy == null) 
			{
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null policy");
				return;
			}

			if (HotspotRadioControl.isAirplaneMode(context)) {
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Airplane Mode, returning");
				return;
			}
			
			if (wm.isWifiApEnabled()) {
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Access Point Mode enabled, returning");
				return;
			}

			if (wm.isWifiEnabled()) {
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: WiFi already enabled, returning");
			}

			if (currentRadioControl.isWithinWifiDisabledTimeoutPeriod()) 
			{
				long timeout = currentRadioControl.getWifiDisabledTimeoutPeriod();
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Within user disabled wifi backoff period, backing off until: " + new Date(timeout)); 
				return;
			}

			if (currentRadioControl.isWithinWifiAppDisabledTimeoutPeriod()) 
			{
				long timeout = currentRadioControl.getWifiAppDisabledTimeoutPeriod();
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Within application disabled wifi backoff period, backing off until: " + new Date(timeout)); 
				return;
			}		
			
			if (HotspotRadioControl.getExternalTriggerNeedsScanningResponse() == true) 
			{
				// Clears the flags once more scans than the hysteresis limit have been used, e.g.
				// initial 5, remaining 2, limit 2 gives 4 < 5, so the active scan list is checked.
				if ((currentRadioControl.remainingExternalTriggerScans() + currentPolicy.getValueInteger("scan-list-hysteresis-valid-limit")) < currentRadioControl.initialExternalTriggerScans())
				{
					ScanList sl = new ScanList(mHotspotService);
					if (sl.getActive().size() == 0)
					{
						Hotspot.hotspotLog(TAG, "X-Radio No AP found");
						HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
					}
					HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
				}
			}		
			
			// Execute the Periodic Check
			currentRadioControl.doPeriodicCheck();
        }
        catch ( Throwable t)
        {

        	// Catching Throwable keeps failures inside the tick; an exception escaping a
        	// scheduleAtFixedRate task would suppress every later run.
        	Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
        	Hotspot.hotspotLogStackTrace(TAG, t);       
        }
	}
}
