/*
 * Reads FHIS v2 configuration blobs and a version row from the SQLite file fhis21.sqlite through
 * one shared instance that getInstance creates. Building that instance subscribes a provisioning
 * listener. After a successful provisioning that is not a startup run, the listener looks in
 * sqlite_master for the fhis_v2_config table and, if the table is absent, asks ProvisionManager
 * for an update five seconds later on a background thread. createConfigByID and createConfigBySSID
 * read blob_val and blob_id rows, decode them as UTF-8 text and keep only the configs whose parsed
 * fhisConfig is non-empty. getVersion builds a query-string fragment from the first fhis_version
 * row.
 */
package com.sollevel.auth.fhis.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.activation.ProvisionManager;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.util.TextUtil;

import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Fhis2DbHelper {
  
  /**
   * Opens fhis21.sqlite on first use; every query method here gets its database from it, and
   * close() closes it.
   */
  private Fhis2OpenHelper dbHelper;
  private static Fhis2DbHelper instance;  
  /**
   * Public static monitor; in this class only getVersion synchronizes on it, while both
   * createConfig methods read without it.
   */
  public static final Object lock = new Object();
  private final Context context; 
  
  /**
   * Kept in a field so the same object can be passed to unsubscribe once the table check has run.
   */
  private final ProvisionListener provisionListener = new ProvisionListener();  
    private class ProvisionListener extends OMEventReceiver<OMProvisionEvent> {
      @Override
      public void onEvent(OMProvisionEvent event) {
          // Only a completed, successful, non-startup provisioning triggers the check; any other
          // event is ignored and the listener stays subscribed.
          if (event.getOperationState() == ProvisionManager.ProvisionState.PROVISION_COMPLETED
              && event.getResult() == ProvisionManager.ProvisionResult.SUCCESS 
              && !event.isStartUp()) { // provisioning finished successfully outside of startup

              try {
                  SQLiteDatabase freshDB = dbHelper.getReadableDatabase();
                  boolean hasFhis2Table = hasFhis2Table(freshDB);
                  if (!hasFhis2Table) {
                    ConnectionLog.info("SMC.FHIS2DBHelper", "FHIS2 Table not present after activation! Triggering delayed update");
                    scheduleDelayedUpdate();
                  }
                  else {
                    ConnectionLog.info("SMC.FHIS2DBHelper", "FHIS2 table present");
                }
                  // Unsubscribing sits inside the try, after the check, so the check runs once per
                  // successful pass; if opening or querying throws, the listener stays subscribed
                  // and runs again on the next qualifying event.
                  EventCenter.getInstance().unsubscribe(provisionListener);
              }
              catch (Exception e) {
                ConnectionLog.error("SMC.FHIS2DBHelper", e.getMessage());
              }
          } 
      }
  }
  
 
  /**
   * Starts a new HandlerThread on each call and posts one empty message to it; after 5000 ms the
   * callback calls ProvisionManager.doUpdate with the context stored at construction.
   */
  private void scheduleDelayedUpdate() {
    HandlerThread handlerThread = new HandlerThread("DelayedProfileUpdate");
    handlerThread.start();
  
    Handler handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        ProvisionManager.getInstance(context).doUpdate();
        return true;
      }
    });
  
  handler.sendEmptyMessageDelayed(0, 5000);
  }
  
  /**
   * Looks the table name up in sqlite_master; returns true only when the cursor exists and holds
   * at least one row, so a null cursor counts as no table.
   */
  private boolean hasFhis2Table(SQLiteDatabase db) {
    String fhis2TableName = "fhis_v2_config";
    String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = " + "'" + fhis2TableName + "'";    
    Cursor cursor = db.rawQuery(query, null);
    if (cursor != null) {
        int count = cursor.getCount();

        cursor.close();
        
        if (count > 0) {
            return true;
        }
    }
    return false;
}
  
  /**
   * Schema version 1; onCreate and onUpgrade only log and create no tables, so the tables read
   * below must already be in the file, and a read from a missing table throws into the callers'
   * catch blocks.
   */
  private static class Fhis2OpenHelper extends SQLiteOpenHelper  
  {
    Fhis2OpenHelper(Context context) {
      super(context, "fhis21.sqlite", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
      ConnectionLog.debug("SMC.FHIS2DBHelper", "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
      ConnectionLog.info("SMC.FHIS2DBHelper", "onUpgrade");
    }
  }

  /**
   * Stores the context for the delayed update and subscribes the listener, so provisioning events
   * are watched as soon as the first getInstance call builds the instance.
   */
  private Fhis2DbHelper(Context context) {
    this.context = context;
    dbHelper = new Fhis2OpenHelper(context);
    EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);         
  }

  public void close() {
    if (dbHelper != null) {
        dbHelper.close();
    }
  }


  /**
   * Synchronized lazy singleton: only the first call's context is used, and later arguments are
   * ignored.
   */
  public synchronized static Fhis2DbHelper getInstance(Context context) {
    if (null == instance) {
        instance = new Fhis2DbHelper(context);
    }
    return instance;
  }

  /**
   * Gets a List of FHISConfig objects for the given blob IDs
   * @param id
   * @return
   *  List<FHISConfig>
   */

  public List<FHISConfig> createConfigByID(List<Long> id) {
      List<FHISConfig> fhisConfigList = new ArrayList<FHISConfig>();
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      SQLiteDatabase db;
      String blob_val = "blob_val";
      String blob_id = "blob_id";
      // Example: ids [3, 7] give "... where blob_id in (3, 7)"; idListToSql runs here, before the
      // try, so anything it throws reaches the caller instead of the log.
      String query = "select distinct " + blob_val + ", " + blob_id + " from " + "fhis_v2_config"
              + " where " + blob_id
              + " in " + idListToSql(id);
      qb.setTables("fhis_v2_config");
      db = dbHelper.getReadableDatabase();
      Cursor c = null;
      try {
          c = db.rawQuery(query, null);
          if (c != null) {
              while (c.moveToNext()) {
                  // The blob bytes are decoded as UTF-8 text, then passed to parseJson with their
                  // blob_id and keyed as ID; configs whose fhisConfig map comes back empty are
                  // logged and left out.
                  String val = new String(c.getBlob(c.getColumnIndex(blob_val)), "UTF-8");
                  long blobID = c.getLong(c.getColumnIndex(blob_id));
                  FHISConfig config = FHISConfig.parseJson(blobID, val, FHISConfig.FhisConfigKeyType.ID);
                  // Validate if the object has data in it!
                  if (config.fhisConfig.size() > 0) {
                    ConnectionLog.info("SMC.FHIS2DBHelper", "Found blob through ID");
                    fhisConfigList.add(config);
                  }
                  else {                    
                    ConnectionLog.error("SMC.FHIS2DBHelper", "Found invalid blob for ", blobID);
                  }
              }
          }
      } catch (Exception e) {
          // Any failure ends the loop, but the configs collected before it are still returned.
          ConnectionLog.error("SMC.FHIS2DBHelper", e.getMessage());
      } finally {
          if (c != null) {
              c.close();
          }
      }
      return fhisConfigList;
  }
  
  /**
   * Gets a List of FHISConfig objects for the given Wifi SSID
   * @param wifiSSID
   * @return
   *  List<FHISConfig>
   */

  public List<FHISConfig> createConfigBySSID(String wifiSSID) {
    // Row handling matches createConfigByID, but rows are selected through the query builder with
    // a bound argument on the ssid column.
    List<FHISConfig> fhisConfigList = new ArrayList<FHISConfig>();
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      SQLiteDatabase db;
      String blob_val = "blob_val";
      String blob_id = "blob_id";
      qb.setTables("fhis_v2_config");
      db = dbHelper.getReadableDatabase();

      String[] projection = {
              blob_val,
              blob_id
      };

      String whereClause = "ssid like ?";
      // The SSID goes through TextUtil.asciiToHex, so the ssid column is compared by LIKE against
      // that converted form, not against the raw name.
      String[] whereArgs = {TextUtil.asciiToHex(wifiSSID)};

      String groupBy = null;
      String having = null;
      String sortOrder = null;

      Cursor c = null;
      try {
          c = qb.query(
                  db,            // The database to query
                  projection,    // The columns to return from the query
                  whereClause,   // The columns for the where clause
                  whereArgs,     // The values for the where clause
                  groupBy,       // don't group the rows
                  having,        // don't filter by row groups
                  sortOrder      // The sort order
          );
          if (c != null) {
              while (c.moveToNext()) {
                  String val = new String(c.getBlob(c.getColumnIndex(blob_val)), "UTF-8");
                  long blobID = c.getLong(c.getColumnIndex(blob_id));
                  // Rows whose blob_id is already in the list built by this call are skipped
                  // before parsing, so rows with blob_id 5, 5 and 9 produce two configs; the list
                  // starts empty on every call.
                  boolean alreadyFoundUsingID = false;
                  for (FHISConfig fhis : fhisConfigList) {
                    if (fhis.blobId == blobID) {
                      alreadyFoundUsingID = true;
                      break;
                    }
                  }
                  if (!alreadyFoundUsingID) {
                    FHISConfig config = FHISConfig.parseJson(blobID, val, FHISConfig.FhisConfigKeyType.SSID);
                    // Validate if the object has data in it!
                    if (config.fhisConfig.size() > 0) {
                      ConnectionLog.info("SMC.FHIS2DBHelper", "Found blob through SSID");
                      fhisConfigList.add(config);
                    }
                    else {                    
                      ConnectionLog.error("SMC.FHIS2DBHelper", "Found invalid blob for ", wifiSSID);
                    }
                  }
              }
          }
      } catch (Exception e) {
          ConnectionLog.error("SMC.FHIS2DBHelper", e.getMessage());
      } finally {
          if (c != null) {
              c.close();
          }
      }
    return fhisConfigList;
  }

  public String getVersion() {
      SQLiteDatabase db;
      Cursor c;
      int id = 0;
      int version = 0;
      String delimiter = ".V";
      final String query = "select * from " + "fhis_version";
      // Reads while holding lock; if the table is empty or missing, or the read throws, the
      // defaults 0, ".V" and 0 remain.
      synchronized (lock) {
          try {
            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(query, null);
            if (c != null) {
                if (c.moveToFirst()) {                           
                    id = c.getInt(c.getColumnIndex("id"));
                    delimiter = c.getString(c.getColumnIndex("delimiter"));
                    version = c.getInt(c.getColumnIndex("version"));
                }
                c.close();
            }            
        }
        catch (Exception e) {
            ConnectionLog.error("SMC.FHIS2DBHelper", e.getMessage());
        }
      }
      // Example: a first row with id 4, delimiter ".V" and version 12 gives "&fhisv2.1=4.V12";
      // with no row the result is "&fhisv2.1=0.V0".
      return "&fhisv2.1=" + id + delimiter + version;
  }  
  
  /**
   * Joins the IDs with ", " inside parentheses: [3, 7] gives "(3, 7)" and an empty list gives
   * "()".
   */
  private String idListToSql(List<Long> idList) {
    StringBuilder sql = new StringBuilder();
    sql.append("(");
    for (Iterator<Long> id = idList.iterator(); id.hasNext(); ) {
      sql.append(id.next().toString());
      if (id.hasNext()) {
        sql.append(", ");
      }
    }
    sql.append(")");
    return sql.toString();
  }  
}
