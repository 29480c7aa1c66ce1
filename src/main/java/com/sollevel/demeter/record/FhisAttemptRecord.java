/*
 * Builds one curated login attempt with its status, the blob nested as an object, and the blob id.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * One curated-login attempt: its status, script blob and blob id.
 */
public class FhisAttemptRecord extends JsonRecord {

    FhisAttemptRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder setStatus(int value) {
            put("status", value);
            return this;
        }

        public Builder setBlob(BlobRecord value) {
            put("blob", value);
            return this;
        }

        /**
         * The id is a double. A NaN or infinite value can't be stored in JSON, so put leaves the
         * key out.
         */
        public Builder setBlobId(double value) {
            put("blobId", value);
            return this;
        }

        @Override
        public FhisAttemptRecord build() {
            return new FhisAttemptRecord(copy());
        }
    }
}
