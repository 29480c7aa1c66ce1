/*
 * Hands deactivation to ProvisionManager and reports completion as soon as that call returns.
 */
package com.fendaTro.OpenMobile.eventactions;

import app.activation.ProvisionManager;

import com.fendaTro.OpenMobile.App;

/** 
 * This action deactivates the client, as the provisioning does when the account is deactivated.
 *
 */
final class DeactivateAction extends BaseEventAction
{
	DeactivateAction(String name, EventScope scope, ConfigOrigin store, boolean synchronous)
	{
		super(name, scope, store, synchronous);
	}

	@Override
	public boolean execute(ActionCallback callback)
	{
		// The callback is not used; success is returned right after the call.
		ProvisionManager.getInstance(App.getContext()).deactivate(true, false, null);
		return true;
	}
}
