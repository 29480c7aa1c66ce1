/*
 * Wraps a location fix's JSON object; only this package creates one.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * A location fix.
 */
public class GeoRecord extends JsonRecord {

    GeoRecord(JSONObject json) {
        super(json);
    }
}
