/*
 * Drives three limit-related screens under Robolectric with App as the application: the
 * session-limit activity's warning dialog, the usage-limit form that writes into UserPref, and the
 * suspension intent that App builds, which leads to the suspended screen and then to
 * NetworksActivity. Each test builds its activity through setup(), so the whole create, start and
 * resume sequence has run before any view or dialog is touched.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import app.profile.UserPref;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.view.AcaUserSuspendedActivitiy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class LimitScreensTest {

    @Test
    public void sessionLimitWarningShowsItsDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs onCreate through onResume, so the dialog is already showing when it is read
        // below and no further call is needed.
        SessionLimitActivity activity = Robolectric.buildActivity(SessionLimitActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The expected title is the nl_ipass_message format string with the entity_name string
        // substituted. A change to either resource or to the placeholder breaks this check.
        assertEquals(String.format(app.getString(R.string.nl_ipass_message), app.getString(R.string.entity_name)),
                shadowOf(dialog).getTitle().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work queued by the button click run before isFinishing is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usageLimitIsSaved() {
        Application app = RuntimeEnvironment.getApplication();
        UsageLimitActivity activity = Robolectric.buildActivity(UsageLimitActivity.class).setup().get();

        ((CheckBox) activity.findViewById(R.id.mds_limit_checkbox)).setChecked(true);
        ((EditText) activity.findViewById(R.id.mds_limit)).setText("250");
        ((Button) activity.findViewById(R.id.start_date_button)).setText("5");
        // Saving with the box ticked should store 250 as a float limit, turn the warning on and
        // keep the start date taken from the button's text "5" as the int 5. The float is compared
        // within 0.001.
        activity.findViewById(R.id.btnLimitSave).performClick();

        UserPref prefs = UserPref.getInstance(app);
        assertEquals(250f, prefs.getMdsUsageLimit(), 0.001f);
        assertTrue(prefs.isMdsUsageWarningEnabled());
        assertEquals(5, prefs.getMdsUsageStartDate());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acaSuspensionOpensTheSuspendedScreen() {
        App app = (App) RuntimeEnvironment.getApplication();
        // handleUserSuspendedInActivated returns the intent instead of starting it, so its
        // component is checked first and the same intent is then handed to the built activity.
        Intent intent = app.handleUserSuspendedInActivated();
        assertEquals(AcaUserSuspendedActivitiy.class.getName(), intent.getComponent().getClassName());

        AcaUserSuspendedActivitiy screen = Robolectric.buildActivity(AcaUserSuspendedActivitiy.class, intent).setup().get();
        screen.findViewById(R.id.aca_btn_ok).performClick();

        // The OK button's effect is read as the next started activity recorded by the shadow,
        // since nothing is launched for real.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(NetworksActivity.class.getName(), next.getComponent().getClassName());
    }
}
