/*
 * Reads and writes boolean connection-flow flags in the "connectpolicy-prefs" preferences file.
 * Each method opens its own PrefsStore and is synchronized on the class, so reads and writes do
 * not interleave.
 */
package com.sollevel.conn.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

/**
 * Implementation specific policies related to connection flow.
 */
public class ConnectPolicy {

    public static synchronized boolean getForegroundLoginEnabled(Context context) {
        PrefsStore prefs = new PrefsStore(context, "connectpolicy-prefs");
        // Unset keys default to true, so both features stay on until disabled.
        return prefs.get("foreground-login-notification-enabled", true);
    }

    public static synchronized boolean getForegroundScanEnabled(Context context) {
        PrefsStore prefs = new PrefsStore(context, "connectpolicy-prefs");
        return prefs.get("foreground-scan-enabled", true);
    }

    @TargetApi(Build.VERSION_CODES.R)
    public static synchronized void setForegroundLoginNotificationEnabled(Context context,
                                                                          boolean enabled) {
        PrefsStore prefs = new PrefsStore(context, "connectpolicy-prefs");
        // put commits at once, so a later get sees the new value.
        prefs.put("foreground-login-notification-enabled", enabled);
    }
}
