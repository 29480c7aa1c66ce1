/*
 * Rebuilds a stored session from its JSON object, optionally replacing the cell and VPN lists with
 * records passed in.
 */
package com.sollevel.demeter.record;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored session, with the cell and VPN records taken during it.
 */
public class SessionRecord extends JsonRecord {

    SessionRecord(JSONObject json) {
        super(json);
    }

    /**
     * The stored session with the given cell and VPN records put in (a null list leaves that
     * part as it was stored).
     */
    public static SessionRecord fromJson(JSONObject json, List<CellRecord> cellRecords, List<TunnelRecord> vpnRecords)
            throws JSONException {
        SessionRecord record = new SessionRecord(json);
        // The lists are written into the caller's json object itself, after the record is created.
        // An empty list still replaces whatever was stored under that key.
        if (cellRecords != null)
            json.put("cellRecords", toArray(cellRecords));
        if (vpnRecords != null)
            json.put("vpnRecords", toArray(vpnRecords));
        return record;
    }
}
