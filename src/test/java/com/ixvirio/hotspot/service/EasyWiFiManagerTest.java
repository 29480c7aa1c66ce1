/*
 * Binds to the hotspot service through the manager's public interface and checks the connection
 * callback and a radio-control round trip. The test creates the service, which throws at its
 * licence check, and takes its singleton. The shadow application then answers a bind for the
 * service action with a HotspotApi around that instance.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.ixvirio.hotspot.core.Hotspot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EasyWiFiManagerTest {

    @Test
    public void bindsTheServiceAndCallsItThroughItsInterface() {
        Application app = RuntimeEnvironment.getApplication();
        Hotspot.hotspotSetLogFileName(app, HotspotService.appLogFileName);
        try {
            // Creation throws for a missing licence, but the singleton read below is set up before
            // that point.
            Robolectric.buildService(HotspotService.class).create();
        } catch (RuntimeException refused) {
            // no licence: the service stops after setting up its policy and radio control
        }
        HotspotService service = HotspotService.getInstance();
        Intent bind = new Intent("com.ixvirio.hotspot.HotspotService").setPackage(app.getPackageName());
        // The shadow application returns this binder for a bind with this exact action and
        // package, so the manager gets a HotspotApi around the real service.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, HotspotService.class), new HotspotApi(service));

        final boolean[] connected = {false};
        EasyWiFiManager manager = new EasyWiFiManager(app, new EasyWiFiManagerCallbacks() {
            @Override
            public void serviceConnected() {
                connected[0] = true;
            }

            @Override
            public void serviceDisconnected() {
                connected[0] = false;
            }
        });
        // The service-connected callback is posted to the main looper and runs only when it is
        // idled.
        ShadowLooper.idleMainLooper();
        assertTrue(connected[0]);

        // The flag is set both ways so the test cannot pass on a value that was already set.
        manager.setRadioControlEnabled(false);
        assertFalse(manager.isRadioControlEnabled());
        manager.setRadioControlEnabled(true);
        assertTrue(manager.isRadioControlEnabled());
        manager.close();
    }
}
