/*
 * Static facade over two things. Activation is read from ApplicationPrefs on every call. The
 * UsageTracker is one instance, created when the class loads and shared by all callers.
 */
package sdk.usage.tracking;

import android.content.Context;

import app.profile.ApplicationPrefs;

import app.util.AppConfig;

/**
 * Static entry to the core's state for the app: activation and the usage tracker.
 */
public final class SolleVel {
    private static final int ACTIVATED_STATE_COMPLETE = 2;
    private static final UsageTracker usageTracker = new UsageTracker();

    private SolleVel() {
    }

    /**
     * True once activation has completed; false while the application has not started.
     */
    public static boolean isActivated() {
        Context context = AppConfig.getContext();
        if (context == null) {
            return false;
        }
        // Only the stored state 2 counts as activated; any other value gives false.
        return ApplicationPrefs.getInstance(context).getAppActivatedState() == ACTIVATED_STATE_COMPLETE;
    }

    public static UsageTracker getUsageTracker() {
        return usageTracker;
    }
}
