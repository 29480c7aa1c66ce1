package app.foreground;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.events2.EventCenter;
import app.util.Logger;

import com.sollevel.events.AppVisibilityEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AppVisibilityHelper for tracking background/foreground visibility of app activities.
 */
public class AppVisibilityHelper {
    private static final String LOG_TAG = "OM.AppVisibilityHelper";
    /**
     * Delay before a pause is reported as the app going to the background.
     */
    private static final long PAUSE_DELAY = 2000;
    private static Context appContext;
    private static List<AppForegroundListener> foregroundListeners = new ArrayList<>();
    /**
     * Despite its name, this flag is true while the app counts as backgrounded and false once an
     * Activity resumes; it starts true so the first resume is reported as a foreground.
     */
    private static boolean appInForeground = true;
    private static TimerTask visibilityTask;
    private static Timer visibilityTimer;
    private static boolean callerPresent;

    /**
     * Listeners are copied under the lock and called outside it, so a listener may add or remove
     * listeners during the callback without a ConcurrentModificationException.
     */
    private static void notifyAppInForeground() {
        List<AppForegroundListener> listenerList = new ArrayList<>();
        synchronized (foregroundListeners) {
            listenerList.addAll(foregroundListeners);
        }
        for(AppForegroundListener listener : listenerList){
            listener.onAppInForeground();
        }
    }

    /**
     * Broadcast visibility of application.
     * @param isAppVisible true if an Activity is visible
     */
    private static void broadcastVisibility(Context ctx, boolean isAppVisible) {
        // Background goes out as a local broadcast and foreground goes to the registered
        // listeners; both cases then post an AppVisibilityEvent.
        if(!isAppVisible) {
            // local broadcast that the app went to the background
            Intent activityIntent = new Intent("com.fendatro.smartconnect.intent.ACTION_OM_BACKGROUNDED");
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(activityIntent);
        } else{
            notifyAppInForeground();
        }
        EventCenter.getInstance().broadcast(new AppVisibilityEvent(isAppVisible));
    }

    /**
     * Sets the application context that the background broadcast is sent with.
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    public static void addAppInForegroundListener(AppForegroundListener listener){
        synchronized (foregroundListeners) {
            foregroundListeners.add(listener);
        }
    }

    /**
     * Each pause creates a new Timer and task; a resume within PAUSE_DELAY (2000 ms) cancels them
     * through cancelTimers before they fire. The task runs on the Timer's own thread.
     */
    private static void scheduleBackgroundCheck() {
       try {
           /**
            * The Pause event is held back for PAUSE_DELAY before it counts
            */
           visibilityTimer = new Timer();
           visibilityTask = new TimerTask() {
               public void run() {

                   // No Resume came in time so mark backgrounded
                   appInForeground = true;
                   // The flag is set before broadcasting so isAppInForeground already returns
                   // false while receivers handle the event.
                   broadcastVisibility(appContext, false);

               }
           };
           visibilityTimer.schedule(visibilityTask, PAUSE_DELAY);

       }catch(Exception e) {
           // A scheduling failure is only logged, so that pause never reports the background.
           Logger.error(LOG_TAG, e.getMessage());
       }

    }

    /**
     * Only cancels; the fields keep the cancelled objects, and cancelling them again on a later
     * call has no effect.
     */
    static void cancelTimers() {

        if(visibilityTask != null) {
            visibilityTask.cancel();
        }

        if(visibilityTimer != null) {
            visibilityTimer.cancel();
        }

    }

    public static boolean isAppInForeground() {
        // Negated because the field is true while backgrounded.
        return !appInForeground;
    }

    public static boolean isCallerPresent() {
        return callerPresent;
    }

    public static void removeAppInForegroundListener(AppForegroundListener listener){
        synchronized (foregroundListeners) {
            foregroundListeners.remove(listener);
        }
    }

    /**
     * Notification that current Activity is in foreground or background.
     * @param isActivityActive true if Activity is now visible
     */
    public static void setActivityVisibilityState(boolean isActivityActive) {
        // Marks that some Activity has reported its state; it is never cleared.
        callerPresent = true;
        // Debounce the top-level Activities firing of OS event updates
        if (isActivityActive) {
            // Report the foreground only when coming back from the background
            if(appInForeground)
                broadcastVisibility(appContext, true);

            // Dropping the pending check is what makes a quick pause and resume count as staying
            // in the foreground.
            cancelTimers();
            appInForeground = false;

        } else {
            // Report the background only if no Resume follows within the delay
            scheduleBackgroundCheck();
        }

    }




}
