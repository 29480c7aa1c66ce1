/*
 * Persists geofences in one SQLite table, one row per geofence keyed by its id, with that
 * geofence's WiFi POIs stored as a JSON string in the network_info column. Callers insert a
 * Geofence, then find rows whose coordinates fall inside a box around a position. They pass the
 * returned ids back to fetch the merged POIs or to add weight to a POI, and can strip a POI from
 * every row. Each operation is synchronized on this instance and opens the database through the
 * nested helper, so calls on one object run one at a time. Failures are logged and turned into -1
 * or whatever was collected before the error, never thrown.
 */
package com.sollevel.osplugin.location.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PointF;

import com.sollevel.jsonlog.activation.ActivationLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A database layer which stores the captured POIs in sqlite.
 */
class GeofenceDatabase {

    private static final String TAG = "GeofenceDB";
    private final GeofenceDbHelper dbHelper;

    /**
     * Building the helper does not open the database file; SQLiteOpenHelper opens or creates it on
     * the first getWritableDatabase or getReadableDatabase call.
     */
    GeofenceDatabase(Context context) {
        dbHelper = new GeofenceDbHelper(context);
    }

    /**
     * Inserts a new {@link Geofence} object into DB.
     *
     * @param geofence {@link Geofence}.
     * @return row id, -1 if failed, otherwise success.
     */
    synchronized long insertGeofence(Geofence geofence) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Create arraylist of POIs & serialize to store in DB.
            ArrayList<WifiPoiItem> poiArr = new ArrayList<>();
            List<WifiPoiItem> items = geofence.getWiFiPoiItems();
            poiArr.addAll(items);
            // The POIs become a JSON array of ssid/secure/weight objects; a geofence with no POIs
            // is stored as an empty array.
            String serialized = PoiUtils.serializeWifiPoiItems(poiArr);

            ContentValues initialValues = new ContentValues();
            initialValues.put(GeofenceDbHelper.COL_ID, geofence.getId());
            initialValues.put(GeofenceDbHelper.COL_NET_INFO, serialized);
            initialValues.put(GeofenceDbHelper.COL_LATITUDE, geofence.getLatitude());
            initialValues.put(GeofenceDbHelper.COL_LONGITUDE, geofence.getLongitude());
            // On insert lru is given the geofence id; the update paths below later overwrite it
            // with the current time in milliseconds.
            initialValues.put(GeofenceDbHelper.COL_LRU, geofence.getId()); // set default lru
            initialValues.put(GeofenceDbHelper.COL_NOE, 1); // set default noe

            // insertOrThrow throws when the id already exists, because id is the primary key; the
            // catch below logs it and the method returns -1.
            return db.insertOrThrow(GeofenceDbHelper.TABLE_GEOFENCE, null, initialValues);
        } catch (Exception e) {
            ActivationLog.error(TAG, e.getMessage());
        }

        return -1;
    }

    /**
     * {@return list of geofences stored near the given location}.
     */
    synchronized List<Geofence> queryGeofencesNear(double latitude, double longitude,
                                                   int squareSideKm) {
        List<Geofence> geofences = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The four points come back in the order north, east, south, west, each with latitude
            // in x and longitude in y.
            PointF[] corners = PoiUtils.getSquareCorners(latitude, longitude, squareSideKm);

            // The arguments are north latitude, west longitude, south latitude and east longitude,
            // matching the order of the four placeholders in the selection.
            String[] whereArgs = new String[]{String.valueOf(corners[0].x),
                    String.valueOf(corners[3].y),
                    String.valueOf(corners[2].x),
                    String.valueOf(corners[1].y)
            };

            // The box is (south, north) by (west, east) with strict bounds, so a row lying exactly
            // on an edge is left out. For example, with north 10.1 and south 9.9, a row at
            // latitude 10.0 passes the latitude tests. Because the columns are declared "long"
            // they get numeric affinity, so SQLite compares the text arguments as numbers.
            String selection = String.format("%s < ? AND %s > ? AND %s > ? AND %s < ? ", GeofenceDbHelper.COL_LATITUDE, GeofenceDbHelper.COL_LONGITUDE, GeofenceDbHelper.COL_LATITUDE, GeofenceDbHelper.COL_LONGITUDE);

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Only id and coordinates are read, so the returned Geofence objects have empty POI
            // lists; getWifiPoiItemsByIds fetches the POIs for those ids.
            cursor = db.query(GeofenceDbHelper.TABLE_GEOFENCE,
                    new String[]{GeofenceDbHelper.COL_ID, GeofenceDbHelper.COL_LATITUDE, GeofenceDbHelper.COL_LONGITUDE},
                    selection, whereArgs, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    double lat = cursor.getDouble(1);
                    double lon = cursor.getDouble(2);

                    Geofence geofence = new Geofence(id, lat, lon);
                    geofences.add(geofence);
                }
            }
        } catch (Exception e) {
            ActivationLog.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return geofences;
    }

    /**
     * Returns all the POIs (with dups removed) pertaining to the passed in IDs.
     *
     * @param ids a list of geofence IDs
     * @return a list of WiFi POI items.
     */
    synchronized List<WifiPoiItem> getWifiPoiItemsByIds(String[] ids) {
        // WifiPoiItem equality and hash use only the SSID. When two geofences hold the same SSID,
        // the first item added is kept and the later one, with its weight, is dropped.
        HashSet<WifiPoiItem> poiItemSet = new HashSet<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            if (ids != null) {
                for (String id : ids) {
                    String whereClause = String.format("%s = ?", GeofenceDbHelper.COL_ID);
                    String[] whereArgs = new String[]{id};
                    String[] columns = new String[]{GeofenceDbHelper.COL_NET_INFO};
                    // A new cursor is opened on every pass; the previous one is closed first and
                    // the last one is closed in finally.
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = db.query(GeofenceDbHelper.TABLE_GEOFENCE,
                            columns, whereClause, whereArgs, null, null, null);

                    // moveToFirst is false for an id with no row, so unknown ids add nothing.
                    if (cursor != null && cursor.moveToFirst()) {
                        String nwInfo = cursor.getString(0);
                        HashSet<WifiPoiItem> pois = PoiUtils.parseWifiPoiItems(nwInfo);
                        poiItemSet.addAll(pois);
                    }
                }
            }
        } catch (Exception e) {
            ActivationLog.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The order of the result follows the HashSet and is not defined; a null ids array yields
        // an empty list.
        return new ArrayList<>(poiItemSet);
    }

    /**
     * Updates the POI weight.
     *
     * @param wifiPoiItem the item
     * @param geoIds      the geoIds
     * @return positive long, if success, otherwise -1.
     */
    synchronized long updateWifiPoiWeight(WifiPoiItem wifiPoiItem, String[] geoIds) {
        Cursor cursor = null;
        try {
            // Stays -1 when geoIds is null or none of the ids has a row.
            long updated = -1;

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            if (geoIds != null) {
                for (String id : geoIds) {
                    String whereClause = String.format("%s = ?", GeofenceDbHelper.COL_ID);
                    String[] whereArgs = new String[]{id};
                    String[] columns = new String[]{GeofenceDbHelper.COL_NET_INFO};
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = db.query(GeofenceDbHelper.TABLE_GEOFENCE,
                            columns, whereClause, whereArgs, null, null, null);

                    // Only the first id that has a row is changed; the break skips the remaining
                    // ids.
                    if (cursor != null && cursor.moveToFirst()) {
                        String nwInfo = cursor.getString(0);
                        HashSet<WifiPoiItem> pois = PoiUtils.parseWifiPoiItems(nwInfo);

                        // When the SSID is already present, its stored weight grows by the passed
                        // item's weight, for example 5 plus 2 gives 7. Otherwise the passed item
                        // is added with its own weight.
                        if (pois.contains(wifiPoiItem)) {
                            for (WifiPoiItem poiItem : pois) {
                                if (poiItem.equals(wifiPoiItem)) {
                                    poiItem.incrementWeight(wifiPoiItem.getWeight());
                                }
                            }
                        } else {
                            pois.add(wifiPoiItem);
                        }

                        String serialized = PoiUtils.serializeWifiPoiItems(new ArrayList<>(pois));
                        ContentValues updateNwInfo = new ContentValues();
                        updateNwInfo.put(GeofenceDbHelper.COL_NET_INFO, serialized);
                        // Each weight change also refreshes lru to the current time.
                        updateNwInfo.put(GeofenceDbHelper.COL_LRU, System.currentTimeMillis());

                        // update returns the number of rows changed, which is at most 1 here since
                        // id is the primary key.
                        updated = db.update(GeofenceDbHelper.TABLE_GEOFENCE, updateNwInfo, whereClause, whereArgs);
                        break;
                    }
                }
            }

            return updated;
        } catch (Exception e) {
            ActivationLog.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * Removes the WifiPoiItem. If there is no more {@link WifiPoiItem} corresponding to this geofence, geofence will be removed.
     *
     * @param wifiPoiItem the poi to remove
     * @return List<String> of geofence IDs that were removed.
     */
    synchronized List<String> removeWifiPoiItem(WifiPoiItem wifiPoiItem) {
        Cursor cursor = null;
        List<String> removed = new ArrayList<>();

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Every row is scanned, because any geofence may hold the POI.
            cursor = db.query(GeofenceDbHelper.TABLE_GEOFENCE, new String[]{GeofenceDbHelper.COL_ID, GeofenceDbHelper.COL_NET_INFO},
                    null, null, null, null, null);

            // Removes the matched POI from geofence and tracks the ID of the geofences removed.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String nwInfo = cursor.getString(1);

                    HashSet<WifiPoiItem> pois = PoiUtils.parseWifiPoiItems(nwInfo);

                    if (pois.contains(wifiPoiItem)) {
                        pois.remove(wifiPoiItem);
                    }

                    String whereClause = String.format("%s = ?", GeofenceDbHelper.COL_ID);
                    String[] whereArgs = new String[]{id};

                    // Rows that still have POIs are rewritten and get a fresh lru, even when they
                    // never held the item.
                    if (pois.size() > 0) {
                        String serialized = PoiUtils.serializeWifiPoiItems(new ArrayList<>(pois));
                        ContentValues updateNwInfo = new ContentValues();
                        updateNwInfo.put(GeofenceDbHelper.COL_NET_INFO, serialized);
                        updateNwInfo.put(GeofenceDbHelper.COL_LRU, System.currentTimeMillis());

                        db.update(GeofenceDbHelper.TABLE_GEOFENCE, updateNwInfo, whereClause, whereArgs);
                    } else {
                        // Because there are no poi's linked to a geofence anymore remove it.
                        db.delete(GeofenceDbHelper.TABLE_GEOFENCE, whereClause, whereArgs);
                        // A row whose network_info is empty, or fails to parse before any item is
                        // read, also parses to an empty set, so it is deleted and its id reported
                        // too.
                        removed.add(id);
                    }
                }
            }
        } catch (Exception e) {
            ActivationLog.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return removed;
    }

    /**
     * Helper class which uses {@link SQLiteOpenHelper}.
     */
    private static class GeofenceDbHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which leaves the existing
         * table as it is.
         */
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "geofence.db";
        static final String TABLE_GEOFENCE = "Geofences";
        static final String COL_ID = "id";
        static final String COL_NET_INFO = "network_info";
        static final String COL_LATITUDE = "latitude";
        static final String COL_LONGITUDE = "longitude";
        static final String COL_LRU = "lru";
        static final String COL_NOE = "noe";
        /**
         * The coordinate columns are declared "long", but SQLite gives that type numeric affinity,
         * so the double values put in by insertGeofence keep their fraction.
         */
        private static final String DATABASE_CREATE =
                "create table " + TABLE_GEOFENCE +
                        "(" + COL_ID + " char(100) primary key, " +
                        COL_NET_INFO + " text," +
                        COL_LATITUDE + " long," +
                        COL_LONGITUDE + " long," +
                        COL_LRU + " long," +
                        COL_NOE + " int);";

        GeofenceDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // onCreate runs only when the database file is first created; if this fails it is
                // only logged, and later queries against the missing table fail and are logged by
                // each method.
                db.execSQL(DATABASE_CREATE);
            } catch (Exception e) {
                ActivationLog.error(TAG, e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //no-op
        }

    }
}
