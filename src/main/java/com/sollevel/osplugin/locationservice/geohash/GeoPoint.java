/*
 * Immutable pair of doubles, latitude and longitude, with no range check. Geohash uses it for the
 * centre of a decoded cell.
 */
package com.sollevel.osplugin.locationservice.geohash;

/**
 * A latitude/longitude pair in degrees.
 */
public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
