package com.bramevel;

import androidx.annotation.Nullable;

import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.hotspotfinder.constants.EnumMediaType;
import com.bramevel.hotspotfinder.constants.EnumSiteType;

import java.util.List;

/**
 * Interface for using Hotspot Finder SDK.
 */

public interface ILSHotspotFinder {

    /**Provides Bound Search.
     * latStart -  Latitude of SW point
     * lonStart - Longitude of SW point
     * latEnd - Latitude of NE point
     * lonEnd - Longitude of NE point
     * iLSHotspotResponseCallback call back interface
     * maxR num of records expected.
     *
     * The boundSearch will fetch hotspots/clusters depending on the max records value provided.
     */
    void initiateBoundSearch(final double latStart, final double lonStart, final double latEnd, final double lonEnd, final ILSHotspotResponseCallback iLSHotspotResponseCallback, final int maxR);

    /**Provides Local Cluster Search.
     * iLSHotspotResponseCallback call back interface
     * Need to call when GPS is on/off
     */
    void performClusterQuery(final double latStart, final double lonStart, final double latEnd, final double lonEnd, final ILSHotspotResponseCallback iLSHotspotResponseCallback);

    /**Provides Nearby WISPr Search.
     * iLSHotspotResponseCallback call back interface
     * Need to call when GPS is on/off
     */
    void performNearbyQueryByLocation(final double latitude, final double longitude, final int accuracy, final int maxRecords, final @Nullable EnumSiteType enumSiteType, final  @Nullable EnumMediaType enumMediaType, final ILSHotspotResponseCallback iLSHotspotResponseCallback);

    /**Provides Nearby Online Search.
     * iLSHotspotResponseCallback call back interface
     * Need to call when GPS is on/off
     */
    void performNearbyOnlineQuery(final int accuracy, final int maxRecords, final @Nullable EnumSiteType enumSiteType, final @Nullable EnumMediaType enumMediaType, final ILSHotspotResponseCallback iLSHotspotResponseCallback);

    /**Initiates downloading the database for Offline Hotspot Search.
     *
     * lat Latitude of location
     * lng Longitude of location
     * radius - radius of query in meters
     * iLSOfflineDownloadCallback call back interface
     */
    void downloadOfflineLocations(final double lat, final double lng, final double radius, double pct, final String name,final ILSOfflineDownloadCallback iLSOfflineDownloadCallback);

    /**Provides saved offline locations.
     */
    List<LSOfflineLocationEntity> getSavedOfflineLocations();

    /**Provides Nearby Offline Search.
     * iLSHotspotResponseCallback call back interface
     * Need to call when GPS is on/off
     */
    void performOfflineQueryByLocation(final double latitude,final double longitude, final int accuracy, final int maxRecords, final @Nullable EnumSiteType enumSiteType, final @Nullable EnumMediaType enumMediaType, final ILSHotspotResponseCallback iLSHotspotResponseCallback);

    /**
     * Searches offline db depending on query given.
     */
    void searchOfflineDb(final String query, final ILSHotspotResponseCallback iLSHotspotResponseCallback);

    /**Deletes a saved offline location.
     */
    boolean deleteOfflineLocationEntity(String id);

    /**Updates the name of a saved offline location.
     */
    boolean updateOfflineLocationName(String id, String updatedName);

}
