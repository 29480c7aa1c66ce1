/*
 * At process start, onCreate sets up logging, events, crash handling, tracking, activation,
 * notifications, CNC and usage metering. It then runs data migration and records the current
 * version code. The static accessors reach client state through the singleton instance, so they
 * need onCreate to have run. A lifecycle callback counts started activities and remembers the
 * resumed one; isGuiDisplayed relies on the count, and showMessage uses the resumed one to put
 * dialogs on the screen in front. As AppEventHandler, the class turns back-end events into
 * notifications, dialogs, screen launches, a deactivation or a delayed restart.
 */
package com.fendaTro.OpenMobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.activation.AuthorizationManager;
import app.activation.ClientInitializer;
import app.analytics.ClientTracker;
import app.activation.ProvisionManager;
import app.analytics.TrackerService;
import app.connect.model.LifecycleEvent;
import app.events2.EventCenter;
import app.events3.AlertCallback;
import app.events3.AppEventHandler;
import app.foreground.AppVisibilityHelper;
import app.logging.LoggingSetup;
import app.profile.AcaPreferences;
import app.profile.ApplicationPrefs;
import app.usage.UsageHelper;
import app.util.AppConfig;
import app.util.CoreUtil;
import app.util.Logger;
import app.wifi.WifiNetwork;

import com.fendaTro.OpenMobile.Ui.AcaEmailVerificationActivity;
import com.fendaTro.OpenMobile.Ui.AccountActivity;
import com.fendaTro.OpenMobile.Ui.ActivationCodeVerificationActivity;
import com.fendaTro.OpenMobile.Ui.AlertDialogHelper;
import com.fendaTro.OpenMobile.Ui.CaptiveHandler;
import com.fendaTro.OpenMobile.Ui.NotificationReceiver;
import com.fendaTro.OpenMobile.Ui.StartActivity;
import com.fendaTro.OpenMobile.Ui.misc.AuthFailureNotifier;
import com.fendaTro.OpenMobile.Ui.notifications.DismissListener;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationKey;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationSource;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notifications.Response2;
import com.fendaTro.OpenMobile.Ui.view.AcaUserSuspendedActivitiy;
import com.fendaTro.OpenMobile.database.HotspotUtils2;
import com.fendaTro.OpenMobile.eventactions.EventActionsManager;
import com.fendaTro.OpenMobile.support.PendingIntentFlags;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.cnc.CncMediator;
import com.sollevel.cnc.update.CncUpdateManager;
import com.sollevel.events.OMBootCompletedEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: sets the app's subsystems going at start and is the back end's
 * AppEventHandler.
 */
public class App extends Application implements AppEventHandler
{
	private static final String TAG = "OM.App";

	/**
	 * Set first thing in onCreate. getContext and the static state accessors return or use it, so
	 * before then they see null.
	 */
	private static App instance;

	/** Set once the user allowed usage metrics in the settings. */
	public static boolean enableMetrics = false;

	private static boolean testMode = false;
	private static boolean whatsNewDisplayed = false;
	private static boolean enteredWhatsNewDisplayed = false;

	/**
	 * Counts activities between onStart and onStop; a value above zero means one of the app's
	 * screens is started.
	 */
	private int startedActivities = 0;
	private boolean accountsDisplayed = false;
	/** The screen in front, which shows the back end's messages. */
	private Activity resumedActivity;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any other setup, so getContext already returns this during the calls below.
		instance = this;

		// Logging and the event centre are set up before the services below, which log and
		// subscribe; the crash handler is handed the previous default handler.
		LoggingSetup.init(this);
		EventCenter.getInstance().initialize(this);
		Logger.createInstance(this, false);
		AppConfig.setcontext(this);
		AppVisibilityHelper.setContext(this);
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
		Logger.info(TAG, "starting ", CoreUtil.getProductName(this), " ", getProductVersion(this));

		// Registered before any activity can start, so startedActivities and resumedActivity track
		// every screen.
		registerActivityLifecycleCallbacks(new VisibilityCallbacks());

		ApplicationPrefs prefs = ApplicationPrefs.getInstance(this);
		// Both codes are read before storeCurrentAppVersionCode, at the end of onCreate,
		// overwrites the stored one.
		int storedVersion = prefs.getStoredAppVersionCode();
		int currentVersion = prefs.getVersionCode();
		// A stored code of 0 never sets the flag. For example, stored 40 with current 41 sets it,
		// while stored 0 or stored 41 leaves it false.
		whatsNewDisplayed = storedVersion != 0 && storedVersion < currentVersion;

		// enableMetrics is copied into the tracker at this point, so a later change to the static
		// flag does not reach this tracker.
		ClientTracker tracker = new ClientTracker(this, enableMetrics);
		TrackerService.getInstance().initialize(this, tracker);
		// The same tracker instance goes to both tracker services.
		com.fendaTro.OpenMobile.tracking.ClientTrackerService.getInstance().initialize(this, tracker);
		ClientInitializer.getInstance(this, this);
		AuthorizationManager.getInstance(this, this);

		com.fendaTro.OpenMobile.support.ProvisionManager.getInstance().init(this);
		NotificationsManager.init();
		EventActionsManager.getInstance().fire(LifecycleEvent.OnAppStartup);
		NotificationHelper.getInstance(this).initialize();
		CredentialsValidator.getInstance().initialize(this);
		AuthFailureNotifier.getInstance().initialize();
		new CaptiveHandler(this).init();
		EventCenter.getInstance().subscribe(OMBootCompletedEvent.class, new BootCompletedHandler(this));

		CncMediator.getInstance(this).initialize(false);
		new CncUpdateManager(this);
		// meters the usage (and its limit alerts) from the start
		UsageHelper.getInstance(this);

		DataMigrationHandler migrationHandler = DataMigrationHandler.getInstance(this);
		migrationHandler.init();
		// Migration runs before the stored version code is updated.
		migrationHandler.handleDataMigration(true);
		// The version is written only when it changed, so the next start compares against the
		// running version.
		if (storedVersion != currentVersion)
		{
			prefs.storeCurrentAppVersionCode();
		}
	}

	public static Context getContext()
	{
		return instance;
	}

	// ------------------------------------------------------------------------------------------
	// state of the client

	public static boolean isBranded()
	{
		return CoreUtil.isBranded(instance);
	}

	public static boolean isUnActivated()
	{
		// An activated state of 0 counts as not activated; any other value counts as activated.
		return ApplicationPrefs.getInstance(instance).getAppActivatedState() == 0;
	}

	public static boolean isFirstLaunch()
	{
		return ApplicationPrefs.getInstance(instance).isFirstLaunch();
	}

	public static String getProductVersion(Context context)
	{
		return CoreUtil.getProductVersion(context);
	}

	public static boolean isDebugBuild(Context context)
	{
		return CoreUtil.isDebuggable(context);
	}

	public static boolean isTestMode()
	{
		return testMode;
	}

	public static void setTestMode(boolean enabled)
	{
		testMode = enabled;
	}

	public static boolean isWideScreen()
	{
		return AppConfig.isTablet();
	}

	/** @return true while the What's New screen is due after an upgrade */
	public static boolean isWhatsNewDisplayed()
	{
		return whatsNewDisplayed;
	}

	public static void setWhatsNewDisplayed(boolean displayed)
	{
		whatsNewDisplayed = displayed;
	}

	public static void setEnteredWhatsNewDisplayed(boolean entered)
	{
		enteredWhatsNewDisplayed = entered;
	}

	// ------------------------------------------------------------------------------------------
	// the GUI

	/** @return true while one of the app's screens is started */
	public boolean isGuiDisplayed()
	{
		return startedActivities > 0;
	}

	public boolean isAccountsDisplayed()
	{
		return accountsDisplayed;
	}

	public void onAccountsDisplayed()
	{
		// The accounts flag is set and cleared only by these two calls, so callers must pair them.
		accountsDisplayed = true;
	}

	public void onAccountsClosed()
	{
		accountsDisplayed = false;
	}

	/** Restarts the app from its launcher screen, e.g. after a new profile was provisioned. */
	public void restart()
	{
		Logger.info(TAG, "restart");
		Intent intent = new Intent(this, StartActivity.class);
		// An application context has no task of its own, so NEW_TASK is needed to start an
		// activity from it. CLEAR_TOP removes any screens above StartActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true);
		// FLAG_CANCEL_CURRENT cancels any earlier pending restart, so repeated calls end in one
		// launch, not several.
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
				PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_CANCEL_CURRENT));
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC fires by wall-clock time 500 ms from now and does not wake the device. This call
		// only schedules the launch and does not end the process.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
	}

	/** Removes the security update notification (id 1). */
	public void closeSecurityNotification()
	{
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
	}

	/** Removes the account check notification (id 6). */
	public void closeAcaNotification()
	{
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(6);
	}

	private class VisibilityCallbacks implements ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityStarted(Activity activity)
		{
			// Paired with onActivityStopped, so the count returns to zero once every screen has
			// stopped.
			startedActivities++;
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			startedActivities--;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
			resumedActivity = activity;
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
			// The field is cleared only if the pausing screen is still the remembered one, so a
			// late pause never erases a newer resumed screen.
			if (resumedActivity == activity)
			{
				resumedActivity = null;
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
		}
	}

	// ------------------------------------------------------------------------------------------
	// AppEventHandler

	@Override
	public boolean handlePreConnectEvent(WifiNetwork wifiNetwork)
	{
		// false: the GUI does not take the connection over, so PolicyManager lets it proceed
		return false;
	}

	/**
	 * Shows the message with an OK button on the screen in front; OK runs onOk.
	 */
	private void showMessage(final String text, final Runnable onOk)
	{
		// The field is copied once, so the null check and the dialog use the same screen even if
		// the field changes meanwhile.
		final Activity activity = resumedActivity;
		if (activity == null)
		{
			// With no screen in front the message is only logged; it is dropped and onOk never
			// runs.
			Logger.info(TAG, "no screen for the message: ", text);
			return;
		}
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A one-element array lets the listener reach the dialog that is created together
				// with it.
				final AlertDialogHelper[] dialog = new AlertDialogHelper[1];
				dialog[0] = new AlertDialogHelper(activity, new AlertDialogHelper.DialogListener()
				{
					@Override
					public void onClickOk()
					{
						dialog[0].dismiss();
						onOk.run();
					}

					@Override
					public void onClickCancel()
					{
					}
				});
				// Cancel does nothing here, so onOk runs only on OK.
				dialog[0].showDialog(getString(R.string.entity_name), text, true);
			}
		});
	}

	/**
	 * The text names a partner notification (PartnerCMPolicy's NotificationID), which the
	 * notifications framework shows; its Accept answers onAccept, any other answer onDefault.
	 */
	@Override
	public boolean showAlert(String text, final AlertCallback callback)
	{
		// Returns whatever postNotification returns. The key pairs the Partner source with the
		// text, so dismissAlert with the same text targets the same notification.
		return NotificationsManager.getInstance().postNotification(new NotificationKey(NotificationSource.Partner, text), new DismissListener()
		{
			@Override
			public void onNotificationDismissed(Response2 choice)
			{
				// A null choice or any type other than Accept runs onDefault, so each dismissal
				// makes exactly one of the two callback calls.
				if (choice != null && choice.getType() == Response2.ResponseType.Accept)
				{
					callback.onAccept();
				}
				else
				{
					callback.onDefault();
				}
			}
		});
	}

	@Override
	public void dismissAlert(String text)
	{
		NotificationsManager.getInstance().dismissNotification(new NotificationKey(NotificationSource.Partner, text));
	}

	@Override
	public void handleAcaSucceeded()
	{
		Logger.info(TAG, "ACA succeeded");
		launchAcaSucceededActivity();
	}

	@Override
	public void handleProvisionDeactivated()
	{
		Logger.info(TAG, "provision deactivated");
		// Goes through restart's alarm, so StartActivity opens about half a second later.
		restart();
	}

	@Override
	public void handleDeactivated()
	{
		Logger.info(TAG, "deactivated");
		// the app's handleProvisionDeactivated restarts it on the welcome screen
		ProvisionManager.getInstance(this).deactivate(true, false, null);
	}

	@Override
	public void handleUserSuspendedInDeactivated()
	{
		Logger.info(TAG, "user suspended while deactivated");
		// Reuses the intent that handleUserSuspendedInActivated builds, whose NEW_TASK flag allows
		// the start from the application context.
		startActivity(handleUserSuspendedInActivated());
	}

	@Override
	public Intent handleUserSuspendedInActivated()
	{
		Intent intent = new Intent(this, AcaUserSuspendedActivitiy.class);
		// NEW_TASK lets the returned intent be started from this non-activity context, as
		// handleUserSuspendedInDeactivated and launchAcaDeactivatedActivity do.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public void handleDeviceRegistrationStatusChange(int prevStatus, boolean pwdChanged)
	{
		Logger.info(TAG, "device registration status changed from ", prevStatus);
	}

	@Override
	public void handleNotifications()
	{
		NotificationsManager.getInstance().reinit();
	}

	@Override
	public void handleUpdate()
	{
		Logger.info(TAG, "update handled");
	}

	@Override
	public void handleRoamServerUser()
	{
		Logger.info(TAG, "roam server user");
		// the account screen asks for the credentials and retries the ACA request with them
		Intent intent = new Intent(this, AccountActivity.class);
		intent.putExtra("aca_roam_user_migration", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public String getNotificationsVersion()
	{
		return NotificationsManager.getInstance().getVersion();
	}

	@Override
	public List<String> getDependentPartnerFiles(String groupKey, List<String> groupFiles)
	{
		return NotificationsManager.getDependentPartnerFiles(groupKey, groupFiles);
	}

	@Override
	public Class getWifiSessionLimitHandler()
	{
		return NotificationReceiver.class;
	}

	@Override
	public void deleteHotspotDb(Context context)
	{
		// Removes every offline hotspot database at once.
		HotspotUtils2.deleteAllOfflineDatabases();
	}

	@Override
	public void launchAcaSucceededActivity()
	{
		// shown once: OK ends the succeeded state, which otherwise shows it again on the next screen
		showMessage(getString(R.string.aca_succeeded, getString(R.string.entity_name)), new Runnable()
		{
			@Override
			public void run()
			{
				AcaPreferences.setAcaUIState(App.this, AcaMigrationManager.AcaUiState.NONE.ordinal());
			}
		});
	}

	@Override
	public void launchEmailVerificationStartActivity(ArrayList<String> certVr)
	{
		startActivity(makeAcaEmailRequiredIntent(certVr));
	}

	@Override
	public void launchAcaEmailVerifiedActivity(ArrayList<String> certVr)
	{
		startActivity(makeAcaEmaVerifiedScreenIntent(certVr));
	}

	@Override
	public void launchAcaDeactivatedActivity()
	{
		startActivity(handleUserSuspendedInActivated());
	}

	@Override
	public Intent makeAcaEmailRequiredIntent(ArrayList<String> certVr)
	{
		Intent intent = new Intent(this, AcaEmailVerificationActivity.class);
		// The domain list goes in unchanged under EXTRA_DOMAINS; NEW_TASK again allows the start
		// from the application context.
		intent.putStringArrayListExtra(AcaEmailVerificationActivity.EXTRA_DOMAINS, certVr);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> certVr)
	{
		// the e-mail holds the activation code
		Intent intent = new Intent(this, ActivationCodeVerificationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
