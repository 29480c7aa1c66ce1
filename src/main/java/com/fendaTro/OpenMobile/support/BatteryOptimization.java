/*
 * Reports whether the app is exempt from the platform's battery optimizations. It also decides
 * whether to show a whitelist status, which requires an activated app, API 24 or higher, and
 * optimizations still applied.
 */
package com.fendaTro.OpenMobile.support;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import app.profile.ApplicationPrefs;

public class BatteryOptimization {
    public static boolean areBatteryOptimizationIgnored(Context context) {
        // Below API 23, or with a null context, the app counts as already exempt and the method
        // returns true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            return powerManager != null && powerManager.isIgnoringBatteryOptimizations(packageName);
        }

        return true;
    }

    public static boolean shouldShowWhitelistStatus(Context context) {
        return isAppActivated(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !areBatteryOptimizationIgnored(context);
    }

    // activated state 2 means the app is activated
    private static boolean isAppActivated(Context context) {
        return ApplicationPrefs.getInstance(context).getAppActivatedState() == 2;
    }
}
