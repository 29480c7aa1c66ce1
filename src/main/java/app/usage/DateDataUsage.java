/*
 * Adds a date string and a network name to a byte pair, and prints all three for logs.
 */
package app.usage;

/**
 * Usage of one network type over a range of dates, as the usage store sums it.
 */
public class DateDataUsage extends DataUsage {
	private final String date;
	private final String networkName;

	public DateDataUsage(String date, String networkName, long bytesTx, long bytesRx) {
		super(bytesTx, bytesRx);
		this.date = date;
		this.networkName = networkName;
	}

	public String getDate() {
		return date;
	}

	public String getNetworkName() {
		return networkName;
	}

	@Override
	public String toString() {
		return date + " " + networkName + " " + super.toString();
	}
}
