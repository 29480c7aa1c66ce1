package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.EchoResults;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * This class is responsible for determining the quality of Wi-Fi and mobile
 * data networks.
 */
public class HotspotQoE
{
    private static final String TAG = "HotspotQoE";
    private static final String SETTINGS_CURRENT_QOS_SCORE = "current-qos-score-";
    private static final String SETTINGS_PREV_PING_SCORE = "prev_ping_score-";
    private static final String SETTINGS_PREV_LINK_SCORE = "prev_link_score";
    private static final String SETTINGS_PREV_CONGESTION_SCORE = "prev_congestion_score";
    private static final String SETTINGS_PREV_BANDWIDTH_SCORE = "prev_bandwidth_score";
    private static final String QOS_FAILURES = "qos-failures-";
    private static final String QOS_CALCULATED_DATA_TRAFFIC = "qos-calculated-data-traffic-";
    private static final String NEXT_QOS_REPORT_TIME = "next-qos-report-time";
    private static final String QOS_BLOCKED = "qos-blocked-";
    private static final String SETTINGS_PREV_RSRQ_SCORE = "prev_rsrq_score";

    private static final String QOS_TEST_COUNT = "qos-test-count-";

    private static final String QOS_DATA_TRAFFIC_BYTES_TX = "qos-data-traffic-bytes-tx-";
    private static final String QOS_DATA_TRAFFIC_BYTES_RX = "qos-data-traffic-bytes-rx-";
    private static final String QOS_DATA_TRAFFIC_RECTIME = "qos-data-traffic-rectime-";
    private static final String LAST_RESET = "last-reset-";

    /** Upper bound for a plausible average ping time in the quality report. */
    static final double MAX_PING = 10000.0;

    /** Upper bound (exclusive) for the ping count in the quality report. */
    static final int MAX_PINGS = 20;

    /**
     * Minimum amount of time between first traffic data and first QoS check of
     * session in ms.
     */
    private static final long MIN_TIME_SINCE_LAST_RESET = 1000 * 60;

    /** Minimum amount of time between measurements for traffic statistics. */
    private static final long MIN_TRAFFIC_TIME_WINDOW = 1000;
    /**
     * Mobile network type.
     */
    public static final String TYPE_MOBILE = "mobile";
    /**
     * WiFi network type.
     */
    public static final String TYPE_WIFI = "wifi";

    /** Link status indicating OK. */
    private static final int OK = 0;

    /** Link status indicating QOS check was skipped. */
    private static final int SKIPPED = 1;

    /** Link status indicating we're not online. */
    private static final int NOT_ONLINE = 2;

    /** Link status indicating we could not talk to the echo service */
    private static final int NETWORK_DOWN = 3;

    /** signal bars for strength graph */
    public static final int NUMBER_OF_BARS = 4;
    
    /** Link status indicating the QoS check was suppressed due to data traffic. */
    private static final int SUPPRESSED = -1;

    // WeakReferences make it easier for the garbage collector
    WeakReference<HotspotService> mService = null;

    private boolean mPassive = true;
    private SignalStrength mCachedSignalStrength = null;
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener()
    {
        /** {@inheritDoc} */
        @Override
        public void onServiceStateChanged(ServiceState serviceState)
        {
            super.onServiceStateChanged(serviceState);

            HotspotService service = mService.get();
            android.telephony.TelephonyManager tm =
                (android.telephony.TelephonyManager)service.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    // One-shot listener: unregistering here makes each updateLteSignalStrength
                    // call yield one callback.
                    tm.listen(this, PhoneStateListener.LISTEN_NONE);
                } catch (Throwable t) { }
            } else {
                Hotspot.hotspotLog(TAG, "Null Telephony Manager");
            }

            service.runSchedulerNow();
        }

        /** {@inheritDoc} */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            super.onSignalStrengthsChanged(signalStrength);

            HotspotService service = mService.get();

            android.telephony.TelephonyManager tm =
                (android.telephony.TelephonyManager)service.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    // Unregisters after the first reading, matching the one-shot registration in
                    // updateLteSignalStrength.
                    tm.listen(this, PhoneStateListener.LISTEN_NONE);
                } catch (Throwable t) {
                }
            } else {
                Hotspot.hotspotLog(TAG, "Null Telephony Manager");
            }

            if (signalStrength != null) {
                Hotspot.hotspotLog(TAG, "LTE Signal Strength Updated");
                LteStrengthMonitor.setSignalStrength(signalStrength);
                // the cached strength is kept for eval mode stats and mobile scoring
                if (service.isEvalModeEnabled())  {
                    cacheSignalStrength(signalStrength);
                } else {
                    mCachedSignalStrength = signalStrength;
                }
            } else {
                Hotspot.hotspotLog(TAG, "Null Signal Strength");
            }
        }
    };

    /**
     * Constructor
     * @param service 
     *
     */
    public HotspotQoE(HotspotService service)
    {
        mService = new WeakReference<HotspotService>(service);
        // start as active
        setActive();
    }

    /**
     * send the telephony information to eval more if enabled
     */
    private void addTelephonyEvent() {
        HotspotService service = mService.get();
        if (service.isEvalModeEnabled()) {
            android.telephony.TelephonyManager tm =
                (android.telephony.TelephonyManager)service.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    double mobile = getMobileScore();
                    Hotspot.hotspotLog(TAG, Log.INFO, "Mobile score =" + mobile);
                    EvalModeManager.addMobileStatsEvent(service.getContext(),
                                                        TelephonyManager.networkTypeToName(tm.getNetworkType()),
                                                        mobile,
                                                        getQoSCalcDataTraffic(TYPE_MOBILE));
                } catch (Throwable e) {
                    Hotspot.hotspotLog(TAG, "Failed to record data with eval mode manager: " + e.toString());
                }
            } else {
                Hotspot.hotspotLog(TAG, "Null Telephony Manager - not adding event");
            }
        }
    }

    /**
     * send the current Wifi SSID information to eval mode
     * @param ssid
     */
    private void addWifiEvent(SSID ssid) {
        HotspotService service = mService.get();
        if (service.isEvalModeEnabled()) {
            IntelligentNetworkManager inm = service.getIntelligentNetworkManager();
            EvalModeManager.addWifiStatsEvent(service.getContext(),
                                              ssid,
                                              inm.currentWifiQoS(),
                                              getQoSCalcDataTraffic(TYPE_WIFI));
        }        
    }
    /**
     * Method cacheSignalStrength
     * @param str
     */
    final void cacheSignalStrength(SignalStrength str) {
        // Eval events are sent only for the first sample or when the GSM strength changes,
        // avoiding duplicates.
        if (mCachedSignalStrength == null) {
            mCachedSignalStrength = str;
            addTelephonyEvent();
        } else if (mCachedSignalStrength.getGsmSignalStrength()
            != str.getGsmSignalStrength()) {
            mCachedSignalStrength = str;
            addTelephonyEvent();
        }
    }



    /**
     * Calculate data transfer rate in Kbits/s from TCP byte counts.
     *
     * @param seconds time between measurements
     * @param txBefore transmitted bytes before measurement
     * @param rxBefore received bytes before measurement
     * @param txAfter transmitted bytes after measurement
     * @param rxAfter received bytes after measurement
     *
     * @return transfer rate in kb/s
     */
    private double
        calcDataRate(double seconds,
                     long txBefore,
                     long rxBefore,
                     long txAfter,
                     long rxAfter)
    {
        // A counter that went backwards is treated as reset, so the whole after value counts as
        // new traffic rather than producing a negative difference.
        long rxDiff = rxAfter >= rxBefore ? rxAfter - rxBefore : rxAfter;
        long txDiff = txAfter >= txBefore ? txAfter - txBefore : txAfter;
        // Bits over elapsed seconds; dividing by 1024 gives Kbit/s. Example: 64000 bytes total in
        // 2 s is 256000 bit/s, 250 Kbps.
        double bits_per_second = ((8 * (rxDiff + txDiff)) / seconds);

        return (bits_per_second / 1024.0);
    }

    /**
     * @param list
     * @param ts
     * @param hexSsid null on mobile, SSID on wifi
     * @param bssid
     */
    private void calculateStats(ScanList list, TrafficStats ts, String hexSsid, String bssid)
    {
        boolean wifi = hexSsid != null;
        String type = wifi ? HotspotQoE.TYPE_WIFI : HotspotQoE.TYPE_MOBILE;

        long currentTime = System.currentTimeMillis();
        long rectime = getQoSDataTrafficRecordTime(type);
        // No usable earlier sample (zero on first use or after cleared preferences): record a
        // baseline now and report Integer.MAX_VALUE so the next check treats the link as busy and
        // suppresses itself.
        if (rectime <= 0) {
            Hotspot.hotspotLog(TAG, "Bad last record time for " + type + " QoS traffic: "
                               + rectime);
            long txBefore;
            long rxBefore;

            if (wifi) {
                txBefore = ts.getWifiTxBytes();
                rxBefore = ts.getWifiRxBytes();
            } else {
                txBefore = ts.getMobileTxBytes();
                rxBefore = ts.getMobileRxBytes();
            }
            setQoSDataTrafficInfo(type, currentTime, txBefore, rxBefore);
            Hotspot.hotspotLog(TAG, type + " RX: " + rxBefore + " TX: " + txBefore);
            setQoSCalcDataTraffic(type, Integer.MAX_VALUE);
        } else {
            // Windows shorter than MIN_TRAFFIC_TIME_WINDOW give noisy rates and risk a near-zero
            // divisor, so they also report Integer.MAX_VALUE and keep the old baseline.
            if (currentTime - rectime >= MIN_TRAFFIC_TIME_WINDOW) {
                long lastTxBytes = getQoSDataTrafficBytesTx(type);
                long lastRxBytes = getQoSDataTrafficBytesRx(type);
                long txAfter;
                long rxAfter;

                if (wifi) {
                    txAfter = ts.getWifiTxBytes();
                    rxAfter = ts.getWifiRxBytes();
                } else {
                    txAfter = ts.getMobileTxBytes();
                    rxAfter = ts.getMobileRxBytes();
                }
                Hotspot.hotspotLog(TAG, type + " RX: " + rxAfter + " TX: " + txAfter);

                // A negative counter means the statistic is unavailable; the baseline is left
                // untouched so the next call measures from the last good sample.
                if (rxAfter >= 0 && txAfter >= 0) {
                    double seconds = (double)(currentTime - rectime) / 1000.0;
                    double dataRate =
                        calcDataRate(seconds,
                                     lastTxBytes,
                                     lastRxBytes,
                                     txAfter,
                                     rxAfter);
                    Hotspot.hotspotLog(TAG, String
                        .format(Locale.US, "calculateStats @ %s: %s data rate: %.1f Kbps",
                                (new Date(currentTime)).toString(), type, dataRate));
                    setQoSCalcDataTraffic(type, dataRate);
                    if (wifi) {
                        // Passing zeros for the other direction makes calcDataRate count only rx,
                        // then only tx, for the peak figures.
                        double rxDataRate =
                            calcDataRate(seconds, 0, lastRxBytes, 0, rxAfter);
                        double txDataRate =
                            calcDataRate(seconds, lastTxBytes, 0, txAfter, 0);
                        SSID ssid = new SSID(hexSsid);
                        list.updatePeakDataRates(ssid, bssid, rxDataRate, txDataRate);
                    }
                    // Baseline moves forward only after a rate was computed, so each window starts
                    // where the previous ended.
                    setQoSDataTrafficInfo(type, currentTime, txAfter, rxAfter);
                }
            } else {
                Hotspot.hotspotLog(TAG, String.format("calculateStats @ %s: " +
                                                      "insufficient time to calculate %s rate",
                                                      (new Date(currentTime)).toString(), type));
                setQoSCalcDataTraffic(type, Integer.MAX_VALUE);
            }
        }

    }

    /**
     * Wi-Fi is not connected.
     * - Set current Wi-Fi QoS score to 0.
     * @param service
     */
    private void clearWifiQos(HotspotService service) {
        Hotspot.hotspotLog(TAG, "WiFi Not Connected; setting score to 0.0");
        IntelligentNetworkManager inm = service.getIntelligentNetworkManager();
        if (inm != null)  {
            // not connected to WiFi
            inm.setCurrentWifiQoS(0, false, false);  // no suppression for 0 score (not connected)
            if (service.isEvalModeEnabled()) {
                // in eval mode, indicate in eval more that the stats are zero'd
                // for non-connected Wifi.
                try {
                    String blank = "<Unknown>";
                    EvalModeManager.addWifiStatsEvent(service.getContext(),
                                                      new SSID(SSID.toHex(blank), "", false),
                                                      inm.currentWifiQoS(),
                                                      0.0);
                } catch (Exception e) {
                  Hotspot.hotspotLog(TAG, Log.INFO, "Sending a blank wifi status");
                  Hotspot.hotspotLogStackTrace(TAG, e);
                }
            }
        }
    }

    private void disableHipriFeature(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                                        "enableHIPRI");
     }

     /**
     * We're using LTE. Score the mobile link from RSRQ and a ping test.
     * - [IP address lookup] Get IP address of the echo server.
     * - Get default scores from the download policy.
     * - Get the current data traffic rate in Kbits/s.
     * - Get the data rate threshold for QoS checks from the download policy.
     * - If the current data traffic rate is at or above the threshold, return -1.
     * - Determine Reference Signal Received Quality (RSRQ)
     *   - If the RSRQ value is out of range, use the previous RSRQ score
     *   - Otherwise compute and store the RSRQ score
     * - In active mode, if the echo server address is known
     *   - Run ping test (on the cellular network on M and later, via HIPRI before)
     *   - Store ping scores in current preferences
     * - Otherwise
     *   - Use the previous ping score
     * - Multiply the RSRQ score and the ping test score into the QoE score.
     * - Set the current mobile QoE score in IntelligentNetworkManager.
     * - Store and broadcast the current mobile QoE score.
     * @return The current QoE score, 0.0 to 1.0 or -1 if the mobile QoE 
     *  check was suppressed. See setLastSuppressedMobileDataRate() 
     *  and setLastSuppressedWifiDataRate() in IntelligentNetworkManager.
     */
    private double doLteQosCheck()
    {
        double score;
        HotspotService service = mService.get();
        Hotspot hotspot = service.getHotspot();
        HotspotPolicy hp = service.getHotspotPolicy();
        InetAddress ipAddress =
            getIpAddress(ResourceHelper
                             .getString(service.getContext(), "ECHO"));
        PingTestResults results = null;

        double previousPingScore = hp.getValueDouble("default-ping-score");
        double previousRsrqScore = hp.getValueDouble("default-rsrq-score");

        // get the current traffic data rate for suppression purposes
        double currentDataRate = getQoSCalcDataTraffic(TYPE_MOBILE);
        Integer threshold = hp.getValueInteger("qos-low-data-traffic-threshold");
        Hotspot.hotspotLog(TAG, String.format(Locale.US, 
                                              "doLteQosCheck @ validating " +
                                              "if traffic data rate value %.3f Kbps is above %d",
                                              currentDataRate,
                                              (int) threshold));
        
        // Heavy user traffic would distort the ping test, so the old score is kept and SUPPRESSED
        // is returned; callers treat any negative value as "not measured".
        if (currentDataRate >= threshold) {
            IntelligentNetworkManager inm = service.getIntelligentNetworkManager();
            score = inm.currentMobileQoS();  // set new score to old score
            // suppression is allowed
            inm.setCurrentMobileQoS(score, true);

            Hotspot.hotspotLog(TAG, "doLteQosCheck skipping - " +
                               "current traffic data rate = " + currentDataRate + 
                               " is above suppression threshold");
            inm.setLastSuppressedMobileDataRate(currentDataRate);
            score = SUPPRESSED;  // won't notify ACS
        } else {  
            double rsrqScore;
            int rsrq = LteStrengthMonitor.getLteRsrq();

            // RSRQ outside -20..-3 dB is taken as a bogus reading and the last stored RSRQ score
            // is reused, falling back to the policy default.
            if ((rsrq > -3) || (rsrq < -20)) {  // beyond the range of -3 db to -20 db
                Hotspot.hotspotLog(TAG, "doLteQosCheck: bad RSRQ value: " + rsrq);
                // Failed
                rsrqScore = getPreviousRsrqScore(previousRsrqScore);
            } else {
                // 0.0 at -19 db and below, approaching 1.0 as RSRQ improves
                rsrqScore = Math.min(Math.max(1.0 - Math.exp(-0.3 * (rsrq + 19)), 0.0), 1.0);
                setPreviousRsrqScore(rsrqScore);
            }
            Hotspot.hotspotLog(TAG, String.format(Locale.US, "doLteQosCheck: RSRQ Score = %.3f for RSRQ = %d",
                                                  rsrqScore, rsrq));

            boolean pingRan = false;
            if (!mPassive) {
                // We're in active mode
                // - test for reachability and then run ping test
                int nid = -1;
                if (ipAddress != null) {
                    // We can talk to the echo server
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Network cellnet = service.getCellularNetwork();
                        if (cellnet == null) {
                            Hotspot.hotspotLog(TAG, "doLteQosCheck: cellnet is null, " +
                                "no cellular network detected, using old value");
                            results = new PingTestResults(getPreviousPingScore(TYPE_MOBILE, 
                                previousPingScore));
                        } else {
                            results = runPingTest(hotspot, hp, 
                                                  TYPE_MOBILE, ipAddress,
                                                  true, getNetworkId(cellnet));
                            setPreviousPingScore(TYPE_MOBILE, results.ping_score);
                            pingRan = true;
                        }
                    } else {
                        // we're < M
                        if (enableHipriForAddress(service, ipAddress)) {
                            results = runPingTest(hotspot, hp, 
                                                      TYPE_MOBILE, ipAddress,
                                                      true, nid);
                            setPreviousPingScore(TYPE_MOBILE, results.ping_score);
                            // HIPRI is released only after a successful enable; on failure nothing
                            // was started.
                            disableHipriFeature(service);
                            pingRan = true;
                        } else {
                            Hotspot.hotspotLog(TAG, "doLteQosCheck: failed to enable HIPRI");  
                            results = new PingTestResults(getPreviousPingScore(TYPE_MOBILE, 
                                                                               previousPingScore));
                        }
                    }
                } else { // -- ping test
                    Hotspot.hotspotLog(TAG, "doLteQosCheck: failed to get echo server IP address");
                    results = new PingTestResults(getPreviousPingScore(TYPE_MOBILE, 
                                                                       previousPingScore));
                }
            } else {
                // we are passive (can not talk)
                Hotspot.hotspotLog(TAG, "doLteQosCheck: in passive mode; using previous score");
                results = new PingTestResults(getPreviousPingScore(TYPE_MOBILE, previousPingScore));
            }

            // results is never null at this point in the shown paths, so the else branch is only a
            // guard.
            if (results != null) {
                    IntelligentNetworkManager inm = service.getIntelligentNetworkManager();
                    // Final mobile score is the product, so either component at 0 forces the score
                    // to 0.
                    score = rsrqScore * results.ping_score;
                    inm.setCurrentMobileQoS(score);
                    // Fallback results carry no echo data and must not overwrite echo results or
                    // bump the test count.
                    if (pingRan) {  // Only record results of a ping test that actually ran
                        inm.setCurrentMobileEchoResults(results.echo_results);
                        int count = incQosTestCount(TYPE_MOBILE);
                        Hotspot.hotspotLog(TAG, "New Mobile QoS Count: " + count);
                    }
                    setCurrentQosScore(TYPE_MOBILE, score);
                    
            } else {
                score = getCurrentQosScore(TYPE_MOBILE);
            }
            Hotspot.hotspotLog(TAG, String.format(Locale.US, "LTE Score: %.3f", score));
        }
        return score;
    }

    private int doWiFiQosCheck(ScanList list, String hexSsid, String bssid)
    {
        int linkStatus = OK;
        HotspotService service = mService.get();
        Hotspot hotspot = service.getHotspot();
        HotspotPolicy hp = service.getHotspotPolicy();

        int newStatus = service.getCurrentStatus();
        long now = System.currentTimeMillis();
        SSID ssid = new SSID(hexSsid, bssid);
        ssid.AddSecurity(HotspotService.getInstance(), ssid);

        // status 1 is online
        if ((newStatus != HotspotService.HOTSPOT_STATUS_ONLINE) || service.mDoingPeriodicAliveCheck)
        {
            Hotspot.hotspotLog(TAG, "doWiFiQosCheck skipping - status = " + newStatus + 
                               " ; periodic alive check = " +
                               (service.mDoingPeriodicAliveCheck ? "true" : "false"));
            // We're not online or this is a periodic alive check
            // At the moment we'll only do QOS checks when we first connect to
            // an AP.
            linkStatus = SKIPPED;
        } else {
            long rectime = getLastReset(TYPE_WIFI);
            long delta = now - rectime;
            // Within a minute of resetWiFiStats the traffic baseline is too new, so the check is
            // skipped and the existing score is kept with the suppression flag cleared.
            if (delta < MIN_TIME_SINCE_LAST_RESET) {
                long timeRemaining = delta / 1000;
                IntelligentNetworkManager inm = service.getIntelligentNetworkManager();
                Hotspot.hotspotLog(TAG, "Insufficient time since last reset: " + 
                                   timeRemaining);
                inm.setCurrentWifiQoS(inm.currentWifiQoS(), false, true);
                linkStatus = SKIPPED;
            } else {
                HotspotStatistics hotspotStats = null;
                double linkQuality = 0.0;
                int linkSpeed = 0;
                InetAddress ipAddress = null;
                PingTestResults results = null;

                // Cleared before the ping so a later login-complete event does not start a second
                // check.
                service.mDoQoSCheckAtLoginComplete = false;

                // get the current traffic data rate for suppression purposes
                double currentDataRate = getQoSCalcDataTraffic(TYPE_WIFI);
                Integer threshold = hp.getValueInteger("qos-low-data-traffic-threshold");
                Hotspot.hotspotLog(TAG, String.format(Locale.US,
                                                      "doWiFiQosCheck @ validating " + 
                                                      "traffic data rate value %.3f Kbps is above %d",
                                                      currentDataRate,
                                                      (int) threshold));
                
                // Same traffic suppression as the LTE path; the old score is kept and the caller
                // refuses the connection for this round.
                if (currentDataRate >= threshold) {
                    IntelligentNetworkManager inm = service.getIntelligentNetworkManager();
                    // Effects next QoS check
                    double score = inm.currentWifiQoS();
                    // Allow suppression next time
                    inm.setCurrentWifiQoS(score, true, false);
                    Hotspot.hotspotLog(TAG, String.format(Locale.US, "doWiFiQosCheck skipping - " +
                                                          "current traffic data rate = %.3f is above " +
                                                          "suppression threshold", currentDataRate));
                    // Now we skip all of this, just make a record of it
                    addWifiEvent(ssid);
                    inm.setLastSuppressedWifiDataRate(currentDataRate);
                    linkStatus = SUPPRESSED;
                } else {
                    long nextReportTime = nextQosReportTime();
                    // Report time is advanced before the test runs, so a failing test still waits
                    // a full keepalive-period before the next report.
                    boolean sendReport = now >= nextReportTime;

                    Hotspot.hotspotLog(TAG, "doWiFiQosCheck now = " + now + 
                                       " ; nextReportTime = " + nextReportTime + 
                                       " send report = " + 
                                       (sendReport ? "true" : "false"));

                    if (sendReport) {
                        // This is the time between reports
                        long reportPeriod =
                            (hp.getValueInteger("keepalive-period") * 1000);
                        setNextQosReportTime(now + reportPeriod);
                        Hotspot.hotspotLog(TAG, "Sending report this time; next report in " + 
                                           reportPeriod + "ms");
                    } else {
                        Hotspot.hotspotLog(TAG, "Skipping report this time (" + 
                                           (nextReportTime - now) + "ms remaining)");
                    }

                    ipAddress =
                        getIpAddress(ResourceHelper.getString(service.getContext(), "ECHO"));
                    if (ipAddress != null) {
                        int nid = -1;
                        // Android M or later?
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ConnectivityManager cn = (ConnectivityManager)
                            service.getSystemService(Context.CONNECTIVITY_SERVICE);
                            Network wifiNet = null;
                            if (cn != null) {
                                wifiNet = service.getWiFiNetwork(cn);
                            }
                            nid = getNetworkId(wifiNet);
                        }
                        results = runPingTest(hotspot, hp,
                                              TYPE_WIFI, ipAddress,
                                              true, nid);

                        Hotspot.hotspotLog(TAG, "Ping test ran " + (results.isFirst() ? "First time" : "Again"));
                        boolean setPrevPing = true;
                        
                        // Invalid echo results are interpreted in order: first test on this
                        // network marks it QoS-blocked; on a blocked network the ping is not
                        // penalised; a first smoothed result is not stored; otherwise the network
                        // is reported down.
                        if (!results.echo_results.valid()) {
                            incQosFailures(TYPE_WIFI);
                            if (service.getInitialQosTest()) {
                                // must be a QoS blocking captive portal
                                Hotspot.hotspotLog(TAG, "Assuming QoS blocked");
                                setQosBlocked(TYPE_WIFI, true);
                            } else if (qosBlocked(TYPE_WIFI)) {
                                // QoS is blocked here, so don't penalize the ping score
                                Hotspot.hotspotLog(TAG, "Assuming wifi blocked");
                                results.ping_score = 1.0;
                            } else if (results.isFirst()) {
                                // First result and error
                                // We should not store this as the previous ping score
                                setPrevPing = false;
                            } else { 
                                results.ping_score = 0.0;
                                // Early return skips link, score and event recording; the caller
                                // blacklists or disables Wi-Fi on NETWORK_DOWN.
                                return NETWORK_DOWN;
                            }
                        }

                        // Storing a first-and-invalid score would seed the smoothing in
                        // runPingTest with a bad value.
                        if (setPrevPing) {
                            Hotspot.hotspotLog(TAG, "Setting previous ping score");
                            setPreviousPingScore(TYPE_WIFI, results.ping_score);
                            service.setInitialQosTest(false);
                        } else {
                            Hotspot.hotspotLog(TAG, "Not setting previous ping score - " + 
                                               "as they were not valid & first");
                        }
                    } else {
                        incQosFailures(TYPE_WIFI);
                        if (service.getInitialQosTest()) {
                            // Failed to get echo server's IP address on the initial test;
                            // allow WiFi link speed to influence the score
                            results = new PingTestResults(1.0);
                            service.setInitialQosTest(false);
                        } else {
                            addWifiEvent(ssid);
                            return NETWORK_DOWN;
                        }
                    }

                    // Link-speed QoS
                    linkSpeed = HotspotRadioControl.getWifiLinkSpeed(service);
                    // Link speed of 0 or below is unknown; 1.0 keeps it from lowering anything.
                    if (linkSpeed <= 0) {
                        Hotspot.hotspotLog(TAG, String.format("Invalid link speed (%d) - " +
                                                              "ignoring link speed score", linkSpeed));
                        linkQuality = 1.0;
                    } else {
                        linkQuality = hotspot.hotspotGetQosLinkScore(linkSpeed);
                        Hotspot.hotspotLog(TAG, String.format(Locale.US, "Link score %.3f for speed %d",
                                                              linkQuality, linkSpeed));
                    }
                    setPreviousLinkScore(linkQuality);

                    // Historic and RSSI based QoS
                    double score = qosScore(list, list.entry(new SSID(hexSsid), bssid));

                    // Check if we went offline while doing the ping
                    newStatus = service.getCurrentStatus();  // refreshes status
                    // Status may have changed during the slow ping; 0 is accepted only while a
                    // periodic alive check runs.
                    if ((newStatus != HotspotService.HOTSPOT_STATUS_ONLINE) &&
                        ((newStatus != HotspotService.HOTSPOT_STATUS_LOGGING_IN) ||
                         !service.mDoingPeriodicAliveCheck)) {
                        Hotspot.hotspotLog(TAG, "doWiFiQoSCheck exiting - not online");
                        // fail the QoS check - exit quickly
                        service.getIntelligentNetworkManager().setCurrentWifiQoS(0.0);
                        linkStatus = NOT_ONLINE;
                        addWifiEvent(ssid);
                    } else {
                        service.getIntelligentNetworkManager().setCurrentWifiQoS(score);
                        service.getIntelligentNetworkManager()
                            .setCurrentWifiEchoResults(results.echo_results);
                        setCurrentQosScore(TYPE_WIFI, score);
                        incQosTestCount(TYPE_WIFI);

                        if (results.echo_results != null) {
                            double congestion = results.echo_results.congestionScore();
                            double bandwidth = results.echo_results.bandwidth();
                            double bandwidthScore = results.echo_results.bandwidthScore();
                            SSID myssid = new SSID(hexSsid);
                            list.updateScores(myssid, bssid, congestion, bandwidth, bandwidthScore, score);
                        }

                        hotspotStats = service.getHotspotStatistics();
                        hotspotStats.addQoeScore(hexSsid, bssid, now, "3",
                                                 linkQuality, results.ping_score,
                                                 score);

                        Hotspot.hotspotLog(TAG, String.format(Locale.US, "qos_report=%s,%.3f,%.3f,%.3f",
                                                              new SSID(hexSsid).toString(),
                                                              results.ping_score, linkQuality, score));

                        if (sendReport) {
                            sendQualityReport(results.echo_results, score, linkSpeed);
                        }

                        Hotspot.hotspotLog(TAG, String.format(Locale.US, "WiFi Score: %.3f", score));
                        addWifiEvent(ssid);
                    }
                }
            }
       }
       return linkStatus;
    }

    /**
     * enable HIPRI.
     * This method can take a long time to run.
     * @param context service interface
     * @param address destination address
     */
    private boolean enableHipriForAddress(Context context, InetAddress address)
    {
       ConnectivityManager cManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get host address
        byte[] destiantionByte = address.getAddress();

        // Byte to Host byte order and convert to integer...
        int destinationAddress = (destiantionByte[3] & 0xff) << 24;
        destinationAddress += (destiantionByte[2] & 0xff) << 16;
        destinationAddress += (destiantionByte[1] & 0xff) << 8;
        destinationAddress += (destiantionByte[0] & 0xff);

        // Enable HIPRI connection
        int networkType = ConnectivityManager.TYPE_MOBILE_HIPRI;
        NetworkInfo.State state = cManager.getNetworkInfo(networkType).getState();
        Hotspot.hotspotLog(TAG, "TYPE_MOBILE_HIPRI network state: " + state);

        // Already up or coming up: the route is not requested again.
        if (state.compareTo(NetworkInfo.State.CONNECTED) == 0
                        || state.compareTo(NetworkInfo.State.CONNECTING) == 0) {
            return true;
        } else {
            int resultInt =
                cManager.startUsingNetworkFeature(
                                                  ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
             Hotspot.hotspotLog(TAG, "startUsingNetworkFeature for enableHIPRI result: " + resultInt);
             // startUsingNetworkFeature returns 0 if already active and 1 if started; -1 or other
             // values end the attempt.
             switch (resultInt) {
             case -1:
                Log.e(TAG, "Wrong result of startUsingNetworkFeature, maybe problems");
                return false;
             case 0:
                Hotspot.hotspotLog(TAG, "HIPRI already enabled");
                break;
             case 1:
                Hotspot.hotspotLog(TAG, "HIPRI enabled successfully");
                break;
             default:
                Hotspot.hotspotLog(TAG, "Unexpected result from enabling HIPRI: " + resultInt);
                return false;
             }
            // Wait for a data connection before proceeding.
            final long maxWaitSeconds = 30;
            long waitSeconds = 0;
            // Polls once a second for up to 30 s; an interrupt stops waiting and the route is
            // still requested.
            while (waitSeconds < maxWaitSeconds) {
                try {
                    final NetworkInfo mdinf = cManager
                        .getNetworkInfo(networkType);
                    final NetworkInfo.State mdstate = mdinf.getState();
                    if (mdstate.compareTo(NetworkInfo.State.CONNECTED) != 0) {
                        Thread.sleep(1000);
                        ++waitSeconds;
                    } else {
                        Hotspot.hotspotLog(TAG, "HIPRI Connected");
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }

            boolean addResult =
                cManager.requestRouteToHost(networkType, destinationAddress);
            Hotspot.hotspotLog(TAG, "requestRouteToHost result: " + addResult);

            if (!addResult) {
                Log.e(TAG, "Wrong requestRouteToHost result: expected true, but was false");
            }

            return addResult;
        }
    }

    /**
     * fetch a value from policy as a boolean
     * @param key The policy key to fetch
     * @param dflt the default value
     * @return value from policy - or dflt on error cases
     */
    private boolean getBooleanFromPolicy(String key, boolean dflt) {
        boolean ret = dflt;
        try {
            HotspotService hs = HotspotService.getInstance();
            if (hs != null) {
                HotspotPolicy policy = hs.getHotspotPolicy();
                if (policy != null) {
                    ret = policy.getValueBoolean(key, dflt);
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, Log.ERROR, "failed to get " + key);
        }
        return ret;
    }

    /** 
     * Retrieves the latest QoS score for a specified service
     *
     * @param type TYPE_WIFI or TYPE_MOBILE
     *
     * @return an up-to-date QoS score for the service if available,
     * 0 if none could be found
     */
    public static float getCurrentQosScore(String type)
    {
        float score = 0.0f;
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
           score = settings.getFloat(SETTINGS_CURRENT_QOS_SCORE + type, 0.0f);
        }

        return score;
    }

    /**
     * Retrieves the InetAddress given a hostName.
     *
     * @param hostName a UTF8 domain name
     *
     * @return returns null if the lookup failed
     */
    private InetAddress getIpAddress(String hostName)
    {
        InetAddress ipAddress = null;
        try {
            ipAddress = InetAddress.getByName(hostName);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, Log.ERROR, "could not connect to " + hostName);
        }
        return ipAddress;
    }
    
    /** 
     * Compute mobile score based on signal bars and network type
     * It would be better to use the current data rate
     * @return mobile score, filtering in 3-button mode (default = off)
     */
    private double getMobileScore() {
        HotspotService service = mService.get();
        double score = 0.0;
        try {
            // if threebutton mode is turned on (this is off normally)
            if (getBooleanFromPolicy("three-button-mode", false)) {
            
                TelephonyManager tm = new TelephonyManager(service);
                double weight = 0.0;
                switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    weight = 0.3; // latest 'E'
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    weight = 0.2;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    weight = 0.6;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    weight = 0.8;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    // LTE is not scored by bars here; the stored LTE score is returned unchanged.
                    return getCurrentQosScore(TYPE_MOBILE); // return previous score as we do not know
                default:
                    break;
                }
                int signalBars = getMobileSignalBars();
                // score = 0.25, if signalBars == 0 
                //         up to 
                //         1.0 computed from weight, if signalBars = 4
                score = Math.max((((double) signalBars) / 4.0) * weight, 0.25);
                Hotspot.hotspotLog(TAG, Log.INFO, "Mobile Score " + score + " weight was" + weight);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        return score;
    }

    /**
     * get the network ID from the Network object
     * @param net
     * @return id, or -1 if net = null, cannot decode
     */
    @TargetApi(23)
    private int getNetworkId(Network net) {
        int id = -1;
        // Network.toString() yields the numeric network id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Hotspot.hotspotLog(TAG, "network Handle" +  net.getNetworkHandle());
                Hotspot.hotspotLog(TAG, "network Id" +  net.toString());
                // Network.toString() holds the network id as a decimal; any parse or null failure
                // leaves -1, meaning no binding.
                id = Integer.parseInt(net.toString());
            } catch (NumberFormatException exception) {
                    // not a numeric id
            } catch (Exception erException) {
                    // OK 
            }
        } 
        return id;
    }
    /**
     * get a shared pref handle
     * @param name
     * @param mode
     * @return 
     */
    private static SharedPreferences getSharedPreferences(String name, int mode)
    {
        HotspotService hs = HotspotService.getInstance();
        if (hs == null)
        {
            Hotspot.hotspotLog(TAG, "HotspotService unavailable");
            return null;
        }

        return hs.getSharedPreferences(name, mode);
    }

    /**
     * Increments the QoS test count
     * @param type TYPE_WIFI or TYPE_MOBILE
     *
     * @return the value after it was incremented
     */
    @SuppressLint("CommitPrefEdits")
    private synchronized int incQosTestCount(String type)
    {
        int qosTestCount = 0;

        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null)
        {
            Editor settingsEdit = settings.edit();
            qosTestCount = settings.getInt(QOS_TEST_COUNT + type, 0) + 1;

            settingsEdit.putInt(QOS_TEST_COUNT + type, qosTestCount);
            settingsEdit.commit();
        }

        return qosTestCount;
    }

    /**
     * Return the next QOS report time.
     * @return time in milliseconds since epoch
     */
    private long nextQosReportTime() {
        long nextTime = 0;
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            nextTime = settings.getLong(NEXT_QOS_REPORT_TIME, 0L);
        }
        return nextTime;
    }

    private boolean qosBlocked(String type)
    {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	boolean blocked = false;

        if (settings != null)
        {
            blocked = settings.getBoolean(QOS_BLOCKED + type, false);
        }
       return blocked;
    }
    /**
     * Score from the RSSI of the access point, averaged with the historic
     * score when one is available.
     *
     * @param list scan list providing the historic score, may be null
     * @param ap to compute score from
     *
     * @return value ranging between 0 and 1 indicating Wi-Fi connection
     *         quality, 0 being worst and 1 being excellent.
     */
    public static double qosScore(ScanList list, ScanEntry ap)
    {
        double score = 0.0;
        try {
            if (ap != null && ap.ssid != null && ap.ssid.isValid()) {
                SSID ssid = ap.ssid;

                HotspotService hs = HotspotService.getInstance();
                HotspotPolicy policy = hs.getHotspotPolicy();
                int rssifloor = policy.getValueInteger("rssi-floor"); 
                // The historic score is the score that we base our current score off
                double historic = (list == null ? -1 : list.estimatedScore(ssid, ap.bssid));

                // Example with floor -90: RSSI -70 gives 1 - e^-2 ≈ 0.865; at or below the floor
                // the value is 0.
                double rssi = Math.max(1.0 - Math.exp(-0.1 * (ap.rssi - rssifloor)), 0.0);
                // A negative estimate means no history for this AP, so RSSI alone is used;
                // otherwise both are weighted equally.
                if (historic < 0) {
                    // first time, use the RSSI by itself
                    score = rssi;  
                } else {
                    score = (rssi + historic) / 2.0;
                }
                Hotspot.hotspotLog(TAG, String.format(Locale.US, "Calculated Wi-Fi Score as %.3f (Historic: %.3f, RSSI: %.3f)", score, historic, rssi));
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        return score;
    }

    /**
     * Run mobile QoS checks.
     * The full check only runs if we are currently in an LTE network
     * @param service
     * @param list
     * @param ssid
     * @param connected
     *            true if we are on a WiFi node
     */
    private void runMobileQosChecks(HotspotService service, ScanList list, SSID ssid,
                                boolean connected)
    {
        double mobile = 0;
        Boolean isLTE = false;
        try {
        	
            TelephonyManager telemgr = new TelephonyManager(service);
            isLTE = telemgr.isNetworkTypeLTE();
            
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

        //Check if the mobile data is in LTE mode or not 
        if (isLTE) {
            mobile = doLteQosCheck();
            //if it wasn't suppressed
            if (mobile >= 0 && connected) {
                list.updateLteScore(ssid, ssid.getBssid(), mobile);
            }
            Hotspot.hotspotLog(TAG, "On LTE; score set");
        
        } else {
            // crude estimate of 3/4G score, can lead to strange effects
            mobile = getMobileScore();
            // set the mobile QoS to prevent having an old, bogus, one left over
            service.getIntelligentNetworkManager().setCurrentMobileQoS(mobile);
            setCurrentQosScore(TYPE_MOBILE, mobile);
            Hotspot.hotspotLog(TAG, "On non-LTE mobile; setting QoE to " + mobile);
        }
    }

    /**
     * Run ping test.
     * @param hotspot dispatch object
     * @param hp policy object
     * @param networkType network type (mobile or wifi)
     * @param ipAddress echo server address
     * @param doublePingFirst whether to do a ping before the burst
     * @param nid network index to esatblish socket on
     */
    private PingTestResults runPingTest(Hotspot hotspot, 
                                       HotspotPolicy hp,
                                       String networkType,
                                       InetAddress ipAddress,
                                       boolean doublePingFirst,
                                       int nid)
    {
        Hotspot.hotspotLog(TAG, "Echo server IP: " + ipAddress.getHostAddress());

        EchoResults echoResults =
                        hotspot.hotspotPingTest(ipAddress.getHostAddress(),
                                                hp.getValueInteger("qos-ping-burst"),
                                                1, doublePingFirst, nid);

        double congestion = echoResults.congestionScore();
        double bandwidth = echoResults.bandwidthScore();
        // Ping test measurement is congestion times bandwidth score, both from the echo results.
        double bandwidthScore = congestion * bandwidth;

        if (networkType.equals(TYPE_WIFI)) {
            setPreviousCongestionScore(echoResults.congestionScore());
            setPreviousBandwidthScore(echoResults.bandwidthScore());
        }

        Hotspot.hotspotLog(TAG, String.format(Locale.US, "Congestion: %.3f, Bandwidth: %.3f: (%.1f Kbps)",
                                              echoResults.congestionScore(),
                                              echoResults.bandwidthScore(),
                                              (echoResults.bandwidth() / 1024.0)));


        boolean first = false;
        double previousPingScore = getPreviousPingScore(networkType, -1.0);
        // No stored ping score (reset stores -1): the smoothing starts from this measurement, so
        // the first score equals it.
        if (previousPingScore < 0.0) {
            Hotspot.hotspotLog(TAG, "First ping");
            first = true;
            previousPingScore = bandwidthScore;
        }

        // ping_score =
        // ping_score + (bandwidth_score - ping_score) / alg_con
        double alg_constant = (double)hp.getValueInteger("qos-ping-averaging-constant");

        // All current ping test results
        Hotspot.hotspotLog(TAG, String.format(Locale.US, "ping_score = %.3f + (%.3f - %.3f) / %d", previousPingScore,
                       bandwidthScore, previousPingScore, 
                       (int) alg_constant));
        double ping_score = 0.0;
        // Exponential smoothing. Example: previous 0.6, new 0.9, constant 4 gives 0.6 + 0.3/4 =
        // 0.675. A constant of 0 from policy would divide by zero.
        ping_score = previousPingScore + (bandwidthScore - previousPingScore) / alg_constant;
        if (ping_score < 0.0)
            ping_score = 0.0;

        return new PingTestResults(echoResults, ping_score, first);
    }

    /** 
     * Run full WiFi QoS checks for currently connected WiFi networks.
     * @param service
     * @param list
     * @param ssid
     * @return true if WiFi is currently working (passed the tests)
     */
    private boolean runWiFiQosChecks(HotspotService service, ScanList list, SSID ssid) {
        boolean allowConnection = true;
        Hotspot.hotspotLog(TAG, "Wifi connected ");

        int wifiQos = doWiFiQosCheck(list, ssid.getHexSsid(), ssid.getBssid());

        Hotspot.hotspotLog(TAG, "Wifi qos:" + 
                           (wifiQos == HotspotQoE.NETWORK_DOWN ? "Network Down" :
                                wifiQos == HotspotQoE.SUPPRESSED ? "SUPPRESSED" : "OK"));
        
        HotspotRadioControl radioControl = mService.get().getHotspotRadioControl();

        // Suppressed means not measured; the connection is refused this round but not blacklisted.
        if (wifiQos == SUPPRESSED) {
            allowConnection = false;
        } else if (list.isEnterprise(ssid)
            && radioControl.isRadioControlEnterpriseEnabled()
            && wifiQos == HotspotQoE.NETWORK_DOWN) {
            Hotspot.hotspotLog(TAG, Log.ERROR, "Disabling WiFi, Enterprise connection QoS " + 
                               "reports the network is down");

            // Disable radio
            radioControl.setWifiDisableConnectionPeriod();
            // Enterprise networks with radio control get Wi-Fi disabled for a period instead of a
            // blacklist entry.
            radioControl.triggerDisableWifi(HotspotRadioControl.TRIGGER_ENTERPRISE);
            allowConnection = false;
        } else if (wifiQos == HotspotQoE.NETWORK_DOWN) {
            Hotspot.hotspotLog(TAG, Log.ERROR, "Black listing because Qos --> NETWORK_DOWN");
            // Black list the connection
            service.addToBlacklist(ssid, ssid.getBssid());
            allowConnection = false;
        }
        return allowConnection;
    }

    /**
     * Send alive check report.
     * @param echoResults test results
     * @param score new score
     * @param linkSpeed link speed
     */
    private void sendQualityReport(EchoResults echoResults, double score, int linkSpeed) {
        double avg = 0.0;
        double stddev = 0.0;
        int count = 0;
        int successCount = 0;
        if (echoResults != null) {
            avg = echoResults.getLegacyAvg();
            stddev = echoResults.getLegacyStddev();
            count = echoResults.getLegacyPings();
            successCount = echoResults.getLegacySuccess();
        }
        // Negated comparisons also reject NaN; averages outside (0, MAX_PING) are sent as 0.
        if (!(avg < HotspotQoE.MAX_PING) || !(avg > 0)) {
            avg = 0.0;
        }
        // Counts outside 1..MAX_PINGS-1 are reported as 0.
        if (count <= 0 || count >= HotspotQoE.MAX_PINGS) {
            count = 0;
        }
        String report =
            String.format(Locale.US, "%.3f %.3f %d %d %d %.3f",
                          avg, stddev, count, successCount, linkSpeed, score);

        HotspotService service = mService.get();
        Hotspot hotspot = service.getHotspot();
        String lteReport = buildLteQualityString();
        if (lteReport != null) {
            // The LTE header must be added before hotspotQoSReport, which sends it; headers are
            // cleared right after.
            HotspotHttp.addAliveCheckHeader("X-DS-LTE", lteReport);
            Hotspot.hotspotLog(TAG,  "X-DS-LTE: " + lteReport);
        }

        Hotspot.hotspotLog(TAG, "Alive check report:" + report);
        hotspot.hotspotQoSReport(service, report);
        service.setAliveCheckHeaders(null);
        HotspotHttp.clearAliveCheckHeaders();

        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("score", String.format(Locale.US, "%.1f", score));
        service.getHotspotAnalytics().sendEvent("qos report", properties);
    }

    /**
     * Sets the latest QoS score for a specified service type
     * @param type TYPE_WIFI or TYPE_MOBILE
     * @param score A number from 0.0 to 1.0
     */
    @SuppressLint("CommitPrefEdits")
    private void setCurrentQosScore(String type, double score)
    {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        
        Context context;
        // mService is set in the constructor, so this guard only matters if the field is nulled;
        // get() may still be null.
        if (mService == null) {
            Hotspot.hotspotLog(TAG, "HotspotService unavailable");
            return;
        } else {
            context = mService.get();
        }
        if (settings != null) {
           Editor edit = settings.edit();
            edit.putFloat(SETTINGS_CURRENT_QOS_SCORE + type, (float)score);
            edit.commit();

            // Broadcast is limited to this package and carries the score under "score-" plus the
            // type.
            Intent i = new Intent("com.ixvirio.hotspot.HotspotService.CurrentQosScore");
            i.setPackage(context.getPackageName()); 
            i.putExtra("score-" + type, (float)score);
            context.sendBroadcast(i);
        }
    }

    /**
     * Sets the next QOS report time.
     * @param time if for the next QOS report in milliseconds since epoch
     */
    @SuppressLint("CommitPrefEdits")
    private void setNextQosReportTime(long time) {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            Editor editor = settings.edit();
            editor.putLong(NEXT_QOS_REPORT_TIME, time);
            editor.commit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void setPreviousBandwidthScore(double bandwidthScore) {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            Editor edit = settings.edit();
            edit.putFloat(SETTINGS_PREV_BANDWIDTH_SCORE, ((float)bandwidthScore));
            edit.commit();
        }
    }

    @SuppressLint("CommitPrefEdits")
   private void setPreviousCongestionScore(double congestionScore) {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            Editor edit = settings.edit();
            edit.putFloat(SETTINGS_PREV_CONGESTION_SCORE, ((float)congestionScore));
            edit.commit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void setPreviousLinkScore(double linkScore) {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            Editor edit = settings.edit();
            edit.putFloat(SETTINGS_PREV_LINK_SCORE, ((float)linkScore));
            edit.commit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void setPreviousPingScore(String type, double previousScore)
    {
        Hotspot.hotspotLog(TAG, "Setting previous ping score" + type + "=" + previousScore);
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            Editor edit = settings.edit();
            edit.putFloat(SETTINGS_PREV_PING_SCORE + type, (float)previousScore);
            edit.commit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void setPreviousRsrqScore(double previousScore)
    {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            Editor edit = settings.edit();
            edit.putFloat(SETTINGS_PREV_RSRQ_SCORE, (float)previousScore);
            edit.commit();
        }
    }

    /**
     * Sets the latest data traffic rate for a specified service type
     * @param type TYPE_WIFI or TYPE_MOBILE
     * @param rate QoS calculated data traffic rate
     */
    @SuppressLint("CommitPrefEdits")
    private void setQoSCalcDataTraffic(String type, double rate)
    {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            Editor edit = settings.edit();
            edit.putFloat(QOS_CALCULATED_DATA_TRAFFIC + type, (float)rate);
            edit.commit();
        }
    }


    private void setQoSDataTrafficInfo(String type, long time, long tx, long rx)
    {
        setQoSDataTrafficInfo(type, time, tx, rx, false);
    }

    @SuppressLint("CommitPrefEdits")
    private void setQoSDataTrafficInfo(String type, long time, long tx, long rx,
	                                           boolean doResetTime)
    {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            Editor edit = settings.edit();
            edit.putLong(QOS_DATA_TRAFFIC_BYTES_TX + type, tx);
            edit.putLong(QOS_DATA_TRAFFIC_BYTES_RX + type, rx);
            edit.putLong(QOS_DATA_TRAFFIC_RECTIME + type, time);
            if (doResetTime) {
                edit.putLong(LAST_RESET + type, time);
            }
            edit.commit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void setQosBlocked(String type, boolean blocked)
    {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            Editor edit = settings.edit();
            edit.putBoolean(QOS_BLOCKED + type, blocked);
            edit.commit();
        }
    }

    /**
     * Sets the latest QoS failure count
     *
     * @param failures Number of failures to set
     */

    @SuppressLint("CommitPrefEdits")
    private synchronized void setQosFailures(String type, int failures)
    {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            Editor edit = settings.edit();
            edit.putInt(QOS_FAILURES + type, failures);
            edit.commit();
        }
    }    /**
     * Registers for LTE signal strength updates
     *
     */
    private void updateLteSignalStrength()
    {
        HotspotService service;

        if (mService == null) {
            return ;
        }
        service = mService.get();

        // telephony is only used when the phone state permission is granted
        if (service.havePhoneStatePermission()) {
            android.telephony.TelephonyManager tm =
                (android.telephony.TelephonyManager)service.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    // The listener unregisters itself on its first callback, so this registers for
                    // one update per call.
                    tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                } catch (Throwable t) {
                    Hotspot.hotspotLog(TAG, Log.ERROR,
                                       "Throwable trying to register for signal strength callbacks: "
                                           + t.toString());
                }
            } else {
                Hotspot.hotspotLog(TAG, Log.ERROR, "This devices does not have telephony capabilities");
            }
        } else {
            Hotspot.hotspotLog(TAG, Log.ERROR, "Phone state permission missing");
        }
    }

    public String buildLteQualityString() {
        HotspotService service = mService.get();
        IntelligentNetworkManager inm = service.getIntelligentNetworkManager();
        String report = null;
        HotspotStatistics hotspotStatistics = service.getHotspotStatistics();

        if (inm != null) {
            int rsrp;
            int rsrq;
            double rssnr;
            int calculatedCqi;
            int displayState;
            double mobileQoe;
            double wifiQoe;
            int lac;
            int cid;
            String mnc;
            long maxTx;
            long maxRx;

            try {

              rsrp = LteStrengthMonitor.getLteRsrp();
				      rsrq = LteStrengthMonitor.getLteRsrq();
				      rssnr = LteStrengthMonitor.getLteRssnr();
				      calculatedCqi = LteStrengthMonitor.getCalculatedLteCqi();
				      displayState = HotspotUtil.isScreenOn(service) ? 1 : 0;
				      mobileQoe = inm.currentMobileQoS();
				      wifiQoe = inm.currentWifiQoS();
				      TelephonyManager tm = new TelephonyManager(service);
				      lac = tm.getLac();
				      cid = tm.getCid();
				      mnc = tm.getNetworkOperator();
              if (mnc == null) {
                  mnc = "";
              }
				      maxTx = hotspotStatistics.getMaxWiFiTx();
				      maxRx = hotspotStatistics.getMaxWiFiRx();

              // Twelve comma-separated fields in fixed order; receivers depend on this order. Any
              // failure returns null and the header is omitted.
              report = String.format(Locale.US,
                                     "%d,%d,%.3f,%d,%.3f,%.3f,%d,%d,%d,%s,%d,%d",
                                     rsrp, rsrq, rssnr, calculatedCqi,
                                     mobileQoe, wifiQoe,
                                     displayState,
                                     lac, cid, mnc,
                                     maxTx, maxRx);
            } catch (Exception ex) {
                Hotspot.hotspotLog(TAG, "Something went wrong while preparing X-DS-LTE header. " +
                android.util.Log.getStackTraceString(ex));
            }

        }

        return report;

    }

        /**
     * Calculate and save the readings from TrafficStats
     * @param hexSsid
     */

    public void calcQoSTrafficStats(String hexSsid, String bssid) {
        HotspotService service;
        if (mService == null) {
            Hotspot.hotspotLog(TAG, "HotspotService unavailable");
            return;
        } else {
            service = mService.get();
        }
        Hotspot.hotspotLog(TAG, "calcQoSTrafficStats(" + hexSsid + ", " + bssid + ")");
        ScanList list = new ScanList(service);
        TrafficStats ts = new TrafficStats();

        // are we on wifi?
        boolean onWifi = CoreUtils.isWifiConnected(service, null);
        // Without a connected AP the Wi-Fi rate is forced to 0 so stale traffic cannot suppress a
        // later check; mobile is always computed.
        if (onWifi && (hexSsid != null && bssid != null)) {
            Hotspot.hotspotLog(TAG, "Calculating WiFi traffic");
            calculateStats(list, ts, hexSsid, bssid);
        } else {
            Hotspot.hotspotLog(TAG, "Forcing WiFi traffic to 0.0 (disconnected)");
            setQoSCalcDataTraffic(TYPE_WIFI, 0.0);
        }
        Hotspot.hotspotLog(TAG, "Calculating mobile traffic");
        calculateStats(list, ts, null, null);
    }

    /** 
     * Function to convert between Wi-Fi RSSI and number of Bars
     * @param rssi
     * @return 0 to NUMBER_OF_BARS, or 0 if we have no WiFi hardware
     */
    
    public int convertWifiRssiToSignalBars(int rssi) {
        int signalLevel = 0;
        try {
		    if (mService.get().getSystemService(Context.WIFI_SERVICE) != null) {
		    	// NUMBER_OF_BARS + 1 levels gives 0..NUMBER_OF_BARS.
		    	signalLevel = WifiManager.calculateSignalLevel(rssi, NUMBER_OF_BARS + 1);
		    }
		    else
		    {
	            Hotspot.hotspotLog(TAG, "We have no WiFi on this device");    
		    }
		} catch (Throwable t) {

		}
	    return signalLevel;
    }

    /**
     * Called periodically to get current QoS readings
     * Calls doWiFiQoSCheck and doLteQosCheck
     *
     */
    public void doQoSCheck(String hexSsid, String bssid) {
        HotspotService service;

        if (mService == null) {
            Hotspot.hotspotLog(TAG, "HotspotService unavailable");
            return;
        } else {
            service = mService.get();
        }

        // Order matters: passive mode and disabled curation skip everything, including the LTE
        // listener registration.
        if (service.passiveMode()) {
            Hotspot.hotspotLog(TAG, "doQoSCheck @ passive mode, skipping");
        } else {
            if (! service.autoConnectEnabled()) {
                // user has turned curation off
                Hotspot.hotspotLog(TAG, "doQoSCheck @ curator not enabled, skipping");
           } else {
           	updateLteSignalStrength();
           	try {
            	Hotspot.hotspotLog(TAG, "doQoSCheck @ " + (new Date()).toString());

                ScanList list = new ScanList(service);
                SSID ssid = new SSID(hexSsid, bssid);

                // Wi-Fi QoS
                boolean connected = false;
                if (hexSsid != null && bssid != null && CoreUtils.isWifiConnected(service, null)) {
                    connected = true;
                    // connected to the right AP already
                    // have we suppressed the QoS score?
                     
                    if (!runWiFiQosChecks(service, list, ssid)) {
                        // WiFi is suppressed or down - we're done
                        return;
                    }
                } else {
                    // ensure we're not running the last link quality
                    clearWifiQos(service);
                }

                // do mobile QoS checks from cellular networks
                runMobileQosChecks(service, list, ssid, connected);
            } catch (Exception ex) {
                // catch everything - the thread should never die
                Hotspot.hotspotLog(TAG, "Exception in doQoSCheck(): ");
                Hotspot.hotspotLogStackTrace(TAG, ex);
            } catch (Throwable t) {
                Hotspot.hotspotLog(TAG, "Throwable in doQoSCheck(): " + t.toString());
                Hotspot.hotspotLogStackTrace(TAG, t);
            }
        }
       }     
    }

    public long getLastReset(String type) {
        long rectime = 0;

        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            rectime = settings.getLong(LAST_RESET + type, 0);
        }

        return rectime;
    }
    
    /**
     * Retrieves the mobile signal strength from the signal strength
     * cached by the PhoneStateListener.
     *
     * @return signal strength ranging from 0 to NUMBER_OF_BARS, with 0 being the
     *         weakest signal and NUMBER_OF_BARS signifying the strongest.
     */
    public int getMobileSignalBars(){
        int levelDbm = 0;
        int levelEcio = 0;
        try {
            if (mCachedSignalStrength == null) {
                levelDbm = 0;
            } else  if (mCachedSignalStrength.isGsm()) {
                int signalStrength = mCachedSignalStrength.getGsmSignalStrength();
                // 99 is the unknown value for GSM signal strength, treated like no signal.
                if ((signalStrength <= 0) || (signalStrength == 99)) {
                    levelDbm = 0;
                } else if (signalStrength >= 16) {
                    levelDbm = 4;
                } else if (signalStrength >= 8) {
                    levelDbm = 3;
                } else if (signalStrength >= 4) {
                    levelDbm = 2;
                } else {
                    levelDbm = 1;
                }
                Hotspot.hotspotLog(TAG, "gsm:" + signalStrength + "levelDbm=" + levelDbm);
            } else { // assume this is a CDMA/HDR device
                int snr = mCachedSignalStrength.getEvdoSnr();
                int cdmaDbm = mCachedSignalStrength.getCdmaDbm();
                int cdmaEcio = mCachedSignalStrength.getCdmaEcio();
                if (snr == -1) {
                    if (cdmaDbm >= -75) {
                        levelDbm = 4;
                    } else if (cdmaDbm >= -85) {
                        levelDbm = 3;
                    } else if (cdmaDbm >= -95) {
                        levelDbm = 2;
                    } else if (cdmaDbm >= -100) {
                        levelDbm = 1;
                    } else {
                        levelDbm = 0;
                    }
                    Hotspot.hotspotLog(TAG, "Mobile snr -1 : cdmaDbm:" + cdmaDbm + "levelDbm=" + levelDbm);

                    // Ec/Io level
                    if (cdmaEcio >= -90) {
                        levelEcio = 4;
                    } else if (cdmaEcio >= -110) {
                        levelEcio = 3;
                    } else if (cdmaEcio >= -130) {
                        levelEcio = 2;
                    } else if (cdmaEcio >= -150) {
                        levelEcio = 1;
                    } else {
                        levelEcio = 0;
                    }
                    Hotspot.hotspotLog(TAG, "Mobile snr -1 : cdmaEcio:" + cdmaEcio + "levelEcio=" + levelEcio);

                    // CDMA bars are the weaker of the dBm and Ec/Io levels.
                    levelDbm = (levelDbm < levelEcio ? levelDbm : levelEcio);
                } else {
                    // EVDO SNR runs 0..8; pairs of values map to one bar.
                    if ((snr == 7) || (snr == 8)) {
                        levelDbm = 4;
                    } else if ((snr == 5) || (snr == 6)) {
                        levelDbm = 3;
                    } else if ((snr == 3) || (snr == 4)) {
                        levelDbm = 2;
                    } else if ((snr == 1) || (snr == 2)) {
                        levelDbm = 1;
                    } else {
                        levelDbm = 0;
                    }
                    Hotspot.hotspotLog(TAG, "Mobile snr :" + snr + "level=" + levelDbm);
                }
            }
            
        } catch (Throwable t) {
            levelDbm = 0;
        }
        return levelDbm;
    }

    public float getPreviousBandwidthScore()
    {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getFloat(SETTINGS_PREV_BANDWIDTH_SCORE, -1);
        }
        return -1;
    }
    public float getPreviousCongestionScore()
    {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getFloat(SETTINGS_PREV_CONGESTION_SCORE, -1);
        }
        return -1;
    }

    public float getPreviousLinkScore()
    {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getFloat(SETTINGS_PREV_LINK_SCORE, -1);
        }
        return -1;
    }

    public float getPreviousPingScore(String type, double defaultScore)
    {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getFloat(SETTINGS_PREV_PING_SCORE + type, (float)defaultScore);
        }
        return (float)defaultScore;
    }

    public float getPreviousRsrqScore(double defaultScore)
    {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getFloat(SETTINGS_PREV_RSRQ_SCORE, (float)defaultScore);
        }
        return (float)defaultScore;
    }

    /** Retrieves last calculated data traffic rate for a specified service type.
     *
     * @param type TYPE_WIFI or TYPE_MOBILE
     *
     * @return the most recent QoS-calculated data traffic rate
     * for the service, 0.0 to indicate no recent traffic (default)
     */

    public double getQoSCalcDataTraffic(String type)
    {
        double rate = 0;

	SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	if (settings != null) {
            rate = settings.getFloat(QOS_CALCULATED_DATA_TRAFFIC + type, 0f);
	}

	return rate;

    }

    public long getQoSDataTrafficBytesRx(String type)
    {
        long rx = 0;

        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            rx = settings.getLong(QOS_DATA_TRAFFIC_BYTES_RX + type, 0);
        }

        return rx;
    }

    public long getQoSDataTrafficBytesTx(String type)
    {
        long tx = 0;

        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            tx = settings.getLong(QOS_DATA_TRAFFIC_BYTES_TX + type, 0);
        }

        return tx;
    }

    public long getQoSDataTrafficRecordTime(String type)
    {
        long time = 0;

        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            time = settings.getLong(QOS_DATA_TRAFFIC_RECTIME + type, 0L);
        }

        return time;
    }

    /**
     * Retrieves the QoS failure count
     *
     * @return the QoS failure count for the service,
     * 0 to indicate no failures
     */

    public synchronized int getQosFailures(String type)
    {
        int failures = 0;
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            failures = settings.getInt(QOS_FAILURES + type, 0);
        }
        return failures;
    }

    /**
     * Retrieves the number of times QoS has been sampled.
     *
     * @return Number of times QoS has been sampled
     */

    public synchronized int getQosTestCount(String type)
    {
        int qosTestCount = 0;
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null) {
            qosTestCount = settings.getInt(QOS_TEST_COUNT + type, 0);
        }
        return qosTestCount;
    }

    /**
     * Increments the QoS failure count
     *
     * @return the new value of the QoS failure count
     */
    @SuppressLint("CommitPrefEdits")
    public synchronized int incQosFailures(String type)
    {
        int failures = 0;
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        if (settings != null)
        {
            Editor settingsEdit = settings.edit();
            failures = settings.getInt(QOS_FAILURES + type, 0) + 1;
            settingsEdit.putInt(QOS_FAILURES + type, failures);
            settingsEdit.commit();
        }

        return failures;
    }

    public boolean isPassive() {
        return mPassive;
    }


    public void resetMobileStats() {
        TrafficStats ts = new TrafficStats();
        long currentTime = System.currentTimeMillis();
        setQoSCalcDataTraffic(TYPE_MOBILE, 0.0);
        // doResetTime stores LAST_RESET too, which starts the one-minute wait before the next
        // check of this type.
        setQoSDataTrafficInfo(TYPE_MOBILE, currentTime, ts.getMobileTxBytes(),
                              ts.getMobileRxBytes(), true);
    }

    public void resetQos()
    {
        setQosFailures(TYPE_WIFI, 0);
        // -1 marks "no previous score", making the next ping test count as first.
        setPreviousPingScore(TYPE_WIFI, -1.0);
        setQosBlocked(TYPE_WIFI, false);
    }

    public void resetQosFailures() {
        setQosFailures(TYPE_WIFI, 0);
    }

    public void resetQosReportTime() {
        setNextQosReportTime(0);
    }
    public void resetQosScore() {
        setCurrentQosScore(TYPE_WIFI, 0.0);
    }

    public void resetWiFiStats() {
        TrafficStats ts = new TrafficStats();
        long currentTime = System.currentTimeMillis();
        setQoSCalcDataTraffic(TYPE_WIFI, 0.0);
        setQoSDataTrafficInfo(TYPE_WIFI, currentTime, ts.getWifiTxBytes(),
                              ts.getWifiRxBytes(), true);
    }

    public void setActive() {
        HotspotService service = mService.get();
        HotspotPolicy hp = service.getHotspotPolicy();

        // Policy may forbid active mobile tests; passive mode reuses stored ping scores.
        if (hp.getValueBoolean("mobile-qos-allowed", true)) {
            mPassive = false;
        } else {
            Hotspot.hotspotLog(TAG, "Mobile QoS Not Allowed by Policy");
            mPassive = true;
        }
    }

    public void setPassive() {
        mPassive = true;
    }

    /**
     * Holds a dictionary of Wi-Fi QOE algorithm parameters.
     */
    public static class WifiQoEOverride implements HotspotPolicy.PolicyOverride {
    	private static final String TAG = "WifiQoEOverride";

    	private final Object mSyncObj = new Object();

    	/**
    	 * Unknown QoE algorithm version.
    	 */
    	public static final int ALGORITHM_QOE_UNKNOWN = 0;

    	/**
    	 * Version number of selected algorithm.
    	 */
    	private int mCurrentAlgorithm = ALGORITHM_QOE_UNKNOWN;

    	/**
    	 * Map of algorithm IDs vs. parameters for the algorithm.
    	 */
    	private Hashtable<Integer, NSDictionary> mParameters = new Hashtable<Integer, NSDictionary>();

    	/**
    	 * Algorithm version parameter key.
    	 */
    	private static final String VERSION = "version";

    	/**
    	 * Constructor.
    	 */
    	public WifiQoEOverride() {
    	}

    	/**
    	 * Get the currently selected algorithm.
    	 * 
    	 * @return Currently selected algorithm.
    	 */
    	public int getCurrentAlgorithm() {
    		return mCurrentAlgorithm;
    	}

    	/**
    	 * Fetches individual policy values as NSObjects.
    	 *
    	 * @param dict policy dictionary containing values
    	 * @param key key for the value to extract from the dictionary
    	 *
    	 * @return object wrapping policy value, or null if not found
    	 */
    	private NSObject getPolicyValueAsObject(NSDictionary dict, String key)
    	{
    		// Extract the value from the dictionary.
    		NSObject policyValueObject = null;
    		if (NSDictUtils.keyExists(dict, key)) {
    			policyValueObject = NSDictUtils.objectValueForKey(dict, key);
    		}

    		return policyValueObject;
    	}

    	/**
    	 * Gets an object from the policy.
    	 * 
    	 * @param key key for policy value to fetch
    	 * 
    	 * @return Java object wrapping policy value, or null if not found.
    	 */
    	@Override
    	public NSObject objectForKey(String key) {
    		// Look up parameters for current algorithm.
    		NSObject policyValueObject = null;
    		// Null when the current version has no parameters, including the unknown version 0.
    		NSDictionary dict = mParameters.get(mCurrentAlgorithm);
    		if (dict != null) {
    			policyValueObject = getPolicyValueAsObject(dict, key);
    		}
    		return policyValueObject;
    	}

    	/**
    	 * Reload the policy.
    	 */
    	@Override
    	public void reloadPolicy() {
    		// Parameters are refreshed by updatePolicy().
    	}

    	/**
    	 * Update the policy.
    	 */
    	public void updatePolicy() {

    		// Reload algorithm version and parameters from policy.
    		synchronized (mSyncObj) {
    			// Cleared before the service check, so an unavailable service leaves no parameters
    			// at all.
    			mParameters.clear();
    			HotspotService hs = HotspotService.getInstance();
    			if (hs == null) {
    				Hotspot.hotspotLog(TAG, "HotspotService unavailable");
    				return;
    			}
    			HotspotPolicy policy = hs.getHotspotPolicy();
    			mCurrentAlgorithm = policy.getValueInteger("qos-algorithm-version");
    			// Invalid values fall back to the unknown algorithm.
    			if (mCurrentAlgorithm < 1) {
    				mCurrentAlgorithm = ALGORITHM_QOE_UNKNOWN;
    			}
    			// Convert parameters as NSObject to dictionary.
    			NSObject[] params = policy.getValueArray("qos-algorithm-parameters");
    			if (params != null) {
    				int count = params.length;
    				for (int i = 0; i < count; ++i) {
    					// Obtain algorithm version and add dictionary to map.
    					NSDictionary dict = (NSDictionary)params[i];
    					int version = NSDictUtils.intValueForKey(dict, VERSION);
    					if (version > 0) {
    						mParameters.put(version, dict);
    					}
    				}
    			}
    		}
    	}
    }

}
