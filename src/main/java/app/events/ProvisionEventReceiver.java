/*
 * Keeps one callback and, after register subscribes it to the event center for OMProvisionEvent,
 * forwards each non-null event to that callback. unregister clears the callback and unsubscribes.
 */
package app.events;

import app.events2.EventCenter;

import com.sollevel.events.OMProvisionEvent;

public class ProvisionEventReceiver extends OMEventReceiver<OMProvisionEvent> {
    private ProvisionCallback listener;

    public interface ProvisionCallback {
        void onProvisionCallback(OMProvisionEvent event);
    }

    public void onEvent(OMProvisionEvent event) {
        if (event != null) {
            ProvisionCallback callback = listener;
            if (callback != null) {
                callback.onProvisionCallback(event);
            }
        }
    }

    /**
     * A null callback is ignored entirely, with nothing stored and nothing subscribed. A later
     * non-null call replaces the stored callback.
     */
    public void register(ProvisionCallback provision) {
        if (provision != null) {
            listener = provision;
            EventCenter.getInstance().subscribe(OMProvisionEvent.class, this);
        }
    }

    public void unregister() {
        listener = null;
        EventCenter.getInstance().unsubscribe(this);
    }
}
