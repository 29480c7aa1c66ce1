/*
 * Carries one decision, moving or not, as an event. The flag is fixed at construction and read
 * with isMoving.
 */
package com.sollevel.events;

/**
 * Broadcast by app.util.ActivityDetectionUtil each time an activity update decides whether the
 * device is moving.
 */
public class DeviceMovingEvent extends OMEvent {

    private final boolean moving;

    public DeviceMovingEvent(boolean moving) {
        this.moving = moving;
    }

    public boolean isMoving() {
        return moving;
    }
}
