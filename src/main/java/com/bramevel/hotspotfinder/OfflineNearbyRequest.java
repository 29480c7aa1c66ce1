/*
 * Holds the fixed parameters of an offline search around a point. OfflineSearchHandler turns the
 * radius and limit into a bounding box and a row cap, and it treats a null media or site type as
 * matching any value.
 */
package com.bramevel.hotspotfinder;

import com.bramevel.hotspotfinder.constants.EnumMediaType;
import com.bramevel.hotspotfinder.constants.EnumSiteType;

class OfflineNearbyRequest extends OfflineRequest {
    private final double mLongitude;
    private final double mLatitude;
    private final int mLimit;
    private final EnumMediaType mMediaType;
    private final EnumSiteType mEnumSiteType;
    /**
     * The handler uses this value only when it is between 1 and 29; any other value, including one
     * above 30, becomes 30.
     */
    private final int mRadius;

    //If zero for limit or radius passed, defaults (200 or 30) will be used.
    OfflineNearbyRequest(double latitude, double longitude, int radius, EnumMediaType mediaType,
                         EnumSiteType siteType, int limit) {
        mLatitude = latitude;
        mLongitude = longitude;
        mLimit = limit;
        mRadius = radius;
        mMediaType = mediaType;
        mEnumSiteType = siteType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public int getLimit() {
        return mLimit;
    }

    public double getLongitude() {
        return mLongitude;
    }

    EnumMediaType getMediaType() {
        return mMediaType;
    }

    public int getRadius() {
        return mRadius;
    }

    EnumSiteType getSiteType() {
        return mEnumSiteType;
    }
}
