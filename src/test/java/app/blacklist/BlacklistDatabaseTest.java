/*
 * Checks that the blacklist database loads records from NetworkFilter.XML in the profile update
 * folder into its inactive copy, and that swapInstances makes them visible. setUp clears the
 * configuration, the user preferences and both database instances, so the A/B flag kept in
 * UserPref and both copies start from this test's application.
 */
package app.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.profile.ConfigManager;
import app.profile.UserPref;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlacklistDatabaseTest {
    private Context context;

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ConfigManager.uninitialize();
        setStatic(ConfigManager.class, "profileDir", null);
        setStatic(ConfigManager.class, "updateDir", null);
        setStatic(UserPref.class, "instance", null);
        setStatic(BlacklistDatabase.class, "instance", null);
        setStatic(BlacklistDatabase.class, "updateInstance", null);
    }

    @Test
    public void loadsTheUpdatedRecordsAndSwapsTheDatabases() throws Exception {
        File update = context.getDir("Profile_update", Context.MODE_PRIVATE);
        FileOutputStream out = new FileOutputStream(new File(update, "NetworkFilter.XML"));
        out.write(("<CMPolicy><CannedPolicy><NetworkFilter Action=\"Exclude\" Type=\"BlackList\"><Networks>"
                + "<Network ssid=\"BadCafe\" mac=\"00-11-22-AA-BB-CC\"/><Network ssid=\"Everywhere\" mac=\"\"/>"
                + "</Networks></NetworkFilter></CannedPolicy></CMPolicy>").getBytes("UTF-8"));
        out.close();
        ConfigManager.getInstance(context);
        // Records which copy is live before the swap; whichever it is, the swap must flip it.
        boolean usingA = UserPref.getInstance(context).isUsingBlacklistDbA();

        assertTrue(BlacklistDatabase.loadBlacklistNetworkRecords(context, false));
        // The load went into the other copy, so the live one has no BadCafe record until the swap.
        assertNull(BlacklistDatabase.getInstance(context).select("BadCafe", "00:11:22:aa:bb:cc", "Exclude", "BlackList"));

        BlacklistDatabase.swapInstances(context);

        assertNotEquals(usingA, UserPref.getInstance(context).isUsingBlacklistDbA());
        BlacklistDatabase query = BlacklistDatabase.getInstance(context);
        // Queries use lower-case MACs with colons while the file has 00-11-22-AA-BB-CC, so the
        // stored address is converted. An empty mac matches any BSSID and reads back as any.
        assertEquals(2, query.getMLRecordCount());
        assertEquals("00:11:22:aa:bb:cc", query.select("BadCafe", "00:11:22:aa:bb:cc", "Exclude", "BlackList").getMac());
        assertEquals("any", query.select("Everywhere", "01:02:03:04:05:06", "Exclude", "BlackList").getMac());
        // The action is part of the match: the same network under Include finds nothing.
        assertNull(query.select("BadCafe", "00:11:22:aa:bb:cc", "Include", "BlackList"));
    }
}
