/*
 * Checks EnvironmentMonitor's QoE verdict against the thresholds of a preference profile file. The
 * test writes a minimal profile into the app's Profile folder and drops the cached configuration
 * so these files are read. It then feeds the monitor speed test results built by reflection, with
 * a provider that reports no active network.
 */
package app.autoconnect.selector;

import static org.junit.Assert.assertEquals;

import static app.TestSupport.write;

import android.app.Application;
import android.content.Context;

import app.TestSupport;
import app.network.ConnectionManager.QoeResult;
import app.speedtest.SpeedTestResult;
import app.speedtest.SpeedTestStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentMonitorTest {

    /**
     * Profile p1 is the default. Its Wi-Fi thresholds are latency 100, packet loss 0, download 100
     * and upload 50, with a latency-only check at frequency 10.
     */
    private static final String PROFILES = "<PreferenceProfiles default=\"p1\" allowModify=\"true\" version=\"1\">"
            + "<PreferenceProfile id=\"p1\" name=\"WiFi first\" description=\"d\" type=\"wifiFirst\">"
            + "<QoECheckInterval><WiFiInterval enabled=\"true\" type=\"LatencyOnly\" frequency=\"10\"/></QoECheckInterval>"
            + "<DefaultQoEThreshold><QoE media=\"wifi\"><Latency>100</Latency><PacketLoss>0</PacketLoss>"
            + "<DownloadSpeed>100</DownloadSpeed><UploadSpeed>50</UploadSpeed></QoE></DefaultQoEThreshold>"
            + "</PreferenceProfile></PreferenceProfiles>";

    /**
     * type must be the class that declares name, which is why avgRtt is set through
     * SpeedTestResult and the two rates through SpeedTestStats.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A finished speed test result with the given latency (ms) and rates (bytes/s). */
    private static SpeedTestStats stats(float latency, double download, double upload) throws Exception {
        // The String constructor is not public, so it is opened by reflection. The action string
        // marks the stats as a completed upload test.
        Constructor<SpeedTestStats> c = SpeedTestStats.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        SpeedTestStats s = c.newInstance("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED");
        set(SpeedTestResult.class, s, "avgRtt", latency);
        set(SpeedTestStats.class, s, "averageDownloadRate", download);
        set(SpeedTestStats.class, s, "averageUploadRate", upload);
        return s;
    }

    @Test
    public void aWifiNetworkBelowTheProfileThresholdsFailsTheQoeCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the provisioned profile carries the preference profiles; the app loads it again
        File profile = app.getDir("Profile", Context.MODE_PRIVATE);
        write(profile, "Profile.xml", "<Profile id=\"1\"><AccountID>acme</AccountID><Version>1</Version>"
                + "<Status>test</Status><TargetBundle><Platform>Android</Platform></TargetBundle></Profile>");
        write(profile, "Engine.xml", "<Engine/>");
        write(profile, "PreferenceProfiles.xml", PROFILES);
        // No classes are passed, so only the broadcast manager and the configuration are reset,
        // and the files just written are loaded fresh.
        TestSupport.dropSingletons();

        EnvironmentMonitor monitor = new EnvironmentMonitor(app, new NetworkStateProvider() {
            @Override
            public Network2 getActiveNetwork() {
                return null;
            }

            @Override
            public void updateLatencyStats(SpeedTestResult stats) {
            }

            @Override
            public void updateSpeedTestStats(SpeedTestStats stats) {
            }
        });

        // 300 ms is above the 100 ms latency threshold: the connection manager switches away
        assertEquals(QoeResult.LESS_THAN_THRESHOLD, monitor.checkQoEofConnection(stats(300f, 512000, 512000)));
        // 40 ms and 200 KB/s down meet the thresholds: the network is kept
        assertEquals(QoeResult.ABOVE_THRESHOLD, monitor.checkQoEofConnection(stats(40f, 204800, 0)));
        // Releases the monitor's listeners so they do not outlive this test.
        monitor.unregisterListeners();
    }
}
