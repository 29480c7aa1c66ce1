/*
 * Analytics event for a user's false-positive action on a network. It holds whether the action
 * added or removed the mark, the network's MAC address, profile id and SSID, and a location as
 * strings, all exposed through read-only getters.
 */
package com.sollevel.events;

/**
 * Signals when the user has marked a network as a false positive
 */
public class OMFalsePositiveActionEvent extends OMConnectionAnalyticsBaseEvent {
    public enum FalsePositiveAction {
        ADD,
        REMOVE
    }

    private FalsePositiveAction action;
    private String macAddress;
    private String profileId;
    private String ssid;

    private String latitude;
    private String longitude;

    public FalsePositiveAction getAction() {
        return action;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * Returns the latitude string, and getmLon returns the longitude string; the class converts
     * neither.
     */
    public String getmLat() {
        return latitude;
    }

    public String getmLon() {
        return longitude;
    }
}
