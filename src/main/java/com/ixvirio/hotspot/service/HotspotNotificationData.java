/*
 * Holds the notification fields carried as extras in a display or clear broadcast intent and turns
 * them into a platform Notification. The constructor copies every extra once. getNotification then
 * loads an optional large icon and picks one of three builders, depending on whether a text array
 * is present and on the API level. Finally it adds the delete intent, ticker text and sound, which
 * apply to every path.
 */
package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

import java.lang.reflect.Method;

public class HotspotNotificationData {
	private static final String TAG = "HotspotNotificationData";

	/**
	 * Default for missing int extras. A notification id still equal to this is ignored by the
	 * receiver.
	 */
	private static final int INVALID = -1;
	
	public boolean mAutoCancel;
	public int mNotificationId;
	public boolean mOngoing;
	public String mMsg;
	public int mIconId;
	public int mLargeIconOption;
	public String mLargeIconPath;
	public String mTitle;
	public String mTickerText;
	public PendingIntent mPendingIntent;
	public PendingIntent mDeletingIntent;
	public String mUrl;
	public long mWhen;
	public String[] mText;
	public String mSoundUrl;
	
	public HotspotNotificationData(Intent intent) {
		// Missing extras keep their defaults: -1 for the id, icon and large-icon option, 0 for the
		// time, and null for the strings and the text array.
		mNotificationId 	= intent.getIntExtra("notificationId", 	INVALID);
		Hotspot.hotspotLog(TAG, 4, "Constructing NotificationID: " + mNotificationId);
		mOngoing 			= intent.getBooleanExtra("onGoing", 		false);
		mAutoCancel 		= intent.getBooleanExtra("autoCancel",	false);
		mIconId 			= intent.getIntExtra(	 "icon",  		INVALID);
		mWhen 				= intent.getLongExtra(	 "when", 			0);
		mLargeIconOption 	= intent.getIntExtra(	 "largeIconOption",INVALID);
		mLargeIconPath 		= intent.getStringExtra( "largeIconPath");
		mTitle 				= intent.getStringExtra( "title");
		mText 				= intent.getStringArrayExtra( "text");
		mTickerText 		= intent.getStringExtra( "tickerText");
		mMsg 				= intent.getStringExtra( "msg");
		mSoundUrl 			= intent.getStringExtra( "soundUrl");
		mUrl 				= intent.getStringExtra( "url");
		// Each pending intent is read only when its extra is present and is null otherwise, so a
		// notification may have no content intent.
		mPendingIntent		= (intent.hasExtra( "pendingIntent"))		? 
							  (PendingIntent)intent.getParcelableExtra("pendingIntent") : null;
		mDeletingIntent		= (intent.hasExtra( "deletingIntent"))		? 
							  (PendingIntent)intent.getParcelableExtra("deletingIntent"): null;
		Hotspot.hotspotLog(TAG, "LargeIconOption: " + mLargeIconOption);
		Hotspot.hotspotLog(TAG, "LargeIconPath: " + mLargeIconPath);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Notification buildNotificationPreHoneycomb(Context context) {
		// The constructor's time is replaced below by mWhen, which is 0 when the extra was absent.
		Notification notification = new Notification( mIconId, "", System.currentTimeMillis() );
		try {
			notification.when = mWhen;
			Class c = notification.getClass();
			// setLatestEventInfo is looked up and called through reflection, so this class does
			// not link against it directly.
			Method m = c.getMethod("setLatestEventInfo", 
			new Class[] {Context.class, CharSequence.class, CharSequence.class, PendingIntent.class }
			);
			m.invoke(notification, context, mTitle, mMsg, mPendingIntent);
			if (mAutoCancel) {
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			if (mOngoing) {
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				// Ongoing notifications also get FLAG_NO_CLEAR, so clearing all notifications
				// leaves them in place.
				notification.flags |= Notification.FLAG_NO_CLEAR;
			}
			
		} catch (Exception e) {}
		return notification;
	}

	// This should be used with versions of the SDK that support the Notification.Builder class 
	@TargetApi(11)
	private Notification buildNotificationWithBuilder(Context context, Bitmap largeIcon) {
		Notification.Builder builder = new Notification.Builder(context)
			.setContentTitle(mTitle)
			.setContentText(mMsg)
			.setContentIntent(mPendingIntent)
			.setSmallIcon(mIconId)
			.setWhen(mWhen);
		if (largeIcon != null) {
			builder = builder.setLargeIcon(largeIcon);
		}
		if (mOngoing) {
			builder = builder.setOngoing(mOngoing);
		}
		if (mAutoCancel) {
			builder = builder.setAutoCancel(mAutoCancel);
		}

		// API 16 and later use build(). Older releases only have getNotification() on the builder.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ?
				builder.build() : builder.getNotification();
	}

	@TargetApi(3)
	private Notification buildNotificationWithLayout(Context context, Bitmap largeIcon) {
		// Reached only when mText is non-null. Its first element becomes the collapsed content
		// text, so the array needs at least one element.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setContentTitle(mTitle)
			.setContentIntent(mPendingIntent)
			.setContentText(mText[0])
			.setWhen(mWhen);
		
		if (mIconId != INVALID) {
			builder.setSmallIcon(mIconId);
		} else {
			Hotspot.hotspotLog(TAG, Log.ERROR, "Icon not set for Usage Summary notifications");
			// Fall back to a stock system icon
			builder.setSmallIcon(android.R.drawable.btn_star);
		}
		
		// The first element of the String[] is already set as the content text
		if (mText.length > 1) {
			NotificationCompat.InboxStyle expandedStyle = new NotificationCompat.InboxStyle();
			expandedStyle.setBigContentTitle(mTitle);
			// The loop starts at index 0, so the expanded inbox repeats the first line. With texts
			// a, b, c, the collapsed view shows a and the expanded view shows all three.
			for (int i=0; i < mText.length; i++) {
				expandedStyle.addLine(mText[i]);
			}
			builder.setStyle(expandedStyle);
		}

		if (largeIcon != null) {
			builder = builder.setLargeIcon(largeIcon);
		}
		if (mOngoing) {
			builder = builder.setOngoing(mOngoing);
		}
		if (mAutoCancel) {
			builder = builder.setAutoCancel(mAutoCancel);
		}

		return builder.build();
	}
	
	private boolean isNotificationBuilderSupported() {
		boolean result = false;
		try {
			// Builder support needs API 11 or later and a class that loads. A
			// ClassNotFoundException leaves the result false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Android 3.0
				if (Class.forName("android.app.Notification$Builder") != null) {
					result = true;
				} 
			}
		} catch (ClassNotFoundException cnfe) {
		}
		return result;
	}
			
	public Notification getNotification(Context context) {
		Notification notification = null;
		Bitmap largeIcon = null;
		
		// Any option other than -1 loads a large icon. Option 2 with a path reads the file and
		// keeps it only if it decodes to a BitmapDrawable. Every other option, including 2 without
		// a path, decodes the small icon resource mIconId.
		if (mLargeIconOption != INVALID) {
			// Option 2 loads the large icon from mLargeIconPath
			if (mLargeIconOption == 2 && mLargeIconPath != null) {
				Drawable drawable = Drawable.createFromPath(mLargeIconPath);
				if (drawable instanceof BitmapDrawable) {
					largeIcon = ((BitmapDrawable) drawable).getBitmap();
				}
			} else {
				largeIcon = BitmapFactory.decodeResource(context.getResources(), mIconId);
			}
		}
		
		// Without a text array, the Builder is used on API 11 and above and the reflection path
		// below that. With a text array, the compat layout path is used on every level.
		if (mText == null) {
			if (isNotificationBuilderSupported()) {
				Hotspot.hotspotLog(TAG, 4, "Using builder path");
				notification = buildNotificationWithBuilder(context, largeIcon);
			} else {
				Hotspot.hotspotLog(TAG, 4, "Using pre-honeycomb path");
				notification = buildNotificationPreHoneycomb(context);
			}
		} else {
			Hotspot.hotspotLog(TAG, 4, "Using layout path");
			notification = buildNotificationWithLayout(context, largeIcon);
		}
 	
		// These three settings are applied to the Notification fields after building, so they hold
		// whichever path was taken.
		if (mDeletingIntent != null) {
			notification.deleteIntent = mDeletingIntent;
		}
		if (mTickerText != null) {
			notification.tickerText = mTickerText;
		}

		// An empty sound string is treated like an absent one and leaves the default sound
		// settings.
		if (mSoundUrl != null && mSoundUrl.length() > 0) {
			try {
				notification.sound = Uri.parse(mSoundUrl);
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG, e);
			}
		}
		return notification;
	}
}
