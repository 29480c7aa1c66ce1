/*
 * Static helpers for SQM filtering. They map record types to the root element and sub type
 * expected in filter xpaths, turn a backslash-separated xpath into the attribute name it targets,
 * and hash values for hashed visibility. The filter actions replace and discard are defined here.
 */
package app.sqm3;

import android.util.Base64;

import app.util.Logger;
import app.util.TextUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SqmFilterUtil {

    public enum FilterAction {
        replace,
        discard
    }

    public static String getRecordTypeRootElement(String recType) {
        if (!TextUtil.isNullOrEmpty(recType)) {
            if (recType.equalsIgnoreCase("client")) {
                return "client";
            }
            if (recType.equalsIgnoreCase("connection")) {
                return "connection";
            }
            if (recType.equalsIgnoreCase("application")) {
                // Application records use sqmlist as their root element, not their own name.
                return "sqmlist";
            }
            if (recType.equalsIgnoreCase("useracceptance")) {
                return "useracceptance";
            }
            if (recType.equalsIgnoreCase("connectionQuality")) {
                return "connectionQuality";
            }
            if (recType.equalsIgnoreCase("diag")) {
                return "diag";
            }
        }
        return null;
    }

    public static String getRecordSubType(String recType, String subRecType) {
        if (TextUtil.isNullOrEmpty(recType) || TextUtil.isNullOrEmpty(subRecType)) {
            return null;
        }
        // Only connection records have a sub type, and only wifi or mobile; every other
        // combination returns null.
        if (recType.equalsIgnoreCase("connection")) {
            if (subRecType.equalsIgnoreCase("wifi")) {
                return "wifi";
            }
            if (subRecType.equalsIgnoreCase("mobile")) {
                return "mobile";
            }
        } else if (recType.equalsIgnoreCase("application") || recType.equalsIgnoreCase("useracceptance")) {
            return null;
        }
        return null;
    }

    // Returns the last backslash-separated part of the xpath, or null when its root or sub type does not match the record.
    public static String getElementNameFromXPath(String xPath, String recType, String subRecType) {
        String elementName = null;
        boolean expectSubType = false;
        try {
            // The regex matches one backslash, so connection\wifi\ssid splits into connection,
            // wifi and ssid.
            String[] xPathArr = xPath.split("\\\\");
            String rootElement = getRecordTypeRootElement(recType);
            String expectedSubType = getRecordSubType(recType, subRecType);
            // An empty first part, as in \ssid, skips the root and sub type checks. An unknown
            // record type leaves rootElement null, and the resulting NullPointerException is
            // logged before null is returned.
            if (!TextUtil.isNullOrEmpty(xPathArr[0])) {
                if (!rootElement.equalsIgnoreCase(xPathArr[0])) {
                    return null;
                }
                if ("connection".contains(recType) || "device".contains(recType)) {
                    expectSubType = true;
                } else {
                    expectSubType = false;
                }
            }
            // Example: connection\mobile\ssid is rejected for a wifi record, while
            // connection\geoLocation\latlong passes for any sub type.
            if (expectSubType && !TextUtil.isNullOrEmpty(xPathArr[1]) && !expectedSubType.equalsIgnoreCase(xPathArr[1]) && !xPathArr[1].equalsIgnoreCase("geoLocation")) {
                return null;
            }
            if (!TextUtil.isNullOrEmpty(xPath)) {
                // For connection\wifi\ssid this yields ssid.
                elementName = xPath.substring(xPath.lastIndexOf(92) + 1);
            }
        } catch (NullPointerException NPE) {
            Logger.error("SqmFilterUtil", NPE.getMessage());
        }
        return elementName;
    }

    public static String hashData(String inData) {
        String hashedData = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset. The 16-byte MD5 digest is Base64-encoded
            // on one line, and null is returned if MD5 is unavailable.
            byte[] textBytes = inData.getBytes();
            digest.update(textBytes, 0, textBytes.length);
            hashedData = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException NSA) {
            Logger.error("SqmFilterUtil", NSA.getMessage());
        }
        return hashedData;
    }
}
