/*
 * Declares the data-access contract for LSOfflineLocationEntity rows: adding them, reading them
 * all or their count, and removing or renaming one chosen by its uid string.
 */
package com.bramevel.db.dao;

import com.bramevel.db.entity.LSOfflineLocationEntity;

import java.util.List;

public interface LSOfflineLocationDao {

    void insertAll(List<LSOfflineLocationEntity> offlineLocationList);

    void insert(LSOfflineLocationEntity offlineLocation);

    List<LSOfflineLocationEntity> loadLSOfflineLocations();

    int getLSOfflineLocationCount();

    void deleteLSOfflineLocationEntity(String uid);

    void updateLocationName(String uid, String locationName);
}
