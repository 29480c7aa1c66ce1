/*
 * Carries an on-net report: whether to show the GIS notification, the SSID, the location and the
 * profile id. All of these are fixed at construction and read through getters.
 */
package com.sollevel.events;

/**
 * Sent when the device is on a network of the customer's profile, with the last known location.
 */
public class OMOnNetEvent extends OMEvent {
    private final boolean displayGisNotification;
    private final String ssid;
    /**
     * Latitude and longitude are kept as strings, so a caller that needs numbers must parse them
     * and handle a null or empty value.
     */
    private final String latitude;
    private final String longitude;
    private final String profileId;

    public OMOnNetEvent(boolean displayGisNotification, String ssid, String latitude, String longitude,
                        String profileId) {
        this.displayGisNotification = displayGisNotification;
        this.ssid = ssid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.profileId = profileId;
    }

    public boolean isDisplayGisNotification() {
        return displayGisNotification;
    }

    public String getSsid() {
        return ssid;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getProfileId() {
        return profileId;
    }
}
