/*
 * Requests Google Places details for a place reference and stores the parsed record in
 * HotspotDataStore.mHotspotGPRecord. The nearby search writes the same field, so the last
 * completed request of either kind wins.
 */
package com.bramevel.ui.activity;

import android.content.Context;
import android.os.Handler;

import com.bramevel.ui.R;

import org.json.JSONException;

class HotspotSearchGPDetailHandler extends HotspotSearchHandler {

    private String mReference;

    HotspotSearchGPDetailHandler(Context context, Handler handler, String reference) {
        super(context, handler);
        createHttpClient();
        mReference = reference;
    }

    @Override
    protected int getMessageType() {
        return(HotspotUtils.MessageType.GP_DETAIL_RESULT.ordinal());
    }

    @Override
    protected String getShowMessageString() {
        return mContext.getResources().getString(R.string.ls_searching_googleplace);
    }

    @Override
    protected String getUrlString() {
        return HotspotSearchApi.getGooglePlaceDetailURI(mReference);
    }

    @Override
    protected void parseResponse(String sMessage) {
        try {
            // A RuntimeException from the parser clears the shared record instead of leaving the
            // previous result.
            HotspotDataStore.mHotspotGPRecord = mHotspotJsonParser.parseHotspotGPDetailResponse(mContext, sMessage);
        } catch (RuntimeException e) {
            HotspotDataStore.mHotspotGPRecord = null;
            e.printStackTrace();
        }
    }
}
