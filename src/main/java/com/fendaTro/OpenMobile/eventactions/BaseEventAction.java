/*
 * Holds the fields every concrete action shares, set once in the constructor, and supplies the
 * Action methods that only read them, leaving execute to the subclasses.
 */
package com.fendaTro.OpenMobile.eventactions;

/**
 * Common state of a configured event action: its name, scope, the configuration it came from and
 * whether it runs synchronously.
 */
abstract class BaseEventAction implements Action
{
	protected final String name;
	protected final EventScope scope;
	protected final ConfigOrigin store;
	protected final boolean synchronous;
	/**
	 * volatile, so a change made on one thread is seen by another thread calling isAborted without
	 * locking.
	 */
	protected volatile boolean aborted;

	BaseEventAction(String name, EventScope scope, ConfigOrigin store, boolean synchronous)
	{
		this.name = name;
		this.scope = scope;
		this.store = store;
		this.synchronous = synchronous;
	}

	String getName() { return name; }

	EventScope getScope() { return scope; }

	@Override
	public boolean isAborted() { return aborted; }

	@Override
	public boolean isSynchronous() { return synchronous; }

	/**
	 * Reports the end of an action that completed later than its execute call.
	 */
	protected void onCompleted(ActionCallback callback)
	{
		// A null callback is allowed and means no one is told.
		if (callback != null)
			callback.actionExecuted();
	}

	@Override
	public String toString()
	{
		// For a ConnectAction named start this gives ConnectAction[start].
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
