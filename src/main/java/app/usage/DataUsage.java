/*
 * Keeps a pair of byte counts, transmitted and received, that the subclasses and counters in this
 * package build on. The copy constructor is what TrafficCounter and UsageCap use to keep baselines
 * that later changes to the caller's object cannot affect.
 */
package app.usage;

import android.net.TrafficStats;

import java.io.Serializable;

/**
 * Bytes sent and received; either the device's cumulative counters or the usage of a period.
 */
public class DataUsage implements Serializable {
	protected long bytesTx;
	protected long bytesRx;

	public DataUsage() {
	}

	public DataUsage(long bytesTx, long bytesRx) {
		this.bytesTx = bytesTx;
		this.bytesRx = bytesRx;
	}

	public DataUsage(DataUsage other) {
		this.bytesTx = other.bytesTx;
		this.bytesRx = other.bytesRx;
	}

	public long getBytesTx() {
		return bytesTx;
	}

	public long getBytesRx() {
		return bytesRx;
	}

	public void setBytesTx(long bytesTx) {
		this.bytesTx = bytesTx;
	}

	public void setBytesRx(long bytesRx) {
		this.bytesRx = bytesRx;
	}

	public long getTotalBytes() {
		// The sum of both directions, which UsageCap uses for its deltas.
		return bytesTx + bytesRx;
	}

	/**
	 * Reads the device's cumulative counters over all interfaces; a counter the system does not
	 * give (negative) reads as 0.
	 */
	public void updateFromOs() {
		long tx = TrafficStats.getTotalTxBytes();
		long rx = TrafficStats.getTotalRxBytes();
		// TrafficStats returns a negative value when the device does not supply a count. Clamping
		// to 0 means a stored reading never holds a negative count.
		bytesTx = tx > 0 ? tx : 0;
		bytesRx = rx > 0 ? rx : 0;
	}

	@Override
	public String toString() {
		return String.format("tx=%d rx=%d", bytesTx, bytesRx);
	}
}
