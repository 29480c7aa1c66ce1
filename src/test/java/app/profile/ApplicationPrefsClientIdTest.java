/*
 * Tests that ApplicationPrefs fetches its client ID from a local MockWebServer and announces it in
 * two ways: an EventCenter event and a local broadcast. setUp resets the static singletons and the
 * static clientIdState field by reflection, so every test starts from INIT. It then points the
 * "dialer_id_url" service config preference at the server. The test asks for the ID and lets the
 * main looper run. It waits first for the HTTP request and then for the event, and finally checks
 * the request path, both notifications and the stored value.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.events.OMEventReceiver;
import app.events2.EventCenter;

import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.events.OMClientIDReceivedEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPrefsClientIdTest {
    private Context context;
    private MockWebServer server;

    /**
     * Sets the static field named "instance" of the given class to null, so the next getInstance
     * call builds a new object. Reflection throws NoSuchFieldException if the class has no field
     * of that name.
     */
    private static void clearSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ConfigManager.uninitialize();
        ConfigManager.profileDir = null;
        clearSingleton(UserPref.class);
        clearSingleton(ApplicationPrefs.class);
        clearSingleton(ServiceConfigManager.class);
        // clientIdState is static and outlives a single test; forcing it back to INIT lets
        // getClientID start a new fetch.
        Field state = ApplicationPrefs.class.getDeclaredField("clientIdState");
        state.setAccessible(true);
        state.set(null, ApplicationPrefs.DialerIdState.INIT);
        EventCenter.getInstance().initialize(context);
        server = new MockWebServer();
        server.start();
        // commit, unlike apply, writes the URL synchronously, so it is in place before any code
        // reads it. The assert on the request path expects "/dialer/v1?lang=", so "{version}"
        // becomes "v1" and a lang query is appended.
        context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("dialer_id_url", "http://" + server.getHostName() + ":" + server.getPort() + "/dialer/{version}").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void fetchesTheClientIdAndAnnouncesIt() throws Exception {
        server.enqueue(new MockResponse().setBody("CID_4711"));
        final List<String> events = new ArrayList<>();
        final List<String> broadcasts = new ArrayList<>();
        EventCenter.getInstance().subscribe(OMClientIDReceivedEvent.class, new OMEventReceiver<OMClientIDReceivedEvent>() {
            @Override
            public void onEvent(OMClientIDReceivedEvent event) {
                events.add(event.getClientID());
            }
        });
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.fendaTro.OpenMobile.ClientIDReceived"));
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
        prefs.setActivatedState(2);

        // The return value is ignored here: this call only starts the fetch, and the ID arrives
        // asynchronously.
        prefs.getClientID();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Blocks for up to 10 seconds; on timeout it returns null, and request.getPath() below
        // would then throw NullPointerException.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        long deadline = System.currentTimeMillis() + 10000;
        // Event delivery may be posted to the main thread, so the looper is idled on every 50 ms
        // round. The wait ends after 10 seconds; if no event came, events.get(0) throws.
        while (events.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(request.getPath().startsWith("/dialer/v1?lang="));
        assertEquals("CID_4711", events.get(0));
        assertEquals(1, broadcasts.size());
        // After the event, the fetched ID must be kept, so a later call returns it.
        assertEquals("CID_4711", prefs.getClientID());
    }
}
