/*
 * Tests UserPref credential storage in the "user_option_pref" preferences. One test saves
 * credentials and checks the stored form of the password. It then drops the UserPref and
 * CredentialStore singletons and reads everything back through a new instance. The other test
 * loads an Accounts config with a hidden domain and no domain list, and checks that the stored
 * domain is still returned.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPrefTest {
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
        clearSingleton(UserPref.class);
        clearSingleton(CredentialStore.class);
    }

    @Test
    public void storesTheCredentialsWithThePasswordEncrypted() throws Exception {
        UserPref prefs = UserPref.getInstance(context);
        prefs.setCredentials("pre", "alice", "corp.example", true);
        prefs.setPassword("s3cret!");

        // The password is stored under the key "counterValue"; it must be present but must not
        // contain the plain text.
        String stored = context.getSharedPreferences("user_option_pref", Context.MODE_PRIVATE)
                .getString("counterValue", null);
        assertNotNull(stored);
        assertFalse(stored.contains("s3cret!"));

        // Clearing both singletons forces the new UserPref to read everything back from
        // preferences instead of returning values cached in memory.
        clearSingleton(UserPref.class);
        clearSingleton(CredentialStore.class);
        UserPref reopened = UserPref.getInstance(context);
        assertEquals("alice", reopened.getUserName());
        assertEquals("corp.example", reopened.getDomain());
        assertEquals("s3cret!", reopened.getPassword());
    }

    @Test
    public void aHiddenDomainWithNoListGivesTheStoredDomain() throws Exception {
        // Feeds the Accounts XML straight into the ConfigManager's Accounts object: the domain
        // display is Show "No" and no domain list is given.
        ConfigManager.getInstance(context).getAccounts().readXML(new ByteArrayInputStream(
                ("<Accounts><Account><Attributes><Domain><Display><Show>No</Show></Display></Domain>"
                        + "</Attributes></Account></Accounts>").getBytes("UTF-8")));
        UserPref prefs = UserPref.getInstance(context);
        prefs.setCredentials("pre", "alice", "corp.example", true);

        assertEquals("corp.example", prefs.getDomain());
    }
}
