/*
 * Builds a CDMA cell identity from five integer keys: the base station, network and system ids
 * plus latitude and longitude.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * The identity of a CDMA cell.
 */
public class CdmaIdentityRecord extends JsonRecord {

    CdmaIdentityRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addBaseStationId(int value) {
            put("baseStationId", value);
            return this;
        }

        public Builder addNetworkId(int value) {
            put("networkId", value);
            return this;
        }

        public Builder addSystemId(int value) {
            put("systemId", value);
            return this;
        }

        /**
         * Latitude and longitude are kept as the ints given; nothing here scales or converts them.
         */
        public Builder addLatitude(int value) {
            put("latitude", value);
            return this;
        }

        public Builder addLongitude(int value) {
            put("longitude", value);
            return this;
        }

        @Override
        public CdmaIdentityRecord build() {
            return new CdmaIdentityRecord(copy());
        }
    }
}
