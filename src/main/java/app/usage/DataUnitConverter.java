/*
 * getScaleForData picks a unit from the largest value and returns its name. doConversion later
 * finds the unit by that name and divides every value by it in place. The UNITS table of powers of
 * 1024 links the two methods.
 */
package app.usage;

import android.content.Context;

/**
 * Picks one byte unit for a set of chart values (the largest that keeps the biggest value at 1 or
 * more, up to terabytes) and converts the values to it.
 */
public class DataUnitConverter {
	private static final long[] UNITS = { 1L, 1024L, 1048576L, 1073741824L, 1099511627776L };

	private final Context context;

	public DataUnitConverter(Context context) {
		this.context = context;
	}

	private static long getMultiplier(double[][] data) {
		// max starts at 0, so negative values never raise it and empty data stays in bytes.
		double max = 0;
		for (double[] row : data) {
			for (double value : row) {
				max = Math.max(max, value);
			}
		}
		int i = 0;
		// Steps up while the largest value reaches the next unit. Example: a max of 5,000,000
		// passes 1024 and 1048576 but not 1073741824, so the multiplier is 1048576 and the value
		// shows as about 4.77.
		while (i < UNITS.length - 1 && max >= UNITS[i + 1]) {
			i++;
		}
		return UNITS[i];
	}

	/**
	 * The unit's name, as UsageHelper.getUnitString gives it.
	 */
	public String getScaleForData(double[][] data) {
		return UsageHelper.getUnitString(getMultiplier(data));
	}

	/**
	 * Divides every value by the unit named by scale; an unknown name leaves the values in bytes.
	 */
	public void doConversion(double[][] data, String scale) {
		long multiplier = 1;
		// The loop has no break, so if two units shared a name the last one would win.
		for (long unit : UNITS) {
			if (UsageHelper.getUnitString(unit).equals(scale)) {
				multiplier = unit;
			}
		}
		for (double[] row : data) {
			for (int i = 0; i < row.length; i++) {
				// The caller's arrays are overwritten, so converting the same data twice divides
				// it twice.
				row[i] = row[i] / multiplier;
			}
		}
	}
}
