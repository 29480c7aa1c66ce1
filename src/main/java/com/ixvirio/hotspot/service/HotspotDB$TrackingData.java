package com.ixvirio.hotspot.service;

import android.database.sqlite.SQLiteDatabase;

class HotspotDB$TrackingData {
    SQLiteDatabase db;
    boolean external;
    /**
     * Starts at 0 for each new instance.
     */
    int count;
    final HotspotDB hotspotDB;

    HotspotDB$TrackingData(HotspotDB hotspotDB) {
      this.hotspotDB = hotspotDB;
      count = 0;
    }
  }
