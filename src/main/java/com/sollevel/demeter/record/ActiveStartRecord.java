/*
 * Builds the record for the start of a session, with one JSON key per setter. The active network,
 * scan and device are nested as objects, and the Kronos responses are stored as an array. Setters
 * may be called in any order, and calling one twice keeps the last value. build() can be called
 * more than once and gives a separate record each time.
 */
package com.sollevel.demeter.record;

import java.util.List;

import org.json.JSONObject;

/**
 * The start of a Wi-Fi session: the network chosen, why and how, and the scan and device at that time.
 */
public class ActiveStartRecord extends JsonRecord {

    /**
     * Package-private, so outside this package the record comes only from the builder.
     */
    ActiveStartRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addTimeStamp(long value) {
            put("timeStamp", value);
            return this;
        }

        public Builder addActiveNetworkRecord(NetworkRecord value) {
            put("activeNetworkRecord", value);
            return this;
        }

        /**
         * A null id leaves baseSessionId out, and it also removes an id set earlier.
         */
        public Builder addBaseSessionId(String value) {
            put("baseSessionId", value);
            return this;
        }

        public Builder addScanRecord(ScanRecord value) {
            put("scanRecord", value);
            return this;
        }

        public Builder addDeviceRecord(DeviceRecord value) {
            put("deviceRecord", value);
            return this;
        }

        public Builder addConnectionSource(String value) {
            put("connectionSource", value);
            return this;
        }

        public Builder addAuthType(String value) {
            put("authType", value);
            return this;
        }

        public Builder addDecisionSource(int value) {
            put("decisionSource", value);
            return this;
        }

        /**
         * The list is turned into a new array when put, so adding to the list afterwards doesn't
         * change what the builder holds.
         */
        public Builder addKronosResponseList(List<KronosResponseRecord> value) {
            put("kronosResponseList", value);
            return this;
        }

        public Builder addWiFiConnectReason(int value) {
            put("wiFiConnectReason", value);
            return this;
        }

        public Builder addSignalStrength(int value) {
            put("signalStrength", value);
            return this;
        }

        @Override
        public ActiveStartRecord build() {
            return new ActiveStartRecord(copy());
        }
    }
}
