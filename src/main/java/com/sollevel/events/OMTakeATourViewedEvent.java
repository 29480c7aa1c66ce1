package com.sollevel.events;

/**
 * Records which tour page the user viewed.
 */
public class OMTakeATourViewedEvent extends OMEvent {
    //The page viewed by the user
    private final int pageViewed;

    public OMTakeATourViewedEvent(int page) {
        pageViewed = page;
    }

    public int getPageViewed() {
        return pageViewed;
    }
}
