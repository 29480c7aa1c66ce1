package app.events2;

import android.os.Handler;
import android.os.Looper;

import app.util.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide registry of listeners, keyed by event class name, with dispatch done on the main
 * thread.
 */
public class EventManager
{
    private static Map<String, List<EventListener>> listenersByEvent = new HashMap<>();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static EventManager instance = new EventManager();

    private EventManager() {}       // singleton

    public static EventManager getInstance()
    {
        if (instance == null)  {
            instance = new EventManager();
        }
        return instance;
    }

    /**
     * Attaches a listener to the event named by its key.
     * @param listener Listener that will get dispatched events
     */
    public void attachListener(EventListener listener)
    {
        if (listener == null) return;

        // All access to the map is guarded by the class lock because the map is static.
        synchronized (EventManager.class)
        {
            String listenerKey = listener.getKey();
            if (!listenersByEvent.containsKey(listenerKey)) {
                listenersByEvent.put(listenerKey, new LinkedList<>());
            }
            List<EventListener> interestedListeners = listenersByEvent.get(listenerKey);
            interestedListeners.add(listener);
        }
    }

    /**
     * Removes a listener from the system
     * @param listener
     */
    public void detachListener(EventListener listener)
    {
        synchronized (EventManager.class)
        {
            if (listener != null)
            {
                Collection<List<EventListener>> allListeners = listenersByEvent.values();

                for (List<EventListener> listeners : allListeners) {
                    // Removes every occurrence from every list; lists that become empty stay in
                    // the map.
                    listeners.remove(listener);
                }
            }
        }
    }

    /**
     * Event dispatching occurs here in this method.
     * The event is pushed on the main thread to all listeners attached to its class.
     * @param event    Event object in the form of a class
     * @param id       Message id for logger
     */
    public void dispatchEvent(final Event event, final int id)
    {
        // Throws if event is null.
        final String eventName = event.getEventName();
        // A snapshot copy lets listeners attach or detach while the posted dispatch is running.
        final List<EventListener> listeners = new LinkedList<>();
        synchronized (EventManager.class)
        {
            List<EventListener> interestedListeners = listenersByEvent.get(eventName);
            // With no list for this name, nothing is posted and nothing is logged.
            if (interestedListeners == null) {
                return;
            }
            listeners.addAll(interestedListeners);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logEx(id, "OM.EventManager", "Dispatching event... <" + eventName + "> to listeners = " + listeners.size());
                for (EventListener listener : listeners)
                {
                    // Each event casts the listener to its own typed form; a listener registered
                    // under a mismatched key fails here.
                    event.dispatchSelf(listener);
                }
            }
        });
    }
}
