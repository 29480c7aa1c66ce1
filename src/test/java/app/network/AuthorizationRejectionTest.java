/*
 * Queues one XML reply on a second local server that stands for the authorization server, and
 * points the service configuration preference at it. It also marks the app as activated with state
 * 2 before a portal login with the right password. After the connect, the test waits until the
 * activated state falls to 0 and checks that the authorization server got exactly one request.
 */
package app.network;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.profile.ApplicationPrefs;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The authorization server rejects the user after a portal login: the app deactivates itself. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationRejectionTest extends ConnectionTestRig {
    @Rule
    public final MockWebServer authorization = new MockWebServer();

    @Test
    public void rejectedUserDeactivatesTheApp() throws Exception {
        authorization.enqueue(new MockResponse().setBody(
                "<authorizationResponse><result>Rejected</result><action>deactivate</action></authorizationResponse>"));
        // commit writes at once, so the URL is in place before the connect starts.
        app.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("user_authorization_url", authorization.url("/authorize").toString()).commit();
        final ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        prefs.setActivatedState(2);
        // The password "secret" lets the rig's portal login succeed, so the authorization step
        // runs after it.
        portalNetwork("secret");
        connect();
        await("deactivated", new Condition() {
            public boolean holds() {
                return prefs.getAppActivatedState() == 0;
            }
        });
        assertTrue(authorization.getRequestCount() == 1);
    }
}
