package com.sollevel.events;

/**
 * Event to notify the app is in foreground/background.
 */
public class AppVisibilityEvent extends OMEvent {
    /**
     * True while the app is in the foreground.
     */
    private boolean foreground;

    public AppVisibilityEvent(boolean foreground) {
        this.foreground = foreground;
    }
    
    public boolean isInForeground() {
        return foreground;
    }
}
