/*
 * Stand-in for the AWS Mobile Analytics SDK (com.amazonaws:aws-android-sdk-mobileanalytics, not
 * served): keeps sessions and events in memory and sends nothing.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final String mType;
    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();

    AnalyticsEvent(String type) {
        mType = type;
    }

    public void addAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        addAttribute(name, value);
        return this;
    }

    public String getEventType() {
        return mType;
    }

    @Override
    public String toString() {
        return mType + mAttributes;
    }
}
