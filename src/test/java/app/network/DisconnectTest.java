package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;

import app.connect.model.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: a disconnect from the connected state, and a cancel while the link is associating. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest extends ConnectionTestRig {

    private final Condition disconnected = new Condition() {
        public boolean holds() {
            return wifiResult(ConnectionState.DISCONNECTED) != null && !manager.isWifiConnected()
                    && !manager.isWifiConnecting() && !manager.isWifiDisconnecting();
        }
    };

    @Test
    public void disconnectFromConnected() throws Exception {
        connect();
        await("connected", new Condition() {
            public boolean holds() {
                return manager.isWifiConnected();
            }
        });
        assertTrue(manager.disconnect(ConnectionManager.SwitchAction.NONE, false, true, null));
        idle();
        assertTrue(manager.isWifiDisconnecting());
        platformLink(NetworkInfo.DetailedState.DISCONNECTED);
        await("disconnected", disconnected);
        assertTrue(states.contains(ConnectionState.USER_DISCONNECT));
        assertTrue(states.indexOf(ConnectionState.DISCONNECTING) < states.lastIndexOf(ConnectionState.DISCONNECTED));
    }

    @Test
    public void cancelWhileAssociating() throws Exception {
        startConnecting();
        assertTrue(manager.isWifiConnecting());
        manager.connectionAttemptRejected();
        await("cancelled", disconnected);
        assertEquals(23003, lastEvent(ConnectionState.CONNECTION_CANCELLED).getStatusCode());
        assertFalse(states.contains(ConnectionState.RECEIVED_IP));
    }
}
