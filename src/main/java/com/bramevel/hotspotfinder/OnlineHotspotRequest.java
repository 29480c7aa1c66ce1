/*
 * Holds the centre point and radius shared by online hotspot searches around a location, together
 * with the parameter names LAT, LNG and MILES.
 */
package com.bramevel.hotspotfinder;

/**
 * Base class for all online search "hotspot" requests..
 */
abstract class OnlineHotspotRequest extends OnlineRequest {
    final static String LAT = "lat";
    final static String LNG = "lng";
    final static String MILES = "miles";

    double mLatitude;
    double mLongitude;
    float mRadius;

    void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    void setRadius(float radius) {
        mRadius = radius;
    }
}
