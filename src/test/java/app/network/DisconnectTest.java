/*
 * Drives the connection manager through three ways a Wi-Fi attempt reaches the disconnected state:
 * a user disconnect once connected, a rejection while still connecting, and a captcha page that
 * finishes on the gateway's error page. Each test waits on the shared disconnected condition. It
 * then checks the recorded connection states or the last cancel event.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.NetworkInfo;
import android.webkit.WebView;

import app.connect.model.ConnectionState;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A disconnect from the connected state, and a cancel while the link is associating or
 * when the captcha page reports a failed captcha.
 */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest extends ConnectionTestRig {

    /**
     * Disconnected needs two things: a DISCONNECTED Wi-Fi result, and the manager reporting none
     * of connected, connecting or disconnecting. A result alone is not enough while a transition
     * is still in flight.
     */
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
        // The call only starts the transition: it returns true and the manager stays disconnecting
        // until the platform reports the link down.
        assertTrue(manager.disconnect(ConnectionManager.SwitchAction.NONE, false, true, null));
        idle();
        assertTrue(manager.isWifiDisconnecting());
        // The manager completes the disconnect only after this platform link report; without it
        // the disconnected condition never holds.
        platformLink(NetworkInfo.DetailedState.DISCONNECTED);
        await("disconnected", disconnected);
        assertTrue(states.contains(ConnectionState.USER_DISCONNECT));
        // DISCONNECTING is compared with the last DISCONNECTED, so an earlier DISCONNECTED
        // elsewhere in the run cannot satisfy the order.
        assertTrue(states.indexOf(ConnectionState.DISCONNECTING) < states.lastIndexOf(ConnectionState.DISCONNECTED));
    }

    @Test
    public void cancelWhileAssociating() throws Exception {
        startConnecting();
        assertTrue(manager.isWifiConnecting());
        manager.connectionAttemptRejected();
        await("cancelled", disconnected);
        // A rejection during association must end in a cancel event with status code 23003, and
        // the attempt must never reach the IP step.
        assertEquals(23003, lastEvent(ConnectionState.CONNECTION_CANCELLED).getStatusCode());
        assertFalse(states.contains(ConnectionState.RECEIVED_IP));
    }

    @Test
    public void failedCaptchaCancelsTheAttempt() throws Exception {
        startConnecting();
        // The captcha page is built for the rig's SSID against the mock server's captcha URL.
        // Finishing a load on error.cgi is what cancels the attempt, and the page closes with
        // RESULT_CANCELED.
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class,
                BrowserActivity.getCaptchaIntent(app, server.url("/captcha").toString(), SSID)).create().get();
        WebView web = (WebView) page.findViewById(R.id.help_webview);
        // the gateway's answer to a wrong captcha
        shadowOf(web).getWebViewClient().onPageFinished(web, server.url("/access/error.cgi").toString());
        await("cancelled", disconnected);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertEquals(23003, lastEvent(ConnectionState.CONNECTION_CANCELLED).getStatusCode());
    }
}
