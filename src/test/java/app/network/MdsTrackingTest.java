/*
 * Tracks mobile data by faking the platform's active network and sending the connectivity
 * broadcast the connection manager receives. The single test takes mobile data down and up again.
 * It then checks the manager's state name, its online flag and the mobile-data events it
 * publishes.
 */
package app.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.connect.model.ConnectionState;
import app.net.mds.MdsNetwork;

import com.sollevel.events.OMConnectionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The mobile data connection, as the platform's connectivity broadcasts report it. */
@RunWith(RobolectricTestRunner.class)
public class MdsTrackingTest extends ConnectionTestRig {

    /**
     * Sets a connected mobile NetworkInfo as active, or null for no active network. It then
     * broadcasts CONNECTIVITY_ACTION and idles, so the receiver has run before the caller checks
     * anything.
     */
    private void platformMobile(boolean connected) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * True when any recorded event has the given status and an MdsNetwork, so Wi-Fi events with
     * the same status never match.
     */
    private boolean mdsEvent(ConnectionState status) {
        for (OMConnectionEvent e : events)
            if (e.getStatus() == status && e.getNetwork() instanceof MdsNetwork)
                return true;
        return false;
    }

    private final Condition mdsConnected = new Condition() {
        public boolean holds() {
            // The state is identified by its name string, not by its class.
            return "MdsConnectedState".equals(manager.getCurrentState().getName());
        }
    };

    @Test
    public void mobileDataDisconnectedThenConnected() throws Exception {
        // at the start the platform reports mobile data (Robolectric's default network)
        await("mobile data at start", mdsConnected);
        platformMobile(true);
        platformMobile(false);
        await("mobile data disconnected", new Condition() {
            public boolean holds() {
                return mdsEvent(ConnectionState.DISCONNECTED) && manager.isIdle();
            }
        });
        assertFalse(manager.isOnline());
        // Events are cleared so the CONNECTED check below can only match an event from the
        // reconnection, never one from the start of the test.
        events.clear();
        platformMobile(true);
        await("mobile data connected", mdsConnected);
        await("connected event", new Condition() {
            public boolean holds() {
                return mdsEvent(ConnectionState.CONNECTED);
            }
        });
        assertTrue(manager.isOnline());
    }
}
