/*
 * Runs one online hotspot search on its own thread and reports each stage through the
 * ILSHotspotResponseCallback. run checks the request, the callback and connectivity, announces
 * INITIATING_ONLINE_SEARCH, then hands the URL from OnlineHotspotRequest to performOnlineSearch,
 * which sends it with the inherited performRequest. On HTTP 200 the body is parsed as a bare JSON
 * array of LSHotspot and wrapped in a new LSHotspotResponse. Other statuses map to failure codes
 * and carry no response object.
 */
package com.bramevel.hotspotfinder;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.LSHotspot;
import com.bramevel.LSHotspotResponse;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.hotspotfinder.constants.LSErrorCode;
import com.bramevel.util.ConnectionUtil;
import com.bramevel.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Response;
import okhttp3.ResponseBody;

class OnlineHotspotSearchHandler extends OnlineSearchHandler {

    private final OnlineHotspotRequest mHotspotRequest;

    OnlineHotspotSearchHandler(Context ctx, OnlineHotspotRequest hotspotRequest, ILSHotspotResponseCallback callback) {
        super("iPass.LS.HotspotSearchHandler", ctx, callback);
        mHotspotRequest = hotspotRequest;
    }

    /**
     * An IOException that leaves this method is reported by run as
     * UNABLE_TO_REACH_SERVER_ERROR_CODE.
     */
    private void performOnlineSearch(String request, ILSHotspotResponseCallback callback) throws IOException {

        int errorCode = 0;
        EnumSearchStatus status;
        LSHotspot[] hotspots = null;
        LSHotspotResponse response;
        Response httpResponse = performRequest(request);
        // A null reply from performRequest ends the search at once with a single failure call.
        if (null == httpResponse) {
            callback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, LSErrorCode.UNABLE_TO_REACH_SERVER_ERROR_CODE);
            return;
        }

        switch (httpResponse.code()) {
            case HttpURLConnection.HTTP_OK:

                callback.onHotspotResponse(EnumSearchStatus.PROCESSING_RESPONSE, null, 0);
                ResponseBody responseBody = httpResponse.body();
                if (null != responseBody) {
                    try {
                        String data = responseBody.string();
                        // Unlike the cluster search, the body must be a top-level array; an
                        // object-shaped body makes Gson throw JsonSyntaxException, which gives
                        // PARSING_ERROR.
                        hotspots = new Gson().fromJson(data, LSHotspot[].class);
                        status = EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS;

                        Log.i(HotspotSearchHandler.TAG, "Http ok. status = ", status, " count = ", hotspots.length);
                    } catch (JsonSyntaxException | IOException e) {
                        status = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
                        errorCode = LSErrorCode.PARSING_ERROR;
                        Log.e(HotspotSearchHandler.TAG, e.getMessage());
                    }
                } else {
                    status = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
                    errorCode = LSErrorCode.UNKNOWN_ERROR;
                    Log.i(HotspotSearchHandler.TAG, "Http ok. status = ", status, " ErrorCode = ", errorCode);
                }
                break;

            // A 403 is reported as a wrong API key, and the body is not read.
            case HttpURLConnection.HTTP_FORBIDDEN:
                status = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
                errorCode = LSErrorCode.WRONG_API_KEY_ERROR_CODE;
                Log.i(HotspotSearchHandler.TAG, "Http forbidden. status = ", status, " ErrorCode = ", errorCode);
                break;

            default:
                status = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
                errorCode = LSErrorCode.UNABLE_TO_REACH_SERVER_ERROR_CODE;
                Log.i(HotspotSearchHandler.TAG, "l status = ", status, " ErrorCode = ", errorCode);

        }
        // A response object is built only when an array was parsed, so every failure path passes
        // null to the callback.
        response = null;
        if (null != hotspots) {
            response = new LSHotspotResponse();
            response.setHotspots(hotspots);
        }
        callback.onHotspotResponse(status, response, errorCode);
    }

    @Override
    public void run() {

        // Nothing is reported when the request or the callback is missing.
        if (null == mHotspotRequest || null == mResponseCallback) {
            return;
        }
        if (!ConnectionUtil.isConnected(mContext)) {
            //No active Internet connection
            mResponseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, LSErrorCode.CONNECTION_ERROR_CODE);
            return;
        }

        // The initiating notice is inside the try, so an exception thrown by the callback itself
        // is also turned into a failure report.
        try {
            mResponseCallback.onHotspotResponse(EnumSearchStatus.INITIATING_ONLINE_SEARCH, null, 0);
            performOnlineSearch(mHotspotRequest.getRequest(), mResponseCallback);
        } catch (IOException e) {
            // Network or stream errors that reach here are reported the same way as an unreachable
            // server; any other exception becomes UNKNOWN_ERROR.
            mResponseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, LSErrorCode.UNABLE_TO_REACH_SERVER_ERROR_CODE);
            e.printStackTrace();
        } catch (Exception e) {
            mResponseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, LSErrorCode.UNKNOWN_ERROR);
            e.printStackTrace();
        }
    }
}
