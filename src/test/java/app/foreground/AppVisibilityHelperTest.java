/*
 * Drives AppVisibilityHelper's static visibility state through activity visibility changes and
 * checks the three ways it reports them: an AppVisibilityEvent through EventCenter, a local
 * broadcast on the backgrounded action, and the AppForegroundListener callback. A pause followed
 * at once by a resume must not count as going to the background. The last pause does not take
 * effect at once, so the test polls before it idles the main looper and asserts. Over the whole
 * sequence there is exactly one foreground and one background notification.
 */
package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.events.OMEventReceiver;
import app.events2.EventCenter;

import com.sollevel.events.AppVisibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppVisibilityHelperTest {

    @Test
    public void foregroundAndDelayedBackgroundAreTracked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(app);
        // The helper gets the same application that the LocalBroadcastManager below is built on.
        AppVisibilityHelper.setContext(app);
        final List<Boolean> visibility = new ArrayList<>();
        EventCenter.getInstance().subscribe(AppVisibilityEvent.class, new OMEventReceiver<AppVisibilityEvent>() {
            @Override
            public void onEvent(AppVisibilityEvent event) {
                visibility.add(event.isInForeground());
            }
        });
        final AtomicInteger backgrounded = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                backgrounded.incrementAndGet();
            }
        }, new IntentFilter("com.fendatro.smartconnect.intent.ACTION_OM_BACKGROUNDED"));
        final AtomicInteger foregrounded = new AtomicInteger();
        AppVisibilityHelper.addAppInForegroundListener(new AppForegroundListener() {
            @Override
            public void onAppInForeground() {
                foregrounded.incrementAndGet();
            }
        });

        // The first visible activity makes the app foreground at once, as the synchronous
        // assertion that follows shows.
        AppVisibilityHelper.setActivityVisibilityState(true);
        assertTrue(AppVisibilityHelper.isAppInForeground());
        // a pause followed at once by a resume (one activity replacing another) is no background
        AppVisibilityHelper.setActivityVisibilityState(false);
        AppVisibilityHelper.setActivityVisibilityState(true);
        // The final pause, which the helper does not turn into background at once.
        AppVisibilityHelper.setActivityVisibilityState(false);
        // Polls at most 200 times with a 20 ms sleep, about 4 seconds, and stops as soon as the
        // helper reports background.
        for (int i = 0; i < 200 && AppVisibilityHelper.isAppInForeground(); i++) {
            Thread.sleep(20);
        }
        // Runs the notifications that are queued on the main looper, so the counters and the list
        // are complete.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppVisibilityHelper.isAppInForeground());
        // There were two resumes and two pauses, but the paired pause and resume in the middle
        // produced neither a foreground nor a background notification.
        assertEquals(1, foregrounded.get());
        assertEquals(1, backgrounded.get());
        List<Boolean> expected = new ArrayList<>();
        expected.add(true);
        expected.add(false);
        // The events come in order: true from the first resume, then false from the delayed
        // background.
        assertEquals(expected, visibility);
    }
}
