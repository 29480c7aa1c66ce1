/*
 * Nests an LTE cell's identity and signal records with the age of the reading, under the same keys
 * as the GSM and CDMA records.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * An LTE cell: its identity, signal and the age of the reading.
 */
public class LteRecord extends JsonRecord {

    LteRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addAgeInNano(long value) {
            put("ageInNano", value);
            return this;
        }

        public Builder addIdentityRecord(LteIdentityRecord value) {
            put("identityRecord", value);
            return this;
        }

        public Builder addSignalRecord(LteSignalRecord value) {
            put("signalRecord", value);
            return this;
        }

        @Override
        public LteRecord build() {
            // Each build copies the values, so the nested identity and signal objects aren't
            // shared with the records passed in.
            return new LteRecord(copy());
        }
    }
}
