/*
 * Immutable holder of four int thresholds, set once by the constructor in the order latency,
 * packet loss, download, upload. The getters return them unchanged.
 */
package sdk.usage.tracking;

/**
 * Quality thresholds of a preference profile for one medium: latency in ms, packet loss in percent,
 * download and upload speed.
 */
public class QoeThresholds {
    private final int latencyThreshold;
    private final int packetLossThreshold;
    private final int downloadSpeedThreshold;
    private final int uploadSpeedThreshold;

    /**
     * All four arguments are ints in fixed positions, so swapping two of them still compiles.
     */
    public QoeThresholds(int latency, int packetLoss, int downloadSpeed, int uploadSpeed) {
        this.latencyThreshold = latency;
        this.packetLossThreshold = packetLoss;
        this.downloadSpeedThreshold = downloadSpeed;
        this.uploadSpeedThreshold = uploadSpeed;
    }

    public int getLatencyThreshold() {
        return latencyThreshold;
    }

    public int getPacketLossThreshold() {
        return packetLossThreshold;
    }

    public int getDownloadSpeedThreshold() {
        return downloadSpeedThreshold;
    }

    public int getUploadSpeedThreshold() {
        return uploadSpeedThreshold;
    }

    @Override
    public String toString() {
        // Produces one log line, for example latency=100 packetLoss=5 download=2 upload=1.
        return "latency=" + latencyThreshold + " packetLoss=" + packetLossThreshold
                + " download=" + downloadSpeedThreshold + " upload=" + uploadSpeedThreshold;
    }
}
