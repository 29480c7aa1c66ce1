package com.ixvirio.hotspot.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The table has no key or unique constraint, so the same ssid/bssid pair may be stored more than
 * once.
 */
class HotspotConnectivityStateStore$DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + "connstatestore ("
            + "ssid VARCHAR, " + "bssid VARCHAR, " + "time DATE, " + "status INT, "
            + "secure INT);";
    HotspotConnectivityStateStore$DBHelper(Context context) {
        // The file name and version must match the constants in HotspotConnectivityStateStore.
        super(context, "connstatestore.db", null, 1);
    }

    @Override
    public void onCreate (SQLiteDatabase db) { 
        db.execSQL(DATABASE_CREATE); 
    }

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) { }
}
