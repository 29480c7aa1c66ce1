/*
 * Asks the connection manager to disconnect and returns true right after the call, without using
 * the callback.
 */
package com.fendaTro.OpenMobile.eventactions;

import app.autoconnect.selector.ConnectionManager;

import com.fendaTro.OpenMobile.App;

/** 
 * This action disconnects from the current network.
 *
 */
final class DisconnectAction extends BaseEventAction
{
	DisconnectAction(String name, EventScope scope, ConfigOrigin store, boolean synchronous)
	{
		super(name, scope, store, synchronous);
	}

	@Override
	public boolean execute(ActionCallback callback)
	{
		ConnectionManager.getInstance(App.getContext()).disconnect();
		return true;
	}
}
