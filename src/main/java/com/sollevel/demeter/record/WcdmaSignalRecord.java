/*
 * Holds the signal readings of one WCDMA cell as a JSON record. The Builder stores three ints
 * under fixed keys, and build wraps them.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * The signal of a WCDMA cell.
 */
public class WcdmaSignalRecord extends JsonRecord {

    WcdmaSignalRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        /**
         * Level, ASU level and strength are stored side by side, so a reader can use whichever
         * scale it needs.
         */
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

        @Override
        public WcdmaSignalRecord build() {
            return new WcdmaSignalRecord(copy());
        }
    }
}
