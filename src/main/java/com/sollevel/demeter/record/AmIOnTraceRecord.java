/*
 * Records one probe as a flat JSON object, with the returned page nested under pageSourceRecord as
 * that record's own object.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * One reachability probe: the URL, its status and the page it returned.
 */
public class AmIOnTraceRecord extends JsonRecord {

    AmIOnTraceRecord(JSONObject json) {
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

        public Builder addUrl(String value) {
            put("url", value);
            return this;
        }

        /**
         * Stores the page's JSON object itself. build() copies it, so the built record doesn't
         * share it with the page record.
         */
        public Builder addPageSourceRecord(PageSourceRecord value) {
            put("pageSourceRecord", value);
            return this;
        }

        public Builder addHttpStatusCode(int value) {
            put("httpStatusCode", value);
            return this;
        }

        @Override
        public AmIOnTraceRecord build() {
            return new AmIOnTraceRecord(copy());
        }
    }
}
