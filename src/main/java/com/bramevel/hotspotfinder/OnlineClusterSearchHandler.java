/*
 * Runs one online cluster search on its own thread and reports each stage through the
 * ILSHotspotResponseCallback. run checks the request, the callback and connectivity, announces
 * INITIATING_ONLINE_SEARCH, then passes the URL from OnlineClusterRequest to performOnlineSearch,
 * which sends it with the inherited performRequest. On HTTP 200 the body is parsed as a single
 * LSHotspotResponse object, which may carry clusters or hotspots; any other status maps to a
 * failure code. A successful search reaches the caller as three calls: initiating, processing and
 * the final outcome.
 */
package com.bramevel.hotspotfinder;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.LSHotspotResponse;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.hotspotfinder.constants.LSErrorCode;
import com.bramevel.util.ConnectionUtil;
import com.bramevel.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Response;
import okhttp3.ResponseBody;

class OnlineClusterSearchHandler extends OnlineSearchHandler {

    private final OnlineClusterRequest mClusterRequest;

    OnlineClusterSearchHandler(Context ctx, OnlineClusterRequest clusterRequest, ILSHotspotResponseCallback callback) {
        super("iPass.LS.ClusterSearchHandler", ctx, callback);
        mClusterRequest = clusterRequest;
    }

    private void performOnlineSearch(String request, ILSHotspotResponseCallback callback) {

        int errorCode = 0;
        EnumSearchStatus status;
        LSHotspotResponse response = null;
        Response httpResponse = performRequest(request);
        // A null reply from performRequest ends the search at once with a single failure call.
        if (null == httpResponse) {
            callback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, LSErrorCode.UNABLE_TO_REACH_SERVER_ERROR_CODE);
            return;
        }

        // Error codes: 104 for no reply or an unexpected HTTP status, 106 for 403, 107 for an
        // empty body, 108 for a body that cannot be parsed.
        switch (httpResponse.code()) {
            case HttpURLConnection.HTTP_OK:

                // The processing notice goes out before the body is read, so a parse failure
                // follows it with a second, failing call.
                callback.onHotspotResponse(EnumSearchStatus.PROCESSING_RESPONSE, null, 0);
                ResponseBody responseBody = httpResponse.body();
                if (null != responseBody) {
                    try {
                        // The body is read in one piece with string() and mapped onto one object;
                        // a syntax or read error is reported as PARSING_ERROR.
                        response = new Gson().fromJson(responseBody.string(), LSHotspotResponse.class);
                        status = EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS;

                        int count;
                        // The count is only logged; a missing list in the parsed JSON is
                        // counted as zero.
                        if (response.getResponseType() == LSHotspotResponse.HotspotResponseType.CLUSTER) {
                            count = response.getClusters() == null ? 0 : response.getClusters().size();
                        } else {
                            count = response.getHotspots() == null ? 0 : response.getHotspots().size();
                        }
                        Log.i(HotspotSearchHandler.TAG, "Http ok. status = ", status, " count = ", count);
                    } catch (JsonSyntaxException | IOException e) {
                        status = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
                        errorCode = LSErrorCode.PARSING_ERROR;
                        Log.e(HotspotSearchHandler.TAG, e.getMessage());
                    }
                } else {
                    status = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
                    errorCode = LSErrorCode.UNKNOWN_ERROR;
                    Log.i(HotspotSearchHandler.TAG, "Http ok. status = ", status, " ErrorCode = ", errorCode, " count = null");
                }
                break;

            // A 403 is reported as a wrong API key, and the body is not read.
            case HttpURLConnection.HTTP_FORBIDDEN:
                status = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
                errorCode = LSErrorCode.WRONG_API_KEY_ERROR_CODE;
                Log.i(HotspotSearchHandler.TAG, "Search returned =", status, " ErrorCode = ", errorCode);
                break;

            default:
                status = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
                errorCode = LSErrorCode.UNABLE_TO_REACH_SERVER_ERROR_CODE;
                Log.i(HotspotSearchHandler.TAG, "Search returned =", status, " ErrorCode = ", errorCode);

        }
        // On every failure path response is still null, so the callback gets only the status and
        // code; on success it gets the parsed object.
        callback.onHotspotResponse(status, response, errorCode);
    }

    @Override
    public void run() {

        // Without a request or a callback nothing is reported at all.
        if (null == mClusterRequest || null == mResponseCallback) {
            return;
        }
        if (!ConnectionUtil.isConnected(mContext)) {
            //No active Internet connection
            mResponseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, LSErrorCode.CONNECTION_ERROR_CODE);
            return;
        }

        // This is sent only after the connectivity check, so an offline device sees just the
        // CONNECTION_ERROR_CODE failure.
        mResponseCallback.onHotspotResponse(EnumSearchStatus.INITIATING_ONLINE_SEARCH, null, 0);
        try {
            // Any exception not handled below is reported as 107; network errors from
            // performRequest are reported as 104.
            performOnlineSearch(mClusterRequest.getRequest(), mResponseCallback);
        } catch (Exception e) {
            mResponseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, LSErrorCode.UNKNOWN_ERROR);
            e.printStackTrace();
        }
    }
}
