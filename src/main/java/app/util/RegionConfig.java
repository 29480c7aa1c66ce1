/*
 * Maps each Region's enum name to a short code and to an alternate code, and builds offline
 * database and zip file names from the alternate codes.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

public final class RegionConfig {
    public enum Region {
        AFRICA,
        AMERICAS,
        ASIA,
        AUSTRALIA,
        EUROPE
    }

    /**
     * Keys are the enum names from name(), such as "ASIA", so lookups need that exact upper-case
     * text.
     */
    public static Map<String, String> regionCodes = new HashMap<String, String>() {{
        put(RegionConfig.Region.AFRICA.name(), "AF");
        put(RegionConfig.Region.AMERICAS.name(), "AM");
        put(RegionConfig.Region.ASIA.name(), "AME");
        put(RegionConfig.Region.AUSTRALIA.name(), "AO");
        put(RegionConfig.Region.EUROPE.name(), "EU");
    }};

    public static Map<String, String> regionCodeAlt = new HashMap<String, String>() {{
        put(RegionConfig.Region.AFRICA.name(), "AF_1");
        put(RegionConfig.Region.AMERICAS.name(), "AM_1");
        put(RegionConfig.Region.ASIA.name(), "AME_1");
        put(RegionConfig.Region.AUSTRALIA.name(), "AO_1");
        put(RegionConfig.Region.EUROPE.name(), "EU_1");
    }};

    /**
     * This relies on regionCodeAlt being filled first: static initializers run in declaration
     * order, so moving this above it would put "null" into every name. For example, EUROPE gives
     * "offlineDataRgn2-EU_1.db3".
     */
    public static Map<String, String> offlineDbNames = new HashMap<String, String>() {{
        for (int i = 0; i < RegionConfig.Region.values().length; i++) {
            put(RegionConfig.Region.values()[i].name(), "offlineDataRgn2-" + regionCodeAlt.get(RegionConfig.Region.values()[i].name()) + ".db3");
        }
    }};

    /**
     * The same rule applies as above, with ".db3.zip" appended; for example, ASIA gives
     * "offlineDataRgn2-AME_1.db3.zip".
     */
    public static Map<String, String> offlineDbZipNames = new HashMap<String, String>() {{
        for (int i = 0; i < RegionConfig.Region.values().length; i++) {
            put(RegionConfig.Region.values()[i].name(), "offlineDataRgn2-" + regionCodeAlt.get(RegionConfig.Region.values()[i].name()) + ".db3.zip");
        }
    }};
}
