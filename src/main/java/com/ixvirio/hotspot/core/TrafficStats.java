/*
 * Takes a one-time snapshot of byte counters in the constructor and afterwards only reports it. It
 * reads the platform's total counters, then tries to sum the configured mobile interfaces from
 * /proc/net/dev. When that yields nothing it falls back to the platform's mobile counters, and it
 * then derives Wi-Fi by subtraction. setMobileInterfaces sets the shared interface list used by
 * every later snapshot.
 */
package com.ixvirio.hotspot.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Snapshot of the byte counters, taken when the object is made: Wi-Fi and mobile, received and
 * transmitted. Mobile counts come from the interfaces the policy names ("mobile-interfaces",
 * comma separated) when /proc/net/dev lists them, else from the platform's mobile counters;
 * Wi-Fi is the rest of the total.
 */
public class TrafficStats {

    private static final String PROC_NET_DEV = "/proc/net/dev";
    /**
     * Volatile, so a list set on one thread is seen by snapshots taken on other threads; it is
     * always replaced whole, never changed in place.
     */
    private static volatile String[] sMobileInterfaces = new String[0];
    private static volatile HashMap<String, HashMap<String, Object>> sStatsPolicies =
            new HashMap<String, HashMap<String, Object>>();

    private final Stats mWifi;
    private final Stats mMobile;

    public TrafficStats() {
        // The platform reports -1 when a counter is unsupported; positive maps that to 0 so the
        // subtraction below works on counts.
        Stats total = new Stats(positive(android.net.TrafficStats.getTotalRxBytes()),
                positive(android.net.TrafficStats.getTotalTxBytes()));
        Stats mobile = readInterfaces(sMobileInterfaces);
        if (mobile == null) {
            mobile = new Stats(positive(android.net.TrafficStats.getMobileRxBytes()),
                    positive(android.net.TrafficStats.getMobileTxBytes()));
        }
        mMobile = mobile;
        // Example: total received 1000 and mobile received 300 give Wi-Fi 700; a mobile count
        // above the total is clamped to 0.
        mWifi = new Stats(Math.max(0, total.received - mobile.received),
                Math.max(0, total.transmitted - mobile.transmitted));
    }

    public static void setMobileInterfaces(String interfaces) {
        if (interfaces == null || interfaces.trim().length() == 0) {
            sMobileInterfaces = new String[0];
        } else {
            // Example: " rmnet0 , ccmni* " gives the two names "rmnet0" and "ccmni*", because the
            // separator swallows spaces around each comma.
            sMobileInterfaces = interfaces.trim().split("\\s*,\\s*");
        }
    }

    public static void setAllStatsPolicies(HashMap<String, HashMap<String, Object>> policies) {
        sStatsPolicies = policies == null ? new HashMap<String, HashMap<String, Object>>() : policies;
    }

    public long getWifiRxBytes() {
        return mWifi.received;
    }

    public long getWifiTxBytes() {
        return mWifi.transmitted;
    }

    public long getMobileRxBytes() {
        return mMobile.received;
    }

    public long getMobileTxBytes() {
        return mMobile.transmitted;
    }

    private static long positive(long v) {
        return v < 0 ? 0 : v;
    }

    /** Sums the counters of the named interfaces (a trailing '*' matches a prefix); null if none is listed. */
    private static Stats readInterfaces(String[] names) {
        // Also gives null when no line matches or when the file cannot be read or parsed, so the
        // constructor then uses the platform's mobile counters.
        if (names.length == 0) {
            return null;
        }
        Stats sum = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(PROC_NET_DEV));
            String line;
            while ((line = in.readLine()) != null) {
                // The file's header lines contain no colon and are skipped; data lines put the
                // interface name before the colon.
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String iface = line.substring(0, colon).trim();
                if (!matches(iface, names)) {
                    continue;
                }
                String[] f = line.substring(colon + 1).trim().split("\\s+");
                if (f.length < 9) {
                    continue;
                }
                // After the colon come eight receive fields and then the transmit fields, so index
                // 0 is received bytes and index 8 is transmitted bytes.
                Stats s = new Stats(Long.parseLong(f[0]), Long.parseLong(f[8]));
                if (sum == null) {
                    // The first match starts the sum and later matches add to it: two interfaces
                    // with 100 and 50 received bytes give 150.
                    sum = new Stats(s);
                } else {
                    sum.received += s.received;
                    sum.transmitted += s.transmitted;
                }
            }
        } catch (IOException | NumberFormatException e) {
            // One malformed number discards the whole sum instead of leaving a partial one.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return sum;
    }

    private static boolean matches(String iface, String[] names) {
        for (String n : names) {
            // Example: "rmnet*" matches "rmnet0" and "rmnet_data1", while a name without the star
            // must match exactly.
            if (n.endsWith("*") ? iface.startsWith(n.substring(0, n.length() - 1)) : iface.equals(n)) {
                return true;
            }
        }
        return false;
    }

    static class Stats {
    
        long received;
        long transmitted;
    
        /**
         * Holds a pair of byte counters, received and transmitted.
         */
        Stats(long received, long transmitted) {
            this.received = received;
            this.transmitted = transmitted;
        }
    
        /**
         * A null source leaves both counters at zero.
         */
        Stats(Stats copyFrom) {
            if (copyFrom != null) {
                received = copyFrom.received;
                transmitted = copyFrom.transmitted;
            }
        }
    }
}
