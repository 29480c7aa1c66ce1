package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.connect.model.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: an open Wi-Fi network with internet. */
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
        assertEquals(23000, wifiResult(ConnectionState.CONNECTED).getStatusCode());
    }
}
