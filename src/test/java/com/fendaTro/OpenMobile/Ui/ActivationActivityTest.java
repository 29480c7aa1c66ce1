/*
 * Checks that an activation link with a rejected PIN ends on the invalid-PIN message. A mock
 * server answers the activation login with 401, and its URL is stored in "service_config_pref".
 * The app is marked past its first launch with activated state 2, and ActivationActivity is then
 * opened from a link carrying a pid and a pin. The test polls for up to 20 seconds for the
 * "OM.DialogHelper" dialog to show that message.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.profile.ApplicationPrefs;

import com.fendaTro.OpenMobile.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An activation link with a wrong PIN ends on the invalid-PIN message of the activation screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest
{
	/**
	 * Returns the dialog's "message" argument, or null while no dialog with that tag exists, so
	 * the wait loop simply keeps going.
	 */
	private static String shownMessage(FragmentActivity screen)
	{
		Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("OM.DialogHelper");
		return dialog == null ? null : dialog.getArguments().getString("message");
	}

	@Test
	public void aWrongPinIsShownOnTheActivationScreen() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		MockWebServer server = new MockWebServer();
		// Only one response is queued, so only the first request to the server gets the 401.
		server.enqueue(new MockResponse().setResponseCode(401));
		server.start();
		context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
				.putString("activation_login_url", server.url("/activate").toString()).commit();
		ApplicationPrefs.getInstance(context).setFirstLaunchDone();
		ApplicationPrefs.getInstance(context).setActivatedState(2);

		Intent link = new Intent(context, ActivationActivity.class).setData(Uri.parse("https://activate.example/?pid=5000&pin=0000"));
		FragmentActivity screen = Robolectric.buildActivity(ActivationActivity.class, link).setup().get();

		String invalidPin = context.getString(R.string.activation_link_err_msg);
		long deadline = System.currentTimeMillis() + 20000;
		// Each round idles the main looper so that dialog transactions posted there run, then
		// sleeps 20 ms.
		while (!invalidPin.equals(shownMessage(screen)) && System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The server is shut down before the final check, so it stops whether or not that check
		// passes.
		server.shutdown();
		assertEquals(invalidPin, shownMessage(screen));
	}
}
