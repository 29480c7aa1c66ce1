/*
 * A static helper that cannot be instantiated; a null map gives an empty string. For example,
 * entries a→"1" and b→null, in that order, yield "a=1;b=".
 */
package app.analytics2;

import java.util.Map;

/**
 * Packs named analytics parameters into the one string a custom dimension carries:
 * "name=value" pairs joined by ";", in the map's order; a null value is sent empty.
 */
public final class AnalyticsParams {

    private AnalyticsParams() {
    }

    public static String getCustomParam(Map<String, String> params) {
        StringBuilder packed = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every entry except the first, so the result never starts
            // or ends with ";".
            if (packed.length() > 0) {
                packed.append(';');
            }
            packed.append(entry.getKey()).append('=');
            if (entry.getValue() != null) {
                packed.append(entry.getValue());
            }
        }
        return packed.toString();
    }
}
