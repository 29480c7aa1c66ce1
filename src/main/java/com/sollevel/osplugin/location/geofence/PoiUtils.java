package com.sollevel.osplugin.location.geofence;

import android.graphics.PointF;

import app.util.TextUtil;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.jsonlog.activation.ActivationLog;

class PoiUtils {

    /**
     * Calculates the points north, east, south and west of the given center, which bound a square around it.
     *
     * @param latitude       point center latitude.
     * @param longitude      point center longitude.
     * @param squareSideKms  the distance from the center to each side of the square, in meters.
     * @return  the points in the order north, east, south, west.
     */
    static PointF[] getSquareCorners(double latitude, double longitude, double squareSideKms) {
        // The x field holds latitude and y holds longitude, and both are narrowed to float.
        PointF point = new PointF();
        point.x = (float) latitude;
        point.y = (float) longitude;
        // The bearings 0, 90, 180 and 270 yield the north, east, south and west points, not
        // corners.
        PointF northPoint = destinationPoint(point, squareSideKms, 0);
        PointF eastPoint = destinationPoint(point, squareSideKms, 90);
        PointF southPoint = destinationPoint(point, squareSideKms, 180);
        PointF westPoint = destinationPoint(point, squareSideKms, 270);

        return new PointF[]{northPoint, eastPoint, southPoint, westPoint};
    }

    /**
     * Calculates the point reached from a start position after travelling the given distance along the given bearing.
     *
     * @param location     the start position
     * @param distanceInKm  the distance to travel, in meters
     * @param bearingDegrees   the bearing
     */
    private static PointF destinationPoint(PointF location, double distanceInKm, double bearingDegrees) {

        double earthRadiusInMeters = 6378137;
        // The Earth radius is in meters, so the distance must be in meters too. For example, 1000
        // / 6378137 is about 0.000157 radians.
        double distanceFracInMeters = (distanceInKm / earthRadiusInMeters);
        double bearingInRadians = Math.toRadians(bearingDegrees);
        double startLatitudeInRadians = Math.toRadians(location.x);
        double startLongitudeInRadians = Math.toRadians(location.y);

        // This is the spherical destination-point formula. A bearing of 0 or 180 leaves longitude
        // unchanged and moves only latitude.
        double destPointLatitudeInRadians = Math.asin(
                Math.sin(startLatitudeInRadians) * Math.cos(distanceFracInMeters) +
                        Math.cos(startLatitudeInRadians) * Math.sin(distanceFracInMeters) * Math.cos(bearingInRadians));

        double destPointLongitudeInRadians = startLongitudeInRadians +
                Math.atan2(Math.sin(bearingInRadians) * Math.sin(distanceFracInMeters) * Math.cos(startLatitudeInRadians),
                        Math.cos(distanceFracInMeters) - Math.sin(startLatitudeInRadians) * Math.sin(destPointLatitudeInRadians));

        double destPointLatitude = Math.toDegrees(destPointLatitudeInRadians);
        double destPointLongitude = Math.toDegrees(destPointLongitudeInRadians);
        // The float result limits precision to roughly a meter at typical coordinates.
        return new PointF((float) destPointLatitude, (float) destPointLongitude);
    }

    /**
     * Determines a base weight to assign for this poi.
     * @return 5 if secure, otherwise 2.
     */
    static int securityWeight(boolean isSecure) {
        return isSecure ? 5 : 2;
    }

    /**
     * Parses a JSON string which consists of an array of POI properties and construct a POI item.
     *
     * @param nwInfo the JSONArray
     */
    static HashSet<WifiPoiItem> parseWifiPoiItems(String nwInfo) {
        HashSet<WifiPoiItem> wifiPoiItems = new HashSet<>();

        // Null, empty or malformed JSON yields an empty set. A bad entry stops the parse but keeps
        // the entries read before it.
        if (!TextUtil.isNullOrEmpty(nwInfo)) {
            try {
                JSONArray jarr = new JSONArray(nwInfo);
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject obj = jarr.getJSONObject(i);
                    String ssid = obj.getString("ssid");
                    boolean secure = obj.getBoolean("secure");
                    int weight = obj.getInt("weight");

                    // Items whose SSID repeats collapse into one, and the first one added is kept.
                    wifiPoiItems.add(new WifiPoiItem(ssid, secure, weight));
                }
            } catch (JSONException e) {
                ActivationLog.error("PoiUtils", e.getMessage());
            }
        }

        return wifiPoiItems;
    }

    /**
     * Serialize a list of WiFi POI items.
     * @param wifiPoiItems  the list of POIs.
     *
     * @return a serialized string representing an array of POI items in the list.
     */
    static String serializeWifiPoiItems(List<WifiPoiItem> wifiPoiItems) {
        JSONArray arr = new JSONArray();

        if (wifiPoiItems != null) {
            for (WifiPoiItem item : wifiPoiItems) {
                JSONObject json = new JSONObject();

                try {
                    json.put("ssid", item.getSsid());
                    json.put("secure", item.isSecure());
                    json.put("weight", item.getWeight());
                } catch (JSONException e) {
                    ActivationLog.error("PoiUtils", e.getMessage());
                }

                arr.put(json);
            }
        }

        return arr.toString();
    }
}
