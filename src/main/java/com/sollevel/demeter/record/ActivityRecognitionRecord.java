/*
 * Wraps a detected activity's JSON; with no builder, only this package creates one.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * The user's detected activity.
 */
public class ActivityRecognitionRecord extends JsonRecord {

    ActivityRecognitionRecord(JSONObject json) {
        super(json);
    }
}
