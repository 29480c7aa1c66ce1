/*
 * Creates one CookieSyncManager on first use and starts its sync on every startCookieSync call.
 */
package com.sollevel.conn.util;

import android.content.Context;
import android.webkit.CookieSyncManager;

/**
 * Starts cookie syncing through a shared CookieSyncManager instance.
 */

public class CookieSyncHelper {
    private static CookieSyncManager cookieSyncManager;

    private static CookieSyncManager getCookieSyncManager(Context context) {
        // The Context is used only on first creation; contexts passed later are ignored.
        if(cookieSyncManager == null) {
            cookieSyncManager = CookieSyncManager.createInstance(context);
        }
        return cookieSyncManager;
    }

    public static void startCookieSync(Context context) {
        getCookieSyncManager(context).startSync();
    }
}
