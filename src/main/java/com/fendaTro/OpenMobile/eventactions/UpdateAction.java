/*
 * Asks the provisioning manager to update the app and reports completion at once, so callers never
 * wait for its callback.
 */
package com.fendaTro.OpenMobile.eventactions;

import app.activation.ProvisionManager;

import com.fendaTro.OpenMobile.App;

/** 
 * This action triggers an app update.
 *
 */
final class UpdateAction extends BaseEventAction
{
	public UpdateAction(String name, EventScope scope, ConfigOrigin store, boolean synchronous) {
		super(name, scope, store, synchronous);
	}

	@Override
	public boolean execute(ActionCallback callback)
	{
		ProvisionManager.getInstance(App.getContext()).doUpdate();
		return true;
	}
}
