/*
 * Lists the categories used to group events sent through the client tracker.
 */
package app.analytics;

/**
 * The different categories supported by the client tracker.
 *
 */

public enum TrackerCategory {
	APP_LAUNCH,
	CONNECTION,
	UI_ACTION,
	PROFILE,
	ACCOUNT,
	HOTSPOT_FINDER,
	ACTIVATION,
	SPEED_TEST,
	USER_CREDENTIALS,
	USAGE_LIMIT,
	MANUAL_NETWORK,
	TRAVEL_PREFERENCE,
	WEARABLE,
	FAVORITE_NETWORKS,
	ACA,
	DEMETER,
	DEMETER_PERCEPTRON,
	THEMIS,
}
