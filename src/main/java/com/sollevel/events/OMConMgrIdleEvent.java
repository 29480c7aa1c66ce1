package com.sollevel.events;

/**
 * Broadcast both when the connection manager enters idle and when it leaves it.
 */
public class OMConMgrIdleEvent extends OMEvent
{
	private final boolean entered; // true : entered Idle, false : exited Idle 

	public OMConMgrIdleEvent(boolean entered)
	{
		this.entered = entered;
	}

	public boolean isEntered()
	{
		return entered;
	}
}
