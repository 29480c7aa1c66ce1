/*
 * Follows the e-mail path of the ACA flow through the screens the app starts, using the
 * Robolectric shadow application's record of started activities. The four queued responses answer,
 * in order, the first migration request and then three sends from the e-mail screen. nextScreen
 * waits for the next started activity. sendWhenIdle clicks only once AcaMigrationManager's state
 * machine is idle, so no click falls on a request that is still running.
 */
package com.sollevel.aca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.TestSupport;
import app.activation.ProvisionManager;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.wifi.WifiNetwork;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.AcaEmailVerificationActivity;
import com.fendaTro.OpenMobile.Ui.ActivationCodeVerificationActivity;
import com.fendaTro.OpenMobile.Ui.view.AcaUserSuspendedActivitiy;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.statemachine.StateMachine;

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

/**
 * The ACA server asks for the user's e-mail: the client is deactivated onto the e-mail screen, which
 * sends the address and shows the server's answers: an unknown address, a suspended user (the
 * suspended screen) and "EmailSent", which opens the activation code screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AcaScreensTest {
    /**
     * As a JUnit rule, the mock server is started before the test and shut down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * Each call consumes one recorded activity start, so consecutive calls return consecutive
     * screens; waitFor bounds the wait.
     */
    private static Intent nextScreen(final Application app) throws Exception {
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** The next request is taken once the last one is done. */
    private static void sendWhenIdle(Button send) throws Exception {
        // The manager is fetched from the same application, so it is the one the e-mail screen
        // sends through.
        Object manager = AcaMigrationManager.getInstance(RuntimeEnvironment.getApplication());
        // The private stateMachine field is read by reflection to poll for IdleState.
        final StateMachine machine = (StateMachine) AcaMigrationManager.class.getDeclaredField("stateMachine").get(manager);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "IdleState".equals(machine.getCurrentState().getName());
            }
        });
        send.performClick();
    }

    @Test
    public void emailRequiredLeadsThroughTheEmailScreenToTheCodeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("aca_migration_url", server.url("/{version}/migrate").toString()).commit();
        TestSupport.write(app.getDir("Profile", Context.MODE_PRIVATE), "Accounts.XML", "<Accounts><ACA Enabled=\"yes\"/></Accounts>");
        ConfigManager.uninitialize();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        // The domain list in this answer is what the e-mail screen's hint must show later.
        server.enqueue(new MockResponse().setBody("{\"result\":\"emailRequired\",\"emaildetails\":{\"domainlist\":[\"aca.example\"]}}"));
        // The answers to the three sends, in order: an unknown company, a suspended user, and a
        // mailed code.
        server.enqueue(new MockResponse().setBody("{\"result\":\"InvalidEmail_CompanyNotFound\"}"));
        server.enqueue(new MockResponse().setBody("{\"result\":\"Deactivate_UserSuspended\"}"));
        server.enqueue(new MockResponse().setBody("{\"result\":\"EmailSent\"}"));

        // the start of an activated app, then a Wi-Fi connection starts the account check
        ProvisionManager.getInstance(app).sendProvisionIntent(ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, true);
        shadowOf(Looper.getMainLooper()).idle();
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionState.CONNECTED,
                new WifiNetwork("Cafe", "00:11:22:33:44:01", "[WPA2]", -50, 2412, "WPA2"), ConnectTrigger.AUTO_CONN,
                0, null, "", "", null));
        // The first migration request, answered with emailRequired, makes the app start the e-mail
        // screen.
        Intent emailScreen = nextScreen(app);
        assertEquals(AcaEmailVerificationActivity.class.getName(), emailScreen.getComponent().getClassName());
        // The activated state drops from 2 to 0.
        assertEquals(0, ApplicationPrefs.getInstance(app).getAppActivatedState());
        // Consumes the first request, so the next takeRequest returns the first send from the
        // e-mail screen.
        server.takeRequest(1, TimeUnit.SECONDS);

        final AcaEmailVerificationActivity screen = Robolectric.buildActivity(AcaEmailVerificationActivity.class, emailScreen).setup().get();
        // The e-mail field uses the activation_code view id.
        EditText email = (EditText) screen.findViewById(R.id.activation_code);
        assertTrue(email.getHint().toString().contains("aca.example"));
        email.setText("jo@aca.example");
        Button send = (Button) screen.findViewById(R.id.verify_button);
        sendWhenIdle(send);
        // The first send must carry the typed address under the emailaddress key.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8().contains("\"emailaddress\":\"jo@aca.example\""));
        // The invalid-address answer is expected as a dialog fragment tagged OM.DialogHelper whose
        // message argument is aca_invalid_email.
        final String invalid = app.getString(R.string.aca_invalid_email);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("OM.DialogHelper");
                return dialog != null && invalid.equals(dialog.getArguments().getString("message"));
            }
        });
        // a suspended user is shown the suspended screen; a mailed code opens the code screen
        sendWhenIdle(send);
        // The second send gets Deactivate_UserSuspended, and the next screen started is the
        // suspended screen.
        assertEquals(AcaUserSuspendedActivitiy.class.getName(), nextScreen(app).getComponent().getClassName());
        sendWhenIdle(send);
        // The third send gets EmailSent; the code screen starts, and the e-mail screen must be
        // finishing.
        assertEquals(ActivationCodeVerificationActivity.class.getName(), nextScreen(app).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
