/*
 * Supplies the storage and building that every record type shares. A record wraps one JSONObject,
 * and its Builder fills a private JSONObject through put and append, turning nested records and
 * lists into JSON as they arrive. Each subclass's build() wraps copy(), a full serialize-and-parse
 * copy, so the record and the builder never share objects. listOf and parse go the other way,
 * wrapping stored JSON back into records.
 */
package com.sollevel.demeter.record;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Demeter record: the JSON object that its builder filled, with each sub-record as a nested
 * object and each list as an array. Values that were never given are left out.
 */
public abstract class JsonRecord {
    private final JSONObject json;

    JsonRecord(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns the record's own object, not a copy, so changes made through it change the record
     * and its toString output.
     */
    public JSONObject getJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * The records of a stored array, in order; an element that is no object ends the list there.
     */
    static <T> List<T> listOf(JSONArray array, Function<JSONObject, T> record) {
        List<T> records = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for a non-object element, and the break then treats that as
            // the end of the list.
            JSONObject object = array.optJSONObject(i);
            if (object == null)
                break;
            records.add(record.apply(object));
        }
        return records;
    }

    /**
     * The record stored as text, or null when the text is no JSON object.
     */
    static <T> T parse(String json, Function<JSONObject, T> record) {
        try {
            return record.apply(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Records become their JSON objects, while any other item, such as a String or number, goes
     * into the array unchanged.
     */
    static JSONArray toArray(List<?> list) {
        JSONArray array = new JSONArray();
        for (Object item : list)
            array.put(item instanceof JsonRecord ? ((JsonRecord) item).getJSONObject() : item);
        return array;
    }

    public abstract static class Builder {
        /**
         * This object is never handed out directly; build() only ever sees it through copy().
         */
        private final JSONObject json = new JSONObject();

        /**
         * A null value (or a number JSON cannot hold) leaves the key out.
         */
        void put(String key, Object value) {
            try {
                if (value instanceof JsonRecord)
                    value = ((JsonRecord) value).getJSONObject();
                else if (value instanceof List)
                    value = toArray((List<?>) value);
                // In org.json, putting a null value removes the key instead of storing it.
                json.put(key, value);
            } catch (JSONException e) {
                // On failure the key is removed, so a bad value also drops any value set earlier
                // under that key.
                json.remove(key);
            }
        }

        void append(String key, Object value) {
            JSONArray array = json.optJSONArray(key);
            if (array == null) {
                array = new JSONArray();
                // The array is put before any element is added. Because the builder keeps this
                // same array object, the array.put below still lands in the builder.
                put(key, array);
            }
            array.put(value);
        }

        /**
         * A copy of the values so far, so that a builder used again builds a separate record.
         */
        JSONObject copy() {
            try {
                // Going through text gives fresh nested objects and arrays. Records nested earlier
                // and arrays grown by append are therefore not shared with the built record.
                return new JSONObject(json.toString());
            } catch (JSONException e) {
                // If the text fails to parse, the record is built empty instead of the build
                // failing.
                return new JSONObject();
            }
        }

        public abstract JsonRecord build();
    }
}
