package app.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import app.events.OMEventReceiver;
import app.events2.EventCenter;

import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanEndRequestEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.PluginInitializer;

import java.util.List;

/**
 *         Scheduling and handling class for active and passive Wi-Fi scans. This class effectively self-contains
 *         the reception of {@link OMScreenEvent} and {@link OMWiFiStateChangeEvent} event instances to determine
 *         actions on active and passive scan scheduling.
 * 
 */
class WifiScanHandler extends Handler
{
    /**
     * Messages for active and passive scan requests to put into the message queue.
     */
    private static final int POLLING_ACTIVE_SCAN = 0;
    private static final int POLLING_PASSIVE_SCAN = 1;

    /**
     * Messages are posted to this handler's looper, and at most one of each kind should be
     * pending.
     */
    private static String TAG = "OM.WifiHandler";
    
    private Context context;
    private boolean activeScanning;
    private long scanIntervalMs;
    private ScreenListener screenListener;
    private ScanRequestListener scanRequestListener;
    private ScanEndListener scanEndListener;

    public WifiScanHandler(Context context, boolean activeScanning)
    {
        this.context = context;
        this.activeScanning = activeScanning;
        this.scanIntervalMs = 0;
        screenListener = new ScreenListener();
        scanRequestListener = new ScanRequestListener();
        scanEndListener = new ScanEndListener();
        WifiStateListener wifiStateListener = new WifiStateListener();
       
        EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, wifiStateListener);
        
        PluginInitializer.getInstance(context).registerWifiIntents();
            
        
    }

    private class ScanEndListener extends OMEventReceiver<OMActiveWiFiScanEndRequestEvent>
    {
        @Override
        public void onEvent(OMActiveWiFiScanEndRequestEvent event)
        {
            // Locks the listener object, not the handler, so it does not exclude code that locks
            // the handler.
            synchronized(this)
            {
                ConnectionLog.i(TAG, "received scan request end");
                scanIntervalMs = 0;
            }
        }
    }
    
    private class ScanRequestListener extends OMEventReceiver<OMActiveWiFiScanRequestEvent>
    {
        @Override
        public void onEvent(OMActiveWiFiScanRequestEvent event)
        {
            synchronized(this)
            {
                if (event != null)
                {
                    // A positive interval switches pollScan to this interval; zero or less keeps
                    // the default delays.
                    scanIntervalMs = event.getInterval();
                    
                    restartActiveScan(scanIntervalMs);
                    
                    ConnectionLog.d(TAG, "received scan request for interval: ", scanIntervalMs, " ms");
                }
            }
        }

        
    }
    
    private class ScreenListener extends OMEventReceiver<OMScreenEvent>
    {
        @Override
        public void onEvent(OMScreenEvent omEvent)
        {
            if (omEvent != null)
            {
                boolean screenOn = omEvent.isScreenOn();
                onScreenStateChanged(screenOn);
            }
        }
    }
    
    private class WifiStateListener extends OMEventReceiver<OMWiFiStateChangeEvent>
    {
        public void onEvent(OMWiFiStateChangeEvent omEvent)
        {
            if (omEvent != null)
            {
                switch (omEvent.getCurrentWiFiState())
                {
                    case WifiManager.WIFI_STATE_ENABLED:
                        onWifiStateChanged(true);
                        break;

                    case WifiManager.WIFI_STATE_DISABLED:
                        onWifiStateChanged(false);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    private void broadcastScanResults()
    {
        List<ScanResult> scanResult = WifiUtil.getsInstance(context).getScanResult();
        
        if (scanResult != null)
        {
            OMWiFiScanResultEvent wifiScanPollEvent = new OMWiFiScanResultEvent(scanResult);
            
            EventCenter.getInstance().broadcast(wifiScanPollEvent);
        }
    }
    
    /**
     * Schedules an active wifi scan
     * 
     * @param time of delay in milliseconds before scan occurs
     */
    private void scheduleActiveScan(long time)
    {
    	//Cancel any outstanding scan requests
    	cancelActiveScan();

        sendEmptyMessageDelayed(POLLING_ACTIVE_SCAN, time);
    }
    
    /**
     * Schedules an active wifi scan with default delays. 15 seconds when active scanning, otherwise 60 seconds.
     */
    private void scheduleActiveScanDefault()
    {
        // With activeScanning off, active scans still run, but only every 60 seconds.
        scheduleActiveScan(activeScanning ? 15 * 1000 : 60 * 1000);
    }
    
    /**
     * Schedules a passive wifi scan when not active scanning.
     */
    private void schedulePassiveScan()
    {
        if(!activeScanning)
        {
        	schedulePassiveScanDelayed(15 * 1000);
        }
    }

    /**
     * Start passive scan operation, delayed.
     * @param time Milliseconds delay before scan occurs.
     */
    private void schedulePassiveScanDelayed(long time)
    {
        // Skips if one is already queued so passive polls never pile up.
        if(!hasMessages(POLLING_PASSIVE_SCAN))
        	sendEmptyMessageDelayed(POLLING_PASSIVE_SCAN, time);
    }
    
    /**
     * Sets the next scan operations on the message queue.
     */
    private void scheduleNextScans()
    {
    	scheduleActiveScanDefault();
    	schedulePassiveScan();
    }
    
    private boolean hasScanInterval()
    {
        return scanIntervalMs > 0;
    }
       
    /**
     * Handles actions when the Android operating system changes screen state.
     * 
     * @param isScreenOn true if Android operating system screen is supposedly on, false if it is off.
     */
    private void onScreenStateChanged(boolean isScreenOn)
    {
        if (isScreenOn)
        {
        	startPeriodicWifiScan();
        }
        else
        {
            removeFutureWifiScans();
        }
    }

    /**
     * Handles actions when total enabled/disabled state of the android Wi-Fi chip changes.
     */
    private void onWifiStateChanged(boolean state)
    {
        if (state)
        	startPeriodicWifiScan();
        else
            removeFutureWifiScans();
    }
    
    /**
     * Cancels any active scan messages on the message queue.
     */
    private void cancelActiveScan()
    {
    	if (hasMessages(POLLING_ACTIVE_SCAN))
        {
    	    ConnectionLog.i(TAG, "removing active scan message");
            removeMessages(POLLING_ACTIVE_SCAN);
        }
    }

    private void cancelPassiveScan()
    {
    	if (hasMessages(POLLING_PASSIVE_SCAN))
        {
    		ConnectionLog.i(TAG, "removing passive scan message");
            removeMessages(POLLING_PASSIVE_SCAN);
        }
    }
    
    /**
     * Starts a scan immediately and, if a scan interval is set, reschedules the next active scan.
     * 
     * @param time in milliseconds before the next active scan.
     */
    private void restartActiveScan(long time)
    {
    	startWifiScan();
        if (hasScanInterval())
        {
        	// scheduleActiveScan also cancels, so this call is redundant but harmless.
        	cancelActiveScan();
        	scheduleActiveScan(time);
        }
    }

    /**
     * Asks the Android operating system to perform an active network scan if Wi-Fi is enabled.
     */
    private void startWifiScan()
    {
        WifiUtil util = WifiUtil.getsInstance(context);
        if(util.isWifiEnabled())
        {
            if (!util.startScan())
                ConnectionLog.e(TAG, "startWifiScan request denied");
            else
                ConnectionLog.d(TAG, "startWifiScan request succeeded");
        }
        else
        	ConnectionLog.i(TAG, "wifi is disabled");
    }

    /**
     * Handles polling scans and reschedules if necessary.
     * 
     * @param activeScanning true if polling scan is active scanning.
     * False if it is not, in other words, broadcasting last known scan results.
     */
    private void pollScan(boolean activeScanning)
    {
        // When Wi-Fi is off nothing is rescheduled, so polling stops until startPeriodicWifiScan
        // runs again.
        if(WifiUtil.getsInstance(context).isWifiEnabled())
        {
        	if (activeScanning)
        	{
        		cancelActiveScan(); // Cancel any scan requests before attempting
        		startWifiScan();
        		
        		// An interval from a scan request takes priority over the 15 or 60 second default.
        		if (hasScanInterval())
            		scheduleActiveScan(scanIntervalMs);
        		else
        			scheduleActiveScanDefault();
        	}
        	else
        	{
        		cancelPassiveScan();
        		
        		// A passive poll only rebroadcasts the last known results without starting a new
        		// scan.
        		broadcastScanResults();
        		schedulePassiveScan();
        	}
        }
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        // The switch ignores unknown message codes.
        super.handleMessage(msg);
        switch (msg.what)
        {
            case POLLING_ACTIVE_SCAN:
            	ConnectionLog.v(TAG, "POLLING_ACTIVE_SCAN");
                pollScan(true);
                break;

            case POLLING_PASSIVE_SCAN:
            	ConnectionLog.v(TAG, "POLLING_PASSIVE_SCAN");
                pollScan(false);
                break;
        }
    }

    public void registerEvent()
    {
        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenListener);
        EventCenter.getInstance().subscribe(OMActiveWiFiScanRequestEvent.class, scanRequestListener);
        EventCenter.getInstance().subscribe(OMActiveWiFiScanEndRequestEvent.class, scanEndListener);
    }

    /**
     * Removes all future Wi-Fi scan requests.
     */
    public void removeFutureWifiScans()
    {
    	// In active-scanning mode pending active scans survive screen-off and Wi-Fi-off; only
    	// passive scans are removed.
    	if (!activeScanning)
    		cancelActiveScan();
    	
       cancelPassiveScan();
    }

    /**
     * Starts up Wi-Fi scan operation by putting active and passive scanning messages on the message queue.
     */
    protected void startPeriodicWifiScan()
    {
        synchronized(this)
        {
        if(WifiUtil.getsInstance(context).isWifiEnabled())
        {
            // Clearing first avoids doubling up queued scans when the screen and Wi-Fi events both
            // arrive.
            removeFutureWifiScans();
            startWifiScan();
            scheduleNextScans();
        }
        }
    }

    public void unregisterEvent()
    {
        EventCenter.getInstance().unsubscribe(screenListener);
        EventCenter.getInstance().unsubscribe(scanRequestListener);
        EventCenter.getInstance().unsubscribe(scanEndListener);
    }
}
