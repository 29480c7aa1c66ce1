/*
 * Holds one shared Room LoginHistoryDatabase backed by "login-history.db". The private constructor
 * opens the database once and registers a version 1 to 2 migration, which rebuilds amionHistory
 * with NOT NULL columns and a timestamp primary key and copies the old rows across. getDb hands
 * the database to callers, and performMaintenance deletes rows through the DAO once the database
 * file grows to a configured size.
 */
package com.sollevel.conn.database;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import android.content.Context;

import app.core.DimenIds;
import app.util.Logger;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionDatabase
{
    private LoginHistoryDatabase database;
    /**
     * compareAndSet lets the body of openDatabase run at most once per instance.
     */
    private final AtomicBoolean notCreated = new AtomicBoolean(true);
    private static ConnectionDatabase instance;
    /**
     * Static, so performMaintenance reuses the context that the first getInstance call supplied.
     */
    private static Context appContext;

    private ConnectionDatabase(Context context)
    {
        appContext = context;
        openDatabase();
    }

    private void openDatabase() {
        if (!notCreated.compareAndSet(true, false)) {
            return;
        }

        final RoomDatabase.Builder<LoginHistoryDatabase> databaseBuilder = Room.databaseBuilder(appContext, LoginHistoryDatabase.class, "login-history.db");
        databaseBuilder.addMigrations(migration1To2);
        databaseBuilder.allowMainThreadQueries();
        database = databaseBuilder.build();
        // Running a count query forces Room to open the database, so any pending migration runs
        // here at construction rather than on first use.
        Logger.i("SMC.AmIOnDatabaseCreator", "Login history table count : " + database.getLoginHistoryDao().getAllCount());
    }

    /**
     * SQLite's ALTER TABLE cannot add NOT NULL constraints or a primary key, so the table is
     * renamed, recreated and refilled. Failures are logged and not rethrown.
     */
    private final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                Logger.i("SMC.AmIOnDatabaseCreator", "Migration started from 1 to 2");
                //Rename table name
                database.execSQL("ALTER TABLE amionHistory RENAME TO amionHistoryTemp");
                Logger.i("SMC.AmIOnDatabaseCreator", "Rename table to amionHistoryTemp");

                //Create table amionHistory
                database.execSQL("CREATE TABLE amionHistory ('timestamp' INTEGER NOT NULL,'clocHash' TEXT,'klocHash' TEXT," +
                "'authMethod' TEXT,'ssid' TEXT,'errorCode' INTEGER NOT NULL,'ttl' INTEGER NOT NULL,Primary Key ('timestamp'))");
                Logger.i("SMC.AmIOnDatabaseCreator", "Created table amionHistory");
                //copy records from amionHistoryTemp to amionHistory where timestamp and errorcode and ttl not null
                copyDataFromTempTable(database);
            } catch (Exception e) {
                Logger.e("SMC.AmIOnDatabaseCreator", "Migration failed from 1 to 2 " + e);
            }
        }
    };

    private void copyDataFromTempTable(SupportSQLiteDatabase database){
        try {
            // SELECT * relies on the old table's column order matching the insert column list.
            // Rows with a null timestamp, errorCode or ttl are skipped because the new table
            // rejects them.
            database.execSQL("INSERT INTO amionHistory ('timestamp','clocHash','klocHash','authMethod','ssid','errorCode','ttl') " +
                    "SELECT * FROM amionHistoryTemp WHERE `timestamp` IS NOT NULL AND `errorCode` IS NOT NULL AND `ttl` IS NOT NULL");
            Logger.i("SMC.AmIOnDatabaseCreator","Inserted data to amionHistory");

            //DROP amionHistoryTemp table
            database.execSQL("DROP TABLE amionHistoryTemp");
            Logger.i("SMC.AmIOnDatabaseCreator","Drop table amionHistory");

            Logger.i("SMC.AmIOnDatabaseCreator", "Migration completed from 1 to 2");
        } catch (Exception e) {
            Logger.e("SMC.AmIOnDatabaseCreator", "Migration failed from 1 to 2 :" + e);
        }
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static ConnectionDatabase getInstance(Context context)
    {
        if (instance == null)
        {
            instance =  new ConnectionDatabase(context);
        }
        return instance;
    }

    public LoginHistoryDatabase getDb() {
        return database;
    }

    public void performMaintenance() {
        File databaseFile = appContext.getDatabasePath("login-history.db");
        final String databaseFilePath = databaseFile.getAbsolutePath();
        final File file = new File(databaseFilePath);
        final long length = file.length();
        final long dbMaxSize = appContext.getResources().getInteger(DimenIds.amion_db_max_size);
        // The byte length is compared directly with the resource value; a missing file has length
        // 0, so no delete happens.
        if (length >= dbMaxSize){
            database.getLoginHistoryDao().deleteLowPrioErrorCodes(18100);
        }
    }
}
