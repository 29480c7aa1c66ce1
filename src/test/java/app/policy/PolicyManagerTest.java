/*
 * Loads policy XML written into the app's Profile directory and checks the answers PolicyManager
 * and SessionLimitController give. Setup clears ConfigManager and both singletons by reflection
 * and initialises the event center, so each test reads only the files it writes. The policy tests
 * initialise the manager and idle the main looper before asking anything. The session test checks
 * the two alarms the profile's limit schedules, then cancels them.
 */
package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.passpoint.policy.ProviderConfig;
import app.passpoint.policy.ServiceCategory;
import app.profile.ConfigManager;

import com.sollevel.events.OMPolicyLoadedEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PolicyManagerTest {
    private Context context;
    private File profile;

    /**
     * Clears a private static field by reflection so the next getInstance builds a new instance.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Writes UTF-8 text into the profile directory, replacing any file of the same name.
     */
    private void write(String name, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(profile, name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ConfigManager.uninitialize();
        setStatic(ConfigManager.class, "profileDir", null);
        setStatic(PolicyManager.class, "instance", null);
        setStatic(SessionLimitController.class, "instance", null);
        EventCenter.getInstance().initialize(context);
        profile = context.getDir("Profile", Context.MODE_PRIVATE);
    }

    @Test
    public void loadsTheGlobalPolicyAndAnswersTheConnectionQuestions() throws Exception {
        // One file holding every section. It has am-i-on timeouts with default 15, one retry and
        // 40 for SlowNet, an SSL rule for Portal and auto-redirect for Hotel. Login error retries
        // cover 17050 globally and 17408 for Hotel, and Plane gets inflight service FLT1 with its
        // captcha off.
        write("GlobalCMPolicy.XML", "<CMPolicy version=\"1\">"
                + "<TimeoutPolicy><Timeout type=\"am-i-on\" default=\"15\"><RetryAttempts><Retry timeout=\"5\"/></RetryAttempts>"
                + "<Network ssid=\"SlowNet\" timeout=\"40\"/></Timeout></TimeoutPolicy>"
                + "<SslErrorPolicy><SslError ssid=\"Portal\" error=\"untrusted\" ignore=\"Yes\"/></SslErrorPolicy>"
                + "<AutoRedirectPolicy><AutoRedirect ssid=\"Hotel\" type=\"am-i-on\" enabled=\"yes\"/></AutoRedirectPolicy>"
                + "<LoginErrorPolicy><Retry type=\"am-i-on\"><Error>17050</Error></Retry><Networks><Network ssid=\"Hotel\">"
                + "<Retry type=\"am-i-on\"><Error>17408</Error></Retry></Network></Networks></LoginErrorPolicy>"
                + "<InflightPolicyV2><AuthServices><Service authMethod=\"FLT1\"><API category=\"ActivateDevice\">"
                + "<UrlEntry url=\"http://localhost/activate\" useragent=\"ua\"/></API></Service></AuthServices>"
                + "<Networks><Network ssid=\"Plane\"><SupportedServices><ServiceV2><AuthMethod>FLT1</AuthMethod>"
                + "<ShowCaptcha>Off</ShowCaptcha></ServiceV2></SupportedServices></Network></Networks></InflightPolicyV2>"
                + "</CMPolicy>");
        // Collects load events to check the policy is announced exactly once.
        final List<OMPolicyLoadedEvent> loaded = new ArrayList<>();
        EventCenter.getInstance().subscribe(OMPolicyLoadedEvent.class, new OMEventReceiver<OMPolicyLoadedEvent>() {
            @Override
            public void onEvent(OMPolicyLoadedEvent event) {
                loaded.add(event);
            }
        });

        PolicyManager policies = PolicyManager.getInstance();
        policies.initialize(context, null);
        // Idling the main looper lets queued load work and its event run before the checks.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, loaded.size());
        assertEquals(40, policies.getTimeout("SlowNet", TimeoutPolicy.TimeoutType.AM_I_ON).getDefaultTimeout());
        // An SSID with no entry falls back to the type's default of 15 and its single retry. A
        // type with no Timeout element returns null, not a default.
        TimeoutPolicy.Timeout fallback = policies.getTimeout("Other", TimeoutPolicy.TimeoutType.AM_I_ON);
        assertEquals(15, fallback.getDefaultTimeout());
        assertEquals(1, fallback.getRetryAttempts());
        assertNull(policies.getTimeout("Other", TimeoutPolicy.TimeoutType.AUTH_POST_CRED));
        // Only the error type listed for Portal is ignored; another type on the same SSID is not.
        assertTrue(policies.shouldProcessError("Portal", SslPolicy.SslErrorType.UNTRUSTED));
        assertFalse(policies.shouldProcessError("Portal", SslPolicy.SslErrorType.EXPIRED));
        assertTrue(policies.isAutoRedirectEnabled("Hotel", GlobalRedirectPolicy.RedirectType.AM_I_ON));
        assertFalse(policies.isAutoRedirectEnabled("Elsewhere", GlobalRedirectPolicy.RedirectType.AM_I_ON));
        // The global 17050 rule applies to any SSID. Hotel adds 17408, which other SSIDs do not
        // get.
        assertTrue(policies.isAmIonRequired("Elsewhere", 17050));
        assertTrue(policies.isAmIonRequired("Hotel", 17408));
        assertFalse(policies.isAmIonRequired("Elsewhere", 17408));
        List<ProviderConfig> services = policies.getAuthServices("Plane");
        assertEquals(1, services.size());
        assertEquals("FLT1", services.get(0).authMethod);
        // ShowCaptcha Off gives enabled false. The API entry is found by the category given in the
        // AuthServices block for FLT1.
        assertFalse(services.get(0).enabled);
        assertEquals("http://localhost/activate", services.get(0).getApi(ServiceCategory.ActivateDevice).url);
        // An SSID without an inflight entry gets an empty list rather than null.
        assertTrue(policies.getAuthServices("Elsewhere").isEmpty());
    }

    @Test
    public void eachNetworkKeepsItsOwnRetries() throws Exception {
        // Each network has its own retry list of one entry. Lounge has a network entry with no
        // Retry, and Hotel pairs 17408 with am-i-on and 17050 with type none. This file has no
        // global login rule.
        write("GlobalCMPolicy.XML", "<CMPolicy version=\"1\"><TimeoutPolicy><Timeout type=\"am-i-on\" default=\"15\">"
                + "<Network ssid=\"NetA\" timeout=\"20\"><RetryAttempts><Retry timeout=\"5\"/></RetryAttempts></Network>"
                + "<Network ssid=\"NetB\" timeout=\"30\"><RetryAttempts><Retry timeout=\"7\"/></RetryAttempts></Network>"
                + "</Timeout></TimeoutPolicy><LoginErrorPolicy><Networks><Network ssid=\"Lounge\"/>"
                + "<Network ssid=\"Hotel\"><Retry type=\"am-i-on\"><Error>17408</Error></Retry>"
                + "<Retry type=\"none\"><Error>17050</Error></Retry></Network></Networks></LoginErrorPolicy></CMPolicy>");

        PolicyManager policies = PolicyManager.getInstance();
        policies.initialize(context, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // Both networks report one retry, so NetB's list is not added to NetA's.
        assertEquals(1, policies.getTimeout("NetA", TimeoutPolicy.TimeoutType.AM_I_ON).getRetryAttempts());
        assertEquals(1, policies.getTimeout("NetB", TimeoutPolicy.TimeoutType.AM_I_ON).getRetryAttempts());
        assertTrue(policies.isAmIonRequired("Hotel", 17408));
        // 17050 under type none does not require am-i-on, and Lounge's empty entry does not take
        // on Hotel's 17408 rule.
        assertFalse(policies.isAmIonRequired("Hotel", 17050));
        assertFalse(policies.isAmIonRequired("Lounge", 17408));
    }

    @Test
    public void theSessionLimitFromTheProfileSetsTheWarningAndEndAlarms() throws Exception {
        write("CMPolicy.xml", "<CMPolicy><Policy><ActionList><Method Name=\"WarnSessionTimeout\">"
                + "<Parameter Name=\"SessionTimeout\">01:00:00</Parameter>"
                + "<Parameter Name=\"WarnBefore\">00:05:00</Parameter></Method></ActionList></Policy></CMPolicy>");
        // ConfigManager is created first so the controller reads the CMPolicy just written.
        ConfigManager.getInstance(context);
        SessionLimitController limits = SessionLimitController.getInstance(context);
        assertTrue(limits.isTimeoutEnabled());

        // now is read before startControl; the exact sums below hold only if elapsed time does not
        // move between this read and the scheduling.
        long now = SystemClock.elapsedRealtime();
        limits.startControl(null, true);

        assertTrue(limits.isSessionControlRunning());
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            times.add(alarm.getTriggerAtMs());
        }
        // End alarm at now + 3600000 ms, the 01:00:00 limit. Warning at now + 3300000 ms, which is
        // 3600000 less the 300000 ms of the 00:05:00 warn time.
        assertTrue(times.contains(now + 3600000L));
        assertTrue(times.contains(now + 3300000L));

        // Cancelling must remove both alarms, leaving none scheduled.
        limits.cancelAlert();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
