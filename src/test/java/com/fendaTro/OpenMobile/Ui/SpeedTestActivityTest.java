/*
 * Checks the speed test screen end to end against a local HTTP server and a stalled TCP listener.
 * The test loads a profile whose download and upload servers point at the HTTP server, then
 * presses the start button. It polls the main looper until a completion event arrives and the
 * status text reads completed. It then checks the latency, download, upload and quality texts. The
 * latency listener is kept full until a helper thread accepts one connection, so the measured
 * latency must include a connect retry.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import app.TestSupport;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.ConfigManager;

import com.fendaTro.OpenMobile.R;
import com.sollevel.events.OMSpeedTestCompleteEvent;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {
    /**
     * Created inside the test and shut down in tearDown, so each run gets its own port.
     */
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        // Uninitializing the config manager makes the next test start from a fresh profile rather
        // than the one this test read.
        server.shutdown();
        ConfigManager.uninitialize();
    }

    /**
     * Builds one quality parameter with a single grade from threshold 0. Any measured value of
     * that type therefore falls into the same grade.
     */
    private static String grades(String type, String unit) {
        return "<Param Type=\"" + type + "\" Weight=\"1\"><Grades><Grade MinThreshold=\"0\" Score=\"10\" Unit=\"" + unit + "\"/></Grades></Param>";
    }

    @Test
    public void startButtonRunsTheTestAndShowsTheResults() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Download requests ask for file.bin under the server URL. They get 128 * 1024 =
                // 131072 zero bytes; every other path, including /upload, gets the body "ok".
                if (request.getPath().startsWith("/file.bin")) {
                    return new MockResponse().setBody(new Buffer().write(new byte[128 * 1024]));
                }
                return new MockResponse().setBody("ok");
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(context);
        // Cleared before getInstance so that readXML below fills a fresh profiler rather than one
        // left by an earlier test.
        ConfigManager.uninitialize();
        String base = "http://127.0.0.1:" + server.getPort();
        // the latency is a TCP connect to the server's host on PingTester's port: there a listener
        // whose queue is full drops the first SYN, so that the connect takes the retry (1 s)
        final ServerSocket far = new ServerSocket(0, 1);
        // Both sockets stay open for the whole test, so the listener's queue stays full when the
        // tester connects.
        Socket[] queued = { new Socket("127.0.0.1", far.getLocalPort()), new Socket("127.0.0.1", far.getLocalPort()) };
        // Sets PingTester's static port through reflection so its latency connect goes to this
        // listener.
        TestSupport.setStatic(Class.forName("app.speedtest.PingTester"), "port", far.getLocalPort());
        String xml = "<ConnectionsProfiler><ProfilerProperties>"
                + "<Quality><Range><Value Type=\"Good\" MinScore=\"5\"/><Value Type=\"Poor\" MinScore=\"0\"/></Range>"
                + "<Params>" + grades("Download", "MEGABITSPERSECOND") + grades("Upload", "MEGABITSPERSECOND")
                + grades("Latency", "ms") + grades("PacketLoss", "PERCENT") + "</Params></Quality>"
                + "<SpeedTestConfig><Providers><HTTP>"
                + "<DownloadServers><Server URL=\"" + base + "\"/></DownloadServers>"
                + "<UploadServers><Server URL=\"" + base + "/upload\"/></UploadServers>"
                + "<FullTest MaxDownloadTime=\"00:00:02\" MaxUploadTime=\"00:00:01\">file.bin</FullTest>"
                + "</HTTP></Providers></SpeedTestConfig></ProfilerProperties></ConnectionsProfiler>";
        ConfigManager.getInstance(context).getConnectionProfiler().readXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));

        // Filled on whatever thread the event center delivers on; it is only read after the
        // polling loop ends.
        final List<OMSpeedTestCompleteEvent> completed = new ArrayList<OMSpeedTestCompleteEvent>();
        OMEventReceiver<OMSpeedTestCompleteEvent> receiver = new OMEventReceiver<OMSpeedTestCompleteEvent>() {
            @Override
            public void onEvent(OMSpeedTestCompleteEvent event) {
                completed.add(event);
            }
        };
        EventCenter.getInstance().subscribe(OMSpeedTestCompleteEvent.class, receiver);

        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        activity.findViewById(R.id.button_speedTest).performClick();
        // After 500 ms, accepting one queued connection frees a slot, so the tester's retried SYN,
        // about 1 s after the first, is let in.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                    far.accept();
                } catch (Exception e) {
                }
            }
        }).start();
        TextView status = (TextView) activity.findViewById(R.id.text_status);
        String done = activity.getString(R.string.speedtest_completed_status);
        long deadline = System.currentTimeMillis() + 30000;
        // Both conditions are needed: the event can arrive before the status text is updated on
        // the main thread, and the other way round.
        while ((completed.isEmpty() || !done.equals(status.getText().toString()))
                && System.currentTimeMillis() < deadline) {
            // Robolectric's main looper does not run on its own; idleFor advances its clock 100 ms
            // and runs what falls due. The sleep gives the test's worker threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Runs any remaining delayed main-thread work, so the metric texts are final before they
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        EventCenter.getInstance().unsubscribe(receiver);

        assertEquals(1, completed.size());
        // A single completion event with status code 1 is the successful run this test expects.
        assertEquals(1, completed.get(0).getStatusCode());
        assertEquals(activity.getString(R.string.speedtest_completed_status), status.getText().toString());
        String latency = ((TextView) activity.findViewById(R.id.text_metric_latency)).getText().toString();
        // The text holds the number, a line break, then the unit. A reading such as "1003\nms"
        // parses 1003, which passes the 900 ms floor only if the connect waited for the retry.
        assertTrue(latency, latency.endsWith("ms") && Float.parseFloat(latency.split("\n")[0]) >= 900);
        assertTrue(((TextView) activity.findViewById(R.id.text_metric_download)).getText().length() > 0);
        assertTrue(((TextView) activity.findViewById(R.id.text_metric_upload)).getText().length() > 0);
        assertTrue(((TextView) activity.findViewById(R.id.text_quality_value)).getText().length() > 0);
    }
}
