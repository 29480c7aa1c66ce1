/*
 * Redirects where SQLite files are created. Every database path resolves into a "databases" folder
 * under the external files directory, which is made on first use, and both openOrCreateDatabase
 * overrides open the file at that resolved path.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Context whose databases live in the app's external files directory (the "external" history
 * database); where that is not there, the usual database directory is used.
 */
public class DatabaseContext extends ContextWrapper {

    public DatabaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        // This is null when external storage is not available, and then the normal internal path
        // is used instead.
        File dir = getBaseContext().getExternalFilesDir("databases");
        if (dir == null) {
            return super.getDatabasePath(name);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The mode flags are not used; only the resolved path and the factory count.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }
}
