/*
 * Runs the DS authenticator and DSRegistrar while the DS core never initialises, and checks that
 * both still come to an end. The login ends with one notification and an accumulator status, and
 * the registration ends after a bounded wait with no data.
 */
package com.sollevel.auth.ixvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.connect.model.AuthMethod;
import app.diagnostic.AccumulatorGroup;
import app.network.AuthenticatorFactory;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthResults;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DS login and registration through DSHelper. The DS core has no licence here, so it stays
 * uninitialised: the login ends in its "not initialised" result and registration finds no data.
 */
@RunWith(RobolectricTestRunner.class)
public class DSAuthenticatorTest {

    @Rule
    public final AuthResults authResults = new AuthResults();

    @Test
    public void loginEndsInTheUninitialisedCoreResult() throws Exception {
        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.DS, RuntimeEnvironment.getApplication());
        AccumulatorGroup accumulator = new AccumulatorGroup("ConnectionInfo");
        auth.setAccumulator(accumulator);
        // A null login request is passed, and the result still comes back as a notification
        // through the AuthResults rule.
        auth.login(null);

        authResults.await(1, 10000);
        // Exactly one notification is expected within the 10 s wait, so a duplicate result fails
        // here.
        assertEquals(1, authResults.notifications.size());
        assertTrue(authResults.notifications.get(0) instanceof DSAuthNotification);
        assertEquals(153, authResults.notifications.get(0).getResponseCode());
        // The accumulator keeps the status code as the text "18001", not as a number.
        assertEquals("18001", accumulator.getValue("connectionStatusCode"));
    }

    @Test
    public void registrationWaitsForTheCoreAndGetsNoData() {
        DSRegistrar registrar = new DSRegistrar(RuntimeEnvironment.getApplication());
        long start = System.currentTimeMillis();
        // DSHelper is asked for the registration data; the core without licence sends none
        assertNull(registrar.getDSRegData("user@devices.example", "pwd"));
        // getDSRegData is expected to wait at least 4.5 s for the core before giving up with null.
        assertTrue(System.currentTimeMillis() - start >= 4500);
        // Without registration data, register returns false for the 14-digit identifier.
        assertFalse(registrar.register("12345678901234"));
    }
}
