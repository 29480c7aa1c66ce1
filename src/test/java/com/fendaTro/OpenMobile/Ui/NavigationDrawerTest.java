package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import app.profile.ApplicationPrefs;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    private static ExpandableListView drawerMenu(BaseActivity activity) {
        ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.navigation_drawer);
        return (ExpandableListView) drawer.getChildAt(0);
    }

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

    private static HelpActivity screenInState(int state) {
        ApplicationPrefs.getInstance(RuntimeEnvironment.getApplication()).setActivatedState(state);
        return Robolectric.buildActivity(HelpActivity.class).setup().get();
    }

    @Test
    public void drawerFollowsActivationStateAndOpensScreens() {
        App app = (App) RuntimeEnvironment.getApplication();
        String home = app.getString(R.string.option_home);
        String activate = app.getString(R.string.option_activate_settings);
        String settings = app.getString(R.string.settings);
        String help = app.getString(R.string.option_help);

        List<String> notActivated = items(drawerMenu(screenInState(0)));
        assertFalse(notActivated.contains(home));
        assertTrue(notActivated.contains(help));

        List<String> defaults = items(drawerMenu(screenInState(1)));
        assertTrue(defaults.contains(home));
        assertTrue(defaults.contains(activate));
        assertFalse(defaults.contains(settings));

        List<String> suspended = items(drawerMenu(screenInState(3)));
        assertTrue(suspended.contains(home));
        assertFalse(suspended.contains(activate));
        assertFalse(suspended.contains(settings));

        HelpActivity complete = screenInState(2);
        ExpandableListView menu = drawerMenu(complete);
        assertTrue(items(menu).contains(settings));
        assertFalse(items(menu).contains(activate));

        // choosing Settings in the second group opens the settings screen
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        int child = -1;
        for (int c = 0; c < adapter.getChildrenCount(1); c++) {
            if (settings.equals(adapter.getChild(1, c))) {
                child = c;
            }
        }
        menu.expandGroup(1);
        int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child));
        menu.performItemClick(null, flat, child);
        Intent started = shadowOf(complete).getNextStartedActivity();
        assertEquals(SettingsPreferenceActivity.class.getName(), started.getComponent().getClassName());
    }
}
