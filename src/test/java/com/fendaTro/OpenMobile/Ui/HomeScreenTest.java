/*
 * Drives NetworksActivity, the home screen, under Robolectric. Scan results set on the shadow
 * WifiManager are broadcast as the scan event, and the tests poll the networks fragment until its
 * list fills. They then click rows and check the dialog or connection-manager log line each click
 * leads to. Connection events broadcast through EventCenter move the status pane and the action
 * buttons, and progress waits for a view's text before the checks. Other tests rebuild the
 * fragments' views by detaching and attaching them, or count by reflection the location listeners
 * kept across pauses.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.TestSupport;
import app.autoconnect.selector.WifiNetwork;

import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.profile.WifiNetworkInfo;
import app.usage3.RecentConnectionHelper;

import com.bramevel.LSCore;
import com.bramevel.location.LSLocationHelper;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * A scan result on 2437 MHz with the given identity, security capabilities and signal level.
     */
    private static ScanResult scan(String ssid, String bssid, String caps, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = caps;
        r.level = level;
        r.frequency = 2437;
        return r;
    }

    @Test
    public void homeListsScannedNetworksConnectsTheChosenOneAndShowsRecentOnes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> results = new ArrayList<ScanResult>();
        results.add(scan("CafeOpen", "00:11:22:33:44:55", "[ESS]", -50));
        results.add(scan("HomeWpa", "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]", -60));
        // Set on the shadow so that wifi.getScanResults() returns them for the broadcast below.
        shadowOf(wifi).setScanResults(results);
        WifiNetworkInfo earlier = new WifiNetworkInfo("HotelLobby", "2026-12-13 10:00", "");
        earlier.setConnectionStatus(1);
        // A recorded connection to HotelLobby with status 1, so the recent-connections list has a
        // row to show and clear.
        RecentConnectionHelper.getInstance(app).recordRecentConnection(earlier, 1);
        NetworksActivity activity = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        assertEquals("Tap to see OpenMobile hotspots nearby",
                ((TextView) activity.findViewById(R.id.tv_header_nearby_hotspots_footer)).getText().toString());

        // recent connections show, and their clear button empties the history
        View recent = activity.getSupportFragmentManager().findFragmentById(R.id.recent_connections_fragment).getView();
        ListView recentList = (ListView) recent.findViewById(android.R.id.list);
        assertEquals("HotelLobby", ((WifiNetworkInfo) recentList.getAdapter().getItem(0)).getSsid());
        recent.findViewById(R.id.tv_action_clear).performClick();
        // Clearing removes the list's adapter and empties the stored history.
        assertNull(recentList.getAdapter());
        assertEquals(0, RecentConnectionHelper.getInstance(app).getRecentUniqueNetworksConnections().size());

        // the OS plug-in hands the system's scan results on as this event
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(wifi.getScanResults()));
        ExpandableListView list = (ExpandableListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.networks_fragment).getView().findViewById(android.R.id.list);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls up to 10 seconds, idling the main looper, until group 0 has children.
        while (System.currentTimeMillis() < deadline && list.getExpandableListAdapter().getChildrenCount(0) == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getChildrenCount(0));
        List<String> shown = new ArrayList<String>();
        for (int c = 0; c < adapter.getChildrenCount(0); c++) {
            // isLastChild is true for index 1, the last of the two rows.
            View row = adapter.getChildView(0, c, c == 1, null, list);
            String ssid = ((TextView) row.findViewById(R.id.text1)).getText().toString();
            String annotation = ((TextView) row.findViewById(R.id.text2)).getText().toString();
            shown.add(ssid + ":" + annotation);
        }
        // Each row reads ssid:annotation, for example "CafeOpen:" plus the open string; the
        // collected list is the failure message.
        assertTrue(shown.toString(), shown.contains("CafeOpen:" + app.getString(R.string.open)));
        assertTrue(shown.toString(), shown.contains("HomeWpa:" + app.getString(R.string.secure)));

        // the open network is handed to the connection manager
        int open = indexOf(adapter, "CafeOpen");
        // clickChild expands group 0 and clicks the row by its flat position.
        clickChild(list, open);
        // (user-started connections are refused by the connection manager from Android 10 on)
        assertTrue(logged("SMCConnectionManager", "User trigger connection not allowed"));
        // the secured network asks for its key
        int wpa = indexOf(adapter, "HomeWpa");
        clickChild(list, wpa);
        shadowOf(Looper.getMainLooper()).idle();
        // The WPA row opens the key dialog tagged "wifi key".
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("wifi key"));

    }

    @Test
    public void homeFragmentsStillActAfterTheirViewsAreRebuilt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> results = new ArrayList<ScanResult>();
        results.add(scan("HomeWpa", "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]", -60));
        shadowOf(wifi).setScanResults(results);
        NetworksActivity activity = Robolectric.buildActivity(NetworksActivity.class).setup().get();

        // the views go and come back while the fragments stay attached, as on a return from the back stack
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment pane = fm.findFragmentById(R.id.status_pane_fragment);
        Fragment networks = fm.findFragmentById(R.id.networks_fragment);
        Fragment actions = fm.findFragmentById(R.id.action_buttons_fragment);
        // commitNow runs both transactions at once, so the views are destroyed and rebuilt before
        // the clicks that follow.
        fm.beginTransaction().detach(pane).detach(networks).detach(actions).commitNow();
        fm.beginTransaction().attach(pane).attach(networks).attach(actions).commitNow();

        // the VPN button opens the VPN settings
        pane.getView().findViewById(R.id.imgbtn_vpn).performClick();
        assertEquals(VpnSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a tap on the secured network still asks for its key
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(wifi.getScanResults()));
        ExpandableListView list = (ExpandableListView) networks.getView().findViewById(android.R.id.list);
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline && list.getExpandableListAdapter().getChildrenCount(0) == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        clickChild(list, indexOf(list.getExpandableListAdapter(), "HomeWpa"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fm.findFragmentByTag("wifi key"));

        // connected, the action button still reaches the connection manager
        app.wifi.WifiNetwork cafe = new app.wifi.WifiNetwork("CafeNet", "00:11:22:33:44:55", "[ESS]", -50, 2412, "Open");
        // Waits until the pane's status shows the connected string, so the action button has its
        // connected meaning when clicked.
        progress(ConnectionState.CONNECTED, cafe, (TextView) pane.getView().findViewById(R.id.status),
                app.getString(R.string.state_connected));
        actions.getView().findViewById(R.id.button_action1).performClick();
        assertTrue(logged("SMCConnectionManager", "Disconnect called"));
    }

    @Test
    public void homeKeepsOneHotspotLocationRequestAcrossPauses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(1);
        // online on mobile data, the home screen asks for a location to search hotspots nearby
        ActivityController<NetworksActivity> home = Robolectric.buildActivity(NetworksActivity.class).setup();
        // Two pause-and-resume cycles; the helper must still hold one listener afterwards.
        home.pause().resume().pause().resume();
        // Reads LSLocationHelper's private listener list by reflection, on the helper instance
        // LSCore hands out.
        Field listeners = LSLocationHelper.class.getDeclaredField("mLocationListeners");
        listeners.setAccessible(true);
        assertEquals(1, ((List<?>) listeners.get(LSCore.getLocationHelper())).size());
    }

    /** What the connection layer broadcasts as the login of CafeNet goes on. */
    private static void progress(ConnectionState state, app.wifi.WifiNetwork network, final TextView status,
            final String text) throws Exception {
        // Broadcasts the state for the network, then waits until the given view shows the text;
        // the view need not be the status line.
        EventCenter.getInstance().broadcast(new OMConnectionEvent(state, network, ConnectTrigger.OS_CONN, 0, null, "", "", null));
        TestSupport.waitFor(() -> text.equals(status.getText().toString()));
    }

    @Test
    public void homeShowsTheConnectionAndItsActionsAndOpensTheCaptchaPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        NetworksActivity activity = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        // the device starts on mobile data: the pane and the actions follow the Wi-Fi connection only
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.action_buttons_fragment).isHidden());
        TextView name = (TextView) activity.findViewById(R.id.network_name);
        TextView status = (TextView) activity.findViewById(R.id.status);
        TextView action1 = (TextView) activity.findViewById(R.id.button_action1);
        View action2 = activity.findViewById(R.id.button_action2);
        app.wifi.WifiNetwork cafe = new app.wifi.WifiNetwork("CafeNet", "00:11:22:33:44:55", "[ESS]", -50, 2412, "Open");

        // the portal's login asks for a captcha: the home screen offers its page
        cafe.setCaptchaURL("http://localhost/captcha?id=7");
        // Waits for the captcha string in the status line; the first action must then launch the
        // browser and the second must disconnect.
        progress(ConnectionState.CAPTCHA_PENDING, cafe, status, app.getString(R.string.smc_captcha_notification));
        assertEquals("CafeNet", name.getText().toString());
        assertEquals(app.getString(R.string.action_launch_browser), action1.getText().toString());
        assertEquals(app.getString(R.string.nl_disconnect), ((TextView) action2).getText().toString());
        action1.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The intent action1 started is built into BrowserActivity to read the URL its web view
        // loaded.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page).create().get();
        WebView web = (WebView) browser.findViewById(R.id.help_webview);
        assertEquals("http://localhost/captcha?id=7", shadowOf(web).getLastLoadedUrl());

        // connected: one action, disconnect, which reaches the connection manager
        progress(ConnectionState.CONNECTED, cafe, status, app.getString(R.string.state_connected));
        assertEquals(app.getString(R.string.nl_disconnect), action1.getText().toString());
        // When connected there is one action only, so the second button is gone.
        assertEquals(View.GONE, action2.getVisibility());
        action1.performClick();
        assertTrue(logged("SMCConnectionManager", "Disconnect called"));

        // disconnected: the pane goes offline, its status line and the actions are cleared
        progress(ConnectionState.DISCONNECTED, cafe, name, app.getString(R.string.status_offline));
        assertEquals("", status.getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.action_buttons_fragment).isHidden());
    }

    /**
     * True when any log item under the tag has a message containing the text; items with null
     * messages are skipped.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index of the SSID among group 0's children, or -1 when no child has it.
     */
    private static int indexOf(ExpandableListAdapter adapter, String ssid) {
        for (int c = 0; c < adapter.getChildrenCount(0); c++) {
            if (ssid.equals(((WifiNetwork) adapter.getChild(0, c)).getSsid())) {
                return c;
            }
        }
        return -1;
    }

    private static void clickChild(ExpandableListView list, int child) {
        // Expanded first so that the group's children have flat positions.
        list.expandGroup(0);
        // Maps the child index to a flat list position: with group 0 expanded at the top, child 1
        // comes after the group row and child 0, at flat position 2.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        list.performItemClick(null, flat, child);
    }
}
