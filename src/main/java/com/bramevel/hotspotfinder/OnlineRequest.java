/*
 * Holds the connection settings shared by online searches: base URL, endpoint, API key and
 * optional customer id. Subclasses such as OnlineClusterRequest combine them in getRequest into
 * the full request URL, sending the key under the API_KEY parameter name.
 */
package com.bramevel.hotspotfinder;

/**
 * Base class for all online search requests.
 */
abstract class OnlineRequest extends BaseHotspotRequest {

    String mUrl;
    String mEndPoint;
    String mApiKey;
    String mCustomerId;
    final static String API_KEY = "api_key";

    abstract String getRequest();

    String getApiKey() {
        return mApiKey;
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    String getEndPoint() {
        return mEndPoint;
    }

    String getUrl() {
        return mUrl;
    }

    void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    void setCustomerId(String customerId) {
        mCustomerId = customerId;
    }

    void setEndPoint(String endPoint) {
        mEndPoint = endPoint;
    }

    void setUrl(String url) {
        mUrl = url;
    }
}
