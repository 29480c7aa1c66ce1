package com.bramevel.hotspotfinder;

import a.o.e_2;

import com.bramevel.db.dao.LSHotspotDao;
import com.bramevel.db.dao.LSOfflineLocationDao;

/**
 * Room database holding the hotspot and offline location tables; DATABASE_NAME is the file name it
 * is opened under.
 */
public abstract class AppDatabase extends e_2 {
    static final String DATABASE_NAME = "location-service-db";

    public abstract LSHotspotDao LSHotspotDao();
    public abstract LSOfflineLocationDao LSOfflineLocationDao();

    public AppDatabase() {
    }
}
