/*
 * Builds a DHCP lease record with its address, gateway and two DNS servers as strings.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * The addresses a DHCP lease gave.
 */
public class DhcpRecord extends JsonRecord {

    DhcpRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        /**
         * The key is dNS1 with a lower-case d, as written, and dNS2 follows the same form.
         */
        public Builder addDNS1(String value) {
            put("dNS1", value);
            return this;
        }

        public Builder addDNS2(String value) {
            put("dNS2", value);
            return this;
        }

        public Builder addIPAddress(String value) {
            put("ipAddress", value);
            return this;
        }

        public Builder addGateway(String value) {
            put("gateway", value);
            return this;
        }

        @Override
        public DhcpRecord build() {
            return new DhcpRecord(copy());
        }
    }
}
