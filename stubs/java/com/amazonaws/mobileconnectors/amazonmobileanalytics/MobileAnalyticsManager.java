/*
 * Stand-in for the AWS Mobile Analytics SDK (com.amazonaws:aws-android-sdk-mobileanalytics, not
 * served): keeps sessions and events in memory and sends nothing.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

public class MobileAnalyticsManager {
    private static MobileAnalyticsManager sInstance;
    private final EventClient mEvents = new EventClient();
    private final SessionClient mSessions = new SessionClient();

    /**
     * Ignores the context and gives one instance for every app id, where the SDK keeps one per app
     * id.
     */
    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
            String poolId) throws InitializationException {
        if (appId == null || poolId == null) {
            throw new InitializationException("app id and pool id are needed");
        }
        if (sInstance == null) {
            sInstance = new MobileAnalyticsManager();
        }
        return sInstance;
    }

    public EventClient getEventClient() {
        return mEvents;
    }

    public SessionClient getSessionClient() {
        return mSessions;
    }
}
