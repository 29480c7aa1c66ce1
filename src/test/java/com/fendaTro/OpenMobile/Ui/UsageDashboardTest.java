/*
 * Fills the usage stores with one day of known traffic and sets a mobile limit. It then opens the
 * usage dashboard and checks the meter, the total and the per-app list it shows. The values are
 * traced through below: Wi-Fi 1000 + 2000 = 3000 and mobile 3000 + 4000 = 7000 give a total of
 * 10000, and Mail 6000 of 8000 app bytes gives 75%.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.profile.UserPref;
import app.usage.BillingDates;
import app.usage.DataUsage;
import app.usage.ProcessDataUsage;
import app.usage.UsageHelper;
import app.usage3.NetworkUsageStore;
import app.usage3.UsageByAppHelper;

import com.fendaTro.OpenMobile.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageDashboardTest {

    /**
     * Two app rows: Mail's count goes in the fifth argument and Browser's in the sixth, with the
     * other one zero.
     */
    private static ArrayList<ProcessDataUsage> apps(long mail, long browser) {
        ArrayList<ProcessDataUsage> list = new ArrayList<ProcessDataUsage>();
        list.add(new ProcessDataUsage("now", "Mail", "com.example.mail", 11, mail, 0));
        list.add(new ProcessDataUsage("now", "Browser", "com.example.browser", 12, 0, browser));
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsBillingPeriodUsage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String today = BillingDates.getCurrentDateString();

        // Today's traffic in the stores: Wi-Fi 3000 and mobile 7000 bytes, Mail 6000 and Browser 2000.
        NetworkUsageStore networkStore = NetworkUsageStore.getInstance(app);
        // Zeroed last counters make the whole of the next counter update count as new traffic.
        networkStore.setLastWifiCounters(new DataUsage(0, 0));
        networkStore.setLastMdsCounters(new DataUsage(0, 0));
        networkStore.updateCounters(new DataUsage(1000, 2000), new DataUsage(3000, 4000));
        networkStore.handleTimeBoundary(today);
        UsageByAppHelper appStore = UsageByAppHelper.getInstance(app);
        // The zero baseline at today's boundary means the later 6000 and 2000 are counted in full
        // as today's per-app traffic.
        appStore.handleTimeBoundary(today, apps(0, 0));
        appStore.updateCounters(apps(6000, 2000));
        appStore.handleTimeBoundary(today, apps(6000, 2000));

        // A mobile limit of 10000 bytes with warnings on, billing from the 1st.
        UserPref prefs = UserPref.getInstance(app);
        // Billing from day 1 of the month puts today inside the current period, so today's traffic
        // is included.
        prefs.setUsageStartDate(1);
        prefs.setMdsUsageUnit(1);
        prefs.setMdsUsageLimit(10000f);
        prefs.setMdsUsageWarningEnabled(true);

        // The screen as the menu opens it; it refreshes its data in the background and shows it.
        UsageDashboard screen = Robolectric.buildActivity(UsageDashboard.class,
                new Intent(app, UsageDashboard.class)).setup().get();
        TextView total = (TextView) screen.findViewById(R.id.total_usage);
        // The expected text is built with the app's own formatter, so the check does not depend on
        // its units or rounding.
        String expectedTotal = UsageHelper.getBytesString(10000);
        // The screen loads its data off the main thread, so this polls up to 200 × 50 ms = 10 s,
        // idling the main looper each time.
        for (int i = 0; i < 200 && !expectedTotal.equals(total.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The meter shows mobile usage, the total Wi-Fi plus mobile, the list each app's share.
        assertEquals(UsageHelper.getBytesString(7000), text(screen.getWindow().getDecorView(), R.id.usage_meter_usage_id));
        assertEquals(expectedTotal, total.getText().toString());
        ListView appList = (ListView) screen.findViewById(R.id.usage_app_list);
        ListAdapter rows = appList.getAdapter();
        assertEquals(2, rows.getCount());
        View first = rows.getView(0, null, appList);
        assertEquals("Mail", text(first, R.id.app_name));
        // The shares are taken of the app total only: 6000 / (6000 + 2000) = 75%, and 2000 / 8000
        // = 25% for Browser.
        assertEquals("75%", text(first, R.id.app_usage_amount));
        View second = rows.getView(1, null, appList);
        assertEquals("Browser", text(second, R.id.app_name));
        assertEquals("25%", text(second, R.id.app_usage_amount));

    }
}
