/*
 * Tracks mobile bytes used in the billing period against the user's cap and sends a broadcast
 * alert the first time each threshold is crossed. setParameters loads the saved state, and
 * setLastCounters and process turn cumulative counter readings into usage the same way
 * TrafficCounter does. checkThresholds runs after both. The flags for thresholds that have already
 * fired are kept in ApplicationPrefs, so an alert is not repeated after a restart until
 * resetWarnings clears them.
 */
package app.usage;

import android.content.Context;
import android.content.Intent;

import app.profile.ApplicationPrefs;
import app.util.Logger;

/**
 * The user's mobile data cap for the billing period. Mobile usage is added up as it is counted,
 * and when warnings are on, each threshold (percent of the cap) passed for the first time in the
 * period sends the usage alert, once.
 */
public class UsageCap {
	public static final String ACTION_USAGE_ALERT = "com.fendaTro.OpenMobile.Usage.Alert";
	private static final String TAG = "OM.UsageCap";
	/**
	 * Percentages of the cap in rising order; checkThresholds relies on this order to report the
	 * highest one passed.
	 */
	private static final int[] THRESHOLDS = { 80, 90, 100 };

	private final Context context;
	private boolean warn;
	private long cap;
	private int startDate = 1;
	private long usedBytes;
	private DataUsage lastCounters;

	public UsageCap(Context context) {
		this.context = context;
	}

	public boolean getWarn() {
		return warn;
	}

	public long getCap() {
		return cap;
	}

	public int getStartDate() {
		return startDate;
	}

	public long getUsedBytes() {
		return usedBytes;
	}

	/**
	 * usedBytes is the mobile usage already recorded since the billing period began.
	 */
	public synchronized void setParameters(boolean warn, long capInBytes, long usedBytes, int startDate) {
		this.warn = warn;
		this.cap = capInBytes;
		this.usedBytes = usedBytes;
		this.startDate = startDate;
		Logger.info(TAG, String.format("cap=%d used=%d warn=%s startDate=%d", capInBytes, usedBytes, warn, startDate));
		// Checking here means restored usage that is already past a threshold raises its alert at
		// once.
		checkThresholds();
	}

	public synchronized void setLastCounters(DataUsage counters) {
		lastCounters = (counters != null) ? new DataUsage(counters) : null;
	}

	/**
	 * Adds what the cumulative mobile counters grew by since the last ones and checks the cap.
	 */
	public synchronized void process(DataUsage mobileCounters) {
		if (lastCounters != null) {
			// Uses the sum of both directions. A total that went back or stayed the same adds
			// nothing, and the baseline still moves to the new reading.
			long delta = mobileCounters.getTotalBytes() - lastCounters.getTotalBytes();
			if (delta > 0) {
				usedBytes += delta;
			}
		}
		lastCounters = new DataUsage(mobileCounters);
		checkThresholds();
	}

	/**
	 * Clears the stored flag of every threshold so each can alert again. Nothing in this class
	 * calls it.
	 */
	public void resetWarnings() {
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
		for (int threshold : THRESHOLDS) {
			prefs.setWarned(threshold, false);
		}
	}

	private void checkThresholds() {
		// With warnings off or no cap (0 or less), nothing is checked and no flag changes.
		if (!warn || cap <= 0) {
			return;
		}
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
		int reached = 0;
		for (int threshold : THRESHOLDS) {
			// The comparison uses used*100 against cap*threshold to stay in whole numbers.
			// Example: cap 1000 and used 850 give 85000 >= 80000, so 80 fires and 90 does not.
			if (usedBytes * 100 >= cap * threshold && !prefs.getWarned(threshold)) {
				prefs.setWarned(threshold, true);
				reached = threshold;
			}
		}
		// Each call sends at most one broadcast, carrying the highest threshold newly passed. A
		// jump from 0 to 1000 against a cap of 1000 sets all three flags and sends only 100.
		if (reached > 0) {
			Logger.info(TAG, String.format("usage %d of cap %d passed %d%%", usedBytes, cap, reached));
			Intent alert = new Intent(ACTION_USAGE_ALERT);
			// setPackage limits delivery of the alert to receivers in this app.
			alert.setPackage(context.getPackageName());
			alert.putExtra("threshold", reached);
			context.sendBroadcast(alert);
		}
	}
}
