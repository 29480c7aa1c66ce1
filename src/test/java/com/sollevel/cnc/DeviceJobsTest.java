/*
 * Runs the device through the CnC jobs from start to finish. A local server answers the first
 * hello with a suspend job and a resume job and a 2 s poll time, and answers every later hello
 * with a deactivate job. The test writes a server config that points hello and ack at that server,
 * marks the app activated and launches StartActivity. It then waits for the suspend and resume to
 * settle, fires a Wi-Fi connection after the poll time and checks three things: the deactivated
 * state, the three COMPLETED job reports and an alarm that restarts StartActivity.
 */
package com.sollevel.cnc;

import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import app.TestSupport;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.wifi.WifiNetwork;

import com.fendaTro.OpenMobile.Ui.StartActivity;
import com.sollevel.events.OMConnectionProgressEvent;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The server suspends, resumes and then deactivates the device through CnC jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher adds to this list on the server's thread while the test thread reads it
     * through anyContains, so it is a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    /**
     * The jobs text goes between the brackets as it is, so callers pass comma-separated job
     * objects. For example, hello(0, "") gives a reply with "nextPoll":0 and "jobs":[].
     */
    private static String hello(int nextPoll, String jobs) {
        return "{\"version\":1,\"messageId\":\"m1\",\"nextPoll\":" + nextPoll + ",\"cncToken\":\"t1\",\"jobs\":[" + jobs + "]}";
    }

    /**
     * Gives TestSupport.waitFor a condition that holds once any recorded "path body" line contains
     * the fragment.
     */
    private Callable<Boolean> received(final String part) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.anyContains(requests, part);
            }
        };
    }

    @Test
    public void suspendResumeAndDeactivateJobsRunAndAreReported() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is read once, and that single read is both recorded and used for the
                // reply.
                String body = request.getBody().readUtf8();
                // The path and body are joined into one line, so a single contains check can match
                // a path or a JSON fragment of the body.
                requests.add(request.getPath() + " " + body);
                if (request.getPath().equals("/cnc/hello")) {
                    // The check on size depends on the add just above. Only the very first request
                    // gets suspend and resume with nextPoll 2. Every later hello gets deactivate
                    // with nextPoll 0.
                    return new MockResponse().setBody(requests.size() == 1
                            ? hello(2, "{\"id\":\"s1\",\"command\":\"device-suspend\",\"data\":{}},"
                                    + "{\"id\":\"r1\",\"command\":\"device-resume\",\"data\":{}}")
                            : hello(0, "{\"id\":\"d1\",\"command\":\"device-deactivate\",\"data\":{}}"));
                }
                // Any other path, here the ack, gets a success reply with an empty jobIds list.
                return new MockResponse().setBody("{\"status\":\"success\",\"messageId\":\"m1\",\"jobIds\":[]}");
            }
        });
        // Creates ServerConfig.xml in the "Custom" folder of the private "Profile" directory, with
        // the hello and ack URLs of the local server.
        TestSupport.write(new File(context.getDir("Profile", Context.MODE_PRIVATE), "Custom"), "ServerConfig.xml",
                "<ServerConfig><CncHelloURL>" + server.url("/cnc/hello") + "</CncHelloURL><CncAckURL>"
                + server.url("/cnc/ack") + "</CncAckURL></ServerConfig>");
        // Drops the config state already held, so the next read sees the file just written.
        ConfigManager.uninitialize();
        final ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
        // Suspend must save state 2 and resume must put it back. The wait below checks both.
        prefs.setActivatedState(2);

        // the first launch ends and says hello: the device is suspended and resumed
        Robolectric.buildActivity(StartActivity.class).setup();
        // Both values must be 2: the saved pre-suspension state and the active state restored by
        // resume.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getPreSuspensionState() == 2 && prefs.getAppActivatedState() == 2;
            }
        });

        // the start's own connection event comes before the next poll time (2 s) and says no hello
        Thread.sleep(2000);
        // the next connection's hello deactivates it, and the app restarts on its launcher
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionState.CONNECTED,
                new WifiNetwork("Cafe", "00:11:22:33:44:01", "[WPA2]", -50, 2412, "WPA2"), ConnectTrigger.AUTO_CONN,
                0, null, "", "", null));
        // State 0 is what the deactivate job leaves behind.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ApplicationPrefs.getInstance(context).getAppActivatedState() == 0;
            }
        });
        // The deactivate result is waited for rather than asserted, because it is sent after the
        // state change.
        TestSupport.waitFor(received("\"jobId\":\"d1\",\"status\":\"COMPLETED\",\"success\":true"));
        // results of jobs that end while a hello (or its poll check) runs go out with the next hello
        assertTrue(TestSupport.anyContains(requests, "\"jobId\":\"s1\",\"status\":\"COMPLETED\",\"success\":true"));
        assertTrue(TestSupport.anyContains(requests, "\"jobId\":\"r1\",\"status\":\"COMPLETED\",\"success\":true"));
        // The restart is found among the alarms the shadow AlarmManager recorded.
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        boolean restart = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            // Alarms whose intent has no component are skipped. The |= means one matching alarm is
            // enough.
            restart |= intent.getComponent() != null && StartActivity.class.getName().equals(intent.getComponent().getClassName());
        }
        assertTrue(restart);
    }
}
