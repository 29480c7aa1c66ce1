/*
 * Picks kilobits or megabits for showing a converted rate; getDataRate must run before getUnit
 * returns anything but an empty string.
 */
package com.fendaTro.OpenMobile.metrics;

public class DataRateDisplay
{
	private RateConverter.RateValue rateValue;
	private String unit;

	public DataRateDisplay(RateConverter.RateValue value) {
		this.rateValue = value;
		unit = "";
	}
	
	public double getDataRate() {
		double ret;
		// A rate of exactly 1.0 Mbps already shows in Mbps.
		if (rateValue.mbps >= 1.0) {
			unit = "Mbps";
			ret = rateValue.mbps;
		}
		else {
			unit = "Kbps";
			ret = rateValue.kbps;
		}
		return ret;
	}
	
	public String getUnit() {
		return unit;
	}
}
