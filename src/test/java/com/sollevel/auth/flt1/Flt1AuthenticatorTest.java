/*
 * Tests FLT1 and FLT3 activation against a MockWebServer that records every request path. activate
 * starts a login whose request carries an activation API and a state API. The server returns
 * transaction id 42 only when the posted JSON has Pwd secret, and the state request must then use
 * that id as /state/42. The FLT3 test reuses the same authenticator for logoff and expects a
 * second notification.
 */
package com.sollevel.auth.flt1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import app.connect.model.AuthMethod;
import app.diagnostic.AccumulatorGroup;
import app.network.AuthenticatorFactory;
import app.passpoint.policy.ProviderConfig;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthLogoffHandler;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResults;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FLT1 and FLT3 device activation against a local activation server, and the FLT3 logout.
 */
@RunWith(RobolectricTestRunner.class)
public class Flt1AuthenticatorTest {

    private MockWebServer server;
    @Rule
    public final AuthResults authResults = new AuthResults();
    /**
     * Filled on the server thread and read by the test thread, hence a CopyOnWriteArrayList.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                paths.add(request.getPath());
                // Exact path match; the password in the JSON body decides between a transaction id
                // and error 5005.
                if (request.getPath().equals("/activate"))
                    return new MockResponse().setBody(request.getBody().readUtf8().contains("\"Pwd\":\"secret\"")
                            ? "{\"TransactionID\":\"42\"}"
                            : "{\"ErrorCode\":\"5005\",\"ErrorMessage\":\"no\"}");
                // Only the id handed out above is known here; any other state path falls through
                // to 404.
                if (request.getPath().equals("/state/42"))
                    return new MockResponse().setBody("{\"ProductDetail\":\"wifi\",\"ActivationState\":\"active\"}");
                if (request.getPath().equals("/logout"))
                    return new MockResponse().setBody("{\"StatusCode\":\"0\",\"StatusMessage\":\"bye\"}");
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds an ApiInfo holding only the URL of the given path on this server.
     */
    private ProviderConfig.ApiInfo api(String path) {
        ProviderConfig.ApiInfo api = new ProviderConfig.ApiInfo();
        api.url = server.url(path).toString();
        return api;
    }

    private AuthController activate(AuthMethod method, String password) {
        AuthController auth = AuthenticatorFactory.getAuthenticator(method, RuntimeEnvironment.getApplication());
        auth.setAccumulator(new AccumulatorGroup("ConnectionInfo"));
        auth.setUserCreds("user@example.com", password, false);
        // The state API is given as /state, but the server answers only /state/42, so the state
        // URL must be extended with the transaction id.
        auth.login(new Flt1LoginRequest(api("/activate"), api("/state")));
        return auth;
    }

    /**
     * Waits until count notifications have arrived in total and returns the count-th, so await(2)
     * is the result of the second operation; the assert lists what arrived when fewer came.
     */
    private AuthNotification await(int count) throws Exception {
        authResults.await(count, 20000);
        assertTrue("results: " + authResults.notifications, authResults.notifications.size() >= count);
        return authResults.notifications.get(count - 1);
    }

    @Test
    public void flt1ActivatesDevice() throws Exception {
        activate(AuthMethod.FLT1, "secret");
        AuthNotification result = await(1);
        assertTrue(result instanceof FLT1AuthNotification);
        assertEquals(26050, result.getResponseCode());
        // Shows that the transaction id from the activation reply was used for the state request.
        assertTrue(paths.contains("/state/42"));
    }

    @Test
    public void flt1UnsupportedDeviceFails() throws Exception {
        activate(AuthMethod.FLT1, "other");
        assertEquals(26009, await(1).getResponseCode());
    }

    @Test
    public void flt3ActivatesAndLogsOut() throws Exception {
        AuthController auth = activate(AuthMethod.FLT3, "secret");
        assertEquals(26050, await(1).getResponseCode());

        ((AuthLogoffHandler) auth).logoff(api("/logout"));
        assertEquals(26150, await(2).getResponseCode());
        assertTrue(paths.contains("/logout"));
    }
}
