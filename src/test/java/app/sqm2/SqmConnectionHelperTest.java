/*
 * Tests that a CONNECTED progress event for a Wi-Fi network makes SqmConnectionHelper build a
 * "start" connection record and upload it as XML. The upload URL goes into the service config
 * preferences before initialize, and the server is given one 200 response. The event carries an
 * AccumulatorGroup holding the start time, session ID, status and a NetworkInfo child. The test
 * then waits for the request and checks the body and the Content-Type header.
 */
package app.sqm2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.wifi.WifiNetwork;

import com.sollevel.events.OMConnectionProgressEvent;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqmConnectionHelperTest {
    /**
     * As a JUnit rule, the MockWebServer is started before each test and shut down after it, so
     * server.url can be called inside the test.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void connectedWifiSessionWritesItsStartRecordAndUploadsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Written before initialize so that the helper uses the local URL.
        context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("sqm_connection_url", server.url("/sqm").toString()).commit();
        server.enqueue(new MockResponse().setResponseCode(200));
        EventCenter.getInstance().initialize(context);
        SqmConnectionHelper.getInstance(context).initialize();

        WifiNetwork network = new WifiNetwork("Cafe", "00:11:22:33:44:55", "[ESS]", -60, 2412, "Open");
        AccumulatorGroup acc = new AccumulatorGroup("ConnectionInfo");
        acc.addLeafAccumulator(new LeafAccumulator("ConnectionStartTime", "01/31/2020 13:05:09"));
        acc.addLeafAccumulator(new LeafAccumulator("baseSessionId", "session-1"));
        acc.addLeafAccumulator(new LeafAccumulator("connectionStatus", "1"));
        AccumulatorGroup networkInfo = new AccumulatorGroup("NetworkInfo");
        networkInfo.addLeafAccumulator(new LeafAccumulator("securityMode", "Open"));
        acc.addAccumulator(networkInfo);
        // The same session ID is passed in the accumulator and twice in the event; the body check
        // looks for it in a sessionId element.
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionState.CONNECTED, network,
                ConnectTrigger.USER_CONN, 0, acc, "session-1", "session-1", null));
        shadowOf(Looper.getMainLooper()).idle();

        // Returns null if no upload arrives within 20 seconds, and the next line would then throw.
        RecordedRequest upload = server.takeRequest(20, TimeUnit.SECONDS);
        String body = upload.getBody().readUtf8();
        // The body is passed as the assert message, so a failed check prints the whole uploaded
        // XML.
        assertTrue(body, body.contains("<stage>start</stage>"));
        assertTrue(body, body.contains("<ssid>Cafe</ssid>"));
        assertTrue(body, body.contains("<sessionId>session-1</sessionId>"));
        assertTrue(upload.getHeader("Content-Type").startsWith("text/xml"));
    }
}
