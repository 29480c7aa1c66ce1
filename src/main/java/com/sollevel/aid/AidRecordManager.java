/*
 * Posts an advertising ID record once the app has both a network connection and a client id,
 * starting the upload on a background thread. getInstance returns a lazily created singleton
 * unless the disable flag resource is set. initialize must then be called to create the
 * AidRecordCreator, seed the connection state, subscribe to connection result events and register
 * the client id broadcast receiver. After that, three things call uploadAidRecord: the client id
 * broadcast, a CONNECTED event once a client id is known, and initialize itself on an activated,
 * connected app. uploadAidRecord fetches the ad ID and device record and hands them to the
 * creator.
 */
package com.sollevel.aid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ads.identity.AdvertisingIdClient;
import ads.identity.ContextProvider;
import app.core.BoolFlags;
import app.connect.model.ConnectionState;
import app.events2.EventCenter;
import app.events.OMEventReceiver;
import app.net.mds.MdsUtil;
import app.wifi.WifiUtil;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.Logger;
import app.util.NamedThread;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.events.OMConnectionResultEvent;

import org.json.JSONObject;

/**
 * The Aid Record Manager is fed with relevent events to create a AidRecord
 * 
 *
 */
public class AidRecordManager
{
    /**
     * Single shared instance, created by the first getInstance call that gets past the
     * disable-flag check.
     */
    private static AidRecordManager instance;
    private static String logTag = "Acme.AidRecordManager";
    /**
     * Static so the anonymous receiver, thread and context provider can reach it. Every
     * getInstance call replaces it with the context passed in, even when the instance already
     * exists.
     */
    private static Context appContext;
    /**
     * True after a CONNECTED result, or when initialize finds MDS or Wi-Fi connected. Set back to
     * false on DISCONNECTED or CONNECTION_FAILED.
     */
    private boolean connected;
    /**
     * Gates uploads from connection events. It is set when the client id broadcast arrives, or
     * when initialize finds a stored id that is neither null nor "00000".
     */
    private boolean clientIdReceived;
    /**
     * Created in initialize. uploadAidRecord dereferences it, so no upload path may run before
     * initialize.
     */
    private AidRecordCreator creator;
    
    private AidRecordManager()
    {
        // hide the constructor
    }

    /**
     * Returns null whenever the disable flag resource is true, so callers must null-check. The
     * flag is read on every call, so null can come back even after an instance has been created.
     */
    public static AidRecordManager getInstance(Context context) 
    {
        appContext = context;
        Resources rs = context.getResources();
        if (rs.getBoolean(BoolFlags.disable_demeter)) {
            Logger.info("demeter is disabled, so not starting Aid thread");
            return null;
        }
        
        if (instance == null)
        {
            instance = new AidRecordManager();
        }
        return instance;
    }
    
    /**
     * Goes through LocalBroadcastManager, so only in-process local broadcasts of this action reach
     * clientIdReceiver.
     */
    private void registerClientIdReceiver() 
    {
        Logger.info(logTag, "registering for client id intent");
        IntentFilter f = new IntentFilter();
        f.addAction("com.fendaTro.OpenMobile.ClientIDReceived");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(clientIdReceiver, f);
    }
    
    private BroadcastReceiver clientIdReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null)
            {
                if (action.equals("com.fendaTro.OpenMobile.ClientIDReceived"))
                {
                    Logger.info(logTag, "creating record on client id received ");
                    // Set before uploading so that later CONNECTED events also post the record.
                    // The upload from this path does not look at connected.
                    clientIdReceived = true;
                    uploadAidRecord();
                }
            }
        }
    };
    
    
    /**
     * Each call starts a new thread, so repeated triggers produce repeated posts. If the ad client
     * or its info is null, nothing is posted and nothing here retries.
     */
    private void uploadAidRecord() 
    {
        NamedThread uploadAid = new NamedThread(new Runnable() {
            public void run() {
                AdvertisingIdClient adClient = AdvertisingIdClient.getInstance(new ContextProvider() {
                    @Override
                    public Object getContext() {
                        return appContext;
                    }
                });
                if (adClient != null) {
                    // ad ID info cached for up to 7 days
                    AdvertisingIdClient.Info info = adClient.getAdvertisingIdInfo(604800000L);
                    if (info != null) {
                        String clientId = ApplicationPrefs.getInstance(appContext).getClientID();
                        JSONObject deviceProperties = DemeterManager.getInstance(appContext).getDeviceRecord().getJSONObject();
                        JsonParser parser = new JsonParser();
                        // Converts the org.json device record into a Gson JsonObject by
                        // serialising it to text and parsing it again, because postRecord takes a
                        // Gson object.
                        JsonObject devicePropsJson = (JsonObject) parser.parse(deviceProperties.toString());
                        String adId = info.getId();
                        creator.postRecord(clientId, adId, devicePropsJson);
                    }
                }
            }
        }, "Acme.AidRecordUpload");
        uploadAid.start();
    }
    
    public void initialize()
    {
        String aidUrl = ConfigManager.getInstance(appContext).getAidFeedUrl();
        // Created before the subscription and receiver registration below, because either of them
        // can call uploadAidRecord, which needs the creator.
        creator = new AidRecordCreator(appContext, aidUrl);
        // Seeds the connection state. Later changes come only from ConnectionResultSubscriber.
        connected = MdsUtil.isMdsConnected(appContext) || WifiUtil.getsInstance(appContext).isConnected();
        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionResultSubscriber());

        registerClientIdReceiver();
  
        // registration complete 
        String clientId = ApplicationPrefs.getInstance(appContext).getClientID();
        // A stored id of "00000" counts the same as no id. For example, getClientID returning
        // "00000" leaves clientIdReceived false, so a later CONNECTED event logs an error instead
        // of posting.
        if ((clientId != null) && (clientId.compareTo("00000") != 0)) {
            clientIdReceived = true; 
        } else {
            clientIdReceived = false;
        }
        // Only an activated state of exactly 1 posts right away, and this path does not check
        // clientIdReceived.
        if (ApplicationPrefs.getInstance(appContext).getAppActivatedState() == 1) {
            if (connected) {
                uploadAidRecord();
            } else {
                // will be fired when connection results event is received
                Logger.info(logTag, "not connected, pending submit ");
            }     
        }   
    }
    
    /**
     * Tracks connection results. Statuses other than the three handled here leave connected
     * unchanged.
     */
    private class ConnectionResultSubscriber extends OMEventReceiver<OMConnectionResultEvent>
    {

        @Override
        public void onEvent(OMConnectionResultEvent result)
        {
           ConnectionState status = result.getStatus();
           if (status == ConnectionState.CONNECTED) {
               connected = true;
               // Without a client id the post is skipped here; the clientIdReceiver upload covers
               // it once the id arrives.
               if (clientIdReceived) {
                   uploadAidRecord();
               } else {
                   Logger.error(logTag, "valid client id not available to post record");
               }
           } else if (status == ConnectionState.DISCONNECTED || status == ConnectionState.CONNECTION_FAILED)
           {
               connected = false;
           }    
        }    
    }
}
