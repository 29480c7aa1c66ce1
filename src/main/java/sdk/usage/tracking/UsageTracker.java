/*
 * Checks two permissions at run time and combines the results into a UsageTrackingState. Usage
 * access is checked through AppOpsManager, and phone state through a runtime permission check.
 * Below Android 6, both count as granted without any check.
 */
package sdk.usage.tracking;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

/**
 * Tells whether the app may read the system's network statistics (usage access and phone state).
 */
public class UsageTracker {

    UsageTracker() {
    }

    /**
     * Usage access is granted by the user in the system settings; before Android 6 the counters
     * are read without it.
     */
    public boolean hasNetworkStatsPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        // checkOpNoThrow returns a mode instead of throwing. Any mode other than MODE_ALLOWED,
        // including MODE_DEFAULT, counts as not granted.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public boolean hasPhoneStatePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public UsageTrackingState getUsageTrackingState(Context context) {
        // Usage access is checked first, so when both permissions are missing the result is
        // USAGE_PERMISSION_REQUIRED.
        if (!hasNetworkStatsPermission(context)) {
            return UsageTrackingState.USAGE_PERMISSION_REQUIRED;
        }
        if (!hasPhoneStatePermission(context)) {
            return UsageTrackingState.PHONE_STATE_PERMISSION_REQUIRED;
        }
        return UsageTrackingState.ENABLED;
    }
}
