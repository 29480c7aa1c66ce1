/*
 * Wraps flight information as JSON; with no builder, only this package creates one.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * Flight information of an in-flight network.
 */
public class FlightInfoRecord extends JsonRecord {

    FlightInfoRecord(JSONObject json) {
        super(json);
    }
}
