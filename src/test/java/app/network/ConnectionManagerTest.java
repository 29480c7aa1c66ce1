/*
 * Two tests on the rig with portal left off, so the AmIOn probe gets the success page. The first
 * goes through the whole connect and checks the states it passed, the probe's path and the result
 * code. The second sends only the platform broadcasts, with an unreadable SSID while an activated
 * app is on screen, and still expects a connectivity check. It sets the activated state and the
 * helper's static foreground flag back in finally, because both outlast the test.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;

import app.TestSupport;
import app.connect.model.ConnectionState;
import app.foreground.AppVisibilityHelper;
import app.profile.ApplicationPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An open Wi-Fi network with internet. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest extends ConnectionTestRig {

    @Test
    public void openNetworkWithInternetGetsConnected() throws Exception {
        connect();
        await("connected", new Condition() {
            public boolean holds() {
                return manager.isWifiConnected() && wifiResult(ConnectionState.CONNECTED) != null;
            }
        });
        assertTrue(states.contains(ConnectionState.LINK_CONNECTING));
        assertTrue(states.contains(ConnectionState.RECEIVED_IP));
        assertTrue(states.contains(ConnectionState.CHECKING_CONNECTVITY));
        // the AmIOn probe went to the profile's URL
        assertEquals("/amion", server.takeRequest().getPath());
        // The CONNECTED result for the Wi-Fi network carries the status code 23000.
        assertEquals(23000, wifiResult(ConnectionState.CONNECTED).getStatusCode());
    }

    @Test
    public void unreadableSsidWithTheAppInTheForegroundIsChecked() throws Exception {
        // an activated app on screen, without location permission: the platform hides the SSID
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        AppVisibilityHelper.setActivityVisibilityState(true);
        // platformLink puts linkSsid, not SSID, into the Wi-Fi info that it shows.
        linkSsid = "<unknown ssid>";
        try {
            // There is no startConnecting here: the link comes up without a connect request from
            // the UI.
            platformLink(NetworkInfo.DetailedState.CONNECTING);
            platformLink(NetworkInfo.DetailedState.OBTAINING_IPADDR);
            platformLink(NetworkInfo.DetailedState.CONNECTED);
            platformTransportAvailable();
            await("checking connectivity", new Condition() {
                public boolean holds() {
                    return states.contains(ConnectionState.CHECKING_CONNECTVITY);
                }
            });
            assertEquals("/amion", server.takeRequest().getPath());
        } finally {
            ApplicationPrefs.getInstance(app).setActivatedState(0);
            // The helper's static field is set by reflection, not through
            // setActivityVisibilityState.
            TestSupport.setStatic(AppVisibilityHelper.class, "appInForeground", true);
        }
    }
}
