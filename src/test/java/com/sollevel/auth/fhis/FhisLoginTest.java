/*
 * Tests FHIS login against a MockWebServer portal whose dispatcher answers by path prefix. The
 * /portal page changes once /accept has been requested, /refresh points back to itself, and
 * /account answers according to the session cookie. Two tests call login on the FHIS authenticator
 * and wait on the AuthResults rule for its first notification. The other two build
 * FHISWebViewActivity directly from intent extras and drive it through the main looper or its
 * WebViewClient. The accepted flag is shared between the server's dispatch thread and the test
 * thread.
 */
package com.sollevel.auth.fhis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.TestSupport;
import app.connect.model.AuthMethod;
import app.core.ViewIds;
import app.diagnostic.AccumulatorGroup;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.AuthenticatorFactory;
import app.util.WebProbeInfo;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResults;
import com.sollevel.auth.fhis.db.FhisAction;
import com.sollevel.auth.fhis.db.FhisActionResponse;
import com.sollevel.auth.fhis.db.FhisData;
import com.sollevel.auth.fhis.db.WifiIdentity;
import com.sollevel.events.OMFhisWebViewStatusEvent;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * FHIS login driven by its config database (footprint regex, then its http action), against a
 * local portal.
 */
@RunWith(RobolectricTestRunner.class)
public class FhisLoginTest {

    /**
     * A new server is started for each test on its own port, so every URL has to come from
     * portal.url.
     */
    private MockWebServer portal;
    /**
     * Set on the server's dispatch thread and read on the test thread, hence volatile. It starts
     * false for each test instance.
     */
    private volatile boolean accepted;
    @Rule
    public final AuthResults authResults = new AuthResults();

    @Before
    public void setUp() throws Exception {
        portal = new MockWebServer();
        portal.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The 2-second body delay is the basis of the timing check in the last test. The
                // Cookie header must equal "session=1" exactly to get the welcome-back page.
                if (request.getPath().startsWith("/account"))
                    return new MockResponse().setBodyDelay(2, TimeUnit.SECONDS).setBody("session=1".equals(
                            request.getHeader("Cookie")) ? "<html>Welcome back</html>" : "<html>Sign in</html>");
                if (request.getPath().startsWith("/accept")) {
                    accepted = true;
                    return new MockResponse().setBody("<html>Accepted, enjoy</html>");
                }
                // The meta refresh points to /refresh itself with no delay, so following it never
                // reaches another page.
                if (request.getPath().startsWith("/refresh"))
                    return new MockResponse().setBody(
                            "<html><meta http-equiv=\"refresh\" content=\"0;url=/refresh\"></html>");
                // Until /accept has been hit, this serves the page that the footprint regex
                // "Welcome to TestPortal" matches. After that it serves the probe's expected text
                // "AmIOn-OK".
                if (request.getPath().startsWith("/portal"))
                    return new MockResponse().setBody(accepted ? "AmIOn-OK"
                            : "<html><h1>Welcome to TestPortal</h1><form><input type=checkbox name=tos>"
                              + "<button id=go>Connect</button></form></html>");
                // Any other path gets a 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        portal.start();
    }

    @After
    public void tearDown() throws Exception {
        portal.shutdown();
    }

    /**
     * Waits up to 20000 ms for one notification and fails with a message if none arrived. It
     * returns only the first notification, even when more have come in.
     */
    private AuthNotification await() throws Exception {
        authResults.await(1, 20000);
        assertTrue("no authenticator result", !authResults.notifications.isEmpty());
        return authResults.notifications.get(0);
    }

    /**
     * Creates the database folder first so that openOrCreateDatabase can create the file in it.
     */
    private static SQLiteDatabase openDb(Application app, String name) {
        app.getDatabasePath(name).getParentFile().mkdirs();
        return SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null);
    }

    @Test
    public void fhisRunsTheHttpActionOfTheMatchingFootprint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the provisioned FHIS database
        SQLiteDatabase db = openDb(app, "fhis.sqlite");
        // The row is keyed by SSID. Its config maps the regex for the portal page to action a1,
        // which sends a GET to /accept and expects "Accepted" in the reply.
        db.execSQL("CREATE TABLE fhis_config (ssid TEXT, level INTEGER, config TEXT)");
        ContentValues row = new ContentValues();
        row.put("ssid", "FhisNet");
        row.put("level", 1);
        row.put("config", "{\"footprints\":[{\"regex\":\"Welcome to TestPortal\",\"actionid\":\"a1\"}],"
                + "\"actions\":[{\"id\":\"a1\",\"actionType\":\"http\",\"action\":\"" + portal.url("/accept")
                + "\",\"method\":\"GET\",\"respregex\":\"Accepted\"}]}");
        db.insert("fhis_config", null, row);
        db.close();

        // The accumulator is set on the authenticator before login is called.
        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.FHIS, app);
        auth.setAccumulator(new AccumulatorGroup("ConnectionInfo"));
        // The SSID must match the fhis_config row for the footprint to be found.
        WifiIdentity network = new WifiIdentity();
        network.setSsid("FhisNet");
        network.setBssid("00:11:22:33:44:55");
        ArrayList<WebProbeInfo> amIOn = new ArrayList<>();
        // The probe succeeds only once /portal returns "AmIOn-OK", which happens only after
        // /accept.
        amIOn.add(new WebProbeInfo(portal.url("/portal").toString(), "AmIOn-OK", "test"));
        auth.login(new FhisLoginRequest(network, amIOn));

        AuthNotification result = await();
        assertTrue(result instanceof FHISAuthNotification);
        // Besides the result code, accepted proves that the http action actually reached /accept.
        assertEquals(22000, result.getResponseCode());
        assertTrue(accepted);
    }

    @Test
    public void aPageThatRefreshesToItselfFailsTheLookup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No FHIS database row is written here. The only input is the probe URL /refresh, whose
        // page refreshes to itself.
        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.FHIS, app);
        auth.setAccumulator(new AccumulatorGroup("ConnectionInfo"));
        WifiIdentity network = new WifiIdentity();
        network.setSsid("FhisNet");
        network.setBssid("00:11:22:33:44:55");
        ArrayList<WebProbeInfo> amIOn = new ArrayList<>();
        amIOn.add(new WebProbeInfo(portal.url("/refresh").toString(), "AmIOn-OK", "test"));
        auth.login(new FhisLoginRequest(network, amIOn));

        assertEquals(17502, await().getResponseCode());
    }

    @Test
    public void webViewThatDoesNotFinishReportsItsStatusAfterThreeSeconds() {
        // A CopyOnWriteArrayList is used because the event may be delivered on another thread
        // while the test reads the list.
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(OMFhisWebViewStatusEvent.class,
                new OMEventReceiver<OMFhisWebViewStatusEvent>() {
                    @Override
                    public void onEvent(OMFhisWebViewStatusEvent e) {
                        codes.add(e.getErrorCode());
                    }
                });
        // as the lookup state starts it when the network has no FHIS data
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FHISWebViewActivity.class)
                .putExtra("lastUrl", portal.url("/portal").toString())
                .putExtra("ssid", "FhisNet")
                .putExtra("submitFirstForm", true)
                .putExtra("errorCode", 22101);
        // setup() takes the activity through create, start and resume before the clock is
        // advanced.
        ActivityController<FHISWebViewActivity> controller =
                Robolectric.buildActivity(FHISWebViewActivity.class, intent).setup();

        // Advances the main looper by 3 seconds and runs the delayed tasks that fall due. After
        // that the activity must be finishing and must have sent exactly one status event carrying
        // the errorCode extra.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(controller.get().isFinishing());
        assertEquals(1, codes.size());
        assertEquals(22101, (int) codes.get(0));
    }

    @Test
    public void pageIsFetchedOffTheMainThreadWithTheSessionOfTheWebView() throws Exception {
        // Action a1 clicks #go. Its response rule checks the page content for "Welcome back" and
        // names a2 and a3 as the two follow-up actions; the assertions expect a2's #done script.
        FhisData data = new FhisData();
        data.addActionData("a1", new FhisAction("js", "$('#go').click();",
                new FhisActionResponse("content", "Welcome back", "a2", "a3"), null, null));
        data.addActionData("a2", new FhisAction("js", "$('#done').click();", null, null, null));
        data.addActionData("a3", new FhisAction("js", "$('#retry').click();", null, null, null));
        // as the lookup state starts it when a footprint of the network's FHIS data matches
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FHISWebViewActivity.class)
                .putExtra("lastUrl", portal.url("/portal").toString())
                .putExtra("ssid", "FhisNet")
                .putExtra("regexActionId", "a1")
                .putExtra("jsFhisData", data);
        final WebView webView = Robolectric.buildActivity(FHISWebViewActivity.class, intent).setup().get()
                .findViewById(ViewIds.webkit);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The session cookie is set in CookieManager for the portal root. /account answers
        // "Welcome back" only to a request that carries it, so the #done result shows the page was
        // fetched with the WebView's cookies.
        CookieManager.getInstance().setCookie(portal.url("/").toString(), "session=1");

        // The first page-finished call runs a1's script; waitFor polls until a script containing
        // #go has been evaluated.
        client.onPageFinished(webView, portal.url("/portal").toString());
        TestSupport.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("#go"));
        // Because /account delays its body by 2 seconds, a call that returns in under 1000 ms
        // shows the fetch did not block the calling thread.
        long start = System.currentTimeMillis();
        client.onPageFinished(webView, portal.url("/account").toString());
        long took = System.currentTimeMillis() - start;
        // Waits until a later script replaces a1's. That script must be a2's #done, not a3's
        // #retry.
        TestSupport.waitFor(() -> !shadowOf(webView).getLastEvaluatedJavascript().contains("#go"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("#done"));
        assertTrue("onPageFinished took " + took + " ms", took < 1000);
    }
}
