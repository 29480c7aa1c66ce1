/*
 * Turns a counter into a fixed-width, upper-case base-36 string by reducing it modulo 36^width and
 * padding with leading zeros, giving exactly width characters for widths 1 to 12.
 */
package app.util;

import java.util.Locale;

/**
 * Encodes the dialer counter that ends every session id as a fixed number of base-36 characters
 * (0-9, A-Z), zero-padded on the left; a counter past the width's range wraps around.
 */
public class CounterEncoder {

    private static final int RADIX = 36;

    public static String getEncodedCounter(long counter, int width) {
        long range = 1;
        for (int i = 0; i < width; i++) {
            range *= RADIX;
        }
        // With width 2 the range is 1296, so 1300 gives 4, written "04", and -1 is shifted up to
        // 1295, written "ZZ".
        long value = counter % range;
        if (value < 0) {
            value += range;
        }
        StringBuilder sb = new StringBuilder(Long.toString(value, RADIX).toUpperCase(Locale.US));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
