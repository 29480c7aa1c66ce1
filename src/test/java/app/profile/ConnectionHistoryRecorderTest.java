/*
 * Checks how connection results reach the recent connection history. setUp resets ConfigManager
 * and the RecentConnectionHelper and UserPref singletons, and reinitialises EventCenter. The first
 * test broadcasts a CONNECTED result and polls until the record appears. The second stores a
 * record, drops the helper singleton to simulate a restart, stores another record for the same
 * network, and expects the history query to return both.
 */
package app.profile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events2.EventCenter;
import app.usage3.RecentConnectionHelper;
import app.wifi.WifiNetwork;

import com.sollevel.events.OMConnectionResultEvent;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHistoryRecorderTest {
    private Context context;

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
        clearSingleton(RecentConnectionHelper.class);
        clearSingleton(UserPref.class);
        EventCenter.getInstance().initialize(context);
    }

    @Test
    public void aConnectedResultShowsInTheRecentConnections() throws Exception {
        // the app's start (ConnectionManager) has made the recorder already
        ConnectionHistoryRecorder.getInstance(context);
        // The recent list shown below is expected to carry this SSID, "CafeNet".
        WifiNetwork network = new WifiNetwork("CafeNet", "00:11:22:33:44:55", "[ESS]", -50, 2412, "OPEN");

        EventCenter.getInstance().broadcast(new OMConnectionResultEvent(ConnectionState.CONNECTED, network,
                ConnectTrigger.USER_CONN, 0, null, "s1", "s1", null));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<WifiNetworkInfo> recent = RecentConnectionHelper.getInstance(context).getRecentConnections();
        // The record may be written off the main thread, so the list is read again every 50 ms for
        // up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (recent.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            recent = RecentConnectionHelper.getInstance(context).getRecentConnections();
        }

        assertEquals(1, recent.size());
        assertEquals("CafeNet", recent.get(0).getSsid());
    }

    @Test
    public void aNewConnectionDoesNotHideTheStoredHistoryOfItsNetwork() throws Exception {
        WifiNetworkInfo failed = new WifiNetworkInfo();
        failed.setSsid("CafeNet");
        failed.setBssid("00:11:22:33:44:55");
        failed.setConnectionStatusCode(17103);
        failed.setSysTime(System.currentTimeMillis());
        RecentConnectionHelper.getInstance(context).recordRecentConnection(failed, 1);
        // the app restarts: the earlier record is in the database only
        clearSingleton(RecentConnectionHelper.class);
        WifiNetworkInfo connected = new WifiNetworkInfo();
        connected.setSsid("CafeNet");
        connected.setBssid("00:11:22:33:44:55");
        connected.setSysTime(System.currentTimeMillis());
        RecentConnectionHelper.getInstance(context).recordRecentConnection(connected, 1);

        // Queries by SSID and a one-element BSSID list; a size of 2 means both the stored record
        // and the new one came back.
        List<WifiNetworkInfo> history = RecentConnectionHelper.getInstance(context)
                .getClientHistory("CafeNet", Collections.singletonList("00:11:22:33:44:55"), 1, false);

        assertEquals(2, history.size());
    }
}
