package com.fendaTro.OpenMobile;

import android.content.Context;

import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.Logger;

public class SpeedTestUtil
{
    private static String TAG = "OM.SpeedTestUtil";

    /**
     * Check the QoE and branding value if speedTest is allowed or not.
     * @return isSpeedtestAllowed
     */
    public static boolean isSpeedTestAllowed(Context context)
    {
        boolean isSpeedTestAllowed = true;
        // Both settings are read on every call, so changes take effect without caching.
        boolean isManualQualityTestAllowed = ConfigManager.getInstance(context).isManualQualityTestAllowed();
        int appState = ApplicationPrefs.getInstance(context).getAppActivatedState();

        // A manual quality test must be allowed by configuration; beyond that, only branded
        // clients in activated state 1 are refused.
        if (isManualQualityTestAllowed == true)
        {
            // branded clients do not offer the speed test in app state 1
            if (appState == 1)
            {
                if (App.isBranded() == true)
                {
                    Logger.debug(TAG, "speed test not available for branded clients");
                    isSpeedTestAllowed = false;
                }
            }
        }
        else
        {
            isSpeedTestAllowed = false;
            Logger.debug(TAG, "speed test not enabled");
        }
        return isSpeedTestAllowed;
    }
}
