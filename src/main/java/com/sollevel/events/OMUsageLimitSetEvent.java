/*
 * Usage-limit event carrying one float limit, set in the constructor and read through getMDSLimit.
 */
package com.sollevel.events;

public class OMUsageLimitSetEvent extends OMUsageLimitEvent {

    float mdsLimit;

    public OMUsageLimitSetEvent(float limit) {
        mdsLimit = limit;
    }

    public float getMDSLimit() {
        return mdsLimit;
    }
}
