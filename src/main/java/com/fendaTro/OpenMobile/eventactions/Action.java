package com.fendaTro.OpenMobile.eventactions;

/** 
* This interface provides the necessary APIs to execute an action.
*
*/
public interface Action
{
	/**
	 * Execute the action. It takes a callback to be invoked when the action execution is complete.
	 * 
	 * If this method returns true, the action execution has been completed, and callback invocation 
	 * is optional. If false is returned, the caller must wait for callback notification to know when 
	 * the action execution has completed.
	 *
	 * Execution can either happen in the context of the same thread that invoked it or on a 
	 * separate thread. 
	 * 
	 * @param callback {@link ActionCallback} Can be null. Callback. 
	 * 
	 * @return boolean true if action completed executon, false action execution still in progress.
	 */
	public boolean execute(ActionCallback callback);
	
	/**
	 * Indicates whether the action has been aborted.
	 *
	 * @return boolean true if action set to be aborted, false otherwise.
	 */		
	public boolean isAborted();

	/**
	 * Determines if an action is completed synchronously; for example NotifyAction 
	 * where execution can be completed at a very later point in time based on the user 
	 * response. Subsequent actions are not run until this action completes.
	 *
	 * @return boolean true if action execution is synchronous, false otherwise.
	 */		
	public boolean isSynchronous();
}
