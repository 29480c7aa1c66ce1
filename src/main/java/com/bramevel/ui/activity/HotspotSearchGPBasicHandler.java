/*
 * Requests a Google Places nearby search for a site name within 1000 metres of a latitude and
 * longitude, and stores the parsed result in the shared HotspotDataStore.mHotspotGPRecord.
 */
package com.bramevel.ui.activity;

import android.content.Context;
import android.os.Handler;

import com.bramevel.ui.R;

import org.json.JSONException;

class HotspotSearchGPBasicHandler extends HotspotSearchHandler {

    /**
     * Passed as the radius parameter, which the Places nearby search reads in metres.
     */
    private final String RADIUS = "1000";
    private  String mSiteName = null;

    HotspotSearchGPBasicHandler(Context context, Handler handler, String latitude, String longitude, String siteName) {
        super(context, handler);
        createHttpClient();
        // mLat and mLong are inherited fields, read later by getUrlString.
        mLat = latitude;
        mLong = longitude;
        mSiteName = siteName;
    }

    @Override
    protected int getMessageType() {
        // The ordinal identifies this result type, so reordering MessageType changes the value.
        return(HotspotUtils.MessageType.GP_BASIC_RESULT.ordinal());
    }

    @Override
    protected String getShowMessageString() {
        return mContext.getResources().getString(R.string.ls_searching_googleplace);
    }

    @Override
    protected String getUrlString() {
        return HotspotSearchApi.getGooglePlaceBasicURI(mLat, mLong, RADIUS, mSiteName);
    }

    @Override
    protected void parseResponse(String sMessage) {
        try {
            // Overwrites the shared record; a parse failure clears it.
            HotspotDataStore.mHotspotGPRecord = mHotspotJsonParser.parseHotspotGPBasicResponse(sMessage);
        } catch (RuntimeException ex) {
            HotspotDataStore.mHotspotGPRecord = null;
            ex.printStackTrace();
        }
    }
}
