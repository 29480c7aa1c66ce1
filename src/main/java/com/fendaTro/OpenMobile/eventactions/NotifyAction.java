/*
 * Posts a notification for the audience of the action's origin and, when the user dismisses it,
 * turns the response into a follow-up connection action and runs it at once. execute reports
 * completion immediately when nothing was posted; otherwise completion is signalled through
 * onCompleted from the dismiss listener.
 */
package com.fendaTro.OpenMobile.eventactions;

import android.os.Bundle;

import app.connect.model.ConnectionAction;
import app.util.Logger;

import com.fendaTro.OpenMobile.Ui.notifications.DismissListener;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationKey;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationSource;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notifications.Response2;

/** 
* This action pops up a notification to be presented to the user.
*
*/
final class NotifyAction extends BaseEventAction
{
	private static String TAG = "OMEventActionMgr.NotifyAction";

	final NotificationKey notification;
	
	NotifyAction(String name, EventScope scope, ConfigOrigin store, boolean synchronous, String notification)
	{
		super(name, scope, store, synchronous);
		
		this.notification = new NotificationKey(resolveTarget(), notification);
	}
	
	/**
	 * Example: a Disconnect response maps to DisconnectAction; any response action not listed
	 * yields DoNothing.
	 */
	private ConnectionAction mapAction(Response2.ResponseAction action)
	{
		switch (action) {
		case Connect:	return ConnectionAction.ConnectAction;
		case Disconnect:return ConnectionAction.DisconnectAction;
		case Deactivate:return ConnectionAction.DeactivateAction;
		case Update:	return ConnectionAction.UpdateAction;
		default:		return ConnectionAction.DoNothing;
		}
	}
	
	/**
	 * Origins not covered by a case keep the default target set on the first line.
	 */
	private NotificationSource resolveTarget()
	{
		NotificationSource target = NotificationSource.iPass;
		switch (this.store) {
		case iPass:		target = NotificationSource.iPass; break;
		case Partner:	target = NotificationSource.Partner; break;
		case Customer:	target = NotificationSource.Customer; break;
		}
		return target;
	}
	 		
	@Override
	public boolean execute(final ActionCallback callback)
	{
		try {
			// Trigger notification
			this.aborted =  false;
			 final boolean notificationSent = NotificationsManager.getInstance().postNotification(this.notification, new DismissListener() {					
				@Override
				public void onNotificationDismissed(Response2 response) {
					
					if (response != null) {
						// An Uninitialized response marks the action aborted and runs nothing; a
						// null response neither aborts nor runs a follow-up.
						if (response.getType() != Response2.ResponseType.Uninitialized) {
							// The follow-up gets an empty Bundle and no callback, and runs inside
							// the dismiss listener.
							BaseEventAction followon = EventActionFactory.create(store, mapAction(response.getAction()), new Bundle());
							followon.execute(null);
						} else
							aborted = true;
					}
					onCompleted(callback);
				}
			});
			
			// Posted gives false, so the caller waits for the callback; not posted gives true,
			// meaning already complete.
			return !notificationSent;
		} catch (final Exception e) {
			Logger.error(TAG, e.toString());			
			e.printStackTrace();
		}
		
		// An exception is logged and treated as completion, so no caller waits for a callback.
		return true;
	}
}
