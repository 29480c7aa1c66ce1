/*
 * Checks that WiFiInfoRequest.makeRequest blocks its caller, starts the WiFiInfoRequest service
 * and returns the connection info of WifiManager after the service has run. A second test checks
 * that the service's foreground notification opens the app's launch activity when tapped.
 */
package com.sollevel.conn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WiFiInfoRequestTest {

    @Test
    public void requestReturnsTheCurrentWifiInfo() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The BSSID set here is what the caller must get back.
        WifiInfo current = ShadowWifiInfo.newInstance();
        shadowOf(current).setBSSID("00:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(current);

        // the caller blocks until the service has read the info, so it runs off the main thread
        final AtomicReference<WifiInfo> result = new AtomicReference<>();
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                result.set(WiFiInfoRequest.makeRequest(app));
            }
        });
        caller.start();
        Intent started = null;
        // Waits up to about 5 s until the service start has been recorded and the caller thread
        // sits in a timed wait, so it is blocked inside makeRequest.
        for (int i = 0; i < 250 && (started == null || caller.getState() != Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(20);
            if (started == null) {
                started = shadowOf(app).getNextStartedService();
            }
        }
        assertEquals(WiFiInfoRequest.class.getName(), started.getComponent().getClassName());

        WiFiInfoRequest service = Robolectric.buildService(WiFiInfoRequest.class, started).create().startCommand(0, 1).get();
        // The service must be in the foreground under notification id 201.
        assertEquals(201, shadowOf(service).getLastForegroundNotificationId());
        // Idling the main looper runs the service's posted work, which releases the blocked
        // caller.
        shadowOf(Looper.getMainLooper()).idle();
        // The join is bounded at 5 s. If the caller never returns, result stays null and the
        // assertion below fails.
        caller.join(5000);

        assertEquals("00:11:22:33:44:55", result.get().getBSSID());
    }

    @Test
    public void tappingTheLoginNotificationOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is built without an intent here, only to look at its notification.
        WiFiInfoRequest service = Robolectric.buildService(WiFiInfoRequest.class).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull("a tap on it does nothing", shown.contentIntent);
        // The notification's intent must name the same component as the package's launch intent.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent());
    }
}
