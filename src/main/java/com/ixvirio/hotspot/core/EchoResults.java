/*
 * Holds the outcome of one ping test and derives scores from it. The constructor fixes the ping
 * count, score sum, bandwidth and loss. setBigPings and setSmallPings add per-size statistics
 * afterwards; when they are not called these stay at zero with empty arrays. The legacy getters
 * expose the small-ping figures, and map packs all values under short keys.
 */
package com.ixvirio.hotspot.core;

import java.util.HashMap;

/**
 * Results of one ping test: the number of pings, the summed congestion score, the measured
 * bandwidth (bytes a second) and the lost fraction, with the averages of the small (latency) and
 * big (bandwidth) pings.
 */
public class EchoResults {

    /** Bandwidth, in bytes a second, that earns the full bandwidth score. */
    private static final double FULL_SCORE_BANDWIDTH = 1024.0 * 1024.0;

    private final int mPings;
    private final double mScoreSum;
    private final double mBandwidth;
    private final double mLost;
    private double mBigStddev;
    private double mBigAvg;
    private double[] mBigPings = new double[0];
    private double mSmallAvg;
    private double mSmallStddev;
    private double[] mSmallPings = new double[0];

    public EchoResults(int pings, double scoreSum, double bandwidth, double lost) {
        mPings = pings;
        mScoreSum = scoreSum;
        mBandwidth = bandwidth;
        mLost = lost;
    }

    public void setBigPings(double stddev, double avg, double[] pings) {
        mBigStddev = stddev;
        mBigAvg = avg;
        // A null array becomes empty, so map can always take its length.
        mBigPings = pings == null ? new double[0] : pings;
    }

    /**
     * The argument order differs from setBigPings: average first, then standard deviation.
     */
    public void setSmallPings(double avg, double stddev, double[] pings) {
        mSmallAvg = avg;
        mSmallStddev = stddev;
        mSmallPings = pings == null ? new double[0] : pings;
    }

    /** A test is valid when it sent pings and got at least one back. */
    public boolean valid() {
        // Example: 10 pings with lost 1.0 are invalid, and 10 pings with lost 0.9 are valid.
        return mPings > 0 && mLost < 1.0;
    }

    /** Mean congestion score of the pings, 0..1. */
    public double congestionScore() {
        // Example: 10 pings with a score sum of 4.0 give 0.4; zero pings give 0 instead of a
        // division by zero.
        return mPings > 0 ? mScoreSum / mPings : 0.0;
    }

    public double bandwidth() {
        return mBandwidth;
    }

    /** Bandwidth scaled to 0..1. */
    public double bandwidthScore() {
        // Example: 524288 bytes a second gives 0.5; anything at or above 1048576 gives 1, and a
        // negative value gives 0.
        return Math.max(0.0, Math.min(1.0, mBandwidth / FULL_SCORE_BANDWIDTH));
    }

    public double getLegacyAvg() {
        return mSmallAvg;
    }

    public double getLegacyStddev() {
        return mSmallStddev;
    }

    public int getLegacyPings() {
        return mPings;
    }

    public int getLegacySuccess() {
        // Successes are recovered from the loss fraction: 10 pings with lost 0.25 give round(7.5)
        // = 8.
        return (int) Math.round(mPings * (1.0 - mLost));
    }

    /** The values as a report map. */
    public HashMap<String, Object> map() {
        HashMap<String, Object> m = new HashMap<String, Object>();
        // bn and sn are array lengths, 0 when the pings were never set.
        m.put("n", mPings);
        m.put("cs", congestionScore());
        m.put("bw", mBandwidth);
        m.put("loss", mLost);
        m.put("savg", mSmallAvg);
        m.put("ssd", mSmallStddev);
        m.put("bavg", mBigAvg);
        m.put("bsd", mBigStddev);
        m.put("bn", mBigPings.length);
        m.put("sn", mSmallPings.length);
        return m;
    }
}
