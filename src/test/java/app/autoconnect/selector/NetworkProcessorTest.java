/*
 * Checks that auto-connect acts on a known network and holds off after a user disconnect. The test
 * writes a profile whose directory 12 is auto-connect eligible, stores a Lounge record tied to
 * that directory, turns auto-connect on, and signals a completed provisioning so the selector
 * starts. It then broadcasts single-network scans and records the no-connect reason of each
 * OMNetworksProcessedEvent.
 */
package app.autoconnect.selector;

import static app.TestSupport.write;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Looper;


import app.TestSupport;
import app.activation.ProvisionManager;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network2.NetworkService;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.IpassNetworkCache;
import app.profile.UserPref;
import app.usage3.RecentConnectionHelper;
import app.usage3.WifiNetworkHelper;
import app.util.AppConfig;

import com.fendatro.smartconnect.controller.SmcController;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkProcessorTest {

    /** The app's singletons keep the application of the test that made them: start afresh. */
    @Before
    public void resetSingletons() throws Exception {
        // Same reset as the other selector test, so this ConnectionManager is built on this test's
        // application.
        TestSupport.dropSingletons(NetworkService.class, WifiNetworkHelper.class, IpassNetworkCache.class,
                ApplicationPrefs.class, UserPref.class, RecentConnectionHelper.class,
                ConnectionManager.class, app.network.ConnectionManager.class, SmcController.class);
    }

    private static void scan(String ssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        // The BSSID's last digit comes from the level. -55 gives 55 % 10 = 5, so
        // 00:00:00:00:00:05, and -50 gives 00:00:00:00:00:00, so the two scans report different
        // access points.
        r.BSSID = "00:00:00:00:00:0" + (-level % 10);
        r.capabilities = "[ESS]";
        r.level = level;
        r.frequency = 2412;
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(Collections.singletonList(r)));
    }

    private static void waitFor(List<?> list, int size) throws InterruptedException {
        // Up to 60 rounds of 50 ms, about 3 s; returns silently when the size is never reached.
        for (int i = 0; i < 60 && list.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void autoConnectJoinsTheKnownNetworkUnlessSuspended() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File profile = app.getDir("Profile", Context.MODE_PRIVATE);
        write(profile, "Profile.xml", "<Profile id=\"1\"><AccountID>acme</AccountID><Version>1</Version>"
                + "<Status>test</Status><TargetBundle><Platform>Android</Platform></TargetBundle></Profile>");
        write(profile, "Engine.xml", "<Engine><NetworkDirectory><Directory><DirectoryID>12</DirectoryID>"
                + "<DirectoryFileName>dir12.xml</DirectoryFileName><AutoConnectEligible>Yes</AutoConnectEligible>"
                + "</Directory></NetworkDirectory></Engine>");
        write(profile, "dir12.xml", "<NetworkDirectory id=\"12\" version=\"1\"/>");
        // Confirms that the files just written form a loadable profile before the record and the
        // selector rely on it.
        assertTrue(ConfigManager.getInstance(app).isValid());
        WifiNetworkHelper.getInstance(app).insert(1, "Lounge", "", "", "GI", "1", "", "12", "",
                "", "", "", "", "", "", "", "", "", "", "", "", false, null, "1", "", "", "", "", "", "");
        UserPref.getInstance(app).setAutoconnect(true);

        // The event center and AppConfig get this test's application before the manager is built
        // and subscribes.
        EventCenter.getInstance().initialize(app);
        AppConfig.setcontext(app);
        final List<Integer> reasons = new ArrayList<>();
        EventCenter.getInstance().subscribe(OMNetworksProcessedEvent.class,
                new OMEventReceiver<OMNetworksProcessedEvent>() {
                    @Override
                    public void onEvent(OMNetworksProcessedEvent event) {
                        reasons.add(event.getNoConnectReason());
                    }
                });
        ConnectionManager manager = ConnectionManager.getInstance(app);
        // provisioning completes: the selector starts watching the network list
        manager.onProvisionCallback(new OMProvisionEvent(ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, false, true));

        scan("Lounge", -55);
        waitFor(reasons, 1);
        // -1 is announced right before a connection is initiated
        assertTrue(reasons.contains(-1));

        manager.disconnect();   // the user's disconnect suspends auto-connect
        // Integer.MAX_VALUE is never reached, so this pumps the looper for the full 3 s and lets
        // every event caused by the disconnect arrive before the list is cleared.
        waitFor(reasons, Integer.MAX_VALUE);
        reasons.clear();
        scan("Lounge", -50);
        waitFor(reasons, 1);
        // The wait above runs its full 3 s because nothing arrives; no processed event at all is
        // expected while auto-connect is suspended.
        assertTrue(reasons.isEmpty());
    }
}
