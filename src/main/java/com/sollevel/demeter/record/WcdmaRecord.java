/*
 * Combines a WCDMA identity record, a signal record and the age of the reading into one JSON
 * record, nesting the two records under their own keys.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * A WCDMA cell: its identity, signal and the age of the reading.
 */
public class WcdmaRecord extends JsonRecord {

    WcdmaRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        /**
         * The age is stored as a long under ageInNano.
         */
        public Builder addAgeInNano(long value) {
            put("ageInNano", value);
            return this;
        }

        public Builder addIdentityRecord(WcdmaIdentityRecord value) {
            put("identityRecord", value);
            return this;
        }

        public Builder addSignalRecord(WcdmaSignalRecord value) {
            put("signalRecord", value);
            return this;
        }

        @Override
        public WcdmaRecord build() {
            return new WcdmaRecord(copy());
        }
    }
}
