/*
 * Opens the hotspot's screens after a service start that stops at its licence check. The blackhole
 * dialog test registers a local receiver, presses the forget button and expects the disconnect
 * result with the activity finishing. The settings test opens each settings screen and the rating
 * screen, then checks a preference, a stored default and a dialog title.
 */
package com.ixvirio.hotspot.bha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceActivity;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotRatingActivity;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.UsageSummary;
import com.ixvirio.hotspot.service.UsageSummarySettingsActivity;
import com.ixvirio.hotspot.service.VenueMessage;
import com.ixvirio.hotspot.service.VenueMessageSettingsActivity;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HotspotScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the log file name first, then creates the service for the setup it does before its
     * licence check; the RuntimeException for a missing licence is expected.
     */
    @Before
    public void startServiceUpToItsLicenceCheck() {
        Hotspot.hotspotSetLogFileName(context, HotspotService.appLogFileName);
        try {
            Robolectric.buildService(HotspotService.class).create();
        } catch (RuntimeException refused) {
            // no licence: the service stops after setting up its policy
        }
    }

    @Test
    public void blackholeDialogReportsTheUsersChoice() {
        // A one-element array so the receiver can write it; -1 means no result was received.
        final int[] result = {-1};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result[0] = intent.getIntExtra(Blackhole.NOTIFICATION_EXTRA, -1);
            }
        }, new IntentFilter(Blackhole.NOTIFICATION_RESULT));

        Intent intent = new Intent(context, BlackholeActivity.class)
                .putExtra("ssid", CoreUtils.hexString("CafeNet"));
        BlackholeActivity activity = Robolectric.buildActivity(BlackholeActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The button id is looked up by resource name through ResourceHelper rather than from an R
        // field.
        Button forget = (Button) dialog.findViewById(ResourceHelper.getId(context, "hotspot_buttonForgetHotspot"));
        forget.performClick();
        // Local broadcasts are delivered through the main looper, so the receiver runs only after
        // this idle.
        ShadowLooper.idleMainLooper();

        assertEquals(Blackhole.NOTIFICATION_RESULT_DISCONNECT, result[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAndRatingScreensOpenWithTheirResources() {
        PreferenceActivity blackhole = Robolectric.buildActivity(BlackholeSettingsActivity.class).setup().get();
        assertNotNull(blackhole.findPreference("blackhole_clear_signin"));

        Robolectric.buildActivity(UsageSummarySettingsActivity.class).setup();
        // The default passed is false, so true here means opening the screen stored true for the
        // monthly summary.
        assertTrue(context.getSharedPreferences(UsageSummary.SETTINGS_BUNDLE, Context.MODE_PRIVATE)
                .getBoolean(UsageSummary.KEY_USAGE_SUMMARY_MONTHLY, false));

        PreferenceActivity venue = Robolectric.buildActivity(VenueMessageSettingsActivity.class).setup().get();
        assertNotNull(venue.findPreference(VenueMessage.KEY_VENUE_MESSAGE_ENABLED));

        Robolectric.buildActivity(HotspotRatingActivity.class).setup();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rating);
        // The title must match the string resource of that name.
        assertEquals(ResourceHelper.getString(context, "rating_dialog_title"),
                org.robolectric.Shadows.shadowOf(rating).getTitle().toString());
    }
}
