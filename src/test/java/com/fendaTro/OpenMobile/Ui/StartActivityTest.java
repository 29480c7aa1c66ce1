package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.profile.ApplicationPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher opens the welcome screen while the client is not activated and the home screen
 * once it is.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
	private static String firstScreen(Intent launch)
	{
		Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		String screen = shadowOf(start).getNextStartedActivity().getComponent().getClassName();
		// the README's start command shows these lines
		System.out.println("activated state " + ApplicationPrefs.getInstance(start).getAppActivatedState() + ": first screen " + screen);
		return screen;
	}

	private static Intent launcher()
	{
		Context context = RuntimeEnvironment.getApplication();
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, StartActivity.class);
	}

	@Test
	public void launchesWelcomeWhenNotActivatedAndHomeWhenActivated()
	{
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(RuntimeEnvironment.getApplication());
		prefs.setActivatedState(0);
		assertEquals(WelcomeActivityEx.class.getName(), firstScreen(launcher()));
		// an empty install-referrer token is no token
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("referrer", ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", prefs.getReferrerToken());
		assertEquals(WelcomeActivityEx.class.getName(), firstScreen(launcher()));

		prefs.setActivatedState(2);
		assertEquals(SplashActivity.class.getName(), firstScreen(launcher()));
		assertEquals(NetworksActivity.class.getName(),
				firstScreen(launcher().putExtra(StartActivity.EXTRA_NOTIFICATION_LAUNCH, true)));
	}

	@Test
	public void activateLaterLoadsTheBundledProfileAndOpensTheHomeScreen() throws Exception
	{
		ApplicationPrefs.getInstance(RuntimeEnvironment.getApplication()).setActivatedState(0);
		Activity welcome = Robolectric.buildActivity(WelcomeActivityEx.class).setup().get();
		assertNull(shadowOf(welcome).getNextStartedActivity());
		welcome.findViewById(com.fendaTro.OpenMobile.R.id.btn_activate_later).performClick();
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
		assertEquals(1, ApplicationPrefs.getInstance(welcome).getAppActivatedState());
	}
}
