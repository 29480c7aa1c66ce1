/*
 * Opens the "networks" SQLite database at version 2. onCreate runs networks.sql from the assets.
 * onUpgrade runs upgrades_N.sql for each version from the old one plus one up to the new one. Each
 * script runs one line per statement inside a transaction. A missing upgrade script is logged and
 * skipped, while other read errors become a RuntimeException after the transaction ends. The
 * Context is held weakly and must still be reachable when the database is created or upgraded.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvirio.hotspot.core.Hotspot;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

/**
 * Opens the scan list (networks) database, creating and upgrading it from the
 * SQL scripts in the assets.
 * 
 */
class ScanListDatabase extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "networks";
  private static final int DATABASE_VERSION = 2;
  /**
   * A weak reference keeps the helper from holding the Context alive; get() returns null once the
   * Context is collected.
   */
  private WeakReference<Context> mContext;
  final ScanList scanList;

  public ScanListDatabase(ScanList _scanList, Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    scanList = _scanList;
    mContext = new WeakReference<Context>(context);
  }

  private void applyUpgrade(SQLiteDatabase db, int version) {
    try {
      // Upgrading from 1 to 2 opens "upgrades_2.sql".
      String file = String.format("upgrades_%d.sql", version);
      InputStream is = mContext.get().getResources().getAssets().open(file);
      BufferedReader bf = new BufferedReader(new InputStreamReader(is));
      String stmt;

      db.beginTransaction();

      try {
        // Each line must be one whole SQL statement, since execSQL runs one statement at a time.
        while ((stmt = bf.readLine()) != null) {
          Hotspot.hotspotLog("ScanList", "Executing: " + stmt);
          db.execSQL(stmt);
        }
        // If any execSQL throws, this line is skipped and endTransaction rolls back every
        // statement of the script.
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } catch (FileNotFoundException e) {
      // A version with no script (none ships for version 2) has nothing to apply.
      Hotspot.hotspotLog("ScanList", "No upgrade script for scan list (networks) database: "
          + e.toString());
    } catch (IOException e) {
      Hotspot.hotspotLog("ScanList", "Exception upgrading scan list (networks) database: "
          + e.toString());
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Hotspot.hotspotLog("ScanList", "ScanListDatabase onCreate()");

    try {
      InputStream is = mContext.get().getResources().getAssets().open(
          "networks.sql");
      BufferedReader bf = new BufferedReader(new InputStreamReader(is));
      String stmt;

      db.beginTransaction();

      try {
        while ((stmt = bf.readLine()) != null) {
          Hotspot.hotspotLog("ScanList", "Executing: " + stmt);
          db.execSQL(stmt);
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } catch (IOException e) {
      Hotspot.hotspotLog("ScanList", "Exception creating scan list (networks) database: "
          + e.toString());
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
    Hotspot.hotspotLog("ScanList", String.format(
        "onUpgrade called for %d -> %d", oldv, newv));

    // With oldv 1 and newv 2 only version 2 is applied; larger jumps apply each script in
    // ascending order.
    for (int i = (oldv + 1); i <= newv; i++) {
      applyUpgrade(db, i);
    }
  }
}
