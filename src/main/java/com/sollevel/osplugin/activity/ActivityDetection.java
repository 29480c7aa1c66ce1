/*
 * Runs device activity recognition through Google Play services and turns each result into an
 * app-wide event. startDetection builds a client and starts connecting it. Once the connection
 * completes, onConnected registers a service PendingIntent so results arrive at the configured
 * interval. stopDetection removes that registration and disconnects. The nested service unpacks
 * each delivered result into ActivityResult objects and broadcasts an OMActivityUpdateEvent
 * through EventCenter. The client sits in a static field used by the singleton instance, and start
 * and stop are synchronized on that instance.
 */
package com.sollevel.osplugin.activity;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import app.core.DimenIds;
import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.util.ActivityResult;
import app.util.Logger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.sollevel.events.OMActivityUpdateEvent;

import java.util.ArrayList;
import java.util.List;

public class ActivityDetection implements GoogleApiClient.ConnectionCallbacks,  GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "OM.ActivityDetection";

    /**
     * Null until the first successful startDetection; each later start replaces it with a newly
     * built client.
     */
    private static GoogleApiClient apiClient;
    private static ActivityDetection instance;

    /**
     * Set in onConnected and reused by stopDetection to remove the same registration; it stays
     * null if no connection ever completed, and stop then skips the removal.
     */
    private PendingIntent pendingIntent;

    private final Context context;
    private final int detectionIntervalMs;
    /**
     * Becomes true as soon as connect() is requested, not when the connection completes, and
     * blocks startDetection from building a second client until stopDetection succeeds.
     */
    private boolean detecting;

    private ActivityDetection(Context context) {
        this.context = context;
        Resources resources = context.getResources();
        // The resource holds seconds; for example a value of 60 becomes 60000 ms for
        // requestActivityUpdates.
        detectionIntervalMs = resources.getInteger(DimenIds.activity_detection_interval) * 1000;
    }

    /**
     * Returns false instead of throwing when the check fails, for example on a null client before
     * any start; the error is only logged.
     */
    private boolean isClientConnected() {
        boolean ret = false;
        try {
             ret = apiClient.isConnected();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return ret;
    }

    /**
     * Lazily creates one shared instance; the context passed on the first call is kept and
     * contexts from later calls are ignored.
     */
    public static ActivityDetection getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityDetection(context);
        }
        return instance;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.info(TAG, "Connected!!");
        //start fetching Activity updates
        try {
            // Updates can only be requested on a connected client. Request code 0 with
            // FLAG_UPDATE_CURRENT hands back the same PendingIntent on every connection and
            // refreshes its extras.
            if (isClientConnected()) {
                Intent intent = new Intent(this.context, ActivityDetectionService.class);
                // From API level 31 every PendingIntent must declare mutability; FLAG_MUTABLE is
                // needed there so the system can attach the recognition result extras.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
                } else{
                    pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // Results are delivered to ActivityDetectionService about every
                // detectionIntervalMs; the platform treats the interval as a hint, not a
                // guarantee.
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, detectionIntervalMs, pendingIntent);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    public synchronized boolean startDetection() {
        boolean ret = false;
        //only start activity detection when the app is in activated state 2
        if (!detecting && (ApplicationPrefs.getInstance(context).getAppActivatedState() == 2)) {
            try {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
                builder.addConnectionCallbacks(this);
                builder.addOnConnectionFailedListener(this);
                builder.addApi(ActivityRecognition.API);
                apiClient = builder.build();
                // connect() is asynchronous and returns at once, with onConnected requesting the
                // updates later, so ret is true even if the connection afterwards fails.
                apiClient.connect();
                Logger.info(TAG, "Starting ActivityDetection!");
                detecting = true;
                ret = true;
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        return ret;
    }

    public synchronized boolean stopDetection() {
        boolean ret = false;
        if (detecting) {
            try {
                // Removal needs a connected client and the intent from onConnected; without them
                // only the disconnect runs.
                if (isClientConnected() && pendingIntent != null) {
                    ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, pendingIntent);
                }
                apiClient.disconnect();
                Logger.info(TAG, "Stopping ActivityDetection");
                // Cleared only when nothing threw, so a failed stop leaves detecting true and a
                // later stop tries again.
                detecting = false;
                ret = true;
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Intent service that receives activity recognition results and broadcasts them.
     */
    public static class ActivityDetectionService extends IntentService {
        private static final String TAG = "OM.ActivityDetectionService";

        public ActivityDetectionService() {
            super(TAG);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // Any failure while extracting or broadcasting is logged and the intent is dropped
            // without an event.
            try {
                if (ActivityRecognitionResult.hasResult(intent)) {
                    ActivityRecognitionResult result =
                            ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity mostProbableActivity = result.getMostProbableActivity();
                    List<DetectedActivity> probableActivities = result.getProbableActivities();
                    Logger.info(TAG, result.toString());
                    ActivityResult mostProbableActivityResult = new ActivityResult(mostProbableActivity.getType(), mostProbableActivity.getConfidence());

                    List<ActivityResult> probableActivityResults = new ArrayList<>();
                    for (int i = 0; i < probableActivities.size(); i++) {
                        DetectedActivity da = probableActivities.get(i);
                        probableActivityResults.add(new ActivityResult(da.getType(), da.getConfidence()));
                    }

                    // The last argument converts the result's elapsed-realtime stamp to wall-clock
                    // time: with currentTimeMillis 1,000,000, elapsedRealtime 50,000 and a result
                    // stamped at 48,000, the event time is 1,000,000 - 2,000 = 998,000.
                    OMActivityUpdateEvent event =
                            new OMActivityUpdateEvent(mostProbableActivityResult, probableActivityResults,
                                    result.getTime(), System.currentTimeMillis() - (SystemClock.elapsedRealtime() - result.getElapsedRealtimeMillis()));
                    EventCenter.getInstance().broadcast(event);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }

    }

}
