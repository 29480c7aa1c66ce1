/*
 * Static helpers for code that handles Wi-Fi state and network identifiers. They cover a
 * connection check against ConnectivityManager and the supplicant, hex and MD5 encodings of a
 * string's UTF-8 bytes, and conversion between BSSID forms with and without separators. There is
 * also a substring test of scan capabilities and a fallback user agent. No state is kept apart
 * from the UTF-8 charset.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers shared by the core and the service: Wi-Fi state, hex coding of SSIDs, BSSID forms,
 * MD5 digests and the default user agent.
 */
public class CoreUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * True when the active network is Wi-Fi and connected. With a WifiInfo the supplicant must
     * also have completed its association.
     */
    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context, WifiInfo wifiInfo) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Queries the Wi-Fi network by type rather than the active network, so Wi-Fi counts as
        // connected even while another network is the default.
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ni == null || !ni.isConnected()) {
            return false;
        }
        if (wifiInfo == null) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wm == null ? null : wm.getConnectionInfo();
        }
        // When no WifiInfo can be had, the result rests on NetworkInfo alone and is true;
        // otherwise any supplicant state other than COMPLETED gives false.
        return wifiInfo == null || wifiInfo.getSupplicantState() == SupplicantState.COMPLETED;
    }

    /** Hex form (upper case, two digits a byte) of the string's UTF-8 bytes. */
    public static String hexString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(UTF8)) {
            // Example: "A" gives "41", and "é", which is two UTF-8 bytes, gives "C3A9"; the output
            // is always twice the byte count long.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** Reverse of hexString; a string that is not hex is returned as it is. */
    public static String unhexString(String hex) {
        if (hex == null) {
            return null;
        }
        // An odd length or a non-hex character means the value is returned unchanged, so "Cafe!"
        // comes back as it is while "4162" is passed to SSID.fromHex.
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            return hex;
        }
        return new String(SSID.fromHex(hex), UTF8);
    }

    /** BSSID without its colons, in lower case: "00:1A:2b:..." gives "001a2b...". */
    public static String stripBssid(String bssid) {
        if (bssid == null) {
            return null;
        }
        // Dashes are removed as well, so "00-1A-2B-3C-4D-5E" and "00:1a:2b:3c:4d:5e" both give
        // "001a2b3c4d5e".
        return bssid.replace(":", "").replace("-", "").toLowerCase();
    }

    /** Puts the colons back into a stripped BSSID; one that has them already is kept. */
    public static String unStripBssid(String bssid) {
        // Only a 12-character value without colons is rebuilt; any other length, including a
        // dashed form, comes back unchanged and in its original case.
        if (bssid == null || bssid.indexOf(':') >= 0 || bssid.length() != 12) {
            return bssid;
        }
        StringBuilder sb = new StringBuilder();
        // Takes the characters in pairs starting at 0, 2, up to 10 and joins the pairs with
        // colons, so "001A2B3C4D5E" gives "00:1a:2b:3c:4d:5e".
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(bssid, i, i + 2);
        }
        return sb.toString().toLowerCase();
    }

    /** Lower-case hex MD5 digest of the string's UTF-8 bytes; null for null. */
    public static String md5(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Every Java platform must provide MD5, so the null-returning catch is not expected to
            // run; the 16-byte digest gives 32 hex characters.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes(UTF8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** True when scan capabilities such as "[WPA2-PSK-CCMP][ESS]" name WEP, WPA or EAP security. */
    public static boolean hasSecureCapabilities(String capabilities) {
        if (capabilities == null) {
            return false;
        }
        // Plain substring tests, so PSK and SAE count too. "[WPA2-EAP-CCMP][ESS]" gives true and
        // "[ESS]" alone gives false.
        return capabilities.contains("WEP") || capabilities.contains("WPA") || capabilities.contains("EAP")
                || capabilities.contains("PSK") || capabilities.contains("SAE");
    }

    /** The platform's HTTP user agent, or one built from the build's values. */
    public static String getDefaultUserAgentString(Context context) {
        // A non-empty http.agent property always wins; only without one is a Dalvik-style string
        // built from the release and model.
        String agent = System.getProperty("http.agent");
        if (agent != null && agent.length() > 0) {
            return agent;
        }
        return "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
