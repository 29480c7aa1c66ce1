/*
 * Starts DeferredJobService as a job and checks that it sends a single local broadcast with the
 * deferred-job action.
 */
package com.sollevel.conn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeferredJobServiceTest {

    @Test
    public void startedJobSendsTheDeferredJobBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("smc.intent.action.DEFERREDJOB"));

        DeferredJobService service = Robolectric.buildService(DeferredJobService.class).create().get();
        // onStartJob must accept null parameters and return false.
        assertFalse(service.onStartJob(null));
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast per started job.
        assertEquals(1, received.size());
    }
}
