/*
 * Describes one Wi-Fi access point as a JSON record built step by step. Each Builder setter stores
 * one field under a fixed key and returns the builder for chaining. build turns the gathered
 * fields into a NetworkRecord through the package-private constructor.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * One access point as seen in a scan or connected to.
 */
public class NetworkRecord extends JsonRecord {

    NetworkRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addSSID(String value) {
            put("ssid", value);
            return this;
        }

        public Builder addBSSID(String value) {
            put("bssid", value);
            return this;
        }

        public Builder addSecurity(String value) {
            put("security", value);
            return this;
        }

        /**
         * Frequency and link speed are taken as strings, so the caller formats them; signal
         * strength and the no-connect reason stay int.
         */
        public Builder addFrequency(String value) {
            put("frequency", value);
            return this;
        }

        public Builder addSignalStrength(int value) {
            put("signalStrength", value);
            return this;
        }

        public Builder addHidden(boolean value) {
            put("hidden", value);
            return this;
        }

        public Builder addLinkSpeed(String value) {
            put("linkSpeed", value);
            return this;
        }

        public Builder addNoConnectReason(int value) {
            put("noConnectReason", value);
            return this;
        }

        public Builder addAuthType(String value) {
            put("authType", value);
            return this;
        }

        /**
         * Only build creates the record from outside the package, since the constructor is
         * package-private.
         */
        @Override
        public NetworkRecord build() {
            return new NetworkRecord(copy());
        }
    }
}
