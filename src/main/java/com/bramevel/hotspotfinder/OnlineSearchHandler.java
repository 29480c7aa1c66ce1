/*
 * Base for hotspot searches that fetch data over HTTP: subclasses build a URL and call
 * performRequest, which makes a blocking OkHttp call and returns the raw response.
 */
package com.bramevel.hotspotfinder;

import android.content.Context;

import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

abstract class OnlineSearchHandler extends HotspotSearchHandler {
    private OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                                    .connectTimeout(20, TimeUnit.SECONDS)
                                    .readTimeout(20, TimeUnit.SECONDS).build();

    OnlineSearchHandler(String name, Context context, ILSHotspotResponseCallback callback) {
        super(name, context, callback);
    }

    /**
     * execute() is synchronous, so callers must be off the main thread; a network failure or a
     * timeout (20 s to connect or to read) is logged and yields null, so callers must check the
     * result for null.
     */
    Response performRequest(String url) {
        Log.v(TAG, "Sending http request:" + url);

        final Request.Builder builder = new Request.Builder().url(url);
        Response response = null;

        try {
            response = mOkHttpClient.newCall(builder.build()).execute();
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return response;
    }
}
