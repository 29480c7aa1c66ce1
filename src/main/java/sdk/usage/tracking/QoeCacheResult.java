/*
 * Immutable pair of a speed test result and a timestamp. The rate getters return real values only
 * when the result is a SpeedTestStats. Every getter that reads the result returns 0 when the
 * result is null.
 */
package sdk.usage.tracking;

import app.speedtest.SpeedTestResult;
import app.speedtest.SpeedTestStats;

/**
 * A speed test result kept with the time its test started; a latency-only result has no rates.
 */
public class QoeCacheResult {
    private final SpeedTestResult testStats;
    private final long timeStamp;

    public QoeCacheResult(SpeedTestResult testStats, long timeStamp) {
        this.testStats = testStats;
        this.timeStamp = timeStamp;
    }

    public SpeedTestResult getTestStats() {
        return testStats;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public float getLatency() {
        // A null result reports latency 0, which a caller cannot tell from a measured 0.
        return testStats != null ? testStats.getLatency() : 0;
    }

    public double getDownloadRate() {
        return testStats instanceof SpeedTestStats ? ((SpeedTestStats) testStats).getAverageDownloadRate() : 0;
    }

    public double getUploadRate() {
        return testStats instanceof SpeedTestStats ? ((SpeedTestStats) testStats).getAverageUploadRate() : 0;
    }
}
