/*
 * Before each test, the rule binds AppConfig and EventCenter to the Robolectric application. It
 * then subscribes one receiver that appends the notification of every OMAuthenticatorEvent. After
 * the test it closes the authenticators and removes that receiver, so results never carry over
 * into the next test. Both wait helpers idle the main looper in 50 ms steps, so main-thread work
 * keeps running while they wait.
 */
package com.sollevel.auth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.AuthenticatorFactory;
import app.util.AppConfig;

import com.sollevel.events.OMAuthenticatorEvent;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The authenticator tests' rule: collects the results that the authenticators send
 * (OMAuthenticatorEvent) during a test, and closes the authenticators after it.
 */
public class AuthResults extends ExternalResource {

    /**
     * The list is public so tests read results directly; copy-on-write lets the receiver add while
     * the test thread reads.
     */
    public final List<AuthNotification> notifications = new CopyOnWriteArrayList<>();
    /**
     * The receiver is kept so that after() can unsubscribe the same instance it subscribed.
     */
    private OMEventReceiver<OMAuthenticatorEvent> receiver;

    @Override
    protected void before() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.setcontext(app);
        // EventCenter is initialized with the application before the receiver is subscribed.
        EventCenter.getInstance().initialize(app);
        receiver = new OMEventReceiver<OMAuthenticatorEvent>() {
            @Override
            public void onEvent(OMAuthenticatorEvent event) {
                notifications.add(event.getAuthNotification());
            }
        };
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, receiver);
    }

    @Override
    protected void after() {
        // Authenticators are closed while the receiver is still subscribed, and it is removed only
        // afterwards.
        AuthenticatorFactory.closeAuthenticators();
        EventCenter.getInstance().unsubscribe(receiver);
    }

    /**
     * Runs the main looper until count results have come or the time is up.
     */
    public void await(int count, long timeoutMillis) throws InterruptedException {
        // On timeout await simply returns; for example, with count 2 and only one result, it
        // returns after timeoutMillis with size 1, so callers must check the list themselves.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (notifications.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Runs the main looper until the app starts an activity or the time is up; null if it starts none.
     */
    public static Intent awaitStartedActivity(long timeoutMillis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        long end = System.currentTimeMillis() + timeoutMillis;
        // Each getNextStartedActivity call consumes one recorded start, so this returns the first
        // start made after earlier ones were taken, or null once timeoutMillis pass.
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            Thread.sleep(50);
        }
        return started;
    }
}
