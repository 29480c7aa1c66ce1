/*
 * Routes each launch to its first screen and then finishes itself. On a first launch, onCreate
 * posts the terms agreement. Either the dismiss listener or a false result from postNotification
 * leads to onTermsAccepted, which records the first launch and fires launch events before proceed
 * runs. termsPending is set while the agreement is up and blocks Back. proceed picks the next
 * activity from the activation state, bundle progress, the referrer token, What's New and the
 * intent extras.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Intent;
import android.os.Bundle;

import app.activation.ProvisionManager;
import app.connect.model.LifecycleEvent;
import app.events2.DataEvent;
import app.events2.EventManager;
import app.profile.ApplicationPrefs;
import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.eventactions.EventActionsManager;
import com.fendaTro.OpenMobile.Ui.notifications.DismissListener;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationKey;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationSource;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notifications.Response2;
import com.fendaTro.OpenMobile.Ui.notifications.ResponseStores;

/**
 * The launcher. On the first launch it has the terms accepted; then it opens the first screen:
 * the welcome screen while the client is not activated (the activation browser when an install
 * referrer left a token), What's New after an upgrade, the splash screen, or the home screen when
 * a notification or the caller asks to skip the splash. With RETURN_TO_PREV_ACTIVITY it only has
 * the terms accepted and returns to its caller.
 */
public class StartActivity extends BaseActivity
{
	private static final String TAG = "OM.StartActivity";

	public static final String EXTRA_SUPPRESS_SPLASH = "com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH";
	public static final String EXTRA_NOTIFICATION_LAUNCH = "com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH";
	public static final String EXTRA_RETURN_TO_PREV_ACTIVITY = "RETURN_TO_PREV_ACTIVITY";

	/** The terms of use, an agreement in the global notifications file. */
	private static final NotificationKey TERMS_KEY = new NotificationKey(NotificationSource.iPass, "eula");

	/**
	 * True while the agreement is posted and unanswered; it takes postNotification's result and is
	 * cleared on the UI thread when the agreement is dismissed.
	 */
	private boolean termsPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (App.isFirstLaunch())
		{
			showTerms();
		}
		else
		{
			proceed();
		}
	}

	@Override
	protected void onResume()
	{
		// Set before super.onResume() runs, so the base class sees false if it reads the field
		// there.
		refreshAcaOnResume = false;
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		// the terms must be answered
		if (!termsPending)
		{
			super.onBackPressed();
		}
	}

	private void showTerms()
	{
		// A false result means nothing was posted, and the check below then proceeds at once.
		termsPending = NotificationsManager.getInstance().postNotification(TERMS_KEY, new DismissListener()
		{
			@Override
			public void onNotificationDismissed(final Response2 choice)
			{
				// Posted to the UI thread, so termsPending and the activity calls that follow run
				// there whichever thread delivers the dismissal.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						termsPending = false;
						// Anything but an Accept, including a null choice, counts as a decline,
						// and the first-launch flag is then left unset.
						if (choice != null && choice.getType() == Response2.ResponseType.Accept)
						{
							onTermsAccepted();
						}
						else
						{
							Logger.info(TAG, "terms declined");
							// the agreement dialog stored the Decline as well: cleared, the terms come again on the next launch
							ResponseStores.getResponseStore("AgreementsStore").deleteStoredResponse();
							finish();
						}
					}
				});
			}
		});
		if (!termsPending)
		{
			Logger.info(TAG, "no terms to accept");
			onTermsAccepted();
		}
	}

	private void onTermsAccepted()
	{
		// Recorded before proceed, so a later launch skips the terms even if the next screen is
		// never reached.
		ApplicationPrefs.getInstance(getApplicationContext()).setFirstLaunchDone();
		// the end of the first launch lets CncMediator say hello
		EventManager.getInstance().dispatchEvent(new DataEvent(), 4);
		EventActionsManager.getInstance().fire(LifecycleEvent.OnAppFirstLaunch);
		proceed();
	}

	/** Opens the first screen and closes the launcher. */
	private void proceed()
	{
		Intent intent = getIntent();
		// The caller only needed the terms answered, so the launcher finishes without opening a
		// screen and the caller comes back into view.
		if (intent != null && intent.getBooleanExtra(EXTRA_RETURN_TO_PREV_ACTIVITY, false))
		{
			finish();
			return;
		}
		// A notification launch skips the splash the same way EXTRA_SUPPRESS_SPLASH does.
		boolean suppressSplash = intent != null
				&& (intent.getBooleanExtra(EXTRA_SUPPRESS_SPLASH, false) || intent.getBooleanExtra(EXTRA_NOTIFICATION_LAUNCH, false));

		Class<?> next;
		if (App.isUnActivated())
		{
			// while the bundled profile is being loaded the splash screen shows the progress
			next = ProvisionManager.getInstance(getApplicationContext()).getBundleState() == ProvisionManager.BundleState.PROCESSING
					? SplashActivity.class : WelcomeActivityEx.class;
			// an install referrer's token activates through the activation browser
			String referrer = ApplicationPrefs.getInstance(getApplicationContext()).getReferrerToken();
			// Example: a client that is not activated, with the bundle not processing and a
			// referrer of "abc", goes to ActivationBrowser; a null, empty or "NotFound" referrer
			// keeps WelcomeActivityEx, and a splash chosen for processing is never replaced.
			if (next == WelcomeActivityEx.class && !TextUtil.isNullOrEmpty(referrer) && !"NotFound".equals(referrer))
			{
				next = ActivationBrowser.class;
			}
		}
		else if (App.isWhatsNewDisplayed())
		{
			next = WhatsNewActivity.class;
		}
		else if (!suppressSplash)
		{
			next = SplashActivity.class;
		}
		else
		{
			next = NetworksActivity.class;
		}
		Logger.info(TAG, "first screen: ", next.getSimpleName());

		Intent start = new Intent(this, next);
		// Only the activation browser gets this flag.
		if (next == ActivationBrowser.class)
		{
			start.putExtra("browser_activation_referrer", true);
		}
		startActivity(start);
		// Finishing removes the launcher from the back stack, so Back from the first screen does
		// not return here.
		finish();
	}
}
