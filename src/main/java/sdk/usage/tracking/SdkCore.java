package sdk.usage.tracking;

import android.content.Context;

import app.util.AppConfig;

/**
 * Entry to the core's shared parts for the connection selector.
 */
public final class SdkCore {
    private static ActiveProfileSource profileSource;

    private SdkCore() {
    }

    /**
     * Throws while the application has not started, since the profile store needs its context.
     */
    public static synchronized ActiveProfileSource getSMCPreferenceProfileManager() throws SdkCoreException {
        if (profileSource == null) {
            Context context = AppConfig.getContext();
            if (context == null) {
                throw new SdkCoreException("core not initialized");
            }
            profileSource = new ActiveProfileSource(context.getApplicationContext());
        }
        return profileSource;
    }
}
