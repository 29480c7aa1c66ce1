/*
 * Holds a blob as a type string and an action array, which are set with setType and setAction.
 */
package com.sollevel.demeter.record;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A script blob of a curated login attempt.
 */
public class BlobRecord extends JsonRecord {

    BlobRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder setType(String value) {
            put("type", value);
            return this;
        }

        /**
         * The array is stored as given, but build() copies it, so later changes to it don't reach
         * the built record.
         */
        public Builder setAction(JSONArray value) {
            put("action", value);
            return this;
        }

        @Override
        public BlobRecord build() {
            return new BlobRecord(copy());
        }
    }
}
