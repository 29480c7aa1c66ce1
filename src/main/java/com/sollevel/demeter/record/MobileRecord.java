/*
 * Wraps a JSON object describing the mobile network state. Values go in through a Builder whose
 * setters each store one value under a fixed key and return the same builder. build then wraps the
 * collected values in a MobileRecord.
 */
package com.sollevel.demeter.record;

import java.util.List;

import org.json.JSONObject;

/**
 * The mobile network state: radio technology, roaming, carrier and the cells seen.
 */
public class MobileRecord extends JsonRecord {

    MobileRecord(JSONObject json) {
        super(json);
    }

    /**
     * Each add method writes one key and returns this, so calls chain in any order before build.
     */
    public static class Builder extends JsonRecord.Builder {

        public Builder addRoamingValue(int value) {
            put("roamingValue", value);
            return this;
        }

        public Builder addRadioTechnology(String value) {
            put("radioTechnology", value);
            return this;
        }

        public Builder addMobileCarrierNumber(String value) {
            put("mobileCarrierNumber", value);
            return this;
        }

        /**
         * The four cell lists go in under separate keys, one per radio technology, so a record can
         * hold GSM, LTE, WCDMA and CDMA cells side by side.
         */
        public Builder addGsmRecords(List<GsmRecord> value) {
            put("gsmRecords", value);
            return this;
        }

        public Builder addLteRecords(List<LteRecord> value) {
            put("lteRecords", value);
            return this;
        }

        public Builder addWcdmaRecords(List<WcdmaRecord> value) {
            put("wcdmaRecords", value);
            return this;
        }

        public Builder addCdmaRecords(List<CdmaRecord> value) {
            put("cdmaRecords", value);
            return this;
        }

        /**
         * Outside the package, build is the only way to get a MobileRecord, since the constructor
         * is package-private.
         */
        @Override
        public MobileRecord build() {
            return new MobileRecord(copy());
        }
    }
}
