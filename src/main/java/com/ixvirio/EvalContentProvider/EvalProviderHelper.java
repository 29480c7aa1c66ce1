/*
 * Writes evaluation events as rows into four tables of one SQLite database; nothing here reads
 * them back. Every add method builds a ContentValues whose keys are the column names declared in
 * Store.onCreate, then inserts it through db(). db() opens the shared database on first use, and
 * the tables are created on that first open. Booleans are stored as 1 or 0, and timestamps as the
 * caller's long.
 */
package com.ixvirio.EvalContentProvider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Store of the evaluation-mode events (decisions, system changes, Wi-Fi and mobile samples) that
 * the evaluation screens read; one table per kind in the "eval.db" database.
 */
public class EvalProviderHelper {

    public static final String TABLE_DECISION = "decision";
    public static final String TABLE_SYSTEM = "system";
    public static final String TABLE_WIFI_STATS = "wifistats";
    public static final String TABLE_MOBILE_STATS = "mobilestats";

    /**
     * Built once from the application context and held statically, so every caller shares one
     * helper and the helper holds no activity context.
     */
    private static Store sStore;

    /**
     * Synchronized so that two first callers cannot build two helpers; on later calls
     * getWritableDatabase returns the helper's already open database.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        if (sStore == null) {
            sStore = new Store(context.getApplicationContext());
        }
        return sStore.getWritableDatabase();
    }

    /**
     * The keys put here must match the decision table's columns in onCreate; SQLiteDatabase.insert
     * reports a mismatch by returning -1, and no row is written.
     */
    public static void addDecisionEvent(Context context, long timestamp, String decision, String reason,
            String ssid, double connectPreference, boolean inCvn) {
        ContentValues cv = new ContentValues();
        cv.put("ts", timestamp);
        cv.put("decision", decision);
        cv.put("reason", reason);
        cv.put("ssid", ssid);
        cv.put("pref", connectPreference);
        // SQLite has no boolean type, so the flag is stored as an INTEGER, 1 for true and 0 for
        // false.
        cv.put("cvn", inCvn ? 1 : 0);
        db(context).insert(TABLE_DECISION, null, cv);
    }

    public static void addSystemEvent(Context context, long timestamp, String event, String description,
            String ssid, double connectPreference, boolean inCvn) {
        ContentValues cv = new ContentValues();
        cv.put("ts", timestamp);
        cv.put("event", event);
        cv.put("description", description);
        cv.put("ssid", ssid);
        cv.put("pref", connectPreference);
        cv.put("cvn", inCvn ? 1 : 0);
        db(context).insert(TABLE_SYSTEM, null, cv);
    }

    public static void addWifiStatsEvent(Context context, long timestamp, String ssid, double quality,
            double traffic, double connectPreference, boolean inCvn, boolean connected) {
        ContentValues cv = new ContentValues();
        cv.put("ts", timestamp);
        cv.put("ssid", ssid);
        cv.put("quality", quality);
        cv.put("traffic", traffic);
        cv.put("pref", connectPreference);
        cv.put("cvn", inCvn ? 1 : 0);
        cv.put("connected", connected ? 1 : 0);
        db(context).insert(TABLE_WIFI_STATS, null, cv);
    }

    /**
     * Unlike Wi-Fi rows, mobile rows carry the network and type strings and a suppressed flag in
     * place of cvn and connected.
     */
    public static void addMobileStatsEvent(Context context, long timestamp, String ssid, String networkType,
            String type, double quality, double traffic, double connectPreference, boolean suppressed) {
        ContentValues cv = new ContentValues();
        cv.put("ts", timestamp);
        cv.put("ssid", ssid);
        cv.put("network", networkType);
        cv.put("type", type);
        cv.put("quality", quality);
        cv.put("traffic", traffic);
        cv.put("pref", connectPreference);
        cv.put("suppressed", suppressed ? 1 : 0);
        db(context).insert(TABLE_MOBILE_STATS, null, cv);
    }

    private static class Store extends SQLiteOpenHelper {
        Store(Context context) {
            // Schema version 1. onCreate runs only when the database file is first created, so
            // changing the columns there does not alter a database that already exists.
            super(context, "eval.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_DECISION
                    + " (ts INTEGER, decision TEXT, reason TEXT, ssid TEXT, pref REAL, cvn INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_SYSTEM
                    + " (ts INTEGER, event TEXT, description TEXT, ssid TEXT, pref REAL, cvn INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_WIFI_STATS
                    + " (ts INTEGER, ssid TEXT, quality REAL, traffic REAL, pref REAL, cvn INTEGER, connected INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_MOBILE_STATS
                    + " (ts INTEGER, ssid TEXT, network TEXT, type TEXT, quality REAL, traffic REAL, pref REAL,"
                    + " suppressed INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
