/*
 * Event that carries one activity-detection result: the detected activity, the list of probable
 * activities, and the detection moment measured on two clocks.
 */
package com.sollevel.events;

import app.util.ActivityResult;

import java.util.List;

public class OMActivityUpdateEvent extends OMEvent {
    private ActivityResult detectedActivity;
    private List<ActivityResult> probableActivities;

    // detection time as wall clock time
    private long detectionTime;

    // elapsed real time since boot
    private long elapsedRealTimeMillis;

    /**
     * Takes both timestamps because wall-clock time can jump when the clock is reset, while time
     * since boot only moves forward; the constructor does not check that the two agree.
     */
    public OMActivityUpdateEvent(ActivityResult detectedActivity, List<ActivityResult> probableActivities, long detectionTime, long elapsedRealTimeMillis) {
        this.detectedActivity = detectedActivity;
        this.probableActivities = probableActivities;
        this.detectionTime = detectionTime;
        this.elapsedRealTimeMillis = elapsedRealTimeMillis;
    }

    public ActivityResult getDetectedActivity() {
        return detectedActivity;
    }

    public long getDetectionTime() {
        return detectionTime;
    }

    public long getElapsedRealTimeMillis() {
        return elapsedRealTimeMillis;
    }

    /**
     * Returns the list it was given, so a change made by one listener is seen by every other
     * holder of the event.
     */
    public List<ActivityResult> getProbableActivities() {
        return probableActivities;
    }
}
