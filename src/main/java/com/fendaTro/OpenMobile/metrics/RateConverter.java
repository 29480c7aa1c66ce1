package com.fendaTro.OpenMobile.metrics;

/**
 * Convert the data rate value from bits per second to kilo and mega bits per second.
 */
public class RateConverter
{
	public static class RateValue {
		public double kbps = 0.0;
		public double mbps = 0.0;
	}
	
	/**
	 * Divides by 1024 twice (0.0009765625 = 1/1024). Example: 2097152 gives 2048 kbps and 2 mbps.
	 */
	public static RateValue convert(double value) {
		double persec = value;
		RateValue val = new RateValue();
		val.kbps = persec * 0.0009765625;
		val.mbps = val.kbps *0.0009765625;
		return val;
	}
}
