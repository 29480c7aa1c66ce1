/*
 * Gives every screen a shared frame and shared work on each resume. setContentView wraps the
 * screen's layout in base_activity and sets up the NavigationDrawerFragment, so subclasses must
 * call it before setTitle(int, boolean) can lock the drawer. While a screen is resumed, it
 * receives provisioning events through onProvisionCallback and the local broadcast that announces
 * a pending notification dialog; both are registered in onResume and dropped in onPause. Options
 * menu items are chosen by a bit mask that show() and hideMenuItem() edit, and each selection is
 * routed to the overridable onClear, onMap, onList or onMenuAdd.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.events.ProvisionEventReceiver;
import app.foreground.AppVisibilityHelper;
import app.profile.ApplicationPrefs;
import app.util.Logger;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.fragments.NavigationDrawerFragment;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.events.OMProvisionEvent;

/**
 * Base of the app's screens: the navigation drawer around the content, the options menu items a
 * screen asks for with show(), provisioning events while the screen is in front and the
 * notification dialogs waiting to be shown.
 */
public class BaseActivity extends AppCompatActivity implements ProvisionEventReceiver.ProvisionCallback
{
	private static final String TAG = "OM.BaseActivity";

	/** Shows a notification dialog on the screen in front. */
	public interface DialogDisplayer
	{
		void showDialog(Context context, FragmentManager fragmentManager);
	}

	/** Options menu items, as the flags a screen passes to show() and hideMenuItem(). */
	protected static final int MENU_CLEAR_USAGE = 16;
	/**
	 * Each flag is a distinct single bit, so several can be held at once in shownMenuItems. Each
	 * value also serves as the menu item id that onOptionsItemSelected switches on.
	 */
	protected static final int MENU_CLEAR_CONNECTIONS = 32;
	protected static final int MENU_MAP = 256;
	protected static final int MENU_LIST = 512;
	protected static final int MENU_ADD = 1024;

	/** When true (the default), the ACA state is checked each time the screen comes to the front. */
	protected boolean refreshAcaOnResume = true;

	/**
	 * Bit mask of the flags currently shown. For example, show(MENU_MAP) then show(MENU_ADD) gives
	 * 256 | 1024 = 1280, and hideMenuItem(MENU_MAP) then leaves 1024.
	 */
	private int shownMenuItems = 0;
	private DrawerLayout drawerLayout;
	private NavigationDrawerFragment drawerFragment;
	/**
	 * Registered only between onResume and onPause, so provisioning callbacks reach only the
	 * screen in front.
	 */
	private final ProvisionEventReceiver provisionReceiver = new ProvisionEventReceiver();

	private final BroadcastReceiver dialogReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			showPendingDialog();
		}
	};

	/** Shows the notification dialog waiting to be shown. */
	private void showPendingDialog()
	{
		// Nothing is shown when no dialog is pending.
		DialogDisplayer dialog = NotificationsManager.getInstance().getPendingDialog();
		if (dialog != null)
		{
			dialog.showDialog(this, getSupportFragmentManager());
		}
	}

	// ------------------------------------------------------------------------------------------
	// life cycle

	@Override
	protected void onResume()
	{
		super.onResume();
		// Set true on resume and false on pause, so the helper sees a screen as visible only while
		// it is resumed.
		AppVisibilityHelper.setActivityVisibilityState(true);
		provisionReceiver.register(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(dialogReceiver,
				new IntentFilter("com.fendaTro.OpenMobile.Action.RequestShowDialog"));
		// a dialog registered while no screen was in front missed the broadcast
		showPendingDialog();
		// Runs after the receivers are registered. Subclasses that clear refreshAcaOnResume must
		// do so before calling super.onResume. Any activated state other than 0 launches the ACA
		// UI.
		if (refreshAcaOnResume && ApplicationPrefs.getInstance(getApplicationContext()).getAppActivatedState() != 0)
		{
			AcaMigrationManager.getInstance(getApplicationContext()).launchAcaUI();
		}
	}

	@Override
	protected void onPause()
	{
		// Undone before super.onPause, so no dialog broadcast or provisioning event reaches a
		// paused screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogReceiver);
		provisionReceiver.unregister();
		AppVisibilityHelper.setActivityVisibilityState(false);
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// drawerFragment is null when the subclass never called setContentView(int).
		if (drawerFragment != null)
		{
			drawerFragment.syncState();
		}
	}

	/**
	 * Puts the screen's layout into the content frame of the navigation drawer layout.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		// The subclass layout goes inside base_activity's content_frame instead of replacing the
		// whole window content.
		super.setContentView(R.layout.base_activity);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		FragmentManager fm = getSupportFragmentManager();
		// After a recreate, the fragment manager has already restored the drawer fragment; reusing
		// it avoids adding a second one.
		drawerFragment = (NavigationDrawerFragment) fm.findFragmentById(R.id.navigation_drawer);
		if (drawerFragment == null)
		{
			drawerFragment = new NavigationDrawerFragment();
			// commitNow runs the transaction at once, so the fragment is attached before
			// initialize is called below.
			fm.beginTransaction().replace(R.id.navigation_drawer, drawerFragment).commitNow();
		}
		// Passes the title as it stands at the moment setContentView runs.
		drawerFragment.initialize(R.id.navigation_drawer, drawerLayout, String.valueOf(getTitle()));
	}

	// ------------------------------------------------------------------------------------------
	// title, home button and drawer

	/**
	 * Sets the title; with showDrawer false the navigation drawer is locked closed.
	 */
	public void setTitle(int titleId, boolean showDrawer)
	{
		setTitle(titleId);
		// drawerLayout is set by setContentView(int); before that call, only the title changes.
		if (drawerLayout != null)
		{
			drawerLayout.setDrawerLockMode(showDrawer ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	public void setHomeButtonEnabled(boolean enabled)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setHomeButtonEnabled(enabled);
			actionBar.setDisplayHomeAsUpEnabled(enabled);
		}
	}

	// ------------------------------------------------------------------------------------------
	// navigation

	/** Opens the home screen on top of a cleared task and closes this screen. */
	void launchNetworksActivity()
	{
		Logger.info(TAG, "launch networks activity from ", getClass().getSimpleName());
		Intent intent = new Intent(this, NetworksActivity.class);
		// CLEAR_TOP removes the screens above an existing NetworksActivity in the task instead of
		// stacking a new copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	// ------------------------------------------------------------------------------------------
	// options menu

	/** Shows the options menu item of the given flag. */
	protected void show(int menuItem)
	{
		shownMenuItems |= menuItem;
		// Rebuilds the menu, which runs onCreateOptionsMenu again with the new mask.
		supportInvalidateOptionsMenu();
	}

	protected void hideMenuItem(int menuItem)
	{
		shownMenuItems &= ~menuItem;
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		addMenuItem(menu, MENU_CLEAR_USAGE, R.string.menu_clear);
		addMenuItem(menu, MENU_CLEAR_CONNECTIONS, R.string.menu_clear);
		addMenuItem(menu, MENU_MAP, R.string.menu_map);
		addMenuItem(menu, MENU_LIST, R.string.menu_list);
		addMenuItem(menu, MENU_ADD, R.string.add_network);
		return super.onCreateOptionsMenu(menu);
	}

	private void addMenuItem(Menu menu, int flag, int titleId)
	{
		if ((shownMenuItems & flag) != 0)
		{
			// The flag doubles as the item id, which is how onOptionsItemSelected recognises the
			// item.
			menu.add(Menu.NONE, flag, Menu.NONE, titleId).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Both clear flags share one title and one handler; what gets cleared is up to the
		// subclass's onClear.
		case MENU_CLEAR_USAGE:
		case MENU_CLEAR_CONNECTIONS:
			onClear();
			return true;
		case MENU_MAP:
			onMap();
			return true;
		case MENU_LIST:
			onList();
			return true;
		case MENU_ADD:
			onMenuAdd();
			return true;
		case android.R.id.home:
			// With no drawer, or with the drawer locked, the home button acts as back. With an
			// unlocked drawer, the item goes to super.
			if (drawerLayout == null || drawerLayout.getDrawerLockMode(androidx.core.view.GravityCompat.START) != DrawerLayout.LOCK_MODE_UNLOCKED)
			{
				onBackPressed();
				return true;
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The four menu handlers only log. A subclass that shows an item overrides the matching
	 * handler.
	 */
	protected void onClear()
	{
		Logger.info(TAG, "menu: clear");
	}

	protected void onMap()
	{
		Logger.info(TAG, "menu: map");
	}

	protected void onList()
	{
		Logger.info(TAG, "menu: list");
	}

	protected void onMenuAdd()
	{
		Logger.info(TAG, "menu: add");
	}

	// ------------------------------------------------------------------------------------------
	// provisioning

	/**
	 * Receives the provisioning events while the screen is in front; subclasses override it and
	 * call super.
	 */
	@Override
	public void onProvisionCallback(OMProvisionEvent event)
	{
		Logger.debug(TAG, "provision event ", event.getOperationState(), " ", event.getResult());
	}
}
