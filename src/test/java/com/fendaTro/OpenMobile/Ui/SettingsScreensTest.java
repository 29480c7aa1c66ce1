/*
 * Builds the settings activities under Robolectric and checks where their preferences and controls
 * lead. It covers the intents behind preference entries, the values that change listeners and
 * buttons write into UserPref, NotificationSettings and ConnectionUtil2, and the rule that enables
 * the favourites dialog's add button. Preferences are found by their displayed title, looked up
 * from a string resource, through a recursive search of the preference tree. Tests call listeners
 * or click views directly and then read the stored value back.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import app.profile.ApplicationPrefs;
import app.profile.UserPref;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.support.NotificationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Depth-first search that checks a group's own title before its children. The first match
     * wins, so a duplicate title resolves to the earliest one in order. Null means no title
     * matched anywhere.
     */
    private static Preference find(PreferenceGroup group, int titleId) {
        String title = RuntimeEnvironment.getApplication().getString(titleId);
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // String.valueOf turns a missing title into the string "null" instead of throwing, so
            // untitled preferences simply don't match.
            if (title.equals(String.valueOf(p.getTitle()))) {
                return p;
            }
            if (p instanceof PreferenceGroup) {
                Preference inner = find((PreferenceGroup) p, titleId);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private static String target(Preference preference) {
        // Fails with an assertion, not a NullPointerException, when find returned null. The
        // preference must also carry an intent with an explicit component.
        assertNotNull(preference);
        return preference.getIntent().getComponent().getClassName();
    }

    @Test
    public void settingsLeadToTheirScreensAndAutoConnectIsSaved() {
        Context app = RuntimeEnvironment.getApplication();
        // The activated state 2 is stored before the screen is built, the same state in which the
        // drawer offered Settings.
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup().get();
        PreferenceGroup screen = settings.getPreferenceScreen();

        assertEquals(AccountActivity.class.getName(), target(find(screen, R.string.account_settings)));
        assertEquals(ConnectionPreferenceActivity.class.getName(), target(find(screen, R.string.conn_pref)));
        assertEquals(NotificationPreferenceActivity.class.getName(),
                target(find(screen, R.string.settings_network_notifications)));

        Preference autoConnect = find(screen, R.string.settings_network_autoconnect);
        // The listener is called directly with the new value. Returning true accepts the change,
        // and UserPref must already hold the value when it returns; setting true then false checks
        // both directions.
        assertTrue(autoConnect.getOnPreferenceChangeListener().onPreferenceChange(autoConnect, Boolean.TRUE));
        assertTrue(UserPref.getInstance(app).isAutoconnect());
        assertTrue(autoConnect.getOnPreferenceChangeListener().onPreferenceChange(autoConnect, Boolean.FALSE));
        assertFalse(UserPref.getInstance(app).isAutoconnect());
    }

    @Test
    public void connectionPreferencesOfferFavouritesAndExcludedNetworks() {
        ConnectionPreferenceActivity prefs = Robolectric.buildActivity(ConnectionPreferenceActivity.class).setup().get();
        PreferenceGroup screen = prefs.getPreferenceScreen();
        assertEquals(FavoriteListActivity.class.getName(), target(find(screen, R.string.favorites_list)));
        assertEquals(ExcludeNetListActivity.class.getName(), target(find(screen, R.string.conn_pref_exclude_net_list)));
    }

    @Test
    public void notificationPreferenceSwitchesAreSaved() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationPreferenceActivity prefs = Robolectric.buildActivity(NotificationPreferenceActivity.class).setup().get();
        Preference general = find(prefs.getPreferenceScreen(), R.string.general_notifications);
        // Turning general notifications off and then on shows that the listener writes both
        // values, not just one of them.
        assertTrue(general.getOnPreferenceChangeListener().onPreferenceChange(general, Boolean.FALSE));
        assertFalse(NotificationSettings.getInstance(app).isGeneralNotificationsEnabled());
        assertTrue(general.getOnPreferenceChangeListener().onPreferenceChange(general, Boolean.TRUE));
        assertTrue(NotificationSettings.getInstance(app).isGeneralNotificationsEnabled());
    }

    @Test
    public void changedCredentialsAreSavedToUserPref() {
        Context app = RuntimeEnvironment.getApplication();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The labels are compared with literal English strings, so the check depends on the
        // default-locale resources.
        assertEquals("User name", ((TextView) account.findViewById(R.id.lblusername)).getText().toString());
        assertEquals("Password", ((TextView) account.findViewById(R.id.lblPassword)).getText().toString());
        // the profile names no domain: the domain field goes with its label
        assertNull(account.findViewById(R.id.EditTextDomain));
        ((EditText) account.findViewById(R.id.EditTextID)).setText("alice");
        ((EditText) account.findViewById(R.id.EditTextPass)).setText("secret");
        account.findViewById(R.id.btnSave).performClick();
        // The looper is idled after the save click so posted work finishes before the stored
        // credentials, the RESULT_OK result and finishing are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice", UserPref.getInstance(app).getUserName());
        assertEquals("secret", UserPref.getInstance(app).getPassword());
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertTrue(account.isFinishing());
    }

    @Test
    public void favouriteNetworkIsAddedOnlyWithAName() {
        FavoriteListActivity favourites = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        // A true result means the activity handled menu item 1024, which should open the add
        // dialog read next.
        assertTrue(shadowOf(favourites).clickMenuItem(1024));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button add = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The add button starts disabled and only entering text enables it, so an empty name can't
        // be added.
        assertFalse(add.isEnabled());
        ((EditText) dialog.findViewById(R.id.textEdit)).setText("CoffeeNet");
        assertTrue(add.isEnabled());
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The added name is read back through a static method of ConnectionUtil2, not through the
        // activity.
        assertTrue(ConnectionUtil2.getPreferredNetworks().contains("CoffeeNet"));

        // the row's remove button drops it again
        TableLayout preferred = (TableLayout) favourites.findViewById(R.id.tbllayout1);
        // The new entry is expected as the table's first row. Its button1 removes it, and the
        // check follows at once with no idle in between.
        preferred.getChildAt(0).findViewById(R.id.button1).performClick();
        assertFalse(ConnectionUtil2.getPreferredNetworks().contains("CoffeeNet"));
    }

    @Test
    public void vpnSettingsShowTheVpnModes() {
        VpnSettingsActivity vpn = Robolectric.buildActivity(VpnSettingsActivity.class).setup().get();
        assertEquals(vpn.getString(R.string.vpn_settings), vpn.getTitle().toString());
        // The two image buttons set the VPN mode in UserPref to 1 and then to 0, and each value is
        // read back straight after its click.
        vpn.findViewById(R.id.imgbtn_ipass).performClick();
        assertEquals(1, UserPref.getInstance(vpn).getVpnMode());
        vpn.findViewById(R.id.imgbtn_vpnondemand).performClick();
        assertEquals(0, UserPref.getInstance(vpn).getVpnMode());
    }
}
