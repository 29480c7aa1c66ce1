/*
 * Walks the roam-user path of the ACA flow from the app's side. The setup makes an activated,
 * ACA-enabled client complete provisioning, and a Wi-Fi connection then sends the migration
 * request. The first queued answer, RS_AuthorizationFailed_Retry, makes the app start
 * AccountActivity. There the test types a user name and password and saves, which sends the retry
 * that receives the queued Success answer.
 */
package com.sollevel.aca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.TestSupport;
import app.activation.ProvisionManager;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events2.EventCenter;
import app.profile.AcaPreferences;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.wifi.WifiNetwork;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.AccountActivity;
import com.sollevel.events.OMConnectionProgressEvent;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A roam-server user: the ACA server asks for the user's credentials, the account screen takes them
 * and retries, and the success is shown on that screen until the user confirms it.
 */
@RunWith(RobolectricTestRunner.class)
public class AcaRoamUserTest {
    /**
     * As a JUnit rule, the mock server is started before the test and shut down after it, so no
     * explicit start or shutdown is needed.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void accountScreenRetriesAndTheSuccessIsShown() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("aca_migration_url", server.url("/{version}/migrate").toString()).commit();
        // An Accounts.XML with ACA enabled is written into the Profile directory, and
        // ConfigManager is uninitialized afterwards, so its earlier state is dropped before the
        // flow starts.
        TestSupport.write(app.getDir("Profile", Context.MODE_PRIVATE), "Accounts.XML", "<Accounts><ACA Enabled=\"yes\"/></Accounts>");
        ConfigManager.uninitialize();
        // The client counts as activated through state 2, as in the other ACA tests.
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        server.enqueue(new MockResponse().setBody("{\"result\":\"RS_AuthorizationFailed_Retry\"}"));
        server.enqueue(new MockResponse().setBody("{\"result\":\"Success\",\"credentials\":{\"prefix\":\"\",\"username\":\"mo\","
                + "\"domain\":\"aca.example\",\"credtype\":\"ACAMigrated\",\"secret\":\"s9\",\"authtoken\":\"t9\"}}"));

        // Announces a completed, successful provisioning; idling the main looper runs the work
        // this posts.
        ProvisionManager.getInstance(app).sendProvisionIntent(ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The CONNECTED event on the Cafe network is what sends the first migration request.
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionState.CONNECTED,
                new WifiNetwork("Cafe", "00:11:22:33:44:01", "[WPA2]", -50, 2412, "WPA2"), ConnectTrigger.AUTO_CONN,
                0, null, "", "", null));
        final Intent[] next = new Intent[1];
        // Polls the shadow application's record of started activities; the one-element array
        // carries the intent out of the callable.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(AccountActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("aca_roam_user_migration", false));
        // Consumes the first recorded request, so the next takeRequest returns the retry.
        server.takeRequest(1, TimeUnit.SECONDS);

        // The activity is built with the intent the flow produced, so it receives the
        // roam-migration extra, and setup runs it up to the resumed state.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next[0]).setup().get();
        ((EditText) account.findViewById(R.id.EditTextID)).setText("roamer");
        EditText password = (EditText) account.findViewById(R.id.EditTextPass);
        shadowOf(account).setCurrentFocus(password);
        password.setText("secret");
        account.findViewById(R.id.btnSave).performClick();
        // The retry's body must contain the user name typed into EditTextID.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8().contains("roamer"));
        // The expected dialog text is aca_succeeded with entity_name filled in.
        final String succeeded = app.getString(R.string.aca_succeeded, app.getString(R.string.entity_name));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && succeeded.equals(shadowOf(dialog).getMessage().toString());
            }
        });
        // Clicking dlg_btnOk is the confirmation after which the stored UI state must be NONE.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_btnOk).performClick();
        assertEquals(AcaMigrationManager.AcaUiState.NONE.ordinal(), AcaPreferences.getAcaUIState(app));
    }
}
