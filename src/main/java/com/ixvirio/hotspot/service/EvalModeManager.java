/*
 * Records evaluation-mode events (routing decisions, Wi-Fi and cellular statistics, OS Wi-Fi and
 * connectivity changes, blackhole and feature or hotspot actions). Each event is written to the
 * eval content provider through EvalProviderHelper and appended as a text line to ds_eval_mode.txt
 * in the app's external files directory. The public process and add entry points fill in missing
 * data before storing: the current SSID from WifiManager, the connection preference, and LTE and
 * CVN status. Decision and system events also broadcast EVAL_UPDATE within the app's own package,
 * and scanning changes broadcast EVAL_SCANNING. All state is static: the last decision reason is
 * kept for later connectivity descriptions, and two caller-set flags are each cleared after the
 * matching Wi-Fi on or off event is logged.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvirio.EvalContentProvider.EvalMsgType;
import com.ixvirio.EvalContentProvider.EvalProviderHelper;
import com.ixvirio.hotspot.actions.HotspotConnectivityActions;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Every member is static, so the class is used without instances and its fields act as
 * process-wide state shared by all callers.
 */
public class EvalModeManager {
    private static String sLogFilename = null;
    
    /**
     * Broadcast action sent after a decision or system event is stored; the "eval-msg-type" extra
     * carries the EvalMsgType value so receivers can tell which kind arrived.
     */
    public static final String EVAL_UPDATE = "com.ixvirio.hotspot.EvalModeManager.EvalUpdate";
    /**
     * Broadcast action for scanning changes; its boolean extra "eval-scanning-started" is true
     * when scanning began and false when it stopped.
     */
    public static final String EVAL_SCANNING = "com.ixvirio.hotspot.EvalModeManager.EvalScanning";
    private static final String TAG = "EvalModeManager";

    /**
     * Reason from the most recent addDecisionEvent call; processOsNetworkInfo passes it into the
     * description of a later connectivity event. It stays REASON_UNKNOWN until the first decision
     * is recorded.
     */
    private static EvalModeReason mLastReason = EvalModeReason.REASON_UNKNOWN;
    /**
     * Set through setEnabledByWrcFlag; processWifiOnOff reads it into the ENABLED description and
     * then resets it, so it affects only the next Wi-Fi-on event.
     */
    private static boolean mEnabledByWrc = false; // capture Wi-Fi ON event 
    /**
     * Counterpart of mEnabledByWrc for the DISABLED event, set through setDisabledByWrcFlag and
     * reset after one use.
     */
    private static boolean mDisabledByWrc = false; // capture Wi-Fi OFF event 


    public static void addDecisionEvent(Context context, EvalModeReason mode, SSID ssid, long decisionTimestamp, double connectPreference)
    {
    	
    	// ssidText keeps the caller's SSID text for the stored record and log line even if ssid is
    	// replaced below; with a null ssid it stays "<Unknown>".
    	String ssidText="<Unknown>";
    	if (ssid != null)
    		ssidText = ssid.toString();
    	
        Hotspot.hotspotLog(TAG, "addDecisionEvent: "+mode+" on "+ssid);

        
        // A missing SSID or the "<Unknown>" placeholder is replaced from the current Wi-Fi
        // connection, so the CVN check below gets an SSID object instead of null.
        if ((ssid == null) || ssid.toString().equals("<Unknown>")) {
       		ssid = getCurrentSsid(context);
       		Hotspot.hotspotLog(TAG, "addDecisionEvent: SSID was null from INM - value from android = "+ssid.toString());
       	}


        // LTE status both selects the reason text and is stored with it, so the provider record
        // and the log line carry the same reason.
        boolean isLTE = ((HotspotConnectivityActions.getInstance()).getMobile4G());
        boolean isInCVN = isInCvn(ssid);
        EvalProviderHelper.addDecisionEvent(context, decisionTimestamp,
                                            EvalModeReason.getDecisionString(context, mode),
                                            EvalModeReason.getReasonForModeAndLte(context, mode, connectPreference, isLTE), 
                                            ssidText, connectPreference, isInCVN);
        // The broadcast is sent after the provider insert, so a receiver reacting to EVAL_UPDATE
        // can already read the new decision.
        sendEvalIntent(EvalMsgType.EVAL_TYPE_DECISION, context);
        appendToEvalLog(context, buildReasonLogString(context, mode, ssidText, decisionTimestamp, connectPreference, isLTE, isInCVN));
        // Stored only after the event is recorded, so processOsNetworkInfo describes later connect
        // and disconnect events using this decision.
        mLastReason = mode;
    }
    

    public static void addMobileStatsEvent(Context context, String type, double quality, double traffic)
    {
    	// suppressed becomes true when Wi-Fi is not connected or the network manager's last bearer
    	// chosen is 1. If a lookup throws, the exception is logged and the value reached so far is
    	// kept, which is false when the first check fails.
    	boolean suppressed = false;
    	try{
    		suppressed = !CoreUtils.isWifiConnected(HotspotService.getInstance().getContext(), null);
    		suppressed |= (HotspotService.getInstance().getIntelligentNetworkManager().getLastBearerChosen() == 1);
    	}
    	catch (Exception e)
    	{
    		Hotspot.hotspotLogStackTrace("EvalModeManager", e);
    	}
        // The SSID, preference and timestamp are read at call time rather than passed in, so
        // mobile samples are tagged with the Wi-Fi state current when they are recorded.
        SSID ssidObj = getCurrentSsid(context);
        double connectPreference = getCurrentConnectionPref();
        long timestamp = System.currentTimeMillis();
        String mobileNetworkType = HotspotConnectivityActions.getInstance().getCellularNetworkDescription();

        // The provider gets both type and the cellular network description; the log line shows the
        // description under the "Mobile Operator" label.
        EvalProviderHelper.addMobileStatsEvent(context, timestamp, ssidObj.toString(), mobileNetworkType, type, quality, traffic, connectPreference, suppressed);
        appendToEvalLog(context, buildMobileStatsLogString(quality, traffic, mobileNetworkType, type, timestamp, connectPreference));
    }


    /**
     * Shared sink for every system event: it stores the event with CVN status computed from
     * ssidObj, broadcasts EVAL_TYPE_SYSTEM_CHANGE and appends a log line. ssidObj must be non-null
     * because toString is called on it.
     */
    private static void addSystemEvent(String event, String eventDesc, long timestamp, Context context, SSID ssidObj, double connectPreference)
    {
        EvalProviderHelper.addSystemEvent(context, timestamp, event, eventDesc, ssidObj.toString(), connectPreference, isInCvn(ssidObj));
        sendEvalIntent(EvalMsgType.EVAL_TYPE_SYSTEM_CHANGE, context); 
        appendToEvalLog(context, buildSystemLogString(event, eventDesc, ssidObj.toString(), timestamp, connectPreference));
    }


    public static void addWifiStatsEvent(Context context, SSID ssidObj, double quality, double traffic)
    {
    	// isConnected stays false if the connectivity check throws, so in that case the sample is
    	// recorded as not connected.
    	boolean isConnected=false;
    	try {
			isConnected = CoreUtils.isWifiConnected(HotspotService.getInstance().getContext(), null);
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace (TAG, e);
		}
        
        double connectPreference = getCurrentConnectionPref();
        long timestamp = System.currentTimeMillis();
        boolean isInCVN = isInCvn(ssidObj);
        EvalProviderHelper.addWifiStatsEvent(context, timestamp, ssidObj.toString(), quality, traffic, connectPreference, isInCVN, isConnected); 
        appendToEvalLog(context, buildWifiStatsLogString(quality, traffic, ssidObj.toString(), timestamp, connectPreference, isInCVN));
    
    
    }


    /**
     * Opens the file in append mode for each message and closes it right away, so every event
     * becomes one line and no writer stays open between calls. If getExternalFilesDir returns null
     * the message is dropped. IO errors are printed and not rethrown, so logging never interrupts
     * the caller.
     */
    private static void appendToEvalLog(Context context, String msg)
    {
        File dirFile = context.getExternalFilesDir(null);
        if (dirFile != null) {
            String filePathStr = String.format("%s%sds_eval_mode.txt", 
                        dirFile.getAbsolutePath(), File.separator);                         
            File file = new File(filePathStr);
            // A failure to create the file is only printed; the append below still runs and
            // reports its own error if it also fails.
            if (!file.exists()) {
                try {
                    file.createNewFile();               
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
                bw.append(msg);
                bw.newLine();
                bw.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
    }
    
    
    /**
     * Common prefix of every log line: the timestamp in brackets using the yyyy/MM/dd-HH:mm:ss.SSS
     * pattern, then " SSID: " with the name, or " (No SSID) " when ssid is null or empty.
     */
    private static String buildLogString(String ssid, long timestamp)
    {
        String line = "[" + HotspotUtil.getDateString(timestamp, "yyyy/MM/dd-HH:mm:ss.SSS") + "]";
        if ((ssid == null) || (ssid.equals("")))
            line += " (No SSID) ";
        else
            line += " SSID: " + ssid;
        return line;
    }


    private static String buildMobileStatsLogString(double quality, double traffic, String networkType, 
                                                   String operator, long timestamp, double pref)
    {
        // Passing null yields the " (No SSID) " prefix, so mobile lines never show an SSID even
        // though addMobileStatsEvent looked one up.
        String line = buildLogString(null, timestamp);
        line += ",  Mobile Operator: " + networkType;
        line += ",  Mobile Quality: " + quality;
        line += ",  Mobile Traffic: " + traffic + " kbps ";  
        
        return line;
    }

  
    private static String buildReasonLogString(Context context, EvalModeReason reason, String ssid, 
                                                long timestamp, double pref, boolean isLTE, boolean isInCVN)
    {
        String line = buildLogString(ssid, timestamp);   
        line += ", ConnPref: " + pref;  
        line += ", isLte: " + isLTE;
        line += ", isInCvn: " + isInCVN;
        // Decision and reason text are derived again from the same arguments used for the provider
        // record, so the log line and the stored event show the same text.
        line += ", DECISION: " + EvalModeReason.getDecisionString(context, reason);
        line += ", REASON: " + EvalModeReason.getReasonForModeAndLte(context, reason, pref, isLTE);
        
        return line;        
    }

    
    private static String buildScanningLogString(String status)
    {
        // The empty SSID yields the " (No SSID) " prefix, and the timestamp is taken now instead
        // of being passed in.
        String line = buildLogString("", System.currentTimeMillis());
        line += ", Scanning: " + status;

        return line;
    }
    

    private static String buildSystemLogString(String event, String eventDesc, String ssid, long timestamp, double pref)
    {
        String line = buildLogString(ssid, timestamp);
        line += ", ConnPref: " + pref;        
        line += ", " + event + ", " + eventDesc;   
        
        return line;
    }
    
 
    private static String buildWifiStatsLogString(double quality, double traffic, String ssid,
                                                  long timestamp, double pref, boolean isInCVN)
    {
        String line = buildLogString(ssid, timestamp);
        line += ", Wi-Fi Quality: " + quality;
        line += ", Wi-Fi Traffic: " + traffic;

        return line;
    }
    
    
    public static double getCurrentConnectionPref()    
    {
        // Read live from HotspotConnectivityActions on every call; nothing is cached here.
        double connectPreference = HotspotConnectivityActions.getInstance().doGetPreference();
        return connectPreference;
    }
    
    
    /**
     * Builds an SSID from WifiManager's current connection info and returns whatever
     * SSID.AddSecurity produces for it; the CVN check later reads that object's secure() value.
     */
    public static SSID getCurrentSsid(Context context)
    {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        SSID ssidObj = new SSID(wifiInfo);
 
        //sync the SecuritySsids.
        ssidObj = SSID.AddSecurity(context, ssidObj);

        return ssidObj;
    }
    
    
    /**
     * Returns false when HotspotService has no instance or its check throws. Errors are logged and
     * never propagated, so callers always get a value.
     */
    private static boolean isInCvn(SSID ssidObj)
    {
        boolean isInCVN = false;

        if (HotspotService.getInstance() != null)
        {
            try {
                isInCVN = (HotspotService.getInstance()).isInCvn(ssidObj, ssidObj.secure()); 
            }
            catch (Exception e) {
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
        }
        else {
            Hotspot.hotspotLog(TAG, "isInCvn: HotspotService.getInstance() returned null ");
        }
        
        return isInCVN;
    }
    
    
    /**
     * eventDescStr must name an EvalModeEvent constant. The event is stored only when it reports
     * itself enabled, with a description built from blackholeDuration, and the SSID and preference
     * are read at call time.
     */
    public static void processBlackhole(String eventDescStr, int blackholeDuration, Context context)
    {
        EvalModeEvent event = EvalModeEvent.valueOf(eventDescStr);
        if (event != null) {
            if (event.isEnabled(event)) {
                Hotspot.hotspotLog(TAG, "processBlackhole adding Blackhole event: " + event);            
                
                String title = EvalModeEvent.getTitleString(context, event);
                String desc = EvalModeEvent.getBlackholeString(context, event, blackholeDuration);
                long timestamp = System.currentTimeMillis();
                SSID ssidObj = EvalModeManager.getCurrentSsid(context);
                double connectPreference = EvalModeManager.getCurrentConnectionPref();

                EvalModeManager.addSystemEvent(title, desc, timestamp, context, ssidObj, connectPreference);
            }
        }
        else {
            Hotspot.hotspotLog(TAG, "processBlackhole WARNING: no EvalModeEvent found for " + eventDescStr);
        }
    }


    /**
     * Unlike processHotspotAction, this fills a null or "<Unknown>" SSID from the current
     * connection and passes the SSID into the title.
     */
    public static void processFeatureAction(String responseCode, SSID ssidObj, Context context)
    {
        //caller can pass in a ssid, or we can populate from system
        if ((ssidObj == null) || ssidObj.toString().equals("<Unknown>")) {
        	ssidObj = EvalModeManager.getCurrentSsid(context);
        }

        EvalModeEvent event = EvalModeEvent.valueOf(responseCode);
        if (event != null) {
            if (event.isEnabled(event)) {
                Hotspot.hotspotLog(TAG, "processProfileAction adding Unique event: " + event);            
                
                String title = EvalModeEvent.getTitleString(context, event, ssidObj);
                String desc = EvalModeEvent.getUniqueDesc(context, event);
                long timestamp = System.currentTimeMillis();
                double connectPreference = EvalModeManager.getCurrentConnectionPref();

                EvalModeManager.addSystemEvent(title, desc, timestamp, context, ssidObj, connectPreference);
            }
        }
        else {
            Hotspot.hotspotLog(TAG, "processUniqueAction WARNING: no EvalModeEvent found for " + responseCode);
        }
    }


    public static void processHotspotAction(String responseCode, SSID ssid, Context context)
    {
        EvalModeEvent event = EvalModeEvent.valueOf(responseCode);
        if (event != null) {
            if (event.isEnabled(event)) {
                Hotspot.hotspotLog(TAG, "processHotspotAction adding hotspot/system event: " + event);            
                
                // A null ssid drops the event, because addSystemEvent needs one and this path has
                // no fallback to the current connection.
                if (ssid != null) {
                    String title = EvalModeEvent.getTitleString(context, event);
                    String desc = EvalModeEvent.getUniqueDesc(context, event);
                    long timestamp = System.currentTimeMillis();
                    double connectPreference = EvalModeManager.getCurrentConnectionPref();

                    EvalModeManager.addSystemEvent(title, desc, timestamp, context, ssid, connectPreference);
                }
            }
        }
        else {
            Hotspot.hotspotLog(TAG, "processHotspotAction WARNING: no EvalModeEvent found for " + responseCode);
        }
    }

    
    /**
     * Maps the detailed state name directly to the EvalModeEvent of the same name. After an
     * enabled event is stored, DISCONNECTED records a Wi-Fi sample with quality and traffic of 0
     * plus a cellular sample. CONNECTED records a Wi-Fi sample with -1 for both plus a cellular
     * sample.
     */
    public static void processOsNetworkInfo(NetworkInfo.DetailedState networkState, Context context)
    {
        String title;
        String desc;
        long timestamp;
        SSID ssidObj;
        double connectPreference;

        EvalModeEvent event = EvalModeEvent.valueOf(networkState.toString());
        if (event.isEnabled(event)) {
            title = EvalModeEvent.getTitleString(context, event);
            // mLastReason lets the description refer to the most recent routing decision.
            desc = EvalModeEvent.getDescString(context, event, mLastReason);
            timestamp = System.currentTimeMillis();
            ssidObj = getCurrentSsid(context);
            connectPreference = getCurrentConnectionPref();

            addSystemEvent(title, desc, timestamp, context, ssidObj, connectPreference);

            if (event == EvalModeEvent.DISCONNECTED)
            	updateStatsOnNoWifi(context);
            else if (event == EvalModeEvent.CONNECTED)
            	updateStatsOnWifiConnect(context);

        }
    }
    

    public static void processReason(Context context, EvalModeReason reason, SSID ssid, long decisionTimestamp, double pref)
    {
        // Because the SSID is filled here before the call, addDecisionEvent stores the current
        // connection's SSID text rather than "<Unknown>".
        if ((ssid == null) || ssid.toString().equals("<Unknown>")) {
        	ssid = getCurrentSsid(context);
        	Hotspot.hotspotLog(TAG, "processReason: SSID was null from INM - value from android = "+ssid.toString());
        }

        addDecisionEvent(context, reason, ssid, decisionTimestamp, pref);
    }
    
    
    public static void processWifiOnOff(int wifiState, Context context)
    {
        String title;
        String desc;
        long timestamp;
        SSID ssidObj;
        double connectPreference;

        // Only ENABLED and DISABLED are handled; other states, such as WIFI_STATE_ENABLING, fall
        // to default and record nothing.
        switch (wifiState) {
        case WifiManager.WIFI_STATE_ENABLED: 
            Hotspot.hotspotLog(TAG, "processWifiOnOff @ WifiManager.WIFI_STATE_ENABLED, mEnabledByWrc = " + mEnabledByWrc);        

            title = EvalModeEvent.getTitleString(context, EvalModeEvent.OS_WIFI_ENABLED);
            desc = EvalModeEvent.getWifiOnOffDescString(context, EvalModeEvent.OS_WIFI_ENABLED, mEnabledByWrc);
            timestamp = System.currentTimeMillis();
            ssidObj = EvalModeManager.getCurrentSsid(context);
            connectPreference = EvalModeManager.getCurrentConnectionPref();

            EvalModeManager.addSystemEvent(title, desc, timestamp, context, ssidObj, connectPreference);
            // Scanning start is reported after the system event. The flag is then cleared, so a
            // later enable not marked through setEnabledByWrcFlag gets the unflagged description.
            EvalModeManager.reportScanning(context, true);
            mEnabledByWrc = false;            
            break;           
         
        case WifiManager.WIFI_STATE_DISABLED:
            Hotspot.hotspotLog(TAG, "processWifiOnOff @ WifiManager.WIFI_STATE_DISABLED, mDisabledByWrc = " + mDisabledByWrc);        

            title = EvalModeEvent.getTitleString(context, EvalModeEvent.OS_WIFI_DISABLED);
            desc = EvalModeEvent.getWifiOnOffDescString(context, EvalModeEvent.OS_WIFI_DISABLED, mDisabledByWrc);
            timestamp = System.currentTimeMillis();
            ssidObj = EvalModeManager.getCurrentSsid(context);
            connectPreference = EvalModeManager.getCurrentConnectionPref();

            EvalModeManager.addSystemEvent(title, desc, timestamp, context, ssidObj, connectPreference);
            // The flag is cleared before scanning stop is reported. Zeroed Wi-Fi stats and a
            // cellular sample then follow, since Wi-Fi is now off.
            mDisabledByWrc = false;            
            EvalModeManager.reportScanning(context, false);
            
            updateStatsOnNoWifi(context);

            break;
            
        default:
            break;            
        }
    }


    /**
     * isScanning must be non-null; it is unboxed both for the broadcast extra and to choose the
     * log text.
     */
    public static void reportScanning(Context context, Boolean isScanning)
    {
        sendEvalScanningIntent(isScanning, context); 

        String scanningStr = "";
        if (isScanning.booleanValue())
            scanningStr = "Scanning started";
        else 
            scanningStr = "Scanning stopped";            
        appendToEvalLog(context, buildScanningLogString(scanningStr));
    }

    
    private static void sendEvalIntent(EvalMsgType evalMsgType, Context context)
    {
        Intent intent = new Intent(EvalModeManager.EVAL_UPDATE);        
        // setPackage restricts delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("eval-msg-type", evalMsgType.getValue());
        context.sendBroadcast(intent);
    }

    
    private static void sendEvalScanningIntent(Boolean isScanning, Context context)
    {
        Intent intent = new Intent(EvalModeManager.EVAL_SCANNING);        
        // Like sendEvalIntent, delivery is limited to this app's package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("eval-scanning-started", isScanning.booleanValue());
        context.sendBroadcast(intent);
    }    

    
    public static void setDisabledByWrcFlag(boolean isDisabledByWrc)
    {
        // Consumed by the next WIFI_STATE_DISABLED event in processWifiOnOff, which then resets it
        // to false.
        mDisabledByWrc = isDisabledByWrc;
    }


    public static void setEnabledByWrcFlag(boolean isEnabledByWrc)
    {
        // Consumed by the next WIFI_STATE_ENABLED event in processWifiOnOff, which then resets it
        // to false.
        mEnabledByWrc = isEnabledByWrc;
    }

    /**
     * Records Wi-Fi quality and traffic as 0, then a cellular sample named by the telephony
     * network type, with the current cellular QoS and throughput. Any Throwable from the telephony
     * lookup or the cellular sample is logged and swallowed, and the Wi-Fi sample already stored
     * is kept.
     */
    private static void updateStatsOnNoWifi(Context context)
    {
        addWifiStatsEvent(context, EvalModeManager.getCurrentSsid(context), 0, 0);
        
    	Object tm = context.getSystemService(Context.TELEPHONY_SERVICE);
    	String cellularType = "none";
    	if (tm != null) {
    		try {
    			cellularType = TelephonyManager.networkTypeToName(((android.telephony.TelephonyManager)tm).getNetworkType());
    			addMobileStatsEvent(context, cellularType, HotspotConnectivityActions.getInstance().getCellularQoS(),
							HotspotConnectivityActions.getInstance().getCellularThroughput());
    		}
    		catch (Throwable t) {
    			Hotspot.hotspotLog(TAG, "Throwable in updateStatsOnNoWifi: "+t.toString());
    		}
    	}
    }
    

    /**
     * Same steps as updateStatsOnNoWifi, except that Wi-Fi quality and traffic are recorded as -1
     * rather than 0.
     */
    private static void updateStatsOnWifiConnect(Context context)
    {
        addWifiStatsEvent(context, EvalModeManager.getCurrentSsid(context), -1, -1);
    
    	Object tm = context.getSystemService(Context.TELEPHONY_SERVICE);
    	String cellularType = "none";
    	if (tm != null) {
    		try {
    			cellularType = TelephonyManager.networkTypeToName(((android.telephony.TelephonyManager)tm).getNetworkType());
    			addMobileStatsEvent(context, cellularType, HotspotConnectivityActions.getInstance().getCellularQoS(),
    								HotspotConnectivityActions.getInstance().getCellularThroughput());
    		}
    		catch (Throwable t) {
    			Hotspot.hotspotLog(TAG, "Throwable in updateStatsOnWifiConnect: "+t.toString());
    		}
    	}
    }

    
    /**
     * When suppressed, it records a Wi-Fi sample with quality -1 and the suppressed Wi-Fi
     * throughput. Otherwise, only while on 4G, it records a cellular sample with quality -1 and
     * the suppressed mobile throughput. When neither case applies, nothing is recorded.
     */
    private static void updateStatsSuppressed(Context context, boolean isSuppressed)
    {
        if (isSuppressed) {

        	double suppressedThroughput = HotspotConnectivityActions.getInstance().getWifiSuppressedThroughput();
        	addWifiStatsEvent(context, EvalModeManager.getCurrentSsid(context), -1, suppressedThroughput);
        }
        else if (HotspotConnectivityActions.getInstance().getMobile4G()) {

        	Object tm = context.getSystemService(Context.TELEPHONY_SERVICE);
        	String cellularType = "none";
        	if (tm != null) {
        		try {
        			cellularType = TelephonyManager.networkTypeToName(((android.telephony.TelephonyManager)tm).getNetworkType());
        			addMobileStatsEvent(context, cellularType, -1, 
        					HotspotConnectivityActions.getInstance().getMobileSuppressedThroughput());
        		}
        		catch (Throwable t) {
        			Hotspot.hotspotLog(TAG, "Throwable in updateStatsSuppressed: "+t.toString());
        		}
        	}
        }
    }
}
