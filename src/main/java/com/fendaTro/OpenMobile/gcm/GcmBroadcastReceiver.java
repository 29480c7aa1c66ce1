/*
 * Receives Google Cloud Messaging broadcasts and turns each regular data message into a status bar
 * notification. onReceive acts only when the intent has extras and its type is a plain message,
 * then passes the message and job strings to showNotification. That method gives each message its
 * own id, which it uses both as the notification id and as the PendingIntent request code, and it
 * posts a rich notification that opens GcmActivity with those strings.
 */
package com.fendaTro.OpenMobile.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.GcmActivity;
import com.fendaTro.OpenMobile.Ui.notifications.ContentItem;
import com.fendaTro.OpenMobile.Ui.notifications.LabelMessage;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationKey;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationType;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import app.util.Logger;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	
    /**
     * Holds the id of the latest notification; the constructor's value is replaced before any
     * notification is built.
     */
    private int notificationId;

    public GcmBroadcastReceiver() {
        super();
        // Starting value only; showNotification overwrites it with a time-based id on every call.
        notificationId = 7;
    }

	private void showNotification(Context context, String message, String job){
		// a new id for every message, also used as the pending intent's request code
		notificationId = (int)System.currentTimeMillis();
		// The int cast keeps only the low 32 bits of the millisecond clock, so the id can be
		// negative. Different ids keep notifications from replacing one another, and they keep
		// PendingIntents apart, because FLAG_UPDATE_CURRENT would otherwise overwrite an earlier
		// intent's extras.
		Logger.d("OM.GCMBroadcastReceiver","notification id is "+ notificationId);
		
		// The fixed alert string becomes the notification body, and the GCM message text becomes
		// its title.
		CharSequence contentText = context.getResources().getString(R.string.gcm_alert);
		NotificationBuilder messageNotification;
		
		//use this intent to open GcmActivity when the user taps the notification
		Intent intent = new Intent(context, GcmActivity.class);
		// Bundle.getString returns null for a missing key, so either extra may be null here.
		intent.putExtra("message", message);
		intent.putExtra("job", job);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("OM", 0)
				.putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
				.putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Build the actual notification		
		messageNotification = 
				new NotificationBuilder(new NotificationKey("GcmAlert"
						+ Integer.toString(notificationId)),
						NotificationType.RichStatusBarNotification)
				.addMessage(new ContentItem(contentText.toString()))
				.setTitle(new LabelMessage(message)).setCancelable(true)
				.setStatusBarNotificationId(notificationId)
				.setContentIntent(pendingIntent);

		// Post the notification!
		
		NotificationsManager.getInstance().postNotification(messageNotification, null);
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	Logger.d("OM.GCMBroadcastReceiver", "GCM message recieved");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Messages without a payload and non-message types (for example deleted or send-error
        // notices) produce no notification.
        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                //send the notification to NotificationsManager to be displayed
            	showNotification(context, extras.getString("message"),extras.getString("job"));
                Logger.d("OM.GCMBroadcastReceiver", extras.toString());
            }
        }
    }
}
