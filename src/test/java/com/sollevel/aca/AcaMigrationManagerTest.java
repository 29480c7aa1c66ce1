/*
 * Runs two AcaMigrationManager requests in sequence against a mock server. A send-email request
 * comes first; its EmailSent answer is published as an OMAcaMigrationResponseEvent, and the stored
 * UI state moves to EMAIL_VERIFIED. A credential reissue comes second; its Success answer replaces
 * the stored user name, secret and auth token. The mock server serves its responses in queue
 * order, so the first enqueued body answers the email request and the second answers the reissue.
 * Between the two, the test waits for the manager's state machine to return to IdleState.
 */
package com.sollevel.aca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import app.TestSupport;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.AcaPreferences;
import app.profile.ApplicationPrefs;
import app.profile.UserPref;

import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.events.OMAcaMigrationResponseEvent;
import com.sollevel.statemachine.StateMachine;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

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

@RunWith(RobolectricTestRunner.class)
public class AcaMigrationManagerTest {
    private Context context;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.start(context, AcaMigrationManager.class, ServiceConfigManager.class, ApplicationPrefs.class,
                UserPref.class);
        server = new MockWebServer();
        server.start();
        // the URLs a service-config job stores
        String base = "http://" + server.getHostName() + ":" + server.getPort();
        context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("aca_migration_url", base + "/{version}/migrate")
                .putString("aca_credential_reissue_url", base + "/{version}/reissue").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void emailIsVerifiedAndCredentialsAreReissued() throws Exception {
        // A copy-on-write list lets the receiver add a response while the test thread polls and
        // reads the list.
        final List<AcaMigrationManager.AcaSendEmailResponse> responses =
                new CopyOnWriteArrayList<AcaMigrationManager.AcaSendEmailResponse>();
        EventCenter.getInstance().subscribe(OMAcaMigrationResponseEvent.class, new OMEventReceiver<OMAcaMigrationResponseEvent>() {
            @Override
            public void onEvent(OMAcaMigrationResponseEvent event) {
                responses.add(event.getAcaMigrationResponse());
            }
        });
        server.enqueue(new MockResponse().setBody("{\"result\":\"EmailSent\"}"));
        // The credentials object in this answer holds the user name, secret and auth token that
        // the final loop waits to see stored.
        server.enqueue(new MockResponse().setBody("{\"result\":\"Success\",\"dialerId\":\"4242\",\"credentials\":"
                + "{\"prefix\":\"\",\"username\":\"mo\",\"domain\":\"aca.example\",\"credtype\":\"AutoAssigned\","
                + "\"secret\":\"s9\",\"authtoken\":\"t9\"}}"));
        AcaMigrationManager manager = AcaMigrationManager.getInstance(context);

        // The address passed here must appear in the request body under the emailaddress key.
        manager.sendAcaRequestStartEvent(AcaRequestType.SendEmail, "jo@aca.example");
        RecordedRequest email = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("/v1/migrate", email.getPath());
        assertTrue(email.getBody().readUtf8().contains("\"emailaddress\":\"jo@aca.example\""));
        // Polls every 20 ms for up to 10 s, idling the main looper so the response event is
        // delivered.
        long end = System.currentTimeMillis() + 10000;
        while (responses.isEmpty()) {
            if (System.currentTimeMillis() > end) {
                fail("no email response");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(AcaMigrationManager.AcaSendEmailResponse.EMAIL_SENT, responses.get(0));
        // The UI state is stored as an enum ordinal, so it is compared with ordinal().
        assertEquals(AcaMigrationManager.AcaUiState.EMAIL_VERIFIED.ordinal(), AcaPreferences.getAcaUIState(context));

        // the request state returns to idle before the next request
        final StateMachine machine = (StateMachine) AcaMigrationManager.class.getDeclaredField("stateMachine").get(manager);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "IdleState".equals(machine.getCurrentState().getName());
            }
        });
        // The reissue request carries no address, so null is passed.
        manager.sendAcaRequestStartEvent(AcaRequestType.AcaCredReissueRequest, null);
        RecordedRequest reissue = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("/v1/reissue", reissue.getPath());
        UserPref userPref = UserPref.getInstance(context);
        // This loop only reads the stored preferences every 20 ms, for up to 10 s, and does not
        // idle the looper.
        end = System.currentTimeMillis() + 10000;
        while (!"mo".equals(userPref.getUserName()) || !"s9".equals(userPref.getAcaSecret())
                || !"t9".equals(userPref.getAcaUserAuthToken())) {
            if (System.currentTimeMillis() > end) {
                fail("credentials not reissued");
            }
            Thread.sleep(20);
        }
    }
}
