/*
 * Robolectric tests of the navigation drawer. Each test writes an activation state to
 * ApplicationPrefs and then builds a HelpActivity. It reads the drawer's menu labels from the
 * ExpandableListView adapter and clicks entries to see which activity start gets recorded. The
 * helpers share one path: drawerMenu finds the list, items flattens its labels, and
 * chooseSecondaryItem clicks within group 1. Two tests also write profile XML into ConfigManager's
 * profile path and call ConfigManager.uninitialize, so the next use of the profile reads those
 * files.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.EntitlementsParser;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.sollevel.entitlements.EntitlementStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    /**
     * Takes the first child of the navigation_drawer container as the menu. If that child is not
     * an ExpandableListView, the cast throws ClassCastException.
     */
    private static ExpandableListView drawerMenu(BaseActivity activity) {
        ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.navigation_drawer);
        return (ExpandableListView) drawer.getChildAt(0);
    }

    /**
     * Collects the children of every group in group order and leaves out the group labels. An
     * index in the result equals a child position only within group 0: with 4 children in group 0,
     * index 5 is child 1 of group 1.
     */
    private static List<String> items(ExpandableListView menu) {
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        List<String> items = new ArrayList<String>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                items.add((String) adapter.getChild(g, c));
            }
        }
        return items;
    }

    /**
     * The state is written before the activity is built, so setup() already sees it when it fills
     * the drawer. Each call builds a new activity.
     */
    private static HelpActivity screenInState(int state) {
        ApplicationPrefs.getInstance(RuntimeEnvironment.getApplication()).setActivatedState(state);
        return Robolectric.buildActivity(HelpActivity.class).setup().get();
    }

    /**
     * Searches only the second group (index 1). On a match it expands that group, so the child
     * gets a row in the flat list, and clicks that row. It returns the next recorded started
     * intent, or null if the click started nothing. A label with no matching child fails the test
     * with an AssertionError.
     */
    private static Intent chooseSecondaryItem(BaseActivity activity, String label) {
        ExpandableListView menu = drawerMenu(activity);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        for (int c = 0; c < adapter.getChildrenCount(1); c++) {
            if (label.equals(adapter.getChild(1, c))) {
                menu.expandGroup(1);
                // The packed (group 1, child c) position is converted to a flat row. The view
                // argument is null and the id passed is c.
                menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, c)), c);
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    @Test
    public void drawerFollowsActivationStateAndOpensScreens() {
        App app = (App) RuntimeEnvironment.getApplication();
        String home = app.getString(R.string.option_home);
        String activate = app.getString(R.string.option_activate_settings);
        String settings = app.getString(R.string.settings);
        String help = app.getString(R.string.option_help);

        // State 0 must hide the home item and still offer help.
        List<String> notActivated = items(drawerMenu(screenInState(0)));
        assertFalse(notActivated.contains(home));
        assertTrue(notActivated.contains(help));

        // State 1 offers home and activate but not settings; state 3 offers home but neither
        // activate nor settings.
        List<String> defaults = items(drawerMenu(screenInState(1)));
        assertTrue(defaults.contains(home));
        assertTrue(defaults.contains(activate));
        assertFalse(defaults.contains(settings));

        List<String> suspended = items(drawerMenu(screenInState(3)));
        assertTrue(suspended.contains(home));
        assertFalse(suspended.contains(activate));
        assertFalse(suspended.contains(settings));

        // Only state 2 offers settings without activate, so this is the screen used for the click
        // check.
        HelpActivity complete = screenInState(2);
        ExpandableListView menu = drawerMenu(complete);
        assertTrue(items(menu).contains(settings));
        assertFalse(items(menu).contains(activate));

        // choosing Settings in the second group opens the settings screen
        Intent started = chooseSecondaryItem(complete, settings);
        assertEquals(SettingsPreferenceActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void hotspotItemStartsNothingOnceTheFinderIsNoLongerOffered() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        HelpActivity screen = screenInState(2);
        ExpandableListView menu = drawerMenu(screen);
        // The index comes from the flattened list. The assertion below confirms it falls inside
        // group 0, where it is also the child position.
        int hotspot = items(menu).indexOf(app.getString(R.string.option_hotspot_finder));
        assertTrue(hotspot >= 0 && hotspot < menu.getExpandableListAdapter().getChildrenCount(0));
        // a profile update then gives a web-based finder address the app cannot open
        FileWriter engine = new FileWriter(new File(ConfigManager.getProfilePath(), "Engine.xml"));
        engine.write("<Engine><HotspotFinder><WebBased><HotspotFinderURL>hs.io</HotspotFinderURL></WebBased></HotspotFinder></Engine>");
        engine.close();
        ConfigManager.uninitialize();

        // Group 0 is expanded first so that the hotspot child has a flat position to click.
        menu.expandGroup(0);
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, hotspot)), hotspot);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void subscriptionsItemListsTheStoredEntitlements() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // ConfigManager is initialised before getProfilePath is used to place Entitlements.xml,
        // which turns entitlements on.
        ConfigManager.getInstance(app);
        FileOutputStream out = new FileOutputStream(new File(ConfigManager.getProfilePath(), "Entitlements.xml"));
        out.write("<Entitlements enabled=\"true\"/>".getBytes("UTF-8"));
        out.close();
        ConfigManager.uninitialize(); // the next use loads the profile again, as after an update
        // Parses one entitlement titled Terrestrial. Its start lies in the past and its expiry far
        // in the future.
        EntitlementsParser parser = new EntitlementsParser();
        parser.readXML(new ByteArrayInputStream(("<ActivationData><Result><Entitlements><Entitlement>"
                + "<title>Terrestrial</title><networkPacksValue>2</networkPacksValue>"
                + "<startedAt>2000-01-01T00:00:00+0000</startedAt><expireOn>2999-01-01T00:00:00+0000</expireOn>"
                + "</Entitlement></Entitlements></Result></ActivationData>").getBytes("UTF-8")));
        // Stores the parsed list, which the subscription screen must later show as its only row.
        EntitlementStore.getInstance(app).storeEntitlementData(parser.getEntitlements());

        // Under Robolectric the click only records the intent. The test then builds
        // SubscriptionActivity from that intent itself.
        Intent started = chooseSecondaryItem(screenInState(2), app.getString(R.string.option_network_subscription));
        assertEquals(SubscriptionActivity.class.getName(), started.getComponent().getClassName());
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, started).setup().get();
        // Runs the tasks posted to the main looper during setup, so the list's adapter and rows
        // exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.subscription_list);
        assertEquals(1, list.getAdapter().getItemCount());
        // Reads the first laid-out row, which must carry the stored title.
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.entitlement_description);
        assertEquals("Terrestrial", title.getText().toString());
    }
}
