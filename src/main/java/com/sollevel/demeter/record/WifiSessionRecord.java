/*
 * Holds the received and transferred byte counts of a Wi-Fi session as a JSON record built through
 * a two-field Builder.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * Wi-Fi data use of the current session.
 */
public class WifiSessionRecord extends JsonRecord {

    WifiSessionRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        /**
         * Byte counts are longs, so totals beyond the int range fit.
         */
        public Builder setReceivedBytes(long value) {
            put("receivedBytes", value);
            return this;
        }

        public Builder setTransferredBytes(long value) {
            put("transferredBytes", value);
            return this;
        }

        @Override
        public WifiSessionRecord build() {
            return new WifiSessionRecord(copy());
        }
    }
}
