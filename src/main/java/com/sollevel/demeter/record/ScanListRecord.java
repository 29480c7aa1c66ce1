/*
 * Holds the networks found by one scan as a JSON record. The Builder stores the list under a
 * single key, and build wraps it in a ScanListRecord.
 */
package com.sollevel.demeter.record;

import java.util.List;

import org.json.JSONObject;

/**
 * The networks of one scan.
 */
public class ScanListRecord extends JsonRecord {

    ScanListRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addNetworkList(List<NetworkRecord> value) {
            put("networkList", value);
            return this;
        }

        @Override
        public ScanListRecord build() {
            return new ScanListRecord(copy());
        }
    }
}
