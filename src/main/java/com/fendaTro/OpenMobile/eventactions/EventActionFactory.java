/*
 * Reads the shared parameters from the bundle, then picks the concrete BaseEventAction for the
 * ConnectionAction type, passing the type-specific parameter where there is one. Types without a
 * case here still get an action, one that only logs.
 */
package com.fendaTro.OpenMobile.eventactions;

import android.os.Bundle;

import app.connect.model.ConnectionAction;
import app.util.Logger;

/**
 * Builds the event action for a configured action type and its parameters (as read by
 * CustomEventActionsParser: name, IsSynchronous, scope, NotificationId).
 */
final class EventActionFactory
{
	private static final String TAG = "OM.EventActionFactory";

	private EventActionFactory() {}

	/**
	 * DoNothing completes at once without effect; Uninitialized gives null.
	 */
	private static final class NoOpAction extends BaseEventAction
	{
		private final ConnectionAction type;

		NoOpAction(String name, EventScope scope, ConfigOrigin store, boolean synchronous, ConnectionAction type)
		{
			super(name, scope, store, synchronous);
			this.type = type;
		}

		@Override
		public boolean execute(ActionCallback callback)
		{
			Logger.info(TAG, "No handler for action " + type + ", nothing done");
			return true;
		}
	}

	static BaseEventAction create(ConfigOrigin source, ConnectionAction action, Bundle params)
	{
		if (action == null || action == ConnectionAction.Uninitialized)
			return null;

		if (params == null)
			params = new Bundle();
		String name = params.getString("name");
		boolean synchronous = params.getBoolean("IsSynchronous", false);
		EventScope scope = EventScope.from(params.getString("scope"));

		switch (action) {
		case NotifyAction:
			return new NotifyAction(name, scope, source, synchronous, params.getString("NotificationId"));
		case UpdateAction:
			return new UpdateAction(name, scope, source, synchronous);
		case ConnectAction:
			// The network name is read from the ssid key; when it is absent, the action connects
			// to the first network flagged isIpassNetwork.
			return new ConnectAction(name, scope, source, synchronous, params.getString("ssid"));
		case DisconnectAction:
			return new DisconnectAction(name, scope, source, synchronous);
		case DeactivateAction:
			return new DeactivateAction(name, scope, source, synchronous);
		default:
			// Every type not listed above gets a NoOpAction, which keeps the type only to name it
			// in its log line.
			return new NoOpAction(name, scope, source, synchronous, action);
		}
	}
}
