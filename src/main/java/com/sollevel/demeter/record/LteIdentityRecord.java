/*
 * Builds an LTE cell identity from seven integer keys. Four are the codes shared with the GSM
 * identity; the others are the physical cell id, the tracking area code and earfcn.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * The identity of an LTE cell.
 */
public class LteIdentityRecord extends JsonRecord {

    LteIdentityRecord(JSONObject json) {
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

        public Builder addPhysicalCellId(int value) {
            put("physicalCellId", value);
            return this;
        }

        /**
         * trackingAreaCode is its own key beside areaCode, so setting one does not set the other.
         */
        public Builder addTrackingAreaCode(int value) {
            put("trackingAreaCode", value);
            return this;
        }

        public Builder addEarfcn(int value) {
            put("earfcn", value);
            return this;
        }

        @Override
        public LteIdentityRecord build() {
            return new LteIdentityRecord(copy());
        }
    }
}
