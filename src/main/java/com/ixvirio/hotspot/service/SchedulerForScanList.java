/*
 * Drives the periodic scan cycle on one background thread. Each execute() tick requests a Wi-Fi
 * scan when the stored next-scan-time is absent or due, then processes results in a fixed order:
 * mark results available, maybe show the EULA, trim the preferred list, clear expired blacklist
 * entries, process scan results, mark results unavailable, evaluate the network when auto-connect
 * is on, and finally log LTE stats and record Wi-Fi byte counters. The tick returns early when the
 * service is disabled or passive, or context or policy is null.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.TrafficStats;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SchedulerForScanList {
	private final String TAG = "SchedulerForScanList";
	/**
	 * Must be created by start(), or by the constructor with true, before reset(), which schedules
	 * on it directly.
	 */
	private ScheduledExecutorService scheduler;
	ScheduledFuture<?> mFutureTask;
	int mFrequency;
	
	private static final int MAX_PREFERRED_LIST_SIZE = 100;

	public SchedulerForScanList(boolean start)
	{
		if (start == false)
			stop();
		else
			start();
	}
	
	public void execute()
	{
		Hotspot.hotspotLog(TAG, "called execute for " + "ScanListScheduler");
		Context context;
		HotspotPolicy currentPolicy;
		
		if (HotspotService.getInstance().cvnDisabled())
		{
			Hotspot.hotspotLog(TAG, "execute(): CVN is disabled or in passive mode");
			return;
		}
		if (HotspotService.getInstance().passiveMode())
		{	
			Hotspot.hotspotLog(TAG, "execute(): CVN is disabled or in passive mode");
			return;
		}
		
		try
        {
        	context = HotspotService.getInstance().getContext();
        	currentPolicy = HotspotService.getInstance().getHotspotPolicy();

			if (context == null) 
			{
				Hotspot.hotspotLog(TAG, "null context");
				return;
			}
			if (currentPolicy == null) 
			{
				Hotspot.hotspotLog(TAG, "null policy");
 				return;
			}
			
        	//Request a scan now if no next scan time is stored or the stored one is already due.
        	SharedPreferences pref = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        	long next_scan_time = pref.getLong("next-scan-time", -1);
        	
        	if ((next_scan_time == -1) || (next_scan_time <= System.currentTimeMillis()))
        	{
        		// When no Wi-Fi manager is selected the scan request is skipped, but the results
        		// already available are still processed below.
        		WiFiManager wm = HotspotRadioControl.selectWiFiManager(context);
				if( wm != null )
				{
				    Hotspot.hotspotLog(TAG, "Requesting a scan now");
				    wm.startScan();
				}
        	}

        	//set the scan result avail flag to true, so that service can process scan results
        	HotspotService.getInstance().setScanResultsAvail();
        	
        	// The EULA is considered only while global terms are not accepted and no notice has
        	// been displayed; marking the first scan processed before showing it limits it to a
        	// single showing.
        	if( HotspotService.getInstance().getGlobalTCAccepted() == false && 
        			HotspotService.getInstance().mEulaNoticeDisplayed != true)
        	{
        		Boolean bShowEula = currentPolicy.getValueBoolean("show-eula-on-first-scan");
        		if( bShowEula && HotspotService.getInstance().isFirstScanProcessed() == false )
        		{
        			HotspotService.getInstance().setFirstScanProcessed(true);
        			HotspotNotificationManager.getInstance().showGlobalEULA();
        		}
        	}
        	//trim the size of preferred list to MAX_PREFERRED_LIST_SIZE
        	HotspotService.getInstance().trimPreferredList(MAX_PREFERRED_LIST_SIZE, false);
        	//Clear the expired entries from Blacklist
        	HotspotService.getInstance().clearExpiredBlacklistEntries();
        	//Execute Evaluation
        	HotspotService.getInstance().doProcessScanResults();
        	
        	//reset the scan result avail flag in the service
        	HotspotService.getInstance().setScanResultsUnavail();
        	//Eval Hotspots
        	if( HotspotService.getInstance().cvnDisabled() == false &&
        			HotspotService.getInstance().autoConnectEnabled())
        	{
	        	HotspotService.getInstance().getIntelligentNetworkManager().evaluateNetwork();
        	}
        	else
        	{
        		Hotspot.hotspotLog(TAG, "evaluateNetwork(): CVN is disabled or AutoConnect is disabled");
        	}

        	HotspotService.getInstance().printCommaSeparatedLTEStats();
        	
        	HotspotStatistics hs = HotspotService.getInstance().getHotspotStatistics();
        	TrafficStats trafficStats = new TrafficStats();
        	// The Wi-Fi byte counters are read and recorded on every tick, after network
        	// evaluation.
        	long tx_bytes = trafficStats.getWifiTxBytes();
        	long rx_bytes = trafficStats.getWifiRxBytes();
        	hs.recordWiFiTx(tx_bytes);
        	hs.recordWiFiRx(rx_bytes);        	

        }
        catch ( Throwable t)
        {
        	// Catching Throwable keeps failures inside the tick, since an exception escaping a
        	// fixed-rate task would suppress every later run.
        	Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
        	Hotspot.hotspotLogStackTrace(TAG, t);       
        }
	}
	public void reset(int frequency, boolean runImmediately)
	{
		// Unlike the radio scheduler, the frequency is used as given, with no minimum; e.g.
		// reset(30000, false) first runs after 30 s and then every 30 s.
		mFrequency = frequency;
		Log.d(TAG, "reset(frequency=" + frequency);
		
		// Cancels the previous task so that a reset never leaves two periodic scans running.
		stop();
		
		// Forwards each scheduled tick to execute().
		Runnable run_sche = new Runnable() {
			public void run() {
				execute();
			}
		};
		
		mFutureTask = scheduler.scheduleAtFixedRate(run_sche, runImmediately ? 0
				: frequency, frequency, TimeUnit.MILLISECONDS);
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
}
