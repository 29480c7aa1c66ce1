/*
 * Event carrying an event id, an error code, credentials, a synchronous flag and an
 * AccumulatorNode. All of these are set once in the constructor, and all but the accumulator are
 * final.
 */
package com.sollevel.events;

import app.diagnostic.AccumulatorNode;

public class OMRtnRequestEvent extends OMEvent
{

	protected final int eventId;
	protected final int rtnErrorCode;
	protected final String username;
	protected final String password;
	protected final boolean synchronous;
	protected AccumulatorNode accumulator;


	public OMRtnRequestEvent(final int eventId,
			final int rtnErrorCode, final String username,
			final String password, final Boolean synchronous, final AccumulatorNode accumulator)
	{
		this.eventId = eventId;
		this.rtnErrorCode = rtnErrorCode;
		this.username = username;
		this.password = password;
		// The Boolean parameter is unboxed here, so passing null throws a NullPointerException.
		this.synchronous = synchronous;
		this.accumulator = accumulator;
	}

	public AccumulatorNode getAccumulator()
	{
		return accumulator;
	}
	public int getEventID()
	{
		return eventId;
	}

	public String getPassword()
	{
		return password;
	}

	public int getRtnErrorCode()
	{
		return rtnErrorCode;
	}

	public String getUsername()
	{
		return username;
	}

	public boolean isSynchronous()
	{
		return synchronous;
	}


}
