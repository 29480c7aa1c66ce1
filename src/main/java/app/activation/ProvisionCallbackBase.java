/*
 * Base for provision event receivers. It gives each subclass its own ProvisionEventReceiver and a
 * do-nothing onProvisionCallback to override. It also supplies a success test that accepts only
 * PROVISION_COMPLETED with SUCCESS.
 */
package app.activation;

import app.activation.ProvisionManager.ProvisionResult;
import app.activation.ProvisionManager.ProvisionState;
import app.events.ProvisionEventReceiver;

import com.sollevel.events.OMProvisionEvent;

public class ProvisionCallbackBase implements ProvisionEventReceiver.ProvisionCallback
{
	protected ProvisionEventReceiver eventBus = new ProvisionEventReceiver();

	protected boolean isProvisionSuccessful(ProvisionState pstate, ProvisionResult result)
	{
		if (pstate == ProvisionState.PROVISION_COMPLETED && result == ProvisionResult.SUCCESS)
		{
			return true;
		}

		return false;
	}

	@Override
	public void onProvisionCallback(OMProvisionEvent pce)
	{
		// base does nothing
	}
}
