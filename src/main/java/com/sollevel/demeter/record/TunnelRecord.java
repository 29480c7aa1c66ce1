/*
 * Describes one VPN tunnel session as a JSON record. A record can be read back from a stored array
 * or text, or built with a Builder whose setters each store one field under a fixed key and return
 * the builder. Reading needs no builder: fromJson wraps each parsed object straight into a record.
 */
package com.sollevel.demeter.record;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One VPN tunnel session.
 */
public class TunnelRecord extends JsonRecord {

    TunnelRecord(JSONObject json) {
        super(json);
    }

    /**
     * The records of a stored array, in order; an element that is no object ends the list there.
     */
    public static List<TunnelRecord> fromJson(JSONArray array) {
        return listOf(array, TunnelRecord::new);
    }

    /**
     * The record stored as text, or null when the text is no JSON object.
     */
    public static TunnelRecord fromJson(String json) {
        return parse(json, TunnelRecord::new);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder setHostName(String value) {
            put("hostName", value);
            return this;
        }

        public Builder setTunnelName(String value) {
            put("tunnelName", value);
            return this;
        }

        public Builder setProvider(String value) {
            put("provider", value);
            return this;
        }

        public Builder setConnectionSuccess(boolean value) {
            put("connectionSuccess", value);
            return this;
        }

        public Builder setFailureReason(String value) {
            put("failureReason", value);
            return this;
        }

        public Builder setConnectionSource(String value) {
            put("connectionSource", value);
            return this;
        }

        /**
         * Duration and the byte counts are doubles, while the start and end time stamps below are
         * longs.
         */
        public Builder setDuration(double value) {
            put("duration", value);
            return this;
        }

        public Builder setBytesRx(double value) {
            put("bytesRx", value);
            return this;
        }

        public Builder setBytesTx(double value) {
            put("bytesTx", value);
            return this;
        }

        /**
         * The time stamps use add where the other fields use set; both kinds of method call put in
         * the same way and return the builder.
         */
        public Builder addStartTimeStamp(long value) {
            put("startTimeStamp", value);
            return this;
        }

        public Builder addEndTimeStamp(long value) {
            put("endTimeStamp", value);
            return this;
        }

        /**
         * build goes through copy(), as in every record builder here.
         */
        @Override
        public TunnelRecord build() {
            return new TunnelRecord(copy());
        }
    }
}
