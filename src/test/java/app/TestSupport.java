/*
 * Resets the app's static singletons through reflection, so that each Robolectric test builds them
 * again on its own application. It also gives small helpers: one writes profile files, one
 * searches recorded request texts, and one pumps the main looper until a condition holds. start
 * and dropSingletons clear the same state. start also initializes the event center and the logger
 * with the given context, so it belongs at the very beginning of a test.
 */
package app;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.events2.EventCenter;
import app.profile.ConfigManager;
import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Shadows;

/**
 * Set-up shared by the tests: the singletons of an earlier test (and the event receivers they
 * subscribed) are dropped, so each test starts the parts afresh on its own application.
 */
public class TestSupport {
    /**
     * Every class in singletons must declare a static field named exactly instance, or
     * getDeclaredField throws NoSuchFieldException and the set-up fails.
     */
    public static void start(Context context, Class<?>... singletons) throws Exception {
        // Clearing the broadcast manager's cached singleton means its next getInstance builds one
        // for this test's application.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        EventCenter.getInstance().initialize(context);
        Logger.createInstance(context, false);
        for (Class<?> claz : singletons) {
            setStatic(claz, "instance", null);
        }
        ConfigManager.uninitialize();
        // the profile folder of an earlier test's application
        setStatic(ConfigManager.class, "profileDir", null);
    }

    /**
     * Drops the singletons (and the profile) that the app's start made, so that the next getInstance
     * makes them afresh with this test's application and profile files.
     */
    public static void dropSingletons(Class<?>... singletons) throws Exception {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // With no classes passed, only the broadcast manager and the configuration are reset.
        for (Class<?> claz : singletons) {
            setStatic(claz, "instance", null);
        }
        ConfigManager.uninitialize();
        setStatic(ConfigManager.class, "profileDir", null);
    }

    public static void write(File dir, String name, String text) throws IOException {
        // mkdirs also makes missing parent folders; its false result when the folder already
        // exists is ignored.
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    public static void setStatic(Class<?> claz, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on claz itself, not inherited ones; the null
        // target below works because the field is static.
        Field field = claz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Whether any of the texts (requests a test server recorded) contains part.
     */
    public static boolean anyContains(List<String> texts, String part) {
        for (String text : texts) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper (where the events are delivered) until condition holds, for up to 10 s.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 000 ms from now. The condition is checked before each idle, so a
        // condition that is already true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling runs every task already queued on the main looper. The 20 ms sleep gives
            // background threads time between rounds.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
