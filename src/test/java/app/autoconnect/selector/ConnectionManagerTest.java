/*
 * Tests the Wi-Fi selector's ConnectionManager with scan and connection events that are broadcast
 * straight into the event center instead of coming from the radio. A scan must reach the
 * registered NetworksListener as a network list. Preferred and excluded networks must be kept and
 * passed on to the NetworkService collection. A user-picked connect must be refused, while a
 * system-made connection and a user disconnect must reach the ConnectionStatusListener. Listeners
 * collect into plain lists, and the main looper is idled in loops because delivery is
 * asynchronous.
 */
package app.autoconnect.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.os.Looper;


import app.TestSupport;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events2.EventCenter;
import app.network2.NetworkService;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.IpassNetworkCache;
import app.profile.UserPref;
import app.usage3.RecentConnectionHelper;
import app.usage3.WifiNetworkHelper;

import com.fendatro.smartconnect.controller.SmcController;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    /** The app's singletons keep the application of the test that made them: start afresh. */
    @Before
    public void resetSingletons() throws Exception {
        // Drops both ConnectionManager classes, this package's and app.network's, plus the helpers
        // they build.
        TestSupport.dropSingletons(NetworkService.class, WifiNetworkHelper.class, IpassNetworkCache.class,
                ApplicationPrefs.class, UserPref.class, RecentConnectionHelper.class,
                ConnectionManager.class, app.network.ConnectionManager.class, SmcController.class);
    }

    private static ScanResult scanResult(String ssid, String bssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        // [ESS] with no security flag describes an open network. 2412 MHz is channel 1 of the 2.4
        // GHz band.
        r.capabilities = "[ESS]";
        r.level = level;
        r.frequency = 2412;
        return r;
    }

    private static void waitFor(List<Integer> states, int state) throws InterruptedException {
        // Polls up to 100 rounds of 50 ms, about 5 s, and returns silently on timeout; the
        // assertion that follows reports the failure.
        for (int i = 0; i < 100 && !states.contains(state); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static NetworkState last(List<NetworkState> states) {
        return states.get(states.size() - 1);
    }

    @Test
    public void offersTheScannedNetworksAndKeepsPreferredAndExcludedNetworks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(app);
        ConnectionManager manager = ConnectionManager.getInstance(app);
        final List<NetworkState> offered = new ArrayList<>();
        manager.registerNetworksListener(new ConnectionManager.NetworksListener() {
            @Override
            public void onNetworksAvailable(NetworkState networkState, int networksUpdateEvent) {
                offered.add(networkState);
            }
        });

        List<ScanResult> scan = new ArrayList<>();
        scan.add(scanResult("Cafe", "00:00:00:00:00:01", -50));
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(scan));
        // Stops only at a non-empty list, so earlier empty offers do not end the wait; gives up
        // after about 5 s.
        for (int i = 0; i < 100 && (offered.isEmpty() || last(offered).getNetworkList().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        ArrayList<WifiNetwork> networks = last(offered).getNetworkList();
        assertEquals(1, networks.size());
        assertEquals("Cafe", networks.get(0).getSsid());
        // A scan level of -50 is expected to show as UI signal level 3 on the app's scale.
        assertEquals(3, networks.get(0).getUiSignalLevel());

        manager.addPreferredNetwork("Cafe");
        manager.excludeNetwork("Airport");
        // Idle so any work these calls post to the main looper finishes before the lists are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cafe", manager.getPreferredNetworks().get(0));
        assertTrue(manager.getExcludedNetworks().contains("Airport"));
        // the network list learns of the preference too
        assertTrue(NetworkService.getInstance(app).getNetworkCollection().getNetwork("Cafe").isPreferred());

        // SDK 35: a network that the user picks is refused (from Android 10 only the system joins,
        // through the app's suggestions) and nothing starts; when the system has joined one, the
        // user's disconnect takes it down and the UI is told that it is disconnecting
        final List<Integer> states = new ArrayList<>();
        manager.registerConnectionStatusListener(new ConnectionManager.ConnectionStatusListener() {
            @Override
            public void onConnectionStatusChanged(int connectionState, int connectionStatusCode,
                                                  Network2 network, int mode, int qoeAction, Object extras) {
                states.add(connectionState);
            }
        });
        assertFalse(manager.connect(networks.get(0)));
        // Stands for the system having joined Cafe itself (trigger OS_CONN), using the
        // collection's own network object for Cafe.
        EventCenter.getInstance().broadcast(new OMConnectionEvent(ConnectionState.CONNECTED,
                NetworkService.getInstance(app).getNetworkCollection().getNetwork("Cafe"),
                ConnectTrigger.OS_CONN, 0, null, "", "", null));
        waitFor(states, 111);
        // A list holding only 111 also shows that the refused connect produced no status change of
        // its own.
        assertEquals(Arrays.asList(111), states);   // connected, by the system only
        assertTrue(manager.disconnect());
        // After disconnect returns true, 123 must appear. Other states may come with it, so only
        // membership is checked.
        waitFor(states, 123);
        assertTrue(states.contains(123));
    }
}
