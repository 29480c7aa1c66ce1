package app.network;

import static app.TestSupport.write;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.activation.ProvisionManager;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.usage3.WifiNetworkHelper;
import app.util.NamedThread;
import app.wifi.WifiNetwork;

import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMProvisionEvent;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared set-up of the connection tests: the connection state machine as the app (App) starts it,
 * through ConnectionManager.getInstance and the provisioning event, driven by the platform's
 * Wi-Fi and connectivity broadcasts (Robolectric's shadows), with a local server as the profile's
 * AmIOn URL and as the captive portal.
 */
public abstract class ConnectionTestRig {

    protected static final String SSID = "CafeNet";
    protected static final String BSSID = "00:11:22:33:44:55";

    protected MockWebServer server;
    /** The SSID that the platform's Wi-Fi info shows. */
    protected String linkSsid = SSID;
    protected volatile boolean portal;
    protected volatile boolean loggedIn;
    protected Application app;
    protected ConnectionManager manager;
    protected final List<ConnectionState> states = new CopyOnWriteArrayList<>();
    protected final List<OMConnectionEvent> events = new CopyOnWriteArrayList<>();
    protected final List<OMConnectionResultEvent> results = new CopyOnWriteArrayList<>();

    /** The profile is read again from the files the test wrote. */
    private static void reloadProfile() throws Exception {
        ConfigManager.uninitialize();
        Field profileDir = ConfigManager.class.getDeclaredField("profileDir");
        profileDir.setAccessible(true);
        profileDir.set(null, null);
    }

    /**
     * The app's singletons keep the application of the test that made them: drop them, so that
     * the next test's App.onCreate makes them afresh.
     */
    private static void resetSingletons() throws Exception {
        String[] singletons = { "androidx.localbroadcastmanager.content.LocalBroadcastManager",
                "app.network2.NetworkService", "app.usage3.WifiNetworkHelper", "app.profile.IpassNetworkCache",
                "app.profile.ApplicationPrefs", "app.profile.UserPref", "app.usage3.RecentConnectionHelper",
                "app.network.ConnectionManager", "com.sollevel.conn.util.ConnectionAccumulatorHelper",
                "app.policy.PolicyManager", "app.network.NetworkTransportHelper", "app.activation.ClientInitializer",
                "app.activation.AuthorizationManager", "com.sollevel.osplugin.PluginInitializer",
                "com.sollevel.osplugin.DeviceIntentHelper", "com.sollevel.osplugin.SystemIntentHelper",
                "app.wifi.WifiUtil", "app.wifi.WifiSuggestionManager",
                "app.autoconnect.selector.ConnectionManager", "com.fendaTro.OpenMobile.eventactions.EventActionsManager",
                "com.fendaTro.OpenMobile.DataMigrationHandler", "com.sollevel.auth.fhis.db.Fhis2DbHelper" };
        for (String singleton : singletons) {
            Field instance = Class.forName(singleton).getDeclaredField(
                    singleton.endsWith("LocalBroadcastManager") ? "mInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field initialized = Class.forName("app.wifi.WifiSuggestionManager").getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        reloadProfile();
    }

    private static String wispr(String block, int messageType, int responseCode, String extra) {
        return "<html><body><!--<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<WISPAccessGatewayParam><" + block + "><MessageType>" + messageType + "</MessageType>"
                + "<ResponseCode>" + responseCode + "</ResponseCode>" + extra
                + "</" + block + "></WISPAccessGatewayParam>--></body></html>";
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/amion")) {
                    // behind the portal the probe lands on the gateway's WISPr redirect page
                    return new MockResponse().setBody(portal && !loggedIn
                            ? wispr("Redirect", 100, 0, "<AccessProcedure>1.0</AccessProcedure>"
                                    + "<LocationName>Test</LocationName><LoginURL>" + server.url("/login")
                                    + "</LoginURL>")
                            : "<html>AmIOn-OK</html>");
                }
                if (path.startsWith("/login")) {
                    loggedIn = request.getBody().readUtf8().contains("Password=secret");
                    return new MockResponse().setBody(wispr("AuthenticationReply", 120, loggedIn ? 50 : 100, ""));
                }
                return serve(request);
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        // the profile names the AmIOn URL: the local server
        File profile = app.getDir("Profile", Context.MODE_PRIVATE);
        write(profile, "Profile.xml", "<Profile id=\"1\"><AccountID>acme</AccountID><Version>1</Version>"
                + "<Status>test</Status><TargetBundle><Platform>Android</Platform></TargetBundle></Profile>");
        write(profile, "Engine.xml", "<Engine><Connectivity><AmIOn><UrlList><UrlEntry Url=\""
                + server.url("/amion") + "\" ResponseSubstring=\"AmIOn-OK\" UserAgent=\"test\"/>"
                + "</UrlList></AmIOn></Connectivity><NetworkDirectory><Directory><DirectoryID>12</DirectoryID>"
                + "<DirectoryFileName>dir12.xml</DirectoryFileName></Directory></NetworkDirectory></Engine>");
        write(profile, "dir12.xml", "<NetworkDirectory id=\"12\" version=\"1\"/>");
        // the profile's policy lets the local portal log in over http
        write(new File(profile, "Custom"), "CustomCMPolicy.xml", "<CMPolicy><SslErrorPolicy><SslError ssid=\""
                + SSID + "\" error=\"untrusted\" ignore=\"yes\"/></SslErrorPolicy></CMPolicy>");
        reloadProfile();
        assertTrue(ConfigManager.getInstance(app).isValid());

        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new OMEventReceiver<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                states.add(event.getStatus());
                events.add(event);
            }
        });
        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class,
                new OMEventReceiver<OMConnectionResultEvent>() {
                    @Override
                    public void onEvent(OMConnectionResultEvent event) {
                        results.add(event);
                    }
                });

        manager = ConnectionManager.getInstance(app);
        // what the provisioning sends once the profile is in place
        EventCenter.getInstance().broadcast(new OMProvisionEvent(ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, false, true));
        idle();
    }

    /** What the local server answers beyond the AmIOn page and the GIS login. */
    protected MockResponse serve(RecordedRequest request) {
        return new MockResponse().setResponseCode(404);
    }

    @After
    public void tearDown() throws Exception {
        if (manager != null) {
            manager.getWifiSM().shutdown();
            manager.shutdown();
            // the state machine still runs the events already due, and those may start tasks
            manager.join(10000);
        }
        server.shutdown();
        awaitBackgroundTasks();
        resetSingletons();
    }

    /**
     * The app's one-shot background tasks (plain NamedThreads) may still reach for the singletons
     * that resetSingletons drops: one that ran on after the reset would make them afresh on its own
     * thread, without a looper, for the next test.
     */
    private static void awaitBackgroundTasks() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass() == NamedThread.class) {
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
    }

    protected void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what + "; states " + states + ", now in " + manager.getCurrentState(), condition.holds());
    }

    protected interface Condition {
        boolean holds();
    }

    /** What the platform broadcasts while it joins the network. */
    protected void platformLink(NetworkInfo.DetailedState state) throws InterruptedException {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(linkSsid);
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100a8c0;
        dhcp.gateway = 0xfe00a8c0;
        dhcp.dns1 = 0xfe00a8c0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(state, 1, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED
                        : state == NetworkInfo.DetailedState.DISCONNECTED ? NetworkInfo.State.DISCONNECTED
                        : NetworkInfo.State.CONNECTING);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);
        intent.putExtra(WifiManager.EXTRA_BSSID, BSSID);
        app.sendBroadcast(intent);
        idle();
    }

    /** The platform hands the requested Wi-Fi transport to the app's network callbacks. */
    protected void platformTransportAvailable() throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(100));
        }
        idle();
    }

    /** The UI's connect request, up to the association that the app asks the platform for. */
    protected void startConnecting() throws Exception {
        WifiNetwork network = new WifiNetwork(SSID, BSSID, "[ESS]", -50, 2412, "Open");
        assertTrue(manager.initiateConnection(ConnectTrigger.USER_CONN, network));
        await("associating", new Condition() {
            public boolean holds() {
                return states.contains(ConnectionState.LINK_CONNECTING);
            }
        });
    }

    /** The UI's connect request, then the platform joining the network. */
    protected void connect() throws Exception {
        startConnecting();
        platformLink(NetworkInfo.DetailedState.CONNECTING);
        platformLink(NetworkInfo.DetailedState.OBTAINING_IPADDR);
        platformLink(NetworkInfo.DetailedState.CONNECTED);
        platformTransportAvailable();
    }

    /** The directory names the network's GIS login; the user's account is stored. */
    protected void portalNetwork(String password) {
        portal = true;
        directoryNetwork("GI", password);
    }

    /** The directory names the network's login by its auth method; the user's account is stored. */
    protected void directoryNetwork(String authMethod, String password) {
        WifiNetworkHelper.getInstance(app).insert(1, SSID, "", "", authMethod, "1", "", "12", "", "", "", "", "",
                "", "", "", "", "", "", "", "", false, null, "1", "", "", "", "", "", "");
        UserPref.getInstance(app).setCredentials("", "user", "example.com", true);
        UserPref.getInstance(app).setPassword(password);
    }

    protected OMConnectionResultEvent wifiResult(ConnectionState status) {
        for (OMConnectionResultEvent e : results)
            if (e.getStatus() == status && e.getNetwork() instanceof WifiNetwork)
                return e;
        return null;
    }

    protected OMConnectionEvent lastEvent(ConnectionState status) {
        OMConnectionEvent last = null;
        for (OMConnectionEvent e : events)
            if (e.getStatus() == status)
                last = e;
        return last;
    }
}
