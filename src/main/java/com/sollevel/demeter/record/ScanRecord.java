/*
 * Ties one scan to its context. The Builder collects a time stamp and the scan list, location,
 * mobile state and activity records under fixed keys, nesting whole records as values. build wraps
 * them in a ScanRecord.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * One scan: the networks seen, with the location, cell and activity at that time.
 */
public class ScanRecord extends JsonRecord {

    ScanRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        /**
         * The time stamp is a long whose unit is chosen by the caller.
         */
        public Builder addTimeStamp(long value) {
            put("timeStamp", value);
            return this;
        }

        /**
         * The scan's networks come in as a built ScanListRecord, so a ScanListRecord.Builder is
         * filled and built first.
         */
        public Builder addScanListRecord(ScanListRecord value) {
            put("scanListRecord", value);
            return this;
        }

        public Builder addGeoRecord(GeoRecord value) {
            put("geoRecord", value);
            return this;
        }

        public Builder addMobileRecord(MobileRecord value) {
            put("mobileRecord", value);
            return this;
        }

        public Builder addActivityRecognitionRecord(ActivityRecognitionRecord value) {
            put("activityRecognitionRecord", value);
            return this;
        }

        @Override
        public ScanRecord build() {
            return new ScanRecord(copy());
        }
    }
}
