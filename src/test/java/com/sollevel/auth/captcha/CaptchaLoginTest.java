/*
 * Drives the CG and GC captcha logins end to end against a MockWebServer gateway whose dispatcher
 * holds the only shared state: the solved flag, set when the captcha answer is posted, and a count
 * of CG result polls. Each test starts a login with a canned probe page and uses await to wait for
 * the DisplayCaptcha notification. It then posts the answer as the user would and waits for the
 * GisAuthNotification. The gateway keeps answering with captcha or pending replies until solved
 * flips, so the login can only finish after answerCaptcha. setUp also points the configured AmIOn
 * probe list at the local gateway before each test.
 */
package com.sollevel.auth.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.TestSupport;
import app.connect.model.AuthMethod;
import app.diagnostic.AccumulatorGroup;
import app.http2.HttpResponse2;
import app.network.AuthenticatorFactory;
import app.profile.ConfigManager;
import app.util.WebProbeInfo;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResults;
import com.sollevel.auth.CaptchaAuthController;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisLoginRequest;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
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
 * CG (captcha before login) and GC (captcha after the credentials) logins against a local
 * gateway: the captcha page is announced, the user's answer reaches the gateway, the login
 * completes.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptchaLoginTest {

    private MockWebServer gateway;
    /**
     * Written by the dispatcher thread and read by it on later requests; volatile so a flip made
     * while handling one request is seen by the next.
     */
    private volatile boolean solved;
    /**
     * Incremented by the dispatcher on each /cg-result request and read by the test thread, which
     * waits for it to pass zero so the answer lands after polling has begun.
     */
    private volatile int cgPolls;
    @Rule
    public final AuthResults authResults = new AuthResults();

    /**
     * Wraps one block in the WISPr HTML-comment form a gateway embeds in its page, e.g.
     * wispr("Redirect", 100, 0, "") gives
     * <html><!--<WISPAccessGatewayParam><Redirect><MessageType>100</MessageType><ResponseCode>0</ResponseCode></Redirect></WISPAccessGatewayParam>--></html>.
     */
    private static String wispr(String block, int messageType, int responseCode, String extra) {
        return "<html><!--<WISPAccessGatewayParam><" + block + "><MessageType>" + messageType
                + "</MessageType><ResponseCode>" + responseCode + "</ResponseCode>" + extra
                + "</" + block + "></WISPAccessGatewayParam>--></html>";
    }

    /**
     * Redirect block whose login URL is on the local server; it is served for /amion and used as
     * the GC probe page.
     */
    private String redirectPage() {
        return wispr("Redirect", 100, 0, "<LoginURL>" + gateway.url("/login") + "</LoginURL>");
    }

    /**
     * Reply that /login and /gc-result give once solved, carrying a logoff URL on the same server.
     */
    private String loggedIn() {
        return wispr("AuthenticationReply", 120, 50, "<LogoffURL>" + gateway.url("/logoff") + "</LogoffURL>");
    }

    @Before
    public void setUp() throws Exception {
        gateway = new MockWebServer();
        // Routes by path prefix, and every reply except /captcha-answer depends on solved, so the
        // same URL flips from a captcha reply to logged in once the answer arrives. Unknown paths,
        // /captcha itself included, get 404.
        gateway.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/captcha-answer")) {
                    // Only a body containing answer=7 solves it; any other posted answer sets
                    // solved back to false.
                    solved = request.getBody().readUtf8().contains("answer=7");
                    return new MockResponse().setBody("ok");
                }
                if (path.startsWith("/cg-result")) {
                    cgPolls++;
                    // The response code stays 201 until solved and then becomes 50, with the retry
                    // count fixed at 0.
                    return new MockResponse().setBody(wispr("PreLoginStatusReply", 201, solved ? 50 : 201,
                            "<PreLoginRetryCount>0</PreLoginRetryCount>"));
                }
                if (path.startsWith("/gc-result"))
                    return new MockResponse().setBody(solved ? loggedIn()
                            : wispr("CaptchaReply", 140, 201, "<Delay>1</Delay>"));
                if (path.startsWith("/amion"))
                    return new MockResponse().setBody(redirectPage());
                // Before the answer, /login names /captcha as the captcha page and /gc-result as
                // the results URL, which is how GC learns where to poll.
                if (path.startsWith("/login"))
                    return new MockResponse().setBody(solved ? loggedIn()
                            : wispr("CaptchaReply", 120, 201,
                                "<RedirectionURL>" + gateway.url("/captcha") + "</RedirectionURL>"
                                + "<LoginResultsURL>" + gateway.url("/gc-result") + "</LoginResultsURL>"));
                return new MockResponse().setResponseCode(404);
            }
        });
        gateway.start();

        Application app = RuntimeEnvironment.getApplication();
        // the configured AmIOn probe points at the local gateway
        ArrayList<WebProbeInfo> amIOn = ConfigManager.getInstance(app).getAmIOnList();
        // Clearing first leaves the local probe as the only entry in the list that login later
        // hands to GisLoginRequest.
        amIOn.clear();
        amIOn.add(new WebProbeInfo(gateway.url("/amion").toString(), "AmIOn-OK", "test"));
    }

    @After
    public void tearDown() throws Exception {
        gateway.shutdown();
    }

    /**
     * Starts a login with the given method and hands the authenticator a ready-made probe
     * response, with status 200 and probePage as its body. For GC that page is the redirect block;
     * for CG it is a PreLogin block.
     */
    private void login(AuthMethod method, String probePage) {
        Application app = RuntimeEnvironment.getApplication();
        AuthController auth = AuthenticatorFactory.getAuthenticator(method, app);
        auth.setAccumulator(new AccumulatorGroup("ConnectionInfo"));
        auth.setAuthRetryEnabled(false);
        auth.setAllowedInSecureLogin(true);
        auth.setUserCreds("user@example.com", "secret", false);
        HttpResponse2 probe = new HttpResponse2(gateway.url("/amion").toString());
        probe.setResponseCode(200);
        probe.setResponseBody(probePage);
        auth.login(new GisLoginRequest("TestNet", probe, "AmIOn-OK", null, null,
                ConfigManager.getInstance(app).getAmIOnList()));
    }

    /**
     * Polls for up to 30 seconds. Each round runs the pending main-looper tasks so notifications
     * posted to the main thread get delivered, then returns the first collected notification of
     * the wanted type and otherwise sleeps 50 ms. On timeout, the error lists everything that did
     * arrive.
     */
    private <T extends AuthNotification> T await(Class<T> type) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (AuthNotification n : authResults.notifications) {
                if (type.isInstance(n))
                    return type.cast(n);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + authResults.notifications);
    }

    /** what the user does on the captcha page */
    private void answerCaptcha(String captchaUrl) throws Exception {
        // The announced captcha URL must be the gateway's /captcha, as named in the PreLogin or
        // CaptchaReply block.
        assertEquals(gateway.url("/captcha").toString(), captchaUrl);
        // Posts the answer straight to the gateway from the test thread with no content type;
        // closing the response releases its connection.
        new OkHttpClient().newCall(new Request.Builder().url(gateway.url("/captcha-answer"))
                .post(RequestBody.create(null, "answer=7")).build()).execute().close();
    }

    @Test
    public void cgCaptchaThenLogin() throws Exception {
        // The probe page is a PreLogin block naming the captcha page and the /cg-result URL for
        // the poller, with a retry limit of 5.
        login(AuthMethod.CG, wispr("PreLogin", 200, 201,
                "<PreLoginURL>" + gateway.url("/captcha") + "</PreLoginURL>"
                + "<PreLoginResultsURL>" + gateway.url("/cg-result") + "</PreLoginResultsURL>"
                + "<PreLoginRetryLimit>5</PreLoginRetryLimit>"));

        CaptchaNotification display = await(CaptchaNotification.class);
        assertEquals(CaptchaNotification.CaptchaState.DisplayCaptcha, display.getCaptchaState());
        // Waits for the first poll so the answer is posted while polling is under way.
        TestSupport.waitFor(() -> cgPolls > 0);
        answerCaptcha(display.getCaptchaUrl());
        // the page closes on the right answer while the poller waits: the connection manager
        // (setWifiConnecting(true) -> resetPollTime) resets the poll count
        ((CaptchaAuthController) AuthenticatorFactory.getAuthenticator(AuthMethod.CG, RuntimeEnvironment.getApplication()))
                .resetCaptchaPollCounter();

        // Once solved, the next /cg-result reply carries 50. Besides the final code, a
        // CaptchaSuccess notification must be among those collected.
        assertEquals(17050, await(GisAuthNotification.class).getResponseCode());
        assertTrue(authResults.notifications.toString(), hasCaptchaState(CaptchaNotification.CaptchaState.CaptchaSuccess));
    }

    @Test
    public void gcCaptchaThenLogin() throws Exception {
        // GC starts from the redirect page. Its /login request gets a CaptchaReply, and /gc-result
        // then keeps asking for a one-second delay until solved.
        login(AuthMethod.GC, redirectPage());

        CaptchaNotification display = await(CaptchaNotification.class);
        assertEquals(CaptchaNotification.CaptchaState.DisplayCaptcha, display.getCaptchaState());
        answerCaptcha(display.getCaptchaUrl());

        assertEquals(17050, await(GisAuthNotification.class).getResponseCode());
        assertTrue(authResults.notifications.toString(), hasCaptchaState(CaptchaNotification.CaptchaState.CaptchaSuccess));
    }

    /**
     * Checks every collected notification, not just the first, for a CaptchaNotification in the
     * given state.
     */
    private boolean hasCaptchaState(CaptchaNotification.CaptchaState state) {
        for (AuthNotification n : authResults.notifications) {
            if (n instanceof CaptchaNotification && ((CaptchaNotification) n).getCaptchaState() == state)
                return true;
        }
        return false;
    }
}
