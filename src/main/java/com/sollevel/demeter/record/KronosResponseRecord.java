/*
 * Wraps a Kronos rating answer's JSON; only this package creates one.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * A rating answer from the Kronos service.
 */
public class KronosResponseRecord extends JsonRecord {

    KronosResponseRecord(JSONObject json) {
        super(json);
    }
}
