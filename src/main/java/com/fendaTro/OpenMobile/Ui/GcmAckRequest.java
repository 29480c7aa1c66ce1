/*
 * Each instance sends an acknowledgement body through its own HttpInterface and checks the status
 * code in the callback. The transaction ids are taken from the body itself at send time and kept
 * in sentIds. That way the callback removes exactly the ids that the request carried.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.util.Logger;

/**
 * Posts the acknowledgement of push messages; once the server answers 200 the acknowledged
 * transaction ids are dropped from the GcmDataStore, otherwise they stay for the next try.
 */
class GcmAckRequest implements HttpCallback {

    private static final String TAG = "OM.GcmAckRequest";

    private final Context context;
    private final int requestId;
    private final HttpInterface httpClient;
    private String[] sentIds;

    GcmAckRequest(Context context, int requestId) {
        // Kept as the application context, since the HTTP callback may run after the creating
        // screen is gone.
        this.context = context.getApplicationContext();
        this.requestId = requestId;
        this.httpClient = new HttpInterface(this, TAG);
    }

    HttpInterface getHttpClient() {
        return httpClient;
    }

    void sendHttpRequest(String url, int method, String data) {
        sentIds = readIds(data);
        httpClient.sendHttpRequest(url, method, data, requestId);
    }

    /**
     * Expects a JSON object with a transIds array; for example, {"transIds":["a","b"]} gives [a,
     * b]. Malformed JSON, a missing array (size() on null throws) or a non-primitive element all
     * end as an empty array, so a successful answer then removes nothing.
     */
    private static String[] readIds(String data) {
        try {
            JsonObject json = new JsonParser().parse(data).getAsJsonObject();
            JsonArray ids = json.getAsJsonArray("transIds");
            String[] result = new String[ids.size()];
            int i = 0;
            for (JsonElement id : ids) {
                result[i++] = id.getAsString();
            }
            return result;
        } catch (RuntimeException e) {
            return new String[0];
        }
    }

    @Override
    public void httpInterfaceCallback(HttpRequest request) {
        int code = httpClient.getStatusCode();
        Logger.info(TAG, "GCM acknowledgement answered with " + code);
        // Any other status code leaves the ids stored for the next acknowledgement.
        if (code == 200) {
            com.sollevel.data.GcmDataStore.getInstance(context).removeGcmTransIds(sentIds);
        }
    }
}
