/*
 * Records cellular data use over a period and can also read such records back. The builder stores
 * the carrier, radio technology, byte counts, counters and times. fromJson turns stored text or an
 * array back into CellRecord objects through JsonRecord's listOf and parse.
 */
package com.sollevel.demeter.record;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cellular data use over a period, with the carrier and radio technology.
 */
public class CellRecord extends JsonRecord {

    CellRecord(JSONObject json) {
        super(json);
    }

    /**
     * The records of a stored array, in order; an element that is no object ends the list there.
     */
    public static List<CellRecord> fromJson(JSONArray array) {
        // For an array holding an object, an object, the number 3 and another object, the result
        // has two records, because the number stops the scan.
        return listOf(array, CellRecord::new);
    }

    /**
     * The record stored as text, or null when the text is no JSON object.
     */
    public static CellRecord fromJson(String json) {
        // A parsed record wraps the parsed object as it is. Its keys aren't checked, so missing
        // fields simply stay absent.
        return parse(json, CellRecord::new);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder setCarrier(String value) {
            put("carrier", value);
            return this;
        }

        public Builder setRadioTech(String value) {
            put("radioTech", value);
            return this;
        }

        /**
         * Byte counts and counters are longs, so large totals aren't cut down to int size.
         */
        public Builder setReceivedBytes(long value) {
            put("receivedBytes", value);
            return this;
        }

        public Builder setTransferredBytes(long value) {
            put("transferredBytes", value);
            return this;
        }

        public Builder setRxCounter(long value) {
            put("rxCounter", value);
            return this;
        }

        public Builder setTxCounter(long value) {
            put("txCounter", value);
            return this;
        }

        public Builder addStartTimeStamp(long value) {
            put("startTimeStamp", value);
            return this;
        }

        public Builder addEndTimeStamp(long value) {
            put("endTimeStamp", value);
            return this;
        }

        @Override
        public CellRecord build() {
            return new CellRecord(copy());
        }
    }
}
