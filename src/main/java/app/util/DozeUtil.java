/*
 * Answers a few power-state questions about the device by querying PowerManager afresh on each
 * call, with each check gated on the running API level so that methods absent on older releases
 * are never reached. isDozing reports deep or light idle, but it reports false for an app exempted
 * from battery optimizations. isInteractive falls back to the screen-on check before Lollipop.
 * isStandByMode combines the blocked-network check with isInteractive. No state is kept, and each
 * branch taken is logged.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import app.http2.NetworkUtil;

import java.lang.reflect.Method;

public class DozeUtil {
    /**
     * Returns false before N, and also when the reflective lookup or call throws; the exception is
     * logged rather than rethrown.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static boolean isInLightIdleMode(PowerManager powerManager) {
        boolean inIdle = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // isLightDeviceIdleMode is not public API, so it is looked up by reflection
                Method isLightDeviceIdleMode = powerManager.getClass().getMethod("isLightDeviceIdleMode");
                // The reflective result is unboxed from Boolean, so a null return throws here, is
                // caught, and leaves false.
                inIdle = (Boolean) isLightDeviceIdleMode.invoke(powerManager);
            } catch (Exception e) {
                Logger.error("iPass.DozeUtil", "Exception trying to get light idle mode: " + e.toString());
            }
        }
        return inIdle;
    }

    /*
    Determine if device is in deep or light idle mode, unless the app ignores battery optimizations.
     */
    public static boolean isDozing(Context context) {
        // The idle-mode and exemption calls exist only from M, so earlier devices always get
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // The exemption is checked first, so an exempt app gets false even while the device is
            // in deep idle.
            if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                Logger.info("iPass.DozeUtil", "DOZE: Ignoring battery optimizations");
            } else if (pm.isDeviceIdleMode()) {
                Logger.info("iPass.DozeUtil", "DOZE: In deep idle mode");
                return true;
            } else if (isInLightIdleMode(pm)) {
                Logger.info("iPass.DozeUtil", "DOZE: In light idle mode");
                return true;
            } else {
                Logger.info("iPass.DozeUtil", "DOZE: Not in idle mode");
            }
        }
        return false;
    }

    /*
    Determine if device is interactive (or, before Lollipop, if its screen is on).
     */
    public static boolean isInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // If no PowerManager service is returned, the method falls through to false.
        if (pm != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //isInteractive not supported pre-Lollipop.
                // Before Lollipop, screen-on is the only signal available.
                @SuppressWarnings("deprecation") boolean screenOn = pm.isScreenOn();
                if (screenOn) {
                    Logger.info("iPass.DozeUtil", "Screen is on");
                    return true;
                }
            } else if (pm.isInteractive()) {
                Logger.info("iPass.DozeUtil", "Device is interactive");
                return true;
            }
        }

        return false;
    }


    /**
     * Retrieve the status if power saving mode is enabled on device.
     * Currently Supported only in android API Level 21+
     */
    public static boolean isPowerSavingModeEnabled(Context context) {
        boolean powerSaveMode = false;
        // A null context, an API level below 21 or a missing service all give false rather than
        // throwing.
        if (context != null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // if Android API Level 21+ , then use powemanager object to
            // get the power saving mode status of the device
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pm != null) {
                powerSaveMode = pm.isPowerSaveMode();
            }
        }
        return powerSaveMode;
    }

    /**
     * This method to retrieve the status if user has enabled standby mode.
     */
    public static boolean isStandByMode(Context context) {
        boolean isStandByMode = false;
        // Below M this is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //True if network requests are blocked on the device
            boolean isDataSaveEnabled = NetworkUtil.areNetworkRequestsBlocked(context);
            //True if standby mode is enabled
            isStandByMode = isDataSaveEnabled && isInteractive(context);
        }
        return isStandByMode;
    }
}
