/*
 * Suggests an open network through WifiConnectionManager, checks the one suggestion WifiManager
 * now holds, and sends the post-connection broadcast to the receiver the manager registered. A
 * second test checks that an open suggestion for an SSID does not count as a suggested EAP
 * network. Before each test, the static instance fields of WifiSuggestionManager and
 * SuggestionDatabaseHolder are cleared, and its initialized flag is set back to false.
 */
package app.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiSuggestionManagerTest {

    /** The app's singletons keep the application of the test that made them: start afresh. */
    @Before
    public void resetSingletons() throws Exception {
        // Each class listed must declare a static field named exactly instance. Otherwise
        // getDeclaredField throws and every test fails in set-up.
        Class<?>[] singletons = { WifiSuggestionManager.class, SuggestionDatabaseHolder.class };
        for (Class<?> singleton : singletons) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The flag is reset together with the instances, so the next manager does not skip its
        // start-up work while its instance is new.
        Field initialized = WifiSuggestionManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    @Test
    public void openNetworkIsSuggestedAndPostConnectionBroadcastIsHandled() {
        Application app = RuntimeEnvironment.getApplication();
        WifiConnectionManager connectionManager = new WifiConnectionManager(app, null);

        WifiNetwork cafe = new WifiNetwork("Cafe", "00:11:22:33:44:55", "[ESS]", -50, 2412, "Open");
        // A status of 0 is required before the suggestion list is read.
        int status = connectionManager.addNetworkSuggestions(Collections.singletonList(cafe));

        assertEquals(0, status);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Read back from the WifiManager of this test's application, exactly one suggestion is
        // expected, carrying the SSID Cafe.
        List<WifiNetworkSuggestion> suggestions = wifiManager.getNetworkSuggestions();
        assertEquals(1, suggestions.size());
        assertEquals("Cafe", suggestions.get(0).getSsid());

        // the system tells the app it joined one of its suggestions
        Intent postConnection = new Intent(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
        postConnection.putExtra(WifiManager.EXTRA_NETWORK_SUGGESTION, suggestions.get(0));
        // Asserting that a receiver matches comes first. Without it, the broadcast could reach
        // nothing and the test would still pass.
        assertTrue(shadowOf(app).hasReceiverForIntent(postConnection));
        app.sendBroadcast(postConnection);
        // Idling delivers the broadcast. The test passes as long as the receiver handles it
        // without throwing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anOpenSuggestionIsNotTakenForASuggestedEapNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        WifiConnectionManager connectionManager = new WifiConnectionManager(app, null);
        WifiNetwork campus = new WifiNetwork("Campus", "00:11:22:33:44:66", "[ESS]", -50, 2412, "Open");

        assertEquals(0, connectionManager.addNetworkSuggestions(Collections.singletonList(campus)));

        // only an open suggestion exists for the SSID, so its EAP network is still to be deployed
        assertFalse(connectionManager.isSuggestedEAPNetwork(campus));
    }
}
