/*
 * Carries a location update request. The intervals and the single-update flag are fixed at
 * construction, while forceUpdate can be set afterwards.
 */
package com.sollevel.events;

/**
 * Asks the location plug-in (LocationRequestHandler) for location updates.
 */
public class OMLocationRequestEvent extends OMEvent {
    private final long interval;
    private final long fastestInterval;
    private final boolean monoUpdate;
    /**
     * displacement and forceUpdate are not final. Left unset, they keep the field defaults 0.0f
     * and false.
     */
    private float displacement;
    private boolean forceUpdate;

    /**
     * @param interval        update interval in milliseconds
     * @param fastestInterval fastest update interval in milliseconds
     * @param monoUpdate      true for a single update
     */
    public OMLocationRequestEvent(long interval, long fastestInterval, boolean monoUpdate) {
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.monoUpdate = monoUpdate;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getDisplacement() {
        return displacement;
    }

    public boolean isMonoUpate() {
        return monoUpdate;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * Set this before broadcasting so that the request carries it; the constructor leaves it
     * false.
     */
    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
