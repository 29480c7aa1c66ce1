package com.sollevel.aid;

import android.content.Context;
import android.os.Handler;

import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.http2.IpassHttpClient;
import app.http2.ResponseCallback;
import app.profile.ApplicationPrefs;
import app.util.ConnectConfig;
import app.util.Logger;

import com.google.gson.JsonObject;

/**
 * The Aid Record Creator handles the response of an ad ID record post and
 * keeps the pending record in the application preferences.
 */
public class AidRecordCreator implements ResponseCallback
{
    private static final String LOGTAG = "Acme.AidRecordCreator";
    private Context context;
    Handler handler;
    private String feedUrl;
    
    // record that is pending upload
    private String pendingAidRecord; 
    
    /** 
     * Initialize creator with the context
     * 
     * @param context context
     * @param feedUrl url on which to post the record
     * 
     */
    public AidRecordCreator(Context context, String feedUrl) {
        this.context = context;
        this.feedUrl = feedUrl;
        // The handler is bound to the main looper, so both preference writes and the clearing of
        // pendingAidRecord run on the main thread whatever thread delivers the response.
        handler = new Handler(this.context.getMainLooper());
    }
    
    /* clear pending record in a runnable on the main looper */
    private void clearPendingRecord() 
    {
        // Runs later on the main looper; pendingAidRecord is cleared only after the stored copy is
        // removed.
        handler.post(new Runnable() {
            public void run() {
                ApplicationPrefs.getInstance(context).clearAidRecord();
                pendingAidRecord = null;
            }
        });
    }
    
    /* persist pending record in a runnable on the main looper */
    private void persistPendingRecord() 
    {
        // Saves whatever pendingAidRecord holds when the runnable runs, not when it was posted.
        handler.post(new Runnable() {
            public void run() {
                ApplicationPrefs.getInstance(context).savePendingAidRecord(pendingAidRecord);
            }
        });
    }

    /**
     * Builds the ad ID record and posts it to the feed url; the response comes back to onResponse.
     * The record stays pending until the post succeeds.
     */
    public void postRecord(String clientId, String adId, JsonObject deviceProperties)
    {
        JsonObject record = new JsonObject();
        record.addProperty("clientId", clientId);
        record.addProperty("adId", adId);
        record.add("deviceProperties", deviceProperties);
        pendingAidRecord = record.toString();
        Logger.info(LOGTAG, "posting ad ID record");
        IpassHttpClient client = HttpClientFactory.getIpassHttpClientBuilder().createIpassHttpClient();
        client.postAsync(-1, feedUrl, pendingAidRecord, "application/json", ConnectConfig.appName, null, this);
    }

    @Override
    public void onResponse(HttpResponse2 response)
    {
        // A success drops the stored record; any other result keeps it for a later attempt.
        if (response.isSuccess()) {
            Logger.info(LOGTAG, "Successfully posted ad ID record", response.getResponseBody());
            clearPendingRecord();            
        } else {
            Logger.error(LOGTAG, "failed to send ad ID record");
            persistPendingRecord();
        }       
    }
    /* end ResponseCallback*/
}
