package com.fendaTro.OpenMobile.Ui;

import android.content.Context;

import app.foreground.AppVisibilityHelper;

import com.fendaTro.OpenMobile.Ui.notifications.NotificationCategory;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationPolicy;

/**
 * The CustomToast class is a base class for custom toast notifications on screen
 * 
 * 
 */
public abstract class CustomToast {

	/**
	 * Subclasses set this to choose the policy category consulted by canShow.
	 */
	protected NotificationCategory notificationType = NotificationCategory.GeneralNotification;

	/**
	 * Function will create a text notification
	 * 
	 * @param context is Context Object
	 * @param iStringResourceID is String Id for Resource
	 * @param duration is the display duration
	 */
	public abstract CustomToast makeText(Context context, int iStringResourceID, int duration);

	/**
	 * Function will create a text notification
	 * 
	 * @param context is Context Object
	 * @param cseq is the text to show
	 * @param duration is the display duration
	 */
	public abstract CustomToast makeText(Context context, String cseq, int duration);

	/**
	 * Function will show the notification
	 */
	public abstract void show();

	/**
	 * Function will determine whether the notification can be shown using NotificationPolicy
	 */
	protected boolean canShow() {
		// In the foreground, toasts always show. Only background toasts are filtered by
		// NotificationPolicy.
		if (AppVisibilityHelper.isAppInForeground())
			return true;
		return NotificationPolicy.canShow(notificationType);
	}
}
