/*
 * Holds the four quality numbers of an access point and converts them to and from the short-keyed
 * JSON object that ThemisApResponse stores under "qoe". loadJsonObject builds a new instance from
 * a server or cached object, and toJsonObject writes the same four keys back, so a cached answer
 * reads back with the values it had.
 */
package app.themis;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The quality that Themis reports for an access point: upload and download speed, latency and
 * packet loss, as the "qoe" object of an answer ("us", "ds", "lt", "pl").
 */
public class QoeMetrics {
    private double uploadSpeed;
    private double downloadSpeed;
    private long latency;
    private double packetLoss;

    public double getUploadSpeed() {
        return uploadSpeed;
    }

    public double getDownloadSpeed() {
        return downloadSpeed;
    }

    public long getLatency() {
        return latency;
    }

    public double getPacketLoss() {
        return packetLoss;
    }

    public static QoeMetrics loadJsonObject(JSONObject qoe) throws JSONException {
        QoeMetrics metrics = new QoeMetrics();
        // A key that is absent or not a number reads as 0, so a partial object still yields
        // metrics instead of failing. Afterwards a real 0 and a missing value look the same.
        metrics.uploadSpeed = qoe.optDouble("us", 0);
        metrics.downloadSpeed = qoe.optDouble("ds", 0);
        metrics.latency = qoe.optLong("lt", 0);
        metrics.packetLoss = qoe.optDouble("pl", 0);
        return metrics;
    }

    /**
     * Package-private: metrics are written out only through ThemisApResponse.getJsonString.
     */
    JSONObject toJsonObject() throws JSONException {
        JSONObject qoe = new JSONObject();
        qoe.put("us", uploadSpeed);
        qoe.put("ds", downloadSpeed);
        qoe.put("lt", latency);
        qoe.put("pl", packetLoss);
        return qoe;
    }
}
