package app.events2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import app.util.Logger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.events.AppEvent;
import com.sollevel.events.OMEvent;

///
/// This acts as the centralized queue for all broadcast (dispatched) events in the app.
/// Events will be sent using Android's LocalBroadcastManager
///
public class EventCenter
{
    private static String tag = "EventCenter";
    private static EventCenter instance;

    private LocalBroadcastManager broadcaster;
    Handler mainHandler;

    /**
     * Gets the singleton instance of EventCenter
     * @return EventCenter
     */
    public static EventCenter getInstance() {
        if (instance == null) {
            instance = new EventCenter();
        }
        return instance;
    }

    /**
     * This broadcasts an event to all registered subscribers
     * @param event
     */
    public void broadcast(AppEvent event) {
        // Every method is a no-op until initialize has been called.
        if (broadcaster == null) {
            Logger.w(tag, "EventCenter is not initialized");
            return;
        }

        // input validation
        if (event == null) {
            Logger.d("invalid argument");
            return;
        }

        broadcaster.sendBroadcast(event.getIntent());
    }

    /**
     * This broadcasts an event to all registered subscribers
     * @param event
     */
    public void broadcastOnCurrentThread(AppEvent event) {
        if (broadcaster == null) {
            Logger.w(tag, "EventCenter is not initialized");
            return;
        }

        // input validation
        if (event == null) {
            Logger.d("invalid argument");
            return;
        }

        broadcaster.sendBroadcastSync(event.getIntent());
    }

    /**
     * This broadcasts an event to all registered subscribers.
     * The broadcast is posted to the main thread.
     * @param event
     */
    public void broadcastOnMainThread(AppEvent event) {
        if (mainHandler == null || broadcaster == null) {
            Logger.w(tag, "EventCenter is not initialized");
            return;
        }

        // input validation
        if (event == null) {
            Logger.d("invalid argument");
            return;
        }

        // The event is captured and sent later on the main looper; it must not be changed after
        // posting.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                broadcaster.sendBroadcast(event.getIntent());
            }
        });
    }

    /**
     * Allows the event center to properly hook up all internal pieces for its operations
     * @param context
     */
    public void initialize(Context context) {
        // Calling initialize again replaces the handler; receivers already registered stay with
        // the broadcaster.
        mainHandler = new Handler(context.getMainLooper());
        this.broadcaster = LocalBroadcastManager.getInstance(context);
    }

    /**
     * This allows all subscribers to register to events.
     * @param eventClass Type of event to subscribe to
     * @param receiver   The broadcast receiver that will get the event
     */
    public void subscribe(Class<? extends OMEvent> eventClass,
                          BroadcastReceiver receiver) {

        if (broadcaster == null) {
            Logger.w(tag, "EventCenter is not initialized");
            return;
        }

        // input validation
        if ((eventClass == null) || (receiver == null)) {
            Logger.d("invalid argument");
            return;
        }

        // The filter action is the event class name, so the event's intent must use that same
        // action.
        IntentFilter intentFilter = new IntentFilter(eventClass.getName());
        broadcaster.registerReceiver(receiver, intentFilter);
    }

    /**
     * This removes a broadcast receiver from all bound events
     * @param receiver (broadcast receiver)
     */
    public void unsubscribe(BroadcastReceiver receiver) {
        if (broadcaster == null) {
            Logger.w(tag, "EventCenter is not initialized");
            return;
        }

        // input validation
        if (receiver == null) {
            Logger.d("invalid argument");
            return;
        }

        broadcaster.unregisterReceiver(receiver);
    }
}
