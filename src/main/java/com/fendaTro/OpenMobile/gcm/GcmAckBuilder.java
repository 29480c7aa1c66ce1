/*
 * Packs the device id, the client id from ApplicationPrefs and the given transaction ids into one
 * JSON object and returns it as text.
 */
package com.fendaTro.OpenMobile.gcm;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.profile.ApplicationPrefs;
import app.util.DeviceIdentifier;

/**
 * Builds the JSON body that acknowledges received push messages by their transaction ids.
 */
public class GcmAckBuilder {

    static final String KEY_TRANS_IDS = "transIds";

    public String getJsonAckParam(String[] transIds, Context context) {
        JsonObject ack = new JsonObject();
        ack.addProperty("deviceId", DeviceIdentifier.getSecuredDeviceId(context));
        ack.addProperty("dialerId", ApplicationPrefs.getInstance(context).getClientID());
        JsonArray ids = new JsonArray();
        for (String id : transIds) {
            // transIds must not be null; an empty array yields "transIds":[], and the ids a and b
            // give ["a","b"] in that order.
            ids.add(id);
        }
        ack.add(KEY_TRANS_IDS, ids);
        return ack.toString();
    }
}
