/*
 * Keeps running byte totals for mobile, Wi-Fi and VPN traffic in one private SharedPreferences
 * file, so the counts outlive the process, and turns them into per-session, per-report,
 * per-network-generation and daily, weekly and monthly figures. Each path that needs fresh numbers
 * first calls getUpdatedCounterValues. That method reads the live counters from TrafficStats,
 * subtracts the readings kept as trackers, and adds the deltas to the stored totals and usage
 * summaries. Session start values act as baselines: a session figure is a total minus its
 * baseline, and ending or rolling up a session moves the baselines up to the current totals. One
 * static reentrant lock serializes these read-modify-write steps across instances, and the nested
 * calls depend on it being reentrant.
 */
package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Instance state is only the context and the flags that steer attribution (security, network
 * generation, registration); every counter lives in preferences, so separate instances in one
 * process read and write the same values.
 */
public class HotspotSessionReporter {
    /*
     * Download and Upload related shared pref values
     */
    private static final String OFFLOAD_WIFI_SESSION_START_SSID = "wifi-session-start-ssid";
    /**
     * Session start keys hold the baseline taken when a Wi-Fi session begins: the SSID record, the
     * start time and the Wi-Fi totals at that moment, which are later subtracted from the running
     * totals.
     */
    private static final String OFFLOAD_WIFI_SESSION_START_TIME = "wifi-session-start-time";
    private static final String OFFLOAD_WIFI_SESSION_START_DATA_RX = "wifi-session-start-data-rx";
    private static final String OFFLOAD_WIFI_SESSION_START_DATA_TX = "wifi-session-start-data-tx";
    private static final String OFFLOAD_WIFI_SESSION_START_SEQUENCE = "wifi-session-start-sequence";
    private static final String OFFLOAD_WIFI_SESSION_START_BSSID = "wifi-session-start-bssid";
    // Rx = download; Tx = upload
    private static final String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx"; // bytes
    private static final String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx"; // bytes
    /**
     * Tracker keys hold the raw counter readings seen at the previous update, not accumulated
     * totals; the next update subtracts them from the new readings to get the delta.
     */
    private static final String OFFLOAD_WIFI_DATA_RX_TRACKER = "wifi-data-rx-tracker";
    private static final String OFFLOAD_WIFI_DATA_TX_TRACKER = "wifi-data-tx-tracker";
    /**
     * Incremented once per new session in updateSessionStartValues, for open networks, while the
     * secure connection key counts the secure ones.
     */
    private static final String OFFLOAD_WIFI_CONNECTIONS = "wifi-connections";
    /**
     * A non-zero VPN start time means a VPN session is running, and the two VPN start values are
     * the baselines for the VPN session figures.
     */
    private static final String OFFLOAD_VPN_SESSION_START_TIME = "vpn-session-start-time";
    private static final String OFFLOAD_VPN_SESSION_START_DATA_RX = "vpn-session-start-data-rx";
    private static final String OFFLOAD_VPN_SESSION_START_DATA_TX = "vpn-session-start-data-tx";
    private static final String OFFLOAD_VPN_DATA_RX = "vpn-data-rx";
    private static final String OFFLOAD_VPN_DATA_TX = "vpn-data-tx";
    private static final String OFFLOAD_SECURE_WIFI_CONNECTIONS = "secure-wifi-connections";
    /**
     * sessionRunning checks this key for a non-zero value; sessionStart writes it and sessionEnded
     * clears it, apart from the primary start time.
     */
    private static final String OFFLOAD_SECONDARY_WIFI_SESSION_START_TIME = "secondary-wifi-session-start-time";
    private static final String OFFLOAD_MOBILE_SESSION_START_DATA_RX = "mobile-session-start-data-rx";
    private static final String OFFLOAD_MOBILE_SESSION_START_DATA_TX = "mobile-session-start-data-tx";
    private static final String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx"; // bytes
    private static final String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx"; // bytes
    /**
     * Marks how much of the mobile total getSessionUpdateMobileRx and getSessionUpdateMobileTx
     * have already handed out, so each of those calls returns only new bytes.
     */
    private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT = "mobile-data-rx-last-report"; // bytes
    private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT = "mobile-data-tx-last-report"; // bytes

    /**
     * A second, independent mark for the aggregate-report path, so that path and the
     * per-generation path each see the full delta without using up the other's.
     */
    private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT =
            "mobile-data-rx-last-agg-report"; // bytes

    private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT =
            "mobile-data-tx-last-agg-report"; // bytes

    /**
     * When a Wi-Fi session is rolled up, its bytes are added either to these open sums or to the
     * secure sums below, as chosen by mWifiDataIsSecure.
     */
    private static final String OFFLOAD_OPEN_WIFI_DATA_RX = "wifi-open-data-rx"; // bytes
    private static final String OFFLOAD_OPEN_WIFI_DATA_TX = "wifi-open-data-tx"; // bytes
    private static final String OFFLOAD_SECURE_WIFI_DATA_RX = "wifi-secure-data-rx"; // bytes
    private static final String OFFLOAD_SECURE_WIFI_DATA_TX = "wifi-secure-data-tx"; // bytes
    private static final String OFFLOAD_MOBILE_DATA_RX_TRACKER = "mobile-data-rx-tracker";
    private static final String OFFLOAD_MOBILE_DATA_TX_TRACKER = "mobile-data-tx-tracker";
    /**
     * Usage summary keys grow on every counter update and go back to zero only through the
     * resetUsageSummary methods; they are written without the negative clamp used for count keys.
     */
    private static final String USAGE_SUMMARY_DAILY_MOBILE_RX = "usage-summary-daily-mobile-rx";
    private static final String USAGE_SUMMARY_DAILY_MOBILE_TX = "usage-summary-daily-mobile-tx";
    private static final String USAGE_SUMMARY_DAILY_WIFI_RX = "usage-summary-daily-wifi-rx";
    private static final String USAGE_SUMMARY_DAILY_WIFI_TX = "usage-summary-daily-wifi-tx";
    private static final String USAGE_SUMMARY_WEEKLY_MOBILE_RX = "usage-summary-weekly-mobile-rx";
    private static final String USAGE_SUMMARY_WEEKLY_MOBILE_TX = "usage-summary-weekly-mobile-tx";
    private static final String USAGE_SUMMARY_WEEKLY_WIFI_RX = "usage-summary-weekly-wifi-rx";
    private static final String USAGE_SUMMARY_WEEKLY_WIFI_TX = "usage-summary-weekly-wifi-tx";
    private static final String USAGE_SUMMARY_MONTHLY_MOBILE_RX = "usage-summary-monthly-mobile-rx";
    private static final String USAGE_SUMMARY_MONTHLY_MOBILE_TX = "usage-summary-monthly-mobile-tx";
    private static final String USAGE_SUMMARY_MONTHLY_WIFI_RX = "usage-summary-monthly-wifi-rx";
    private static final String USAGE_SUMMARY_MONTHLY_WIFI_TX = "usage-summary-monthly-wifi-tx";

    /**
     * Per-generation mobile buckets: the getSessionUpdateMobile methods add each new delta to the
     * bucket picked by mMobileDataIs4g, and clearAggregateSessionStats zeroes them.
     */
    private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK = "mobile-data-rx-aggregate-unk"; // bytes
    private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK = "mobile-data-tx-aggregate-unk"; // bytes
    private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G = "mobile-data-rx-aggregate-3g"; // bytes
    private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G = "mobile-data-tx-aggregate-3g"; // bytes
    private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G = "mobile-data-rx-aggregate-4g"; // bytes
    private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G = "mobile-data-tx-aggregate-4g"; // bytes

    /**
     * Name of the single preferences file, opened in private mode, that holds every key above.
     */
    private static final String OFFLOAD_BUNDLE = "offload-bundle";
    private static final String TAG = "HotspotSessionReporter";

    /**
     * Static, so it guards the stored counters for every instance in the process; being reentrant
     * lets a public method hold it while the helpers it calls, down to setSharedPrefLongValue,
     * lock it again.
     */
    private static final Lock updateCountersLock = new ReentrantLock();

    /**
     * Decides whether rolled-up Wi-Fi session bytes go to the secure or the open sums, and which
     * connection counter a new session increments.
     */
    private boolean mWifiDataIsSecure = false;
    /**
     * When false, the registration-gated delta methods return 0 at once, without taking the lock
     * or touching any counter.
     */
    private boolean mRegistered = false;
    /**
     * Three-way choice of mobile bucket: null picks the unknown bucket, true the 4G bucket and
     * false the 3G bucket.
     */
    private Boolean mMobileDataIs4g = null; // 4G, 3G, null == unknown
    /**
     * Receives the summary values pushed by updateAggregateTrafficStats; the first two
     * constructors leave it null.
     */
    private AnalyticsReporter mAnalyticsReporter = null;
    private Context mContext;

    /**
     * Leaves the instance unregistered and without an analytics reporter, so the gated methods
     * return 0 until setRegistration(true) is called.
     */
    HotspotSessionReporter(Context context) {
        mContext = context;
    }

    /**
     * Same as the three-argument constructor but with no analytics reporter.
     */
    public HotspotSessionReporter(Context context, boolean registered) {
        mContext = context;
        mRegistered = registered;
        mAnalyticsReporter = null; // Turning off analytics.
    }

    public HotspotSessionReporter(Context context, boolean registered,
            AnalyticsReporter analyticsReporter) {
        mContext = context;
        mRegistered = registered;
        mAnalyticsReporter = analyticsReporter;
    }


    // Return delta since last call;
    @SuppressWarnings("javadoc")
    public long getAndUpdateMobileRxSessionDataByAggregateReport() {
        // Returns the mobile download bytes not yet reported through this aggregate-report path.
        // Example: a total of 5000 and a mark of 3000 give 2000, and the mark moves to 5000. A
        // total of 1000 that has fallen below a mark of 3000 returns the whole 1000 and sets the
        // mark to 1000.
        if (!mRegistered) {
            return 0;
        }

        lockUpdateCounter();

        try {
            // Refreshing the stored totals first makes the delta include traffic up to this call.
            getUpdatedCounterValues(false);
            long retDelta = getMobileRxValue() - getMobileRxValueLastReportedByAggregateReport();

            if (retDelta < 0) {
                retDelta = getMobileRxValue();
                // A negative delta means the total restarted below the mark, so the whole current
                // total is reported and becomes the new mark.
                setMobileRxValueLastReportedByAggregateReport(retDelta, true);
            } else if (retDelta > 0) {
                // Advancing the mark by exactly the returned delta stops the next call from
                // counting these bytes again; a zero delta writes nothing.
                setMobileRxValueLastReportedByAggregateReport(getMobileRxValueLastReportedByAggregateReport()
                        + retDelta, true);
            }

            return retDelta;
        } finally {
            unLockUpdateCounter();
        }
    }

    // Return delta since last call;
    @SuppressWarnings("javadoc")
    public long getAndUpdateMobileTxSessionDataByAggregateReport() {
        // Upload counterpart of the download method above, with the same mark handling, except
        // that an exception is logged and 0 is returned.
        if (!mRegistered) {
            return 0;
        }

        lockUpdateCounter();

        try {
            getUpdatedCounterValues(false);
            long retDelta = getMobileTxValue() - getMobileTxValueLastReportedByAggregateReport();

            if (retDelta < 0) {
                retDelta = getMobileTxValue();
                setMobileTxValueLastReportedByAggregateReport(retDelta, true);
            } else if (retDelta > 0) {
                setMobileTxValueLastReportedByAggregateReport(getMobileTxValueLastReportedByAggregateReport()
                        + retDelta, true);
            }

            return retDelta;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getAndUpdateMobileTxSessionDataByAggregateReport: "
                    + e.toString());
        } finally {
            unLockUpdateCounter();
        }
        return 0;
    }

    /**
     * Read-only views of the per-generation mobile buckets; a key that was never written reads as
     * 0.
     */
    public long getMobileRxValueAggregate3G() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, 0);
    }

    public long getMobileRxValueAggregate4G() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, 0);
    }

    public long getMobileRxValueAggregateUnknown() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, 0);
    }

    public long getMobileTxValueAggregate3G() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, 0);
    }

    public long getMobileTxValueAggregate4G() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, 0);
    }

    public long getMobileTxValueAggregateUnknown() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, 0);
    }

    /**
     * After refreshing the totals, builds a space-separated line of start time, SSID, BSSID, and
     * the Wi-Fi download and upload bytes since the session baseline. With no stored SSID the two
     * middle fields read "(null)"; if an exception occurs before the line is built, the empty
     * string is returned.
     */
    public String getSessionEndHeader() {
        String eRay = "";

        lockUpdateCounter();

        try {
            getUpdatedCounterValues(false);
            long curRx = getWifiRxValue();
            long startRx = getWifiSessionStartRxValue();
            long curTx = getWifiTxValue();
            long startTx = getWifiSessionStartTxValue();

            // These differences are not floored at 0, unlike in getSessionUpdateRx, so a baseline
            // above the total appears as a negative number.
            final long rxBytes = curRx - startRx;
            final long txBytes = curTx - startTx;
            final SSID ssid = getWifiSessionStartSsid();
            eRay =
                    "" + getWifiSessionStartTime() + " " + (ssid != null ? ssid.toString() : "(null)")
                            + " " + (ssid != null ? ssid.getBssid() : "(null)") + " " + rxBytes + " "
                            + txBytes;

            return eRay;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionEndHeader: " + e.toString());
        } finally {
            unLockUpdateCounter();
        }

        return eRay;
    }

    /**
     * Same refresh and subtraction as getSessionEndHeader, but only the two byte counts: totals of
     * 9000 and 4000 over baselines of 6000 and 1000 give "3000 3000".
     */
    public String getSessionUpdateHeader() {
        // RX & TX
        String eRay = "";

        lockUpdateCounter();

        try {
            getUpdatedCounterValues(false);
            long curRx = getWifiRxValue();
            long startRx = getWifiSessionStartRxValue();
            long curTx = getWifiTxValue();
            long startTx = getWifiSessionStartTxValue();

            final long rxBytes = curRx - startRx;
            final long txBytes = curTx - startTx;
            eRay = "" + rxBytes + " " + txBytes;

            return eRay;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateHeader: " + e.toString());
        } finally {
            unLockUpdateCounter();
        }

        return eRay;
    }

    /**
     * Returns the mobile download bytes not yet handed out by this method and adds them to the
     * bucket for the current network generation. Example: a total of 8000 and a last-report mark
     * of 7500 give 500. The mark becomes 8000 and, with mMobileDataIs4g true, the 4G bucket grows
     * by 500.
     */
    public long getSessionUpdateMobileRx() {
        if (!mRegistered) {
            return 0;
        }

        lockUpdateCounter();
        try {
            getUpdatedCounterValues(false);
            long ret = getMobileRxValue() - getMobileRxValueLastReport();

            // The total fell below the mark, so the whole total counts as new and becomes the
            // mark.
            if (ret < 0) {
                ret = getMobileRxValue();
                setMobileRxValueLastReport(ret, false);
            } else if (ret > 0) {
                setMobileRxValueLastReport(getMobileRxValueLastReport() + ret, false);
            }

            // The bucket is chosen when this runs, which is why setMobile4G calls this before it
            // changes the flag.
            if (mMobileDataIs4g == null) {
                setMobileRxValueAggregateUnknown(getMobileRxValueAggregateUnknown() + ret, false);
            } else if (mMobileDataIs4g) {
                setMobileRxValueAggregate4G(getMobileRxValueAggregate4G() + ret, false);
            } else {
                // Only the 3G branch commits synchronously; the other two branches leave their
                // writes to apply.
                setMobileRxValueAggregate3G(getMobileRxValueAggregate3G() + ret, true);
            }

            return ret;

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateMobileRx: " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
        return 0;

    }

    /**
     * Upload twin of getSessionUpdateMobileRx, using the upload mark and the upload buckets.
     */
    @SuppressLint("Unused")
    public long getSessionUpdateMobileTx() {
        if (!mRegistered) {
            return 0;
        }

        lockUpdateCounter();
        try {
            getUpdatedCounterValues(false);
            long ret = getMobileTxValue() - getMobileTxValueLastReport();

            if (ret < 0) {
                ret = getMobileTxValue();
                setMobileTxValueLastReport(ret, false);
            } else if (ret > 0) {
                setMobileTxValueLastReport(getMobileTxValueLastReport() + ret, false);
            }

            if (mMobileDataIs4g == null) {
                setMobileTxValueAggregateUnknown(getMobileTxValueAggregateUnknown() + ret, false);
            } else if (mMobileDataIs4g) {
                setMobileTxValueAggregate4G(getMobileTxValueAggregate4G() + ret, false);
            } else {
                setMobileTxValueAggregate3G(getMobileTxValueAggregate3G() + ret, true);
            }

            return ret;

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateMobileTx: " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
        return 0;
    }

    /**
     * Returns the Wi-Fi download bytes since the session baseline, floored at 0. Unlike the mobile
     * methods it moves no mark, so repeated calls keep returning the growing session total. An
     * exception reaches the caller after the finally block releases the lock.
     */
    public long getSessionUpdateRx() {
        if (!mRegistered) {
            return 0;
        }
        lockUpdateCounter();

        try {
            getUpdatedCounterValues(false);
            long ret = getWifiRxValue() - getWifiSessionStartRxValue();
            if (ret >= 0) {
                return ret;
            } else {
                return 0;
            }
        } finally {
            unLockUpdateCounter();
        }

    }

    /**
     * Return Upload delta since session start
     *
     * @return delta since session start, or 0 if not registered
     */
    public long getSessionUpdateTx() {
        // Same floor at 0 and no mark, as in getSessionUpdateRx.
        if (!mRegistered) {
            return 0;
        }

        lockUpdateCounter();

        try {
            getUpdatedCounterValues(false);
            long ret = getWifiTxValue() - getWifiSessionStartTxValue();
            if (ret >= 0) {
                return ret;
            } else {
                return 0;
            }
        } finally {
            unLockUpdateCounter();
        }
    }

    /**
     * Return Download delta since VPN session start
     *
     * @return delta since session start, or 0 if not registered
     */
    public long getSessionVpnUpdateRx() {
        // VPN totals grow only while a VPN session is marked running, so this is the download
        // added since vpnSessionStart set the baseline, floored at 0.
        if (!mRegistered) {
            return 0;
        }
        lockUpdateCounter();

        try {
            getUpdatedCounterValues(false);
            long ret = getVpnRxValue() - getVpnSessionStartRxValue();
            if (ret >= 0) {
                return ret;
            } else {
                return 0;
            }
        } finally {
            unLockUpdateCounter();
        }

    }

    /**
     * Return Upload delta since VPN session start
     *
     * @return delta since session start, or 0 if not registered
     */
    public long getSessionVpnUpdateTx() {
        // Upload side of the VPN session figure, with the same floor at 0.
        if (!mRegistered) {
            return 0;
        }

        lockUpdateCounter();

        try {
            getUpdatedCounterValues(false);
            long ret = getVpnTxValue() - getVpnSessionStartTxValue();
            if (ret >= 0) {
                return ret;
            } else {
                return 0;
            }
        } finally {
            unLockUpdateCounter();
        }
    }

    /**
     * Folds the traffic seen since the previous call into the stored totals and returns them. Each
     * delta is the new reading minus its tracker. Mobile deltas always go into the mobile totals.
     * Wi-Fi deltas go into the Wi-Fi totals only when Wi-Fi is connected, a session is running or
     * setLastDeltas is true, and also into the VPN totals while a VPN session runs. The trackers
     * then take the new readings, so each delta is counted at most once.
     */
    public UpdatedCounters getUpdatedCounterValues(boolean setLastDeltas) {
        lockUpdateCounter();

        try {
            final TrafficStats ts = new TrafficStats();

            final boolean wifiConnected = CoreUtils.isWifiConnected(mContext, null);
            // Both flags come from stored start times, so they reflect what earlier session calls
            // wrote, not the live network state.
            final boolean wifiSessionRunning = sessionRunning();
            final boolean vpnRunning = vpnSessionRunning();

            // Get saved counter values
            long curMobileRXtotal = getMobileRxValue();
            // The deltas below are added to these local copies of the stored totals before the
            // copies are written back.
            long curMobileTXtotal = getMobileTxValue();
            long curWiFiRXtotal = getWifiRxValue();
            long curWiFiTXtotal = getWifiTxValue();
            long curVPNRXtotal = getVpnRxValue();
            long curVPNTXtotal = getVpnTxValue();

            // get last counter values, before these updates
            long lastMobileRx = getMobileRxValueTracker();
            long lastMobileTx = getMobileTxValueTracker();
            long lastWiFiRX = getWifiRxValueTracker();
            long lastWiFiTx = getWifiTxValueTracker();

            // get current actual counter values
            long mobileReceived = ts.getMobileRxBytes();
            long mobileSent = ts.getMobileTxBytes();
            // Raw readings: a Wi-Fi download reading of 1500 against a tracker of 1000 gives a
            // delta of 500 below.
            long wifiReceived = ts.getWifiRxBytes();
            long wifiSent = ts.getWifiTxBytes();

            Hotspot.hotspotLog(TAG, 4, "CURRENT STATS VALUES " + mobileReceived
                    + " " + mobileSent + " " + wifiReceived + " " + wifiSent);

            Hotspot.hotspotLog(TAG, 4, "SAVED STATS VALUES " + curMobileRXtotal
                    + " " + curMobileTXtotal + " " + curWiFiRXtotal + " " + curWiFiTXtotal + " "
                    + curVPNRXtotal + " " + curVPNTXtotal);

            // counters below the saved trackers mean they were reset; count from zero
            if (mobileReceived < lastMobileRx) {
                // Reset case: a reading of 200 under a tracker of 1000 treats the tracker as 0, so
                // the delta is the full 200 rather than -800.
                Hotspot.hotspotLog(TAG,
                        "mobileReceived < mRxt: " + mobileReceived + " " + lastMobileRx);
                lastMobileRx = 0;
            }
            if (mobileSent < lastMobileTx) {
                Hotspot.hotspotLog(TAG, 5, "mobileSent < mTxt: " + mobileSent + " "
                        + lastMobileTx);
                lastMobileTx = 0;
            }
            if (wifiReceived < lastWiFiRX) {
                Hotspot.hotspotLog(TAG, 5, "wifiReceived < wRxt: " + wifiReceived + " "
                        + lastWiFiRX);
                lastWiFiRX = 0;
            }
            if (wifiSent < lastWiFiTx) {
                Hotspot.hotspotLog(TAG, 5, "wifiSent < wTxt: " + wifiSent + " "
                        + lastWiFiTx);
                lastWiFiTx = 0;
            }

            // deltas
            final long dMobileRX = mobileReceived - lastMobileRx;
            final long dMobileTX = mobileSent - lastMobileTx;
            final long dWiFiRX = wifiReceived - lastWiFiRX;
            final long dWiFiTX = wifiSent - lastWiFiTx;

            Hotspot.hotspotLog(TAG, 3, "DELTAS " + dMobileRX + " " + dMobileTX + " "
                    + dWiFiRX + " " + dWiFiTX + ", wifiConnected = " + wifiConnected
                    + ", forceWifi = " + setLastDeltas + ", wifiSessionRunning = "
                    + wifiSessionRunning + ", vpnConnected = " + vpnRunning);

            // Aggregate new deltas
            curMobileRXtotal += dMobileRX;
            curMobileTXtotal += dMobileTX;

            // A caller closing out a session passes setLastDeltas to force the Wi-Fi bytes in.
            // When none of the three conditions holds, the Wi-Fi delta is left out of the Wi-Fi
            // totals but still reaches the usage summaries, and the tracker still advances past
            // it.
            if (wifiConnected || setLastDeltas || wifiSessionRunning) {
                curWiFiRXtotal += dWiFiRX;
                curWiFiTXtotal += dWiFiTX;
                setWifiRxValue(curWiFiRXtotal, false);
                setWifiTxValue(curWiFiTXtotal, true);

            }
            // VPN totals reuse the Wi-Fi deltas; mobile deltas never reach them.
            if (vpnRunning) {

                curVPNRXtotal += dWiFiRX;
                curVPNTXtotal += dWiFiTX;
                setVpnRxValue(curVPNRXtotal, false);
                setVpnTxValue(curVPNTXtotal, true);
            }

            setMobileRxValue(curMobileRXtotal, false);
            setMobileTxValue(curMobileTXtotal, false);

            // update last
            setMobileRxValueTracker(mobileReceived, false);
            setMobileTxValueTracker(mobileSent, false);
            setWifiRxValueTracker(wifiReceived, false);
            // Only this last tracker write commits synchronously; the earlier writes in this pass
            // use apply.
            setWifiTxValueTracker(wifiSent, true);

            // The usage summaries receive every delta, including Wi-Fi bytes that were left out of
            // the Wi-Fi totals above.
            updateUsageSummaryStats(dMobileRX, dMobileTX, dWiFiRX, dWiFiTX);

            Hotspot.hotspotLog(TAG, 4, "ADJUSTED STATS VALUES "
                    + curMobileRXtotal + " " + curMobileTXtotal + " " + curWiFiRXtotal + " "
                    + curWiFiTXtotal + " " + curVPNRXtotal + " " + curVPNTXtotal);

            // The returned snapshot holds the mobile and Wi-Fi totals after this update; the VPN
            // totals are not part of it.
            return (new UpdatedCounters(curMobileRXtotal, curMobileTXtotal, 
                    curWiFiRXtotal, curWiFiTXtotal));
        } finally {
            unLockUpdateCounter();
        }
    }

    /**
     * Usage summary getters read the running daily, weekly and monthly sums; each key defaults to
     * 0 until it is first written.
     */
    public long getUsageSummaryDailyMobileRX() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(USAGE_SUMMARY_DAILY_MOBILE_RX, 0);
    }

    public long getUsageSummaryDailyMobileTX() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(USAGE_SUMMARY_DAILY_MOBILE_TX, 0);
    }

    public long getUsageSummaryDailyWifiRX() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(USAGE_SUMMARY_DAILY_WIFI_RX, 0);
    }

    public long getUsageSummaryDailyWifiTX() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(USAGE_SUMMARY_DAILY_WIFI_TX, 0);
    }

    public long getUsageSummaryMonthlyMobileRX() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0);
    }

    public long getUsageSummaryMonthlyMobileTX() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0);
    }

    public long getUsageSummaryMonthlyWifiRX() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(USAGE_SUMMARY_MONTHLY_WIFI_RX, 0);
    }

    public long getUsageSummaryMonthlyWifiTX() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(USAGE_SUMMARY_MONTHLY_WIFI_TX, 0);
    }

    public long getUsageSummaryWeeklyMobileRX() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0);
    }

    public long getUsageSummaryWeeklyMobileTX() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0);
    }

    public long getUsageSummaryWeeklyWifiRX() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(USAGE_SUMMARY_WEEKLY_WIFI_RX, 0);
    }

    public long getUsageSummaryWeeklyWifiTX() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(USAGE_SUMMARY_WEEKLY_WIFI_TX, 0);
    }

    /**
     * Same shape as getSessionUpdateHeader but over the VPN totals and baselines; it returns "rx
     * tx", or the empty string after an exception.
     */
    public String getVpnHeader() {
        String eRay = "";

        lockUpdateCounter();

        try {
            getUpdatedCounterValues(false);
            long curRx = getVpnRxValue();
            long startRx = getVpnSessionStartRxValue();
            long curTx = getVpnTxValue();
            long startTx = getVpnSessionStartTxValue();

            final long rxBytes = curRx - startRx;
            final long txBytes = curTx - startTx;
            eRay = "" + rxBytes + " " + txBytes;

            return eRay;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "getVpnHeader - " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
        return eRay;
    }

    /**
     * Runs one last update so traffic since the previous update is stored before shutdown; because
     * it passes false, Wi-Fi bytes are kept only under the usual connected or session-running
     * conditions.
     */
    public void onShutDown() {
        Hotspot.hotspotLog(TAG, "onShutDown");

        getUpdatedCounterValues(false);
    }

    /**
     * Zeroes the Wi-Fi and mobile totals and re-bases the trackers on the current readings, so the
     * next update counts only traffic after the reset. Baselines, marks and VPN totals are left
     * unchanged, and the lock is taken only inside each individual write.
     */
    public void resetStats() {
        TrafficStats ts = new TrafficStats();
        setWifiRxValue(0, false);
        setWifiTxValue(0, false);
        setMobileRxValue(0, false);
        setMobileTxValue(0, true);
        setWifiRxValueTracker(ts.getWifiRxBytes(), false);
        setWifiTxValueTracker(ts.getWifiTxBytes(), false);
        setMobileRxValueTracker(ts.getMobileRxBytes(), false);
        setMobileTxValueTracker(ts.getMobileTxBytes(), true);
    }

    /**
     * Starts a new daily period while the weekly and monthly sums keep growing; only the last
     * write commits synchronously.
     */
    public void resetUsageSummaryDaily() {
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_TX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_TX, 0, true);
    }

    /**
     * Starts a new monthly period; the daily and weekly sums are untouched.
     */
    public void resetUsageSummaryMonthly() {
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_TX, 0, true);
    }

    /**
     * Starts a new weekly period; the daily and monthly sums are untouched.
     */
    public void resetUsageSummaryWeekly() {
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_TX, 0, true);
    }

    /**
     * Closes out the current Wi-Fi session. It forces the last Wi-Fi bytes into the totals and
     * adds the session's bytes to the secure or open sums. It also clears the start SSID and both
     * start times, and moves the baselines to the current totals so a later session starts from 0.
     */
    public void sessionEnded() {
        lockUpdateCounter();

        try {
            getUpdatedCounterValues(true);

            // Measured after the forced update: totals of 12000 and 3000 over baselines of 10000
            // and 2500 give rx 2000 and tx 500.
            long rx = getWifiRxValue() - getWifiSessionStartRxValue();
            long tx = getWifiTxValue() - getWifiSessionStartTxValue();

            setWifiSessionStartSsid(null, false);
            setWifiSessionStartTime(0, false);
            // Clearing the secondary start time makes sessionRunning false, so later updates add
            // Wi-Fi bytes only while Wi-Fi is connected.
            setSecondaryWifiSessionStartTime(0, true);

            // summary counts
            if (mWifiDataIsSecure) {
                setSecureWifiTxValue(getSecureWifiTxValue() + tx, true);
                setSecureWifiRxValue(getSecureWifiRxValue() + rx, true);
            } else {
                setOpenWifiTxValue(getOpenWifiTxValue() + tx, false);
                setOpenWifiRxValue(getOpenWifiRxValue() + rx, true);
            }

            // update current counters
            setWifiSessionStartTxValue(getWifiTxValue(), false);
            // Re-basing here keeps updateAggregateTrafficStats from adding the same session bytes
            // to the open or secure sums a second time.
            setWifiSessionStartRxValue(getWifiRxValue(), true);

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in sessionEnded: " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
    }

    /**
     * Stores a start time that marks a session as running for getUpdatedCounterValues; passing 0
     * for now would leave it marked as not running.
     */
    void sessionStart(long now) {
        lockUpdateCounter();

        try {
            setSecondaryWifiSessionStartTime(now, true);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, 6, "sessionStart - " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
    }

    /**
     * Set the 3G or 4G state
     *
     * does update counter while assigning the 3G/4G value to ensure that data transfered up to this
     * point is attributed to the prior value.
     *
     * @param val 3G/4G state
     */
    public void setMobile4G(boolean val) {
        Hotspot.hotspotLog(TAG, "setMobile4G " + val);

        // Update traffic stats under prior settings for 3G/4G state.
        getSessionUpdateMobileRx();
        // If the instance is unregistered, both calls return 0 without refreshing anything, so the
        // flag changes with no attribution step.
        getSessionUpdateMobileTx();

        mMobileDataIs4g = val;
    }

    /**
     * Turns the registration-gated delta methods on or off; getUpdatedCounterValues is not gated
     * and keeps updating the totals either way.
     */
    public void setRegistration(boolean registered) {
        mRegistered = registered;
    }

    /**
     * The flag is read when a session is rolled up, so changing it also redirects bytes already
     * gathered in the open session.
     */
    public void setSecurityType(boolean secureFlag) {
        mWifiDataIsSecure = secureFlag;
    }

    /**
     * Rolls the Wi-Fi bytes since the baseline into the open or secure sums, re-bases, then pushes
     * the summary figures to the analytics reporter. Everything runs under the lock, and any
     * exception, including one raised while pushing, is logged instead of thrown.
     */
    public void updateAggregateTrafficStats(boolean endAll) {
        lockUpdateCounter();

        try {
            getUpdatedCounterValues(false);
            long rx = getWifiRxValue() - getWifiSessionStartRxValue();
            long tx = getWifiTxValue() - getWifiSessionStartTxValue();

            // summary
            if (mWifiDataIsSecure) {
                setSecureWifiTxValue(getSecureWifiTxValue() + tx, false);
                setSecureWifiRxValue(getSecureWifiRxValue() + rx, true);
            } else {
                setOpenWifiTxValue(getOpenWifiTxValue() + tx, false);
                setOpenWifiRxValue(getOpenWifiRxValue() + rx, true);
            }


            // update current counters
            setWifiSessionStartTxValue(getWifiTxValue(), false);
            // After re-basing, the session byte counts read 0 until new traffic arrives.
            setWifiSessionStartRxValue(getWifiRxValue(), true);

            // summary
            mAnalyticsReporter.setValue("srorx", getOpenWifiRxValue());
            // These are pushed after the roll-up, so the sums already include the bytes just
            // added.
            mAnalyticsReporter.setValue("srotx", getOpenWifiTxValue());
            mAnalyticsReporter.setValue("srsrx", getSecureWifiRxValue());
            mAnalyticsReporter.setValue("srstx", getSecureWifiTxValue());
            mAnalyticsReporter.setValue("sroct", getWifiConnections());
            mAnalyticsReporter.setValue("srsct", getSecureWifiConnections());

            if (endAll) {

                // Each getAndUpdate call advances its aggregate-report mark, so the value pushed
                // is the mobile traffic since the previous push.
                mAnalyticsReporter.setValue("srmurx", getAndUpdateMobileRxSessionDataByAggregateReport());

                mAnalyticsReporter.setValue("srmutx", getAndUpdateMobileTxSessionDataByAggregateReport());
            } else {
                mAnalyticsReporter.setValue("srmurx", getAndUpdateMobileRxSessionDataByAggregateReport());

                mAnalyticsReporter.setValue("srmutx", getAndUpdateMobileTxSessionDataByAggregateReport());

                // In this branch the same two keys are set again, to the unknown-generation
                // buckets, along with the 3G and 4G pairs.
                mAnalyticsReporter.setValue("srmurx", getMobileRxValueAggregateUnknown());

                mAnalyticsReporter.setValue("srmutx", getMobileTxValueAggregateUnknown());

                mAnalyticsReporter.setValue("srm3rx", getMobileRxValueAggregate3G());

                mAnalyticsReporter.setValue("srm3tx", getMobileTxValueAggregate3G());

                mAnalyticsReporter.setValue("srm4rx", getMobileRxValueAggregate4G());

                mAnalyticsReporter.setValue("srm4tx", getMobileTxValueAggregate4G());
            }

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in updateAggregateTrafficStats: " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
    }

    /**
     * Begins or switches a Wi-Fi session. A null SSID is logged and ignored. Without override, an
     * SSID that compareTo(previous, 7) finds equal to the stored one is also ignored. Otherwise
     * traffic so far is folded in, the new SSID, start time and baselines are stored, both flags
     * are replaced, and the matching connection counter grows by one.
     */
    public void updateSessionStartValues(long now, SSID ssid, boolean secure, boolean override,
            boolean mobile4G) {
        if (ssid == null) {
            // TODO - track down why this is occurring and handle properly.
            Hotspot.hotspotLog(TAG, "ssid AND bssid null, bypassing updateSessionStartValues");
            return;
        } else {
            SSID previousSsid = getWifiSessionStartSsid();

            // These checks read the stored SSID before the lock is taken.
            if (!override) {
                if (previousSsid != null) {
                    if (ssid.compareTo(previousSsid, 7)) {
                        // same data
                        return;
                    }
                }
            }

            lockUpdateCounter();

            try {
                // Update counts based on previous settings
                getUpdatedCounterValues(true);

                // next assign new settings
                setWifiSessionStartSsid(ssid, false);
                setWifiSessionStartTime(now, false);
                // The baselines are set to the current totals, so the new session's byte counts
                // start at 0.
                setWifiSessionStartTxValue(getWifiTxValue(), false);
                setWifiSessionStartRxValue(getWifiRxValue(), true);
                // The new security flag decides both which connection counter is increased below
                // and which sum this session's bytes join when rolled up.
                mWifiDataIsSecure = secure;
                mMobileDataIs4g = mobile4G;

                if (mWifiDataIsSecure) {
                    setSecureWifiConnections(getSecureWifiConnections() + 1, true);
                } else {
                    setWifiConnections(getWifiConnections() + 1, true);
                }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception in updateSessionStartValues: " + e.toString());
            } finally {
                unLockUpdateCounter();
            }
        }
    }

    /**
     * Forces an update while the VPN is still marked running, so the VPN totals take the last
     * Wi-Fi deltas; then it clears the start time and sets the VPN baselines to the totals.
     */
    public void vpnSessionEnd() {
        lockUpdateCounter();

        try {
            getUpdatedCounterValues(true);

            setVpnSessionStartTime(0, false);
            setVpnSessionStartTxValue(getVpnTxValue(), false);
            setVpnSessionStartRxValue(getVpnRxValue(), true);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, 6, "vpnSessionEnd - " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
    }

    /**
     * A stored start time of 0 means no VPN session; any other value counts as running.
     */
    public boolean vpnSessionRunning() {
        return (getVpnSessionStartTime() == 0) ? false : true;
    }

    /**
     * The forced update runs before the start time is stored, so traffic before this call never
     * reaches the VPN totals; the baselines then equal the totals, which gives a session count of
     * 0.
     */
    public void vpnSessionStart(long now) {
        lockUpdateCounter();

        try {
            getUpdatedCounterValues(true);

            setVpnSessionStartTime(now, false);
            setVpnSessionStartRxValue(getVpnRxValue(), false);
            setVpnSessionStartTxValue(getVpnTxValue(), true);

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, 6, "vpnSessionStart - " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
    }

    /**
     * Each private getter reads one key from the shared file, with 0 as the default for a missing
     * key, and takes no lock itself; the public methods hold the lock around these reads.
     */
    private long getMobileRxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_RX, 0);
    }

    private long getMobileRxValueLastReport() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, 0);
    }

    private long getMobileRxValueLastReportedByAggregateReport() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, 0);
    }

    private long getMobileRxValueTracker() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, 0);
    }

    private long getMobileSessionStartRxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_SESSION_START_DATA_RX, 0);
    }

    private long getMobileSessionStartTxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_SESSION_START_DATA_TX, 0);
    }

    private long getMobileTxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_TX, 0);
    }

    private long getMobileTxValueLastReport() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, 0);
    }

    private long getMobileTxValueLastReportedByAggregateReport() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, 0);
    }

    private long getMobileTxValueTracker() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, 0);
    }

    private long getOpenWifiRxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_OPEN_WIFI_DATA_RX, 0);
    }

    private long getOpenWifiTxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_OPEN_WIFI_DATA_TX, 0);
    }

    private long getSecondaryWifiSessionStartTime() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_SECONDARY_WIFI_SESSION_START_TIME, 0);
    }

    private long getSecureWifiConnections() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_SECURE_WIFI_CONNECTIONS, 0);
    }

    private long getSecureWifiRxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_SECURE_WIFI_DATA_RX, 0);
    }

    private long getSecureWifiTxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_SECURE_WIFI_DATA_TX, 0);
    }

    private long getVpnRxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_VPN_DATA_RX, 0);
    }

    private long getVpnSessionStartRxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_VPN_SESSION_START_DATA_RX, 0);
    }

    private long getVpnSessionStartTime() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_VPN_SESSION_START_TIME, 0);
    }

    private long getVpnSessionStartTxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_VPN_SESSION_START_DATA_TX, 0);
    }

    private long getVpnTxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_VPN_DATA_TX, 0);
    }

    private long getWifiConnections() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_WIFI_CONNECTIONS, 0);
    }

    private long getWifiRxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_WIFI_DATA_RX, 0);
    }

    private long getWifiRxValueTracker() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_WIFI_DATA_RX_TRACKER, 0);
    }

    private long getWifiSessionStartRxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_WIFI_SESSION_START_DATA_RX, 0);
    }

    /**
     * Rebuilds the SSID from the stored "ssid,bssid,secure" text. A missing value gives null, as
     * does one that does not split into exactly three comma-separated parts, such as a name
     * containing a comma. A third part of "null" or any other text calls no setSecurity.
     */
    private SSID getWifiSessionStartSsid() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        String ssidData = sh.getString(OFFLOAD_WIFI_SESSION_START_SSID, null);
        if (ssidData != null) {
            // parse string into SSID
            String[] ssidDataC = ssidData.split(",");
            if (ssidDataC.length == 3) {
                SSID ssid = new SSID(ssidDataC[0], ssidDataC[1]);
                if (ssidDataC[2].equals("true")) {
                    ssid.setSecurity(true);
                } else if (ssidDataC[2].equals("false")) {
                    ssid.setSecurity(false);
                }
                return ssid;
            }
        }
        return null;
    }

    private long getWifiSessionStartTime() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_WIFI_SESSION_START_TIME, 0);
    }

    private long getWifiSessionStartTxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_WIFI_SESSION_START_DATA_TX, 0);
    }

    private long getWifiTxValue() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_WIFI_DATA_TX, 0);
    }

    private long getWifiTxValueTracker() {
        SharedPreferences sh = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return sh.getLong(OFFLOAD_WIFI_DATA_TX_TRACKER, 0);
    }

    /**
     * Each call must be paired with unLockUpdateCounter in a finally block; because the lock is
     * reentrant, every nested lock needs its own unlock.
     */
    private void lockUpdateCounter() {
        updateCountersLock.lock();
    }

    /**
     * Only the secondary start time decides this, not the primary start time written by
     * updateSessionStartValues.
     */
    private boolean sessionRunning() {
        return (getSecondaryWifiSessionStartTime() != 0);
    }

    /**
     * The deprecated single-argument setters commit synchronously; the two-argument forms let
     * callers batch writes with apply and commit only the last one.
     */
    @Deprecated
    private void setMobileRxValue(long val) {
        setMobileRxValue(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX, val, commitImmediately);
    }

    @Deprecated
    private void setMobileRxValueAggregate3G(long val) {
        setMobileRxValueAggregate3G(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregate3G(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, val, commitImmediately);
    }

    @Deprecated
    private void setMobileRxValueAggregate4G(long val) {
        setMobileRxValueAggregate4G(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregate4G(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, val, commitImmediately);
    }

    @Deprecated
    private void setMobileRxValueAggregateUnknown(long val) {
        setMobileRxValueAggregateUnknown(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregateUnknown(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, val, commitImmediately);
    }

    @Deprecated
    private void setMobileRxValueLastReport(long val) {
        setMobileRxValueLastReport(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueLastReport(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, val, commitImmediately);
    }

    @Deprecated
    private void setMobileRxValueLastReportedByAggregateReport(long val) {
        setMobileRxValueLastReportedByAggregateReport(val, true);
    }

    /**
     * Written by the aggregate-report methods, which keeps this mark separate from the
     * per-generation last-report mark.
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueLastReportedByAggregateReport(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, val,
                commitImmediately);
    }

    @Deprecated
    private void setMobileRxValueTracker(long val) {
        setMobileRxValueTracker(val, true);
    }

    /**
     * Written by getUpdatedCounterValues with the raw reading it just used, and by resetStats with
     * a fresh reading.
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueTracker(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_TRACKER, val, commitImmediately);
    }

    @Deprecated
    private void setMobileSessionStartRxValue(long val) {
        setMobileSessionStartRxValue(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileSessionStartRxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_RX, val, commitImmediately);
    }

    @Deprecated
    private void setMobileSessionStartTxValue(long val) {
        setMobileSessionStartTxValue(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileSessionStartTxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_TX, val, commitImmediately);
    }

    @Deprecated
    private void setMobileTxValue(long val) {
        setMobileTxValue(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX, val, commitImmediately);
    }

    @Deprecated
    private void setMobileTxValueAggregate3G(long val) {
        setMobileTxValueAggregate3G(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregate3G(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, val, commitImmediately);
    }

    @Deprecated
    private void setMobileTxValueAggregate4G(long val) {
        setMobileTxValueAggregate4G(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregate4G(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, val, commitImmediately);
    }

    @Deprecated
    private void setMobileTxValueAggregateUnknown(long val) {
        setMobileTxValueAggregateUnknown(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregateUnknown(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, val, commitImmediately);
    }

    @Deprecated
    private void setMobileTxValueLastReport(long val) {
        setMobileTxValueLastReport(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueLastReport(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, val, commitImmediately);
    }

    @Deprecated
    private void setMobileTxValueLastReportedByAggregateReport(long val) {
        setMobileTxValueLastReportedByAggregateReport(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueLastReportedByAggregateReport(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, val,
                commitImmediately);
    }

    @Deprecated
    private void setMobileTxValueTracker(long val) {
        setMobileTxValueTracker(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueTracker(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_TRACKER, val, commitImmediately);
    }

    @Deprecated
    private void setOpenWifiRxValue(long val) {
        setOpenWifiRxValue(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setOpenWifiRxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_RX, val, commitImmediately);
    }

    @Deprecated
    private void setOpenWifiTxValue(long val) {
        setOpenWifiTxValue(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setOpenWifiTxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_TX, val, commitImmediately);
    }

    /**
     * Written without the negative clamp, like the other start times.
     */
    @SuppressLint("CommitPrefEdits")
    private void setSecondaryWifiSessionStartTime(long val, boolean commitImmediately) {
        setSharedPrefLongValue(OFFLOAD_SECONDARY_WIFI_SESSION_START_TIME, val, commitImmediately);
    }

    @Deprecated
    private void setSecureWifiConnections(long val) {
        setSecureWifiConnections(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiConnections(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_CONNECTIONS, val, commitImmediately);
    }

    @Deprecated
    private void setSecureWifiRxValue(long val) {
        setSecureWifiRxValue(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiRxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_RX, val, commitImmediately);
    }

    @Deprecated
    private void setSecureWifiTxValue(long val) {
        setSecureWifiTxValue(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiTxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_TX, val, commitImmediately);
    }

    /**
     * Counts are clamped at 0, so a value of -5 is stored as 0 and a negative difference never
     * persists in a count key.
     */
    private void setSharedPrefCountValue(String key, long val, boolean commitImmediately) {
        if (val < 0) {
            val = 0;
        }

        setSharedPrefLongValue(key, val, commitImmediately);
    }

    /**
     * Every long write passes through here under the lock. commit writes to storage before
     * returning, while apply updates memory at once and writes in the background; callers pass
     * true on the last write of a batch.
     */
    @SuppressLint("CommitPrefEdits")
    private void setSharedPrefLongValue(String key, long val, boolean commitImmediately) {
        lockUpdateCounter();

        try {
            final SharedPreferences sharedPref = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
            final SharedPreferences.Editor edit = sharedPref.edit();
            edit.putLong(key, val);

            if (commitImmediately) {
                edit.commit();
            } else {
                edit.apply();
            }
        } finally {
            unLockUpdateCounter();
        }
    }

    /**
     * VPN totals and baselines go through the clamped count path, while the VPN start time uses
     * the plain long path.
     */
    @SuppressLint("CommitPrefEdits")
    private void setVpnRxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_VPN_DATA_RX, val, commitImmediately);
    }

    @SuppressLint("CommitPrefEdits")
    private void setVpnSessionStartRxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_VPN_SESSION_START_DATA_RX, val, commitImmediately);
    }

    @SuppressLint("CommitPrefEdits")
    private void setVpnSessionStartTime(long val, boolean commitImmediately) {
        setSharedPrefLongValue(OFFLOAD_VPN_SESSION_START_TIME, val, commitImmediately);
    }

    @SuppressLint("CommitPrefEdits")
    private void setVpnSessionStartTxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_VPN_SESSION_START_DATA_TX, val, commitImmediately);
    }

    @SuppressLint("CommitPrefEdits")
    private void setVpnTxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_VPN_DATA_TX, val, commitImmediately);
    }

    @Deprecated
    private void setWifiConnections(long val) {
        setWifiConnections(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiConnections(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_WIFI_CONNECTIONS, val, commitImmediately);
    }

    /**
     * It calls setSharedPrefCountValue directly rather than through the two-argument overload,
     * with the same effect of a synchronous commit.
     */
    @Deprecated
    private void setWifiRxValue(long val) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX, val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiRxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX, val, commitImmediately);
    }

    @Deprecated
    private void setWifiRxValueTracker(long val) {
        setWifiRxValueTracker(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiRxValueTracker(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX_TRACKER, val, commitImmediately);
    }

    @Deprecated
    private void setWifiSessionStartRxValue(long val) {
        setWifiSessionStartRxValue(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartRxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_RX, val, commitImmediately);
    }

    @Deprecated
    private void setWifiSessionStartSsid(SSID ssid) {
        setWifiSessionStartSsid(ssid, true);
    }

    /**
     * This write takes no lock of its own, unlike the long values; its callers in this class
     * already hold the lock when they call it.
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartSsid(SSID ssid, boolean commitImmediately) {
        final SharedPreferences sharedPref = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = sharedPref.edit();

        // stored as "ssid,bssid,secure"
        String ssidData = null;
        // A null SSID stores a null string, which getWifiSessionStartSsid reads back as no session
        // SSID; a null security value is stored as the text "null".
        if (ssid != null) {
            Boolean secure = ssid.secure();
            ssidData =
                    String.format("%s,%s,%s", ssid.getString(), ssid.getBssid(),
                            (secure == null) ? "null" : (secure ? "true" : "false"));
        }

        edit.putString(OFFLOAD_WIFI_SESSION_START_SSID, ssidData);

        if (commitImmediately) {
            edit.commit();
        } else {
            edit.apply();
        }
    }

    @Deprecated
    private void setWifiSessionStartTime(long val) {
        setWifiSessionStartTime(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartTime(long val, boolean commitImmediately) {
        setSharedPrefLongValue(OFFLOAD_WIFI_SESSION_START_TIME, val, commitImmediately);
    }

    @Deprecated
    private void setWifiSessionStartTxValue(long val) {
        setWifiSessionStartTxValue(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartTxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_TX, val, commitImmediately);
    }

    @Deprecated
    private void setWifiTxValue(long val) {
        setWifiTxValue(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiTxValue(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX, val, commitImmediately);
    }

    @Deprecated
    private void setWifiTxValueTracker(long val) {
        setWifiTxValueTracker(val, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiTxValueTracker(long val, boolean commitImmediately) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX_TRACKER, val, commitImmediately);
    }

    private void unLockUpdateCounter() {
        updateCountersLock.unlock();
    }

    /**
     * Adds one update's deltas to all twelve period sums in a single pass that reads each sum
     * before writing it back; it relies on the caller holding the lock so no other update
     * interleaves.
     */
    private void updateUsageSummaryStats(long dMobileRx, long dMobileTx, long dWiFiRx, long dWiFiTx) {
        final long newDailyMobileRx = getUsageSummaryDailyMobileRX() + dMobileRx;
        final long newDailyMobileTx = getUsageSummaryDailyMobileTX() + dMobileTx;
        final long newDailyWiFiRx = getUsageSummaryDailyWifiRX() + dWiFiRx;
        final long newDailyWiFiTx = getUsageSummaryDailyWifiTX() + dWiFiTx;

        final long newWeeklyMobileRx = getUsageSummaryWeeklyMobileRX() + dMobileRx;
        final long newWeeklyMobileTx = getUsageSummaryWeeklyMobileTX() + dMobileTx;
        final long newWeeklyWiFiRx = getUsageSummaryWeeklyWifiRX() + dWiFiRx;
        final long newWeeklyWiFiTx = getUsageSummaryWeeklyWifiTX() + dWiFiTx;

        final long newMonthlyMobileRx = getUsageSummaryMonthlyMobileRX() + dMobileRx;
        final long newMonthlyMobileTx = getUsageSummaryMonthlyMobileTX() + dMobileTx;
        final long newMonthlyWiFiRx = getUsageSummaryMonthlyWifiRX() + dWiFiRx;
        final long newMonthlyWiFiTx = getUsageSummaryMonthlyWifiTX() + dWiFiTx;

        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_RX, newDailyMobileRx, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_TX, newDailyMobileTx, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_RX, newDailyWiFiRx, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_TX, newDailyWiFiTx, false);

        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_RX, newWeeklyMobileRx, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_TX, newWeeklyMobileTx, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_RX, newWeeklyWiFiRx, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_TX, newWeeklyWiFiTx, false);

        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_RX, newMonthlyMobileRx, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_TX, newMonthlyMobileTx, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_RX, newMonthlyWiFiRx, false);
        // Only this final write commits synchronously.
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_TX, newMonthlyWiFiTx, true);

        Hotspot.hotspotLog(TAG,
                "updateUsageSummaryStats dailyWifiTXNew: " + newDailyWiFiTx + ", dailyWifiRXNew: "
                        + newDailyWiFiRx + ", wifiTxDelta: " + dWiFiTx + ", wifiRxDelta: " + dWiFiRx);
    }

    /**
     * Zeroes the open and secure sums, both connection counts and the six mobile generation
     * buckets, leaving totals, trackers, marks and baselines alone.
     */
    public void clearAggregateSessionStats() {
        lockUpdateCounter();

        try {
            setOpenWifiRxValue(0, false);
            setOpenWifiTxValue(0, false);
            setSecureWifiRxValue(0, false);
            setSecureWifiTxValue(0, false);
            setSecureWifiConnections(0, false);
            setWifiConnections(0, false);
            setMobileRxValueAggregateUnknown(0, false);
            setMobileTxValueAggregateUnknown(0, false);
            setMobileRxValueAggregate3G(0, false);
            setMobileTxValueAggregate3G(0, false);
            setMobileRxValueAggregate4G(0, false);
            setMobileTxValueAggregate4G(0, true);
        } finally {
            unLockUpdateCounter();
        }
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its reporter; it holds the
     * four totals as they stood after one update.
     */
    public class UpdatedCounters {
        long mMobileRx;

        long mMobileTx;

        long mWifiRx;

        long mWifiTx;

        public UpdatedCounters(long mobileRx, long mobileTx, long wifiRx, long wifiTx) {
            this.mMobileRx = mobileRx;
            this.mMobileTx = mobileTx;
            this.mWifiRx = wifiRx;
            this.mWifiTx = wifiTx;
        }

        public long getMobileRx() {
            return mMobileRx;
        }

        public long getMobileTx() {
            return mMobileTx;
        }

        public long getWifiRx() {
            return mWifiRx;
        }

        public long getWifiTx() {
            return mWifiTx;
        }

        /**
         * Wi-Fi 3000 and 500 with mobile 800 and 200 print as "WIFI:(3000, 500); MOBILE:(800,
         * 200)".
         */
        @Override
        public String toString() {
            return "WIFI:(" + mWifiRx + ", " + mWifiTx + "); " + "MOBILE:(" + mMobileRx + ", "
                    + mMobileTx + ")";
        }
    }
}
