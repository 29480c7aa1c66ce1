/*
 * Turns connection, network-scan and provisioning events into status-bar notifications, and
 * cancels them when their situation changes. One shared instance comes from getInstance and is
 * wired up by initialize. That method registers three listener objects with ConnectionUtil2, this
 * class as a provisioning callback, and a local broadcast receiver for provisioning status. Each
 * listener reads the flags and timestamps kept in fields to decide whether to post, throttle or
 * cancel. Posts go through NotificationBuilder and NotificationsManager, while cancellations go
 * straight to the system NotificationManager by numeric id. The helpers at the end build the
 * PendingIntents that these notifications open or broadcast when tapped.
 */
package com.fendaTro.OpenMobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.autoconnect.selector.ConnectionManager;
import app.autoconnect.selector.Network2;
import app.autoconnect.selector.NetworkState;
import app.autoconnect.selector.WifiNetwork;
import app.activation.ProvisionManager;
import app.events.ProvisionEventReceiver;
import app.events2.BatteryEvent;
import app.events2.EventManager;
import app.foreground.AppVisibilityHelper;
import app.net.state.ConnectivityFlags;
import app.profile.ConfigManager;
import app.profile.DirectoryInfo;
import app.profile.UserPref;
import app.util.CredentialUtil;
import app.util.DozeUtil;
import app.util.Logger;

import com.fendaTro.OpenMobile.Ui.AccountActivity;
import com.fendaTro.OpenMobile.Ui.BrowserActivity;
import com.fendaTro.OpenMobile.Ui.CertificateActivity;
import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.fendaTro.OpenMobile.Ui.NotificationReceiver;
import com.fendaTro.OpenMobile.Ui.StartActivity;
import com.fendaTro.OpenMobile.Ui.notifications.ActionMessage;
import com.fendaTro.OpenMobile.Ui.notifications.ContentItem;
import com.fendaTro.OpenMobile.Ui.notifications.DismissListener;
import com.fendaTro.OpenMobile.Ui.notifications.LabelMessage;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationCategory;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationKey;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationType;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notifications.Response2;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.support.NotificationSettings;
import com.fendaTro.OpenMobile.support.PendingIntentFlags;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.service.ClientProvisioning;

/**
 * Implements ProvisionCallback so that provisionEvents can deliver provisioning events straight to
 * onProvisionCallback.
 */
public class NotificationHelper implements ProvisionEventReceiver.ProvisionCallback
{
	private static String logTag = "OM.NotificationHelper";

	/**
	 * Static and assigned in initialize before any listener is registered, because every listener
	 * cancels notifications through it.
	 */
	private static NotificationManager notificationManager;
	/**
	 * Created lazily by getInstance and returned unchanged on every later call.
	 */
	private static NotificationHelper   instance;
	/**
	 * Replaced by every getInstance call; initialize casts it to App, so the context passed before
	 * initialize must be the App object.
	 */
	protected static Context            appContext;
	/**
	 * Set in initialize from appContext; used for the GUI and accounts-displayed checks and for
	 * the restart after provisioning succeeds.
	 */
	private App app;

	/**
	 * main notification timeout
	 */
	private final static long NOTIFY_TIME_MS      = 60 * 1000; //60 seconds

	/**
	 * Keep track of the last time we notified for networks in range, so we don't notify again immediately
	 */
	private long lastNetworkNotifyTime    = 0;

	/**
	 * Keep track of the last time we notified for credentials, so we don't notify again immediately
	 */
	private long lastCredentialNotifyTime = 0;

	/**
	 * keep track if we already displayed notification, so we can cancel it later
	 */
	private boolean networksNotificationShown = false;

	/**
	 * set while a certificate install is pending, networks in range are not notified then
	 */
	private static boolean certificatePending = false;

	/**
	 * listens to a pending certificate
	 */
	private ProvisionEventReceiver provisionEvents = new ProvisionEventReceiver();

    /**
     * last network reported by the connection status listener
     */
    private Network2 connectedNetwork;

    /**
     * keep track of last SSID we notified for in wifi key case
     */
    private String lastWifiSsid = "";

    /**
     * Keep track if we already notified for the given network in the wifi key case,
     * so we don't notify again until its status changes
     */
    private boolean wifiKeyNotified = false;

	/**
	 * Stores the given context in the shared appContext on every call, even when the instance
	 * already exists, and creates the instance only on the first call. The returned object is not
	 * usable until initialize has run on it.
	 */
	public static NotificationHelper getInstance(Context context)
	{
		appContext = context;
		
		if (instance == null)
		{
			instance = new NotificationHelper();
		}
		
		return instance;
	}

	/**
	 * Kept in a field, unlike the other two listeners, so registerListeners and
	 * unregisterListeners can hand the same object to ConnectionUtil2.
	 */
	private ConnectionStateListener connectionListener;

	/**
	 * Must run once after getInstance. The listener is created before registerListeners because
	 * that method registers it, and notificationManager is assigned before any listener is
	 * registered. The broadcast receiver feeds ACTION_PROVISION_STATUS results into
	 * handleProvisionResult.
	 */
	public void initialize()
	{
		app = (App)appContext;
		connectionListener = new ConnectionStateListener();
		notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		registerListeners();
		ConnectionUtil2.registerNetworksListener(new NetworksListener());
		ConnectionUtil2.registerConnectionProgressListener(new WifiKeyListener());
		provisionEvents.register(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ClientProvisioning.ACTION_PROVISION_STATUS);
		LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, intentFilter);
	}
	
	/**
	 * Calls unregisterListeners first, so the registration here always follows a removal of the
	 * same object.
	 */
	private void registerListeners()
	{
		/* Cancel any current listeners */
		unregisterListeners();
		ConnectionUtil2.registerConnectionProgressListener(connectionListener);
	}

	private void unregisterListeners()
	{
		ConnectionUtil2.unregisterConnectionProgressListener(connectionListener);
	}

	/**
	 * listens to networks in range
	 */
	private class NetworksListener implements ConnectionManager.NetworksListener
	{

		/**
		 * Filters in a fixed order. A pending certificate, or any treatment other than 4, returns
		 * before anything is cancelled. Otherwise the notifications with ids 0 and 3 are cancelled
		 * first, and only then are first launch and the WiFi state checked. So on first launch, or
		 * with WiFi connected or connecting, the old notifications are removed and none is posted.
		 */
		@Override
		public void onNetworksAvailable(NetworkState networkState, int treatment)
        {
			// Checked before anything else, so while a certificate install is pending even the
			// cancel below is skipped.
			if(certificatePending)
			{
				return; //don't notify WiFi while a certificate is pending
			}
			if(treatment != 4)
			{
				return;
			}

			// Clears ids 0 and 3 before deciding, so an earlier scan's notification does not stay
			// up when this scan posts nothing.
			cancelNotifications();

			if (App.isFirstLaunch())
			{   //no networks notification on first launch
				return;
			}

			//only notify while WiFi is neither connected nor connecting
			if (!ConnectionUtil2.isWiFiConnected() && !ConnectionUtil2.isWiFiConnecting())
            {
				//notify ui networks are available
				WifiNetwork ssid = null;
				// Takes the first network, in list order, whose isIpassNetwork is true; later
				// matches are ignored. For a list [A, B] where only B matches, B is passed on; if
				// none matches, nothing is posted.
				for(WifiNetwork net : networkState.getNetworkList())
				{
					if( net.isIpassNetwork() )
					{
						ssid = net;
						break;
					}
				}

				if (ssid != null )
				{
					notifyNetworksAvailable(ssid);
				}
			}
		}
	}

	/**
	 * connection state listener
	 */
	private class ConnectionStateListener implements ConnectionManager.ConnectionStatusListener
	{
		/**
		 * Look up a resource string
		 * @param id String resource identifier
		 * @return string value from the current locale of the application
		 */
		private String getResourceString(int id)
		{
			return appContext.getString(id);
		}

		/**
		 * Each status number selects one case, and each case reads only the cause, errorCode and
		 * extra that its own branch needs.
		 */
		@Override
		public void onConnectionStatusChanged(int status, int cause, Network2 network, int errorCode, int errorClass, Object extra)
		{
			switch(status)
			{
				// Only records the network; no notification is touched.
				case 104:
					connectedNetwork = network;
					break;
				case 115:
				{
                    // Posted only in the background. The network is cast to WifiNetwork without a
                    // type check, so this status has to arrive with a WifiNetwork.
                    if (!AppVisibilityHelper.isAppInForeground())
                    {
                        // tapping it opens the network's captcha page
                        WifiNetwork captchaNetwork = (WifiNetwork) network;
                        showOsAssociationNotification(getResourceString(R.string.smc_captcha_notification), NotificationCategory.ActionRequiredNotification,
                                BrowserActivity.getCaptchaIntent(appContext, captchaNetwork.getCaptchaUrl(), captchaNetwork.getSsid()));
                    }
                    break;
				}
				// 108 falls through into 111: both record the network and cancel the notifications
				// posted with ids 17 (inflight) and 8 (OS association).
				case 108:
				case 111:
                    connectedNetwork = network;
					notificationManager.cancel(17);
			  		notificationManager.cancel(8);
			  		break;
			    // Clears the recorded network and also cancels id 7, along with 17 and 8.
			    case 112:
                    connectedNetwork = null;
					notificationManager.cancel(17);
					notificationManager.cancel(8);
					notificationManager.cancel(7);
			  		break;
			  	case 125:
                    // extra counts only when it is a Boolean; null or any other type leaves
                    // ifs_available false, and the inflight notification is shown. Example:
                    // Boolean.TRUE shows nothing, while null shows it.
                    boolean ifs_available = false;
                    if(extra != null && extra instanceof Boolean)
                        ifs_available = (boolean) extra;

                    if(!ifs_available){
			    		showInflightNotification();
			    	}
			    	break;
				case 107:
					// The association notification for errorCode 1 is limited to SDK levels below
					// Q and to auto-connect being off; the cause 132 check below runs on every SDK
					// level.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
						if ((errorCode == 1) && !ConfigManager.getInstance(appContext).isAutoConnect())
						{
							showOsAssociationNotification(getResourceString(R.string.os_initiated_association_notif), NotificationCategory.ActionRequiredNotification);
						}
					}

					if(cause == 132)
					{
						/* Only when the application is in the background do we notify the user */
						if (!AppVisibilityHelper.isAppInForeground())
						{
							showCredentialRequiredNotification();
						}
					}
                    // Runs for every 107 status, whichever of the branches above posted.
                    notificationManager.cancel(17);

					break;
					//Notify SMCCaptive portal T&C notification
				case 126:
					// Shown only in the background; it uses the overload that opens
					// NetworksActivity.
					if(!AppVisibilityHelper.isAppInForeground()) {
						 showOsAssociationNotification(getResourceString(R.string.smc_t_and_c_notification),
								NotificationCategory.ActionRequiredNotification);
					}
					break;
                //Do not notify when the device is not interactive (Doze)
                case 131:
                    // The whole case is skipped when DozeUtil reports the device as not
                    // interactive; the value is logged either way.
                    boolean isInteractive = DozeUtil.isInteractive(appContext);
                    Logger.info(logTag, String.format("Doze = %s", isInteractive));

                    if (isInteractive)
                    {
                        boolean isIpass = false;
                        boolean isCaptivePortal = false;
                        boolean isPowerSave = false;

                        // A network that is not a WifiNetwork posts nothing. The flags are read
                        // only when extra is a ConnectivityFlags; otherwise both stay false.
                        if (network instanceof WifiNetwork)
                        {
                            isIpass = ((WifiNetwork) network).isIpassNetwork();
                            if (extra != null && extra instanceof ConnectivityFlags)
                            {
                                ConnectivityFlags flags = (ConnectivityFlags) extra;
                                isCaptivePortal = flags.hasCaptivePortalCapability();
                                isPowerSave = flags.isPowerSaveMode();
                            }

                            Logger.info(logTag, String.format("IsIpassNetwork = %s, PowerSaving = %s, CaptivePortal = %s", isIpass, isPowerSave, isCaptivePortal) );

                            // This break leaves the switch, so a network whose isIpassNetwork is
                            // false is logged but not notified.
                            if( ! isIpass)
                            {
                                break;
                            }
                            String msg = null;
                            // The battery-save wording needs cause 127 plus at least one flag.
                            // Example: cause 127 with only power save set picks it, while cause
                            // 127 with neither flag, or any other cause, falls back to the generic
                            // association text.
                            if((127 == cause) &&
                                    (isCaptivePortal || isPowerSave))
                            {
                                String networkName = getResourceString(R.string.entity_name);
                                msg  = appContext.getString(R.string.blocked_battery_save_notif, networkName);
                            }
                            else
                            {
                                msg  = getResourceString(R.string.os_initiated_association_notif);
                            }

                            showOsAssociationNotification(msg, NotificationCategory.ActionRequiredNotification);
                        }
                    }
                    break;
				default:
					break;
			}
		}		
	}

    /**
     * Tracks the single notification with id 4 for one SSID at a time. Status 113 posts it unless
     * it is already up for the same SSID, and any other status for that SSID removes it. The
     * default label coming first does not matter, since a switch jumps straight to the matching
     * label.
     */
    private class WifiKeyListener implements ConnectionManager.ConnectionStatusListener
    {
        @Override
        public void onConnectionStatusChanged(int status, int cause, Network2 network, int errorCode, int errorClass, Object extra)
        {
            // Stays empty when the network is not a WifiNetwork.
            String ssid = "";
            if ( network instanceof WifiNetwork )
            {
                WifiNetwork wn = (WifiNetwork) network;
                ssid = wn.getSsid();
            }
            switch (status)
            {
                default:
                    // Both conditions are needed: a status change for a different SSID leaves the
                    // current notification alone.
                    if( wifiKeyNotified && lastWifiSsid.equals(ssid) )
                    {
                        notificationManager.cancel(4); //status of the notified network changed - let's remove this
                        wifiKeyNotified = false;
                    }
                    break;
                case 113:
                    // While the app GUI is shown, nothing is posted and the tracked SSID and flag
                    // stay as they were.
                    if( app.isGuiDisplayed() )
                    {
                        Logger.debug(logTag, "don't notify, networks UI displayed");
                    }
                    else
                    {
                        // Repeated 113 events for the same SSID post only once, and a 113 for a
                        // new SSID replaces the notification. Example: 113 for A posts, 113 for A
                        // again is skipped, and 113 for B cancels id 4 and posts for B.
                        if(!wifiKeyNotified || !lastWifiSsid.equals(ssid) )
                        {
                            Logger.info(logTag, "notify wifi key required for", ssid);
                            notificationManager.cancel(4); //for good housekeeping
                            showWifiKeyNotification(ssid);
                            // Updated after showWifiKeyNotification, which itself sets
                            // wifiKeyNotified, so both pieces of state describe the SSID just
                            // posted.
                            lastWifiSsid = ssid;
                        }
                    }
                    break;
            }
        }
    }

	/**
	 * Picks at most one outcome, in priority order: nothing while the accounts screen is shown,
	 * else a credential prompt, else the networks-available notification. The snooze,
	 * notification, auto-connect and credential settings are read fresh on each call.
	 */
	private void notifyNetworksAvailable(WifiNetwork ssid)
	{
		if (ssid == null)
		{
			cancelNotifications();
		}
		else
		{
			boolean isSnoozed = UserPref.getInstance(App.getContext()).getNotificationSnoozeState();
			boolean isAllNotificationsEnabled = NotificationSettings.getInstance(App.getContext()).isAllNotificationsEnabled();
			boolean isAutoConnect = ConfigManager.getInstance(appContext).isAutoConnect();
			boolean credsSet = CredentialUtil.areCredentialsSet(appContext);
			boolean passwordRequired = ssid.requiresCredentials();
			boolean isAccEnabled = UserPref.getInstance(appContext).isAutoAssignedCredentials();

			/* If accounts are currently displayed, don't display notifications */
			if (app.isAccountsDisplayed())
			{
				Logger.debug(logTag, "accounts displayed, don't display notifications");
			}
			/* Credentials are required but not set, so prompt for them */
			else if (passwordRequired && !credsSet && isAutoConnect && !isAccEnabled)
			{
				// Example: a network that requires credentials, with none stored, auto-connect on
				// and auto-assigned credentials off, leads here. The prompt then applies its own
				// 60 second throttle.
				showCredentialPrompt();
			}
			/* If the GUI isn't displayed, notifications are enabled and not snoozed, and the last one is old enough, display networks in range */
			else if (!app.isGuiDisplayed() && !isSnoozed && isAllNotificationsEnabled && isNetworkNotifiable(ssid)
							&& SystemClock.elapsedRealtime() - lastNetworkNotifyTime > NOTIFY_TIME_MS)
			{
				// The throttle compares elapsed time since boot with the last post. With the last
				// post at 100000 ms, a call at 150000 ms (50000 apart) is skipped, while one at
				// 160001 ms passes. Starting from 0, the first check passes once the device has
				// been up longer than NOTIFY_TIME_MS.
				showNetworkAvailableNotification();
				lastNetworkNotifyTime = SystemClock.elapsedRealtime();
				// The flag only drives this log line and lets cancelNotifications log a removal;
				// the notification itself is posted again every time the throttle passes.
				if (!networksNotificationShown)
				{
					Logger.ui(logTag, "displaying networks available notification");
					networksNotificationShown = true;
				}

			}
		}
	}

	/**
	 * Reacts only to CERTIFICATE_INSTALL_PENDING, and only while the app is in the background. In
	 * the foreground the flag stays unchanged and nothing is posted.
	 */
	@Override
	public void onProvisionCallback(OMProvisionEvent event)
	{
		if(event.getOperationState() == ProvisionManager.ProvisionState.CERTIFICATE_INSTALL_PENDING)
		{
			/* Only when the application is in the background do we notify the user */
			if (!AppVisibilityHelper.isAppInForeground())
			{
				// Set before showSecurityUpdateNotification, whose call to getCertificateIntent
				// resets it to false within the same call chain.
				certificatePending = true;
				notificationManager.cancel(0);
				showSecurityUpdateNotification();
			}
		}
	}

	/**
	 * Registered in initialize through LocalBroadcastManager, so it receives only broadcasts sent
	 * through that manager inside this app's process.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(action.equals(ClientProvisioning.ACTION_PROVISION_STATUS))
			{
				// A missing extra yields -1, which handleProvisionResult treats as an unlisted
				// code and reports with the generic error texts.
				int status = intent.getIntExtra(ClientProvisioning.EXTRA_PROVISION_STATUS, -1);

				handleProvisionResult(status);
			}
		}
	};

	/**
	 * Posted under the key rich_notification with no explicit status-bar id. Tapping opens
	 * NetworksActivity, and the two buttons broadcast the snooze and don't-notify actions to
	 * NotificationReceiver.
	 */
	private void showNetworkAvailableNotification()
	{
        //create new intent for the notification
		PendingIntent networksPendingIntent = getNetworksIntent(0);

        //message text
        CharSequence tickerText = String.format(appContext.getResources().getString(R.string.press_to_launch), appContext.getResources().getString(R.string.entity_name));

        //Select message for title from the configuration or default text
        String title = ConfigManager.getInstance(appContext).getNetworkAlertMessage();
        // A configured alert message wins; a null or empty one falls back to the formatted default
        // title with the entity name.
        if(title == null || title.length() == 0) // get default
            title = String.format(appContext.getResources().getString(R.string.ipass_network_available), appContext.getResources().getString(R.string.entity_name));

        // The snooze duration comes from an integer resource and goes to the snooze button only;
        // the don't-notify button carries none.
        int snooze_duration = appContext.getResources().getInteger(R.integer.notification_snooze_timeout);
        ActionMessage snoozeAction = new ActionMessage (R.drawable.ic_stat_snooze, getSnoozeIntent(), R.string.scan_notification_snooze, snooze_duration);
        ActionMessage dontNotifyAction = new ActionMessage (R.drawable.ic_stat_dismiss, getDontNotifyIntent(), R.string.scan_notification_dont_notify);
        NotificationBuilder notificationBuilder = new NotificationBuilder(new NotificationKey("rich_notification"), NotificationType.RichStatusBarNotification);
        notificationBuilder.addMessage(new ContentItem(tickerText.toString()));
        notificationBuilder.setTitle(new LabelMessage(title));
        notificationBuilder.addButton(snoozeAction);
        notificationBuilder.addButton(dontNotifyAction);
        notificationBuilder.setCancelable(true);
        notificationBuilder.setNotificationCategory(NotificationCategory.SupportedNetworkConnectionNotification);
        notificationBuilder.setContentIntent(networksPendingIntent);
        NotificationsManager.getInstance().postNotification(notificationBuilder, null);
	}

	/**
	 * Posts with no throttle check, but it stamps lastCredentialNotifyTime, so a
	 * showCredentialPrompt within the next 60 seconds is suppressed. Cancels id 0 first, as
	 * showCredentialPrompt also does.
	 */
	private void showCredentialRequiredNotification()
	{
		Logger.info(logTag, "notify credential required for login");

		lastCredentialNotifyTime = SystemClock.elapsedRealtime();
		notificationManager.cancel(0);

        PendingIntent pendingIntent = getAccountIntent();

        //message text
        String tickerText = appContext.getResources().getString(R.string.enter_credentials);

        //title
        String title = String.format(appContext.getResources().getString(R.string.ipass_network_available), appContext.getResources().getString(R.string.entity_name));
        NotificationBuilder notificationBuilder = new NotificationBuilder(new NotificationKey("enter_cred"), NotificationType.RichStatusBarNotification);
        notificationBuilder.addMessage(new ContentItem(tickerText));
        notificationBuilder.setTitle(new LabelMessage(title));
        // The user cannot dismiss it; cancelNotifications removes it, since it cancels id 3.
        notificationBuilder.setCancelable(false);
        notificationBuilder.setStatusBarNotificationId(3);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setNotificationCategory(NotificationCategory.ActionRequiredNotification);
        NotificationsManager.getInstance().postNotification(notificationBuilder, null);
	}
	
	/**
	 * Builds the same notification as showCredentialRequiredNotification (key enter_cred, id 3),
	 * but only when more than NOTIFY_TIME_MS have passed since either of them last stamped
	 * lastCredentialNotifyTime.
	 */
	private void showCredentialPrompt()
	{
		if ( SystemClock.elapsedRealtime() - lastCredentialNotifyTime > NOTIFY_TIME_MS )
		{
			Logger.info(logTag, "notify credential prompt");
			lastCredentialNotifyTime = SystemClock.elapsedRealtime();
			notificationManager.cancel(0);

            PendingIntent pendingIntent = getAccountIntent();

            //message text
            String tickerText = appContext.getResources().getString(R.string.enter_credentials);

            //title
            String title = String.format(appContext.getResources().getString(R.string.ipass_network_available), appContext.getResources().getString(R.string.entity_name));
            NotificationBuilder notificationBuilder = new NotificationBuilder(new NotificationKey("enter_cred"), NotificationType.RichStatusBarNotification);
            notificationBuilder.addMessage(new ContentItem(tickerText));
            notificationBuilder.setTitle(new LabelMessage(title));
            notificationBuilder.setCancelable(false);
            notificationBuilder.setStatusBarNotificationId(3);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setNotificationCategory(NotificationCategory.ActionRequiredNotification);
            NotificationsManager.getInstance().postNotification(notificationBuilder, null);
        }
	}

	/**
	 * Defaults the tap target to NetworksActivity.
	 */
	private void showOsAssociationNotification(String tickerText, NotificationCategory notificationCategory)
    {
        showOsAssociationNotification(tickerText, notificationCategory, new Intent(appContext, NetworksActivity.class));
    }

	/**
	 * Tapping the notification opens the given screen: the home screen, or the captcha page.
	 */
	private void showOsAssociationNotification(String tickerText, NotificationCategory notificationCategory, Intent intent)
    {
        // Every association notification uses request code 8 and status-bar id 8, the id the
        // connection listener cancels for statuses 108, 111 and 112. With FLAG_UPDATE_CURRENT, an
        // existing PendingIntent for an equivalent intent is kept but gets the new extras. The
        // intent passed in is changed in place by setFlags and putExtra.
        int networkType = 0;
        PendingIntent pendingIntent = PendingIntent.getActivity
                (
                        appContext,
                        8,
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("OM", networkType)
                                .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
                                .putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
                        PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                );

		String title = String.format(appContext.getString(R.string.os_initiated_association), appContext.getResources().getString(R.string.entity_name));
        NotificationBuilder notificationBuilder = new NotificationBuilder(new NotificationKey("AuthCheckAlertAlert" + Integer.toString(8)), NotificationType.RichStatusBarNotification);
        notificationBuilder.addMessage(new ContentItem(tickerText));
        notificationBuilder.setTitle(new LabelMessage(title));
        notificationBuilder.setCancelable(true);
        notificationBuilder.setStatusBarNotificationId(8);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setNotificationCategory(notificationCategory);
        NotificationsManager.getInstance().postNotification(notificationBuilder, null);
	}

	/**
	 * Uses request code and id 17, matching the cancels the connection listener issues for
	 * statuses 107, 108, 111 and 112.
	 */
	private void showInflightNotification()
    {
        Logger.info(logTag, "Displaying inflight notification");
        int networkType = 0;
        Intent intent = new Intent(appContext, NetworksActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity
                (
                        appContext,
                        17,
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("OM", networkType)
                                .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
                                .putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
                        PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                );

        String title = appContext.getResources().getString(R.string.entity_name);
        NotificationBuilder notificationBuilder = new NotificationBuilder(new NotificationKey("IFSNotAvailableNotification" + Integer.toString(17)), NotificationType.RichStatusBarNotification);
        notificationBuilder.addMessage(new ContentItem(R.string.ifs_not_available_detail));
        notificationBuilder.setTitle(new LabelMessage(title));
        notificationBuilder.setCancelable(true);
        notificationBuilder.setStatusBarNotificationId(17);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setNotificationCategory(NotificationCategory.SpecialInflightNotification);
        NotificationsManager.getInstance().postNotification(notificationBuilder, null);
	}

	/**
	 * Cancels ids 0 and 3 on every call. The flag is reset and the removal logged only when the
	 * flag was set, so repeated calls log once.
	 */
	private void cancelNotifications()
	{
		notificationManager.cancel(0);
		notificationManager.cancel(3);
		if (networksNotificationShown)
		{
			Logger.ui(logTag, "removing networks available notification");
			networksNotificationShown = false;
		}
	}

	/**
	 * Returns false only for a network that is auto-connectable while global auto-connect is on,
	 * unless its directory record exists, has auto-connect disabled, and is not forced. Example:
	 * auto-connectable, global on, directory auto-connect off, not forced gives true. The same
	 * case with no directory record gives false, and a network that is not auto-connectable gives
	 * true.
	 */
	private boolean isNetworkNotifiable(WifiNetwork ssid)
	{
		if(ssid.isAutoConnectable() && ConnectionUtil2.isAutoConnectEnabled())
		{
			DirectoryInfo dirRec = ConfigManager.getInstance(appContext).getDirectoryRecord(ssid.getDirId());
			if(dirRec != null)
			{
				boolean forcedAutoConnect = dirRec.getForcedAutoConnect();
				if(!ConfigManager.getInstance(appContext).isAutoConnectEnabledinDir(ssid.getDirId()) && !forcedAutoConnect)
				{
					return true;
				}
			}
			// Reached when there is no directory record, or when the directory auto-connects by
			// its own setting or by force.
			return false;
		}

		return true;
	}

	/**
	 * Maps a provisioning status to header and body text, a tap target and, for most codes, a
	 * dispatched BatteryEvent. It then posts one notification under key Provision_Result with id
	 * 2. The category is CriticalFunctionNotification on every path.
	 */
	private void handleProvisionResult(int result)
	{
		String headerMsg = "";
	    String notifyMsg = "";
        PendingIntent pendingIntent;

        NotificationCategory notificationCategory = NotificationCategory.CriticalFunctionNotification;

	    switch (result)
        {
           case 0:
           {
        	   headerMsg = String.format(appContext.getResources().getString(R.string.provision_Success_msg),appContext.getResources().getString(R.string.entity_name));
        	   notifyMsg = String.format(appContext.getResources().getString(R.string.press_to_launch),appContext.getResources().getString(R.string.entity_name));
               // Only success opens StartActivity; every failure code uses a PendingIntent around
               // an empty Intent.
               pendingIntent = getStartIntent(0);

               	//send provisioning result
                EventManager.getInstance().dispatchEvent(new BatteryEvent(), 4);

               break;
           }
           default:
           {
        	   // Request code 0 and flags without FLAG_UPDATE_CURRENT; the wrapped Intent names no
        	   // component.
        	   pendingIntent =  PendingIntent.getActivity (
        			   appContext,
                       0,
        			   new Intent(),
                       PendingIntentFlags.getPendingFlags(0)
        	   );

        	   switch (result)
        	   {
	               case 10:
	               {
	            	   headerMsg = appContext.getResources().getString(R.string.provision_header_wrongpin);
	            	   notifyMsg = appContext.getResources().getString(R.string.provision_msg_wrongpin);

	            	   	//send provisioning result
		                EventManager.getInstance().dispatchEvent(new BatteryEvent(), 4);
	                   break;
	               }
	               case 32:
	               {
	            	   headerMsg = appContext.getResources().getString(R.string.provision_header_nointernet);
	            	   notifyMsg = appContext.getResources().getString(R.string.provision_msg_nointernet);

	            	   	//send provisioning result
		                EventManager.getInstance().dispatchEvent(new BatteryEvent(), 4);
	                   break;
	               }
	               // Unlike the other failure codes, 34 dispatches no BatteryEvent.
	               case 34:
	               {
	            	   headerMsg = appContext.getResources().getString(R.string.client_configure_state);
	            	   notifyMsg = appContext.getResources().getString(R.string.client_configure_msg);

	            	   notificationCategory = NotificationCategory.CriticalFunctionNotification;

	            	   break;
	               }
	               default:
	               {
	            	   headerMsg = appContext.getResources().getString(R.string.provision_header_error);
	            	   notifyMsg = appContext.getResources().getString(R.string.provision_msg_error);

	            	   	//send provisioning result
		                EventManager.getInstance().dispatchEvent(new BatteryEvent(), 4);
	                   break;
	               }
        	   }
           }
        }

        NotificationKey notificationKey = new NotificationKey("Provision_Result");
        NotificationBuilder notificationBuilder = new NotificationBuilder(notificationKey, NotificationType.RichStatusBarNotification);
        notificationBuilder.addMessage(new ContentItem(notifyMsg.toString()));
        notificationBuilder.setTitle(new LabelMessage(headerMsg));
        notificationBuilder.setCancelable(true);
        notificationBuilder.setStatusBarNotificationId(2);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setNotificationCategory(notificationCategory);
        NotificationsManager.getInstance().postNotification(notificationBuilder, new DismissListener() {
            @Override
            public void onNotificationDismissed(Response2 response) {
                // result is the method parameter captured by the listener. Only status 0 restarts
                // the app, and only when onNotificationDismissed fires.
                if(result == 0)
                {
                    app.restart(); //after provisioning success ->automatic restart.
                }
            }
        });
	}

	/**
	 * Opens CertificateActivity through getCertificateIntent, which clears certificatePending
	 * while the intent is built.
	 */
	private void showSecurityUpdateNotification()
	{
        //message text
        CharSequence tickerText = String.format(appContext.getResources().getString(R.string.press_to_launch),appContext.getResources().getString(R.string.entity_name));
        //title
        String title = String.format(appContext.getResources().getString(R.string.security_updates_available),appContext.getResources().getString(R.string.entity_name));
        NotificationKey notificationKey = new NotificationKey("Security_Update");
        NotificationBuilder notificationBuilder = new NotificationBuilder(notificationKey, NotificationType.RichStatusBarNotification);
        notificationBuilder.addMessage(new ContentItem(tickerText.toString()));
        notificationBuilder.setTitle(new LabelMessage(title));
        notificationBuilder.setCancelable(true);
        notificationBuilder.setStatusBarNotificationId(1);
        notificationBuilder.setContentIntent(getCertificateIntent(0));
        notificationBuilder.setNotificationCategory(NotificationCategory.CriticalFunctionNotification);
        NotificationsManager.getInstance().postNotification(notificationBuilder, null);

        // Sets the networks flag, so the next cancelNotifications logs a removal even though the
        // notification posted here uses id 1.
        if(!networksNotificationShown)
        {
            networksNotificationShown = true;
        }
	}

    /**
     * Posts under key wifi_key_required with id 4, the id WifiKeyListener cancels. It marks
     * wifiKeyNotified so repeated 113 events for the same SSID are skipped.
     */
    private void showWifiKeyNotification(String ssid)
    {
        String tickerText = String.format(appContext.getResources().getString(R.string.press_to_launch),appContext.getResources().getString(R.string.entity_name));
        String title = String.format(appContext.getResources().getString(R.string.wifi_key_required_notify), ssid);
        NotificationKey notificationKey = new NotificationKey("wifi_key_required");
        NotificationBuilder notificationBuilder = new NotificationBuilder(notificationKey, NotificationType.RichStatusBarNotification);
        notificationBuilder.addMessage(new ContentItem(tickerText.toString()));
        notificationBuilder.setTitle(new LabelMessage(title));
        notificationBuilder.setCancelable(true);
        notificationBuilder.setStatusBarNotificationId(4);
        notificationBuilder.setContentIntent(getNetworksIntent(0));
        notificationBuilder.setNotificationCategory(NotificationCategory.CriticalFunctionNotification);
        NotificationsManager.getInstance().postNotification(notificationBuilder, null);
        wifiKeyNotified = true;
    }

   /**
    * networkType is put into the extras unchanged; the only caller here passes 0.
    */
   private PendingIntent getStartIntent(int networkType)
   {
	   int requestCode = 0;
	   int flags       = PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT);
	   final Intent intent = new Intent(appContext, StartActivity.class)
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
												.putExtra("OM", networkType)
												.putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
												.putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true);

	   return PendingIntent.getActivity(appContext, requestCode, intent, flags);
   }
   
   /**
    * Shares request code 0 with getDontNotifyIntent; the different actions keep the two
    * PendingIntents apart, since the action is part of intent matching.
    */
   private PendingIntent getSnoozeIntent()
   {
        int requestCode = 0;
        int flags       = PendingIntentFlags.getPendingFlags(0);
        final Intent intent =  new Intent(appContext, NotificationReceiver.class);
        intent.setAction("com.fendaTro.OpenMobile.intent.NotifySnoozeResult");

        return PendingIntent.getBroadcast(appContext, requestCode, intent, flags);
    }

   private PendingIntent getDontNotifyIntent()
   {
       int requestCode = 0;
       int flags       = PendingIntentFlags.getPendingFlags(0);
       final Intent intent =  new Intent(appContext, NotificationReceiver.class);
       intent.setAction("com.fendaTro.OpenMobile.intent.NotifyDontResult");

       return PendingIntent.getBroadcast(appContext, requestCode, intent, flags);
   }

   /**
    * addNextIntentWithParentStack puts the parent activities declared for AccountActivity beneath
    * it, so Back from the notification-launched screen leads into the app.
    */
   private PendingIntent getAccountIntent()
   {
       Intent accountIntent = new Intent(appContext, AccountActivity.class).putExtra("ACCOUNT_LAUNCHED", 3);
       TaskStackBuilder backStack = TaskStackBuilder.create(appContext);
       backStack.addNextIntentWithParentStack(accountIntent);

       return backStack.getPendingIntent(0, PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));
   }

   /**
    * Besides building the intent, resets certificatePending, so networks-in-range notifications
    * resume from this point.
    */
   private PendingIntent getCertificateIntent(int networkType)
   {
	   certificatePending = false;
	   return PendingIntent.getActivity
				(
					appContext,
					0,
					new Intent(appContext, CertificateActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("OM", networkType)
						.putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
						.putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
                    PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT)
			 );
   }
   
   /**
    * Used by both the networks-available and the WiFi-key notifications. With the same component,
    * request code 0 and FLAG_UPDATE_CURRENT, both resolve to the same PendingIntent.
    */
   private PendingIntent getNetworksIntent(int networkType)
   {
	   return PendingIntent.getActivity
			   (
				appContext,
				0,
				new Intent(appContext, NetworksActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.putExtra("OM", networkType)
					.putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
					.putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
                PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT)
			   );
   }
}
