/*
 * Immutable event pairing an API id with a timestamp, both final and set only by the constructor.
 */
package com.sollevel.events;

public class OMRtnRequestProgressEvent extends OMEvent
{

	protected final int apiId;
	protected final long timeStamp;

	public OMRtnRequestProgressEvent(final int apiId, final long timeStamp)
	{
		this.apiId = apiId;
		this.timeStamp = timeStamp;
	}

	public int getApiId()
	{
		return apiId;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}

}
