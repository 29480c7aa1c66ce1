/*
 * Builds a CDMA signal record from five integer readings, each under its own key.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * The signal of a CDMA cell.
 */
public class CdmaSignalRecord extends JsonRecord {

    CdmaSignalRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addSignalStrength(int value) {
            put("signalStrength", value);
            return this;
        }

        public Builder addEVSignalStrength(int value) {
            put("evSignalStrength", value);
            return this;
        }

        public Builder addSignalLevel(int value) {
            put("signalLevel", value);
            return this;
        }

        /**
         * evSignalStrength, evSignalLevel and evDBSignalLevel are three separate keys, so setting
         * one leaves the other two unset.
         */
        public Builder addEvSignalLevel(int value) {
            put("evSignalLevel", value);
            return this;
        }

        public Builder addEvDBSignalLevel(int value) {
            put("evDBSignalLevel", value);
            return this;
        }

        @Override
        public CdmaSignalRecord build() {
            return new CdmaSignalRecord(copy());
        }
    }
}
