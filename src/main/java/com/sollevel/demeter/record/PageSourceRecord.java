/*
 * Records a page that a probe fetched, as a JSON record. The Builder stores the user agent, an int
 * redirect type and the page text under fixed keys, and build wraps them in a PageSourceRecord.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * A page that a probe received.
 */
public class PageSourceRecord extends JsonRecord {

    PageSourceRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addUserAgent(String value) {
            put("userAgent", value);
            return this;
        }

        public Builder addRedirectType(int value) {
            put("redirectType", value);
            return this;
        }

        public Builder addPageContent(String value) {
            put("pageContent", value);
            return this;
        }

        @Override
        public PageSourceRecord build() {
            return new PageSourceRecord(copy());
        }
    }
}
