/*
 * Creates the history table on first open. Its columns hold the access point, network name,
 * security, timestamp, location text, and a connection count that starts at 0.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the connection history database ("uhdata1") with its one table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "uhdata1";
    private static final int DATABASE_VERSION = 1;

    /**
     * IF NOT EXISTS makes the statement harmless when the table is already there.
     */
    private static final String CREATE_HISTORY = "CREATE TABLE IF NOT EXISTS "
            + HotspotConnectionHistory.HISTORY_TABLE + " ("
            + HotspotConnectionHistory.BSSID + " TEXT, "
            + HotspotConnectionHistory.SSID + " TEXT, "
            + HotspotConnectionHistory.SECURITY + " TEXT, "
            + HotspotConnectionHistory.TS + " INTEGER, "
            + HotspotConnectionHistory.CONNCOUNT + " INTEGER DEFAULT 0, "
            + HotspotConnectionHistory.LOCDATA + " TEXT)";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_HISTORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so all stored history is lost
        // on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + HotspotConnectionHistory.HISTORY_TABLE);
        onCreate(db);
    }
}
