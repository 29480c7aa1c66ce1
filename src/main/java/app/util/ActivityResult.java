/*
 * Holds one detected user activity as an ActivityType plus the confidence number supplied with it.
 * The numeric activity code is converted once, in the constructor. Codes 0 to 5, 7 and 8 map to
 * named types; code 4 maps to UNKNOWN explicitly, and code 6 or any other number falls back to
 * UNKNOWN.
 */
package app.util;

import app.connect.model.ActivityType;

/**
 * Class represent user activity result
 */
public class ActivityResult {

	private final ActivityType activityType;
	/**
	 * Stored exactly as given; no range is enforced.
	 */
	private final int confidence;
	
	/**
	 * Create new instance
	 * @param activity activity
	 * @param confidence confidence
	 */
	public ActivityResult(int activity, int confidence) {
		this.activityType = toActivityType(activity);
		this.confidence = confidence;
	}

	/**
	 * Convert int type to enum type
	 * @return Activity
	 */
	private ActivityType toActivityType(int detectedActivityType) {
		// numeric codes of the detected activity types
		switch (detectedActivityType) {
		case 0:
			return ActivityType.IN_VEHICLE;
		case 1:
			return ActivityType.ON_BICYCLE;
		case 2:
			return ActivityType.ON_FOOT;
		case 3:
			return ActivityType.STILL;
		case 4:
			return ActivityType.UNKNOWN;
		case 5:
			return ActivityType.TILTING;
		case 7:
			return ActivityType.WALKING;
		case 8:
			return ActivityType.RUNNING;

		default:
			return ActivityType.UNKNOWN;
		}
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public int getConfidence() {
		return confidence;
	}

	@Override
	public String toString() {
		// For activity 3 and confidence 80 this returns "Activity -> STILL Confidence -> 80".
		return "Activity -> " + activityType +" Confidence -> " + confidence;
	}

}
