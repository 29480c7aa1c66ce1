/*
 * Routes incoming broadcasts by their action string. The three scan-notification actions go
 * straight to ScanNotificationProcessor and return. Every other action, including a null one,
 * first stores the vibrator, gets the notification manager and passes id 7 to
 * SessionLimitController.trackNotification; only then is the action matched. A usage alert posts a
 * notification and broadcasts an event, and a session warning either disconnects or warns the
 * user. Boot, validating and wrong-credential actions reset state, broadcast or open the networks
 * screen. postSessionLimitNotification reads the vibrator field, so it works only after onReceive
 * has passed the early returns.
 */
package com.fendaTro.OpenMobile.Ui;

import static com.fendaTro.OpenMobile.network.NetworkStatus.getActiveNetwork;
import static com.fendaTro.OpenMobile.network.NetworkStatus.isWiFiConnected;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connect.model.LifecycleEvent;
import app.events2.EventCenter;
import app.events2.EventManager;
import app.events2.LocationEvent;
import app.policy.SessionLimitController;
import app.util.Logger;
import app.autoconnect.selector.Network2;
import app.autoconnect.selector.WifiNetwork;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.ScanNotificationProcessor;
import com.fendaTro.OpenMobile.eventactions.EventActionsManager;
import com.fendaTro.OpenMobile.support.PendingIntentFlags;
import com.fendaTro.OpenMobile.Ui.notifications.ContentItem;
import com.fendaTro.OpenMobile.Ui.notifications.LabelMessage;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationCategory;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationKey;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationType;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import com.sollevel.events.OMAlarmReceivedEvent;
import com.sollevel.events.OMBootCompletedEvent;
import com.sollevel.events.OMUsageLimitReachedEvent;
import com.sollevel.events.OMUserNotifiedEvent;

public class NotificationReceiver extends BroadcastReceiver
{
    /**
     * Assigned in onReceive once the three scan-notification actions have returned; it stays null
     * until then, and postSessionLimitNotification relies on it being set.
     */
    Vibrator vibrator;
    private final static String TAG = "OM.NotificationReceiver";
    /**
     * Reports true only when this app's process is not at foreground importance, that is when no
     * activity of this app is in front.
     */
    private  boolean isAppInBackground(Context context) 
    { 
    		boolean isInBackground = false; 
    		// The importance of this app's own process is read, since the task list of other apps
    		// is no longer visible to it.
    		ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
    		ActivityManager.getMyMemoryState(processInfo);
    		// Any importance other than foreground counts as background here, for example visible
    		// or service importance.
    		if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) 
    		{ 
    			isInBackground = true; 
    			Logger.i(Logger.getTag(this), "app in background"); 
    		} 
    			return isInBackground; 
    } 
	@Override
    public void onReceive(Context context, Intent intent) 
	{
            Logger.i(TAG, "intent=" + intent);
			String action = intent.getAction();
            // Each comparison checks for null first, so a null action matches no branch but still
            // runs the shared setup below.
            if (action != null && action.equals("com.fendaTro.OpenMobile.intent.NotifySnoozeResult")) {
                Logger.ui(TAG, "Received SNOOZE intent from scan notification Result");
                ScanNotificationProcessor.getInstance().process("snooze");                
                return;
            } else if (action != null && action.equals("com.fendaTro.OpenMobile.intent.NotifyDontResult")) {
                Logger.ui(TAG, "Received Dont notify intent from scan notification Result");
                ScanNotificationProcessor.getInstance().process("dontNotify");
                return;
            } else if (action!= null && action.equals("com.sollevel.util.Util.wakeupScanNotification")) {
                ScanNotificationProcessor.getInstance().wakeupNotification();
                return;
            } 
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            SessionLimitController ssc = SessionLimitController.getInstance(context);
            // Id 7 is the status-bar id that postSessionLimitNotification gives the session alert
            // and that the disconnect path cancels.
            ssc.trackNotification(mNM, 7);
            // Based on action, we will know what pre event or trigger occurred.
			if (action != null &&  action.equals("com.fendaTro.OpenMobile.Usage.Alert")) 
			{
                Logger.ui(TAG, "displaying usage notification");
				// A missing "threshold" extra becomes 0; a threshold of 80 is placed into the
				// exceeded_threshold format string.
				String msg = String.format(context.getString(R.string.exceeded_threshold), 
						intent.getIntExtra("threshold", 0));
				postUsageNotification(context, msg, UsageDashboard.class);

                EventCenter ec = EventCenter.getInstance();
                OMUsageLimitReachedEvent myEvent = new OMUsageLimitReachedEvent();
                ec.broadcast(myEvent);
            }
            else if (action != null && action.equals("com.fendaTro.OpenMobile.util.Warning")) {
                Logger.ui(TAG, "Session limit alarm recieved");
                // The warning is acted on only with Wi-Fi connected, session control running and
                // an active WifiNetwork whose access type is "GI"; any other case cancels the
                // alert.
                if (isWiFiConnected() && ssc.isSessionControlRunning()) {
                    Network2 activeNetwork = getActiveNetwork();
                    if (activeNetwork != null && activeNetwork instanceof WifiNetwork && 
                            ((WifiNetwork) activeNetwork).getAccessType().equals("GI")) {
                        // Alarm type 2 is set when the first warning is shown, so a later warning
                        // that finds type 2 disconnects instead of warning again. The result is a
                        // two-stage sequence: first a warning, then a disconnect.
                        if (ssc.getAlarmType() == 2 ) {
                            EventManager.getInstance().dispatchEvent(new LocationEvent(),
                                    4);
                    
                            // Removes the session-limit notification before the disconnect, so it
                            // does not stay up after the session has ended.
                            mNM.cancel(7);
                            Logger.ui(TAG, "disconnecting because of session time out");
                            ssc.handleDisconnect();
                            EventActionsManager.getInstance().fire(LifecycleEvent.OnSessionLimitReached);
                            Intent intentSession= new Intent("com.fendaTro.OpenMobile.intent.Session");
                            // SessionLimitActivity listens for this local broadcast and closes its
                            // dialog, so an open warning does not outlive the disconnect.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentSession);
                        } else {// IF WIFI DISCONNECTED CANCEL THE ALARM, ELSE WARN USER
                            if (isWiFiConnected()) {
                                Logger.ui(TAG, "displaying session limit alert");
                                String notificationMessage = context.getResources().getString(R.string.session_limit_alert);
                                // The type is set before the user is told, so the next warning
                                // takes the disconnect path whether the activity or the
                                // notification is used.
                                ssc.setAlarmType(2);
                                Intent sessionIntent = new Intent(context, SessionLimitActivity.class);
                                // Needed because this starts an activity from a receiver context,
                                // which has no task of its own.
                                sessionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // While the app is not in front the warning becomes a
                                // notification; otherwise the dialog activity opens directly.
                                if (isAppInBackground(context)) {
                                    postSessionLimitNotification(context, notificationMessage);  
                                }
                                else {
                                context.startActivity(sessionIntent);
                                }
                            } else {
                                ssc.cancelAlert();
                            }
                        }
                    } else {
                        ssc.cancelAlert();
                    } 
                } else {
                    ssc.cancelAlert();
                }
            } else if (action!= null && action.equals(Intent.ACTION_BOOT_COMPLETED)){
                if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
                    // Snooze state is reset before the boot event goes out, so subscribers started
                    // by that event see the reset state.
                    ScanNotificationProcessor.getInstance().resetSnoozeNotification();
                    // the app's boot subscribers (BootCompletedHandler) start from this event
                    EventCenter.getInstance().broadcast(new OMBootCompletedEvent());
                }  
            } else if (action != null && action.equals("com.fendaTro.OpenMobile.Util.validating")) {
                OMAlarmReceivedEvent validApplicationEvent = new OMAlarmReceivedEvent();
                EventCenter.getInstance().broadcast(validApplicationEvent);
            } else if (action != null && action.equals("com.fendaTro.OpenMobile.ui.uiadapter.updatewrongcredentials")) {
                // Opens the networks screen flagged for wrong credentials and reports the user as
                // notified.
                launchNetworksForWrongCredentials(context);}
    }

    /**
     * Vibrates for 300 ms and posts the session alert with id 7 and key "SessionAlert". The given
     * message becomes the title and the press-to-launch text becomes the body. Tapping it opens
     * SessionLimitActivity.
     */
    private void postSessionLimitNotification(Context context, String message) {
        vibrator.vibrate(300);
        String smessage = String.format(
                context.getResources().getString(R.string.press_to_launch),
                context.getResources().getString(R.string.alert_dialog));        

        Intent resultIntent = new Intent(context, SessionLimitActivity.class);
        
        resultIntent.setAction("session");        
        // CLEAR_TOP reuses a SessionLimitActivity already on the stack. FLAG_UPDATE_CURRENT with
        // request code 0 refreshes the extras of any existing matching pending intent rather than
        // making a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("OM", 0)
                .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true).putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
                PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        String tickerTxt = message.toString();
     
        NotificationBuilder notification = new NotificationBuilder(new NotificationKey("SessionAlert"),
                NotificationType.RichStatusBarNotification);
        notification.addMessage(new ContentItem(smessage));
        notification.setTitle(new LabelMessage(tickerTxt));
        notification.setCancelable(true);
        notification.setStatusBarNotificationId(7);
        notification.setContentIntent(contentIntent);
        notification.setNotificationCategory(NotificationCategory.GeneralNotification);
        NotificationsManager.getInstance().postNotification(notification, null);
    }
	
	/**
	 * Always targets UsageDashboard and carries subPage in the "OM" extra. NO_HISTORY keeps the
	 * dashboard out of the back stack once the user leaves it.
	 */
	private PendingIntent createUsageDashboardIntent(int subPage, Context context, Class<?> uiClazz)
    {
        
        Intent intent = new Intent(context, UsageDashboard.class)
					.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.putExtra("OM", subPage)
	                .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true);
        
        return PendingIntent.getActivity(context, 0, intent, PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }
	
	/**
	 * Uses status-bar id 0 and key "Usage_Notification", so it does not replace the session alert
	 * posted under id 7.
	 */
	private void postUsageNotification(Context context, String message, Class<?> uiClazz) {

        String smessage = String.format(
                context.getResources().getString(R.string.press_to_launch),
                context.getResources().getString(R.string.entity_name));

        String tickerText = message.toString();

        NotificationBuilder notification = new NotificationBuilder(new NotificationKey("Usage_Notification"),
                NotificationType.RichStatusBarNotification);
        notification.addMessage(new ContentItem(smessage));
        notification.setTitle(new LabelMessage(tickerText));
        notification.setCancelable(true);
        // Id 0 differs from the session alert's 7, so the two notifications are tracked apart.
        notification.setStatusBarNotificationId(0);
        notification.setContentIntent(createUsageDashboardIntent(
                0, context, uiClazz));
        notification.setNotificationCategory(NotificationCategory.GeneralNotification);
        NotificationsManager.getInstance().postNotification(notification, null);
    }
	
	/**
	 * Starts NetworksActivity with the same action string and a true wrong-credentials extra. It
	 * then broadcasts OMUserNotifiedEvent.
	 */
	private void launchNetworksForWrongCredentials(Context context) {
        Intent nwIntent = new Intent(context, NetworksActivity.class);
        nwIntent.setAction("com.fendaTro.OpenMobile.ui.uiadapter.updatewrongcredentials");
        nwIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        nwIntent.putExtra("com.fendaTro.OpenMobile.ui.uiadapter.extrawrongcredentials", true);
        context.startActivity(nwIntent);
        EventCenter.getInstance().broadcast(new OMUserNotifiedEvent());
        Logger.i(TAG, "User clicked on Auth failure notification, launching networks activity");
    }
}
