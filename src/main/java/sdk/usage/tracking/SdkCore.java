/*
 * Static entry point that gets the shared preference profile source through ConfigManager. Nothing
 * is cached here, so every call asks ConfigManager again.
 */
package sdk.usage.tracking;

import android.content.Context;

import app.profile.ConfigManager;
import app.util.AppConfig;

/**
 * Entry to the core's shared parts for the connection selector.
 */
public final class SdkCore {
    private SdkCore() {
    }

    /**
     * The preference profiles that the profile load read (ConfigManager). Throws while the
     * application has not started, since the profile needs its context.
     */
    public static ActiveProfileSource getSMCPreferenceProfileManager() throws SdkCoreException {
        Context context = AppConfig.getContext();
        // A null context from AppConfig is the only case that throws here.
        if (context == null) {
            throw new SdkCoreException("core not initialized");
        }
        return ConfigManager.getInstance(context.getApplicationContext()).getPreferenceProfiles();
    }
}
