/*
 * Builds one login attempt. Unlike the other setters, addForm and addPage append to the forms and
 * pages arrays instead of replacing a value. Calling them repeatedly therefore collects every form
 * and page in call order. The curation attempts are set as one whole list and stored as an array
 * of their objects.
 */
package com.sollevel.demeter.record;

import java.util.List;

import org.json.JSONObject;

/**
 * One login attempt, with the forms and pages it went through.
 */
public class AuthAttemptRecord extends JsonRecord {

    AuthAttemptRecord(JSONObject json) {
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
         * Each call adds one more entry to the forms array, creating the array on the first call.
         * The same form given twice is stored twice.
         */
        public Builder addForm(String value) {
            append("forms", value);
            return this;
        }

        /**
         * Works like addForm, but for pages: the first call creates the pages array and later
         * calls add to its end.
         */
        public Builder addPage(String value) {
            append("pages", value);
            return this;
        }

        public Builder addAuth(String value) {
            put("auth", value);
            return this;
        }

        public Builder addSQMStatusCode(int value) {
            put("sqmStatusCode", value);
            return this;
        }

        public Builder addSessionId(String value) {
            put("sessionId", value);
            return this;
        }

        public Builder addNumberRedirect(int value) {
            put("numberRedirect", value);
            return this;
        }

        public Builder addResult(int value) {
            put("result", value);
            return this;
        }

        public Builder addDSLoginSequence(String value) {
            put("dsLoginSequence", value);
            return this;
        }

        /**
         * Replaces any earlier curation list rather than adding to it.
         */
        public Builder addCurationRecords(List<FhisAttemptRecord> value) {
            put("curationRecords", value);
            return this;
        }

        @Override
        public AuthAttemptRecord build() {
            return new AuthAttemptRecord(copy());
        }
    }
}
