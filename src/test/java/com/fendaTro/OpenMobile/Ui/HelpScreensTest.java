/*
 * Drives the help area's screens under Robolectric. HelpActivity's list rows are clicked by their
 * label text and the started intents are checked. The tour, about, legal, more-info, imprint and
 * FAQ screens are built from those intents or from intents made by hand. Reporting a problem
 * starts its mail chooser only after the click has returned, so those tests poll. One of them
 * holds the DeviceSnapshot class monitor so that a second report arrives while the first is still
 * being sent.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.TestSupport;
import app.profile.ConfigManager;
import app.util.DeviceSnapshot;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /**
     * Clicks the help row whose item equals the label of labelId and returns the next activity the
     * help screen started, which is null when the item starts nothing at once; a missing label
     * fails the test.
     */
    private static Intent chooseHelpItem(HelpActivity help, int labelId) {
        HelpActivity.HelpFragment fragment = (HelpActivity.HelpFragment)
                help.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getListView();
        String label = help.getString(labelId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                // The row view is passed as null; position and id are both the row index.
                list.performItemClick(null, i, i);
                return shadowOf(help).getNextStartedActivity();
            }
        }
        throw new AssertionError("no help item " + label);
    }

    @Test
    public void helpItemsOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent coach = chooseHelpItem(help, R.string.help_interface_help);
        assertEquals(CoachScreenActivity.class.getName(), coach.getComponent().getClassName());

        // The report item's returned intent is ignored; its chooser is polled for on the
        // application's started activities for up to 10 seconds instead.
        chooseHelpItem(help, R.string.help_report_problem);
        Intent mail = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (mail == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Read from the application's shadow, not the activity's.
            mail = shadowOf(app).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(mail);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // The chooser wraps the send intent, a zip attachment addressed to the app's help address.
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertEquals(UiUtil.getHelpAddress(app), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void reportingAProblemAgainWhileItIsSentLeavesNoProgressBehind() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the first send waits on the device snapshot while the user taps again
        synchronized (DeviceSnapshot.class) {
            chooseHelpItem(help, R.string.help_report_problem);
            TestSupport.waitFor(() -> {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if ("OM.LogHelper.SendLogs".equals(t.getName()) && t.getState() == Thread.State.BLOCKED) {
                        return true;
                    }
                }
                return false;
            });
            chooseHelpItem(help, R.string.help_report_problem);
            // Runs the second tap's main-thread work before the monitor is released at the end of
            // the block.
            shadowOf(Looper.getMainLooper()).idle();
        }
        FragmentManager fm = help.getSupportFragmentManager();
        // After the release, the dialog tagged OM.DialogHelper must go away rather than stay
        // behind from either tap.
        TestSupport.waitFor(() -> fm.findFragmentByTag("OM.DialogHelper") == null);
        assertNull(fm.findFragmentByTag("OM.DialogHelper"));
    }

    @Test
    public void tourAboutAndLegalScreensShow() {
        TakeATourActivity tour = Robolectric.buildActivity(TakeATourActivity.class).setup().get();
        ViewPager pager = (ViewPager) tour.findViewById(R.id.view_pager);
        // The pager's page count must match the activity's own slide total.
        assertEquals(TakeATourActivity.getTotalNoOfSlides(), pager.getAdapter().getCount());
        // Idled before the counter is read so that posted page setup has run.
        shadowOf(Looper.getMainLooper()).idle();
        TextView page = (TextView) pager.findViewById(R.id.currentPageTextView);
        assertEquals("1", page.getText().toString());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_legal).performClick();
        Intent legal = shadowOf(about).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), legal.getComponent().getClassName());
        about.findViewById(R.id.about_more_info).performClick();
        Intent moreInfo = shadowOf(about).getNextStartedActivity();
        assertEquals(MoreInfoActivity.class.getName(), moreInfo.getComponent().getClassName());

        // The legal screen only has to build from the started intent without failing.
        Robolectric.buildActivity(LegalActivity.class, legal).setup();
        MoreInfoActivity info = Robolectric.buildActivity(MoreInfoActivity.class, moreInfo).setup().get();
        TextView directories = (TextView) info.findViewById(R.id.moreinfo_directory);
        assertTrue(directories.getText().toString().startsWith(info.getString(R.string.moreinfo_directory)));

        // Pageview 2 must open the data-privacy page, whose string becomes the activity title.
        Intent privacy = new Intent(RuntimeEnvironment.getApplication(), ImprintDataPrivacyActivity.class)
                .putExtra("Pageview", 2);
        ImprintDataPrivacyActivity imprint = Robolectric.buildActivity(ImprintDataPrivacyActivity.class, privacy)
                .setup().get();
        assertEquals(imprint.getString(R.string.option_data_privacy), imprint.getTitle().toString());
    }

    @Test
    public void faqShowsTheProfileHelpFile() throws Exception {
        // Called first so that the profile path read next is set up for this application.
        ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        // A help file for en-US with one question and answer; the FAQ list must show exactly that
        // one row.
        FileOutputStream out = new FileOutputStream(new File(ConfigManager.getProfilePath(), "Help-en-US.xml"));
        out.write("<Help><HelpItem><Question>Why?</Question><Answer>Because.</Answer></HelpItem></Help>".getBytes("UTF-8"));
        out.close();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent faq = chooseHelpItem(help, R.string.help_faq);
        assertEquals(FAQActivity.class.getName(), faq.getComponent().getClassName());
        FAQActivity screen = Robolectric.buildActivity(FAQActivity.class, faq).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.faq_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Why?", ((TextView) row.findViewById(R.id.question)).getText().toString());
        assertEquals("Because.", ((TextView) row.findViewById(R.id.answer)).getText().toString());
    }
}
