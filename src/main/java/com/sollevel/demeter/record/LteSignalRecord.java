/*
 * Builds an LTE signal record from six integer readings: level, asu level and strength as in the
 * GSM signal, plus the rsrp, rsrq and rssnr levels.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * The signal of an LTE cell.
 */
public class LteSignalRecord extends JsonRecord {

    LteSignalRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addSignalLevel(int value) {
            put("signalLevel", value);
            return this;
        }

        public Builder addAsuSignalLevel(int value) {
            put("asuSignalLevel", value);
            return this;
        }

        public Builder addSignalStrength(int value) {
            put("signalStrength", value);
            return this;
        }

        /**
         * Each of the three added readings has its own key. A reading never set is absent from the
         * JSON rather than stored as zero.
         */
        public Builder addRsrpLevel(int value) {
            put("rsrpLevel", value);
            return this;
        }

        public Builder addRsrqLevel(int value) {
            put("rsrqLevel", value);
            return this;
        }

        public Builder addRssnrLevel(int value) {
            put("rssnrLevel", value);
            return this;
        }

        @Override
        public LteSignalRecord build() {
            return new LteSignalRecord(copy());
        }
    }
}
