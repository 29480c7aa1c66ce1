/*
 * Checks that ScanRequest.makeRequest starts the ScanRequest service. Started with that intent,
 * the service shows its "Scanning" notification while in the foreground, causes exactly one
 * scan-results broadcast and then stops itself. Receivers of the manifest's hotspot agent are
 * removed first, and a test receiver counts the scan broadcasts.
 */
package com.sollevel.conn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ixvirio.hotspot.service.HotspotAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScanRequestTest {

    @Test
    public void foregroundServiceRequestsAScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the manifest's hotspot agent gets the scan broadcast too and needs its native library
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof HotspotAgent) {
                app.unregisterReceiver(wrapper.getBroadcastReceiver());
            }
        }
        // One empty ScanResult gives the shadow WifiManager a result to report.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(new ScanResult()));
        final AtomicInteger scans = new AtomicInteger();
        // Counts every scan-results broadcast so the test can check there was exactly one.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans.incrementAndGet();
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // makeRequest must return true and record a start of the service, which the next lines
        // read back.
        assertTrue(ScanRequest.makeRequest(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScanRequest.class.getName(), started.getComponent().getClassName());

        // Building the service from the recorded intent gives it the same extras that makeRequest
        // put there.
        ScanRequest service = Robolectric.buildService(ScanRequest.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Scanning for Wi-Fi networks", notification.extras.getString(Notification.EXTRA_TEXT));
        // Polls at most 250 times, 20 ms apart (about 5 s), and idles the main looper each pass so
        // posted work runs. It stops early once a scan has been counted and the service has
        // stopped itself.
        for (int i = 0; i < 250 && !(scans.get() > 0 && shadowOf(service).isStoppedBySelf()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one broadcast, so a second scan would fail the test.
        assertEquals(1, scans.get());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
