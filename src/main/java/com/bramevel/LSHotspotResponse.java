/*
 * Gson-read search result carrying a hotspot array, a cluster array or both; getResponseType tells
 * callers which one to read.
 */
package com.bramevel;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class LSHotspotResponse {
    @SerializedName("Hotspots")
    private LSHotspot[] mHotspots;
    @SerializedName("Clusters")
    private LSCluster[] mClusters;

    public LSHotspotResponse(){

    }

    /**
     * Fixed-size list view over the array; read it only when getResponseType reports CLUSTER.
     */
    public List<LSCluster> getClusters() {
        return Arrays.asList(mClusters);
    }

    public List<LSHotspot> getHotspots() {
        return Arrays.asList(mHotspots);
    }

    public HotspotResponseType getResponseType() {
        HotspotResponseType responseType = null;

        // Clusters are checked first, so a response with both arrays counts as CLUSTER; with
        // neither the type is null.
        if(mClusters != null) {
            responseType = HotspotResponseType.CLUSTER;
        } else if(mHotspots != null) {
            responseType = HotspotResponseType.HOTSPOT;
        }

        return responseType;
    }

    public void setHotspots(LSHotspot[] hotspots){
        this.mHotspots =hotspots;
    }


    public static enum HotspotResponseType {
        HOTSPOT,
        CLUSTER
    }
}
