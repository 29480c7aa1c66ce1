/*
 * Builds a GSM cell identity from four integer codes: cell, area, country and network.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * The identity of a GSM cell.
 */
public class GsmIdentityRecord extends JsonRecord {

    GsmIdentityRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        /**
         * These keys match the first four of LteIdentityRecord, so only the record they are nested
         * in tells the two apart.
         */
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

        @Override
        public GsmIdentityRecord build() {
            return new GsmIdentityRecord(copy());
        }
    }
}
