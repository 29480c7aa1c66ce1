/*
 * Combines a CDMA cell's identity and signal records as nested objects, together with the age of
 * the reading.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * A CDMA cell: its identity, signal and the age of the reading.
 */
public class CdmaRecord extends JsonRecord {

    CdmaRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        /**
         * Stored as the long that was passed; this builder does no unit conversion.
         */
        public Builder addAgeInNano(long value) {
            put("ageInNano", value);
            return this;
        }

        public Builder addIdentityRecord(CdmaIdentityRecord value) {
            put("identityRecord", value);
            return this;
        }

        public Builder addSignalRecord(CdmaSignalRecord value) {
            put("signalRecord", value);
            return this;
        }

        @Override
        public CdmaRecord build() {
            return new CdmaRecord(copy());
        }
    }
}
