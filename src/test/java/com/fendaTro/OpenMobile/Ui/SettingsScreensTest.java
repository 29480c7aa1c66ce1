package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import app.profile.ApplicationPrefs;
import app.profile.UserPref;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.support.NotificationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = UiTestApp.class)
public class SettingsScreensTest {

    private static Preference find(PreferenceGroup group, int titleId) {
        String title = RuntimeEnvironment.getApplication().getString(titleId);
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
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
        assertNotNull(preference);
        return preference.getIntent().getComponent().getClassName();
    }

    @Test
    public void settingsLeadToTheirScreensAndAutoConnectIsSaved() {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup().get();
        PreferenceGroup screen = settings.getPreferenceScreen();

        assertEquals(AccountActivity.class.getName(), target(find(screen, R.string.account_settings)));
        assertEquals(ConnectionPreferenceActivity.class.getName(), target(find(screen, R.string.conn_pref)));
        assertEquals(NotificationPreferenceActivity.class.getName(),
                target(find(screen, R.string.settings_network_notifications)));

        Preference autoConnect = find(screen, R.string.settings_network_autoconnect);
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
        assertTrue(general.getOnPreferenceChangeListener().onPreferenceChange(general, Boolean.FALSE));
        assertFalse(NotificationSettings.getInstance(app).isGeneralNotificationsEnabled());
        assertTrue(general.getOnPreferenceChangeListener().onPreferenceChange(general, Boolean.TRUE));
        assertTrue(NotificationSettings.getInstance(app).isGeneralNotificationsEnabled());
    }
}
