package app.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.events2.EventCenter;
import app.profile.UserPref;
import app.usage3.NetworkUsageStore;
import app.usage3.UsageByAppHelper;
import app.util.ModelData;

import java.util.ArrayList;
import java.util.List;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageHelperTest {

    /** The stores are singletons: each test starts them on its own application. */
    @Before
    public void resetSingletons() throws Exception {
        Class<?>[] singletons = { UsageHelper.class, NetworkUsageStore.class, UsageByAppHelper.class,
                app.usage3.RecentConnectionHelper.class };
        for (Class<?> singleton : singletons) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static ArrayList<ProcessDataUsage> apps(long mail, long browser) {
        ArrayList<ProcessDataUsage> list = new ArrayList<ProcessDataUsage>();
        list.add(new ProcessDataUsage("now", "Mail", "com.example.mail", 11, mail, 0));
        list.add(new ProcessDataUsage("now", "Browser", "com.example.browser", 12, 0, browser));
        return list;
    }

    private static List<Intent> usageAlerts(Application app) {
        List<Intent> alerts = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (UsageCap.ACTION_USAGE_ALERT.equals(intent.getAction())) {
                alerts.add(intent);
            }
        }
        return alerts;
    }

    @Test
    public void billingPeriodUsageComesFromTheStoresAndAlertFiresPastTheLimit() {
        Application app = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(app);
        String today = BillingDates.getCurrentDateString();

        // Wi-Fi and mobile traffic of today, counted from the cumulative counters.
        NetworkUsageStore networkStore = NetworkUsageStore.getInstance(app);
        networkStore.setLastWifiCounters(new DataUsage(0, 0));
        networkStore.setLastMdsCounters(new DataUsage(0, 0));
        networkStore.updateCounters(new DataUsage(1000, 2000), new DataUsage(3000, 4000));
        networkStore.handleTimeBoundary(today);

        // Per-app traffic of today: the difference from the start of the period.
        UsageByAppHelper appStore = UsageByAppHelper.getInstance(app);
        appStore.handleTimeBoundary(today, apps(0, 0));
        appStore.updateCounters(apps(6000, 2000));
        appStore.handleTimeBoundary(today, apps(6000, 2000));

        // A mobile limit of 10000 bytes with warnings on, billing from the 1st.
        UserPref prefs = UserPref.getInstance(app);
        prefs.setUsageStartDate(1);
        prefs.setMdsUsageUnit(1);
        prefs.setMdsUsageLimit(10000f);
        prefs.setMdsUsageWarningEnabled(true);

        UsageHelper helper = UsageHelper.getInstance(app);
        helper.refreshData();
        ModelData data = helper.getData();

        assertEquals(7000, data.firstLocation.getTotalBytes());
        assertEquals(3000, data.secondLocation.getTotalBytes());
        assertEquals(2, data.accessPoints.size());
        // App usage is scaled to the Wi-Fi plus mobile total of 10000 bytes.
        assertEquals("Mail", data.accessPoints.get(0).getName());
        assertEquals(7500, data.accessPoints.get(0).getUsage());
        assertEquals("Browser", data.accessPoints.get(1).getName());
        assertEquals(2500, data.accessPoints.get(1).getUsage());

        // 7000 of 10000 bytes used: no alert yet.
        helper.setMdsCapParams(true, prefs.getMdsUsageLimitBytes(), 1, true);
        assertTrue(usageAlerts(app).isEmpty());

        // 3500 more mobile bytes pass the limit; the alert is sent once.
        helper.setLastMdsCounters(new DataUsage(0, 0));
        helper.process(null, new DataUsage(0, 3500));
        helper.process(null, new DataUsage(0, 3600));
        List<Intent> alerts = usageAlerts(app);
        assertEquals(1, alerts.size());
        assertEquals(100, alerts.get(0).getIntExtra("threshold", 0));
        assertEquals(app.getPackageName(), alerts.get(0).getPackage());
    }
}
