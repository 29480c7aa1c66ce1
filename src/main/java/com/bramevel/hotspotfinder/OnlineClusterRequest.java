/*
 * Builds the GET URL for an online cluster search over a bounding box. The four corner coordinates
 * are set through the setters. getRequest appends them as query parameters after the base URL and
 * endpoint inherited from OnlineRequest, together with the API key and, when present, the customer
 * id.
 */
package com.bramevel.hotspotfinder;

import com.bramevel.util.Log;
import app.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class OnlineClusterRequest extends OnlineRequest {
    private static final String TAG = "LS.OnlineClusterRequest";

    final private static String CUSTOMER_ID = "cid";

    final private static String NORTH_EAST_LAT = "nelat";
    final private static String NORTH_EAST_LNG = "nelng";
    final private static String SOUTH_WEST_LAT = "swlat";
    final private static String SOUTH_WEST_LNG = "swlng";

    private double mNorthEastLat;
    private double mNorthEastLong;
    private double mSouthWestLat;
    private double mSouthWestLong;

    @Override
    String getRequest() {

        StringBuilder sb = new StringBuilder();

        try {
            //Create URL
            sb.append(mUrl)
                    .append(mEndPoint)
                    .append("?")
                    .append(API_KEY)
                    .append("=")
                    .append(URLEncoder.encode(mApiKey, "UTF-8"))
                    .append("&")
                    .append(NORTH_EAST_LAT)
                    .append("=")
                    .append(mNorthEastLat)
                    .append("&")
                    .append(NORTH_EAST_LNG)
                    .append("=")
                    .append(mNorthEastLong)
                    .append("&")
                    .append(SOUTH_WEST_LAT)
                    .append("=")
                    .append(mSouthWestLat)
                    .append("&")
                    .append(SOUTH_WEST_LNG)
                    .append("=")
                    .append(mSouthWestLong);

            // The cid parameter is left out entirely when the customer id is null or empty.
            if (!TextUtil.isNullOrEmpty(mCustomerId)) {
                sb.append("&")
                        .append(CUSTOMER_ID)
                        .append("=")
                        .append(URLEncoder.encode(mCustomerId, "UTF-8"));
            }
        } catch (UnsupportedEncodingException uee) {
            // Every Java platform must support UTF-8; if encoding did fail, the text built so far
            // would be returned.
            Log.e(TAG, uee.getMessage());
        }

        return sb.toString();
    }

    void setNorthEastLat(double northEastLat) {
        mNorthEastLat = northEastLat;
    }

    void setNorthEastLong(double northEastLong) {
        mNorthEastLong = northEastLong;
    }

    void setSouthWestLat(double southWestLat) {
        mSouthWestLat = southWestLat;
    }

    void setSouthWestLong(double southWestLong) {
        mSouthWestLong = southWestLong;
    }
}
