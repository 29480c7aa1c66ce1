/*
 * Checks that an open-access auth request the server fails is kept in the stored OAA record. The
 * stored request is sent again on the next Wi-Fi connection, followed by that session's stop
 * record. A MockWebServer serves both endpoints and answers in the order queued: one failure, then
 * two accepts. The stored record is read through the pending helper before and after the
 * reconnection.
 */
package app.oaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.NetworkInfo;

import app.connect.model.ConnectionState;
import app.network.ConnectionManager;
import app.network.ConnectionTestRig;
import app.oaa.storage.OaaJsonParser;
import app.oaa.storage.OaaPreferences;
import app.oaa.storage.OaaUtils;
import app.wifi.WifiNetwork;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On an open-access (FHIS) network the auth request goes to the OAA server of the service
 * config; a request the server fails is stored and uploaded again at the next Wi-Fi connection.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenAccessAuthenticatorTest extends ConnectionTestRig {

    /**
     * Both conditions are needed: the manager flag and a CONNECTED Wi-Fi result, because the test
     * reads the network from that result.
     */
    private final Condition connected = new Condition() {
        public boolean holds() {
            return manager.isWifiConnected() && wifiResult(ConnectionState.CONNECTED) != null;
        }
    };

    /**
     * True while the stored record still lists at least one session ID waiting for upload.
     */
    private boolean pending() {
        return OaaJsonParser.getInstance().getPendingSessionIds(OaaPreferences.getRecord(app)).hasNext();
    }

    @Test
    public void failedAuthIsStoredAndUploadedAtTheNextConnection() throws Exception {
        MockWebServer oaa = new MockWebServer();
        // Queued answers are consumed in order: 500 for the first auth, then accepts for the
        // retried auth and for the stop record.
        oaa.enqueue(new MockResponse().setResponseCode(500));
        oaa.enqueue(new MockResponse().setBody("{\"status\":\"accept\",\"message\":\"ok\"}"));
        oaa.enqueue(new MockResponse().setBody("{\"status\":\"accept\",\"message\":\"ok\"}"));
        oaa.start();
        try {
            // The {version} placeholder stays in the stored URLs; the asserted paths show it sent
            // as v1.
            String base = "http://" + oaa.getHostName() + ":" + oaa.getPort() + "/oaa/{version}/";
            app.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                    .putString("oaa_auth_Request_url", base + "auth")
                    .putString("oaa_session_stop_url", base + "stop")
                    .commit();
            // the directory names the network's free hotspot (open access) login
            directoryNetwork("FH", "secret");

            connect();
            await("connected", connected);
            // The network comes from the CONNECTED result, and its current auth record must be
            // open access for this path to apply.
            WifiNetwork network = (WifiNetwork) wifiResult(ConnectionState.CONNECTED).getNetwork();
            assertTrue(OaaUtils.isOpenAccess(network.getCurrentAuthRecord()));
            String sessionId = manager.getCurrentSessionId();

            // what WifiConnectedState calls after the open-access login; the server fails it
            OpenAccessAuthenticator.getInstance(app).performAuthRequest(network, sessionId);
            // takeRequest with a timeout returns null if nothing arrives, so a missing request
            // fails on the next line rather than hanging.
            RecordedRequest first = oaa.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/oaa/v1/auth", first.getPath());
            assertEquals("POST", first.getMethod());
            // The body must carry this session ID, because the retry below is matched against it.
            assertTrue(first.getBody().readUtf8().contains("\"sessionid\":\"" + sessionId + "\""));
            assertTrue("the failed auth is kept", pending());

            // the session ends; the next connection uploads the stored auth, then its stop record
            assertTrue(manager.disconnect(ConnectionManager.SwitchAction.NONE, false, true, null));
            idle();
            platformLink(NetworkInfo.DetailedState.DISCONNECTED);
            await("disconnected", new Condition() {
                public boolean holds() {
                    return !manager.isWifiConnected() && !manager.isWifiDisconnecting();
                }
            });
            // The retry carries the first session's ID, since it is the stored request sent again
            // rather than a new one.
            connect();
            RecordedRequest retry = oaa.takeRequest(20, TimeUnit.SECONDS);
            assertEquals("/oaa/v1/auth", retry.getPath());
            assertTrue(retry.getBody().readUtf8().contains("\"sessionid\":\"" + sessionId + "\""));
            // Requests are taken in arrival order, so the stop record must come after the retried
            // auth.
            RecordedRequest stop = oaa.takeRequest(20, TimeUnit.SECONDS);
            assertEquals("/oaa/v1/stop", stop.getPath());
            // The pending list empties only once both uploads are accepted.
            await("records uploaded", new Condition() {
                public boolean holds() {
                    return !pending();
                }
            });
        } finally {
            // Shut down in finally so a failed assertion does not leave the server running.
            oaa.shutdown();
        }
    }
}
