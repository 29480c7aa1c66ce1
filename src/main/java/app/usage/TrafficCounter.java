/*
 * Adds up the bytes of one network label in its inherited totals by comparing each cumulative
 * reading with a stored baseline. setLastCounters sets the baseline, updateCounters adds the
 * growth and moves the baseline, and reset clears the totals without touching the baseline. All
 * three are synchronized so that reading and adding do not interleave.
 */
package app.usage;

import app.util.Logger;

/**
 * Usage of one network type in the current interval, summed from the device's cumulative counters
 * since the last counters that were set for it.
 */
public class TrafficCounter extends DataUsage {
	public static final String wifiLabel = "WiFi";
	public static final String mdsLabel = "MDS";

	private final String label;
	private final String kind;
	private DataUsage lastCounters;

	public TrafficCounter(String label, String kind) {
		this.label = label;
		this.kind = kind;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Sets the baseline that the next update is measured from; a copy is kept, since the caller
	 * goes on updating its object.
	 */
	public synchronized void setLastCounters(DataUsage usage) {
		lastCounters = (usage != null) ? new DataUsage(usage) : null;
	}

	/**
	 * Adds what the cumulative counters grew by since the baseline and moves the baseline. The
	 * first update only sets the baseline; counters that went back (a reboot) add nothing.
	 */
	public synchronized void updateCounters(DataUsage cumulative) {
		if (lastCounters != null) {
			long tx = cumulative.getBytesTx() - lastCounters.getBytesTx();
			long rx = cumulative.getBytesRx() - lastCounters.getBytesRx();
			// Both directions must grow for either to count; if only one went back, the whole
			// reading is dropped. Example: baseline 100/200 and reading 150/180 add nothing.
			if (tx >= 0 && rx >= 0) {
				bytesTx += tx;
				bytesRx += rx;
			} else {
				Logger.w("OM.TrafficCounter", label + " " + kind + ": counters went back, ignored");
			}
		}
		// The baseline moves even after a drop, so later updates measure from the new, lower
		// counters instead of waiting until they pass the old ones.
		lastCounters = new DataUsage(cumulative);
	}

	public synchronized void reset() {
		bytesTx = 0;
		bytesRx = 0;
	}
}
