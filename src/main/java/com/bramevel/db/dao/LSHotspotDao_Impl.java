/*
 * Stores hotspot records in the SQLite table LSHotspot through Room and reads them back as lists
 * of LSHotspotEntity. Writes go through one insertion adapter, built once in the constructor over
 * the shared RoomDatabase, which binds the 21 entity fields by position into an INSERT OR REPLACE
 * statement; insertAll runs it inside a transaction. Each read acquires a pooled RoomSQLiteQuery,
 * binds its arguments, runs it on the same database and looks up every column index by name. It
 * then copies each cursor row into a new entity and, in a finally block, closes the cursor and
 * releases the query. Apart from construction first, the methods need no call order.
 */
package com.bramevel.db.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import com.bramevel.db.entity.LSHotspotEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements LSHotspotDao with two final fields that are set once in the constructor and shared by
 * every call, so all inserts and reads of one instance hit the database passed in.
 */
public final class LSHotspotDao_Impl implements LSHotspotDao {
    /**
     * Database every statement runs on; insertAll uses it to open and close its transaction, and
     * each read passes its query to its query method.
     */
    private final RoomDatabase __db;

    /**
     * Reusable insert helper used by insertAll: its SQL comes from createQuery, and each entity is
     * written into the statement by bind.
     */
    private final EntityInsertionAdapter<LSHotspotEntity> __insertionAdapterOfLSHotspotEntity;

    /**
     * Builds the insertion adapter against the same database it stores, so the rows inserted here
     * are the ones the read methods see.
     */
    public LSHotspotDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        // The anonymous adapter keeps the column list in createQuery and the positions used in
        // bind in step: position 1 is uid and position 21 is distance.
        this.__insertionAdapterOfLSHotspotEntity = new EntityInsertionAdapter<LSHotspotEntity>(__db) {

            @Override
            public String createQuery() {
                // With INSERT OR REPLACE, a row that clashes with an existing one on a unique or
                // primary-key constraint deletes and replaces it instead of failing, so inserting
                // the same hotspots again refreshes them. The 21 placeholders must stay in the
                // order of the column list, and that order must match the indexes used in bind.
                return "INSERT OR REPLACE INTO `LSHotspot`(`uid`,`city`,`country`,`customerId`,`macAddress`,`mapSearchName`,`mediaAccessType`,`offlineEntryKey`,`popId`,`providerName`,`region`,`siteAddress`,`siteDescription`,`siteName`,`siteType`,`ssid`,`state`,`latitude`,`longitude`,`zomGid`,`distance`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Called by the adapter once per entity with 1-based positions. Every text field is
            // null-checked, so a missing value goes through bindNull and is stored as SQL NULL
            // rather than being handed to bindString.
            @Override
            public void bind(SupportSQLiteStatement statement, LSHotspotEntity value) {
                // uid takes position 1 because it is the first column named in createQuery;
                // inserting or reordering a column means shifting every later index in this
                // method.
                if (value.getUid() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getUid());
                }
                // Text fields from city through state (positions 2 to 17) follow the same
                // null-or-string pattern, one position per column in createQuery order.
                if (value.getCity() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getCity());
                }
                if (value.getCountry() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getCountry());
                }
                if (value.getCustomerId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getCustomerId());
                }
                if (value.getMacAddress() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getMacAddress());
                }
                if (value.getMapSearchName() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getMapSearchName());
                }
                if (value.getMediaAccessType() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getMediaAccessType());
                }
                if (value.getOfflineEntryKey() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getOfflineEntryKey());
                }
                if (value.getPopId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getPopId());
                }
                if (value.getProviderName() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getProviderName());
                }
                if (value.getRegion() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getRegion());
                }
                if (value.getSiteAddress() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getSiteAddress());
                }
                if (value.getSiteDescription() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.getSiteDescription());
                }
                if (value.getSiteName() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getSiteName());
                }
                if (value.getSiteType() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, value.getSiteType());
                }
                if (value.getSsid() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, value.getSsid());
                }
                // state is the last text column; positions 18 to 21 hold numeric fields, which are
                // bound below with no null check.
                if (value.getState() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, value.getState());
                }
                // Latitude and longitude are stored as REAL values so that getNearbyHotspots can
                // compare them numerically against the bounds of its box.
                statement.bindDouble(18, value.getLatitude());
                statement.bindDouble(19, value.getLongitude());
                // zomGid is bound with bindLong, and the read methods bring it back with getInt
                // into the entity's int field.
                statement.bindLong(20, value.getZomGid());
                // distance is stored with each row as given; none of the queries in this class
                // filters or sorts on it.
                statement.bindDouble(21, value.getDistance());
            }
        };
    }

    /**
     * Writes the whole list in one transaction: either every row is committed, or, if any insert
     * throws, none is, because endTransaction without setTransactionSuccessful rolls the work
     * back. An empty list opens and commits an empty transaction.
     */
    @Override
    public void insertAll(final List<LSHotspotEntity> hotspotEntities) {
        // Opening the transaction before the inserts also lets SQLite apply them all with one
        // commit instead of one commit per row.
        __db.beginTransaction();
        try {
            // The adapter runs bind and execute for each entity in list order. If two entities in
            // the list clash on a unique key, the later one replaces the earlier one.
            __insertionAdapterOfLSHotspotEntity.insert(hotspotEntities);
            // Marks the transaction for commit; it stays the last step inside try so that an
            // exception from insert skips it.
            __db.setTransactionSuccessful();
        } finally {
            // Runs whether or not insert threw, so the transaction is always closed; it commits
            // only if it was marked successful above.
            __db.endTransaction();
        }
    }

    /**
     * Returns every LSHotspot row with no filter and no ordering, so the row order is whatever
     * SQLite yields; an empty table gives an empty list, not null.
     */
    @Override
    public List<LSHotspotEntity> loadLSHotspot() {
        final String _sql = "select * from LSHotspot";
        // acquire takes the number of bound arguments, zero here, and can hand back a pooled query
        // object, which is why release is called in finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Runs the query on the caller's thread and returns a cursor positioned before the first
        // row.
        final Cursor _cursor = __db.query(_statement);
        // All cursor reading sits inside try, so the cursor is closed and the query released even
        // if a column lookup or a conversion throws.
        try {
            // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
            // throws IllegalArgumentException for a missing name, so a table without one of these
            // 21 columns fails before any row is read.
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
            final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
            final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customerId");
            final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
            final int _cursorIndexOfMapSearchName = _cursor.getColumnIndexOrThrow("mapSearchName");
            final int _cursorIndexOfMediaAccessType = _cursor.getColumnIndexOrThrow("mediaAccessType");
            final int _cursorIndexOfOfflineEntryKey = _cursor.getColumnIndexOrThrow("offlineEntryKey");
            final int _cursorIndexOfPopId = _cursor.getColumnIndexOrThrow("popId");
            final int _cursorIndexOfProviderName = _cursor.getColumnIndexOrThrow("providerName");
            final int _cursorIndexOfRegion = _cursor.getColumnIndexOrThrow("region");
            final int _cursorIndexOfSiteAddress = _cursor.getColumnIndexOrThrow("siteAddress");
            final int _cursorIndexOfSiteDescription = _cursor.getColumnIndexOrThrow("siteDescription");
            final int _cursorIndexOfSiteName = _cursor.getColumnIndexOrThrow("siteName");
            final int _cursorIndexOfSiteType = _cursor.getColumnIndexOrThrow("siteType");
            final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
            final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
            final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
            final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
            final int _cursorIndexOfZomGid = _cursor.getColumnIndexOrThrow("zomGid");
            final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
            // The list is pre-sized to the row count, so adding rows never grows its backing
            // array.
            final List<LSHotspotEntity> _result = new ArrayList<LSHotspotEntity>(_cursor.getCount());
            // moveToNext steps from before the first row and returns false after the last, so each
            // row is visited exactly once and an empty result skips the loop.
            while (_cursor.moveToNext()) {
                final LSHotspotEntity _item;
                // A fresh entity is built for each row and filled only through setters, so no two
                // list elements share state.
                _item = new LSHotspotEntity();
                final String _tmpUid;
                // Text columns come back through getString, so a NULL stored by bind becomes null
                // again on the entity.
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final String _tmpCity;
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
                _item.setCity(_tmpCity);
                final String _tmpCountry;
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                _item.setCountry(_tmpCountry);
                final String _tmpCustomerId;
                _tmpCustomerId = _cursor.getString(_cursorIndexOfCustomerId);
                _item.setCustomerId(_tmpCustomerId);
                final String _tmpMacAddress;
                _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
                _item.setMacAddress(_tmpMacAddress);
                final String _tmpMapSearchName;
                _tmpMapSearchName = _cursor.getString(_cursorIndexOfMapSearchName);
                _item.setMapSearchName(_tmpMapSearchName);
                final String _tmpMediaAccessType;
                _tmpMediaAccessType = _cursor.getString(_cursorIndexOfMediaAccessType);
                _item.setMediaAccessType(_tmpMediaAccessType);
                final String _tmpOfflineEntryKey;
                _tmpOfflineEntryKey = _cursor.getString(_cursorIndexOfOfflineEntryKey);
                _item.setOfflineEntryKey(_tmpOfflineEntryKey);
                final String _tmpPopId;
                _tmpPopId = _cursor.getString(_cursorIndexOfPopId);
                _item.setPopId(_tmpPopId);
                final String _tmpProviderName;
                _tmpProviderName = _cursor.getString(_cursorIndexOfProviderName);
                _item.setProviderName(_tmpProviderName);
                final String _tmpRegion;
                _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
                _item.setRegion(_tmpRegion);
                final String _tmpSiteAddress;
                _tmpSiteAddress = _cursor.getString(_cursorIndexOfSiteAddress);
                _item.setSiteAddress(_tmpSiteAddress);
                final String _tmpSiteDescription;
                _tmpSiteDescription = _cursor.getString(_cursorIndexOfSiteDescription);
                _item.setSiteDescription(_tmpSiteDescription);
                final String _tmpSiteName;
                _tmpSiteName = _cursor.getString(_cursorIndexOfSiteName);
                _item.setSiteName(_tmpSiteName);
                final String _tmpSiteType;
                _tmpSiteType = _cursor.getString(_cursorIndexOfSiteType);
                _item.setSiteType(_tmpSiteType);
                final String _tmpSsid;
                _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                _item.setSsid(_tmpSsid);
                final String _tmpState;
                _tmpState = _cursor.getString(_cursorIndexOfState);
                _item.setState(_tmpState);
                final double _tmpLatitude;
                // Numeric columns are read with the same types the adapter bound them with (double
                // for coordinates and distance, int for zomGid).
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.setLatitude(_tmpLatitude);
                final double _tmpLongitude;
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.setLongitude(_tmpLongitude);
                final int _tmpZomGid;
                _tmpZomGid = _cursor.getInt(_cursorIndexOfZomGid);
                _item.setZomGid(_tmpZomGid);
                final double _tmpDistance;
                _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
                _item.setDistance(_tmpDistance);
                _result.add(_item);
            }
            // The returned ArrayList is new on every call; the cursor is already closed by the
            // time the caller uses it.
            return _result;
        } finally {
            // Closing the cursor frees its result window; it is done before the query is released.
            _cursor.close();
            // release hands the query object back to Room's pool so later acquire calls can reuse
            // it.
            _statement.release();
        }
    }

    /**
     * Bounding-box lookup. For a box spanning latitudes 10 to 11 and longitudes 20 to 21, pass
     * (11, 20, 10, 21).
     */
    @Override
    public List<LSHotspotEntity> getNearbyHotspots(final double maxLatitude, final double minLongitude,
            final double minLatitude, final double maxLongitude, final String accessType,
            final String hotspotType, final int locationsCount) {
        // All four bounds are strict, so a hotspot lying exactly on an edge is left out: with the
        // box (11, 20, 10, 21), a row at latitude 11 or longitude 20 is not returned, and a box
        // whose minimum is not below its maximum matches nothing. Both LIKE filters use the
        // strings exactly as passed, so callers must supply any % or _ wildcards; a plain string
        // matches only equal text, ignoring ASCII case. With no ORDER BY, the query does not
        // define which rows survive the LIMIT.
        final String _sql = "select * from LSHotspot WHERE latitude < ? AND longitude > ? AND latitude > ? AND longitude < ? AND mediaAccessType LIKE ? AND siteType LIKE ? LIMIT ?";
        // Seven arguments, one for each ? in the SQL. The parameters are bound in their declared
        // order, which is also the placeholder order, so reordering either one breaks the box.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
        int _argIndex = 1;
        // Position 1 is the upper latitude bound, used in latitude < ?.
        _statement.bindDouble(_argIndex, maxLatitude);
        _argIndex = 2;
        // Position 2 is the lower longitude bound, used in longitude > ?.
        _statement.bindDouble(_argIndex, minLongitude);
        _argIndex = 3;
        // Position 3 is the lower latitude bound; passing the two latitudes the other way round
        // gives an empty box rather than an error.
        _statement.bindDouble(_argIndex, minLatitude);
        _argIndex = 4;
        // Position 4 is the upper longitude bound, used in longitude < ?.
        _statement.bindDouble(_argIndex, maxLongitude);
        _argIndex = 5;
        // A null accessType is bound as SQL NULL, and LIKE NULL yields NULL, so the whole query
        // then returns no rows instead of ignoring the filter. Passing "%" matches every non-null
        // mediaAccessType, but rows whose column is NULL never match.
        if (accessType == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, accessType);
        }
        _argIndex = 6;
        // hotspotType follows the same rule against siteType: null matches nothing, and even "%"
        // excludes rows whose siteType is NULL.
        if (hotspotType == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, hotspotType);
        }
        _argIndex = 7;
        // locationsCount caps the number of rows: SQLite returns no rows for 0 and treats a
        // negative limit as no limit, so -1 returns every row inside the box.
        _statement.bindLong(_argIndex, locationsCount);
        // The query runs only after all seven positions are bound; any position left unbound would
        // act as NULL.
        final Cursor _cursor = __db.query(_statement);
        try {
            // select * returns every column, so the same 21 names resolve here and the mapping
            // matches loadLSHotspot field for field.
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
            final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
            final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customerId");
            final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
            final int _cursorIndexOfMapSearchName = _cursor.getColumnIndexOrThrow("mapSearchName");
            final int _cursorIndexOfMediaAccessType = _cursor.getColumnIndexOrThrow("mediaAccessType");
            final int _cursorIndexOfOfflineEntryKey = _cursor.getColumnIndexOrThrow("offlineEntryKey");
            final int _cursorIndexOfPopId = _cursor.getColumnIndexOrThrow("popId");
            final int _cursorIndexOfProviderName = _cursor.getColumnIndexOrThrow("providerName");
            final int _cursorIndexOfRegion = _cursor.getColumnIndexOrThrow("region");
            final int _cursorIndexOfSiteAddress = _cursor.getColumnIndexOrThrow("siteAddress");
            final int _cursorIndexOfSiteDescription = _cursor.getColumnIndexOrThrow("siteDescription");
            final int _cursorIndexOfSiteName = _cursor.getColumnIndexOrThrow("siteName");
            final int _cursorIndexOfSiteType = _cursor.getColumnIndexOrThrow("siteType");
            final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
            final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
            final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
            final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
            final int _cursorIndexOfZomGid = _cursor.getColumnIndexOrThrow("zomGid");
            final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
            // Sized to the row count after LIMIT, which is at most locationsCount when the limit
            // is non-negative.
            final List<LSHotspotEntity> _result = new ArrayList<LSHotspotEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final LSHotspotEntity _item;
                _item = new LSHotspotEntity();
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final String _tmpCity;
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
                _item.setCity(_tmpCity);
                final String _tmpCountry;
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                _item.setCountry(_tmpCountry);
                final String _tmpCustomerId;
                _tmpCustomerId = _cursor.getString(_cursorIndexOfCustomerId);
                _item.setCustomerId(_tmpCustomerId);
                final String _tmpMacAddress;
                _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
                _item.setMacAddress(_tmpMacAddress);
                final String _tmpMapSearchName;
                _tmpMapSearchName = _cursor.getString(_cursorIndexOfMapSearchName);
                _item.setMapSearchName(_tmpMapSearchName);
                final String _tmpMediaAccessType;
                _tmpMediaAccessType = _cursor.getString(_cursorIndexOfMediaAccessType);
                _item.setMediaAccessType(_tmpMediaAccessType);
                final String _tmpOfflineEntryKey;
                _tmpOfflineEntryKey = _cursor.getString(_cursorIndexOfOfflineEntryKey);
                _item.setOfflineEntryKey(_tmpOfflineEntryKey);
                final String _tmpPopId;
                _tmpPopId = _cursor.getString(_cursorIndexOfPopId);
                _item.setPopId(_tmpPopId);
                final String _tmpProviderName;
                _tmpProviderName = _cursor.getString(_cursorIndexOfProviderName);
                _item.setProviderName(_tmpProviderName);
                final String _tmpRegion;
                _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
                _item.setRegion(_tmpRegion);
                final String _tmpSiteAddress;
                _tmpSiteAddress = _cursor.getString(_cursorIndexOfSiteAddress);
                _item.setSiteAddress(_tmpSiteAddress);
                final String _tmpSiteDescription;
                _tmpSiteDescription = _cursor.getString(_cursorIndexOfSiteDescription);
                _item.setSiteDescription(_tmpSiteDescription);
                final String _tmpSiteName;
                _tmpSiteName = _cursor.getString(_cursorIndexOfSiteName);
                _item.setSiteName(_tmpSiteName);
                final String _tmpSiteType;
                _tmpSiteType = _cursor.getString(_cursorIndexOfSiteType);
                _item.setSiteType(_tmpSiteType);
                final String _tmpSsid;
                _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                _item.setSsid(_tmpSsid);
                final String _tmpState;
                _tmpState = _cursor.getString(_cursorIndexOfState);
                _item.setState(_tmpState);
                final double _tmpLatitude;
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.setLatitude(_tmpLatitude);
                final double _tmpLongitude;
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.setLongitude(_tmpLongitude);
                final int _tmpZomGid;
                _tmpZomGid = _cursor.getInt(_cursorIndexOfZomGid);
                _item.setZomGid(_tmpZomGid);
                final double _tmpDistance;
                _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
                _item.setDistance(_tmpDistance);
                _result.add(_item);
            }
            // Rows keep cursor order; the list is not sorted by distance or by nearness to the
            // centre of the box.
            return _result;
        } finally {
            // The cursor is closed before the query is released, on both the normal and the
            // exception path.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns rows whose ssid, mapSearchName, siteName, city or siteAddress matches keyword under
     * LIKE; a row appears once even if several of those columns match.
     */
    @Override
    public List<LSHotspotEntity> getSelectOfflineLSHotSpots(final String keyword) {
        // The conditions are OR-ed, so one matching column is enough, and a NULL in the other
        // columns does not exclude the row. keyword is the whole pattern: "cafe" matches only text
        // equal to cafe ignoring ASCII case, while "%cafe%" matches any of the five columns that
        // contain it.
        final String _sql = "select * FROM LSHotspot WHERE ssid LIKE ? OR mapSearchName LIKE ? OR siteName LIKE ? OR city LIKE ? OR siteAddress LIKE ?";
        // Five placeholders; the same keyword is bound at each one, because positional ?
        // parameters cannot share a value.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
        int _argIndex = 1;
        // A null keyword binds NULL at all five positions, so every condition is NULL and the
        // search returns an empty list.
        if (keyword == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyword);
        }
        _argIndex = 2;
        if (keyword == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyword);
        }
        _argIndex = 3;
        if (keyword == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyword);
        }
        _argIndex = 4;
        if (keyword == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyword);
        }
        _argIndex = 5;
        if (keyword == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyword);
        }
        // Positions 1 to 5 are all bound before the query runs; searching one more column means
        // raising the count passed to acquire and binding one more copy.
        final Cursor _cursor = __db.query(_statement);
        try {
            // Columns are found by name rather than by their position in select *, so the mapping
            // does not depend on the table's column order.
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
            final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
            final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customerId");
            final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
            final int _cursorIndexOfMapSearchName = _cursor.getColumnIndexOrThrow("mapSearchName");
            final int _cursorIndexOfMediaAccessType = _cursor.getColumnIndexOrThrow("mediaAccessType");
            final int _cursorIndexOfOfflineEntryKey = _cursor.getColumnIndexOrThrow("offlineEntryKey");
            final int _cursorIndexOfPopId = _cursor.getColumnIndexOrThrow("popId");
            final int _cursorIndexOfProviderName = _cursor.getColumnIndexOrThrow("providerName");
            final int _cursorIndexOfRegion = _cursor.getColumnIndexOrThrow("region");
            final int _cursorIndexOfSiteAddress = _cursor.getColumnIndexOrThrow("siteAddress");
            final int _cursorIndexOfSiteDescription = _cursor.getColumnIndexOrThrow("siteDescription");
            final int _cursorIndexOfSiteName = _cursor.getColumnIndexOrThrow("siteName");
            final int _cursorIndexOfSiteType = _cursor.getColumnIndexOrThrow("siteType");
            final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
            final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
            final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
            final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
            final int _cursorIndexOfZomGid = _cursor.getColumnIndexOrThrow("zomGid");
            final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
            // The list is sized for every matching row, since this query has no LIMIT.
            final List<LSHotspotEntity> _result = new ArrayList<LSHotspotEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final LSHotspotEntity _item;
                _item = new LSHotspotEntity();
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final String _tmpCity;
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
                _item.setCity(_tmpCity);
                final String _tmpCountry;
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                _item.setCountry(_tmpCountry);
                final String _tmpCustomerId;
                _tmpCustomerId = _cursor.getString(_cursorIndexOfCustomerId);
                _item.setCustomerId(_tmpCustomerId);
                final String _tmpMacAddress;
                _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
                _item.setMacAddress(_tmpMacAddress);
                final String _tmpMapSearchName;
                _tmpMapSearchName = _cursor.getString(_cursorIndexOfMapSearchName);
                _item.setMapSearchName(_tmpMapSearchName);
                final String _tmpMediaAccessType;
                _tmpMediaAccessType = _cursor.getString(_cursorIndexOfMediaAccessType);
                _item.setMediaAccessType(_tmpMediaAccessType);
                final String _tmpOfflineEntryKey;
                _tmpOfflineEntryKey = _cursor.getString(_cursorIndexOfOfflineEntryKey);
                _item.setOfflineEntryKey(_tmpOfflineEntryKey);
                final String _tmpPopId;
                _tmpPopId = _cursor.getString(_cursorIndexOfPopId);
                _item.setPopId(_tmpPopId);
                final String _tmpProviderName;
                _tmpProviderName = _cursor.getString(_cursorIndexOfProviderName);
                _item.setProviderName(_tmpProviderName);
                final String _tmpRegion;
                _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
                _item.setRegion(_tmpRegion);
                final String _tmpSiteAddress;
                _tmpSiteAddress = _cursor.getString(_cursorIndexOfSiteAddress);
                _item.setSiteAddress(_tmpSiteAddress);
                final String _tmpSiteDescription;
                _tmpSiteDescription = _cursor.getString(_cursorIndexOfSiteDescription);
                _item.setSiteDescription(_tmpSiteDescription);
                final String _tmpSiteName;
                _tmpSiteName = _cursor.getString(_cursorIndexOfSiteName);
                _item.setSiteName(_tmpSiteName);
                final String _tmpSiteType;
                _tmpSiteType = _cursor.getString(_cursorIndexOfSiteType);
                _item.setSiteType(_tmpSiteType);
                final String _tmpSsid;
                _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                _item.setSsid(_tmpSsid);
                final String _tmpState;
                _tmpState = _cursor.getString(_cursorIndexOfState);
                _item.setState(_tmpState);
                final double _tmpLatitude;
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.setLatitude(_tmpLatitude);
                final double _tmpLongitude;
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.setLongitude(_tmpLongitude);
                final int _tmpZomGid;
                _tmpZomGid = _cursor.getInt(_cursorIndexOfZomGid);
                _item.setZomGid(_tmpZomGid);
                final double _tmpDistance;
                _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
                _item.setDistance(_tmpDistance);
                _result.add(_item);
            }
            // With no ORDER BY and no LIMIT, every match comes back in SQLite's order; "%" returns
            // each row that has a non-null value in at least one of the five columns.
            return _result;
        } finally {
            // The cursor is closed and the query released even if mapping a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every row of LSHotspot, the same result as loadLSHotspot, whose SQL differs only in
     * the case of FROM.
     */
    @Override
    public List<LSHotspotEntity> loadAllLSHotspots() {
        // Unfiltered and unlimited, so the whole table is loaded into memory as entities in one
        // call.
        final String _sql = "select * FROM LSHotspot";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Runs synchronously on the caller's thread and needs no arguments, matching the zero
        // count given to acquire.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
            final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
            final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customerId");
            final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
            final int _cursorIndexOfMapSearchName = _cursor.getColumnIndexOrThrow("mapSearchName");
            final int _cursorIndexOfMediaAccessType = _cursor.getColumnIndexOrThrow("mediaAccessType");
            final int _cursorIndexOfOfflineEntryKey = _cursor.getColumnIndexOrThrow("offlineEntryKey");
            final int _cursorIndexOfPopId = _cursor.getColumnIndexOrThrow("popId");
            final int _cursorIndexOfProviderName = _cursor.getColumnIndexOrThrow("providerName");
            final int _cursorIndexOfRegion = _cursor.getColumnIndexOrThrow("region");
            final int _cursorIndexOfSiteAddress = _cursor.getColumnIndexOrThrow("siteAddress");
            final int _cursorIndexOfSiteDescription = _cursor.getColumnIndexOrThrow("siteDescription");
            final int _cursorIndexOfSiteName = _cursor.getColumnIndexOrThrow("siteName");
            final int _cursorIndexOfSiteType = _cursor.getColumnIndexOrThrow("siteType");
            final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
            final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
            final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
            final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
            final int _cursorIndexOfZomGid = _cursor.getColumnIndexOrThrow("zomGid");
            final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
            // Sized for every row of the table before the loop starts.
            final List<LSHotspotEntity> _result = new ArrayList<LSHotspotEntity>(_cursor.getCount());
            // Each pass builds one entity per row with the same 21-column mapping used by the
            // other read methods.
            while (_cursor.moveToNext()) {
                final LSHotspotEntity _item;
                _item = new LSHotspotEntity();
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final String _tmpCity;
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
                _item.setCity(_tmpCity);
                final String _tmpCountry;
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                _item.setCountry(_tmpCountry);
                final String _tmpCustomerId;
                _tmpCustomerId = _cursor.getString(_cursorIndexOfCustomerId);
                _item.setCustomerId(_tmpCustomerId);
                final String _tmpMacAddress;
                _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
                _item.setMacAddress(_tmpMacAddress);
                final String _tmpMapSearchName;
                _tmpMapSearchName = _cursor.getString(_cursorIndexOfMapSearchName);
                _item.setMapSearchName(_tmpMapSearchName);
                final String _tmpMediaAccessType;
                _tmpMediaAccessType = _cursor.getString(_cursorIndexOfMediaAccessType);
                _item.setMediaAccessType(_tmpMediaAccessType);
                final String _tmpOfflineEntryKey;
                _tmpOfflineEntryKey = _cursor.getString(_cursorIndexOfOfflineEntryKey);
                _item.setOfflineEntryKey(_tmpOfflineEntryKey);
                final String _tmpPopId;
                _tmpPopId = _cursor.getString(_cursorIndexOfPopId);
                _item.setPopId(_tmpPopId);
                final String _tmpProviderName;
                _tmpProviderName = _cursor.getString(_cursorIndexOfProviderName);
                _item.setProviderName(_tmpProviderName);
                final String _tmpRegion;
                _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
                _item.setRegion(_tmpRegion);
                final String _tmpSiteAddress;
                _tmpSiteAddress = _cursor.getString(_cursorIndexOfSiteAddress);
                _item.setSiteAddress(_tmpSiteAddress);
                final String _tmpSiteDescription;
                _tmpSiteDescription = _cursor.getString(_cursorIndexOfSiteDescription);
                _item.setSiteDescription(_tmpSiteDescription);
                final String _tmpSiteName;
                _tmpSiteName = _cursor.getString(_cursorIndexOfSiteName);
                _item.setSiteName(_tmpSiteName);
                final String _tmpSiteType;
                _tmpSiteType = _cursor.getString(_cursorIndexOfSiteType);
                _item.setSiteType(_tmpSiteType);
                final String _tmpSsid;
                _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                _item.setSsid(_tmpSsid);
                final String _tmpState;
                _tmpState = _cursor.getString(_cursorIndexOfState);
                _item.setState(_tmpState);
                final double _tmpLatitude;
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.setLatitude(_tmpLatitude);
                final double _tmpLongitude;
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.setLongitude(_tmpLongitude);
                final int _tmpZomGid;
                _tmpZomGid = _cursor.getInt(_cursorIndexOfZomGid);
                _item.setZomGid(_tmpZomGid);
                final double _tmpDistance;
                _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
                _item.setDistance(_tmpDistance);
                _result.add(_item);
            }
            // An empty table yields an empty list, never null.
            return _result;
        } finally {
            _cursor.close();
            // Returns the pooled query object for reuse once the cursor is closed.
            _statement.release();
        }
    }
}
