package com.sollevel.auth.prp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import app.connect.model.AuthMethod;
import app.diagnostic.AccumulatorGroup;
import app.events2.EventCenter;
import app.network.AuthenticatorFactory;
import app.profile.WifiNetworkRecord;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthResults;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.fhis2.ProbeResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * PRP1: the network's wildcard PRP config (from its directory record) is run by the WebView
 * login activity, whose result ends the login. (The WebView runs no scripts under Robolectric:
 * the test sends the activity's status event.)
 */
@RunWith(RobolectricTestRunner.class)
public class PRP1AuthenticatorTest {

    @Rule
    public final AuthResults authResults = new AuthResults();

    @Test
    public void wildcardConfigRunsInTheLoginActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiNetworkRecord.PrpAuthConfig config = new WifiNetworkRecord.PrpAuthConfig(
                "{\"fhis_config\":[{\"page\":1,\"actions\":[{\"script\":\"$('#accept').click();"
                + " $ACTIONS_COMPLETED$\",\"completion\":true}]}]}", "wildcard", "*", true);
        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.PRP1, app);
        auth.setAccumulator(new AccumulatorGroup("ConnectionInfo"));
        auth.setUserCreds("user@example.com", "secret", false);
        auth.login(new PRPLookupRequest("PrpNet", Collections.singletonList(config)));

        Intent started = AuthResults.awaitStartedActivity(20000);
        assertNotNull("no login activity", started);
        assertEquals(PRP1LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("login", started.getStringExtra("action"));
        assertEquals("PrpNet", started.getStringExtra("ssid"));
        FHISConfig sent = started.getParcelableExtra("config");
        assertEquals(FHISConfig.FhisConfigKeyType.PRP, sent.keyType);
        assertTrue(sent.actions.get(0).actionList.get(0).completionAction);

        // the activity reports the connection
        EventCenter.getInstance().broadcast(new PRP1Authenticator.WebviewStatusEvent(true, 28051, new ProbeResult()));
        authResults.await(1, 20000);
        assertEquals(1, authResults.notifications.size());
        assertTrue(authResults.notifications.get(0) instanceof PRPAuthNotification);
        assertEquals(28051, authResults.notifications.get(0).getResponseCode());
    }
}
