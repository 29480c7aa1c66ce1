package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.connect.model.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2: behind a captive portal, the GIS login that the directory names, against the local
 * gateway; a rejected login ends in the login-failed state with its code.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptivePortalLoginTest extends ConnectionTestRig {

    @Test
    public void portalLoginThenOnline() throws Exception {
        portalNetwork("secret");
        connect();
        await("connected", new Condition() {
            public boolean holds() {
                return manager.isWifiConnected() && wifiResult(ConnectionState.CONNECTED) != null;
            }
        });
        assertTrue(loggedIn);
        assertTrue(states.contains(ConnectionState.PRE_AUTH));
        assertTrue(states.contains(ConnectionState.LOGIN_SUCCESS));
    }

    @Test
    public void rejectedLoginFails() throws Exception {
        portalNetwork("wrong");
        connect();
        await("login failed", new Condition() {
            public boolean holds() {
                return manager.isLoginFailedState() && lastEvent(ConnectionState.LOGIN_FAILED) != null;
            }
        });
        assertEquals(17100, lastEvent(ConnectionState.LOGIN_FAILED).getStatusCode());
    }
}
