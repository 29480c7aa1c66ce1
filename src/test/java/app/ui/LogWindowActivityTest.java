/*
 * Writes one line through Logger, flushes it, opens LogWindowActivity and checks that the view
 * nested inside its container shows that line.
 */
package app.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.Logger;

import com.fendaTro.OpenMobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogWindowActivityTest {

    @Test
    public void logWindowShowsTheLog() {
        Application app = RuntimeEnvironment.getApplication();
        Logger.createInstance(app, false);
        Logger.i("OM.LogWindowTest", "hello from the log");
        // Flushed before the activity is built, so the line is already stored when the window
        // reads the log.
        Logger.flush();

        LogWindowActivity activity = Robolectric.buildActivity(LogWindowActivity.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.container);
        // The container's first child is a ScrollView, and the ScrollView's first child is the
        // TextView that holds the text.
        View shown = ((ScrollView) container.getChildAt(0)).getChildAt(0);

        assertTrue(((TextView) shown).getText().toString().contains("hello from the log"));
    }
}
