/*
 * Reports three mobile-online events with rising receive totals, then shuts down, then reads the
 * month's stored MDS usage. After that it saves a limit in UsageLimitActivity and counts the
 * usage-alert broadcasts sent.
 */
package app.usage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.connect.model.ConnectivityState;
import app.events2.EventCenter;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.UsageLimitActivity;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMShutdownEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Mobile traffic is metered from the app's start, before any usage screen opens: it counts when
 * the user then sets a limit it already passed.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageFromStartTest {
    /**
     * The receive total is set before the broadcast, so the meter reads the new figure when it
     * handles the event. Idling then runs that handling.
     */
    private static void mobileOnline(int totalBytes) {
        ShadowTrafficStats.setTotalRxBytes(totalBytes);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectivityState.ONLINE, "mobile"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usageBeforeAnyScreenIsRecordedAndAlertsOnTheLimit() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Totals 1000, 21000 and 41000 give 20000 plus 20000. The expected 40000 is the last total
        // minus the first, so the first reading only sets the baseline.
        mobileOnline(1000);
        mobileOnline(21000);
        mobileOnline(41000);
        // The shutdown event is sent before reading the usage, so the metered amount has been
        // stored by the time it is read.
        EventCenter.getInstance().broadcast(new OMShutdownEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40000, UsageHelper.getInstance(application).getCurrentMonthUsage("MDS"));

        // a limit of 0.01 MB, which the recorded usage passed
        UsageLimitActivity limits = Robolectric.buildActivity(UsageLimitActivity.class).setup().get();
        ((CheckBox) limits.findViewById(R.id.mds_limit_checkbox)).setChecked(true);
        ((EditText) limits.findViewById(R.id.mds_limit)).setText("0.01");
        ((Spinner) limits.findViewById(R.id.mds_unit)).setSelection(0);
        ((Button) limits.findViewById(R.id.start_date_button)).setText("1");
        limits.findViewById(R.id.btnLimitSave).performClick();
        int alerts = 0;
        // Every broadcast the application sent is scanned. Exactly one must be a usage alert, and
        // it must carry 100 in its threshold extra.
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if (UsageCap.ACTION_USAGE_ALERT.equals(intent.getAction())) {
                assertEquals(100, intent.getIntExtra("threshold", 0));
                alerts++;
            }
        }
        assertEquals(1, alerts);
    }
}
