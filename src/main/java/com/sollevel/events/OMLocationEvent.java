/*
 * Holds one location fix as a value object. Latitude and longitude are strings, and the fix also
 * has a provider, two timestamps, accuracy, altitude, bearing and speed. Every field is set once
 * through the constructor and read through getters, since the class has no setters.
 */
package com.sollevel.events;

public class OMLocationEvent extends OMEvent {

    private String provider;
    private String lat;
    private String longitude;
    /**
     * lastLocationTime and elapsedRealTime are separate longs; the event neither relates nor
     * converts them.
     */
    private long lastLocationTime;
    private float accuracy;
    private long elapsedRealTime;
    private double altitude;
    private float bearing;
    private float speed;

    /**
     * The parameters run latitude, longitude, provider, then the numeric values. The first three
     * are all strings, so swapping them still compiles and silently stores the wrong values.
     */
    public OMLocationEvent(String latitude, String longitude, String myProvider, long myLastLocationTime,
                           float myAccuracy, long myElapsedRealTime, double myAltitude, float myBearing, float mySpeed) {
        lat = latitude;
        this.longitude = longitude;
        provider = myProvider;
        lastLocationTime = myLastLocationTime;
        accuracy = myAccuracy;
        elapsedRealTime = myElapsedRealTime;
        altitude = myAltitude;
        bearing = myBearing;
        speed = mySpeed;

    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getBearing() {
        return bearing;
    }

    public long getElapsedRealTime() {
        return elapsedRealTime;
    }

    public long getLastLocationTime() {
        return lastLocationTime;
    }

    public String getLat() {
        return lat;
    }

    /**
     * Returns the longitude string, not a long value.
     */
    public String getLong() {
        return longitude;
    }

    public String getProvider() {
        return provider;
    }

    public float getSpeed() {
        return speed;
    }
}
