/*
 * Keeps one process-wide holder that builds the entitlement Room database file once and hands it
 * out through getDb.
 */
package com.sollevel.entitlements;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

public class EntitlementDatabaseHolder {
	private static Context appContext;
	private static EntitlementDatabaseHolder instance = null;

	private EntitlementDatabase database;
	// Ensures the database is only built once.
	private final AtomicBoolean initialized = new AtomicBoolean(true);

	private EntitlementDatabaseHolder(Context context) {
		appContext = context;
		openDatabase();
	}

	public EntitlementDatabase getDb() {
		return database;
	}

	public static EntitlementDatabaseHolder getInstance(Context context) {
		if (instance == null) {
			instance = new EntitlementDatabaseHolder(context);
		}
		return instance;
	}

	/**
	 * compareAndSet succeeds only on the first call and flips the flag to false, so later calls
	 * return without building a second database. Main-thread queries are allowed, so DAO calls do
	 * not have to be moved off the UI thread.
	 */
	private void openDatabase() {
		if (!(initialized.compareAndSet(true, false))) {
			return;
		}
		RoomDatabase.Builder<EntitlementDatabase> b = Room
				.databaseBuilder(appContext, EntitlementDatabase.class, "entitlement-info.db");
		b.allowMainThreadQueries();
		database = b.build();
	}

}
