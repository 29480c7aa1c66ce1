/*
 * The three results of UsageTracker.getUsageTrackingState, one for each outcome of its checks.
 */
package sdk.usage.tracking;

/**
 * Whether usage can be read from the system's network statistics, or which permission is missing.
 */
public enum UsageTrackingState {
    ENABLED, USAGE_PERMISSION_REQUIRED, PHONE_STATE_PERMISSION_REQUIRED
}
