/*
 * Collects per-run records under the object's lock. Failures and QoE scores are appended as
 * comma-joined lines, while logins and sightings keep only the latest value per SSID text. The
 * Wi-Fi counters are sampled by a daemon timer whose task calls the same synchronized record
 * methods, so samples and reads never interleave.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Statistics of the running service: networks that failed (with the reason code), networks
 * logged in to (managed or not), managed networks seen, QoE scores, and the largest Wi-Fi byte
 * counts between two samples of the counters (the throughput test samples them every minute).
 */
public class HotspotStatistics {

    private static final String TAG = "HotspotStatistics";
    private static final long THROUGHPUT_SAMPLE_PERIOD = 60 * 1000L;

    /**
     * Each entry reads "ssid,bssid,reason", and a network that fails twice appears twice.
     */
    private final List<String> mFailed = new ArrayList<String>();
    /**
     * Keyed by SSID text, so a later login replaces the managed flag of an earlier one.
     */
    private final HashMap<String, Boolean> mLogins = new HashMap<String, Boolean>();
    private final HashMap<String, Long> mSeenCvn = new HashMap<String, Long>();
    private final List<String> mQoeScores = new ArrayList<String>();
    /**
     * -1 marks that no sample has been taken yet, so the first reading only sets the baseline.
     */
    private long mLastWifiTx = -1;
    private long mLastWifiRx = -1;
    private long mMaxWifiTx;
    private long mMaxWifiRx;
    private Timer mThroughputTimer;

    public synchronized void addFailedNetwork(SSID ssid, String bssid, int reason) {
        mFailed.add(ssid.getString() + "," + bssid + "," + reason);
    }

    public synchronized void addLoginNetwork(SSID ssid, boolean managed) {
        mLogins.put(ssid.getString(), managed);
    }

    public synchronized void addSeenCvnNetwork(SSID ssid, long when) {
        mSeenCvn.put(ssid.getString(), when);
    }

    public synchronized void addQoeScore(String hexSsid, String bssid, long when, String type,
            double linkQuality, double pingScore, double score) {
        mQoeScores.add(hexSsid + "," + bssid + "," + when + "," + type + "," + linkQuality + ","
                + pingScore + "," + score);
    }

    /** Takes a sample of the Wi-Fi transmit counter. */
    public synchronized void recordWiFiTx(long total) {
        // A reading lower than the last one, as after a counter reset, is not counted but becomes
        // the new baseline. Samples 1000, 4000, 3500, 5000 give gaps of 3000 and 1500, so the
        // maximum is 3000.
        if (mLastWifiTx >= 0 && total >= mLastWifiTx) {
            mMaxWifiTx = Math.max(mMaxWifiTx, total - mLastWifiTx);
        }
        mLastWifiTx = total;
    }

    /** Takes a sample of the Wi-Fi receive counter. */
    public synchronized void recordWiFiRx(long total) {
        if (mLastWifiRx >= 0 && total >= mLastWifiRx) {
            mMaxWifiRx = Math.max(mMaxWifiRx, total - mLastWifiRx);
        }
        mLastWifiRx = total;
    }

    public synchronized long getMaxWiFiTx() {
        return mMaxWifiTx;
    }

    public synchronized long getMaxWiFiRx() {
        return mMaxWifiRx;
    }

    /** Starts sampling the Wi-Fi counters every minute, unless it runs already. */
    public synchronized void scheduleThroughputTest() {
        // Only one timer runs at a time, so repeated calls do not stack samplers.
        if (mThroughputTimer != null) {
            return;
        }
        Hotspot.hotspotLog(TAG, "throughput test scheduled");
        // A daemon timer does not keep the process alive. The first sample is taken at once, and
        // the rest follow every minute.
        mThroughputTimer = new Timer("throughput-test", true);
        mThroughputTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TrafficStats ts = new TrafficStats();
                recordWiFiTx(ts.getWifiTxBytes());
                recordWiFiRx(ts.getWifiRxBytes());
            }
        }, 0, THROUGHPUT_SAMPLE_PERIOD);
    }

    public synchronized void cancelThroughputTest() {
        if (mThroughputTimer != null) {
            mThroughputTimer.cancel();
            // Clearing the field lets scheduleThroughputTest start a new timer later.
            mThroughputTimer = null;
            Hotspot.hotspotLog(TAG, "throughput test cancelled");
        }
    }
}
