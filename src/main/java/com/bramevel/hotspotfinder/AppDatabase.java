/*
 * Room database declaring accessors for LSHotspotDao and LSOfflineLocationDao, which
 * AppDatabase_Impl implements with one cached instance each.
 */
package com.bramevel.hotspotfinder;

import androidx.room.RoomDatabase;

import com.bramevel.db.dao.LSHotspotDao;
import com.bramevel.db.dao.LSOfflineLocationDao;

public abstract class AppDatabase extends RoomDatabase {
    static final String DATABASE_NAME = "location-service-db";

    public abstract LSHotspotDao LSHotspotDao();
    public abstract LSOfflineLocationDao LSOfflineLocationDao();

    public AppDatabase() {
    }
}
