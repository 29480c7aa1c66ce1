/*
 * Drives the GIS authenticator from AuthenticatorFactory against a MockWebServer that plays a
 * WISPr gateway. Each test hands login a ready-made probe response whose WISPr Redirect names the
 * mock's /login, so the login POST is the first request the gateway sees. The dispatcher then
 * answers by path and by the posted password. Results arrive asynchronously through the
 * AuthResults rule, and awaitNotification picks the n-th one, so a logoff's reply is read as the
 * second notification after the login's first.
 */
package com.sollevel.auth.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.connect.model.AuthMethod;
import app.diagnostic.AccumulatorGroup;
import app.http2.HttpResponse2;
import app.network.AuthenticatorFactory;
import app.util.WebProbeInfo;

import com.sollevel.auth.AuthController;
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

import java.util.ArrayList;

/**
 * GIS (WISPr) login and logoff against a local gateway, through the authenticator that
 * AuthenticatorFactory makes for the logging-in state.
 */
@RunWith(RobolectricTestRunner.class)
public class GisAuthenticatorTest {

    /**
     * A new server is started before each test and shut down after it. Its port changes from run
     * to run, so every URL placed in a page is built from it rather than written out.
     */
    private MockWebServer gateway;
    @Rule
    public final AuthResults authResults = new AuthResults();

    /**
     * Wraps one WISPr block in an HTML comment inside a page, as a gateway embeds it. For example,
     * wispr("LogoffReply", 130, 150, "") yields a LogoffReply with MessageType 130 and
     * ResponseCode 150. The extra text goes in verbatim after ResponseCode, so it must be
     * well-formed child tags.
     */
    static String wispr(String block, int messageType, int responseCode, String extra) {
        return "<html><body><!--<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<WISPAccessGatewayParam><" + block + "><MessageType>" + messageType + "</MessageType>"
                + "<ResponseCode>" + responseCode + "</ResponseCode>" + extra
                + "</" + block + "></WISPAccessGatewayParam>--></body></html>";
    }

    @Before
    public void setUp() throws Exception {
        gateway = new MockWebServer();
        gateway.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/login")) {
                    // Only a form body that contains Password=secret is accepted, and it gets
                    // ResponseCode 50 with a LogoffURL on this same server. Any other body gets
                    // ResponseCode 100 and no URLs.
                    boolean ok = request.getBody().readUtf8().contains("Password=secret");
                    return new MockResponse().setBody(ok
                            ? wispr("AuthenticationReply", 120, 50,
                                "<LogoffURL>" + gateway.url("/logoff") + "</LogoffURL>"
                                + "<RedirectionURL>http://welcome.example/</RedirectionURL>")
                            : wispr("AuthenticationReply", 120, 100, ""));
                }
                // The page's meta refresh points back to /refresh, so following it never leaves
                // this path.
                if (path.startsWith("/refresh"))
                    return new MockResponse().setBody(refreshPage());
                if (path.startsWith("/logoff"))
                    return new MockResponse().setBody(wispr("LogoffReply", 130, 150, ""));
                // Paths not handled above, such as the probe URL /amion, get a 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        gateway.start();

        Application app = RuntimeEnvironment.getApplication();
        // what the app's start does
    }

    @After
    public void tearDown() throws Exception {
        gateway.shutdown();
    }

    /**
     * Builds a GIS authenticator, gives it credentials and starts a login as if the AmIOn probe
     * had already been redirected to the gateway. It returns the authenticator so a test can read
     * its logoff URL or log off. The outcome comes later as a notification, not as a return value.
     */
    private AuthController login(String password) {
        Application app = RuntimeEnvironment.getApplication();
        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.GIS, app);
        auth.setAccumulator(new AccumulatorGroup("ConnectionInfo"));
        auth.setAuthRetryEnabled(false);
        auth.setAllowedInSecureLogin(true);
        auth.setUserCreds("user@example.com", password, false);

        // the AmIOn probe landed on the gateway's redirect page
        String probeUrl = gateway.url("/amion").toString();
        // The probe response is built by hand, not fetched. Its code is 200 and its body is a
        // WISPr Redirect (MessageType 100, ResponseCode 0) whose LoginURL is this server's /login.
        HttpResponse2 probe = new HttpResponse2(probeUrl);
        probe.setResponseCode(200);
        probe.setResponseBody(wispr("Redirect", 100, 0,
                "<AccessProcedure>1.0</AccessProcedure><LocationName>Test</LocationName>"
                + "<LoginURL>" + gateway.url("/login") + "</LoginURL>"));
        // One probe entry, naming the probe URL and the AmIOn-OK content expected from it.
        ArrayList<WebProbeInfo> amIOn = new ArrayList<>();
        amIOn.add(new WebProbeInfo(probeUrl, "AmIOn-OK", "test"));
        auth.login(new GisLoginRequest("TestNet", probe, "AmIOn-OK", null, null, amIOn));
        return auth;
    }

    private String refreshPage() {
        return "<html><meta http-equiv=\"refresh\" content=\"0;url=" + gateway.url("/refresh") + "\"></html>";
    }

    /**
     * Waits up to 20 s for count notifications and returns the count-th one (1-based), so count
     * must be at least 1. If fewer arrived, the assertion fails the test instead of reading past
     * the list.
     */
    private AuthNotification awaitNotification(int count) throws InterruptedException {
        authResults.await(count, 20000);
        assertTrue("no authenticator result", authResults.notifications.size() >= count);
        return authResults.notifications.get(count - 1);
    }

    @Test
    public void loginThenLogoff() throws Exception {
        AuthController auth = login("secret");

        AuthNotification result = awaitNotification(1);
        assertTrue(result instanceof GisAuthNotification);
        // The gateway's reply carried ResponseCode 50, and the notification is expected to report
        // 17050.
        assertEquals(17050, result.getResponseCode());
        assertEquals("http://welcome.example/", ((GisAuthNotification) result).getRedirectionUrl());
        String logoffUrl = ((GisAuthenticatorApi) auth).getLogOffURL();
        assertEquals(gateway.url("/logoff").toString(), logoffUrl);

        // Logging off uses the URL that the login reply supplied, and the LogoffReply's code 150
        // is expected as-is in the second notification.
        auth.logoff(logoffUrl);
        assertEquals(150, awaitNotification(2).getResponseCode());
        boolean loggedOff = false;
        // The request count is read once before draining, so the blocking takeRequest is called
        // exactly as many times as requests were recorded.
        for (int i = gateway.getRequestCount(); i > 0; i--) {
            RecordedRequest r = gateway.takeRequest();
            assertNotNull(r);
            loggedOff |= r.getPath().startsWith("/logoff");
        }
        assertTrue(loggedOff);
    }

    @Test
    public void aPageThatRefreshesToItselfFailsTheLookup() throws Exception {
        // No credentials are set and the login helper is not used. The probe body is the
        // self-refreshing page, so the lookup only ever follows refreshes to /refresh and is
        // expected to end with 17502.
        Application app = RuntimeEnvironment.getApplication();
        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.GIS, app);
        auth.setAccumulator(new AccumulatorGroup("ConnectionInfo"));
        String probeUrl = gateway.url("/amion").toString();
        HttpResponse2 probe = new HttpResponse2(probeUrl);
        probe.setResponseCode(200);
        probe.setResponseBody(refreshPage());
        auth.login(new GisLoginRequest("TestNet", probe, "AmIOn-OK", null, null, new ArrayList<WebProbeInfo>()));

        assertEquals(17502, awaitNotification(1).getResponseCode());
    }

    @Test
    public void rejectedLoginGivesItsFailureCode() throws Exception {
        // The gateway answers a wrong password with ResponseCode 100, expected as 17100, and this
        // failure asks for an AmIOn probe after authentication.
        login("wrong");

        AuthNotification result = awaitNotification(1);
        assertEquals(17100, result.getResponseCode());
        assertTrue(((GisAuthNotification) result).isPerformPostAuthAmIOn());
    }
}
