package com.sollevel.auth.ixvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.connect.model.AuthMethod;
import app.diagnostic.AccumulatorGroup;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.AuthenticatorFactory;
import app.util.AppConfig;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DS login and registration through DSHelper. The DS core has no licence here, so it stays
 * uninitialised: the login ends in its "not initialised" result and registration finds no data.
 */
@RunWith(RobolectricTestRunner.class)
public class DSAuthenticatorTest {

    private final List<AuthNotification> notifications = new CopyOnWriteArrayList<>();
    private OMEventReceiver<OMAuthenticatorEvent> receiver;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.setcontext(app);
        EventCenter.getInstance().initialize(app);
        receiver = new OMEventReceiver<OMAuthenticatorEvent>() {
            @Override
            public void onEvent(OMAuthenticatorEvent event) {
                notifications.add(event.getAuthNotification());
            }
        };
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, receiver);
    }

    @After
    public void tearDown() {
        AuthenticatorFactory.closeAuthenticators();
        EventCenter.getInstance().unsubscribe(receiver);
    }

    @Test
    public void loginEndsInTheUninitialisedCoreResult() throws Exception {
        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.DS, RuntimeEnvironment.getApplication());
        AccumulatorGroup accumulator = new AccumulatorGroup("ConnectionInfo");
        auth.setAccumulator(accumulator);
        auth.login(null);

        long end = System.currentTimeMillis() + 10000;
        while (notifications.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, notifications.size());
        assertTrue(notifications.get(0) instanceof DSAuthNotification);
        assertEquals(153, notifications.get(0).getResponseCode());
        assertEquals("18001", accumulator.getValue("connectionStatusCode"));
    }

    @Test
    public void registrationWaitsForTheCoreAndGetsNoData() {
        DSRegistrar registrar = new DSRegistrar(RuntimeEnvironment.getApplication());
        long start = System.currentTimeMillis();
        // DSHelper is asked for the registration data; the core without licence sends none
        assertNull(registrar.getDSRegData("user@devices.example", "pwd"));
        assertTrue(System.currentTimeMillis() - start >= 4500);
        assertFalse(registrar.register("12345678901234"));
    }
}
