/*
 * Drives the Themis probe end to end under Robolectric, with a MockWebServer as the hotspot. setUp
 * writes Profile.xml and Engine.xml so that the AmIOn URL points at that server, answers the
 * policy handler with a proxy, subscribes to probe events and completes provisioning. The test
 * then feeds the app a scan, the policy load and a Themis answer as events. The app works on the
 * main looper and on other threads, so each step is followed by idle() or by an await() that polls
 * the reports list. The shadow clock is moved past the probe's delay, and the platform's link
 * broadcasts and network callback are faked by hand.
 */
package themis.probe;

import static app.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;


import app.TestSupport;
import app.activation.ProvisionManager;
import app.connect.model.AuthMethod;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.events3.AppEventHandler;
import app.network.ConnectionManager;
import app.network.NetworkTransportHelper;
import app.network2.NetworkService;
import app.policy.PolicyManager;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.IpassNetworkCache;
import app.profile.UserPref;
import app.themis.AddressGroup;
import app.themis.NetworkResponseEntry;
import app.themis.ThemisApResponse;
import app.usage3.RecentConnectionHelper;
import app.usage3.WifiNetworkHelper;
import app.util.AppConfig;
import app.util.StateMachineThread;

import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The Themis probe as the app runs it: the Themis handler loads it with the policy, a Themis
 * answer that predicts a login page queues the network, and after its delay the connection
 * manager joins the network, the probe asks the AmIOn URL (a local server showing a WISPr login
 * page), tries the predicted login there (GIS sends credentials over https only, so it stops at the
 * plain-http login URL) and reports the probe done.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisProbeTest {

    /**
     * Used in the scan result, in the Themis answer's name and in the fake connection info and
     * broadcasts, so every step names the same network.
     */
    private static final String SSID = "Lounge";
    private static final String BSSID = "00:11:22:33:44:66";

    /**
     * Serves the AmIOn page the probe fetches; the requests it records are checked at the end of
     * the test.
     */
    private MockWebServer portal;
    private Application app;
    private ConnectionManager manager;
    /**
     * Filled by the event receiver and read by completions() from the test thread while the app
     * runs; a copy-on-write list lets both use it at once without locking or a
     * ConcurrentModificationException.
     */
    private final List<OMThemisProbeEvent> reports = new CopyOnWriteArrayList<>();

    /**
     * Handed to TestSupport.dropSingletons first thing in setUp, before any of these classes is
     * asked for an instance in this test.
     */
    private static void resetSingletons() throws Exception {
        TestSupport.dropSingletons(NetworkService.class, WifiNetworkHelper.class, IpassNetworkCache.class,
                ApplicationPrefs.class, UserPref.class, RecentConnectionHelper.class,
                ConnectionManager.class, ConnectionAccumulatorHelper.class, PolicyManager.class,
                NetworkTransportHelper.class);
    }

    /**
     * Builds a page with the WISPr XML hidden in an HTML comment; block names both the opening and
     * the closing element, and extra is pasted unescaped inside it. For example, wispr("Redirect",
     * 100, 0, x) gives
     * <Redirect><MessageType>100</MessageType><ResponseCode>0</ResponseCode>x</Redirect> inside
     * WISPAccessGatewayParam.
     */
    private static String wispr(String block, int messageType, int responseCode, String extra) {
        return "<html><body><!--<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<WISPAccessGatewayParam><" + block + "><MessageType>" + messageType + "</MessageType>"
                + "<ResponseCode>" + responseCode + "</ResponseCode>" + extra
                + "</" + block + "></WISPAccessGatewayParam>--></body></html>";
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        portal = new MockWebServer();
        // Matches by prefix, so /amion with any query string gets the login page; every other
        // path, including the /login URL the page advertises, gets 404.
        portal.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // the AmIOn URL lands on the hotspot's WISPr login page
                if (request.getPath().startsWith("/amion"))
                    return new MockResponse().setBody(wispr("Redirect", 100, 0,
                            "<AccessProcedure>1.0</AccessProcedure><LocationName>Lounge</LocationName>"
                            + "<LoginURL>" + portal.url("/login") + "</LoginURL>"));
                return new MockResponse().setResponseCode(404);
            }
        });
        // Started before portal.url is read for Engine.xml, so the URLs written there carry the
        // port the server listens on.
        portal.start();

        app = RuntimeEnvironment.getApplication();
        File profile = app.getDir("Profile", Context.MODE_PRIVATE);
        write(profile, "Profile.xml", "<Profile id=\"1\"><AccountID>acme</AccountID><Version>1</Version>"
                + "<Status>test</Status><TargetBundle><Platform>Android</Platform></TargetBundle></Profile>");
        // ResponseSubstring is "AmIOn-OK", which the served page never contains; the only answer
        // /amion ever gives is the WISPr redirect page.
        write(profile, "Engine.xml", "<Engine><Connectivity><AmIOn><UrlList><UrlEntry Url=\""
                + portal.url("/amion") + "\" ResponseSubstring=\"AmIOn-OK\" UserAgent=\"test\"/>"
                + "</UrlList></AmIOn></Connectivity></Engine>");
        // Fails fast if the two files did not make a valid configuration, before any manager is
        // built from it.
        assertTrue(ConfigManager.getInstance(app).isValid());

        AppConfig.setcontext(app);
        EventCenter.getInstance().initialize(app);
        // The proxy answers FALSE to every boolean method and null to the rest; a method returning
        // any other primitive type would get null, and unboxing it would throw
        // NullPointerException.
        if (!(app instanceof AppEventHandler)) {
            // the app's event handler lets every connection proceed
            PolicyManager.getInstance().initialize(app, (AppEventHandler) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] { AppEventHandler.class },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                        }
                    }));
        }
        // Subscribed before the provision event and before the test runs, so the STARTED report
        // cannot be missed.
        EventCenter.getInstance().subscribe(OMThemisProbeEvent.class, new OMEventReceiver<OMThemisProbeEvent>() {
            @Override
            public void onEvent(OMThemisProbeEvent event) {
                reports.add(event);
            }
        });

        manager = ConnectionManager.getInstance(app);
        // Provisioning is reported complete only after the manager exists, and idle() lets the
        // main looper deliver what that sets off before the test starts.
        EventCenter.getInstance().broadcast(new OMProvisionEvent(ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, false, true));
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // manager is still null when setUp failed before creating it; the Wi-Fi state machine is
        // shut down before the manager that hands it out.
        if (manager != null) {
            manager.getWifiSM().shutdown();
            manager.shutdown();
        }
        portal.shutdown();
    }

    /**
     * Runs five rounds of main-looper idling with 20 ms sleeps between them, about 100 ms in all,
     * so work that other threads post in the meantime also gets run.
     */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Polls every 50 ms for up to 20 s, idling the main looper on each round, then checks once
     * more; a failure message names the step, the completion types so far and the manager's state.
     */
    private void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what + "; reports " + completions() + ", now in " + manager.getCurrentState(), condition.holds());
    }

    /**
     * Reads a private field declared on the owner's own runtime class; a field declared only in a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Completion types in arrival order, so an index found here is the index of the same event in
     * reports.
     */
    private List<OMThemisProbeEvent.CompletionType> completions() {
        List<OMThemisProbeEvent.CompletionType> types = new ArrayList<>();
        for (OMThemisProbeEvent e : reports)
            types.add(e.getCompletionType());
        return types;
    }

    /** What the platform broadcasts while it joins the network. */
    private void platformLink(NetworkInfo.DetailedState state) throws InterruptedException {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Every call rebuilds the same connection and DHCP info, so the shadow WifiManager reports
        // this SSID and BSSID whatever state is broadcast.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100a8c0;
        dhcp.gateway = 0xfe00a8c0;
        dhcp.dns1 = 0xfe00a8c0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Type 1 is ConnectivityManager.TYPE_WIFI; the coarse state is CONNECTED only with the
        // CONNECTED detailed state, and CONNECTING for every other.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(state, 1, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED
                        : NetworkInfo.State.CONNECTING);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);
        intent.putExtra(WifiManager.EXTRA_BSSID, BSSID);
        // to the app's receivers of it, but the hotspot core's agent: its native library is absent
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Each matching receiver is called directly on the test thread rather than through the
            // broadcast queue, and the idle() after the loop runs what they post.
            if (receiver.intentFilter.hasAction(intent.getAction())
                    && !receiver.broadcastReceiver.getClass().getName().startsWith("com.ixvirio."))
                receiver.broadcastReceiver.onReceive(receiver.context, intent);
        }
        idle();
    }

    @Test
    public void predictedLoginPageIsProbedAndReported() throws Exception {
        // the scan shows the open network; the policy load starts the probe in the Themis handler
        final NetworkService service = NetworkService.getInstance(app);
        // Capabilities "[ESS]" name no security, and the await below holds once the app lists the
        // network under "Open".
        ScanResult lounge = new ScanResult();
        lounge.SSID = SSID;
        lounge.BSSID = BSSID;
        lounge.capabilities = "[ESS]";
        lounge.level = -50;
        lounge.frequency = 2412;
        List<ScanResult> scan = new ArrayList<>();
        scan.add(lounge);
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(scan));
        await("scanned", new Condition() {
            public boolean holds() {
                return service.getNetwork(SSID, "Open") != null;
            }
        });
        EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
        idle();

        // Themis predicts a login page (GIS) for it
        NetworkResponseEntry gis = new NetworkResponseEntry();
        gis.type = "GIS";
        gis.setPredictedSuccess(90);
        gis.predictedBlock = 1;
        ThemisApResponse answer = new ThemisApResponse(ThemisApResponse.ResponseSource.REST);
        answer.name = SSID;
        answer.domains.add(service.getNetwork(SSID, "Open").bssidStripped);
        answer.getThemisNetworksResponse().add(gis);
        ArrayList<ThemisApResponse> answers = new ArrayList<>();
        answers.add(answer);
        EventCenter.getInstance().broadcast(new OMThemisFindAPResponseEvent(new ArrayList<AddressGroup>(),
                answers, 200, 0, 0, 0, 0));

        // the probe is due after its delay (minutes); the connection manager starts joining the network
        final Method hasDelayedEvent = StateMachineThread.class.getDeclaredMethod("hasDelayedEvent");
        hasDelayedEvent.setAccessible(true);
        await("probe queued", new Condition() {
            public boolean holds() {
                try {
                    Object probe = field(field(service, "themisCache"), "probe");
                    return probe != null && (Boolean) hasDelayedEvent.invoke(probe);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Six minutes of shadow time must cover the probe's delay; if that delay grows past it,
        // STARTED is never reported and the next await fails after 20 s.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        await("probe started", new Condition() {
            public boolean holds() {
                return completions().contains(OMThemisProbeEvent.CompletionType.STARTED);
            }
        });
        // Sent in the order the platform goes through while joining; each call idles, so the
        // receivers' work runs before the next state.
        platformLink(NetworkInfo.DetailedState.CONNECTING);
        platformLink(NetworkInfo.DetailedState.OBTAINING_IPADDR);
        platformLink(NetworkInfo.DetailedState.CONNECTED);
        await("associated", new Condition() {
            public boolean holds() {
                return completions().contains(OMThemisProbeEvent.CompletionType.ASSOCIATED);
            }
        });
        // the system offers the Wi-Fi network the probe asked for
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered callback gets the network, the probe's among them.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(1));

        await("probe reported", new Condition() {
            public boolean holds() {
                return completions().contains(OMThemisProbeEvent.CompletionType.SUCCESSFUL);
            }
        });
        // The first SUCCESSFUL report is the one checked.
        OMThemisProbeEvent done = reports.get(completions().indexOf(OMThemisProbeEvent.CompletionType.SUCCESSFUL));
        assertEquals(SSID, done.getProbingNetwork().getSSID());
        assertEquals(AuthMethod.GIS, done.getAuthMethod());
        // it found the login page at the AmIOn URL and tried the predicted login method there
        assertEquals("/amion", portal.takeRequest().getPath());
        assertTrue(done.getSessionId().length() > 0);
        assertEquals(done.getSessionId(),
                done.getAccumulator().getAccumulator("Authentication").getAccumulator("GIS").getValue("sessionId"));
        // Only the first three reports are fixed; more may follow SUCCESSFUL.
        assertEquals(Arrays.asList(OMThemisProbeEvent.CompletionType.STARTED,
                OMThemisProbeEvent.CompletionType.ASSOCIATED, OMThemisProbeEvent.CompletionType.SUCCESSFUL),
                completions().subList(0, 3));
    }
}
