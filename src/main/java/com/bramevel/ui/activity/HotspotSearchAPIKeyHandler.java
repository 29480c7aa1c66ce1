/*
 * Fetches the Google map key from the Hotspot Finder server's getmapkey endpoint and stores the
 * parsed key in the static HotspotDataStore.mGoogleAPIKey, which the Google Place URL builders in
 * HotspotSearchApi append as their key parameter.
 */
package com.bramevel.ui.activity;

import android.content.Context;
import android.os.Handler;

import com.bramevel.LSCore;
import com.bramevel.util.Log;

import org.json.JSONException;

class HotspotSearchAPIKeyHandler extends HotspotSearchHandler{

    private String hotspotName;
    HotspotSearchAPIKeyHandler(Context context,Handler handler, String hotspotName) {
        super(context, handler);
        this.hotspotName=hotspotName;
        createHttpClient();
    }

    @Override
    public int getMessageType() {
        return (HotspotUtils.MessageType.GOOGLE_API_KEY_RESULT.ordinal());
    }

    @Override
    public String getUrlString() {
        return HotspotSearchApi.getHotspotGoogleAPIKeyURI(LSCore.getHotspotFinderUrl());
    }

    @Override
    public void parseResponse(String sMessage) {
        // On a JSONException the previously stored key is kept and only the message is logged.
        try {
            HotspotDataStore.mGoogleAPIKey = mHotspotJsonParser.parseHotspotGoogleAPIKeyResponse(mContext,sMessage);
        } catch (JSONException e) {
            Log.e("HotspotSearchHandler",e.getMessage());        }
    }
}
