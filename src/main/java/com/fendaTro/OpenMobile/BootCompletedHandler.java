/*
 * Reacts to a boot-completed event by enqueuing the notification service as background work, and
 * logs a SecurityException from the enqueue call instead of letting it escape.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;
import android.content.Intent;

import app.events.OMEventReceiver;
import app.util.Logger;

import com.sollevel.events.OMBootCompletedEvent;

public class BootCompletedHandler extends OMEventReceiver<OMBootCompletedEvent>
{
	private static String TAG = "OM.BootCompletedReceiver";
	private Context context = null;
	public BootCompletedHandler(Context context)
	{
		this.context = context;
	}
	@Override
	public void onEvent(OMBootCompletedEvent event)
	{
		try
		{
			Intent i = new Intent(context, NotificationService.class);
			// Job id 10340 is the id WorkEnqueuer maps to NotificationService; any other unmapped
			// id would enqueue nothing.
			WorkEnqueuer.enqueueWork(context, 10340, i);
			Logger.info(TAG, "enqueued Notification service ");
		}
		catch (SecurityException e)
		{
			Logger.info(TAG, e.getMessage());
		}
		
	}

}
