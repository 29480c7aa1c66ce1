/*
 * Encodes a coordinate into a geohash string of a given length, and decodes a string back to the
 * centre of its cell. Both directions halve the longitude range and the latitude range in turn,
 * starting with longitude. Each group of five halving decisions becomes one BASE32 character,
 * highest bit first.
 */
package com.sollevel.osplugin.locationservice.geohash;

/**
 * Geohash cell: base-32 string of interleaved longitude/latitude bisections; its point is the
 * centre of the cell.
 */
public class Geohash {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private final GeoPoint point;

    private Geohash(GeoPoint point) {
        this.point = point;
    }

    /**
     * Example: latitude 0, longitude 0, precision 1 gives the bits 1,1,0,0,0, so ch is 24, which
     * is 's'. A value equal to the midpoint goes to the upper half, and a precision of 0 or less
     * returns an empty string.
     */
    public static String getGeoHashString(double latitude, double longitude, int precision) {
        double[] lat = {-90.0, 90.0};
        double[] lon = {-180.0, 180.0};
        StringBuilder sb = new StringBuilder();
        boolean evenBit = true;
        int bit = 0;
        int ch = 0;
        while (sb.length() < precision) {
            double[] range = evenBit ? lon : lat;
            double value = evenBit ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            evenBit = !evenBit;
            if (++bit == 5) {
                sb.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return sb.toString();
    }

    public static Geohash fromGeohashString(String geohash) {
        double[] lat = {-90.0, 90.0};
        double[] lon = {-180.0, 180.0};
        boolean evenBit = true;
        // Decoding ignores case. A character outside the alphabet throws, and an empty string
        // gives the point 0, 0.
        String lower = geohash.toLowerCase();
        for (int i = 0; i < lower.length(); i++) {
            int cd = BASE32.indexOf(lower.charAt(i));
            if (cd < 0) {
                throw new IllegalArgumentException("invalid geohash: " + geohash);
            }
            for (int mask = 16; mask > 0; mask >>= 1) {
                double[] range = evenBit ? lon : lat;
                double mid = (range[0] + range[1]) / 2;
                if ((cd & mask) != 0) {
                    range[0] = mid;
                } else {
                    range[1] = mid;
                }
                evenBit = !evenBit;
            }
        }
        // Example: 's' narrows both latitude and longitude to 0..45, so the point is 22.5, 22.5.
        return new Geohash(new GeoPoint((lat[0] + lat[1]) / 2, (lon[0] + lon[1]) / 2));
    }

    public GeoPoint getPoint() {
        return point;
    }
}
