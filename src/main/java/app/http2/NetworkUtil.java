/*
 * Asks ConnectivityManager whether Data Saver restricts this app's background traffic; before
 * Android N (API 24), which lacks that setting, the answer is always false.
 */
package app.http2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

public class NetworkUtil {

    /**
     * True when the system blocks this app's background network requests (Data Saver with the app
     * not on its allow list).
     */
    public static boolean areNetworkRequestsBlocked(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The restriction is reported only on a metered network, so an unmetered network gives
        // false even with Data Saver on.
        return cm != null && cm.isActiveNetworkMetered()
                && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
