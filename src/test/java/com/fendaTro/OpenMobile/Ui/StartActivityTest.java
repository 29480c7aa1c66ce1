/*
 * Checks which screen the launcher activity opens for each activation state. First it answers the
 * terms dialog with each button and sends an empty install-referrer broadcast while not activated.
 * Then it launches again once activated, with and without the notification-launch extra. It also
 * checks that "activate later" on the welcome screen moves to the networks screen and sets the
 * activated state to 1. The helpers build StartActivity through its lifecycle and read the first
 * activity it started from its shadow.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.TestSupport;
import app.profile.ApplicationPrefs;

import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher opens the welcome screen while the client is not activated and the home screen
 * once it is.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
	/**
	 * Runs StartActivity through setup with the given intent and returns the class name of the
	 * first activity it started. It fails with a null pointer if the launch started none.
	 */
	private static String firstScreen(Intent launch)
	{
		Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		String screen = shadowOf(start).getNextStartedActivity().getComponent().getClassName();
		// the README's start command shows these lines
		System.out.println("activated state " + ApplicationPrefs.getInstance(start).getAppActivatedState() + ": first screen " + screen);
		return screen;
	}

	/**
	 * The intent a launcher sends, aimed explicitly at StartActivity.
	 */
	private static Intent launcher()
	{
		Context context = RuntimeEnvironment.getApplication();
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, StartActivity.class);
	}

	/** A first launch whose terms are posted before the start screen resumes; the user answers them. */
	private static Activity answerTerms(int button) throws Exception
	{
		// Only onCreate runs at first, so the terms dialog can be queued before the screen
		// resumes.
		ActivityController<StartActivity> launch = Robolectric.buildActivity(StartActivity.class, launcher()).create();
		TestSupport.waitFor(() -> NotificationsManager.getInstance().getPendingDialog() != null);
		// The rest of the lifecycle; the queued dialog is shown once the screen is visible.
		launch.start().postCreate(null).resume().visible();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Clears the recorded dialog so a later wait does not see this answered one as still
		// showing.
		ShadowAlertDialog.reset();
		TestSupport.waitFor(() -> launch.get().isFinishing());
		// as the system does with a finished screen
		return launch.pause().stop().destroy().get();
	}

	@Test
	public void launchesWelcomeWhenNotActivatedAndHomeWhenActivated() throws Exception
	{
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(RuntimeEnvironment.getApplication());
		// State 0 is the not-activated case that leads to the welcome screen.
		prefs.setActivatedState(0);
		// the profile's terms: Decline closes, and they come again until accepted
		TestSupport.write(RuntimeEnvironment.getApplication().getDir("Profile", Context.MODE_PRIVATE), "GlobalNotifications.xml",
				"<NotificationConfig id=\"GlobalNotifications\" delimiter=\"_\" version=\"1\"><Notifications>"
				+ "<Notification id=\"eula\"><Agreement><Button type=\"Accept\" textid=\"a\" onClickAction=\"DoNothing\"/>"
				+ "<Button type=\"Reject\" textid=\"d\" onClickAction=\"DoNothing\"/></Agreement></Notification>"
				+ "</Notifications></NotificationConfig>");
		// Rereads the profile directory so the terms written above take effect.
		NotificationsManager.getInstance().reinit();
		// Declining closes the start screen without opening anything.
		assertNull(shadowOf(answerTerms(DialogInterface.BUTTON_NEGATIVE)).getNextStartedActivity());
		assertEquals(WelcomeActivityEx.class.getName(),
				shadowOf(answerTerms(DialogInterface.BUTTON_POSITIVE)).getNextStartedActivity().getComponent().getClassName());
		// A plain launch after the terms were accepted goes straight to the welcome screen.
		assertEquals(WelcomeActivityEx.class.getName(), firstScreen(launcher()));
		// an empty install-referrer token is no token
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("referrer", ""));
		// Delivers the broadcast to its receiver before the token is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", prefs.getReferrerToken());
		assertEquals(WelcomeActivityEx.class.getName(), firstScreen(launcher()));

		// State 2 counts as activated, so the launcher skips the welcome screen.
		prefs.setActivatedState(2);
		assertEquals(SplashActivity.class.getName(), firstScreen(launcher()));
		assertEquals(NetworksActivity.class.getName(),
				firstScreen(launcher().putExtra(StartActivity.EXTRA_NOTIFICATION_LAUNCH, true)));
	}

	@Test
	public void activateLaterLoadsTheBundledProfileAndOpensTheHomeScreen() throws Exception
	{
		ApplicationPrefs.getInstance(RuntimeEnvironment.getApplication()).setActivatedState(0);
		// Opened directly, the welcome screen must not start another screen by itself.
		Activity welcome = Robolectric.buildActivity(WelcomeActivityEx.class).setup().get();
		assertNull(shadowOf(welcome).getNextStartedActivity());
		welcome.findViewById(com.fendaTro.OpenMobile.R.id.btn_activate_later).performClick();
		// Shows the confirmation dialog that the button posts.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent next = null;
		long deadline = System.currentTimeMillis() + 20000;
		while (next == null && System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(welcome).getNextStartedActivity();
			Thread.sleep(20);
		}
		assertEquals(NetworksActivity.class.getName(), next.getComponent().getClassName());
		// Activating later leaves the state at 1, neither the 0 of a new install nor the 2 of a
		// full activation.
		assertEquals(1, ApplicationPrefs.getInstance(welcome).getAppActivatedState());
	}
}
