/*
 * Immutable holder of an enabled flag and two int byte counts, outgoing then incoming, in the
 * constructor's argument order. toString prints all three on one line for logging.
 */
package sdk.usage.tracking;

/**
 * Active interface monitoring limits for one medium: above these byte counts per interval the
 * interface counts as in use.
 */
public class TrafficThresholds {
    private final boolean enabled;
    private final int outBytesThreshold;
    private final int inBytesThreshold;

    /**
     * The byte counts are kept even when the flag is false, and nothing here rejects negative
     * values.
     */
    public TrafficThresholds(boolean enabled, int outBytes, int inBytes) {
        this.enabled = enabled;
        this.outBytesThreshold = outBytes;
        this.inBytesThreshold = inBytes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getOutBytesThreshold() {
        return outBytesThreshold;
    }

    public int getInBytesThreshold() {
        return inBytesThreshold;
    }

    @Override
    public String toString() {
        return "enabled=" + enabled + " out=" + outBytesThreshold + " in=" + inBytesThreshold;
    }
}
