/*
 * Tests the network service's collection of Wi-Fi networks: how an activation updates a listed
 * entry, and how a scan is filtered, ranked and marked with directory data from a profile written
 * to disk. The second test then broadcasts a connection event and stores an entitlement. It checks
 * that the next scan ends a connection the entitlement does not cover. Results appear only after
 * main-looper work runs, so the tests idle the looper in bounded polling loops.
 */
package app.network2;

import static app.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Looper;


import app.TestSupport;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.EntitlementsParser;
import app.profile.IpassNetworkCache;
import app.profile.UserPref;
import app.usage3.RecentConnectionHelper;
import app.usage3.WifiNetworkHelper;
import app.wifi.WifiNetwork;

import com.sollevel.entitlements.EntitlementStore;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

    /** The app's singletons keep the application of the test that made them: start afresh. */
    @Before
    public void resetSingletons() throws Exception {
        // Every singleton the service touches is dropped before each test, so none keeps state or
        // a context from an earlier test.
        TestSupport.dropSingletons(NetworkService.class, WifiNetworkHelper.class, IpassNetworkCache.class,
                ApplicationPrefs.class, UserPref.class, RecentConnectionHelper.class);
    }

    /**
     * Builds a platform ScanResult by setting its public fields. Every result is on 2412 MHz, so
     * results differ only in SSID, BSSID, security and level.
     */
    private static ScanResult scanResult(String ssid, String bssid, String capabilities, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = capabilities;
        r.level = level;
        r.frequency = 2412;
        return r;
    }

    @Test
    public void aConnectionToASecondNetworkUpdatesThatNetworksEntry() {
        // Two listed networks are activated in turn. The second activation brings Street with a
        // new level of -55. It must update Street's existing entry in place and make it active,
        // while the list order stays Home, Street.
        NetworkCollection collection = new NetworkCollection();
        collection.addNetwork(new WifiNetwork("Home", "00:00:00:00:00:01", "[ESS]", -40, 2412, ""));
        collection.addNetwork(new WifiNetwork("Street", "00:00:00:00:00:03", "[ESS]", -60, 2412, ""));

        collection.setActiveNetwork(ConnectTrigger.OS_CONN, new WifiNetwork("Home", "00:00:00:00:00:01", "[ESS]",
                -40, 2412, ""), ConnectionState.LINK_CONNECTING, 0, null);
        collection.setActiveNetwork(ConnectTrigger.OS_CONN, new WifiNetwork("Street", "00:00:00:00:00:03", "[ESS]",
                -55, 2412, ""), ConnectionState.LINK_CONNECTING, 0, null);

        List<WifiNetwork> networks = collection.getAllNetworks();
        assertEquals("Home", networks.get(0).getSSID());
        assertEquals("Street", networks.get(1).getSSID());
        assertEquals(-55, networks.get(1).signalLevel);
        // Reference equality: the active info must hold the very entry in the list, not an equal
        // object.
        assertTrue(collection.getActiveNetworkInfo().getNetwork() == networks.get(1));
    }

    @Test
    public void scanResultsBecomeARankedListWithTheDirectoryNetworksMarked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a profile with one directory, that directory's record for "Lounge" (open, GIS), and a
        // policy that hides "Printer"
        File profile = context.getDir("Profile", Context.MODE_PRIVATE);
        // Four files make up the profile: Profile.xml, Engine.xml naming directory 12 and its
        // file, that directory file, and the policy. ConfigManager must report the profile valid
        // before a directory record can match a scan.
        write(profile, "Profile.xml", "<Profile id=\"1\"><AccountID>acme</AccountID><Version>1</Version>"
                + "<Status>test</Status><TargetBundle><Platform>Android</Platform></TargetBundle></Profile>");
        write(profile, "Engine.xml", "<Engine><NetworkDirectory><Directory><DirectoryID>12</DirectoryID>"
                + "<DirectoryFileName>dir12.xml</DirectoryFileName><AutoConnectEligible>Yes</AutoConnectEligible>"
                + "</Directory></NetworkDirectory></Engine>");
        write(profile, "dir12.xml", "<NetworkDirectory id=\"12\" version=\"1\"/>");
        write(profile, "CMPolicy.xml", "<CMPolicy><Policy><Criteria><Condition Operator=\"InList\">"
                + "<Network.Name>Printer</Network.Name></Condition></Criteria>"
                + "<ActionList><Method Name=\"DoNotShow\"/></ActionList></Policy></CMPolicy>");
        assertTrue(ConfigManager.getInstance(context).isValid());
        // The directory record for Lounge. Its "12" is the directory ID the ranked entry later
        // reports through getDirID.
        WifiNetworkHelper.getInstance(context).insert(1, "Lounge", "", "", "GI", "1", "", "12", "",
                "", "", "", "", "", "", "", "", "", "", "", "", false, null, "1", "", "", "", "", "", "");

        // The event center is initialised before the service is created and before the first
        // broadcast.
        EventCenter.getInstance().initialize(context);
        NetworkService service = NetworkService.getInstance(context);
        List<ScanResult> scan = new ArrayList<>();
        scan.add(scanResult("Home", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40));
        scan.add(scanResult("Lounge", "00:00:00:00:00:02", "[ESS]", -80));
        scan.add(scanResult("Street", "00:00:00:00:00:03", "[ESS]", -60));
        scan.add(scanResult("Printer", "00:00:00:00:00:04", "[ESS]", -30));
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(scan));
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round,
        // until three networks are listed. Four were scanned, so three means the filtered network
        // is gone.
        for (int i = 0; i < 100 && service.getNetworkCollection().getAllNetworks().size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        List<WifiNetwork> networks = service.getNetworkCollection().getAllNetworks();
        // If the loop ran out first, this assertion reports the shortfall rather than the test
        // hanging.
        assertEquals(3, networks.size());
        // the hidden network is left out; the directory network comes first although its signal
        // is the weakest, then the others by signal
        assertEquals("Lounge", networks.get(0).getSSID());
        assertTrue(networks.get(0).isIpassIdentifiedNetwork());
        assertEquals("12", networks.get(0).getDirID());
        assertEquals("Home", networks.get(1).getSSID());
        assertFalse(networks.get(1).isIpassIdentifiedNetwork());
        assertEquals("Street", networks.get(2).getSSID());

        // connected to "Lounge" (GIS), the account's entitlement grants only the open access tier:
        // on the next scan the store applies it and the unentitled connection is dropped
        final List<ConnectionState> states = new ArrayList<>();
        // Collects every connection event status so the loop below can wait for AUTO_DISCONNECT.
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new OMEventReceiver<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                states.add(event.getStatus());
            }
        });
        // Marks Lounge, the first-ranked directory network, as the connected one.
        EventCenter.getInstance().broadcast(new OMConnectionEvent(ConnectionState.CONNECTED, networks.get(0),
                ConnectTrigger.OS_CONN, 0, null, "", "", null));
        // The parsed entitlement must be stored and the store initialised before the rescan;
        // otherwise the rescan has nothing to apply.
        EntitlementsParser entitlements = new EntitlementsParser();
        entitlements.readXML(new ByteArrayInputStream(("<ActivationData><Result><Entitlements><Entitlement>"
                + "<UserEntitlementId>7</UserEntitlementId><networkPacksValue>1</networkPacksValue>"
                + "<startedAt>2020-01-01T00:00:00+0000</startedAt><expireOn>2099-01-01T00:00:00+0000</expireOn>"
                + "</Entitlement></Entitlements></Result></ActivationData>").getBytes("UTF-8")));
        EntitlementStore.getInstance(context).storeEntitlementData(entitlements.getEntitlements());
        EntitlementStore.getInstance(context).initialize();
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(scan));
        // Same bounded wait as above, this time for the disconnect status instead of the list
        // size.
        for (int i = 0; i < 100 && !states.contains(ConnectionState.AUTO_DISCONNECT); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(states.contains(ConnectionState.AUTO_DISCONNECT));
    }
}
