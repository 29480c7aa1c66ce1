/*
 * Builds request URLs for Google Places, Google map images and the Hotspot Finder server by
 * joining a fixed base, a path and query parameters. Google URLs take whatever key
 * HotspotDataStore.mGoogleAPIKey holds at call time. Hotspot Finder URLs start from
 * LSCore.getHotspotFinderUrl or a base passed in. Each builder passes its result through
 * logAfterFilteringKey. Parameter values are appended exactly as given, without encoding;
 * encodeUrl is the separate step that does that.
 */
package com.bramevel.ui.activity;

import com.bramevel.LSCore;
import com.bramevel.util.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONObject;

/**
 * The class provide external APIs for Google Places and Hotspot Finder
 * Server getmapkey and hotspot report
 */
class HotspotSearchApi {

    /**
     * Place requests use HTTPS, while the street view and static map bases use plain HTTP.
     */
    private static String GOOGLE_PLACE_URI_SCHEME = "https://maps.googleapis.com/maps/api/place/";
    private static String GOOGLE_MAP_URI_SCHEME = "http://maps.googleapis.com/maps/api/";
    private static String GOOGLE_STATIC_MAP_URI_SCHEME = "http://maps.google.com/maps/api/";

    static String encodeUrl(String s) {
        try {
            URL url = new URL(s.trim());
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
                    url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            return uri.toURL().toString();
        } catch (MalformedURLException mue) {
            Log.e("OM.HotspotUtils", "MalformedURLException in EncodeUrl: " + mue.getMessage());
        } catch (URISyntaxException use) {
            Log.e("OM.HotspotUtils", "URISyntaxException in EncodeUrl: " + use.getMessage());
        }

        return "";
    }

    /**
     * logic to protect the Google API Key by not logging it
     */
    private static String getFilteredString(String urlString, String parameterString) {
        // parameterString must occur in urlString, since an index of -1 makes substring throw;
        // logAfterFilteringKey checks contains first. Only the first occurrence is masked.
        int paramIndex = urlString.indexOf(parameterString);
        String prefix = urlString.substring(0, paramIndex); // substring end is exclusive
        int endIndex = paramIndex + parameterString.length();
        // The value ends at the next '&' or at the end of the string: "p?a=1&key=abc&b=2" with
        // "&key=" gives "p?a=1&key=*****&b=2".
        while (endIndex < urlString.length() && urlString.charAt(endIndex) != '&') {
            ++endIndex;
        }
        String suffix = urlString.substring(endIndex);
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        builder.append(parameterString);
        builder.append("*****");
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * radius and keyword are inserted raw, so a keyword containing '&' would start a new parameter
     * unless the caller encodes it.
     */
    static String getGooglePlaceBasicURI(String lat, String lng, String radius, String keyword) {
        StringBuilder builder = new StringBuilder();
        builder.append(GOOGLE_PLACE_URI_SCHEME);
        builder.append("nearbysearch/json?");
        builder.append("location=");
        builder.append(lat);
        builder.append(",");
        builder.append(lng);
        builder.append("&radius=");
        builder.append(radius);
        builder.append("&sensor=false");
        builder.append("&keyword=");
        builder.append(keyword);
        builder.append("&key=");
        builder.append(HotspotDataStore.mGoogleAPIKey);
        logAfterFilteringKey(builder.toString());
        return builder.toString();
    }

    /**
     * reference is appended unencoded and is the only parameter besides sensor and key.
     */
    static String getGooglePlaceDetailURI(String reference) {
        StringBuilder builder = new StringBuilder();
        builder.append(GOOGLE_PLACE_URI_SCHEME);
        builder.append("details/json?");
        builder.append("reference=");
        builder.append(reference);
        builder.append("&sensor=false");
        builder.append("&key=");
        builder.append(HotspotDataStore.mGoogleAPIKey);
        logAfterFilteringKey(builder.toString());
        return builder.toString();
    }

    static String getGooglePlacePhotoURI(String maxheight, String maxwidth, String photoreference) {
        StringBuilder builder = new StringBuilder();
        builder.append(GOOGLE_PLACE_URI_SCHEME);
        builder.append("photo?");
        builder.append("maxheight=");
        builder.append(maxheight);
        builder.append("&maxwidth=");
        builder.append(maxwidth);
        builder.append("&photoreference=");
        builder.append(photoreference);
        builder.append("&sensor=false");
        builder.append("&key=");
        builder.append(HotspotDataStore.mGoogleAPIKey);
        logAfterFilteringKey(builder.toString());
        return builder.toString();
    }

    /**
     * size is written width first, so imageHeightPixel "200" and imageWidthPixel "300" give
     * size=300x200. The marker sits at the center, and zoom is fixed at 13.
     */
    public static String getGoogleStaticMapURI(String imageHeightPixel, String imageWidthPixel, String latitude, String longitude) {
        StringBuilder builder = new StringBuilder();
        builder.append(GOOGLE_STATIC_MAP_URI_SCHEME);
        builder.append("staticmap?");
        builder.append("center=");
        builder.append(latitude);
        builder.append(",");
        builder.append(longitude);
        builder.append("&zoom=13");
        builder.append("&markers=color:blue|");
        builder.append(latitude);
        builder.append(",");
        builder.append(longitude);
        builder.append("&size=");
        builder.append(imageWidthPixel);
        builder.append("x");
        builder.append(imageHeightPixel);
        builder.append("&sensor=false");
        builder.append("&key=");
        builder.append(HotspotDataStore.mGoogleAPIKey);
        logAfterFilteringKey(builder.toString());
        return builder.toString();
    }

    /**
     * This URL also writes size as width x height, and puts it before the location.
     */
    public static String getGoogleStreetViewURI(String imageHeightPixel, String imageWidthPixel, String latitude, String longitude) {
        StringBuilder builder = new StringBuilder();
        builder.append(GOOGLE_MAP_URI_SCHEME);
        builder.append("streetview?");
        builder.append("size=");
        builder.append(imageWidthPixel);
        builder.append("x");
        builder.append(imageHeightPixel);
        builder.append("&location=");
        builder.append(latitude);
        builder.append(",");
        builder.append(longitude);
        builder.append("&sensor=false");
        builder.append("&key=");
        builder.append(HotspotDataStore.mGoogleAPIKey);
        logAfterFilteringKey(builder.toString());
        return builder.toString();
    }

    /**
     * The result is the base URL followed directly by submituserhotspotreport, so the base must
     * end with any needed separator.
     */
    public static String getHotspotFeedbackReportURI(String uid, JSONObject queuedReport){
        StringBuilder uriStringBuilder = new StringBuilder();
        uriStringBuilder.append(LSCore.getHotspotFinderUrl());
        uriStringBuilder.append("submituserhotspotreport");
        String url = uriStringBuilder.toString();
        logAfterFilteringKey(url);
        return url;
    }

    /**
     * The key sent is the fixed DEFAULT_HOTSPOT_API_KEY from HotspotReportHelper, and the base is
     * joined the same way as for report URLs.
     */
    static String getHotspotGoogleAPIKeyURI(String hotspotFinderServerUrl) {
        StringBuilder builder = new StringBuilder();
        builder.append(hotspotFinderServerUrl);
        builder.append("getmapkey?");
        builder.append("maptype=google");
        builder.append("&api_key=");
        builder.append(HotspotReportHelper.DEFAULT_HOTSPOT_API_KEY);
        logAfterFilteringKey(builder.toString());
        return builder.toString();
    }

    /**
     * Checks for "&api_key=" and then "&key=", masking each through getFilteredString; the
     * contains checks keep that method's precondition.
     */
    private static void logAfterFilteringKey(String urlString) {
        if (urlString.contains("&api_key=")) {
            String filtered = getFilteredString(urlString, "&api_key=");
        }
        if (urlString.contains("&key=")) {
            String filtered = getFilteredString(urlString, "&key=");
        }
    }
}
