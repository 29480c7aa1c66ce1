/*
 * Runs the rig's connection flow against networks that need a login. With portal set, the AmIOn
 * probe returns a WISPr redirect until the rig's /login handler sees the right password. With an
 * FLT1 policy, the app talks to the /flt endpoints that this class's serve override answers. Each
 * test waits with await until the state machine reaches the expected state, reading the events and
 * results the rig collected. The loggedIn flag is set by whichever endpoint got the credentials,
 * and it shows that the password actually reached the server.
 */
package app.network;

import static app.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.connect.model.ConnectionState;
import app.core.ViewIds;
import app.policy.PolicyManager;
import app.profile.UserPref;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.NetworksActivity;

import com.renberen.captcha.CaptchaActivity;
import com.sollevel.auth.AuthResults;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Behind a captive portal, the GIS login that the directory names, against the local
 * gateway; a rejected login ends in the login-failed state with its code, and the home screen's
 * Log in tries it again. An FLT1 in-flight network first asks the user's captcha, then activates
 * the device on the provider's server.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptivePortalLoginTest extends ConnectionTestRig {

    @Test
    public void portalLoginThenOnline() throws Exception {
        // "secret" is the password that the rig's /login handler accepts.
        portalNetwork("secret");
        connect();
        await("connected", new Condition() {
            public boolean holds() {
                return manager.isWifiConnected() && wifiResult(ConnectionState.CONNECTED) != null;
            }
        });
        assertTrue(loggedIn);
        assertTrue(states.contains(ConnectionState.PRE_AUTH));
        assertTrue(states.contains(ConnectionState.LOGIN_SUCCESS));
    }

    @Test
    public void rejectedLoginFails() throws Exception {
        // With the wrong password, /login replies with the failure code, loggedIn stays false and
        // the probe keeps redirecting.
        portalNetwork("wrong");
        connect();
        await("login failed", new Condition() {
            public boolean holds() {
                return manager.isLoginFailedState() && lastEvent(ConnectionState.LOGIN_FAILED) != null;
            }
        });
        // lastEvent picks the most recent LOGIN_FAILED event; its status code is expected to be
        // 17100.
        assertEquals(17100, lastEvent(ConnectionState.LOGIN_FAILED).getStatusCode());

        // the password fixed, the home screen's Log in tries the login again
        UserPref.getInstance(app).setPassword("secret");
        // setup takes the activity through create, start and resume. While the login has failed,
        // its first action button is expected to show the login label.
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        TextView login = (TextView) home.findViewById(R.id.button_action1);
        assertEquals(app.getString(R.string.nl_login), login.getText().toString());
        // No further platform broadcasts are sent: the retry runs on the link that is already up.
        login.performClick();
        await("connected", new Condition() {
            public boolean holds() {
                return manager.isWifiConnected() && wifiResult(ConnectionState.CONNECTED) != null;
            }
        });
        assertTrue(loggedIn);
    }

    @Override
    protected MockResponse serve(RecordedRequest request) {
        String path = request.getPath();
        if (path.startsWith("/flt/health"))
            return new MockResponse().setBody("{\"PortalStatus\":\"available\"}");
        if (path.startsWith("/flt/connstate"))
            return new MockResponse().setBody("{\"ConnectionState\":\"available\",\"RetryAfterSeconds\":\"7\"}");
        if (path.startsWith("/flt/activate")) {
            // The activation request carries the password as JSON. loggedIn becomes true only when
            // it is "secret", and each call overwrites it.
            loggedIn = request.getBody().readUtf8().contains("\"Pwd\":\"secret\"");
            // The TransactionID 42 returned here matches the /flt/state/42 branch above, so the
            // app is expected to append it to the ActivationState URL /flt/state.
            return new MockResponse().setBody("{\"TransactionID\":\"42\"}");
        }
        if (path.startsWith("/flt/state/42"))
            return new MockResponse().setBody("{\"ProductDetail\":\"wifi\",\"ActivationState\":\"active\"}");
        return super.serve(request);
    }

    /**
     * Makes one API entry of the in-flight policy, naming a category, its local-server URL and a
     * user agent.
     */
    private String api(String category, String path) {
        return "<API category=\"" + category + "\"><UrlEntry url=\"" + server.url(path) + "\" useragent=\"ua\"/></API>";
    }

    @Test
    public void flt1CaptchaThenDeviceActivation() throws Exception {
        // portal makes the AmIOn probe redirect until loggedIn is set, which in this test only the
        // /flt/activate handler does.
        portal = true;
        // The global policy in the profile directory ties the rig's SSID to the FLT1 service and
        // to the local endpoints of each of its API categories.
        write(app.getDir("Profile", Context.MODE_PRIVATE), "GlobalCMPolicy.XML", "<CMPolicy version=\"1\">"
                + "<InflightPolicyV2><AuthServices><Service authMethod=\"FLT1\">" + api("PortalStatus", "/flt/health")
                + api("ServiceStatus", "/flt/connstate") + api("ActivateDevice", "/flt/activate")
                + api("ActivationState", "/flt/state") + api("FlightInformation", "/flt/flight") + "</Service></AuthServices><Networks><Network ssid=\"" + SSID
                + "\"><SupportedServices><ServiceV2><AuthMethod>FLT1</AuthMethod></ServiceV2></SupportedServices>"
                + "</Network></Networks></InflightPolicyV2></CMPolicy>");
        // what the provisioning does once the profile is in place
        PolicyManager.getInstance().reinit();
        // The directory entry names FLT1 as the auth method, so the policy written above is used
        // for this network.
        directoryNetwork("FLT1", "secret");
        connect();

        // the user answers the captcha the app shows
        Intent captcha = AuthResults.awaitStartedActivity(20000);
        assertNotNull("no captcha; states " + states, captcha);
        CaptchaActivity activity = Robolectric.buildActivity(CaptchaActivity.class, captcha).setup().get();
        // The image's description is read as three words: operand, operator word, operand. "3 plus
        // 4" gives 7, and any other operator word subtracts, so "9 minus 2" also gives 7.
        String[] question = ((ImageView) activity.findViewById(ViewIds.imageView1)).getContentDescription().toString().split(" ");
        int a = Integer.parseInt(question[0]), b = Integer.parseInt(question[2]);
        ((EditText) activity.findViewById(ViewIds.inputTextView1)).setText(String.valueOf(question[1].equals("plus") ? a + b : a - b));
        // Done submits the answer, and the connection then goes on to device activation, which
        // sets loggedIn.
        activity.findViewById(ViewIds.buttonDone).performClick();

        await("connected", new Condition() {
            public boolean holds() {
                return manager.isWifiConnected() && wifiResult(ConnectionState.CONNECTED) != null;
            }
        });
        assertTrue(loggedIn);
        assertTrue(states.contains(ConnectionState.LOGIN_SUCCESS));
    }
}
