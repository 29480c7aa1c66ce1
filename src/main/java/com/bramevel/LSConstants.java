/*
 * Default host plus nearby and cluster endpoint paths, passed together to the finder's URL setup.
 */
package com.bramevel;

class LSConstants {
    static final String HOTSPOT_FINDER_DEFAULT_HOST = "https://api.wifilookup.com/";
    static final String NEARBY_SEARCH_ENDPOINT = "v4/getnearbyhotspots";
    static final String CLUSTER_SEARCH_ENDPOINT = "getwithingeohashcluster";
}
