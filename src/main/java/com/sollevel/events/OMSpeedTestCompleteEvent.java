/*
 * Immutable result of a speed test. It carries the stats, test mode, a user-triggered flag, the
 * network connection, start and end times and a status code, all set once in the constructor.
 * getTestType turns the mode into a small int for receivers that need a numeric type.
 */
package com.sollevel.events;

import sdk.usage.tracking.PreferenceProfile;
import app.speedtest.SpeedTestStats;
import app.network.NetworkConnection;

public class OMSpeedTestCompleteEvent extends OMEvent {
    private final int statusCode;
    private final PreferenceProfile.SpeedTestMode testMode;
    private final SpeedTestStats speedTestStats;
    private final boolean userTriggered;
    private final NetworkConnection network;
    /**
     * The constructor parameters name these as nanosecond values; subtract startTime from endTime
     * to get the duration in the same unit.
     */
    private final long startTime;
    private final long endTime;

    public OMSpeedTestCompleteEvent(SpeedTestStats stats, boolean userTriggered, PreferenceProfile.SpeedTestMode testMode, NetworkConnection connection, long startTimeNanos, long endTimeNanos, int status) {
        speedTestStats = stats;
        this.testMode = testMode;
        this.userTriggered = userTriggered;
        network = connection;
        this.endTime = endTimeNanos;
        statusCode = status;
        this.startTime = startTimeNanos;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean getIsUserTriggered() {
        return userTriggered;
    }

    public NetworkConnection getNetwork() {
        return network;
    }

    public SpeedTestStats getSMCSpeedTestStats() {
        return speedTestStats;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public PreferenceProfile.SpeedTestMode getTestMode() {
        return testMode;
    }

    /**
     * Maps LATENCY_ONLY to 0 and MINI_TEST to 1; any other mode, including null, falls through to
     * 2. For example, a MINI_TEST event returns 1.
     */
    public int getTestType() {
        if (testMode == PreferenceProfile.SpeedTestMode.LATENCY_ONLY) {
            return 0;
        } else if (testMode == PreferenceProfile.SpeedTestMode.MINI_TEST) {
            return 1;
        } else {
            return 2;
        }
    }
}
