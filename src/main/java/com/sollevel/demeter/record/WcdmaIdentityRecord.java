/*
 * Holds the identity of one WCDMA cell as a JSON record. The Builder stores the cell id, the area,
 * country and network codes, the physical cell id and the scrambling code as ints under fixed
 * keys, and build wraps them.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * The identity of a WCDMA cell.
 */
public class WcdmaIdentityRecord extends JsonRecord {

    WcdmaIdentityRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addCellId(int value) {
            put("cellId", value);
            return this;
        }

        public Builder addAreaCode(int value) {
            put("areaCode", value);
            return this;
        }

        public Builder addCountryCode(int value) {
            put("countryCode", value);
            return this;
        }

        public Builder addNetworkCode(int value) {
            put("networkCode", value);
            return this;
        }

        /**
         * The physical cell id and the scrambling code go under separate keys, so both are kept
         * even when they carry the same number.
         */
        public Builder addPhysicalCellId(int value) {
            put("physicalCellId", value);
            return this;
        }

        public Builder addScramblingCode(int value) {
            put("scramblingCode", value);
            return this;
        }

        @Override
        public WcdmaIdentityRecord build() {
            return new WcdmaIdentityRecord(copy());
        }
    }
}
