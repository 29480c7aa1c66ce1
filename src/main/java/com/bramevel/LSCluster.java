/*
 * Gson-read cluster from a search response, mapped by the SerializedName keys: a centroid, its
 * hotspots and a count; callers reach the centroid and a single sample hotspot.
 */
package com.bramevel;

import com.google.gson.annotations.SerializedName;

public class LSCluster {
    @SerializedName("Centroid")
    private Centroid mCentroid;
    @SerializedName("Hotspots")
    private LSHotspot[] mHotspots;
    @SerializedName("Size")
    private int mSize;

    public Centroid getCentroid() {
        return mCentroid;
    }

    /**
     * Returns the first hotspot of the array, or null when the response carried no Hotspots key.
     */
    public LSHotspot getHotspot() {
        if(mHotspots != null) {
            return mHotspots[0];
        }
        return null;
    }

    public int getSize() {
        return mSize;
    }

    public static class Centroid {
        @SerializedName("Latitude")
        private double mLatitude;

        @SerializedName("Longitude")
        private double mLongitude;

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }
    }
}
