/*
 * Accumulates the measurements of one speed-test run: state, RTT, packet and server fields are
 * inherited from SpeedTestResult, while this class adds download and upload rates, progress, byte
 * counts, durations and a quality grade. TestCallbacks and FullTestPhase write the fields
 * directly, and the getters scale stored rates by 8 and turn nanosecond durations into
 * milliseconds. Instances order by average RTT.
 */
package app.speedtest;

import app.util.Logger;
import app.util.TextUtil;

import java.net.URL;
import java.util.concurrent.TimeUnit;

public class SpeedTestStats extends SpeedTestResult implements Comparable<SpeedTestStats> {
    private static String logTag = "SMCSpeedTestStats";
    /**
     * Latest download rate from progress ticks, computed from summed bytes and averaged time.
     */
    protected double downloadRate = 0.0;
    protected int downloadProgress = 0;
    /**
     * Rate over completed download tasks, recomputed as groups of 8 finish and again when the
     * stage ends.
     */
    protected double averageDownloadRate = 0.0;
    protected URL uploadUrl;
    protected double uploadRate = 0.0;
    protected int uploadProgress = 0;
    protected double averageUploadRate = 0.0;
    protected long downloadDataBytes = 0;
    /**
     * Running totals from progress ticks, kept apart from downloadDataBytes and downloadTimeNanos,
     * which count only completed tasks.
     */
    protected long downloadBytesProgress = 0;
    protected long downloadTimeNanos = 0;
    protected long downloadTimeProgressNanos = 0;
    protected long uploadDataBytes = 0;
    protected long uploadTimeNanos = 0;
    /**
     * Assigned only by FullTestPhase once the upload stage completes; null before that.
     */
    protected Quality quality;

    SpeedTestStats(String status) {
        super(status);
        Quality defaultQuality = Quality.FAIR;
        averageDownloadRate = 0.0;
        averageUploadRate = 0.0;
        downloadRate = 0.0;
        uploadRate = 0.0;
        uploadProgress = 0;
        downloadProgress = 0;
        downloadDataBytes = 0;
        downloadTimeNanos = 0;
        uploadDataBytes = 0;
        uploadTimeNanos = 0;
    }

    @Override
    public int compareTo(SpeedTestStats another) {
        // Objects that are not equal but share the same avgRtt also compare as 0, e.g. 20.0
        // against 20.0; 15.0 against 20.0 gives -1.
        if (this.equals(another))
            return 0;

        return this.avgRtt < another.avgRtt ? -1 : this.avgRtt > another.avgRtt ? +1 : 0;
    }

    public double getAverageDownloadRate() {
        // The stored rate is scaled by 8, e.g. a stored 1.5 returns 12.0; the other rate getters
        // do the same.
        return averageDownloadRate * 8.0;
    }

    public double getAverageUploadRate() {
        return averageUploadRate * 8.0;
    }

    public long getDownloadDataBytes() {
        return downloadDataBytes;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public double getDownloadRate() {
        return downloadRate * 8.0;
    }

    public long getDownloadTimeTaken() {
        // Truncates toward zero, e.g. 2499999999 ns gives 2499 ms.
        return TimeUnit.NANOSECONDS.toMillis(downloadTimeNanos);
    }

    public URL getLatencyServer() {
        return latencyServer;
    }

    @Override
    public String getState() {
        return state;
    }

    public long getUploadDataBytes() {
        return uploadDataBytes;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public double getUploadRate() {
        return uploadRate * 8.0;
    }

    public long getUploadTimeTaken() {
        return TimeUnit.NANOSECONDS.toMillis(uploadTimeNanos);
    }

    @Override
    public String toString() {
        String result = "";
        try {
            // A missing server or host becomes an empty string in the header.
            final String serverUrl = latencyServer != null ? TextUtil.null2Empty(latencyServer.getHost()) : "";
            result = "--- " + serverUrl + " statistics --- "
                                + Integer.toString(packetsSent) + " packets transmitted, "
                                + Integer.toString(packetsReceived) + " packets received, "
                                + Integer.toString(packetLossPercent) + "% packet loss, "
                                + "time " + Integer.toString(totalTimeMs) + "ms "
                                + "round-trip Time(RTT): " + "min/avg/max " + Float.toString(minRtt) + "/"
                                + Float.toString(avgRtt) + "/" + Float.toString(maxRtt) + " "
                                + "download/upload rate: " + Double.toString(averageDownloadRate * 8.0) + "/"
                                + Double.toString(averageUploadRate * 8.0) + " "
                                + "download/upload data" + Long.toString(downloadDataBytes * 8) + "/"
                                + Long.toString(uploadDataBytes * 8);
        } catch (Exception ex) {
            // On any exception the result stays the empty string.
            Logger.error(logTag, "Exception: ", ex.getMessage());
        }

        return result;
    }

    /**
     * Grade assigned by QualityEvaluator at the end of a full test.
     */
    public enum Quality {
        FAIR, GOOD, VERY_GOOD, EXCELLENT
    }
}
