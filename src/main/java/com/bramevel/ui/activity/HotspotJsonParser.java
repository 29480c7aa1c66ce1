/*
 * Turns JSON text from Google web services into model values. A geocoding response becomes a
 * HotspotUtils.HotspotPackLocationStrings of latitude, longitude and country code. A place search
 * response and a place detail response both fill one HotspotGPRecord, and a small response yields
 * a map API key. The parser owns a single record that both place methods write into and return.
 * Calling the basic parse, which clears it, and then the detail parse, which adds to it without
 * clearing, leaves both results in one object. JSON errors are logged and whatever was parsed so
 * far is returned.
 */
package com.bramevel.ui.activity;

import android.content.Context;

import com.bramevel.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HotspotJsonParser {

    private static final String TAG = "HotspotJsonParser";

    /**
     * Top-level key that parseHotspotGoogleAPIKeyResponse reads the key from.
     */
    private static final String API_KEY = "MapKey";
    /**
     * Array key in a search response. Only the first element is read, and only for its reference.
     */
    private static final String GP_RESULTS = "results";

    /**
     * Single object key in a detail response, unlike the array under GP_RESULTS.
     */
    private static final String GP_RESULT = "result";

    private static final String GP_PHOTOS = "photos";
    private static final String GP_PHOTO_REFERENCE = "photo_reference";
    private static final String GP_PHOTO_ATTRIBUTIONS = "html_attributions";

    private static final String GP_OPENING_HOURS = "opening_hours";
    private static final String GP_OPEN_NOW = "open_now";
    private static final String GP_PERIODS = "periods";
    private static final String GP_OPEN = "open";
    private static final String GP_TIME = "time";
    private static final String GP_DAY = "day";
    private static final String GP_CLOSE = "close";

    private static final String GP_FORMATTED_PHONE_NUMBER = "formatted_phone_number";
    private static final String GP_FORMATTED_ADDRESS = "formatted_address";
    private static final String GP_REFERENCE = "reference";
    private static final String GP_WEBSITE = "website";
    private static final String GP_STATUS = "status";

    private static final String HS_POPID = "PopID";
    private static final String HS_PROVIDERNAME = "ProviderName";
    private static final String HS_MAPSEARCHNAME = "MapSearchName";
    private static final String HS_MEDIAACCESSTYPE = "MediaAccessType";
    private static final String HS_LATITUDE = "Latitude";
    private static final String HS_LONGITUDE = "Longitude";
    private static final String HS_SITENAME = "SiteName";
    private static final String HS_SITEADDRESS = "SiteAddress";
    private static final String HS_SITETYPE = "SiteType";
    private static final String HS_COUNTRY = "Country";
    private static final String HS_STATE = "State";
    private static final String HS_CITY = "City";
    private static final String HS_REGION = "Region";
    private static final String HS_SSID = "SSID";
    private static final String HS_UID = "UID";
    private static final String HS_DISTANCE = "distance";

    private Context mContext;

    /**
     * Shared by both place parse methods and returned by each. Every returned reference is this
     * same object, so a later parse changes what earlier callers hold.
     */
    private HotspotGPRecord mHotspotGPRecord;

    public HotspotJsonParser(Context context) {
        mContext = context;
        mHotspotGPRecord = new HotspotGPRecord();
    }

    /**
     * Given HHmm format, return displayable time for GP
     *
     * @param time
     * @return the displayable time, or null if the hour can't be parsed
     */
    private String getTimeString(String time) {
        // Reads the first two characters as the hour and keeps the minutes as given. Hour 0 maps
        // to 12am, hours 1 to 9 lose the leading zero, 10 and 11 keep both digits, 12 gets pm, and
        // hours from 13 have 12 subtracted.
        String timeString = null;
        StringBuilder buff = new StringBuilder();

        try {
            int hour = Integer.parseInt(time.substring(0, 2));

            if (hour < 1) {
                // For hour 0 the first "00" becomes "12:", so "0045" gives "12:45am". For "0000"
                // only the leading pair is replaced, giving "12:00am".
                buff.append(time.replaceFirst("00", "12:"));
                buff.append("am");
                timeString = buff.toString();
            } else if (hour < 10) {
                // Drops the leading zero and then puts the colon after the single digit: "0930"
                // becomes "930", then "9:30", then "9:30am".
                buff.append(time.substring(1));
                timeString = buff.insert(1, ':').toString();
                buff = new StringBuilder();
                buff.append(timeString);
                buff.append("am");
                timeString = buff.toString();
            } else if (hour < 12) {
                // A two-digit morning hour keeps its digits: "1130" becomes "11:30am".
                buff.append(time);
                timeString = buff.insert(2, ':').toString();
                buff = new StringBuilder();
                buff.append(timeString);
                buff.append("am");
                timeString = buff.toString();
            } else if (hour < 13) {
                // Only hour 12 reaches this branch: "1215" becomes "12:15pm".
                buff.append(time);
                timeString = buff.insert(2, ':').toString();
                buff = new StringBuilder();
                buff.append(timeString);
                buff.append("pm");
                timeString = buff.toString();
            } else {
                // 24 hours
                buff = new StringBuilder();
                // Rebuilt from the parsed number, so "1730" gives 5, then ":", then "30", ending
                // as "5:30pm".
                buff.append(hour - 12).append(":").append(time.substring(2));
                timeString = buff.toString();
                buff = new StringBuilder();
                buff.append(timeString);
                buff.append("pm");
                timeString = buff.toString();
            }
        } catch (NumberFormatException nfe) {
            // A non-numeric hour such as "ab30" is logged, and null is returned and stored as the
            // open or close time.
            Log.e(TAG, nfe.getMessage());
        } finally {

        }

        return timeString;
    }

    /**
     * Parse response
     *
     * @param context
     * @param response
     * @return HotspotUtils.HotspotPackLocationStrings
     */
    public HotspotUtils.HotspotPackLocationStrings parseGoogleMapGeocodingResponse(
            Context context, String response) {
        // All three start as null and stay null unless parsed, so a caller can tell which values
        // were found.
        String latitude = null;
        String longitude = null;
        String countryCode = null;

        Log.d(TAG, "start parseGoogleMapGeocodingResponse.");

        try {
            JSONObject json = new JSONObject(response);

            // optString does not return null for a missing status, so a missing status also fails
            // the OK check and all three values come back null.
            String status = json.optString(GP_STATUS);
            if (status != null && !status.equals("OK")) {
                Log.e(TAG, "Google Map Geocoding response status is NOT OK: "
                        + status);
                return new HotspotUtils.HotspotPackLocationStrings(latitude, longitude,
                        countryCode);
            }

            // search for latitude
            latitude = String.valueOf(((JSONArray) json.get("results"))
                    .getJSONObject(0).getJSONObject("geometry")
                    .getJSONObject("location").getDouble("lat"));

            // search for longitude
            longitude = String.valueOf(((JSONArray) json.get("results"))
                    .getJSONObject(0).getJSONObject("geometry")
                    .getJSONObject("location").getDouble("lng"));

            // search address_components for country code
            JSONArray addressComponents = ((JSONArray) json.get("results"))
                    .getJSONObject(0).getJSONArray("address_components");

            // Tests only the first entry of each component's types. If several components match
            // "country", the last one's short_name is kept.
            for (int i = 0; i < addressComponents.length(); i++) {
                JSONObject component = addressComponents.getJSONObject(i);
                JSONArray types = component.getJSONArray("types");
                String firstType = types.getString(0);

                if (firstType.equals("country"))
                    countryCode = component.getString("short_name");
            }

        } catch (JSONException e) {
            // Values set before the failure are kept. A response without address_components can
            // therefore still return latitude and longitude with a null country code.
            Log.e(TAG, e.getMessage());
        }

        return new HotspotUtils.HotspotPackLocationStrings(latitude, longitude,
                countryCode);
    }

    /**
     * Parse response
     *
     * @param response
     * @return HotspotGPRecord
     */
    public HotspotGPRecord parseHotspotGPBasicResponse(String response) {
        Log.d(TAG, "start parseHotspotGPBasicResponse.");

        // Clears every field of the shared record, including both maps, which stay null until a
        // detail parse sets them.
        mHotspotGPRecord.reset();

        try {
            JSONObject json = new JSONObject(response);

            String status = json.optString(GP_STATUS);
            // The status is stored before it is checked, so a failed search still returns a record
            // whose status says why.
            mHotspotGPRecord.setmStatus(status);
            if (status != null && !status.equals("OK")) {
                Log.e(TAG, "Hotspot GP basic response status is NOT OK: "
                        + status);
                return mHotspotGPRecord;
            }

            // If results are missing or the first entry is not an object, the detail reference
            // stays null.
            JSONArray resultArray = json.optJSONArray(GP_RESULTS);
            if (resultArray != null) {
                JSONObject resultObj = resultArray.optJSONObject(0);
                if (resultObj != null) {
                    String ref = resultObj.optString(GP_REFERENCE);
                    mHotspotGPRecord.setmDetailReference(ref);
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } finally {

        }
        // Also reached after a JSON error, returning whatever was set before it, possibly without
        // a status.
        return mHotspotGPRecord;
    }

    /**
     * Parse response
     *
     * @param context
     * @param response
     * @return HotspotGPRecord
     */
    public HotspotGPRecord parseHotspotGPDetailResponse(Context context,
                                                        String response) {
        Log.d(TAG, "start parseHotspotGPDetailResponse.");

        // Unlike the basic parse, this does not reset the record, so a reference set by an earlier
        // basic parse stays beside the detail fields.
        try {
            JSONObject json = new JSONObject(response);
            String status = json.optString(GP_STATUS);
            // Overwrites the status left by the basic parse. On a status other than OK, the other
            // fields keep their earlier values.
            mHotspotGPRecord.setmStatus(status);
            if (status != null && !status.equals("OK")) {
                Log.e(TAG, "Hotspot GP detail response status is NOT OK : "
                        + status);

                return mHotspotGPRecord;
            }

            JSONObject resultObj = json.optJSONObject(GP_RESULT);
            if (resultObj != null) {
                String formattedAddress = resultObj
                        .optString(GP_FORMATTED_ADDRESS);
                mHotspotGPRecord.setmFormattedAddress(formattedAddress);

                String formattedPhoneNumber = resultObj
                        .optString(GP_FORMATTED_PHONE_NUMBER);
                mHotspotGPRecord.setmPhone(formattedPhoneNumber);

                JSONObject openingHoursObj = resultObj
                        .optJSONObject(GP_OPENING_HOURS);
                if (openingHoursObj != null) {
                    // open_now is a JSON boolean, and optString stores its text form, such as
                    // "true".
                    String openNow = openingHoursObj.optString(GP_OPEN_NOW);
                    mHotspotGPRecord.setmIsOpenNow(openNow);

                    JSONArray periodArray = openingHoursObj
                            .optJSONArray(GP_PERIODS);
                    if (periodArray != null) {
                        // Keyed by the open day string; a second period for the same day (e.g.
                        // after a lunch closure) is appended to the first one's text.
                        Map<String, HotspotGPRecord.OpenHours> openHoursMap = new HashMap<String, HotspotGPRecord.OpenHours>();
                        // Entries that are not objects, or that have no open object, are skipped
                        // and add nothing to the map.
                        for (int i = 0; i < periodArray.length(); i++) {
                            JSONObject periodObj = periodArray.optJSONObject(i);
                            if (periodObj != null) {
                                HotspotGPRecord.OpenHours openHours = mHotspotGPRecord.new OpenHours();
                                JSONObject openObj = periodObj
                                        .optJSONObject(GP_OPEN);
                                if (openObj != null) {
                                    String dayOfWeek = openObj
                                            .optString(GP_DAY);
                                    String openTime = openObj.optString(GP_TIME);
                                    openHours.openTime = getTimeString(openTime);

                                    JSONObject closeObj = periodObj
                                            .optJSONObject(GP_CLOSE);
                                    if (closeObj != null) {
                                        String closeDayOfWeek = closeObj
                                                .optString(GP_DAY);
                                        String closeTime = closeObj
                                                .optString(GP_TIME);
                                        // With no close object, closeTime stays null for this
                                        // period.
                                        openHours.closeTime = getTimeString(closeTime);
                                    }
                                    // For example, two day "1" periods of 0900-1200 and 1300-1700
                                    // end as openTime "9:00am 12:00pm, 1:00pm" and closeTime
                                    // "5:00pm". closeTime always comes from the latest period for
                                    // that day.
                                    HotspotGPRecord.OpenHours earlier = openHoursMap.get(dayOfWeek);
                                    if (earlier != null) {
                                        openHours.openTime = earlier.openTime + " " + earlier.closeTime + ", " + openHours.openTime;
                                    }
                                    openHoursMap.put(dayOfWeek, openHours);
                                }
                            }
                        }

                        // Replaces the whole hours map. When periods is absent, the map left by
                        // reset stays null.
                        mHotspotGPRecord.setmOpenHoursMap(openHoursMap);
                    }
                }

                // Each photo reference becomes a key, and its html_attributions array becomes the
                // value as JSON text through optString. A repeated reference overwrites the
                // earlier attribution.
                JSONArray photoArray = resultObj.optJSONArray(GP_PHOTOS);
                if (photoArray != null) {
                    Map<String, String> photoMap = new HashMap<String, String>();
                    for (int i = 0; i < photoArray.length(); i++) {
                        JSONObject photoObj = photoArray.optJSONObject(i);
                        String photoReference = photoObj
                                .optString(GP_PHOTO_REFERENCE);
                        String attribute = photoObj
                                .optString(GP_PHOTO_ATTRIBUTIONS);
                        photoMap.put(photoReference, attribute);
                    }

                    mHotspotGPRecord.setmPhotoReferenceMap(photoMap);
                }

                String website = resultObj.optString(GP_WEBSITE);
                mHotspotGPRecord.setmWebsite(website);
                mHotspotGPRecord.toString();
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } finally {

        }
        // The same shared record is returned on success, on a non-OK status and after a JSON
        // error.
        return mHotspotGPRecord;
    }

    /**
     * Parse response only to get API key
     *
     * @param context
     * @param response
     * @return the API key, or null if the response is not valid JSON
     */
    public String parseHotspotGoogleAPIKeyResponse(Context context,
                                                   String response) throws JSONException {
        Log.d(TAG, "start parseHotspotGoogleAPIKeyResponse.");

        String key = null;
        try {
            JSONObject json = new JSONObject(response);
            // optString does not return null for a missing MapKey, so this method returns null
            // only when the text is not valid JSON.
            key = json.optString(API_KEY);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return key;
    }

}
