/*
 * Runs a full SpeedTest against a port nothing listens on and checks that it ends in the
 * connection test failed state. configure builds a ConnectionsProfiler XML whose download and
 * upload servers use a given base URL, and loads it into ConfigManager. runFullTest subscribes for
 * the completion event, starts the test with a callback that records each state, and pumps the
 * main looper until the event arrives or time runs out. tearDown uninitialises ConfigManager so
 * that this config does not leak into other tests.
 */
package app.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.ConfigManager;

import com.sollevel.events.OMSpeedTestCompleteEvent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.usage.tracking.PreferenceProfile.SpeedTestMode;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    @After
    public void tearDown() {
        ConfigManager.uninitialize();
    }

    /**
     * Builds one scoring parameter of weight 1 with a single grade: threshold 0, score 10, in the
     * given unit.
     */
    private static String grades(String type, String unit) {
        return "<Param Type=\"" + type + "\" Weight=\"1\"><Grades>"
                + "<Grade MinThreshold=\"0\" Score=\"10\" Unit=\"" + unit + "\"/>"
                + "</Grades></Param>";
    }

    /** The connection profiler config points the speed test at the local server. */
    private void configure(Context context, String base) throws Exception {
        // A score of 5 or more rates Good and 0 or more rates Poor. MaxDownloadTime and
        // MaxUploadTime are kept short so that a run ends quickly. The upload server is the base
        // URL plus "/upload".
        String xml = "<ConnectionsProfiler><ProfilerProperties>"
                + "<Quality><Range><Value Type=\"Good\" MinScore=\"5\"/><Value Type=\"Poor\" MinScore=\"0\"/></Range>"
                + "<Params>" + grades("Download", "MEGABITSPERSECOND") + grades("Upload", "MEGABITSPERSECOND")
                + grades("Latency", "ms") + grades("PacketLoss", "PERCENT") + "</Params></Quality>"
                + "<SpeedTestConfig><Providers><HTTP>"
                + "<DownloadServers><Server URL=\"" + base + "\"/></DownloadServers>"
                + "<UploadServers><Server URL=\"" + base + "/upload\"/></UploadServers>"
                + "<FullTest MaxDownloadTime=\"00:00:02\" MaxUploadTime=\"00:00:01\">file.bin</FullTest>"
                + "</HTTP></Providers></SpeedTestConfig>"
                + "</ProfilerProperties></ConnectionsProfiler>";
        ConfigManager.getInstance(context).getConnectionProfiler()
                .readXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** Runs a full test and waits for its completion event. */
    private List<OMSpeedTestCompleteEvent> runFullTest(Context context, final List<String> states) throws Exception {
        final List<OMSpeedTestCompleteEvent> completed = new ArrayList<OMSpeedTestCompleteEvent>();
        OMEventReceiver<OMSpeedTestCompleteEvent> receiver = new OMEventReceiver<OMSpeedTestCompleteEvent>() {
            @Override
            public void onEvent(OMSpeedTestCompleteEvent event) {
                completed.add(event);
            }
        };
        // Subscribed before the test starts, so the completion event cannot be sent before anyone
        // listens.
        EventCenter.getInstance().subscribe(OMSpeedTestCompleteEvent.class, receiver);

        new SpeedTest(context, false).startTest(new SpeedTest.ResultCallback() {
            @Override
            public void onNotify(SpeedTestStats stats) {
                states.add(stats.getState());
            }
        }, SpeedTestMode.FULL_TEST);

        // Waits up to 30 seconds and may return an empty list; the caller's size assert then
        // fails.
        long deadline = System.currentTimeMillis() + 30000;
        while (completed.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Unsubscribing stops this receiver from collecting completion events sent in later tests.
        EventCenter.getInstance().unsubscribe(receiver);
        return completed;
    }

    @Test
    public void unreachableServerFailsTheTest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(context);
        ConfigManager.uninitialize();
        // The server is started only to obtain a port and is then shut down, so connections to
        // base are refused.
        MockWebServer closed = new MockWebServer();
        closed.start();
        String base = "http://127.0.0.1:" + closed.getPort();
        closed.shutdown();
        // PingTester.port is static; this points the latency step at the same closed port.
        PingTester.port = closed.getPort();
        configure(context, base);
        List<String> states = new ArrayList<String>();

        List<OMSpeedTestCompleteEvent> completed = runFullTest(context, states);

        assertEquals(1, completed.size());
        // The failed run is still reported through the completion event, here with status code 0.
        assertEquals(0, completed.get(0).getStatusCode());
        assertEquals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED", completed.get(0).getSMCSpeedTestStats().getState());
        // The latency step started but the download step never did, so the failure ends the run
        // before any download.
        assertTrue(states.contains("com.fendaTro.OpenMobile.LATENCY_TEST_STARTED"));
        assertTrue(!states.contains("com.fendaTro.OpenMobile.DOWNLOAD_TEST_STARTED"));
    }
}
