/*
 * Event that wraps one RtnResponse, held in a final field and returned unchanged by its getter.
 */
package com.sollevel.events;

import com.evtavia.rtn.RtnResponse;

public class OMRtnResponseEvent extends OMEvent
{

	protected final RtnResponse rtnResponse;
	
	public OMRtnResponseEvent(final RtnResponse rtnResponse)
	{
		this.rtnResponse = rtnResponse;
	}

	public RtnResponse getRTNResponse()
	{
		return rtnResponse;
	}

}
