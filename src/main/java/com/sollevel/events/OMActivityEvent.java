/*
 * Event that pairs an Android Activity with a start flag, so listeners get both the activity and
 * whether start was signalled.
 */
package com.sollevel.events;

import android.app.Activity;

public class OMActivityEvent extends OMEvent {

    private Activity activity;
    private boolean start;

    public OMActivityEvent(Activity activity, boolean start) {
        this.activity = activity;
        this.start = start;
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isStart() {
        return start;
    }
}
