/*
 * Collects one reachability check under its keys: start and end times, result, connection type,
 * and the probe attempts as an array of their JSON objects.
 */
package com.sollevel.demeter.record;

import java.util.List;

import org.json.JSONObject;

/**
 * The internet reachability check of a connection and its attempts.
 */
public class AmIOnRecord extends JsonRecord {

    AmIOnRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addStartTimeStamp(long value) {
            put("startTimeStamp", value);
            return this;
        }

        public Builder addEndTimeStamp(long value) {
            put("endTimeStamp", value);
            return this;
        }

        /**
         * Replaces any list set before, and the array keeps the list's order of attempts.
         */
        public Builder addAmIOnAttempts(List<AmIOnTraceRecord> value) {
            put("amIOnAttempts", value);
            return this;
        }

        public Builder addResult(int value) {
            put("result", value);
            return this;
        }

        public Builder addConnectionType(String value) {
            put("connectionType", value);
            return this;
        }

        @Override
        public AmIOnRecord build() {
            return new AmIOnRecord(copy());
        }
    }
}
