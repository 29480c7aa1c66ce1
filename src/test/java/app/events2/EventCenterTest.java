/*
 * Checks that an event broadcast through the EventCenter singleton reaches a receiver subscribed
 * for the event's class, and that the receiver gets the very same object.
 */
package app.events2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.events.OMEventReceiver;

import com.sollevel.events.AppVisibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventCenterTest {

    @Test
    public void broadcastEventReachesSubscribedReceiver() {
        EventCenter center = EventCenter.getInstance();
        // The center is given the Robolectric application before any subscribe or broadcast call
        // is made on it.
        center.initialize(RuntimeEnvironment.getApplication());
        final List<AppVisibilityEvent> received = new ArrayList<>();
        OMEventReceiver<AppVisibilityEvent> receiver = new OMEventReceiver<AppVisibilityEvent>() {
            @Override
            public void onEvent(AppVisibilityEvent event) {
                received.add(event);
            }
        };
        center.subscribe(AppVisibilityEvent.class, receiver);

        AppVisibilityEvent event = new AppVisibilityEvent(true);
        center.broadcast(event);
        // Runs whatever the broadcast queued on the main looper, so the receiver has been called
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Unsubscribing keeps this receiver from getting events that other code sends through the
        // same singleton.
        center.unsubscribe(receiver);

        assertEquals(1, received.size());
        assertSame(event, received.get(0));
    }
}
