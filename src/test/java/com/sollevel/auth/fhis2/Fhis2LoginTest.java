/*
 * Tests the FHIS2 flow in separate stages rather than as one browser run. The first test
 * provisions fhis21.sqlite and reads it back through Fhis2DbHelper into a ConfigBundle. It then
 * logs in with the app marked visible, checks the FHIS2ActionActivity intent it produces, and
 * broadcasts FHIS2ActionsCompleteEvent itself to finish the login. The other tests build
 * FHIS2ActionActivity or FHIS2ProbeActivity directly. They feed page HTML to processPage and read
 * back the last script the shadow WebView was asked to evaluate.
 */
package com.sollevel.auth.fhis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import app.connect.model.AuthMethod;
import app.core.ViewIds;
import app.diagnostic.AccumulatorGroup;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.foreground.AppVisibilityHelper;
import app.network.AuthenticatorFactory;
import app.util.TextUtil;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthResults;
import com.sollevel.auth.fhis.db.Fhis2DbHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FHIS2: the config of the network, read from the FHIS2 database, is run by the WebView login
 * activity, whose result completes the login. (The WebView runs no scripts under Robolectric:
 * the test sends the activity's completion event.)
 */
@RunWith(RobolectricTestRunner.class)
public class Fhis2LoginTest {

    @Rule
    public final AuthResults authResults = new AuthResults();

    @Test
    public void runsTheConfigOfItsNetworkInTheWebView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the provisioned FHIS2 database
        app.getDatabasePath("fhis21.sqlite").getParentFile().mkdirs();
        // The parent directory is created on the line before, since openOrCreateDatabase does not
        // create it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("fhis21.sqlite"), null);
        db.execSQL("CREATE TABLE fhis_v2_config (blob_id INTEGER, ssid TEXT, blob_val BLOB)");
        ContentValues row = new ContentValues();
        row.put("blob_id", 7);
        // The ssid column holds the hex form from TextUtil.asciiToHex, while createConfigBySSID is
        // called with the plain name; the size check below shows the lookup matches the encoded
        // row.
        row.put("ssid", TextUtil.asciiToHex("Fhis2Net"));
        // One page-1 action whose script clicks #go, stored as UTF-8 bytes with blob_id 7; the
        // started activity's config must carry that id back.
        row.put("blob_val", ("{\"fhis_config\":[{\"page\":1,\"actions\":["
                + "{\"script\":\"$('#go').click();\",\"completion\":false}]}]}").getBytes("UTF-8"));
        db.insert("fhis_v2_config", null, row);
        db.close();

        List<FHISConfig> configs = Fhis2DbHelper.getInstance(app).createConfigBySSID("Fhis2Net");
        assertEquals(1, configs.size());
        ConfigBundle bundle = new ConfigBundle("Fhis2Net");
        // The bundle is named for the network, holds every config read for it, and is the login
        // input.
        bundle.configs.addAll(configs);

        // the app is on screen
        AppVisibilityHelper.setContext(app);
        AppVisibilityHelper.setActivityVisibilityState(true);
        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.FHIS2, app);
        auth.setAccumulator(new AccumulatorGroup("ConnectionInfo"));
        auth.login(bundle);

        // Waits up to 20 seconds for an activity start and yields null on timeout; the assert
        // message then prints the authenticator's current state.
        Intent started = AuthResults.awaitStartedActivity(20000);
        assertNotNull("no login activity; state " + ((FHIS2Authenticator) auth).getCurrentState(), started);
        assertEquals(FHIS2ActionActivity.class.getName(), started.getComponent().getClassName());
        // The config travels as a parcelable extra; its blobId and its first action's page number
        // must match the row written above.
        FHISConfig config = started.getParcelableExtra("config");
        assertEquals(7L, config.blobId);
        assertEquals(1, config.actions.get(0).pageNumber);

        // the activity's page actions ended connected with an ID config
        EventCenter.getInstance().broadcast(new FHIS2Authenticator.FHIS2ActionsCompleteEvent(1, new ProbeResult()));
        // No activity is built in this test, so the broadcast alone finishes the login, with code
        // 1 and an empty ProbeResult.
        authResults.await(1, 20000);
        assertEquals(1, authResults.notifications.size());
        assertTrue(authResults.notifications.get(0) instanceof FHIS2AuthNotification);
        assertEquals(27050, authResults.notifications.get(0).getResponseCode());
    }

    @Test
    public void actionActivityRunsThePageActionsOfItsConfig() {
        Application app = RuntimeEnvironment.getApplication();
        // Parses a config with blob id 7 keyed by ID; its one page-1 action contains the
        // $PLACEHOLDER$ token and names email as the placeholder to fill.
        FHISConfig config = FHISConfig.parseJson(7L, "{\"fhis_config\":[{\"page\":1,\"actions\":["
                + "{\"script\":\"$('#email').val('$PLACEHOLDER$');\",\"placeholder\":\"email\"}]}]}",
                FHISConfig.FhisConfigKeyType.ID);
        Intent intent = new Intent(app, FHIS2ActionActivity.class);
        intent.putExtra("config", config);
        intent.putExtra("ssid", "Fhis2Net");
        intent.putExtra("initialUrl", "http://portal.invalid/");
        final List<Integer> results = new CopyOnWriteArrayList<>();
        // Reads the event's code field by reflection; a missing field fails the test through an
        // AssertionError.
        OMEventReceiver<FHIS2Authenticator.FHIS2ActionsCompleteEvent> done =
                new OMEventReceiver<FHIS2Authenticator.FHIS2ActionsCompleteEvent>() {
                    @Override
                    public void onEvent(FHIS2Authenticator.FHIS2ActionsCompleteEvent event) {
                        try {
                            java.lang.reflect.Field code = event.getClass().getDeclaredField("code");
                            code.setAccessible(true);
                            results.add(code.getInt(event));
                        } catch (ReflectiveOperationException e) {
                            throw new AssertionError(e);
                        }
                    }
                };
        EventCenter.getInstance().subscribe(FHIS2Authenticator.FHIS2ActionsCompleteEvent.class, done);

        ActivityController<FHIS2ActionActivity> controller = Robolectric.buildActivity(FHIS2ActionActivity.class, intent).setup();
        FHIS2ActionActivity activity = controller.get();
        WebView webView = activity.findViewById(ViewIds.webkit);
        // After setup the WebView must have been asked to load the initialUrl extra.
        assertEquals("http://portal.invalid/", shadowOf(webView).getLastLoadedUrl());

        // the first page gets the config's page-1 action, its field filled with the guest address
        activity.processPage("<html><form><input id=email type=email><button>Go</button></form></html>");
        assertEquals("$('#email').val('guest@example.com');", shadowOf(webView).getLastEvaluatedJavascript());

        // the next page has no action left: the run ends with "no actions left" for an ID config
        activity.processPage("<html><body>Thanks! Please wait while we connect you to the internet</body></html>");
        // Runs posted main-thread work so the completion event is delivered before the activity is
        // destroyed and the receiver removed.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        // EventCenter is a shared instance, so unsubscribing keeps this receiver out of later
        // tests.
        EventCenter.getInstance().unsubscribe(done);
        assertEquals(1, results.size());
        assertEquals(9, results.get(0).intValue());
    }

    /**
     * A long paragraph shared by several pages, so pages that differ only in their buttons are
     * mostly the same text. The probe tests use it to check that such similarity alone does not
     * make a page count as already seen.
     */
    private static final String TERMS = "<p>Welcome to the free guest network of the Grand Hotel. Please read"
            + " our terms and conditions before you continue to the internet.</p>";

    /**
     * Returns the last script the shadow WebView of the probe activity was asked to evaluate.
     */
    private static String lastScript(ActivityController<FHIS2ProbeActivity> controller) {
        return shadowOf((WebView) controller.get().findViewById(ViewIds.webkit)).getLastEvaluatedJavascript();
    }

    /**
     * Builds and sets up a probe activity on a .invalid host, which never resolves, so pages reach
     * it only through processPage.
     */
    private static ActivityController<FHIS2ProbeActivity> probe() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FHIS2ProbeActivity.class)
                .putExtra("ssid", "Fhis2Net")
                .putExtra("initialUrl", "http://portal.invalid/");
        return Robolectric.buildActivity(FHIS2ProbeActivity.class, intent).setup();
    }

    @Test
    public void probeActsOnASimilarPageWithOtherControlsAsANewPage() {
        ActivityController<FHIS2ProbeActivity> controller = probe();
        controller.get().processPage("<html><body>" + TERMS + "<button id=accept>Accept</button></body></html>");
        // Same terms with a different button; the last script must act on register, showing the
        // second page was handled as new.
        controller.get().processPage("<html><body>" + TERMS + "<button id=register>Register</button></body></html>");
        String script = lastScript(controller);
        controller.destroy();
        assertTrue(script, script.contains("register"));
    }

    @Test
    public void probeActsOnANewPageReachedFromAnEarlierPageAsANewPage() {
        ActivityController<FHIS2ProbeActivity> controller = probe();
        String first = "<html><body>" + TERMS + "<button id=accept>Accept</button><button id=decline>Decline</button></body></html>";
        controller.get().processPage(first);
        // The accept path leads to a plan page, which is acted on before the first page comes
        // back.
        controller.get().processPage("<html><body><h2>Choose your plan</h2><button id=agree>Free plan</button></body></html>");
        // back on the first page, its other button leads to a page not seen before
        controller.get().processPage(first);
        // The sign-up page has not been seen before, so the probe must act on its connect button
        // even though the page just before it was a repeat.
        controller.get().processPage("<html><body><h3>Sign up</h3><input id=email type=email><button id=connect>Connect now</button></body></html>");
        String script = lastScript(controller);
        controller.destroy();
        assertTrue(script, script.contains("connect"));
    }

    @Test
    public void loginIntentDoesNotHoldUpTheMainThread() {
        ActivityController<FHIS2ProbeActivity> controller = probe();
        long start = System.currentTimeMillis();
        // Delivers a login action intent to the running activity and times the call on the test
        // thread; 1500 ms or more fails the test.
        controller.newIntent(new Intent().putExtra("action", "login"));
        long took = System.currentTimeMillis() - start;
        controller.destroy();
        assertTrue("onNewIntent took " + took + " ms", took < 1500);
    }

    @Test
    public void probeSelectsAnElementWhoseIdHasAColonByItsIdAttribute() {
        ActivityController<FHIS2ProbeActivity> controller = probe();
        controller.get().processPage("<html><body><form><button id=login:go>Go</button></form></body></html>");
        String script = lastScript(controller);
        controller.destroy();
        // In a #id selector a colon would be read as a pseudo-class, so the expected script
        // matches the id by attribute and clicks the first match.
        assertEquals("$(\"button[id='login:go']\").first()[0].click();", script);
    }
}
