/*
 * Builds the GET URL for a nearby hotspot search from the request fields it inherits, plus a
 * result limit and optional site type, media type and pretty values. The setters fill these fields
 * first, and getRequest then joins the base URL, the endpoint and the query parameters into one
 * string.
 */
package com.bramevel.hotspotfinder;

import com.bramevel.util.Log;
import app.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * <p>
 * NearbyOnlineRequest
 * <p/>
 * NearbyOnlineRequest is extended from OnlineHotspotRequest,
 * contains members required to retrieve nearby hotspot information.
 */

class NearbyOnlineRequest extends OnlineHotspotRequest {

    private static final String TAG = "LS.NearbyOnlineRequest";

    private static final String MEDIA_TYPE = "mediatype";
    private static final String PRETTY = "pretty";
    private static final String SITE_TYPE = "sitetype";
    private static final String CUSTOMER_ID = "cid";
    private static final String LIMIT = "limit";

    /**
     * Stays 0 unless setLimit is called; the finder's createNearbyHotspotRequest clamps it into
     * 1..5000 before setting it.
     */
    private int mLimit;
    private String mSiteType;
    private String mMediaType;
    private String mPretty;

    /**
     * Required parameters come first, in a fixed order: api_key, lat, lng, miles (taken from the
     * radius) and limit, so limit 100 appends "&limit=100". Each optional parameter is added only
     * when its value is neither null nor empty, so an unset site type leaves out the sitetype key
     * entirely.
     */
    @Override
    String getRequest() {

        StringBuilder stringBuilder = new StringBuilder();

        try {

            stringBuilder.append(mUrl);
            stringBuilder.append(mEndPoint);
            stringBuilder.append("?");

            stringBuilder.append("api_key");
            stringBuilder.append("=");
            // Text values are URL-encoded as UTF-8; numeric values are appended in their plain
            // string form.
            stringBuilder.append(URLEncoder.encode(mApiKey, "UTF-8"));

            stringBuilder.append("&");
            stringBuilder.append("lat");
            stringBuilder.append("=");
            stringBuilder.append(mLatitude);

            stringBuilder.append("&");
            stringBuilder.append("lng");
            stringBuilder.append("=");
            stringBuilder.append(mLongitude);

            stringBuilder.append("&");
            stringBuilder.append("miles");
            stringBuilder.append("=");
            stringBuilder.append(mRadius);

            stringBuilder.append("&");
            stringBuilder.append(LIMIT);
            stringBuilder.append("=");
            stringBuilder.append(mLimit);

            if (!TextUtil.isNullOrEmpty(mSiteType)) {
                stringBuilder.append("&");
                stringBuilder.append(SITE_TYPE);
                stringBuilder.append("=");
                stringBuilder.append(URLEncoder.encode(mSiteType, "UTF-8"));
            }

            if (!TextUtil.isNullOrEmpty(mMediaType)) {
                stringBuilder.append("&");
                stringBuilder.append(MEDIA_TYPE);
                stringBuilder.append("=");
                stringBuilder.append(URLEncoder.encode(mMediaType, "UTF-8"));
            }

            if (!TextUtil.isNullOrEmpty(mPretty)) {
                stringBuilder.append("&");
                stringBuilder.append(PRETTY);
                stringBuilder.append("=");
                // The pretty value is appended as given, without encoding, so it must already be
                // URL-safe.
                stringBuilder.append(mPretty);
            }

            // The customer id is added last, as cid, and is omitted when it is null or empty.
            if (!TextUtil.isNullOrEmpty(mCustomerId)) {

                stringBuilder.append("&");
                stringBuilder.append(CUSTOMER_ID);
                stringBuilder.append("=");
                stringBuilder.append(URLEncoder.encode(mCustomerId, "UTF-8"));

            }

        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the error is only logged, and the URL built up to that point is
            // returned.
            Log.e(TAG, e.getMessage());
        }

        return stringBuilder.toString();

    }

    /**
     * Set Limit
     * @param limit Limit
     */

    void setLimit(int limit) {
        mLimit = limit;
    }

    /**
     * Set Media Type
     * @param mediaType Media Type
     */

    void setMediaType(String mediaType) {
        mMediaType = mediaType;
    }

    /**
     * set Pretty
     * @param pretty Pretty
     */

    void setPretty(String pretty) {
        mPretty = pretty;
    }

    /**
     * Set Site Type
     * @param siteType Site Type
     */

    void setSiteType(String siteType) {
        mSiteType = siteType;
    }

}
