/*
 * Wraps a stored speed test result as a JSON record. It has no builder, so outside the package
 * records come only from fromJson over a stored array.
 */
package com.sollevel.demeter.record;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A speed test result.
 */
public class SpeedRecord extends JsonRecord {

    SpeedRecord(JSONObject json) {
        super(json);
    }

    /**
     * The records of a stored array, in order; an element that is no object ends the list there.
     */
    public static List<SpeedRecord> fromJson(JSONArray array) {
        return listOf(array, SpeedRecord::new);
    }
}
