/*
 * Carries the new screen state as one flag: true for on, false for off.
 */
package com.sollevel.events;

/**
 * Broadcast when the device screen turns on or off.
 */
public class OMScreenEvent extends OMEvent {

    private final boolean screenOn;

    public OMScreenEvent(boolean screenOn) {
        this.screenOn = screenOn;
    }

    public boolean isScreenOn() {
        return screenOn;
    }
}
