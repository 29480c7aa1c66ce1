/*
 * Tests the retry of a session stop upload. A stop record is saved under session 1Mabc, then sent
 * to a mock server that fails once and then accepts. After that the saved record must no longer be
 * pending. Setup clears the singletons by reflection so they are rebuilt against the fresh
 * application and the server URL written to preferences.
 */
package app.oaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.oaa.storage.OaaJsonParser;
import app.oaa.storage.OaaPreferences;
import app.profile.ConfigManager;
import app.profile.UserPref;

import com.google.gson.Gson;
import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.oaa.data.SessionStopRequestParams;

import java.lang.reflect.Field;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStopAuthenticatorTest {
    private Context context;
    private MockWebServer server;

    /**
     * Writes a private static field by reflection; given null it clears a cached instance, so the
     * next getInstance builds a new one.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ConfigManager.uninitialize();
        setStatic(ConfigManager.class, "profileDir", null);
        setStatic(SessionStopAuthenticator.class, "instance", null);
        setStatic(UserPref.class, "instance", null);
        setStatic(ServiceConfigManager.class, "instance", null);
        // The user's credentials at example.com are set before any stop record is built.
        UserPref.getInstance(context).setCredentials("", "user", "example.com", true);
        server = new MockWebServer();
        server.start();
        // The stop URL keeps its {version} placeholder, which the request path asserted below
        // shows as v1.
        context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("oaa_session_stop_url", "http://" + server.getHostName() + ":" + server.getPort() + "/oaa/{version}/stop")
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void postsTheStopRecordAndRetriesUntilTheServerAccepts() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"status\":\"accept\",\"message\":\"ok\"}"));
        // The params go through JSON both ways, so the stored record holds the same values the
        // request body is built from.
        String json = new Gson().toJson(new SessionStopRequestParams("1Mabc", "4361666565", "001122334455",
                100, 200, 90, "GIS", "2026-12-14 05:00:00", "user@example.com"));
        SessionStopAuthenticator stop = SessionStopAuthenticator.getInstance(context);
        OaaPreferences.setRecord(context, OaaJsonParser.getInstance().addSessionStopRequestParams(
                OaaPreferences.getRecord(context), "1Mabc", new Gson().fromJson(json, SessionStopRequestParams.class), "d1", "7"));
        // Precondition: the record holds stop params for 1Mabc before the send, so the final check
        // proves the send removed them.
        assertNotNull(OaaJsonParser.getInstance().getSessionData(OaaPreferences.getRecord(context), "1Mabc").getSessionStopRequestParams());

        // The request count is read straight after this call returns, so the failed attempt and
        // its retry both finish within the call.
        stop.sendSessionStopRequest(json, "1Mabc", 0, 1);

        // Two requests reach the server: the one answered with 500 and the accepted retry.
        assertEquals(2, server.getRequestCount());
        RecordedRequest first = server.takeRequest();
        assertEquals("POST", first.getMethod());
        assertEquals("/oaa/v1/stop", first.getPath());
        assertTrue(first.getBody().readUtf8().contains("\"sessionid\":\"1Mabc\""));
        // Once the server accepts, no session in the stored record remains pending.
        assertFalse(OaaJsonParser.getInstance().getPendingSessionIds(OaaPreferences.getRecord(context)).hasNext());
    }
}
