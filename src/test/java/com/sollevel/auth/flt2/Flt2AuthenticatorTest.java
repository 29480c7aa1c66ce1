/*
 * Tests the FLT2 login from the gateway lookup through the app's captcha screen to the final
 * login, against a MockWebServer. The /amion reply sets a JSESSIONID cookie and redirects to
 * /login. The captcha answer leads to a POST to the validate API, whose JSON gives a tokened login
 * URL that returns the logged-in block. The test answers the captcha the way a user would, reading
 * the arithmetic question from the image's content description. It then checks that exactly one
 * validation was posted and that it carried the cookie's session id.
 */
package com.sollevel.auth.flt2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import app.connect.model.AuthMethod;
import app.core.ViewIds;
import app.diagnostic.AccumulatorGroup;
import app.network.AuthenticatorFactory;
import app.passpoint.policy.ProviderConfig;
import app.util.WebProbeInfo;

import com.renberen.captcha.CaptchaActivity;
import com.sollevel.auth.AuthResults;
import com.sollevel.auth.gis.GisLoginRequest;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FLT2: the lookup finds the gateway, the app's own captcha screen is answered, the captcha
 * validation API confirms it and the login URL it returns logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class Flt2AuthenticatorTest {

    private MockWebServer gateway;
    @Rule
    public final AuthResults authResults = new AuthResults();
    /**
     * Bodies of every /validate request, recorded on the server thread.
     */
    private final List<String> validations = new CopyOnWriteArrayList<>();

    /**
     * Wraps one block, with its message type and response code, in the WISPr HTML comment a
     * gateway page carries.
     */
    private static String wispr(String block, int messageType, int responseCode, String extra) {
        return "<html><!--<WISPAccessGatewayParam><" + block + "><MessageType>" + messageType
                + "</MessageType><ResponseCode>" + responseCode + "</ResponseCode>" + extra
                + "</" + block + "></WISPAccessGatewayParam>--></html>";
    }

    @Before
    public void setUp() throws Exception {
        gateway = new MockWebServer();
        gateway.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The cookie's value is the session id that the validation body must later carry
                // as jsessionId.
                if (path.startsWith("/amion"))
                    return new MockResponse().addHeader("Set-Cookie", "JSESSIONID=abc123; Path=/")
                            .setBody(wispr("Redirect", 100, 0, "<LoginURL>" + gateway.url("/login") + "</LoginURL>"));
                if (path.startsWith("/validate")) {
                    validations.add(request.getBody().readUtf8());
                    // Answers every validation with the tokened login URL, whatever the body
                    // contains.
                    return new MockResponse().setBody("{\"nextUrl\":\"" + gateway.url("/login?token=t1") + "\"}");
                }
                // Only the tokened login URL is answered; a plain /login gets 404.
                if (path.startsWith("/login?token=t1"))
                    return new MockResponse().setBody(wispr("AuthenticationReply", 120, 50,
                            "<LogoffURL>" + gateway.url("/logoff") + "</LogoffURL>"));
                return new MockResponse().setResponseCode(404);
            }
        });
        gateway.start();
    }

    @After
    public void tearDown() throws Exception {
        gateway.shutdown();
    }

    @Test
    public void captchaThenLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Flt2Authenticator auth = (Flt2Authenticator) AuthenticatorFactory.getAuthenticator(AuthMethod.FLT2, app);
        auth.setAccumulator(new AccumulatorGroup("ConnectionInfo"));
        auth.setUserCreds("user@example.com", "secret", false);
        auth.setAllowedInSecureLogin(true);
        auth.setForegroundInfo(true, true, true);
        ArrayList<WebProbeInfo> amIOn = new ArrayList<>();
        amIOn.add(new WebProbeInfo(gateway.url("/amion").toString(), "AmIOn-OK", "test"));
        // No probe response is given, so the AmIOn URL in the list has to be fetched, and that
        // fetch is the only source of the cookie.
        GisLoginRequest request = new GisLoginRequest("Flt2Net", null, "AmIOn-OK", null, null, amIOn);
        ProviderConfig.ApiInfo validate = new ProviderConfig.ApiInfo();
        validate.url = gateway.url("/validate").toString();
        validate.userAgent = "test-agent";
        // Points captcha validation at the local /validate with a fixed user agent.
        request.setCaptchaValidateApi(validate);
        auth.login(request);

        // the captcha screen opens
        Intent started = AuthResults.awaitStartedActivity(20000);
        assertNotNull("captcha not shown", started);
        assertEquals(CaptchaActivity.class.getName(), started.getComponent().getClassName());
        // The captcha screen receives the network name from the login request.
        assertEquals("Flt2Net", started.getStringExtra(CaptchaActivity.EXTRA_NETWORK_NAME));

        // the user answers it
        CaptchaActivity activity = Robolectric.buildActivity(CaptchaActivity.class, started).setup().get();
        // The question reads as three words: a number, plus or minus, and a number. For example, 3
        // plus 4 gives 7 and 9 minus 2 gives 7; any word other than plus is treated as minus.
        String[] question = ((ImageView) activity.findViewById(ViewIds.imageView1))
                .getContentDescription().toString().split(" ");
        int a = Integer.parseInt(question[0]);
        int b = Integer.parseInt(question[2]);
        ((EditText) activity.findViewById(ViewIds.inputTextView1))
                .setText(String.valueOf(question[1].equals("plus") ? a + b : a - b));
        // Clicking done with the right answer closes the screen, which the next assert checks.
        activity.findViewById(ViewIds.buttonDone).performClick();
        assertTrue(activity.isFinishing());

        authResults.await(1, 20000);
        assertEquals(1, authResults.notifications.size());
        assertTrue(authResults.notifications.get(0) instanceof FLT2AuthNotification);
        assertEquals(17050, authResults.notifications.get(0).getResponseCode());
        assertEquals(1, validations.size());
        // The validation body is JSON carrying the session id from the /amion cookie.
        assertTrue(validations.get(0), validations.get(0).contains("\"jsessionId\":\"abc123\""));
    }
}
