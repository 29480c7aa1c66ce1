/*
 * PRP1 login tests built on ConnectionTestRig. Each test writes the fhis21.sqlite database with
 * its fhis_v2_config table and, in two of them, one page config keyed by the hex form of SSID. It
 * then adds a PRP1 directory network and connects. The two success tests wait for the started
 * login activity's intent, broadcast the WebviewStatusEvent, and wait until Wi-Fi is connected
 * with a CONNECTED result. The third expects LOGIN_FAILED with status 28001.
 */
package com.sollevel.auth.prp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectionState;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.AuthenticatorFactory;
import app.network.ConnectionTestRig;
import app.util.TextUtil;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResults;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.fhis2.ProbeResult;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.statemachine.StateMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PRP1: a directory's PRP1 network logs in with the page config that the profile's FHIS2 database
 * holds for its SSID, run by the WebView login activity, whose result ends the login. (The WebView
 * runs no scripts under Robolectric: the test sends the activity's status event.)
 */
@RunWith(RobolectricTestRunner.class)
public class PRP1AuthenticatorTest extends ConnectionTestRig {

    @Test
    public void directoryNetworkLogsInWithTheProfilesPageConfig() throws Exception {
        portal = true;
        // the profile's FHIS2 database, as provisioning extracts it
        SQLiteDatabase fhis2 = openFhis2Database();
        ContentValues row = new ContentValues();
        // The page config is stored as UTF-8 JSON bytes: page 1 has a single action whose script
        // ends with $ACTIONS_COMPLETED$ and is marked as completion. That flag must show up as
        // completionAction in the parcelled config.
        row.put("blob_id", 7);
        row.put("blob_val", ("{\"fhis_config\":[{\"page\":1,\"actions\":[{\"script\":\"$('#accept').click();"
                + " $ACTIONS_COMPLETED$\",\"completion\":true}]}]}").getBytes("UTF-8"));
        // The SSID is stored as the hex of its ASCII text.
        row.put("ssid", TextUtil.asciiToHex(SSID));
        fhis2.insert("fhis_v2_config", null, row);
        fhis2.close();
        directoryNetwork("PRP1", "secret");
        connect();

        // Waits up to 20000 ms; a null result fails the test with the recorded states in the
        // message.
        Intent started = AuthResults.awaitStartedActivity(20000);
        assertNotNull("no login activity; states " + states, started);
        assertEquals(PRP1LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("login", started.getStringExtra("action"));
        assertEquals(SSID, started.getStringExtra("ssid"));
        // The config arrives as a parcelable extra and must carry the PRP key type.
        FHISConfig sent = started.getParcelableExtra("config");
        assertEquals(FHISConfig.FhisConfigKeyType.PRP, sent.keyType);
        assertTrue(sent.actions.get(0).actionList.get(0).completionAction);

        // the activity's scripts went through the portal
        loggedIn = true;
        EventCenter.getInstance().broadcast(new PRP1Authenticator.WebviewStatusEvent(true, 28051, new ProbeResult()));
        // Both conditions must hold: the manager reports Wi-Fi connected, and a CONNECTED result
        // has been recorded.
        await("connected", new Condition() {
            public boolean holds() {
                return manager.isWifiConnected() && wifiResult(ConnectionState.CONNECTED) != null;
            }
        });
        assertTrue(states.contains(ConnectionState.LOGIN_SUCCESS));
    }

    @Test
    public void aStatusAfterTheLoginPageShowsEndsTheLoginOnce() throws Exception {
        portal = true;
        SQLiteDatabase fhis2 = openFhis2Database();
        ContentValues row = new ContentValues();
        row.put("blob_id", 7);
        row.put("blob_val", ("{\"fhis_config\":[{\"page\":1,\"actions\":[{\"script\":\"$('#accept').click();"
                + " $ACTIONS_COMPLETED$\",\"completion\":true}]}]}").getBytes("UTF-8"));
        row.put("ssid", TextUtil.asciiToHex(SSID));
        fhis2.insert("fhis_v2_config", null, row);
        fhis2.close();
        // Collects the notification from every OMAuthenticatorEvent. The final check requires
        // exactly one, even though both a display event and a status event were sent.
        final List<AuthNotification> done = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, new OMEventReceiver<OMAuthenticatorEvent>() {
            @Override
            public void onEvent(OMAuthenticatorEvent event) {
                done.add(event.getAuthNotification());
            }
        });
        directoryNetwork("PRP1", "secret");
        connect();
        assertNotNull("no login activity; states " + states, AuthResults.awaitStartedActivity(20000));

        // the activity shows the portal's page, then its scripts log in
        EventCenter.getInstance().broadcast(new PRP1Authenticator.WebviewDisplayEvent(1));
        // The PRP1 authenticator from the factory is cast to StateMachine so that its current
        // state name can be read.
        final StateMachine prp = (StateMachine) AuthenticatorFactory.getAuthenticator(AuthMethod.PRP1, app);
        await("page shown", new Condition() {
            public boolean holds() {
                return prp.getCurrentState().getName().equals("PRPWebviewDisplayState");
            }
        });
        loggedIn = true;
        EventCenter.getInstance().broadcast(new PRP1Authenticator.WebviewStatusEvent(true, 28051, new ProbeResult()));
        await("connected", new Condition() {
            public boolean holds() {
                return manager.isWifiConnected() && wifiResult(ConnectionState.CONNECTED) != null;
            }
        });
        // Runs any queued work so that a second authenticator event, if one were sent, would be
        // counted before the assertion.
        idle();
        assertEquals(1, done.size());
    }

    @Test
    public void aNetworkWithoutPageConfigFailsTheLogin() throws Exception {
        portal = true;
        // the profile's FHIS2 database holds no page config for the SSID
        SQLiteDatabase fhis2 = openFhis2Database();
        fhis2.close();
        directoryNetwork("PRP1", "secret");
        connect();
        await("login failed", new Condition() {
            public boolean holds() {
                return manager.isLoginFailedState() && lastEvent(ConnectionState.LOGIN_FAILED) != null;
            }
        });
        assertEquals(28001, lastEvent(ConnectionState.LOGIN_FAILED).getStatusCode());
    }

    /** The profile's FHIS2 database with its config table, as provisioning extracts it. */
    private SQLiteDatabase openFhis2Database() {
        File db = app.getDatabasePath("fhis21.sqlite");
        db.getParentFile().mkdirs();
        SQLiteDatabase fhis2 = SQLiteDatabase.openOrCreateDatabase(db, null);
        // "if not exists" lets this open a file whose table already exists without failing.
        fhis2.execSQL("create table if not exists fhis_v2_config (blob_id integer, blob_val blob, ssid text)");
        return fhis2;
    }
}
