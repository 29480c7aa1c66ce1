/*
 * Loads the FHIS footprint and action configuration for an SSID from fhis.sqlite through one
 * shared instance, and reports the fhis_version row. getFhisData picks a single fhis_config row.
 * parseBlob and parseFhisJson then turn that row's JSON into an FhisData, which maps regexes to
 * action ids and action ids to FhisAction objects and carries the raw text. Both public readers
 * hold the class-wide lock while they query.
 */
package com.sollevel.auth.fhis.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.sollevel.jsonlog.connection.ConnectionLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FhisDbHelper 
{
    private FhisOpenHelper dbHelper;
    private static FhisDbHelper instance;    
    /**
     * Public static monitor taken by getFhisData and getVersion; it is a different object from
     * Fhis2DbHelper.lock.
     */
    public static final Object lock = new Object();
    
    
    /**
     * Version 1; onCreate and onUpgrade only log, so fhis_config and fhis_version must already be
     * in the file for the reads to return rows.
     */
    private static class FhisOpenHelper extends SQLiteOpenHelper
    {
        
        FhisOpenHelper(Context context)
        {
            super(context, "fhis.sqlite", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) 
        {
            ConnectionLog.debug("SMC.FHISDBHelper","onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) 
        {
            ConnectionLog.info("SMC.FHISDBHelper","onUpgrade");
        }

    }
    
    private FhisDbHelper(Context context)
    {
        dbHelper = new FhisOpenHelper(context);        
    }
    
    public void close() 
    {
        if (dbHelper != null)
        {
            dbHelper.close();
        }
    }
    
    /**
     * Synchronized lazy singleton; only the first call's context opens the database.
     */
    public synchronized static FhisDbHelper getInstance(Context context)
    {
        if(null == instance)
        {
            instance = new FhisDbHelper(context);
        }
        return instance;
    }
    
    /*
     * Get the highest-level FHIS data from the DB whose ssid column matches the given value
     */
    public FhisData getFhisData(String uuid)
    {
        FhisData jsFhisData = null;
        synchronized (lock) {
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("fhis_config");
            // Selects the rows for the SSID with level up to 2, highest level first, and only the
            // first is used: if levels 1, 2 and 3 are present, the level 2 row is chosen.
            Cursor cursor = qb.query(db, new String[] { "config" }, "ssid = ? AND level <= ?", 
                    new String[] {uuid,String.valueOf(2)}, null, null, "level DESC");
            if(null != cursor)
            {
                if(cursor.moveToFirst())
                {
                    String blob = cursor.getString(cursor.getColumnIndex("config"));
                    jsFhisData = parseBlob(blob);
                    // A null result from parseBlob makes this call throw; the catch logs it and
                    // null is returned, just as when no row matches.
                    jsFhisData.setRawData(blob);
                    ConnectionLog.debug("SMC.FHISDBHelper", "jsFhisData=", jsFhisData.toString());
                }
                cursor.close();
            }
        }
        catch (Exception e) {
            ConnectionLog.warn("SMC.FHISDBHelper", e.getMessage());
        }
        }
        return jsFhisData;
    }

    /*
     * Parse the blob and store it in the data structure
     */
    private FhisData parseBlob(String blob)
    {
        // A null column value yields null without parsing; otherwise the result of parseFhisJson
        // is passed on, and that may itself be null.
        FhisData jsFhisData = null;
        if(null != blob) 
        {
            ConnectionLog.debug("SMC.FHISDBHelper", "blob=", blob);
            jsFhisData = parseFhisJson(blob);
        }
        return jsFhisData;
    }

   /**
     * Method for parsing Fhis JSON blob from Fhis DB
     * @param data
     * @return JsFhisData JsFhisData
     */
    private FhisData parseFhisJson(String data)
    {
        FhisData jsFhisData = new FhisData();
        try
        {
            // footprints and actions are both required arrays; if either is missing, getJSONArray
            // throws a JSONException, which is caught below.
            JSONObject jsonObject = new JSONObject(data);
            // parse for index JSON object
            JSONArray indexJsonArray = jsonObject.getJSONArray("footprints");

            if(null != indexJsonArray)
            {
                for (int i = 0; i < indexJsonArray.length(); i++)
                {
                    JSONObject fhisRegexJsonObject = indexJsonArray.getJSONObject(i);
                    if (null != fhisRegexJsonObject)
                    {
                        // Each footprint must carry regex and actionid; when a regex repeats,
                        // addRegexData keeps the first action id.
                        String regex = fhisRegexJsonObject.getString("regex");
                        String actionid = fhisRegexJsonObject.getString("actionid");
                        jsFhisData.addRegexData(regex, actionid);
                    }
                }
            }
            // parse for action JSON object
            JSONArray actionJsonArray = jsonObject.getJSONArray("actions");
            if(null != actionJsonArray)
            {
                for (int i = 0; i < actionJsonArray.length(); i++)
                {
                    JSONObject actionObject = actionJsonArray.getJSONObject(i);
                    FhisAction jsFhisAction = null;
                    String actionID = null;
                    if (null != actionObject)
                    {
                        actionID = actionObject.getString("id");
                        String actionType = actionObject.getString("actionType");
                        String action = actionObject.getString("action");
                        FhisActionResponse jsFhisActionResponse = null;
                        // response is optional; when it is present, type and regex are required,
                        // while success and failure default to empty strings through optString.
                        JSONObject actionResponseJsonObj = actionObject.optJSONObject("response");
                        if(null != actionResponseJsonObj)
                        {
                            String response_type = actionResponseJsonObj.getString("type");
                            String response_regex = actionResponseJsonObj.getString("regex");
                            String success = actionResponseJsonObj.optString("success");
                            String failure = actionResponseJsonObj.optString("failure");
                            
                            // At least one of success and failure must be non-empty; otherwise the
                            // whole parse stops and null is returned, discarding the footprints
                            // already read.
                            if ( !(success == null || success.length() == 0) || !(failure == null || failure.length() == 0))
                            {
                                jsFhisActionResponse = new FhisActionResponse(response_type, response_regex, success, failure);                                
                            }                                                       
                            else
                            {
                                ConnectionLog.error("SMC.FHISDBHelper",
                                        "No actionID for both success and failure! Something is wrong with the FHISDB!");
                                return null;
                            }
                        }
                        // method and respregex are optional and become empty strings when absent.
                        String method = actionObject.optString("method");
                        String respregex = actionObject.optString("respregex");
                        jsFhisAction = new FhisAction(actionType, action, jsFhisActionResponse, method, respregex);
                    }
                    // A repeated action id keeps its first FhisAction, because addActionData
                    // ignores later ones and null ids.
                    jsFhisData.addActionData(actionID, jsFhisAction);
                }
            }
        }
        catch (JSONException e)
        {
            // On a JSON error the partly filled FhisData is still returned, not null: valid
            // footprints followed by an action with no id keep the footprints and any earlier
            // actions.
            ConnectionLog.error("SMC.FHISDBHelper",
                    "JSONException:  parseFHISJsonBlob(data = ", data, ")");
        }
        return jsFhisData;
    }

    /**
     * Reads the first row of the fhis_version table.
     * 
     * @return '&fhisv2=' followed by the id, delimiter and version
     */
    public String getVersion()
    {
        int id = 0;
        int version = 0;
        String delimiter = ".V";

        final String query = ("select * from " + "fhis_version");
        // Same locking and defaults as the read in getFhisData; an empty or missing fhis_version
        // leaves id 0, delimiter ".V" and version 0.
        synchronized (lock) {
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery(query, null);
            if (null != c)
            {
                if (c.moveToFirst())
                {
                    id = c.getInt(c.getColumnIndex("id"));

                    delimiter = c.getString(c.getColumnIndex("delimiter"));

                    version = c.getInt(c.getColumnIndex("version"));
                }
                c.close();
            }
        }
        catch (Exception e)
        {
            ConnectionLog.error("SMC.FHISDBHelper", e.getMessage());
        }
        } // --- end of synchronized

        // Example: id 4, delimiter ".V" and version 12 give "&fhisv2=4.V12"; with no row the
        // result is "&fhisv2=0.V0".
        return "&fhisv2=" + id + delimiter + version;
    }

}
