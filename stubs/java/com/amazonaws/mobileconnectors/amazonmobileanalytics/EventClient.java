/*
 * Stand-in for the AWS Mobile Analytics SDK (com.amazonaws:aws-android-sdk-mobileanalytics, not
 * served): keeps sessions and events in memory and sends nothing.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private final List<AnalyticsEvent> mPending = new ArrayList<AnalyticsEvent>();

    public AnalyticsEvent createEvent(String type) {
        return new AnalyticsEvent(type);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        mPending.add(event);
    }

    /** No analytics server here: the recorded events are dropped. */
    public synchronized void submitEvents() {
        mPending.clear();
    }
}
