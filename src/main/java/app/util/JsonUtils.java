/*
 * Writes a key into a JSONObject, storing JSONObject.NULL for null values and for strings that
 * TextUtil.isNullOrEmpty flags. It returns the same object so that calls can be chained.
 */
package app.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for managing JSON Objects. Please add Getters and Setters as
 * required.
 */
public class JsonUtils {

    private static String logTag = "SMC.JsonUtils";

    public static JSONObject setValue(JSONObject json, String key, Object value) {
        try {
            if (value != null) {
                if (value instanceof String && TextUtil.isNullOrEmpty((String) value)) {
                    value = JSONObject.NULL;
                }
            } else {
                value = JSONObject.NULL;
            }

            // If put throws (for example, on a null key), the error is logged and the object is
            // returned without the entry.
            json.put(key, value);
        } catch (JSONException e) {
            Logger.error(logTag, e.getMessage());
        }
        return json;
    }
}
