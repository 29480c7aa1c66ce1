/*
 * Stateless helpers, apart from the shared random source and the analytics instance made once. The
 * resource checks look string arrays up by name at run time, so a build without such an array
 * simply finds nothing.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.PowerManager;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers of the service.
 */
public class HotspotUtil {

    private static final String TAG = "HotspotUtil";
    private static final SecureRandom sRandom = new SecureRandom();
    private static HotspotAnalytics sAnalytics;

    /** Hex form of a configured network's SSID: a quoted one is coded, an unquoted one is hex already. */
    public static String hexSSID(String configSsid) {
        if (configSsid == null) {
            return null;
        }
        // The length check keeps a lone quote character from counting as quoted. "\"Cafe\"" is
        // hex-coded from Cafe, while "4a6b" comes back as "4A6B".
        if (configSsid.length() >= 2 && configSsid.startsWith("\"") && configSsid.endsWith("\"")) {
            return CoreUtils.hexString(configSsid.substring(1, configSsid.length() - 1));
        }
        return configSsid.toUpperCase(Locale.US);
    }

    public static long timeNow() {
        return System.currentTimeMillis();
    }

    public static String getDateString(long timestamp, String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date(timestamp));
    }

    /** A random number of the given count of decimal digits (no leading zero). */
    public static long generateRandom(int digits) {
        // For 4 digits, low is 1000 and span 9000, so the result runs from 1000 to 9999. Digits of
        // 0 or 1 give 1 to 9. Beyond 18 digits the sum no longer fits in a long.
        long low = 1;
        for (int i = 1; i < digits; i++) {
            low *= 10;
        }
        long span = low * 9;
        return low + (long) (sRandom.nextDouble() * span);
    }

    /** A value of android.os.SystemProperties, or null where it cannot be read. */
    public static String getAndroidSystemProperty(String key) {
        try {
            // The class is hidden from apps, so it is reached by reflection, and any failure
            // returns null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "system property " + key + " not readable: " + e);
            return null;
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    /**
     * True when one of the packages of the string array "peer_app_packages" is installed: that
     * app runs the hotspot service instead of this one.
     */
    public static boolean isPeerAppInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : stringArray(context, "peer_app_packages")) {
            // The app's own package is skipped so it never counts as its own peer.
            if (pkg.equals(context.getPackageName())) {
                continue;
            }
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and the loop then moves on to the next one.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    /** True when the SSID is in the string array "static_blacklist_ssids". */
    public static boolean isStaticallyBlacklisted(Context context, String ssid) {
        if (ssid == null) {
            return false;
        }
        for (String s : stringArray(context, "static_blacklist_ssids")) {
            if (s.equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The analytics of the service, made once: Flurry when a Flurry key is configured, else the
     * alive-check headers.
     */
    public static synchronized HotspotAnalytics selectHotspotAnalytics(Context context) {
        // Synchronized so that only one instance is made; the context of the first call is the one
        // kept.
        if (sAnalytics == null) {
            String key = ResourceHelper.getString(context, "flurry_api_key");
            if (key != null && key.length() > 0) {
                sAnalytics = new FlurryHotspotAnalytics(context);
            } else {
                sAnalytics = new AliveCheckAnalytics(context);
            }
        }
        return sAnalytics;
    }

    private static String[] stringArray(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "array", context.getPackageName());
        // An id of 0 means the array resource is not defined, which gives an empty array.
        return id == 0 ? new String[0] : res.getStringArray(id);
    }
}
