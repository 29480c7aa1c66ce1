/*
 * Static persistence for Demeter records and session ids, all kept in one private
 * SharedPreferences file and written with commit(). A single record is stored as one JSON object
 * string, and a record list as a JSON array string. The append methods read that array back in
 * full, add one record and rewrite it. Readers return a default when a key is absent (null, -1, 0
 * or an empty list); the list readers return null when the stored JSON fails to parse. Each clear
 * method removes one key, except clearSessionIds, which removes both ids.
 */
package com.sollevel.demeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.util.TextUtil;

import com.sollevel.demeter.record.CellRecord;
import com.sollevel.demeter.record.SessionRecord;
import com.sollevel.demeter.record.SpeedRecord;
import com.sollevel.demeter.record.TunnelRecord;
import com.sollevel.jsonlog.activation.ActivationLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The preferences store for Demeter.
 *
 */
@SuppressLint("CommitPrefEdits") class DemeterPrefs {
    /**
     * Keys inside the single preferences file. List keys hold JSON arrays; last-record and session
     * keys hold one JSON object string.
     */
    private static final String PREF_KEY_BASE_SESSION_ID = "base_session_Id";
    private static final String PREF_KEY_SESSION_ID = "session_Id";
    private static final String PREF_KEY_CELL_RECORDS = "cell_records";
    private static final String PREF_KEY_VPN_RECORDS = "vpn_records";
    private static final String PREF_KEY_SESSION_RECORD = "session_record";
    /**
     * Name of the preferences file itself, not a key inside it.
     */
    private static final String PREF_KEY_SHARED_PREFERENCE = "demeter_usage_pref";
    private static final String PREF_KEY_HEARTBEAT_CELL_USAGES_TIMESTAMP = "heartbeat_cell_usages_timestamp";
    private static final String PREF_KEY_LAST_CELL_RECORD = "last_cell_record";
    private static final String PREF_KEY_INACTIVE_CELLULAR_RATING = "inactive_cellular_rating";
    private static final String PREF_KEY_INACTIVE_SPEED_RECORD = "inactive_speed_record";
    private static final String PREF_KEY_LAST_VPN_RECORD = "last_vpn_record";

    static void saveSessionRecord(Context context, SessionRecord sessionRecord) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
        // commit() writes synchronously on the calling thread, unlike apply().
        editor.putString(PREF_KEY_SESSION_RECORD, sessionRecord.getJSONObject().toString());
        editor.commit();
    }

    static void saveSessionIds(Context context, String sessionId, String baseSessionId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
        // Both ids go out in one commit, so they are written together.
        editor.putString(PREF_KEY_BASE_SESSION_ID, baseSessionId);
        editor.putString(PREF_KEY_SESSION_ID, sessionId);
        editor.commit();
    }

    static void saveLastVpnRecord(TunnelRecord tunnelRecord, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_KEY_LAST_VPN_RECORD, tunnelRecord.getJSONObject().toString());
        editor.commit();
    }

    static void saveHeartbeatCellTimestamp(Context context, long timestamp) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putLong(PREF_KEY_HEARTBEAT_CELL_USAGES_TIMESTAMP, timestamp);
        editor.commit();
    }

    static void saveInactiveSpeedRecords(Context context, List<SpeedRecord> speedRecords) {
        // A null list returns without touching the stored array; an empty list stores "[]".
        // Records whose JSON is null are dropped.
        if (null == speedRecords) {
            return;
        }

        JSONArray array = new JSONArray();
        for (SpeedRecord speedRecord : speedRecords) {
            JSONObject object = speedRecord.getJSONObject();
            if (null != object) {
                array.put(object);
            }
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_KEY_INACTIVE_SPEED_RECORD, array.toString());
        editor.commit();
    }

    static void saveInactiveCellularRating(Context context, int rating) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
        // getInactiveCellularRating returns -1 when nothing is stored here.
        editor.putInt(PREF_KEY_INACTIVE_CELLULAR_RATING, rating);
        editor.commit();
    }

    static void saveLastCellRecord(Context context, CellRecord record) {
        // Writes only when the record and its JSON are non-null; otherwise the previous last
        // record stays.
        if (null != record) {
            JSONObject last = record.getJSONObject();
            if (null != last) {
                SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
                editor.putString(PREF_KEY_LAST_CELL_RECORD, last.toString());
                editor.commit();
            }
        }
    }

    /**
     * Reads the whole stored array, adds one record and rewrites it, so the cost grows with the
     * list. If the stored text fails to parse, getCellRecords gives null and the rewritten array
     * holds only the new record.
     */
    static void appendCellRecord(Context context, CellRecord cellRecord) {
        List<CellRecord> cellUsages = getCellRecords(context);
        if (null == cellUsages) {
            cellUsages = new ArrayList<>();
        }

        cellUsages.add(cellRecord);

        JSONArray array = new JSONArray();
        for (CellRecord usage : cellUsages) {
            JSONObject object = usage.getJSONObject();
            // Any record, old or new, whose JSON is null is left out of the rewritten array.
            if (null != object) {
                array.put(object);
            }
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_KEY_CELL_RECORDS, array.toString());
        editor.commit();
    }

    /**
     * Follows the same read, extend and rewrite steps as appendCellRecord, with the same result
     * when the stored array fails to parse.
     */
    static void appendVpnRecord(TunnelRecord tunnelRecord, Context context) {
        List<TunnelRecord> records = getVpnRecords(context);
        if (null == records) {
            records = new ArrayList<>();
        }

        records.add(tunnelRecord);

        JSONArray array = new JSONArray();

        for (TunnelRecord record : records) {
            array.put(record.getJSONObject());
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_KEY_VPN_RECORDS, array.toString());
        editor.commit();
    }

    static void clearCellRecords(Context context) {
        context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit().remove(PREF_KEY_CELL_RECORDS).commit();
    }

    static void clearLastCellRecord(Context context) {
        context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit().remove(PREF_KEY_LAST_CELL_RECORD).commit();
    }

    static void clearInactiveCellularRating(Context context) {
        context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit().remove(PREF_KEY_INACTIVE_CELLULAR_RATING).commit();
    }

    static void clearLastVpnRecord(Context context) {
        context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit().remove(PREF_KEY_LAST_VPN_RECORD).commit();
    }

    static void clearInactiveSpeedRecords(Context context) {
        context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit().remove(PREF_KEY_INACTIVE_SPEED_RECORD).commit();
    }

    static void clearSessionIds(Context context) {
        // Reuses one editor with two commits; each commit writes the removal queued just before
        // it.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.remove(PREF_KEY_SESSION_ID).commit();
        editor.remove(PREF_KEY_BASE_SESSION_ID).commit();
    }

    static void clearSessionRecord(Context context) {
        context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit().remove(PREF_KEY_SESSION_RECORD).commit();
    }

    static void clearVpnRecords(Context context) {
        context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit().remove(PREF_KEY_VPN_RECORDS).commit();
    }

    static String getBaseSessionId(Context context) {
        // Null when no base id was saved or after clearSessionIds.
        return context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).getString(PREF_KEY_BASE_SESSION_ID, null);
    }

    static List<CellRecord> getCellRecords(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // The "[]" default makes an absent key parse as an empty array; only stored text that
        // fails to parse gives null.
        String cellFootprint = prefs.getString(PREF_KEY_CELL_RECORDS, "[]");
        try {
            JSONArray json = new JSONArray(cellFootprint);
            return CellRecord.fromJson(json);
        } catch (JSONException e) {
            ActivationLog.error("OM.DemeterPrefs", e.getMessage());
            return null;
        }
    }

    static int getInactiveCellularRating(Context context) {
        // -1 means no rating has been saved or it was cleared.
        return context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).getInt(PREF_KEY_INACTIVE_CELLULAR_RATING, -1);
    }

    static CellRecord getLastCellRecord(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        String last = prefs.getString(PREF_KEY_LAST_CELL_RECORD, null);
        // Null or empty stored text gives null without calling the parser.
        return TextUtil.isNullOrEmpty(last) ? null : CellRecord.fromJson(last);
    }

    static String getSessionId(Context context) {
        return context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).getString(PREF_KEY_SESSION_ID, null);
    }

    static TunnelRecord getLastVpnRecord(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        String last = prefs.getString(PREF_KEY_LAST_VPN_RECORD, null);
        // Null or empty stored text gives null without calling the parser.
        if (!TextUtil.isNullOrEmpty(last)) {
            return TunnelRecord.fromJson(last);
        } else return null;
    }

    static long getHeartbeatCellTimestamp(Context context) {
        // 0 when no heartbeat timestamp has been saved.
        return context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE).getLong(PREF_KEY_HEARTBEAT_CELL_USAGES_TIMESTAMP, 0);
    }

    static List<SpeedRecord> getInactiveSpeedRecords(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // As with the cell records, an absent key parses as an empty array and a parse failure
        // gives null.
        String speedRecordStr = prefs.getString(PREF_KEY_INACTIVE_SPEED_RECORD, "[]");
        try {
            JSONArray array = new JSONArray(speedRecordStr);
            return SpeedRecord.fromJson(array);
        } catch (JSONException e) {
            ActivationLog.error("OM.DemeterPrefs", e.getMessage());
            return null;
        }
    }

    /**
     * Rebuilds the session from its JSON plus the caller's cell and VPN record lists. An absent or
     * empty value gives null, and so does any exception while parsing, after it is logged.
     */
    static SessionRecord getSessionRecord(Context context, List<CellRecord> cellRecords, List<TunnelRecord> vpnRecords) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        String sessionRecordStr = prefs.getString(PREF_KEY_SESSION_RECORD, null);
        if (!TextUtil.isNullOrEmpty(sessionRecordStr)) {
            try {
                JSONObject json = new JSONObject(sessionRecordStr);
                return SessionRecord.fromJson(json, cellRecords, vpnRecords);
            } catch (Exception e) {
                ActivationLog.error("OM.DemeterPrefs", e.getMessage());
            }
        }
        return null;
    }

    static List<TunnelRecord> getVpnRecords(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // An absent key parses as an empty array; a parse failure is logged and gives null.
        String vpnFootprint = prefs.getString(PREF_KEY_VPN_RECORDS, "[]");
        try {
            JSONArray json = new JSONArray(vpnFootprint);
            return TunnelRecord.fromJson(json);
        } catch (JSONException e) {
            ActivationLog.error("OM.DemeterPrefs", e.getMessage());
            return null;
        }
    }
}
