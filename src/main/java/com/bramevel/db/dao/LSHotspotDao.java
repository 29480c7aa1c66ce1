/*
 * Room access to stored hotspots: bulk insert, plain loads, a per-location load and a
 * nearest-first search inside saved offline areas.
 */
package com.bramevel.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.bramevel.db.entity.LSHotspotEntity;

import java.util.List;

@Dao
public interface LSHotspotDao {
    @Query("SELECT * FROM LSHotspots")
    List<LSHotspotEntity> loadLSHotspot();

    @Query("SELECT * FROM LSHotspots")
    List<LSHotspotEntity> loadAllLSHotspots();

    /**
     * A row that clashes with an existing key replaces it instead of failing the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<LSHotspotEntity> lsHotspotEntityList);

    /**
     * Joins each hotspot to its saved location and keeps it when its great-circle distance from
     * lat,lng, in miles on a 3959-mile earth radius, is within that location's radius; meters
     * become miles by dividing by 1609.344, so 3218.688 gives 2. MAX and MIN clamp the cosine into
     * -1..1 so rounding never pushes ACOS out of range. A null accessType or siteType skips that
     * filter; rows come nearest first, at most max.
     */
    @Query("SELECT * from LSOfflineLocations INNER JOIN LSHotspots" +
           " ON LSOfflineLocations.Id = LSHotspots.locationId" +
           " WHERE latitude BETWEEN :lat-(LSOfflineLocations.radius/1609.344) AND :lat+(LSOfflineLocations.radius/1609.344)" +
           " AND longitude BETWEEN :lng-(LSOfflineLocations.radius/1609.344) AND :lng+(LSOfflineLocations.radius/1609.344)" +
           " AND 3959.0 * ACOS(MAX(-1, MIN(1, COS(RADIANS(:lat)) * COS(radians(latitude)) * COS(radians(longitude) -radians(:lng)) + SIN(radians(:lat)) * SIN(radians(latitude))))) IS NOT NULL" +
           " AND 3959.0 * ACOS(MAX(-1, MIN(1, COS(RADIANS(:lat)) * COS(radians(latitude)) * COS(radians(longitude) -radians(:lng)) + SIN(radians(:lat)) * SIN(radians(latitude))))) <= LSOfflineLocations.radius/1609.344" +
           " AND CASE WHEN :accessType IS NOT NULL THEN LSHotspots.mediaAccessType = :accessType  ELSE 1 END" +
           " AND CASE WHEN :siteType IS NOT NULL THEN LSHotspots.siteType = :siteType  ELSE 1 END" +
           " AND COALESCE(:pointlat, :pointlon, 1) IS NOT NULL" +
           " ORDER BY ( 3959.0 * acos( MAX(-1, MIN(1, ( cos(radians(:lat))  * cos( radians(latitude )) * cos( radians( longitude) - radians(:lng))  + sin(radians(:lat)) * sin(radians(latitude))) ))))" +
           " LIMIT :max")

    List<LSHotspotEntity> getNearbyHotspots(double lat, double lng, double pointlat, double pointlon, String accessType, String siteType, int max);

    /**
     * Returns the hotspots saved under one offline location id.
     */
    @Query("SELECT * FROM LSHotspots WHERE LSHotspots.locationId = :id")
    List<LSHotspotEntity> getSelectOfflineLSHotSpots(final String id);
}
