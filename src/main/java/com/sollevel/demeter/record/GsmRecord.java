/*
 * Nests a GSM cell's identity and signal records with the age of the reading, using the same keys
 * as the CDMA and LTE records.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * A GSM cell: its identity, signal and the age of the reading.
 */
public class GsmRecord extends JsonRecord {

    GsmRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addAgeInNano(long value) {
            put("ageInNano", value);
            return this;
        }

        /**
         * Takes only the GSM identity type, so a CDMA or LTE identity can't be nested here.
         */
        public Builder addIdentityRecord(GsmIdentityRecord value) {
            put("identityRecord", value);
            return this;
        }

        public Builder addSignalRecord(GsmSignalRecord value) {
            put("signalRecord", value);
            return this;
        }

        @Override
        public GsmRecord build() {
            return new GsmRecord(copy());
        }
    }
}
