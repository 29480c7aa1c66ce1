/*
 * Drives Themis access-point rating end to end under Robolectric. A MockWebServer plays the
 * server: it answers the key-exchange path with its own P-521 ECDH half and the AP path with
 * canned ranks. Each test broadcasts a two-network Wi-Fi scan and polls NetworkService until the
 * networks carry a ranking status. setUp clears the app's singletons, writes a valid profile and
 * stores the mock server's URLs in the service-config preferences before the event center starts.
 * The server's derived key and each AP query body are written on the dispatcher thread and read by
 * the test thread once the wait ends.
 */
package app.themis;

import static app.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.util.Base64;


import app.TestSupport;
import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.network2.NetworkService;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.IpassNetworkCache;
import app.profile.UserPref;
import app.usage3.RecentConnectionHelper;
import app.usage3.WifiNetworkHelper;
import app.wifi.WifiNetwork;

import com.fendaTro.OpenMobile.DisableFlags;
import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.BigIntegers;

/**
 * Access-point rating as the app runs it: a Wi-Fi scan reaches NetworkService, its ThemisHandler
 * asks the Themis server (a local server named by the service config) over REST, the DNS path
 * being absent, after starting the ECDH key exchange, and the network list takes the ranks.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisRatingTest {

    /**
     * Domain of the secp521r1 curve, built once from its named curve, generator G, order N and
     * cofactor H, and shared by the decoding of the client's point and the server's key
     * generation.
     */
    private static final ECDomainParameters P521;

    static {
        X9ECParameters curve = SECNamedCurves.getByName("secp521r1");
        P521 = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
    }

    private MockWebServer server;
    private Application app;
    /** The key the server derived from the client's public key, in hex. */
    private volatile String serverDerivedKey;
    /**
     * Every AP query body the server received, in arrival order; appended on the dispatcher thread
     * under its own lock and read by the test after the wait.
     */
    private final List<JSONObject> apQueries = new ArrayList<>();

    /**
     * Drops the cached instances of these singleton classes so that prefs, caches, the network
     * list and the key exchanger built by one test do not carry into the next; it runs first in
     * setUp, before anything creates them again.
     */
    private static void resetSingletons() throws Exception {
        TestSupport.dropSingletons(NetworkService.class, WifiNetworkHelper.class, IpassNetworkCache.class,
                ApplicationPrefs.class, UserPref.class, RecentConnectionHelper.class,
                ConnectionManager.class, ServiceConfigManager.class, ThemisKeyExchanger.class);
    }

    /**
     * Encodes a curve coordinate as exactly 66 unsigned big-endian bytes, the size of a 521-bit
     * field element (521 bits round up to 66 bytes), so small values keep their leading zeros and
     * both sides hash the same byte string.
     */
    private static byte[] coordinate(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(66, value);
    }

    private static String hex(byte[] data) {
        // Formats the bytes as lowercase hex of width twice their length; the zero padding keeps
        // leading zero bytes, so {0x00, 0x0A} gives "000a" where a plain BigInteger hex string
        // would give "a".
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

    /** The server's side of the exchange: its own P-521 pair and ECDH with the client's key. */
    private MockResponse keyExchange(JSONObject request) throws Exception {
        // The client's public point arrives as two Base64 coordinates; reading them with signum 1
        // keeps a set top bit from making a negative number.
        BigInteger clientX = new BigInteger(1, Base64.decode(request.getString("kx"), Base64.NO_WRAP));
        BigInteger clientY = new BigInteger(1, Base64.decode(request.getString("ky"), Base64.NO_WRAP));
        ECPublicKeyParameters clientKey = new ECPublicKeyParameters(P521.getCurve().createPoint(clientX, clientY), P521);

        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(P521, new SecureRandom()));
        AsymmetricCipherKeyPair serverPair = generator.generateKeyPair();
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(serverPair.getPrivate());
        // The ECDH agreement yields the x coordinate of the shared point; padding it to 66 bytes
        // before SHA-256 gives the value the client's stored key must equal in the first test.
        byte[] shared = coordinate(agreement.calculateAgreement(clientKey));
        // Written on the server's dispatcher thread, hence the volatile field.
        serverDerivedKey = hex(MessageDigest.getInstance("SHA-256").digest(shared));

        // Normalized so the affine x and y can be read from the server's public point.
        ECPoint q = ((ECPublicKeyParameters) serverPair.getPublic()).getQ().normalize();
        JSONObject answer = new JSONObject();
        answer.put("kx", Base64.encodeToString(coordinate(q.getAffineXCoord().toBigInteger()), Base64.NO_WRAP));
        answer.put("ky", Base64.encodeToString(coordinate(q.getAffineYCoord().toBigInteger()), Base64.NO_WRAP));
        // Five fixed bytes as the exchange id; the first test expects the client to keep them as
        // the uuid "0102030405".
        answer.put("id", Base64.encodeToString(new byte[] { 1, 2, 3, 4, 5 }, Base64.NO_WRAP));
        answer.put("ttml", 0);
        return new MockResponse().setBody(answer.toString());
    }

    /** The AP query's answer: each queried network but "Street" with one login method and its prediction. */
    private MockResponse apQuery(JSONObject request) throws Exception {
        // Locked because the dispatcher thread adds here while the test thread may read the list.
        synchronized (apQueries) {
            apQueries.add(request);
        }
        JSONArray aps = new JSONArray();
        // Answers each queried access point in request order, echoing its "s" and "b" values so
        // the answer can be matched to the queried networks.
        JSONArray queried = request.getJSONArray("aps");
        for (int i = 0; i < queried.length(); i++) {
            JSONObject network = queried.getJSONObject(i);
            JSONObject entry = new JSONObject();
            entry.put("t", "GIS");
            entry.put("ps", 87);
            entry.put("pb", 0);
            JSONObject ap = new JSONObject();
            ap.put("s", network.getString("s"));
            ap.put("b", network.getJSONArray("b"));
            ap.put("mss", -72);
            // SSIDs travel as hex of their ASCII bytes, so "Street" is compared as "537472656574";
            // it gets an empty login-method list, which the first test expects in the cache as
            // ipass_unknown, and every other network gets the single GIS entry with 87.
            ap.put("as", network.getString("s").equals(hex("Street".getBytes("US-ASCII"))) ? new JSONArray() : new JSONArray().put(entry));
            aps.put(ap);
        }
        JSONObject answer = new JSONObject();
        answer.put("act", "accept");
        answer.put("ttml", 0);
        answer.put("aps", aps);
        return new MockResponse().setBody(answer.toString());
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        server = new MockWebServer();
        // Routes by path prefix: key exchanges and AP queries get computed answers, any other path
        // a 404, and a body that fails to parse or to be answered a 400 carrying the exception
        // text.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    JSONObject body = new JSONObject(request.getBody().readUtf8());
                    if (request.getPath().startsWith("/kronos/keys"))
                        return keyExchange(body);
                    if (request.getPath().startsWith("/kronos/aps"))
                        return apQuery(body);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        File profile = app.getDir("Profile", Context.MODE_PRIVATE);
        // A minimal profile and engine file in the app's Profile directory; the assertion ends the
        // test early if ConfigManager does not accept them.
        write(profile, "Profile.xml", "<Profile id=\"1\"><AccountID>acme</AccountID><Version>1</Version>"
                + "<Status>test</Status><TargetBundle><Platform>Android</Platform></TargetBundle></Profile>");
        write(profile, "Engine.xml", "<Engine/>");
        assertTrue(ConfigManager.getInstance(app).isValid());
        // the Kronos URLs, as a service-config job stores them
        app.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("kronos_dns", "kronos.test")
                .putString("kronos_key_exchanges_url", server.url("/kronos/keys").toString())
                .putString("kronos_rest_ap_url", server.url("/kronos/aps").toString())
                .commit();
        // Started after the profile and the service-config preferences are written, so both are in
        // place when events start flowing.
        EventCenter.getInstance().initialize(app);
    }

    @After
    public void tearDown() throws Exception {
        // Shut down after each test so the next setUp starts a fresh server.
        server.shutdown();
    }

    /**
     * Broadcasts a scan of two open 2.4 GHz networks, Cafe and Street, as the Wi-Fi scan event,
     * after fetching the NetworkService instance that the caller polls for the resulting networks.
     */
    private NetworkService scan() throws InterruptedException {
        NetworkService service = NetworkService.getInstance(app);
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe";
        cafe.BSSID = "00:11:22:33:44:55";
        cafe.capabilities = "[ESS]";
        cafe.level = -55;
        cafe.frequency = 2412;
        ScanResult street = new ScanResult();
        street.SSID = "Street";
        street.BSSID = "00:11:22:33:44:66";
        street.capabilities = "[ESS]";
        street.level = -60;
        street.frequency = 2412;
        List<ScanResult> scan = new ArrayList<>();
        scan.add(cafe);
        scan.add(street);
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(scan));
        return service;
    }

    private static void await(Condition condition) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper each round so work posted there runs;
        // on timeout it returns without failing, and the caller's assertions then report what is
        // missing.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private interface Condition {
        boolean holds();
    }

    @Test
    public void scannedNetworksAreRatedAfterTheKeyExchange() throws Exception {
        // Activated state 2 lets the scan lead to rating; the second test shows that with state 0
        // no request is made at all.
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        final NetworkService service = scan();
        final ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        await(new Condition() {
            public boolean holds() {
                WifiNetwork cafe = service.getNetwork("Cafe", "Open");
                WifiNetwork street = service.getNetwork("Street", "Open");
                // Waits for both networks to reach ranking status 50 and for the derived key to be
                // stored, the end state of the exchange and the query.
                return cafe != null && cafe.getThemisRankingStatus() == 50 && street != null
                        && street.getThemisRankingStatus() == 50 && prefs.getThemisKey() != null;
            }
        });

        // the client derived the same key as the server
        ThemisKey key = prefs.getThemisKey();
        assertNotNull("no Themis key", key);
        // Compared ignoring case because the server's hex is lowercase.
        assertEquals(serverDerivedKey.toUpperCase(), key.get_key().toUpperCase());
        assertEquals("0102030405", key.get_uuid());

        // the query named the scanned access point, and the list took the answer
        assertEquals(1, apQueries.size());
        JSONObject ap = apQueries.get(0).getJSONArray("aps").getJSONObject(0);
        // Turns the hex SSID back into text: "43616665" parses to the bytes 0x43 0x61 0x66 0x65,
        // "Cafe"; no sign byte is added because 0x43 is below 0x80.
        assertEquals("Cafe", new String(new BigInteger(ap.getString("s"), 16).toByteArray(), "US-ASCII"));
        assertEquals(1, ap.getInt("se"));
        WifiNetwork cafe = service.getNetwork("Cafe", "Open");
        assertEquals(50, cafe.getThemisRankingStatus());
        // 87 is the ps value the server sent for the network's one login method.
        assertEquals(87, cafe.getBestThemisPredictedSuccess());

        // the cache keeps the rated network for good, and the one without a login method as unknown
        // (which the daily maintenance removes once stale)
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("themis_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals("yes_ipass", DatabaseUtils.stringForQuery(db, "select eval_res from networks_cache where ssid = 'Cafe'", null));
        assertEquals("ipass_unknown", DatabaseUtils.stringForQuery(db, "select eval_res from networks_cache where ssid = 'Street'", null));
        db.close();
    }

    @Test
    public void noQueryIsMadeBeforeActivation() throws Exception {
        ApplicationPrefs.getInstance(app).setActivatedState(0);
        final NetworkService service = scan();
        await(new Condition() {
            public boolean holds() {
                return service.getNetwork("Cafe", "Open") != null;
            }
        });
        // Gives a started request 1.5 seconds past the network's appearance to reach the server
        // before the request count is read.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(service.getNetwork("Cafe", "Open"));
        assertEquals(0, server.getRequestCount());
        // -1 is the value the network keeps without a received prediction, as in the REST-disabled
        // test.
        assertEquals(-1, service.getNetwork("Cafe", "Open").getBestThemisPredictedSuccess());
    }

    @Test
    public void noRestQueryIsMadeWhenPolicyDisablesRest() throws Exception {
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        // A static flag; the finally block clears it so later tests run with REST allowed.
        DisableFlags.setRestDisabled(true);
        try {
            final NetworkService service = scan();
            await(new Condition() {
                public boolean holds() {
                    WifiNetwork cafe = service.getNetwork("Cafe", "Open");
                    // Ranking still reaches status 50 with REST off, so the wait ends even though
                    // no AP query is made.
                    return cafe != null && cafe.getThemisRankingStatus() == 50;
                }
            });

            assertEquals(0, apQueries.size());
            assertEquals(-1, service.getNetwork("Cafe", "Open").getBestThemisPredictedSuccess());
        } finally {
            DisableFlags.setRestDisabled(false);
        }
    }
}
