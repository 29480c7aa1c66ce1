/*
 * Checks what ConfigManager parses from a small profile written as XML files into the app's
 * "Profile" directory. setUp clears the static ConfigManager and ServiceConfigManager state and
 * stores a dialer ID URL in the service config preferences. Each test calls writeProfile with the
 * body of the single network directory file, then calls ConfigManager.getInstance, which reads the
 * files at that point. All URLs use loopback port 1 and are only compared as strings.
 */
package app.profile;

import static app.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.cnc.config.ServiceConfigManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private Context context;
    private File profile;

    @Before
    public void setUp() throws Exception {
        // The locale is fixed to US so that it matches the "-en-US" suffix of the help and contact
        // files written below.
        Locale.setDefault(Locale.US);
        context = RuntimeEnvironment.getApplication();
        // Both calls drop the state an earlier test left behind, so getInstance parses the files
        // afresh.
        ConfigManager.uninitialize();
        ConfigManager.profileDir = null;
        Field services = ServiceConfigManager.class.getDeclaredField("instance");
        services.setAccessible(true);
        services.set(null, null);
        // getDir creates the directory if it is missing; all profile files go here.
        profile = context.getDir("Profile", Context.MODE_PRIVATE);
        context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("dialer_id_url", "http://127.0.0.1:1/dialerid").commit();
    }

    /**
     * Writes the full set of profile files. Only the directory file varies, so a test can feed a
     * valid or a malformed one. Engine.xml links DirectoryID 12 to DirectoryFileName dir12.xml,
     * and that link lets the directory list entry and the parsed XML meet.
     */
    private void writeProfile(String directoryFile) throws IOException {
        write(profile, "Profile.xml", "<Profile id=\"4711\"><AccountID>acme</AccountID><Version>7</Version>"
                + "<Status>test</Status><TargetBundle><Platform>Android</Platform></TargetBundle></Profile>");
        write(profile, "Engine.xml", "<Engine><HotspotFinderURL>http://127.0.0.1:1/finder</HotspotFinderURL>"
                + "<Connectivity><AmIOn><UrlList><UrlEntry Url=\"http://127.0.0.1:1/amion\" ResponseSubstring=\"ok\" UserAgent=\"UA\"/></UrlList></AmIOn></Connectivity>"
                + "<NetworkDirectory><Directory><DirectoryID>12</DirectoryID><DirectoryFileName>dir12.xml</DirectoryFileName>"
                + "<AutoConnectEligible>Yes</AutoConnectEligible></Directory></NetworkDirectory>"
                + "<PolicyList><Policy File=\"StorePolicy.xml\"/></PolicyList></Engine>");
        write(profile, "dir12.xml", directoryFile);
        write(profile, "Accounts.xml", "<Accounts/>");
        write(profile, "Help-en-US.xml", "<Help><HelpItem><Question>Why?</Question><Answer>Because.</Answer></HelpItem></Help>");
        write(profile, "ContactInformation-en-US.xml", "<ContactInformation><ContactDisplayInfo display=\"yes\">"
                + "<Name>Desk</Name><Email>desk@example.com</Email></ContactDisplayInfo></ContactInformation>");
        // Maps the network name "Hidden" to the DoNotShow method; the first test reads this back
        // through getCMPolicy("Hidden").getDoNoShow().
        write(profile, "CMPolicy.xml", "<CMPolicy><Policy><Criteria><Condition Operator=\"InList\">"
                + "<Network.Name>Hidden</Network.Name></Condition></Criteria>"
                + "<ActionList><Method Name=\"DoNotShow\"/></ActionList></Policy></CMPolicy>");
        // ServerConfig lives in a "Custom" subdirectory; its CncHelloURL is the value
        // getCncHelloUrl returns.
        write(new File(profile, "Custom"), "ServerConfig.xml",
                "<ServerConfig><CncHelloURL>http://127.0.0.1:1/hello</CncHelloURL></ServerConfig>");
    }

    @Test
    public void loadsTheProfileAndGivesItsSettingsBack() throws IOException {
        writeProfile("<NetworkDirectory id=\"12\" version=\"3\"/>");

        ConfigManager config = ConfigManager.getInstance(context);

        assertTrue(config.isValid());
        assertEquals("4711", config.getProfileID());
        assertEquals("acme", config.getCompanyID());
        assertEquals("7", config.getProfileVersion());
        // Status "test" in Profile.xml is the input behind this check.
        assertTrue(config.isTestProfile());
        assertTrue(config.isValidPlatform());
        assertEquals("12", config.getDirectoryList().get(0).getDirectoryId());
        // Comes from AutoConnectEligible "Yes" on directory 12 in Engine.xml.
        assertTrue(config.isAutoConnectEnabledinDir("12"));
        assertEquals("3", config.getDirectoryXmlList().get(0).getVersion());
        assertEquals("http://127.0.0.1:1/amion", config.getAmIOnList().get(0).getUrl());
        assertEquals("http://127.0.0.1:1/finder", config.getHotspotFinderUrl());
        assertEquals("StorePolicy.xml", config.getPolicyFilesList().get(0));
        assertTrue(config.getCMPolicy("Hidden").getDoNoShow());
        assertEquals("Desk", config.getContactInfoConfig().getName());
        // One HelpItem in Help-en-US.xml gives exactly one SecurityQuestion.
        List<SecurityQuestion> help = config.getParsedHelpContent(context);
        assertEquals(1, help.size());
        assertEquals("http://127.0.0.1:1/hello", config.getCncHelloUrl());
        // This URL comes from the preferences written in setUp, not from any profile file.
        assertEquals("http://127.0.0.1:1/dialerid", config.getDialerIdUrl());
    }

    @Test
    public void aSessionLimitTurnsAutoConnectOff() throws IOException {
        writeProfile("<NetworkDirectory id=\"12\" version=\"3\"/>");
        ConfigManager config = ConfigManager.getInstance(context);
        // The user setting is switched on first, so the later false can only come from the session
        // limit.
        UserPref.getInstance(context).setAutoconnect(true);
        assertTrue(config.isAutoConnect());

        config.disableSessionAutoConnect(true);

        assertFalse(config.isAutoConnect());
    }

    @Test
    public void aBrokenDirectoryFileLeavesTheConfigInvalid() throws IOException {
        // The directory XML lacks its closing "/>" and cannot be parsed. This single broken file
        // is enough to leave the whole config invalid.
        writeProfile("<NetworkDirectory id=\"12\"");

        ConfigManager config = ConfigManager.getInstance(context);

        assertFalse(config.isValid());
        // An invalid config prints only this header line.
        assertEquals("### Config (not valid)\n", config.toString());
    }

    @Test
    public void theSavedVpnGatewayOfTheSecondFileIsKept() throws IOException {
        writeProfile("<NetworkDirectory id=\"12\" version=\"3\"/>");
        write(profile, "GlobalHotspotProtection.xml", "<HotspotProtection><VPN enabled=\"yes\"><GatewayList>"
                + "<Gateway hostName=\"gw1.example\" isoCountryCode=\"USA\" default=\"yes\"/></GatewayList></VPN></HotspotProtection>");
        write(profile, "HotspotProtection.xml", "<HotspotProtection><VPN enabled=\"yes\"><GatewayList>"
                + "<Gateway hostName=\"gw2.example\" isoCountryCode=\"DEU\"/></GatewayList></VPN></HotspotProtection>");
        UserPref.getInstance(context).setVpnHostName("gw2.example");

        ConfigManager.getInstance(context);

        assertEquals("gw2.example", UserPref.getInstance(context).getVpnHostName());
    }
}
