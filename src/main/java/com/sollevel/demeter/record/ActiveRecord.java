/*
 * Assembles a whole Wi-Fi session as one JSON object. The builder stores each nested record under
 * its own key and turns the speed-test and scan lists into arrays. build() hands a copy of
 * everything set so far to the package-private constructor.
 */
package com.sollevel.demeter.record;

import java.util.List;

import org.json.JSONObject;

/**
 * One Wi-Fi session from its start record to its end: network, auth, speed tests, location and scans.
 */
public class ActiveRecord extends JsonRecord {

    ActiveRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addActiveStartRecord(ActiveStartRecord value) {
            put("activeStartRecord", value);
            return this;
        }

        public Builder addNetworkRecord(NetworkRecord value) {
            put("networkRecord", value);
            return this;
        }

        /**
         * Each call replaces the whole list stored before. Each SpeedRecord in it is stored as its
         * JSON object, and a null list leaves the key out.
         */
        public Builder addSpeedTestRecord(List<SpeedRecord> value) {
            put("speedTestRecord", value);
            return this;
        }

        public Builder addAuthRecord(AuthRecord value) {
            put("authRecord", value);
            return this;
        }

        public Builder addGeoPointRecord(GeoRecord value) {
            put("geoPointRecord", value);
            return this;
        }

        public Builder addScanRecords(List<ScanRecord> value) {
            put("scanRecords", value);
            return this;
        }

        /**
         * An int is always stored once given, so a reason of zero appears in the JSON rather than
         * being left out.
         */
        public Builder addWiFiDisconnectReason(int value) {
            put("wiFiDisconnectReason", value);
            return this;
        }

        public Builder addEndTimeStamp(long value) {
            put("endTimeStamp", value);
            return this;
        }

        @Override
        public ActiveRecord build() {
            // Built from a copy, so later calls on this builder don't change this record.
            return new ActiveRecord(copy());
        }
    }
}
