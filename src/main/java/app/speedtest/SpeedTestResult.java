/*
 * Value object for the latency phase. Its fields are protected, and the constructor sets only
 * state, so every other field keeps its zero start until code in the package or a subclass writes
 * it. Public getters expose the fields, and getLatency and getAverageRttTime return the same
 * value.
 */
package app.speedtest;

import java.net.URL;

/**
 * Latency part of a speed test: the state reached, the chosen server and the round-trip figures.
 * SpeedTestStats adds the download and upload figures; a latency-only test reports this part.
 */
public class SpeedTestResult {
    protected String state;
    protected URL latencyServer;
    /**
     * Stays 0 when the start time has not been set.
     */
    protected long startTimeMillis = 0;
    protected int packetsSent = 0;
    protected int packetsReceived = 0;
    protected int packetLossPercent = 0;
    protected int totalTimeMs = 0;
    protected float minRtt = 0;
    protected float avgRtt = 0;
    protected float maxRtt = 0;
    protected float latencyProgress = 0;

    /**
     * Package-private, so only classes in app.speedtest can create results.
     */
    SpeedTestResult(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    /**
     * Latency of the test, the average round-trip time in milliseconds.
     */
    public float getLatency() {
        return avgRtt;
    }

    public float getAverageRttTime() {
        return avgRtt;
    }

    public float getMinRttTime() {
        return minRtt;
    }

    public float getMaxRttTime() {
        return maxRtt;
    }

    public int getPacketLossPercentage() {
        return packetLossPercent;
    }

    /**
     * Latest value that the latency phase reported while it was running.
     */
    public float getLatencyUpdate() {
        return latencyProgress;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }
}
