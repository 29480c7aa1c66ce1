/*
 * Drives AcaController through the event bus by broadcasting connection-progress events. The mock
 * server's request count shows whether a credential check was sent, and a bus subscriber counts
 * reissue requests. setUp points the check URL at the mock server and stores an activated client
 * with auto-assigned credentials before the controller exists. The main looper is idled after each
 * batch of events, so work the controller posts to the main thread runs before the test looks at
 * the server.
 */
package com.sollevel.aca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import app.TestSupport;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.profile.UserPref;
import app.wifi.WifiNetwork;

import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Needs the stand-in libdyncred-jni (stubs/native) on java.library.path.
 */
@RunWith(RobolectricTestRunner.class)
public class AcaControllerTest {
    private Context context;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // TestSupport.start is given the controller and the preference and config classes it is
        // used with.
        TestSupport.start(context, AcaController.class, AcaCredentialCheck.class, ServiceConfigManager.class,
                ApplicationPrefs.class, UserPref.class);
        server = new MockWebServer();
        server.start();
        // The check URL goes into the service-config preferences, so the controller's request
        // reaches the mock server at /check.
        context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("aca_credential_check_url", server.url("/check").toString()).commit();
        // an activated client with auto-assigned ACA credentials
        ApplicationPrefs.getInstance(context).setActivatedState(2);
        UserPref userPref = UserPref.getInstance(context);
        userPref.setCredentials("", "jo", "aca.example", true);
        userPref.setDynamicCredData("AutoAssigned", "jo@aca.example", "s3", "t3");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Broadcasts one auto-connect progress event for the same Cafe network; only the BSSID
     * changes, so each call stands for a different access point, and code carries the result code.
     */
    private static void post(ConnectionState state, int code, String bssid) {
        WifiNetwork network = new WifiNetwork("Cafe", bssid, "[WPA2]", -50, 2412, "WPA2");
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(state, network, ConnectTrigger.AUTO_CONN,
                code, null, "", "", null));
    }

    @Test
    public void rejectedCredentialsAfterFailuresOnFourAccessPointsAskForReissue() throws Exception {
        // The counter is atomic because the receiver may run on another thread than the polling
        // loop that reads it.
        final AtomicInteger reissues = new AtomicInteger();
        EventCenter.getInstance().subscribe(OMRequestAcaReissueEvent.class, new OMEventReceiver<OMRequestAcaReissueEvent>() {
            @Override
            public void onEvent(OMRequestAcaReissueEvent event) {
                reissues.incrementAndGet();
            }
        });
        // Only one response is queued, and it rejects the credentials; the test expects exactly
        // one check.
        server.enqueue(new MockResponse().setBody("{\"status\":\"REJECTED\"}"));
        // The controller is created after the subscriber and before any event is broadcast.
        AcaController.getInstance(context);

        // BSSIDs ...:01 to ...:03 each fail login with code 17505; the CONNECTED event on ...:09
        // follows them.
        for (int i = 1; i <= 3; i++) {
            post(ConnectionState.LOGIN_FAILED, 17505, "00:11:22:33:44:0" + i);
        }
        post(ConnectionState.CONNECTED, 0, "00:11:22:33:44:09");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // three failing access points are not enough for a check
        assertEquals(0, server.getRequestCount());

        // A failure on a fourth distinct BSSID, ...:04, followed by another CONNECTED event, is
        // what leads to the check.
        post(ConnectionState.LOGIN_FAILED, 17505, "00:11:22:33:44:04");
        post(ConnectionState.CONNECTED, 0, "00:11:22:33:44:09");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // takeRequest waits up to 10 s and gives null on timeout, so getPath would then throw.
        RecordedRequest check = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/check", check.getPath());
        String body = check.getBody().readUtf8();
        // Passing the body as the message prints it if the password field is missing.
        assertTrue(body, body.contains("\"password\":\""));
        // Polls every 20 ms for up to 10 s, idling the main looper each time so the reissue event
        // can be delivered.
        long end = System.currentTimeMillis() + 10000;
        while (reissues.get() == 0) {
            if (System.currentTimeMillis() > end) {
                fail("no reissue request");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
