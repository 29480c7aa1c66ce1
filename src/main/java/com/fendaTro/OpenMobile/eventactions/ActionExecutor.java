package com.fendaTro.OpenMobile.eventactions;

import app.util.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** 
* This class implements methods to execute the given event actions (list of event actions).
*
*/
class ActionExecutor
{
	// Thread pool used to process event actions
	private ExecutorService executor = Executors.newCachedThreadPool();

	private LinkedList<Action> queue = new LinkedList<Action>();
	private Object queueLock = new Object();
	private ReentrantLock runLock = new ReentrantLock();

	/**
	 * Runs queued actions one at a time on the caller; stops as soon as the queue is empty, even
	 * if more actions are enqueued right after.
	 */
	private void drainQueue() throws InterruptedException
	{
		Action action = null;
		
		// collect and execute all pending actions until queue is empty
		while ((action = pollAction()) != null)
		{
			Logger.info("OM.EventActionsMgr.Executor", "Executing action: " + action.toString());
			// A synchronous action blocks this loop until it reports completion, so later actions
			// wait behind it; asynchronous ones are handed to the pool and the loop moves on.
			if (action.isSynchronous())
				executeSynchronously(action);
			else
				submitAsync(action);
		}		
	}
	
	/**
	 * Holds queueLock before execute so a callback fired from another thread cannot notify before
	 * this thread starts waiting.
	 */
	private void executeSynchronously(Action action) throws InterruptedException
	{
		synchronized (queueLock) {
			// Note: Execution can either happen in the same thread or on another thread
			boolean completed = action.execute(new ActionCallback() {
				@Override
				public void actionExecuted() {
					// call back can be one from same thread or a worker thread
					synchronized(queueLock) {
						queueLock.notify();
					}
				};
			});
			
			// if action has not been completed, start waiting
			if (!completed)
				queueLock.wait();
		}		
	}
	
	private Action pollAction()
	{
		synchronized (queue) {
			return queue.poll();
		}
	}
	
	/**
	 * Only one drain runs at a time; a task that cannot get runLock within 20 ms exits and leaves
	 * queued actions to the running drain.
	 */
	private void startDrainTask()
	{
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean locked = false;
				try {
					locked = runLock.tryLock(20, TimeUnit.MILLISECONDS);
					if (locked) {
						drainQueue();
					}
				} catch (InterruptedException e) {
					Logger.info("OM.EventActionsMgr.Executor", "Exception occurred while processing queued actions... " + e.toString());
					e.printStackTrace();
				} finally {
					if (locked)
						runLock.unlock();
				}
			}
		});
	}
	
	void enqueue(List<Action> actions)
	{
		synchronized (queue) {
			for (Action action : actions) {
				if (action == null)
					continue;
				
				queue.add(action);
			}
		}
		// Every enqueue starts a drain attempt, even when the list held only nulls.
		startDrainTask();
	}
	
	/**
	 * The action gets no callback, so its completion is never awaited.
	 */
	void submitAsync(final Action action)
	{
		executor.execute(new Runnable() {
			@Override
			public void run() {
				action.execute(null);
			}
		});
	}
}
