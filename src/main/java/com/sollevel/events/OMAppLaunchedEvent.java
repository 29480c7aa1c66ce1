/*
 * Immutable event describing one app launch: the launch type, client, profile and install ids,
 * whether the app was activated, and a last-launch value, all set once in the constructor.
 */
package com.sollevel.events;

public class OMAppLaunchedEvent extends OMEvent {

    private final String launchType;
    private final String clientId;
    private final boolean appActivatedState;
    private final String profileId;
    private final String installId;
    private final long lastLaunch;

    /**
     * Stores the arguments in order without checks, so null strings pass straight through to the
     * getters.
     */
    public OMAppLaunchedEvent(String launchType, String clientId, boolean appActivatedState, String profileId, String installId, long lastLaunch) {
        this.launchType = launchType;
        this.clientId = clientId;
        this.appActivatedState = appActivatedState;
        this.profileId = profileId;
        this.installId = installId;
        this.lastLaunch = lastLaunch;
    }

    public String getClientId() {
        return clientId;
    }

    public String getInstallId() {
        return installId;
    }

    /**
     * Returns the long exactly as passed; the event applies no unit or conversion.
     */
    public long getLastLaunch() {
        return lastLaunch;
    }

    public String getLaunchType() {
        return launchType;
    }

    public String getProfileId() {
        return profileId;
    }

    public boolean isAppActivatedState() {
        return appActivatedState;
    }

}
