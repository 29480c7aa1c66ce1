/*
 * Poll event whose name each caller supplies.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.GisPollData;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Starts polling for the captcha result. Subclasses set either pollInfo or payload.
 */
public class CaptchaPollEvt extends StateMachineEvent
{
	protected GisPollData pollInfo;

	public CaptchaPollEvt(String name)
	{
		super(name);
	}

	/**
	 * pollInfo wins when set; otherwise the inherited payload field is returned unchanged.
	 */
	@Override
	public Payload getPayload()
	{
		return pollInfo != null ? pollInfo : payload;
	}
}
