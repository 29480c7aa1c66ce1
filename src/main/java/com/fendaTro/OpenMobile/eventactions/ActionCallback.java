package com.fendaTro.OpenMobile.eventactions;

/** 
* This interface implements a callback mechanism to be invoked by an action once 
* the execution is completed
*
*/
interface ActionCallback
{
	/**
	 * Called by a synchronous action when it finishes, possibly on a worker thread.
	 */
	public void actionExecuted();	
}
