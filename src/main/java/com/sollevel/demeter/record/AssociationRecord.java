/*
 * Builds the association record. The DHCP addresses are nested under the key ipStack, while the
 * times, result code and signal strength stay plain values.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * The association with an access point and the IP configuration it gave.
 */
public class AssociationRecord extends JsonRecord {

    AssociationRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addStartTimeStamp(long value) {
            put("startTimeStamp", value);
            return this;
        }

        public Builder addEndTimeStamp(long value) {
            put("endTimeStamp", value);
            return this;
        }

        /**
         * The DHCP record goes under the key ipStack, so that is the name it has in the JSON.
         */
        public Builder addIPStack(DhcpRecord value) {
            put("ipStack", value);
            return this;
        }

        public Builder addResultCode(String value) {
            put("resultCode", value);
            return this;
        }

        public Builder addSignalStrength(int value) {
            put("signalStrength", value);
            return this;
        }

        @Override
        public AssociationRecord build() {
            return new AssociationRecord(copy());
        }
    }
}
